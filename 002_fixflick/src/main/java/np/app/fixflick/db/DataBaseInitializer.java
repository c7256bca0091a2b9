/*
 * Makes sure a usable database file exists at schema version DbC.DB_VERSION. initializeDatabase
 * tries up to five times. The first try uses the configured path and later tries redirect DbTools
 * to a numbered sibling folder. Each try creates the file if it is missing or empty, migrates it,
 * and succeeds when DbTools hands out a connection.
 */
package np.app.fixflick.db;

import java.io.File;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;

public class DataBaseInitializer {

	private static void updateDbToCurrentVersion() {
		// The stored schema version is option 1. A value that is not a number makes parseInt throw
		// a RuntimeException, which ensureDatabaseVersion handles by rebuilding the file.
		final String dbvers = AppOptionsStore.getInstance().getOption(1);
		if (!dbvers.equals(Integer.toString(DbC.DB_VERSION))) {
			DataBaseUpdater dbu = new DataBaseUpdater();
			dbu.updateFromVersion(Integer.parseInt(dbvers));
		}
	}

	private final Object m_lockObj = new Object();

	private static final int DB_CREATE_MAX_ATTEMPTS = 5;

	/**
	 * If the configured path resolves to folder "/data/app/", try 2 uses "/data/app_2/" plus the
	 * database file name. The trailing separator is removed first so the suffix joins the folder
	 * name.
	 */
	private void adaptDbFolderName(int attempts) {
		String dbFile = JavaApplication.getApp().getDataBasePath();
		dbFile = FileTools.getPath(dbFile);
		if ((dbFile.length() > 0) && dbFile.endsWith(File.separator)) {
			dbFile = dbFile.substring(0, dbFile.length() - File.separator.length());
		}
		dbFile = dbFile + "_" + attempts + File.separator + JavaApplication.getApp().getDbFileName();
		DbTools.setDbFilePath(dbFile);
	}

	private void ensureDatabaseExists() {
		// A file that exists but has zero length is treated as missing and created anew.
		synchronized (this.m_lockObj) {
			String dbFile = DbTools.getDbFilePath();
			boolean exists = DbTools.dbFileExistsReadWrite();
			boolean empty = true;
			if (exists) {
				empty = new File(dbFile).length() == 0;
			}
			if (!exists || empty) {
				JavaApplication.log("create db file: " + dbFile);
				ensureDatabaseFolderExists(dbFile);
				DatabaseCreator dbc = new DatabaseCreator();
				dbc.createDb(dbFile);

				// check
				exists = DbTools.dbFileExistsReadWrite();
				exists = false;
			}
		}
	}

	private void ensureDatabaseFolderExists(String dbFile) {
		File f = new File(dbFile);
		String dirName = f.getAbsolutePath().replace(f.getName(), "");

		try {
			File dir = new File(dirName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * On a RuntimeException during migration, the file is deleted, recreated and migrated once
	 * more. Errors in that retry are only logged, so the connection check decides. A failed delete
	 * throws, which ends initializeDatabase with false.
	 */
	private void ensureDatabaseVersion() throws Exception {
		try {
			updateDbToCurrentVersion();
		} catch (RuntimeException ex) {
			JavaApplication.log(ex);
			JavaApplication.log("deleting and creating new db file");
			File f = new File(DbTools.getDbFilePath());
			if (!f.delete()) {
				throw new Exception("Database file is corrupt or cannot be created");

			}
			try {
				ensureDatabaseExists();
				updateDbToCurrentVersion();
			} catch (Exception ex2) {
				JavaApplication.log(ex2);
			}
		}
	}

	/**
	 * The counter is incremented after each completed try, so the loop ends after five tries or at
	 * the first success. Any exception returns false at once, without trying further folders.
	 */
	public boolean initializeDatabase() {
		boolean dbInitOk = false;
		int attempts = 0;
		do {
			try {
				if (attempts > 0) {
					adaptDbFolderName(attempts);
				}
				ensureDatabaseExists();
				ensureDatabaseVersion();

				attempts++;
				dbInitOk = DbTools.getConnection() != null;
				JavaApplication
						.log("Initializing DB file: " + DbTools.getDbFilePath() + ", success = " + dbInitOk + ", attempt=" + attempts);
			} catch (Exception ex) {
				JavaApplication.log(ex);
				return false;
			}
		} while ((attempts < DB_CREATE_MAX_ATTEMPTS) && !dbInitOk);

		return dbInitOk;
	}

}
