/*
 * Sorts jobs in place by the lower-cased file name of each job's input.
 */
package np.app.fixflick.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.op.tools.files.FileTools;
import org.op.video.job.Job;

public class JobModelTools {
	
	public static void sortByFileNameJm( List<Job> jobsList ){
		Collections.sort(jobsList, new Comparator<Job>() {

			@Override
			public int compare(Job j1, Job j2) {
				try {
					String f1 = FileTools.getFileName(j1.getInputFile().getFileName()).toLowerCase();
					String f2 = FileTools.getFileName(j2.getInputFile().getFileName()).toLowerCase();
					
					return f1.compareTo(f2);
				} catch (Exception ex) {
					return 0;
				}
			}
		});

	}


	
}
