package np.app.fixflick.db;

import org.op.tools.files.FileTools;
import org.op.video.job.Job;

public abstract class JobDb {

	/**
	 * Lower-cased, with single quotes doubled for SQL string literals. For example, "It's.JPG"
	 * becomes "it''s.jpg".
	 */
	protected String getFileName(Job j) {
		String fn = FileTools.getFileName(j.getInputFile().getFileName());
		return fn.toLowerCase().replace("'", "''");
	}
	
	protected String getFilePath(Job j) {
		return j.getInputFile().getFileName().replace("'", "''");		
	}
	
	protected long getFileSize(Job j) {
		return j.getInputFile().getFileSize();
	}
	
}
