/*
 * Loads every row of the presets table into Preset objects. Each one is built from a dummy job
 * filled from the stored job XML, plus a parsed SettingsCopyChoice. readLplPresets filters that
 * list by isFromLpl, and getLplPreset searches the filtered list by name. Each lookup therefore
 * rereads the whole table through a new PresetReader. A row that fails to parse is logged and
 * skipped, so the list can be shorter than the table. If the semaphore can't be taken or the query
 * fails, whatever was read so far is returned, possibly nothing.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.video.job.ILplPresetLoader;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.copypaste.SettingsCopyChoiceXml;
import org.op.video.job.presets.Preset;

public class PresetReader extends JobDb implements ILplPresetLoader
{

	/**
	 * Returns the first LPL preset whose name equals the argument exactly, including case, or null
	 * when none does.
	 */
	@Override
	public Preset getLplPreset(String name)
	{
		List<Preset> plist = new PresetReader().readLplPresets();
		for (Preset p : plist)
		{
			if (p.getName().equals(name))
			{
				return p;
			}
		}
		return null;
	}

	@Override
	public List<Preset> readLplPresets()
	{
		List<Preset> lpllist = new ArrayList<>();

		List<Preset> allplist = new PresetReader().readPresets();
		for (Preset p : allplist)
		{
			if (p.isFromLpl())
			{
				lpllist.add(p);
			}
		}
		return lpllist;
	}

	public List<Preset> readPresets()
	{
		List<Preset> pList = new ArrayList<>();
		Connection conn = DbTools.getConnection();
		try
		{
			if (!DbTools.semaAcquire())
			{
				return pList;
			}
			Statement stmt = conn.createStatement();
			ResultSet rs = null;
			try
			{
				String sql;

				sql = "SELECT * FROM " + DbC.T_PRESETS_P+";";
				rs = stmt.executeQuery(sql);

				// One JobXml parser and one SettingsCopyChoiceXml parser are reused for every row.
				JobXml jx = new JobXml();
				SettingsCopyChoiceXml sccx = new SettingsCopyChoiceXml();

				while (rs.next())
				{
					try
					{
						String name = rs.getString(DbC.C_P_NAME);
						String group = rs.getString(DbC.C_P_GROUP);

						String xmlScc = rs.getString(DbC.C_P_XML_CHOICE);
						SettingsCopyChoice scc = sccx.parseXml(xmlScc);
						String xmlJob = rs.getString(DbC.C_P_XML_JOB);
						Job j = JobFactory.getInstance().getJobDummy();

	                    // The input is marked as not an image before the stored XML is applied to
	                    // the new dummy job.
	                    j.getInputFile().setIsImage(false);
						jx.parseXml(j, xmlJob, true);

						Preset p = new Preset(name, group, j, scc);

						pList.add(p);

					} catch (Exception ex)
					{
						JavaApplication.log(ex);
					}
				}


			} catch (Exception ex)
			{
	            JavaApplication.log(ex);
			} finally
			{
				DbTools.close(rs);
				DbTools.close(stmt);
			}
		} catch (Exception e)
		{
			return pList;
		} finally
		{
			DbTools.semaRelease();
		}
		return pList;
	}

}
