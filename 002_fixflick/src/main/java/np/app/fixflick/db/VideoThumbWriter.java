/*
 * Stores a video frame as a JPEG thumbnail in a database table, keyed by the database id of its
 * job and a frame index. write looks up the job's id and keeps it in a map, then drops jobs whose
 * id is not positive and empty images. writeTn encodes the image and runs an insert-or-replace
 * while holding the database semaphore.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;

import org.op.opencv.CvTools;
import org.op.tools.db.DbTools;
import org.op.tools.logging.Logger;
import org.op.video.job.ICachedVideoThumbWriter;
import org.op.video.job.Job;
import org.opencv.core.Mat;

public class VideoThumbWriter implements ICachedVideoThumbWriter
{
    /**
     * Caches job ids for this writer's lifetime with no eviction, so each job costs one JobReader
     * lookup; non-positive results are cached too and not retried.
     */
    private final HashMap<Job, Long> jobDbIds = new HashMap<Job, Long>();
    
    private long getJobDbId(Job j)
    {
        if (!this.jobDbIds.containsKey(j))
        {
            long id = new JobReader().getDbId(j);
            this.jobDbIds.put(j, id);
        }
        return this.jobDbIds.get(j);
    }


    @Override
    public void write(Job j, int index, Mat m)
    {
        long sid = this.getJobDbId(j);
        // An id of zero or below stops the write.
        if (sid <= 0)
            return;
        if (CvTools.isEmpty(m))
            return;
        this.writeTn(sid, index, m);
    }

    private void writeTn(long sid, int index, Mat m)
    {
        Connection conn = DbTools.getConnection();
        if (conn == null)
            return;
        PreparedStatement command = null;
        try
        {
            if (!DbTools.semaAcquire())
                return;
            // INSERT OR REPLACE makes a conflicting row get replaced rather than the insert
            // failing.
            String sql = "INSERT OR REPLACE INTO " + DbC.T_VIDEOTNS_VT + " ( "
                   + DbC.C_VT_S_ID + ", "
                   + DbC.C_VT_INDEX + ", "
                    + DbC.C_VT_DATA + ") " 
                   + "VALUES (" + sid + "," + index + ",?);";
            command = conn.prepareStatement(sql);
            // The JPEG bytes are bound as the statement's only parameter.
            byte[] image = CvTools.getBytes(m, ".jpg");
            command.setBytes(1, image);
            command.executeUpdate();
        } catch (Exception ex)
        {
            // Errors are logged, not rethrown, so write gives its caller no sign of failure.
            Logger.getLogger().log(ex);
        } finally
        {
            DbTools.close(command);
            // Runs in finally, so the semaphore is released on the error path as well.
            DbTools.semaRelease();
        }
    }

}
