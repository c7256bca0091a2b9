/*
 * Checks that the shake corrections computed from stored frame translations follow a later change
 * of sensitivity. A dummy job gets 50 translations whose x alternates between 0 and 1; the
 * correction at frame 10 is read before and after setting sensitivity to 0.1, and the test expects
 * the second to be half the first.
 */
package org.op.video.job.jobparts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;

import np.app.fixflick.TestApp;

/** The stabilisation corrections, kept between frames, follow a later change of the sensitivity. */
class JobPartShakeTest {

	@Test
	void correctionsFollowTheSensitivity() {
		TestApp.ensure();
		Job j = JobFactory.getInstance().getJobDummy();
		List<double[]> trans = new ArrayList<double[]>();
		for (int i = 0; i < 50; i++) {
			// x alternates 0, 1, 0, 1 across the 50 frames, with no y or third component, giving a
			// regular shake.
			trans.add(new double[] { i % 2, 0, 0 });
		}
		j.getAnalysisData().setFrameTransList(trans);
		JobPartShake s = j.getJobParts().getShake();
		// Read at the sensitivity the part starts with; it serves as the reference.
		double full = s.getCorrections().get(10)[0];
		s.setSensitivity(0.1);
		// After the change the correction must be recomputed from the kept translations, not
		// served unchanged.
		assertEquals(full / 2, s.getCorrections().get(10)[0], 1e-9);
	}
}
