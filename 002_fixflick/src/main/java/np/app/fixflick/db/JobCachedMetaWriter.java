/*
 * Stores a job's thumbnail and text metadata in its settings row. Each write first calls
 * JobWriter.ensureExists and then runs an UPDATE under the DbTools semaphore. The UPDATE is keyed
 * on the lower-cased file name and file size, the same key that JobCachedMetaReader queries. A
 * null connection or a failed semaphore acquire skips the write, and errors are logged and
 * dropped.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.op.opencv.CvTools;
import org.op.tools.db.DbTools;
import org.op.tools.files.FileTools;
import org.op.tools.logging.Logger;
import org.op.video.job.Job;
import org.op.video.meta.FileMetaReaderPhoto;
import org.op.video.meta.ICachedFileMetaWriter;
import org.opencv.core.Mat;

public class JobCachedMetaWriter implements ICachedFileMetaWriter {

	JobWriter jw = new JobWriter();

	private String fileNameOf(Job j) {
		return FileTools.getFileName(j.getInputFile().getFileName()).toLowerCase();
	}

	@Override
	public void writeMetaThumbnail(Job j, Mat m) {
		// ensureExists runs before the UPDATE because an UPDATE changes nothing when no row
		// matches the name and size key.
		jw.ensureExists(j);
		Connection conn = DbTools.getConnection();

		if (conn == null) return;

		PreparedStatement command = null;

		try {

			if (!DbTools.semaAcquire()) return;

			// The original width and height are written into the SQL as numbers, while the blob,
			// type and key are bound as parameters. Parameter 1 is bound last, once the image has
			// been encoded.
			String sql = "UPDATE " + DbC.T_SETTINGS_S + " SET " + DbC.C_S_META_THUMB + "= ?, " + DbC.C_S_META_THUMB_ORIGW + "=" + m.width() + ", " + DbC.C_S_META_THUMB_ORIGH + "="
				+ m.height() + ", " + DbC.C_S_TYPE + "= ?  WHERE " + DbC.C_S_FILENAME + " = ? AND " + DbC.C_S_FILESIZE + " = ?;";

			command = conn.prepareStatement(sql);
			command.setString(2, jw.getType(j));
			command.setString(3, fileNameOf(j));
			command.setLong(4, jw.getFileSize(j));

			// The thumbnail is scaled to fit a 200 by 200 box, while the original dimensions are
			// kept in their own columns.
			Mat smallMat = CvTools.resize(m, CvTools.fitIn(m.size().width, m.size().height, 200.0, 200.0));
			byte[] image = CvTools.getBytes(smallMat, ".jpg");
			// With the flag set, the JPEG bytes are replaced by PNG, which the reader decodes with
			// fromBytesBgra; otherwise JPEG is stored.
			if (FileMetaReaderPhoto.FORCE_LOAD_BGRA_THUMBNAIL) {
				image = CvTools.getBytes(smallMat, ".png");
			}
			command.setBytes(1, image);

			command.executeUpdate();

			CvTools.release(smallMat);

		} catch (Exception ex) {
			Logger.getLogger().log(ex);
		} finally {
			DbTools.close(command);
			DbTools.semaRelease();
		}
	}

	@Override
	public void writeMetaTxt(Job j, String meta) {
		jw.ensureExists(j);
		Connection conn = DbTools.getConnection();

		if (conn == null) return;

		PreparedStatement command = null;

		try {

			if (!DbTools.semaAcquire()) return;

			String sql = "UPDATE " + DbC.T_SETTINGS_S + " SET " + DbC.C_S_META_TXT + "= ? WHERE " + DbC.C_S_FILENAME + " = ? AND "
				+ DbC.C_S_FILESIZE + " = ?;";

			command = conn.prepareStatement(sql);
			command.setString(1, meta);
			command.setString(2, fileNameOf(j));
			command.setLong(3, jw.getFileSize(j));

			command.executeUpdate();

		} catch (Exception ex) {
			Logger.getLogger().log(ex);
		} finally {
			DbTools.close(command);
			DbTools.semaRelease();
		}
	}

}
