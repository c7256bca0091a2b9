/*
 * Job defaults for this edition: it applies the base defaults first and then enables the masked
 * overlay and tries to load it.
 */
package np.app.easycinemagraph.face.ash.control;

import org.op.video.job.Job;
import org.op.video.job.jobparts.JobDefaultOptions;

public class EcgJobOptions extends JobDefaultOptions {

	void setDefaultJobParts(Job j) {
		
		j.getJobParts().getMaskedOverlay().setEnabled(true);
		// A load failure is ignored, so the overlay stays enabled even without loaded data.
		try {
			j.getJobParts().getMaskedOverlay().loadOverlay();
		} catch (Exception e) 
		{
			/* ignore load errors */
		} 
		
	}

	@Override
	public void setDefaultOptions(Job j, boolean loadDataFromDb) {
		super.setDefaultOptions(j, loadDataFromDb);
		
		setDefaultJobParts(j);
	}

	
}
