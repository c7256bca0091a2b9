/*
 * Reads stored images from the images table, optionally filtered by type, and decodes each row's
 * binary column into an OpenCV Mat. read builds the query, walks the rows and collects what
 * readImage returns. readImage logs and returns null for any row whose decoding fails or gives an
 * empty image, so those rows are left out of the list. If the semaphore can't be taken or the
 * query fails, read returns the images collected so far.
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
import org.op.video.storedimages.IStoredImageReader;
import org.op.video.storedimages.StoredImage;
import org.opencv.core.Mat;

public class StoredImageReader implements IStoredImageReader
{
    @Override
    public List<StoredImage> read(int type) {
        List<StoredImage> list = new ArrayList< >();
        Connection conn = DbTools.getConnection();
        try {
            if (!DbTools.semaAcquire()) {
                return list;
            }
            Statement stmt = conn.createStatement();
            ResultSet rs = null;
            try {
                String sql;
                sql = "SELECT * FROM " + DbC.T_IMAGES_I;

                // A type of zero or less means no filter. For example, read(0) returns every
                // image, and read(2) returns only rows whose type column is 2.
                if (type > 0) {
                    sql += " WHERE " + DbC.C_I_TYPE + " = " + type;
                }
                sql += ";";

                rs = stmt.executeQuery(sql);
                while (rs.next()) {
                    StoredImage si = readImage(rs);

                    if (null != si) {
                        list.add(si);
                    }
                }
            } catch (Exception ex) {
                JavaApplication.log(ex);
            } finally {
                DbTools.close(rs);
                DbTools.close(stmt);
            }
        } catch (Exception e) {
            return list;
        } finally {
            DbTools.semaRelease();
        }

        return list;
    }

    /**
     * The exceptions thrown below for a null or empty Mat go to the same catch block as SQL
     * errors, so the row is logged and null is returned.
     */
    private StoredImage readImage(ResultSet rs) {
        try {
            StoredImage si = new StoredImage();
            si.setName(rs.getString(DbC.C_I_NAME));
            si.setId(rs.getInt(DbC.C_I_ID));
            si.setType(rs.getInt(DbC.C_I_TYPE));
            Mat mat = CvTools.fromBytes(rs.getBytes(DbC.C_I_DATA), -1);

            if (mat == null) {
                throw new Exception("StoredImage.readImage() mat==null");
            }

            if (mat.width() == 0 || mat.height() == 0) {
                throw new Exception("StoredImage.readImage() mat.w==0 || mat.h==0");
            }
            si.setImg(mat);
            // The image is marked as saved because it was loaded from the database.
            si.setSaved(true);
            return si;

        } catch (Exception ex) {
            JavaApplication.log(ex);
        }
        return null;
    }




}
