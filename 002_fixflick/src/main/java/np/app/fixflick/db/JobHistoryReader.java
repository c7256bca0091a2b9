/*
 * Lists saved jobs as JobTrace entries, newest first by last-save time. The query runs under the
 * DbTools semaphore. A row that fails to read is dropped silently and the loop goes on with the
 * rest. readJobsHistory returns whatever was collected, which is an empty list if the semaphore or
 * the query fails.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.opencv.core.Mat;

public class JobHistoryReader {

	private void load(List<JobTrace> history) {
		Connection conn = DbTools.getConnection();

		try {
			if (!DbTools.semaAcquire()) return;

			Statement stmt = conn.createStatement();
			ResultSet rs = null;
			try {
				String sql = "SELECT " + DbC.C_S_FILEPATH + ", " + DbC.C_S_FILESIZE + ", " + DbC.C_S_META_THUMB + ", " + DbC.C_S_TYPE + ", " + DbC.C_S_LASTSAVE + " FROM "
					+ DbC.T_SETTINGS_S + " ORDER BY " + DbC.C_S_LASTSAVE + " DESC;";
				rs = stmt.executeQuery(sql);

				while (rs.next()) {
					try {
						String file = rs.getString(DbC.C_S_FILEPATH);
						long size = rs.getLong(DbC.C_S_FILESIZE);
						byte[] bytes = rs.getBytes(DbC.C_S_META_THUMB);

						// Only rows with a stored thumbnail become entries; rows holding just text
						// metadata stay out of the history.
						if (bytes != null && bytes.length > 0) {
							Mat m = CvTools.fromBytes(bytes);
							String type = rs.getString(DbC.C_S_TYPE);
							long lastSave = rs.getLong(DbC.C_S_LASTSAVE);

							JobTrace jt = new JobTrace(file, size, type, m, lastSave);
							history.add(jt);
						}
					} catch (Exception e) {

					} 
				}

			} catch (Exception ex) {
				JavaApplication.log(ex);
			} finally {
				DbTools.close(rs);
				DbTools.close(stmt);
			}

		} catch (Exception e) {

		} finally {
			DbTools.semaRelease();
		}
	}

	public List<JobTrace> readJobsHistory() {

		// The list is filled in place, so entries read before an error are still returned.
		List<JobTrace> history = new ArrayList<JobTrace>();
		load(history);

		return history;
	}
}
