/*
 * Migrates the database schema one version at a time. updateFromVersion calls updateToNextVersion
 * for each version after the stored one up to DbC.DB_VERSION. Each step creates a table or adds
 * columns on the DbTools connection and records the new version in option 1. Steps log SQL errors
 * and do not throw, so the stored version advances after each step whatever its outcome.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.Statement;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.db.OptDbC;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.logging.Logger;

class DataBaseUpdater {

	/**
	 * Logs and returns when DbTools gives no connection. Only the statement is closed here, in
	 * finally; the connection is left as it is.
	 */
	private void addColumn(String table, String addcol, String type) {
		Logger.getLogger().log("addColumn()...");

		Connection connection = DbTools.getConnection();
		if (connection == null) {
			Logger.getLogger().log("connection==NULL");
			return;
		}
		Statement command = null;
		try {
			command = connection.createStatement();

			String sql = getSqlAlterTable(table, addcol, type);
			Logger.getLogger().log(sql);
			command.execute(sql);
			Logger.getLogger().log("...OK");
		} catch (Exception e) {
			Logger.getLogger().log(e);
		} finally {
			DbTools.close(command);
		}
	}

	/**
	 * For example ("T", "c", "text") gives "ALTER TABLE T ADD COLUMN c text;". Names are inserted
	 * unquoted, so they must be plain identifiers, as the DbC constants used here are.
	 */
	private String getSqlAlterTable(String table, String addcol, String type) {
		String sql =
				"ALTER TABLE "
						+ table
						+ " ADD COLUMN "
						+ addcol
						+ " " + type
						+ ";";
		return sql;
	}

	/**
	 * Version 11 adds a text column C_P_GROUP to the presets table.
	 */
	private void updateFromV10ToV11() {
		JavaApplication.getApp().getLogger().log("updateFromV10ToV11 - T_PRESETS_P -> add additionaldata");
		addColumn(DbC.T_PRESETS_P, DbC.C_P_GROUP, "text");
	}

	/**
	 * Version 12 creates the images table: autoincrement id, plus name, type, format and blob
	 * data, all NOT NULL.
	 */
	private void updateFromV11ToV12() {
		JavaApplication.getApp().getLogger().log("updateFromV11ToV12 - T_IMAGES_I -> create");

		Connection connection = DbTools.getConnection();
		if (connection == null) {
			Logger.getLogger().log("updateFromV11ToV12() -> connection==NULL");
			return;
		}
		Statement command = null;
		try {
			command = connection.createStatement();

			String sql = "CREATE TABLE " + DbC.T_IMAGES_I + " ("
					+ DbC.C_I_ID + " integer not null primary key autoincrement, "
					+ DbC.C_I_NAME + " text not null, "
					+ DbC.C_I_TYPE + " integer not null, "
					+ DbC.C_I_FORMAT + " text not null, "
					+ DbC.C_I_DATA + " blob not null"
					+ ");";
			command.execute(sql);

		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			DbTools.close(command);
		}
	}

	/**
	 * Version 13 adds a metadata text column and a thumbnail blob to the settings table; version
	 * 14 adds that thumbnail's original width and height.
	 */
	private void updateFromV12ToV13() {
		JavaApplication.getApp().getLogger().log("updateFromV12ToV13");
		addColumn(DbC.T_SETTINGS_S, DbC.C_S_META_TXT, "text");
		addColumn(DbC.T_SETTINGS_S, DbC.C_S_META_THUMB, "blob");
	}

	private void updateFromV13ToV14() {
		JavaApplication.getApp().getLogger().log("updateFromV13ToV14");
		addColumn(DbC.T_SETTINGS_S, DbC.C_S_META_THUMB_ORIGW, "integer");
		addColumn(DbC.T_SETTINGS_S, DbC.C_S_META_THUMB_ORIGH, "integer");
	}

	/**
	 * Version 15 creates the video thumbnail table. UNIQUE (settings id, index) ON CONFLICT
	 * REPLACE makes a second insert for the same pair replace the earlier row instead of failing.
	 */
	private void updateFromV14ToV15() {
		JavaApplication.getApp().getLogger().log("updateFromV14ToV15 - T_VIDEOTNS_VT");

		Connection connection = DbTools.getConnection();
		if (connection == null) {
			Logger.getLogger().log("updateFromV14ToV15() -> connection==NULL");
			return;
		}
		Statement command = null;
		try {
			command = connection.createStatement();

			String sql = "CREATE TABLE " + DbC.T_VIDEOTNS_VT + " ( "
					+ DbC.C_VT_ID + " integer not null primary key autoincrement, "
					+ DbC.C_VT_INDEX + " integer not null, "
					+ DbC.C_VT_S_ID + " integer not null, "
					+ DbC.C_VT_DATA + " blob not null,"
					+ " UNIQUE (" + DbC.C_VT_S_ID + "," + DbC.C_VT_INDEX + ") ON CONFLICT REPLACE"
					+ ");";
			command.execute(sql);

		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			DbTools.close(command);
		}
	}

	/**
	 * Version 2 creates the calibrations table. Because of the unique name with ON CONFLICT
	 * REPLACE, saving a name again overwrites the earlier row.
	 */
	private void updateFromV1ToV2() {
		JavaApplication.getApp().getLogger().log("updateFromV1ToV2 - T_CALIBS_C");

		Connection connection = DbTools.getConnection();
		if (connection == null) {
			Logger.getLogger().log("updateFromV1ToV2() -> connection==NULL");
			return;
		}
		Statement command = null;
		try {
			command = connection.createStatement();

			String sql = "CREATE TABLE " + DbC.T_CALIBS_C + " ( "
					+ DbC.C_C_ID + " integer not null primary key autoincrement, "
					+ DbC.C_C_NAME + " varchar(255) not null, "
					+ DbC.C_C_XML + " varchar(2000) not null,"
					+ " UNIQUE (" + DbC.C_C_NAME + ") ON CONFLICT REPLACE" + ")";
			command.execute(sql);

		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			DbTools.close(command);
		}
	}

	/**
	 * Version 3 creates the settings table, keyed in practice by file name plus file size. A
	 * second row for the same pair replaces the first.
	 */
	private void updateFromV2ToV3() {
		JavaApplication.getApp().getLogger().log("updateFromV2ToV3 - T_SETTINGS_S");

		Connection connection = DbTools.getConnection();
		if (connection == null) {
			Logger.getLogger().log("updateFromV1ToV2() -> connection==NULL");
			return;
		}
		Statement command = null;
		try {
			command = connection.createStatement();

			String sql = "CREATE TABLE " + DbC.T_SETTINGS_S + " ( "
					+ DbC.C_S_ID + " integer not null primary key autoincrement, "
					+ DbC.C_S_FILENAME + " text not null, "
					+ DbC.C_S_FILESIZE + " integer not null, "
					+ DbC.C_S_XML + " text not null, "
					+ DbC.C_S_DATA + " blob not null,"
					+ " UNIQUE (" + DbC.C_S_FILENAME + "," + DbC.C_S_FILESIZE + ") ON CONFLICT REPLACE" + ")";
			command.execute(sql);

		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			DbTools.close(command);
		}
	}

	/**
	 * Version 4 creates the default export settings table from OptDbC. Its id is a plain primary
	 * key without autoincrement, so the writer supplies the ids.
	 */
	private void updateFromV3ToV4() {
		JavaApplication.getApp().getLogger().log("updateFromV3ToV4 - T_DES");

		Connection connection = DbTools.getConnection();
		if (connection == null) {
			Logger.getLogger().log("updateFromV1ToV2() -> connection==NULL");
			return;
		}
		Statement command = null;
		try {
			command = connection.createStatement();

			String sql = "CREATE TABLE "
					+ OptDbC.T_DEFAULTEXPORTSETTINGS_DES + " ( "
					+ OptDbC.C_DES_ID + " integer not null primary key, "
					+ OptDbC.C_DES_VALUE + " varchar(2000)" + ")";
			command.execute(sql);

		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			DbTools.close(command);
		}
	}

	/**
	 * Version 5 creates the presets table, unique by name with replace on conflict.
	 */
	private void updateFromV4ToV5() {
		JavaApplication.getApp().getLogger().log("updateFromV4ToV5 - T_PRESETS");

		Connection connection = DbTools.getConnection();
		if (connection == null) {
			Logger.getLogger().log("updateFromV4ToV5() -> connection==NULL");
			return;
		}
		Statement command = null;
		try {
			command = connection.createStatement();

			String sql = "CREATE TABLE " + DbC.T_PRESETS_P + " ( "
					+ DbC.C_P_ID + " integer not null primary key autoincrement, "
					+ DbC.C_P_NAME + " text not null, "
					+ DbC.C_P_XML_CHOICE + " text not null, "
					+ DbC.C_P_XML_JOB + " text not null,"
					+ " UNIQUE (" + DbC.C_P_NAME + ") ON CONFLICT REPLACE"
					+ ");";
			command.execute(sql);

		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			DbTools.close(command);
		}
	}

	/**
	 * Versions 6 to 10 each add one column to the settings table. Columns added by ALTER TABLE
	 * carry no NOT NULL constraint here, so existing rows hold NULL in them.
	 */
	private void updateFromV5ToV6() {
		JavaApplication.getApp().getLogger().log("updateFromV5ToV6");

		addColumn(DbC.T_SETTINGS_S, DbC.C_S_THUMB, "blob");

	}

	private void updateFromV6ToV7() {
		JavaApplication.getApp().getLogger().log("updateFromV6ToV7");

		addColumn(DbC.T_SETTINGS_S, DbC.C_S_FILEPATH, "text");

	}

	private void updateFromV7ToV8() {
		JavaApplication.getApp().getLogger().log("updateFromV7ToV8");

		addColumn(DbC.T_SETTINGS_S, DbC.C_S_TYPE, "text");
	}

	private void updateFromV8ToV9() {
		JavaApplication.getApp().getLogger().log("updateFromV8ToV9");

		addColumn(DbC.T_SETTINGS_S, DbC.C_S_LASTSAVE, "integer");
	}

	private void updateFromV9ToV10() {
		JavaApplication.getApp().getLogger().log("updateFromV9ToV10");

		addColumn(DbC.T_SETTINGS_S, DbC.C_S_DATA_ADDITIONAL, "blob");
	}

	/**
	 * Stored version 12 with DB_VERSION 15 runs steps 13, 14 and 15. A stored version at or above
	 * DB_VERSION runs nothing.
	 */
	public void updateFromVersion(int currentversion) {
		for (int i = currentversion; i < DbC.DB_VERSION; i++) {
			updateToNextVersion(i + 1);
		}
	}

	/**
	 * A version with no case does no work but is still recorded.
	 */
	private void updateToNextVersion(int newversion) {
		switch (newversion) {
		case 2:
			updateFromV1ToV2();
			break;
		case 3:
			updateFromV2ToV3();
			break;
		case 4:
			updateFromV3ToV4();
			break;
		case 5:
			updateFromV4ToV5();
			break;
		case 6:
			updateFromV5ToV6();
			break;
		case 7:
			updateFromV6ToV7();
			break;
		case 8:
			updateFromV7ToV8();
			break;
		case 9:
			updateFromV8ToV9();
			break;
		case 10:
			updateFromV9ToV10();
			break;
		case 11:
			updateFromV10ToV11();
			break;
		case 12:
			updateFromV11ToV12();
			break;
		case 13:
			updateFromV12ToV13();
			break;
		case 14:
			updateFromV13ToV14();
			break;
		case 15:
			updateFromV14ToV15();
			break;
		}
		// Recording after every step means an interrupted run resumes after the last step it
		// reached.
		AppOptionsStore.getInstance().setOption(1, Integer.toString(newversion));
	}
}
