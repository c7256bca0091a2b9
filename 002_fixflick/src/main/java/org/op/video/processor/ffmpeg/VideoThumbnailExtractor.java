/*
 * Fills a job's VideoThumbnails with small BGR frames decoded by one ffmpeg process that emits one
 * frame per thumbnail interval, scaled to TN_WIDTH wide. One shared instance is used: each
 * beginExtractThumbnails call first cancels the previous extraction, and cancel kills the tracked
 * ffmpeg process, so the reading loop ends on a closed pipe or on the cancelled flag. Slots
 * already filled are skipped, so a restarted extraction only adds the missing thumbnails.
 */
package org.op.video.processor.ffmpeg;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.VideoThumbnails;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** Decodes the strip thumbnails of a video (one per VideoThumbnails.INTERVAL_MS, 160 px wide) in the background. */
public class VideoThumbnailExtractor {

	public static final int TN_WIDTH = 160;

	private static VideoThumbnailExtractor instance;

	private Thread thread;
	private Process process;
	private volatile boolean cancelled;

	public static synchronized VideoThumbnailExtractor getExtractor() {
		if (instance == null) {
			instance = new VideoThumbnailExtractor();
		}
		return instance;
	}

	/** Starts extracting the job's missing thumbnails (cancelling a running extraction); nothing when all are there. */
	public synchronized void beginExtractThumbnails(final Job job) {
		cancel();
		if (job == null || job.getInputFile().isImage() || job.getVideoInfo() == null) {
			return;
		}
		// The duration divided by the interval is rounded up and kept at least 1, so a video
		// lasting 2.5 intervals gets 3 thumbnails.
		final int count = (int) Math.max(1, Math.ceil(job.getVideoInfo().getDuration() / (double) VideoThumbnails.INTERVAL_MS));
		final VideoThumbnails tns = job.getVideoThumbnails();
		boolean all = true;
		for (int i = 0; i < count && all; i++) {
			all = tns.has(i);
		}
		if (all) {
			return;
		}
		// The cancel() above set the flag, so it is cleared here or the new thread's loop would
		// stop at once.
		cancelled = false;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					extract(job, tns, count);
				} catch (Exception ex) {
					if (!cancelled) {
						JavaApplication.log(ex);
					}
				}
			}
		}, "VideoThumbnailExtractor");
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops a running extraction. */
	public synchronized void cancel() {
		cancelled = true;
		if (process != null) {
			FfMpegExecutor.destroy(process);
			process = null;
		}
		thread = null;
	}

	private void extract(Job job, VideoThumbnails tns, int count) throws IOException {
		Size src = QpVideoFramesReaderBase.getSourceSize(job);
		int w = TN_WIDTH;
		// The height keeps the displayed aspect ratio and is made even and at least 2; e.g.
		// 1920x1080 gives 160*1080/1920 = 90. Math.max guards a zero source width.
		int h = (int) Math.round(src.height * w / Math.max(1, src.width));
		h = Math.max(2, h - h % 2);
		List<String> cmd = FfMpegExecutor.ffmpeg("-v", "error", "-nostdin", "-i", job.getInputFile().getFileName(), "-an",
				"-sn", "-dn", "-map", "0:v:0", "-vf", "fps=" + (1000.0 / VideoThumbnails.INTERVAL_MS) + ",scale=" + w + ":" + h,
				"-f", "rawvideo", "-pix_fmt", "bgr24", "-");
		Process p;
		// Starting under the lock and checking the flag first means a cancel() that came while the
		// command was built stops the start instead of leaving an untracked process.
		synchronized (this) {
			if (cancelled) {
				return;
			}
			p = FfMpegExecutor.start(cmd, null);
			process = p;
		}
		try {
			p.getOutputStream().close();
			InputStream in = p.getInputStream();
			byte[] buf = new byte[w * h * 3];
			for (int i = 0; i < count && !cancelled; i++) {
				int off = 0;
				// A read may return fewer bytes than asked, so the buffer is filled in a loop; at
				// end of stream the remaining slots stay empty.
				while (off < buf.length) {
					int n = in.read(buf, off, buf.length - off);
					if (n < 0) {
						return;
					}
					off += n;
				}
				if (!tns.has(i)) {
					Mat m = new Mat(h, w, CvType.CV_8UC3);
					m.put(0, 0, buf);
					tns.put(i, m);
				}
			}
		} finally {
			FfMpegExecutor.destroy(p);
			synchronized (this) {
				// A newer extraction may already have stored its own process, so the field is
				// cleared only if it still holds this one.
				if (process == p) {
					process = null;
				}
			}
		}
	}
}
