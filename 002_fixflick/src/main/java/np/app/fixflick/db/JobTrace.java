/*
 * Holds an unchanging summary of a stored job: its file name, type, thumbnail and formatted
 * last-save time. The constructor checks the file on disk only once, so fileExists reflects the
 * moment of construction. canLoad combines that check with a non-empty thumbnail and the type
 * "video".
 */
package np.app.fixflick.db;

import java.io.File;
import java.sql.Date;

import org.op.tools.misc.StringTools;
import org.opencv.core.Mat;

public class JobTrace
	{
		
		private final String fileName;
		private final boolean fileExists;
		private final String type;
		private final Mat thumbnail;
		private final String lastSaveDate;
		
		public JobTrace(String fileName, long filesize, String type, Mat image, long lastSave)
		{
			this.fileName=fileName;
			this.type=type;
			File file=new File(fileName);
			// A file counts as present only if it exists, is readable and still has the size
			// recorded in the database. A file whose size changed since saving fails the check.
			fileExists= file.exists() && file.canRead() && file.length()==filesize;
			
			this.thumbnail=image;
			// lastSave is in epoch milliseconds, the same unit JobWriter stores from
			// System.currentTimeMillis().
			Date dlastSave=new Date(lastSave);
			lastSaveDate=StringTools.toString(dlastSave);
		}
		public boolean canLoad()
		{
			return (null!=thumbnail) && (thumbnail.width()>0) && (thumbnail.height()>0)
					&& null!=type && type.equals("video") && fileExists;
		}
		
		public String getFileName() {
			return fileName;
		}

		public String getLastSaveDate() {
			return lastSaveDate;
		}

		public Mat getThumbnail() {
			return thumbnail;
		}
		public String getType() {
			return type;
		}
		public boolean isFileExists() {
			return fileExists;
		}
		
	}
