package org.op.video.processor.ffmpeg;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.MediaFileAnalysis;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** Reads the frames of a video as BGR Mats from an ffmpeg raw-video pipe, starting at any frame index. */
public class QpVideoFramesReaderBase {

	private final String file;
	private final double fps;
	private final int width;
	private final int height;
	private final boolean deinterlace;
	private boolean hwDecode;
	private Process process;
	private InputStream in;
	private byte[] buf;
	private int nextFrame;

	/** outWidth/outHeight: the size of the frames delivered (even numbers; the source is scaled to it). */
	public QpVideoFramesReaderBase(String file, double fps, int outWidth, int outHeight, boolean deinterlace) {
		this.file = file;
		this.fps = fps > 0 ? fps : OutputSettings.DEFAULT_FPS;
		this.width = Math.max(2, outWidth - outWidth % 2);
		this.height = Math.max(2, outHeight - outHeight % 2);
		this.deinterlace = deinterlace;
	}

	/** A reader for the job's input at most maxWidth wide (0 = full size), keeping the displayed aspect ratio. */
	public static QpVideoFramesReaderBase forJob(Job job, int maxWidth, boolean deinterlace) {
		Size s = getSourceSize(job);
		int w = (int) s.width;
		int h = (int) s.height;
		if (maxWidth > 0 && maxWidth < w) {
			h = (int) Math.round(h * (double) maxWidth / w);
			w = maxWidth;
		}
		return new QpVideoFramesReaderBase(job.getInputFile().getFileName(), job.getFps(), w, h, deinterlace);
	}

	/** The displayed (autorotated) size of the job's video. */
	public static Size getSourceSize(Job job) {
		MediaFileAnalysis mfa = job.getVideoInfo();
		if (mfa != null && mfa.getVideo() != null && mfa.getVideo().getWidth() > 0) {
			return new Size(mfa.getVideo().getDisplayWidth(), mfa.getVideo().getDisplayHeight());
		}
		return job.getOriginalSize();
	}

	/** The time of the frame in ms: frame x 1000 / fps. */
	public static long getMsTimeStamp(int frame, Job job) {
		double f = job.getFps();
		if (f <= 0) {
			return 0;
		}
		return Math.round(frame * 1000.0 / f);
	}

	/** Starts decoding so that the next read() returns the frame startFrame. */
	public synchronized void open(int startFrame) {
		close();
		List<String> cmd = new ArrayList<String>();
		cmd.add(FfMpegExecutor.getFfmpegPath());
		cmd.add("-v");
		cmd.add("error");
		cmd.add("-nostdin");
		if (hwDecode) {
			cmd.add("-hwaccel");
			cmd.add("auto");
		}
		if (startFrame > 0) {
			cmd.add("-ss");
			cmd.add(String.format(Locale.ROOT, "%.6f", (startFrame - 0.5) / fps));
		}
		cmd.add("-i");
		cmd.add(file);
		cmd.add("-an");
		cmd.add("-sn");
		cmd.add("-dn");
		cmd.add("-map");
		cmd.add("0:v:0");
		// one output frame per decoded frame: without it the first frame after a seek comes twice
		cmd.add("-vsync");
		cmd.add("passthrough");
		cmd.add("-vf");
		cmd.add((deinterlace ? "yadif," : "") + "scale=" + width + ":" + height);
		cmd.add("-f");
		cmd.add("rawvideo");
		cmd.add("-pix_fmt");
		cmd.add("bgr24");
		cmd.add("-");
		process = FfMpegExecutor.start(cmd, null);
		try {
			process.getOutputStream().close();
		} catch (IOException ex) {
			// stdin is not used
		}
		in = process.getInputStream();
		buf = new byte[width * height * 3];
		nextFrame = Math.max(0, startFrame);
	}

	/** The next frame (a new Mat the caller owns), or null (and closed) at the end of the video or when not open. */
	public Mat read() {
		InputStream is;
		synchronized (this) {
			is = in;
		}
		if (is == null) {
			return null;
		}
		int off = 0;
		try {
			while (off < buf.length) {
				int n = is.read(buf, off, buf.length - off);
				if (n < 0) {
					close();
					return null;
				}
				off += n;
			}
		} catch (IOException ex) {
			close();
			return null;
		}
		Mat m = new Mat(height, width, CvType.CV_8UC3);
		m.put(0, 0, buf);
		nextFrame++;
		return m;
	}

	/** Decodes with the hardware where ffmpeg finds one (from the next open on). */
	public void setHwDecode(boolean hw) {
		hwDecode = hw;
	}

	public synchronized int getNextFrameIndex() {
		return nextFrame;
	}

	public synchronized boolean isOpen() {
		return in != null;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public double getFps() {
		return fps;
	}

	public synchronized void close() {
		if (process != null) {
			FfMpegExecutor.destroy(process);
			process = null;
		}
		in = null;
	}

	/** Reads the single frame frameIndex at the given size; null when it cannot be read. */
	public static Mat readFrame(String file, double fps, int frameIndex, int width, int height) {
		QpVideoFramesReaderBase r = new QpVideoFramesReaderBase(file, fps, width, height, false);
		try {
			r.open(frameIndex);
			return r.read();
		} finally {
			r.close();
		}
	}
}
