/*
 * Reads a job's cached thumbnail and text metadata from the settings table. Rows are matched on
 * the lower-cased file name plus the file size, so the directory is not part of the key, but a
 * file whose size changed no longer matches. Each read takes the DbTools semaphore, runs one
 * prepared query, closes the result set and statement, and releases the semaphore in finally.
 * Errors are logged, and a missing row or a failure yields null. JobReader supplies the file size.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;
import org.op.tools.files.FileTools;
import org.op.video.job.Job;
import org.op.video.meta.CachedTumbnail;
import org.op.video.meta.FileMetaReaderPhoto;
import org.op.video.meta.ICachedFileMetaReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class JobCachedMetaReader implements ICachedFileMetaReader {

	JobReader jr = new JobReader();

	/**
	 * Lower-cases the name returned by FileTools.getFileName, so lookups ignore case.
	 * JobCachedMetaWriter builds the same key, so both sides agree.
	 */
	private String fileNameOf(Job j) {
		return FileTools.getFileName(j.getInputFile().getFileName()).toLowerCase();
	}

	@Override
	public CachedTumbnail readMetaThumbnail(Job j) {
		Connection conn = DbTools.getConnection();

		try {
			if (!DbTools.semaAcquire()) return null;

			String sql = "SELECT " + DbC.C_S_META_THUMB + ", " + DbC.C_S_META_THUMB_ORIGW + ", " + DbC.C_S_META_THUMB_ORIGH + ", " + DbC.C_S_TYPE + " FROM "
				+ DbC.T_SETTINGS_S + " WHERE " + DbC.C_S_FILENAME + " = ? AND " + DbC.C_S_FILESIZE + " = ?;";
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = null;
			try {
				stmt.setString(1, fileNameOf(j));
				stmt.setLong(2, jr.getFileSize(j));
				rs = stmt.executeQuery();

				if (rs.next()) {
					Mat m = null;
					byte[] bytes = rs.getBytes(DbC.C_S_META_THUMB);
					if (bytes != null && bytes.length > 0) {
						// The writer stores PNG when this flag is set and JPEG otherwise, so the
						// same flag picks the matching decode call.
						if (FileMetaReaderPhoto.FORCE_LOAD_BGRA_THUMBNAIL) {
							m = CvTools.fromBytesBgra(bytes);
						} else {
							m = CvTools.fromBytes(bytes);
						}
					}

					// A null or zero-length blob leaves m null, which counts as a cache miss.
					if (CvTools.isEmpty(m)) return null;

					int w = rs.getInt(DbC.C_S_META_THUMB_ORIGW);
					int h = rs.getInt(DbC.C_S_META_THUMB_ORIGH);
					String type = rs.getString(DbC.C_S_TYPE);
					// A row that has a thumbnail but no type is also treated as a miss.
					if (type == null) return null;

					// w and h are the original image's width and height as stored by the writer,
					// not the size of the shrunk thumbnail.
					return new CachedTumbnail(m, new Size(w, h), type);
				}

			} catch (Exception ex) {
				JavaApplication.log(ex);
			} finally {
				DbTools.close(rs);
				DbTools.close(stmt);
			}

		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			DbTools.semaRelease();
		}
		return null;
	}

	@Override
	public String readMetaTxt(Job j) {
		String meta = null;
		Connection conn = DbTools.getConnection();

		try {
			// If the semaphore is not obtained, the method returns null without querying.
			if (!DbTools.semaAcquire()) return meta;

			String sql = "SELECT " + DbC.C_S_META_TXT + " FROM " + DbC.T_SETTINGS_S + " WHERE " + DbC.C_S_FILENAME + " = ? AND " + DbC.C_S_FILESIZE
				+ " = ?;";
			PreparedStatement stmt = conn.prepareStatement(sql);
			ResultSet rs = null;
			try {
				stmt.setString(1, fileNameOf(j));
				stmt.setLong(2, jr.getFileSize(j));
				rs = stmt.executeQuery();

				if (rs.next()) {
					// Only the first matching row is read; any further rows with the same name and
					// size are ignored.
					meta = rs.getString(1);
				}

			} catch (Exception ex) {
				JavaApplication.log(ex);
			} finally {
				DbTools.close(rs);
				DbTools.close(stmt);
			}

		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			DbTools.semaRelease();
		}

		return meta;
	}
}
