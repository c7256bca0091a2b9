package org.op.tools.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.locks.ReentrantLock;

import org.op.tools.logging.Logger;

/** The program's one SQLite connection (cached), its file, and the lock its readers and writers share. */
public class DbTools {
	private static String dbFilePath;
	private static Connection connection;
	/** Changes whenever the file path changes or the file is deleted; caches of older data must be dropped. */
	private static volatile int generation = 0;
	private static final ReentrantLock LOCK = new ReentrantLock(true);

	/** The shared connection to the file set by setDbFilePath (opened on first use); null if none can be had. */
	public static synchronized Connection getConnection() {
		if (dbFilePath == null) {
			return null;
		}
		try {
			if (connection == null || connection.isClosed()) {
				connection = DriverManager.getConnection("jdbc:sqlite:" + dbFilePath);
			}
			return connection;
		} catch (Exception ex) {
			Logger.getLogger().log("no connection to " + dbFilePath + ": " + ex);
			connection = null;
			return null;
		}
	}

	public static synchronized String getDbFilePath() {
		return dbFilePath;
	}

	/** Sets the file; the connection to the former file is closed. */
	public static synchronized void setDbFilePath(String path) {
		closeConnection();
		dbFilePath = path;
		generation++;
	}

	public static synchronized boolean dbFileExistsReadWrite() {
		if (dbFilePath == null) {
			return false;
		}
		File f = new File(dbFilePath);
		return f.isFile() && f.canRead() && f.canWrite();
	}

	/** Closes the connection and deletes the file; the next getConnection starts an empty one. */
	public static synchronized void deleteDbFile() {
		closeConnection();
		generation++;
		if (dbFilePath != null) {
			File f = new File(dbFilePath);
			if (f.exists() && !f.delete()) {
				throw new RuntimeException("cannot delete " + dbFilePath);
			}
		}
	}

	public static int getGeneration() {
		return generation;
	}

	/** Waits for the shared lock; false if interrupted. A thread may take it again while it holds it. */
	public static boolean semaAcquire() {
		try {
			LOCK.lockInterruptibly();
			return true;
		} catch (InterruptedException ex) {
			return false;
		}
	}

	/** Gives the lock back; does nothing for a thread that does not hold it. */
	public static void semaRelease() {
		if (LOCK.isHeldByCurrentThread()) {
			LOCK.unlock();
		}
	}

	/** Closes quietly; null is ignored. */
	public static void close(AutoCloseable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception ex) {
			}
		}
	}

	private static void closeConnection() {
		close(connection);
		connection = null;
	}
}
