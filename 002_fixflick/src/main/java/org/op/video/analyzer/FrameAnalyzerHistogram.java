package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.imgproc.Imgproc;

/** Builds the 256-bin luma histogram of images and the clipped MinMax levels from it. */
public class FrameAnalyzerHistogram {

	private final double clipFraction;
	private final Delegs.IntIntObserver progress;
	private final long[] hist = new long[256];
	private int frames = 0;

	/** clipFraction: the share of pixels ignored at each end (e.g. 0.0003); progress may be null. */
	public FrameAnalyzerHistogram(double clipFraction, Delegs.IntIntObserver progress) {
		this.clipFraction = clipFraction;
		this.progress = progress;
	}

	/** Loads the job's photo, computes its histogram and MinMax and stores both in the job's analysis data. */
	public void calcHistogramImage(Job job) {
		Mat img = CvTools.loadImage(job.getInputFile().getFileName());
		try {
			if (CvTools.isEmpty(img)) {
				throw new IllegalStateException("Cannot read " + job.getInputFile().getFileName());
			}
			reset();
			addFrame(img);
			if (progress != null) {
				progress.invoke(1, 1);
			}
			job.getAnalysisData().setHistogramHist(getHistogram());
			job.getAnalysisData().setHistogramMinMax(getMinMax());
		} finally {
			CvTools.release(img);
		}
	}

	public void reset() {
		for (int i = 0; i < hist.length; i++) {
			hist[i] = 0;
		}
		frames = 0;
	}

	/** Adds the luma histogram of a gray, BGR or BGRA image to the sum. */
	public void addFrame(Mat img) {
		Mat gray = new Mat();
		if (img.channels() == 4) {
			Imgproc.cvtColor(img, gray, Imgproc.COLOR_BGRA2GRAY);
		} else if (img.channels() == 3) {
			Imgproc.cvtColor(img, gray, Imgproc.COLOR_BGR2GRAY);
		} else {
			img.copyTo(gray);
		}
		List<Mat> images = new ArrayList<Mat>();
		images.add(gray);
		Mat h = new Mat();
		Imgproc.calcHist(images, new MatOfInt(0), new Mat(), h, new MatOfInt(256), new MatOfFloat(0f, 256f));
		float[] v = new float[256];
		h.get(0, 0, v);
		for (int i = 0; i < 256; i++) {
			hist[i] += Math.round(v[i]);
		}
		frames++;
		h.release();
		gray.release();
	}

	public int getFramesCount() {
		return frames;
	}

	/** A copy of the summed histogram. */
	public long[] getHistogram() {
		return hist.clone();
	}

	/** The first and last level where the cumulative count passes clipFraction of all pixels. */
	public MinMax getMinMax() {
		return calcMinMax(hist, clipFraction);
	}

	public static MinMax calcMinMax(long[] hist, double clipFraction) {
		long total = 0;
		for (long v : hist) {
			total += v;
		}
		if (total == 0) {
			return new MinMax(0, 255);
		}
		double clip = clipFraction * total;
		int min = 0;
		long cum = 0;
		for (int i = 0; i < hist.length; i++) {
			cum += hist[i];
			if (cum > clip) {
				min = i;
				break;
			}
		}
		int max = hist.length - 1;
		cum = 0;
		for (int i = hist.length - 1; i >= 0; i--) {
			cum += hist[i];
			if (cum > clip) {
				max = i;
				break;
			}
		}
		if (max < min) {
			max = min;
		}
		return new MinMax(min, max);
	}
}
