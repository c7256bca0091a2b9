/*
 * Loads a job's cached video thumbnails. It first finds the job's settings row id through
 * JobReader, then reads all thumbnail rows linked to that id, in index order, and decodes each one
 * into a Mat. When no row is found, it returns an empty list.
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
import org.op.video.job.ICachedVideoThumbReader;
import org.op.video.job.Job;
import org.opencv.core.Mat;

public class VideoThumbReader implements ICachedVideoThumbReader
{
	

		public List<Mat> read(Job job)
	{
		
		List<Mat> mats=new ArrayList<>();
		// getDbId takes and releases the semaphore itself before readTns takes it again, so the
		// two acquisitions are not nested.
		long sid=new JobReader().getDbId(job);
		// A value of -1 means no row was found or the lookup failed. The check also skips an id of
		// 0.
		if(sid>0)
		{
			readTns(mats, sid);
		}
		return mats;
	}

		private void readTns(List<Mat> mats, long sid)
	{
		Connection conn = DbTools.getConnection();
		try
		{
			if(!DbTools.semaAcquire())
			{
				return;
			}
			Statement stmt = conn.createStatement();
			ResultSet rs = null;
			try
			{
				String sql;

				// Sorting by index in ascending order means the thumbnails are added to the list
				// in their stored index order.
				sql = "SELECT " + DbC.C_VT_DATA+" FROM "+DbC.T_VIDEOTNS_VT +" WHERE "+DbC.C_VT_S_ID+" = "+sid+" ORDER BY "+ DbC.C_VT_INDEX
						
						+ " ASC";
				rs = stmt.executeQuery(sql);
				while (rs.next())
				{
					byte[] bytes = rs.getBytes(DbC.C_VT_DATA);
					mats.add(CvTools.fromBytes(bytes));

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
			return;
		}
		finally
		{
			DbTools.semaRelease();
		}
	}

}
