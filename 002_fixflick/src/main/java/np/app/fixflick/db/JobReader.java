/*
 * Looks up a job's row in the settings table, matched on the job's file name and file size, and
 * loads the stored settings back into the job. Each query first takes the shared DbTools semaphore
 * and releases it in a finally block. If the semaphore can't be taken, the methods give up with -1
 * or false. readSettings parses the XML column into the job first. It then deserializes the two
 * binary columns into the analysis and additional data under the job's write lock, and records a
 * SavedJobData snapshot.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.misc.SerializerTools;
import org.op.video.job.Job;
import org.op.video.job.JobAdditionalData;
import org.op.video.job.JobAnalysisData;
import org.op.video.job.PersistableJobData;
import org.op.video.job.SavedJobData;
import org.op.video.job.copypaste.JobXml;

public class JobReader extends JobDb
{
	/**
	 * Returns the id of the first row whose file name and file size match the job. It returns -1
	 * when no row matches, when the semaphore can't be taken, or when the query throws.
	 */
	public long getDbId(Job job)
{
	
	Connection conn = DbTools.getConnection();
	try
	{
		if(!DbTools.semaAcquire())
		{
			return -1;
		}
		String sql;

		sql = "SELECT " + DbC.C_S_ID + " FROM " + DbC.T_SETTINGS_S
				+ " WHERE "
				+ DbC.C_S_FILENAME + " = ?"
				+ " AND " + DbC.C_S_FILESIZE + " = " + getFileSize(job)
				+ ";";
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = null;
		try
		{
			stmt.setString(1, getFileName(job));
			rs = stmt.executeQuery();
			if (rs.next())
			{
				return rs.getLong( 1 );
			}
		}
		catch (Exception ex)
		{
			JavaApplication.log(ex);
		}
		finally
		{
			DbTools.close(rs);
			DbTools.close(stmt);
		}
	}
	catch (Exception e)
	{
		return -1;
	}
	finally
	{
		DbTools.semaRelease();
	}
	return -1;
	
}

/**
 * Treats null, "" and "<job></job>" the same way, as no saved settings. The last is the XML that
 * JobWriter.writeJob inserts into a new row, so a row that was created but never written reads as
 * empty.
 */
private boolean isEmpty(String xml)
{
	if(xml==null) return true;
	if(xml.length()==0) return true;
	if(xml.equals("<job></job>")) return true;
	
	return false;
}


/**
 * Deserializes the bytes into a map, hands it to data, and clears the dirty flag because the
 * content now matches the database. Null bytes, null data or a failed deserialization leave data
 * unchanged, and the failure is not logged.
 */
protected void readPersistedData(PersistableJobData data, byte [] bytes)
{

	if(bytes==null) return ;
	HashMap<String, Object> map=null;

	try
	{
		map = (HashMap<String, Object>) SerializerTools.getObject(bytes);
		if(null!=data)
		{
			data.setPersistedData(map);
			data.setDirty(false);
		}
	}
	catch (Exception e)
	{
		return;
	}

}

/**
 * Returns true when a matching row has non-empty XML, even if loading either binary column fails.
 * Those failures are swallowed inside the lock.
 */
public boolean readSettings(Job job)
{
	
	Connection conn = DbTools.getConnection();
	try
	{
		if(!DbTools.semaAcquire())
		{
			return false;
		}
		String sql;

		sql = "SELECT " + DbC.C_S_XML+", "+ DbC.C_S_DATA+", "+ DbC.C_S_DATA_ADDITIONAL + " FROM " + DbC.T_SETTINGS_S
				+ " WHERE "
				+ DbC.C_S_FILENAME + " = ?"
				+ " AND " + DbC.C_S_FILESIZE + " = " + getFileSize(job)
				+ ";";
		PreparedStatement stmt = conn.prepareStatement(sql);
		ResultSet rs = null;
		try
		{
			stmt.setString(1, getFileName(job));
			rs = stmt.executeQuery();
			if (rs.next())
			{
				String xml = rs.getString( 1 );
				// Returning here still runs both finally blocks, so the result set is closed and
				// the semaphore released.
				if(isEmpty(xml)) return false;

				JobXml jx = new JobXml();
				jx.parseXml(job, xml, true);
				
				
				// JobWriter.writeSettings writes under the same lock object, so a load and a save
				// of one job cannot interleave.
				synchronized (job.getSyncWriteData())
				{
					try {
						JobAnalysisData analysisData = job.getAnalysisData();

						byte [] bytes = rs.getBytes( 2 );
						readPersistedData(analysisData, bytes);
					} catch (Exception e) {
					}

					try
					{
						JobAdditionalData additionalData = job.getAdditionalData();

						byte [] bytes = rs.getBytes( 3 );
						readPersistedData(additionalData, bytes);
						// The data is marked dirty right after loading. JobWriter.writeData skips
						// clean data, so this makes the next writeSettings rewrite the
						// additional-data column.
						additionalData.setDirty(true);

						job.getSavedData().add(new SavedJobData(xml, additionalData));

					} catch (Exception e)
					{
					}
				}
				return true;
			}
		}
		catch (Exception ex)
		{
			JavaApplication.log(ex);
		}
		finally
		{
			DbTools.close(rs);
			DbTools.close(stmt);
		}
	}
	catch (Exception e)
	{
		return false;
	}
	finally
	{
		DbTools.semaRelease();
	}
	return false;
	
}

}
