package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.Statement;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.db.OptDbC;
import org.op.tools.db.options.AppOptionsStore;

class DatabaseCreator {

	private final Object m_lockObj = new Object();
	
	public void createDb(String fileName) {
		synchronized (m_lockObj) {
			try {
				DbTools.deleteDbFile();
			} catch (Exception ex) {
				JavaApplication.log(ex);
			}

			createTables(fileName);
			
			// This runs once createTables returns, whether or not the tables were created, because
			// createTables catches its own errors.
			AppOptionsStore.getInstance().setOption(1, "1");			
		}
	}
	
	private void createTableAppOptions(Connection connection) {

		JavaApplication.log("createTableAppOptions");
		
		Statement command = null;
		
		try {

			command = connection.createStatement();

			String sql = "CREATE TABLE " + OptDbC.T_APPOPTIONS_AO + " ( " + OptDbC.C_AO_ID + " integer not null primary key, " + OptDbC.C_AO_VALUE + " varchar(255))";
			command.execute(sql);
			
		} catch (Exception ex) {		
			JavaApplication.log(ex);
			
		} finally {
			
			DbTools.close(command);			
		}
		
	}
	
	private void createTableMiscData(Connection connection) {

		JavaApplication.log("createTableUiOptions");

		Statement command = null;

		try {

			command = connection.createStatement();

			String sql = "CREATE TABLE " + OptDbC.T_MISCDATA_MD + " ( " + OptDbC.C_MD_ID + " integer not null primary key, " + OptDbC.C_MD_VALUE + " varchar(2000))";
			command.execute(sql);

		} catch (Exception ex) {
			JavaApplication.log(ex);

		} finally {

			DbTools.close(command);
		}

	}
	
	private void createTables(String fileName) {

		Connection connection = null;
		
		try {
			// The writer permit is taken before the connection is opened and is given back in
			// finally, so other DbSync writers wait until every table step has run.
			DbSync.acquireWriter();
			connection = DbTools.getConnection();
			if (connection != null) {
				
				setPragmaOptions(connection);
				createTableAppOptions(connection);
				createTableUiOptions(connection);
				createTableMiscData(connection);
				
			} else {
				JavaApplication.log("createTables() -> connection==NULL");				
			}
			
		} catch (Exception ex) {
			JavaApplication.log(ex);
			
		} finally {
			DbSync.releaseWriter();			
		}

	}

	private void createTableUiOptions(Connection connection) {
		JavaApplication.log("createTableUiOptions");
		Statement command = null;
		
		try {

			command = connection.createStatement();

			String sql = "CREATE TABLE " + OptDbC.T_UIOPTIONS_UO + " ( " + OptDbC.C_UO_ID + " integer not null primary key, " + OptDbC.C_UO_VALUE + " varchar(255))";
			command.execute(sql);
			
		} catch (Exception ex) {			
			JavaApplication.log(ex);
			
		} finally {
			
			DbTools.close(command);
		}

	}

	private void setPragmaOptions(Connection connection) {
		
		JavaApplication.log("setPragmaOptions");
		
		Statement command = null;
		
		try {

			command = connection.createStatement();
			String sql = "PRAGMA temp_store = 2;";
			command.execute(sql);			
			// The first statement is closed here because the variable is reused; the finally block
			// only closes the second one.
			command.close();
			
			command = connection.createStatement();			
			sql = "PRAGMA page_size = 2048;";
			command.execute(sql);

		} catch (Exception ex) {
			JavaApplication.log(ex);
			
		} finally {
			
			DbTools.close(command);
			
		}
	}
}
