/*
 * Creates, updates and deletes a job's row in the settings table, matching it by file name and
 * size as JobReader does. writeSettings is the entry point. It first inserts a bare row when
 * JobReader finds none, then updates the XML and each dirty binary column in turn, all under the
 * job's write lock. Each statement takes the shared DbTools semaphore and releases it in finally.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.logging.Logger;
import org.op.tools.misc.SerializerTools;
import org.op.video.job.Job;
import org.op.video.job.JobAdditionalData;
import org.op.video.job.PersistableJobData;
import org.op.video.job.SavedJobData;
import org.op.video.job.copypaste.JobXml;

public class JobWriter extends JobDb
{
	
/**
 * Deletes every row matching the name and size. Errors are logged and not rethrown, so the caller
 * can't tell whether a row was removed.
 */
public void deleteJob(Job job) {
	
	Connection conn = DbTools.getConnection();
	if (conn == null) return;
	PreparedStatement command = null;
	try
	{
		String sql;

		if (!DbTools.semaAcquire())
		{
			return;
		}

		sql = "DELETE FROM " + DbC.T_SETTINGS_S
				+ " WHERE "
				+ DbC.C_S_FILENAME + " = ?"
				+ " AND " + DbC.C_S_FILESIZE + " = " + getFileSize(job)
				+ ";";
		command = conn.prepareStatement(sql);
		command.setString(1, getFileName(job));
		System.out.println("delete "+getFilePath(job));
		command.execute();
	}
	catch (Exception ex)
	{
		Logger.getLogger().log(ex);
	}
	finally
	{

		DbTools.close(command);
		DbTools.semaRelease();
	}
}

/**
 * Inserts only when getDbId returns a negative id, so a row that getDbId finds keeps its saved XML
 * and data.
 */
public void ensureExists(Job job) {
	JobReader jr=new JobReader();
	long fid=jr.getDbId(job);
	if(fid<0)
	{
		writeJob(job);
	}
}

/**
 * If serialization fails, an empty array is returned, and the column is then written with zero
 * bytes.
 */
protected byte[] getBytes(PersistableJobData data) {
	byte [] bytes=new byte[0];
	try {
		HashMap<String, Object> persistableData = data.getPersistableData();
		bytes = SerializerTools.getBytes(persistableData);
	} catch (Exception ex) {

		JavaApplication.log("could not save binary data:");
		JavaApplication.log(ex);
	}
	return bytes;
}

private long getLastSave()
{
	return System.currentTimeMillis();
}
    
/**
 * Only the input file's isImage flag decides the type; anything else is "video". JobTrace.canLoad
 * accepts only "video".
 */
String getType(Job job) {
        if (job.getInputFile().isImage()) {
            return "image";
        }
        return "video";
    }

/**
 * Returns null without touching the database when data isn't dirty. Otherwise it updates the
 * column named by data.getDbColumn() together with the last-save time. Any failure returns null
 * and leaves the dirty flag set, so the next writeSettings tries again.
 */
private PersistableJobData writeData(Job job, PersistableJobData data) {
	if(!data.isDirty()) return null;
	
	Connection conn = DbTools.getConnection();
	if (conn == null) return null;
	PreparedStatement command = null;
	try
	{
		String sql;

		if(!DbTools.semaAcquire())
		{
			return null;
		}

		

		sql = "UPDATE " + DbC.T_SETTINGS_S
				+ " SET " + data.getDbColumn() + "=?, "+DbC.C_S_LASTSAVE+"="+getLastSave()
				+ " WHERE "
				+ DbC.C_S_FILENAME + " = ?"
				+ " AND " + DbC.C_S_FILESIZE + " = " + getFileSize(job)
				+ ";";
		command = conn.prepareStatement(sql);

		byte[] bytes = getBytes(data);
		command.setBytes(1, bytes);
		command.setString(2, getFileName(job));
		command.executeUpdate();
		
		// The dirty flag is cleared only after executeUpdate has returned without throwing.
		data.setDirty(false);
		return data;
		
		
	}
	catch (Exception ex)
	{
		Logger.getLogger().log(ex);
	}
	finally
	{

		DbTools.close(command);
		DbTools.semaRelease();
	}
	return null;
}

/**
 * Inserts the job's row with the XML column set to "<job></job>". JobReader.isEmpty treats that as
 * no settings, so readSettings returns false until writeXml has stored real XML.
 */
private void writeJob(Job job)
{
	
	Connection conn = DbTools.getConnection();
	if (conn == null) return;
	PreparedStatement command = null;
	try
	{
		String sql;


		if(!DbTools.semaAcquire())
		{
			return;
		}

		sql = "INSERT OR REPLACE INTO " + DbC.T_SETTINGS_S + " ( "
		+ DbC.C_S_FILENAME + ", "
		+ DbC.C_S_FILEPATH + ", "
		+ DbC.C_S_TYPE + ", "
		+ DbC.C_S_FILESIZE + ", "
		+ DbC.C_S_XML + ", "
		+ DbC.C_S_DATA + ", "
		+ DbC.C_S_LASTSAVE 
		+ ") VALUES ("
		+"?,"
		+"?,"
				+"'"+ getType(job) + "',"
	            + getFileSize(job) + ","
	            +"'<job></job>'"+","
	            + "?"+","
	            +getLastSave()
		+ ");";
		command = conn.prepareStatement(sql);

		command.setString(1, getFileName(job));
		command.setString(2, getFilePath(job));
		byte[] bytes = {1};
		command.setBytes(3, bytes);


		command.execute();
	}
	catch (Exception ex)
	{
		Logger.getLogger().log(ex);
	}
	finally
	{

		DbTools.close(command);
		DbTools.semaRelease();
	}
}


/**
 * The order matters. The row must exist before writeXml and writeData run, because an UPDATE that
 * matches no row changes nothing. If writeXml fails, the snapshot records a null XML.
 */
public void writeSettings(Job job)
{
	ensureExists(job);

	synchronized (job.getSyncWriteData())
	{
		String writtenXml=writeXml(job);
		JobAdditionalData writtenData = job.getAdditionalData();
		// Additional data is written before analysis data, and each call checks its own dirty
		// flag.
		writeData(job, job.getAdditionalData());
		writeData(job, job.getAnalysisData());
		job.getSavedData().add(new SavedJobData(writtenXml,writtenData));
	}

}

/**
 * Serializes the job with JobXml while holding the semaphore. It stores the XML, the last-save
 * time and the current file path, and returns the XML. It returns null when there is no
 * connection, no semaphore or a failure.
 */
private String writeXml(Job job)
{
	
	Connection conn = DbTools.getConnection();
	if (conn == null) return null;
	PreparedStatement command = null;
	try
	{
		String sql;

		if(!DbTools.semaAcquire())
		{
			return null;
		}


		JobXml jx = new JobXml();
		String xml = jx.getXml(job);

		sql = "UPDATE " + DbC.T_SETTINGS_S
				+ " SET " + DbC.C_S_XML + "=?, "+DbC.C_S_LASTSAVE+"="+getLastSave()+", "+DbC.C_S_FILEPATH+"=?"
				+ " WHERE "
				+DbC.C_S_FILENAME+" = ?"
				+ " AND "+DbC.C_S_FILESIZE+" = "+getFileSize(job)
				+";";
		command = conn.prepareStatement(sql);
		command.setString(1, xml);
		command.setString(2, getFilePath(job));
		command.setString(3, getFileName(job));
		command.executeUpdate();
		return xml;
	}
	catch (Exception ex)
	{
		Logger.getLogger().log(ex);
	}
	finally
	{

		DbTools.close(command);
		DbTools.semaRelease();
	}
	return null;
}

}
