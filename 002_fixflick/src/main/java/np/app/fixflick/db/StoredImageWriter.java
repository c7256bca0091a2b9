/*
 * Inserts a stored image as PNG-encoded bytes together with its name, the format "png" and its
 * type. It then returns the new row's id, read back with SQLite's last_insert_rowid(). It returns
 * 0 when there is no connection, the semaphore can't be taken, or any step fails.
 */
package np.app.fixflick.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.op.opencv.CvTools;
import org.op.tools.db.DbTools;
import org.op.tools.logging.Logger;
import org.op.video.storedimages.IStoredImageWriter;
import org.op.video.storedimages.StoredImage;

public class StoredImageWriter implements IStoredImageWriter {
	
	/**
	 * last_insert_rowid() applies to a single connection, so it must run on the same connection
	 * that did the insert. The method reads the first column of the result.
	 */
	private int getRowId(Connection conn) throws SQLException {
		PreparedStatement cmd=null;
		try {
			cmd = conn.prepareStatement("select last_insert_rowid();");
			ResultSet rs=cmd.executeQuery();
			return rs.getInt(1);
		} finally {
			DbTools.close(cmd);
		}
	}
    @Override
    public int save(StoredImage image) {
        int id = 0;
      Connection conn = DbTools.getConnection();
		if (conn == null) return id;
		PreparedStatement command = null;
		try
		{
			String sql;

			if(!DbTools.semaAcquire())
			{
				return id;
			}

			sql = "INSERT INTO " + DbC.T_IMAGES_I + " ("
			+ DbC.C_I_NAME + ", "
			+ DbC.C_I_FORMAT + ", "
			+ DbC.C_I_TYPE + ", "
			+ DbC.C_I_DATA
			+ ") VALUES ("
			+"'"+ image.getName().replace("'", "''") + "',"
				   +"'png',"
					+ image.getType()+","
					+ "?"
					
			+ ");";
			
			command = conn.prepareStatement(sql);
			byte[] bytes = CvTools.getBytes(image.getImg(), ".png");
			command.setBytes(1, bytes);
			 command.executeUpdate();
			 // The id is read before the finally block releases the semaphore, right after the
			 // insert on the same connection.
			 id=getRowId(conn);
			
		}
		catch (Exception ex)
		{
			Logger.getLogger().log(ex);
            return id;
		}
		finally
		{

			DbTools.close(command);
			DbTools.semaRelease();
		}

		return id;
}





}
