/*
 * Saves and deletes presets in the presets table, using the name column that readPresets reads
 * back. Values are written into the SQL text with every single quote doubled, which is how SQL
 * escapes a quote inside a string literal; for example, it's becomes 'it''s'. Errors are logged
 * and not rethrown.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.op.tools.db.DbTools;
import org.op.tools.logging.Logger;
import org.op.video.job.presets.Preset;

public class PresetWriter extends JobDb
{

	/**
	 * A null name throws inside the try block, so the exception is logged and nothing is deleted.
	 */
	public void deletePreset(String name)
	{
		Connection conn = DbTools.getConnection();
		PreparedStatement command = null;
		try
		{
			String sql;
			if (!DbTools.semaAcquire())
			{
				return;
			}

			sql = "DELETE FROM " + DbC.T_PRESETS_P
					+ " WHERE "
					+ DbC.C_P_NAME + " = '"+ name.replace("'", "''")+"';";

			command = conn.prepareStatement(sql);
			command.execute();
		} catch (Exception ex)
		{
			Logger.getLogger().log(ex);
		} finally
		{

			DbTools.close(command);
			DbTools.semaRelease();
		}
	}

	/**
	 * getName, getGroup, getJobXml and getCopyChoiceXml must all return non-null values. A null
	 * throws inside the try block, is logged, and nothing is written.
	 */
	public void writeSettings(Preset p)
	{
		Connection conn = DbTools.getConnection();
		PreparedStatement command = null;
		try
		{
			String sql;

			if (!DbTools.semaAcquire())
			{
				return;
			}
			String xmlJob = p.getJobXml();
			String xmlScc = p.getCopyChoiceXml();

			sql = "INSERT OR REPLACE INTO " + DbC.T_PRESETS_P + " ( "
					+ DbC.C_P_NAME + ", "
					+ DbC.C_P_GROUP + ", "
					+ DbC.C_P_XML_CHOICE + ", "
					+ DbC.C_P_XML_JOB
					+ ") VALUES ("
					+ "'" + p.getName().replace("'", "''") + "',"
					+ "'" + p.getGroup().replace("'", "''") + "',"
					+ "'" + xmlScc.replace("'", "''") + "',"
					+ "'" + xmlJob.replace("'", "''") + "'"
					+ ");";

			command = conn.prepareStatement(sql);
			command.execute();
		} catch (Exception ex)
		{
			Logger.getLogger().log(ex);
		} finally
		{

			DbTools.close(command);
			DbTools.semaRelease();
		}
	}
}
