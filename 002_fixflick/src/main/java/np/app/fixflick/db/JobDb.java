package np.app.fixflick.db;

import org.op.tools.files.FileTools;
import org.op.video.job.Job;

public abstract class JobDb {

	/**
	 * Lower-cased; quotes stay as they are, since names and paths are bound as statement
	 * parameters. For example, "It's.JPG" becomes "it's.jpg".
	 */
	protected String getFileName(Job j) {
		String fn = FileTools.getFileName(j.getInputFile().getFileName());
		return fn.toLowerCase();
	}
	
	protected String getFilePath(Job j) {
		return j.getInputFile().getFileName();		
	}
	
	protected long getFileSize(Job j) {
		return j.getInputFile().getFileSize();
	}
	
}
