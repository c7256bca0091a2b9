/*
 * Renders a job's histogram as a light-on-dark bar chart image. It reads the histogram already
 * stored in the job's analysis data and, only for a still-image input that has none yet, runs the
 * analyzer first. The bars are drawn on an off-screen canvas, which is then snapshotted.
 */
package np.app.fixflick.control.filterpanels;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

import org.op.tools.misc.ArrayTools;
import org.op.video.analyzer.FrameAnalyzerHistogram;
import org.op.video.job.Job;

public class HistogramCreator {

	/**
	 * The analyzer writes its result into the job's analysis data rather than returning it, so the
	 * histogram is read back from there.
	 */
	private long[] computeImageHistogram(Job jobModel) {
		FrameAnalyzerHistogram fah = new FrameAnalyzerHistogram(0.0003, null);
		fah.calcHistogramImage(jobModel);
		return jobModel.getAnalysisData().getHistogramHist();
	}

	public Image createHistogramImage(Job jobModel) {
		Image img = null;
		try {
			long[] hist = jobModel.getAnalysisData().getHistogramHist();
			// Only image inputs get an on-demand histogram; for any other input, a missing
			// histogram yields null.
			if (hist == null && jobModel.getInputFile().isImage()) {
				hist = computeImageHistogram(jobModel);
			}
			if (hist != null) {
				int pixelsmultiply = 2;
				// The canvas is 510 by 200 pixels, and each bin is drawn as a bar two pixels wide.
				int w = pixelsmultiply * 255;
				int h = pixelsmultiply * 100;
				Color fgColor = new Color(245 / 255.0, 246 / 255.0, 240 / 255.0, 1.0);
				Color bgColor = new Color(75 / 255.0, 83 / 255.0, 88 / 255.0, 1.0);
				Canvas canvas = new Canvas(w, h);
				GraphicsContext gc = canvas.getGraphicsContext2D();
				gc.setFill(bgColor);
				gc.fillRect(0, 0, w, h);
				double maxVal = ArrayTools.getMax(hist);
				for (int i = 0; i < w && i < pixelsmultiply * hist.length; i += pixelsmultiply) {
					// Bars are scaled so that the largest bin fills the full height; a bin at half
					// the maximum gives a 100-pixel bar drawn upward from the bottom edge.
					double barHeight = ((double) h) * ((double) hist[i / pixelsmultiply]) / maxVal;
					gc.setFill(fgColor);
					gc.fillRect(i, h - barHeight, pixelsmultiply, barHeight);
				}
				img = canvas.snapshot(null, null);
			}
			return img;
		} catch (Exception ex) {
			return null;
		}
	}

}
