/*
 * Makes the toolbar use EcgJobOptions, so its jobs get the masked-overlay defaults.
 */
package np.app.easycinemagraph.face.ash.control;

import np.app.videoimprove.face.ash.control.ToolbarAsh;

import org.op.video.job.jobparts.JobDefaultOptions;

public class ToolbarAshEcg extends ToolbarAsh {

	@Override
	protected JobDefaultOptions getDefaultOptions() {
		return new EcgJobOptions();
	}
	
	
}
