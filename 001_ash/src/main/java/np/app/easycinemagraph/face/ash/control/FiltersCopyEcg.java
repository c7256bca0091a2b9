/*
 * After the base filter panel is set up for a job, any sharpen or tilt-shift checkbox that exists
 * is unchecked and then detached from its parent.
 */
package np.app.easycinemagraph.face.ash.control;

import np.app.fixflick.control.FiltersCopy;

import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;

/**
 * removes the sharpen and tilt-shift options
 */
public class FiltersCopyEcg extends FiltersCopy {

	@Override
	public void setJob(Job j, JobParts jp, OutputSettings orig, boolean isPhoto) {
		super.setJob(j, jp, orig, isPhoto);
		
		// Either field may be null, and each box is handled separately.
		if (null != fxChkSharp) {
			fxChkSharp.setSelected(false);
			FxTools.removeControlFromParent(fxChkSharp);
		}
		if (null != fxChkTiltShift) {
			fxChkTiltShift.setSelected(false);
			FxTools.removeControlFromParent(fxChkTiltShift);
		}
		
	}

	
}
