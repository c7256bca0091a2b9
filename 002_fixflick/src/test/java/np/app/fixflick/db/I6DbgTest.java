package np.app.fixflick.db;

import org.junit.jupiter.api.Test;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobProcessor;

class I6DbgTest {
	@Test
	void dbg() throws Exception {
		FilterChainTest.dir = java.nio.file.Files.createTempDirectory("i6");
		FilterChainTest.app();
		Job j = JobFactory.getInstance().getJob("/tmp/i6/flat.mp4", null);
		new JobProcessor(null, true).process(j, null, null, true, false);
		System.out.println("MM " + j.getAnalysisData().getHistogramMinMax().min + " " + j.getAnalysisData().getHistogramMinMax().max);
		long[] h = j.getAnalysisData().getHistogramHist();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 256; i++) if (h[i] > 0) sb.append(i + ":" + h[i] + " ");
		System.out.println("HH " + sb);
	}
}
