/*
 * Runs one job through analysis and export on the caller's thread. process decides whether the
 * motion and histogram analysis runs, then writes one file per output codec, through writeVideo
 * for video codecs and writePhoto otherwise. writeVideo computes a frame count per enabled
 * section, builds the ffmpeg command (raw frames on stdin, audio graph, codec and metadata
 * arguments), then resamples, filters, fits and watermarks each frame before piping it in. cancel
 * may come from another thread: it sets the flag and closes the current reader and ffmpeg process,
 * loops check the flag, and failures after cancelling return false instead of being reported.
 */
package org.op.video.job;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.op.opencv.CvTools;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license2.ILicenseChecker;
import org.op.tools.app.license2.KeyChecker;
import org.op.tools.app.license3.LicenseCheckerActivation;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.general.InstanceByName;
import org.op.video.analyzer.FrameAnalyzerHistogram;
import org.op.video.filter.FilterBase;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.job.codec.OutputMeta;
import org.op.video.job.jobparts.JobPartSpeed;
import org.op.video.meta.FileMetaReaderPhoto;
import org.op.video.processor.ComputingTime;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

/**
 * Runs the analysis pass and the export of a job through ffmpeg: the enabled cut sections are
 * decoded, resampled for speed and frame rate, filtered, scaled to the output size, stamped with the
 * trial watermark while the licence check refuses, and piped into an ffmpeg encoder together with
 * the audio (or the music); photos are written with OpenCV.
 */
public class JobProcessor {

	/**
	 * Decoding width for analysis; motion is scaled back to source pixels afterwards.
	 */
	private static final int ANALYSIS_WIDTH = 480;
	/**
	 * Option-store keys of the export counters, incremented after each successful export.
	 */
	private static final int OPT_VIDEOS_EXPORTED = 58;
	private static final int OPT_PHOTOS_EXPORTED = 59;

	private final String outFolder;
	private final boolean analysisOnly;
	private volatile boolean cancelled;
	/**
	 * The current encoder and reader are kept so that stopProcesses, possibly called from cancel,
	 * can close them.
	 */
	private volatile Process encoder;
	private volatile QpVideoFramesReaderBase reader;
	/**
	 * Throttle timestamps; they are only touched on the processing thread.
	 */
	private long lastProgress, lastPerformance;

	public JobProcessor(String outFolder, boolean analysisOnly) {
		this.outFolder = outFolder;
		this.analysisOnly = analysisOnly;
	}

	/** Analyses and/or exports the job on the calling (worker) thread; true on success. */
	public boolean process(Job job, JobProgress.JobProgressObserver progress, JobPerformance.JobPerformanceObserver performance,
			boolean analysisOnly, boolean overwrite) {
		String out = null;
		try {
			// Analysis runs when either flag asks for it or when the job parts need analysis data.
			if (analysisOnly || this.analysisOnly || job.getJobParts().needsAnalysis()) {
				// Returns after analysis when analyze returned false (only on cancel) or only
				// analysis was wanted; the result is true unless cancelled.
				if (!analyze(job, progress) || analysisOnly || this.analysisOnly) {
					return !cancelled;
				}
			}
			OutputSettings os = job.getOutputSettings();
			if (outFolder != null && outFolder.length() > 0) {
				os.setOutputFolder(outFolder);
			}
			// Created once per call, so the loaded watermark and its scaled copy serve every codec
			// and frame.
			TrialWatermark watermark = TrialWatermark.create();
			String first = null;
			for (OutputCodec c : new ArrayList<OutputCodec>(os.getOutCodecs())) {
				out = os.getOutputFile(!overwrite);
				// Each codec after the first takes the new name with its own extension, made
				// unique unless overwriting; clip.mp4 followed by a png codec gives clip.png.
				if (first != null) {
					out = FileTools.replaceExtension(out, c.getFileExtension());
					out = overwrite ? out : FileTools.makeSureDoesNotExist(out);
				}
				boolean ok = c instanceof OutputCodecVideo ? writeVideo(job, c, out, watermark, progress, performance)
						: writePhoto(job, c, out, watermark);
				// Only the failing codec's file is deleted; files written for earlier codecs stay.
				if (!ok) {
					new File(out).delete();
					return false;
				}
				first = first == null ? out : first;
			}
			os.setWrittenOutputFile(first);
			AppOptionsStore s = AppOptionsStore.getInstance();
			int counter = job.getInputFile().isImage() ? OPT_PHOTOS_EXPORTED : OPT_VIDEOS_EXPORTED;
			s.setOption(counter, s.getOptionAsInt(counter) + 1);
			return true;
		} catch (Exception ex) {
			if (out != null) {
				new File(out).delete();
			}
			if (cancelled) {
				return false;
			}
			JavaApplication.log(ex);
			if (progress != null) {
				JobProgress p = new JobProgress();
				p.localizedExceptionMessage = String.valueOf(ex.getMessage());
				progress.invoke(p);
			}
			return false;
		} finally {
			// Runs on success too, so no reader or ffmpeg process outlives the call.
			stopProcesses();
		}
	}

	/** Stops a running process() as soon as possible; its partial output is deleted. */
	public void cancel() {
		cancelled = true;
		stopProcesses();
	}

	private void stopProcesses() {
		QpVideoFramesReaderBase r = reader;
		if (r != null) {
			r.close();
		}
		FfMpegExecutor.destroy(encoder);
	}

	/** Reads every frame at reduced size and stores the camera motion per frame and the luma histogram in the job. */
	private boolean analyze(Job job, JobProgress.JobProgressObserver progress) {
		QpVideoFramesReaderBase r = QpVideoFramesReaderBase.forJob(job, ANALYSIS_WIDTH, job.isInterlaced());
		reader = r;
		// Converts analysis pixels to source pixels: a 1920 source decoded at 480 gives 4.0.
		double scale = QpVideoFramesReaderBase.getSourceSize(job).width / r.getWidth();
		FrameAnalyzerHistogram hist = new FrameAnalyzerHistogram(0.0003, null);
		List<double[]> trans = new ArrayList<double[]>();
		String label = JavaApplication.getLabel("canalyze");
		Mat prev = null;
		try {
			r.open(0);
			Mat m;
			while (!cancelled && (m = r.read()) != null) {
				Mat gray = new Mat();
				Imgproc.cvtColor(m, gray, Imgproc.COLOR_BGR2GRAY);
				// trans.size() counts the frames already read, so frames 0, 5, 10 and so on feed
				// the histogram.
				if (trans.size() % 5 == 0) {
					hist.addFrame(m);
				}
				m.release();
				// The first frame gets zero motion, so trans holds exactly one entry per frame
				// read, in order.
				trans.add(prev == null ? new double[3] : getMotion(prev, gray, scale));
				CvTools.release(prev);
				prev = gray;
				// The divisor is at least 1, so a frame count of 0 cannot divide by zero; progress
				// caps the value at 1.
				progress(progress, trans.size() / (double) Math.max(1, job.getFramesCount()), label, true);
			}
		} finally {
			r.close();
			CvTools.release(prev);
		}
		if (cancelled) {
			return false;
		}
		// A clip that yields no frames is an error rather than an empty analysis.
		if (trans.isEmpty()) {
			throw new IllegalStateException("No frames read from " + job.getInputFile().getFileName());
		}
		job.getAnalysisData().setFrameTransList(trans);
		job.getAnalysisData().setHistogramHist(hist.getHistogram());
		job.getAnalysisData().setHistogramMinMax(hist.getMinMax());
		job.changed(false);
		return true;
	}

	/** The motion {dx, dy, da} of the picture from prev to cur (source pixels, radians). */
	private static double[] getMotion(Mat prev, Mat cur, double scale) {
		double[] d = new double[3];
		MatOfPoint corners = new MatOfPoint();
		// Up to 200 corners with quality 0.01, at least 30 analysis pixels apart.
		Imgproc.goodFeaturesToTrack(prev, corners, 200, 0.01, 30);
		Point[] p0 = corners.toArray();
		corners.release();
		// With fewer than 3 corners no transform can be estimated, so the motion stays zero.
		if (p0.length < 3) {
			return d;
		}
		MatOfPoint2f from = new MatOfPoint2f(p0);
		MatOfPoint2f to = new MatOfPoint2f();
		MatOfByte status = new MatOfByte();
		MatOfFloat err = new MatOfFloat();
		Video.calcOpticalFlowPyrLK(prev, cur, from, to, status, err);
		byte[] st = status.toArray();
		Point[] p1 = to.toArray();
		List<Point> a = new ArrayList<Point>();
		List<Point> b = new ArrayList<Point>();
		for (int i = 0; i < st.length; i++) {
			// Only points whose optical-flow status is 1, meaning the point was found in cur, are
			// kept as pairs.
			if (st[i] == 1) {
				a.add(p0[i]);
				b.add(p1[i]);
			}
		}
		if (a.size() >= 3) {
			MatOfPoint2f ma = new MatOfPoint2f(a.toArray(new Point[0]));
			MatOfPoint2f mb = new MatOfPoint2f(b.toArray(new Point[0]));
			// The partial affine has the form [[s·cos a, -s·sin a, tx], [s·sin a, s·cos a, ty]],
			// so atan2 of the first column gives a for any scale s; the translation is scaled,
			// e.g. tx = 2.5 at scale 4 gives 10 source pixels.
			Mat t = Calib3d.estimateAffinePartial2D(ma, mb);
			// An empty result means estimation failed; the motion stays zero.
			if (!t.empty()) {
				d[0] = t.get(0, 2)[0] * scale;
				d[1] = t.get(1, 2)[0] * scale;
				d[2] = Math.atan2(t.get(1, 0)[0], t.get(0, 0)[0]);
			}
			t.release();
			ma.release();
			mb.release();
		}
		from.release();
		to.release();
		status.release();
		err.release();
		return d;
	}

	/** Writes the photo job filtered and scaled into an image file. */
	private boolean writePhoto(Job job, OutputCodec c, String out, TrialWatermark watermark) throws IOException {
		Mat m = new FileMetaReaderPhoto().load(job.getInputFile().getFileName());
		if (CvTools.isEmpty(m)) {
			throw new IOException("Cannot read " + job.getInputFile().getFileName());
		}
		Image2Process i2p = new ImageReader().createI2p(job, m);
		new ImageFilterer(job.getFilters(false)).filter(i2p);
		OutputSettings os = job.getOutputSettings();
		Mat r = i2p.getMat();
		// The output size applies only when both sides are positive; otherwise the filtered size
		// is kept.
		boolean sized = os.getOutWidth() > 0 && os.getOutHeight() > 0;
		r = fit(r, sized ? os.getOutWidth() : r.width(), sized ? os.getOutHeight() : r.height(),
				c.isSupportTransparency() && r.channels() == 4 ? 4 : 3);
		if (watermark != null) {
			watermark.stamp(r);
		}
		// The quality goes in as the JPEG quality parameter only when the codec lets it be chosen;
		// OpenCV picks the format from out's extension.
		MatOfInt params = c.canChooseQuality() ? new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, c.getQuality()) : new MatOfInt();
		boolean ok = Imgcodecs.imwrite(out, r, params);
		r.release();
		if (!ok) {
			throw new IOException("Cannot write " + out);
		}
		return true;
	}

	/** Encodes the enabled cut sections (with their audio or the music) into a video file; false when cancelled. */
	private boolean writeVideo(Job job, OutputCodec c, String out, TrialWatermark watermark, JobProgress.JobProgressObserver progress,
			JobPerformance.JobPerformanceObserver performance) throws IOException, InterruptedException {
		OutputSettings os = job.getOutputSettings();
		int w = os.getOutWidth() > 0 ? os.getOutWidth() : (int) job.getOriginalSize().width;
		int h = os.getOutHeight() > 0 ? os.getOutHeight() : (int) job.getOriginalSize().height;
		// Codecs that need even sizes drop one pixel from odd sides: 1081 becomes 1080.
		if (c.needsEvenSize()) {
			w -= w % 2;
			h -= h % 2;
		}
		double fps = os.getOutFps() > 0 ? os.getOutFps() : job.getFps();
		List<CutSection> sections = new ArrayList<CutSection>();
		for (CutSection cs : job.getCutSections().getList()) {
			if (cs.isEnabled()) {
				sections.add(cs);
			}
		}
		if (sections.isEmpty() || w < 2 || h < 2) {
			throw new IOException("Nothing to export: no enabled cut section or no output size");
		}
		int[] counts = new int[sections.size()];
		int total = 0;
		for (int i = 0; i < counts.length; i++) {
			CutSection cs = sections.get(i);
			Job sj = getSource(job, cs);
			// Photo sections last a fixed number of seconds; video sections convert their source
			// frames by speed and rate. Example: frames 0 to 300 at 30 fps, speed 2 and 25 fps out
			// give 300 / 2 × 25 / 30 = 125 frames; the count is rounded and at least 1.
			double n = sj.getInputFile().isImage() ? sj.getOutputSettings().getImageOutputAsVideoDurationS() * fps
					: (getEnd(sj, cs) - cs.getStartFrame()) / getSpeed(cs) * fps / sj.getFps();
			counts[i] = Math.max(1, (int) Math.round(n));
			total += counts[i];
		}
		int channels = c.isSupportTransparency() ? 4 : 3;
		// Input 0 is raw frames on stdin with a pixel format matching the channel count; audio
		// inputs added later become 1, 2, and so on.
		List<String> cmd = FfMpegExecutor.ffmpeg("-y", "-v", "error", "-f", "rawvideo", "-pix_fmt", channels == 4 ? "bgra" : "bgr24", "-s",
				w + "x" + h, "-r", num(fps), "-i", "-");
		// The audio graph appends its inputs before the output arguments, so their indices line up
		// with the graph.
		String audio = c.hasAudio() && !os.isRemoveAudio() ? getAudioGraph(cmd, job, sections, counts, fps) : null;
		cmd.add("-map");
		cmd.add("0:v");
		if (audio != null) {
			cmd.addAll(Arrays.asList("-filter_complex", audio, "-map", "[aout]"));
			cmd.addAll(c.getFfmpegAudioArgs());
		}
		cmd.addAll(c.getFfmpegVideoArgs(os));
		OutputMeta meta = os.getMeta();
		if (meta.isEnabled()) {
			addMeta(cmd, c, "metatitle", "title", meta.getTitle());
			addMeta(cmd, c, "metaartist", "artist", meta.getArtist());
			addMeta(cmd, c, "metacomment", "comment", meta.getComment());
			addMeta(cmd, c, "metacopyright", "copyright", meta.getCopyright());
		}
		// Frame-sequence codecs get a numbered pattern built from the output name without its
		// extension.
		cmd.add(c.isVideoAsFrames() ? FileTools.replaceExtension(out, "") + "_%05d." + c.getFileExtension() : out);

		File log = File.createTempFile("export", ".log");
		String label = JavaApplication.getLabel("export");
		// One reused buffer of w × h × channels bytes (1920 × 1080 × 3 = 6,220,800); toFrame
		// always returns exactly that size, so each get fills it.
		byte[] buf = new byte[w * h * channels];
		int done = 0;
		try {
			encoder = FfMpegExecutor.start(cmd, log);
			// Catches a cancel that arrived while ffmpeg was starting.
			if (cancelled) {
				return false;
			}
			OutputStream enc = encoder.getOutputStream();
			for (int i = 0; i < counts.length && !cancelled; i++) {
				CutSection cs = sections.get(i);
				Job sj = getSource(job, cs);
				ImageFilterer filterer = new ImageFilterer(sj.getFilters(false));
				if (sj.getInputFile().isImage()) {
					// A photo section is filtered once and its bytes are written counts[i] times.
					Image2Process i2p = new ImageReader().createI2p(sj, new FileMetaReaderPhoto().load(sj.getInputFile().getFileName()));
					i2p.setCutSection(cs);
					filterer.filter(i2p);
					Mat f = toFrame(i2p.getMat(), w, h, channels, watermark);
					f.get(0, 0, buf);
					f.release();
					for (int k = 0; k < counts[i] && !cancelled; k++) {
						enc.write(buf);
						progress(progress, ++done / (double) total, label, false);
					}
					continue;
				}
				QpVideoFramesReaderBase r = QpVideoFramesReaderBase.forJob(sj, 0, sj.isInterlaced());
				reader = r;
				// Source frames per output frame: speed 2, 30 fps in and 25 out give 2.4.
				double step = getSpeed(cs) * sj.getFps() / fps;
				// index is the last source frame read; it starts one before the section because
				// nothing has been read yet.
				int index = cs.getStartFrame() - 1;
				Mat cur = null;
				try {
					r.open(cs.getStartFrame());
					for (int k = 0; k < counts[i] && !cancelled; k++) {
						// Output frame k shows start + floor(k × step), capped at the section's
						// last frame: with step 2.4, k = 3 gives start + 7. The 1e-9 keeps
						// products such as 2.9999999 from flooring one frame short.
						int want = Math.min(getEnd(sj, cs) - 1, cs.getStartFrame() + (int) Math.floor(k * step + 1e-9));
						Mat m;
						// Frames are only read forward; when step is below 1, or the reader runs
						// dry, the last frame read is reused.
						while (index < want && (m = r.read()) != null) {
							CvTools.release(cur);
							cur = m;
							index++;
						}
						if (cur == null) {
							throw new IOException("Cannot read frame " + want + " of " + sj.getInputFile().getFileName());
						}
						// Filters get a clone, so cur stays intact for reuse by the next output
						// frame.
						Image2Process i2p = new Image2Process(done, index, cur.clone(), sj);
						i2p.setCutSection(cs);
						filterer.filter(i2p);
						Mat f = toFrame(i2p.getMat(), w, h, channels, watermark);
						f.get(0, 0, buf);
						f.release();
						enc.write(buf);
						progress(progress, ++done / (double) total, label, false);
						performance(performance, filterer.getComputingTimes());
					}
				} finally {
					r.close();
					CvTools.release(cur);
				}
			}
			// Closing stdin ends ffmpeg's input so it can finish and report its exit code.
			enc.close();
			int rc = encoder.waitFor();
			if (cancelled) {
				return false;
			}
			if (rc != 0) {
				throw new IOException("ffmpeg failed (" + rc + "):");
			}
			progress(progress, 1, label, false);
			return true;
		} catch (IOException ex) {
			if (cancelled) {
				return false;
			}
			// Waits up to 2 seconds so the log is complete; its last 1000 characters are added to
			// the message.
			encoder.waitFor(2, TimeUnit.SECONDS);
			throw new IOException(ex.getMessage() + " " + readTail(log), ex);
		} finally {
			FfMpegExecutor.destroy(encoder);
			log.delete();
		}
	}

	/**
	 * Adds the audio inputs to cmd and returns the filter graph ending in [aout]: the music, or per
	 * section its audio trimmed, sped up and fitted to the section's length (silence without audio),
	 * concatenated; both at the volume. Null when there is nothing to hear.
	 */
	private static String getAudioGraph(List<String> cmd, Job job, List<CutSection> sections, int[] counts, double fps) {
		OutputSettings os = job.getOutputSettings();
		String volume = "volume=" + num(os.getAudioVolume());
		int total = 0;
		for (int n : counts) {
			total += n;
		}
		// Music becomes input 1, padded with silence and cut to the video length: 750 frames at 25
		// fps give 30 s.
		if (os.isMusicStreamFileReadable()) {
			cmd.addAll(Arrays.asList("-i", os.getMusicStream()));
			return "[1:a:0]" + volume + ",apad,atrim=end=" + num(total / fps) + "[aout]";
		}
		StringBuilder g = new StringBuilder();
		int input = 1;
		for (int i = 0; i < counts.length; i++) {
			CutSection cs = sections.get(i);
			Job sj = getSource(job, cs);
			AudioStreamInfo a = sj.getVideoInfo() == null || sj.getInputFile().isImage() ? null : sj.getVideoInfo().getAudio();
			if (a != null && a.isDecodable()) {
				// Each audio input is seeked to the section's start time and limited to its length
				// in seconds.
				double t0 = cs.getStartFrame() / sj.getFps();
				cmd.addAll(Arrays.asList("-ss", num(t0), "-t", num(getEnd(sj, cs) / sj.getFps() - t0), "-i", sj.getInputFile().getFileName()));
				g.append('[').append(input++).append(":a:0]asetpts=PTS-STARTPTS,");
				// Each atempo factor stays within 0.5 to 2, so speeds are chained: 5 gives 2, 2,
				// 1.25 and 0.2 gives 0.5, 0.5, 0.8.
				for (double s = getSpeed(cs); Math.abs(s - 1) > 1e-6;) {
					double t = Math.max(0.5, Math.min(2, s));
					g.append("atempo=").append(num(t)).append(',');
					s /= t;
				}
			} else {
				// Sections without decodable audio, photos among them, get silence.
				g.append("anullsrc=r=48000:cl=stereo,");
			}
			// Every branch gets one common format and is padded or cut to exactly counts[i] / fps
			// seconds, keeping concat in step with the video.
			g.append("aformat=sample_fmts=fltp:sample_rates=48000:channel_layouts=stereo,apad,atrim=end=").append(num(counts[i] / fps))
					.append(",asetpts=PTS-STARTPTS[a").append(i).append("];");
		}
		// input is still 1 when no section had audio, so the output gets no audio track.
		if (input == 1) {
			return null;
		}
		for (int i = 0; i < counts.length; i++) {
			g.append("[a").append(i).append(']');
		}
		// Concatenates the labelled branches in order and applies the volume once afterwards.
		return g.append("concat=n=").append(counts.length).append(":v=0:a=1,").append(volume).append("[aout]").toString();
	}

	private static void addMeta(List<String> cmd, OutputCodec c, String key, String tag, String value) {
		// Only non-empty values for keys the codec supports are added.
		if (value != null && value.length() > 0 && c.supportsMeta(key)) {
			cmd.add("-metadata");
			cmd.add(tag + "=" + value);
		}
	}

	private static Job getSource(Job job, CutSection cs) {
		// A section taken from another job uses that job as its source.
		return cs.getJob() == null ? job : cs.getJob();
	}

	/** The section's end, at most the end of the clip. */
	private static int getEnd(Job sj, CutSection cs) {
		// A frame count of 0 leaves the section end unclamped.
		return sj.getFramesCount() > 0 ? Math.min(cs.getEndFrame(), sj.getFramesCount()) : cs.getEndFrame();
	}

	private static double getSpeed(CutSection cs) {
		JobPartSpeed s = cs.getMergedJobParts().getSpeed();
		// A disabled or non-positive speed counts as 1.
		return s.isEnabled() && s.getSpeed() > 0 ? s.getSpeed() : 1;
	}

	/** The filtered image (released) as an output frame: scaled, with the channels wanted and the watermark. */
	private static Mat toFrame(Mat m, int w, int h, int channels, TrialWatermark watermark) {
		Mat f = fit(m, w, h, channels);
		if (watermark != null) {
			watermark.stamp(f);
		}
		return f;
	}

	/** m (released) scaled to w x h with the channel count; a clearly different aspect ratio is centred on black. */
	private static Mat fit(Mat m, int w, int h, int channels) {
		// The conversion may return m itself; m is only released when a new Mat was made.
		Mat c = channels == 4 ? CvTools.toBgra(m) : CvTools.toBgr(m);
		if (c != m) {
			m.release();
		}
		if (c.width() == w && c.height() == h) {
			return c;
		}
		Size s = CvTools.fitIn(c.width(), c.height(), w, h);
		// A side within 2 % of the target is stretched to it, and a shorter side keeps its fitted
		// size and gets padding; e.g. a fitted width of 1900 against 1920 exceeds 1881.6 and
		// becomes 1920.
		int fw = s.width < w * 0.98 ? (int) s.width : w;
		int fh = s.height < h * 0.98 ? (int) s.height : h;
		Mat r = CvTools.resize(c, new Size(fw, fh));
		c.release();
		if (fw == w && fh == h) {
			return r;
		}
		// Black background; the 255 makes BGRA padding opaque.
		Mat out = new Mat(h, w, r.type(), new Scalar(0, 0, 0, 255));
		// Centred: fitted height 533 in 720 gives a top offset of 93.
		Mat roi = out.submat(new Rect((w - fw) / 2, (h - fh) / 2, fw, fh));
		r.copyTo(roi);
		roi.release();
		r.release();
		return out;
	}

	private void progress(JobProgress.JobProgressObserver o, double p, String label, boolean analyzing) {
		long now = System.currentTimeMillis();
		// At most one report every 250 ms, though a value reaching 1 is always sent.
		if (o != null && (now - lastProgress >= 250 || p >= 1)) {
			lastProgress = now;
			o.invoke(new JobProgress(Math.min(1, p), label, analyzing));
		}
	}

	private void performance(JobPerformance.JobPerformanceObserver o, List<ComputingTime> times) {
		long now = System.currentTimeMillis();
		if (o != null && now - lastPerformance >= 500) {
			lastPerformance = now;
			// Reports at most every 500 ms, each with its own copy of the times list.
			o.invoke(new JobPerformance(new ArrayList<ComputingTime>(times), true));
		}
	}

	private static String num(double v) {
		// Locale.ROOT keeps a dot as the decimal mark in ffmpeg arguments: 29.97 becomes
		// 29.970000.
		return String.format(Locale.ROOT, "%.6f", v);
	}

	private static String readTail(File log) {
		try {
			String s = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim();
			return s.length() > 1000 ? s.substring(s.length() - 1000) : s;
		} catch (IOException ex) {
			return "";
		}
	}

	/** The demo (or beta) watermark of the face, blended into the bottom right corner of output frames. */
	private static class TrialWatermark extends FilterBase {

		private final Mat image;
		/**
		 * The watermark resized for the last frame width seen.
		 */
		private Mat scaled;

		private TrialWatermark(Mat image) {
			this.image = image;
		}

		/** The watermark the licence check asks for as the About dialog's check (FxLicenseCheck) reads it, or null when licensed or without a face. */
		static TrialWatermark create() throws IOException {
			JavaApplication app = JavaApplication.getApp();
			AppFace face = AppFace.get();
			if (face == null) {
				return null;
			}
			String res = null;
			// The checker class comes from the app's "lcc" property, with LicenseCheckerActivation
			// as the default.
			ILicenseChecker lc = (ILicenseChecker) InstanceByName.getInstance(app == null ? null : app.getPropertyString("lcc"),
					new LicenseCheckerActivation());
			String key = AppOptionsStore.getInstance().getOption(0);
			// A watermark applies only when a key is needed and it is not a special or promo key:
			// beta builds get the beta image, otherwise level 0 or 1 gets the demo image, and
			// other levels get none.
			if (lc.needsLicenseKey() && !new KeyChecker().isSpecialOrPromoLicense(app, key)) {
				if (app != null && app.isBetaVersion()) {
					res = face.getWatermarkBeta();
				} else if (lc.getLicenseLevel(key) == 0 || lc.getLicenseLevel(key) == 1) {
					res = face.getWatermarkDemo();
				}
			}
			if (res == null) {
				return null;
			}
			InputStream is = face.getClass().getResourceAsStream(res);
			if (is == null) {
				throw new IOException("Watermark image not found: " + res);
			}
			try {
				// Decoded as BGRA so the alpha channel drives the blend.
				return new TrialWatermark(CvTools.fromBytesBgra(is.readAllBytes()));
			} finally {
				is.close();
			}
		}

		@Override
		public void process(Image2Process i2p) {
			stamp(i2p.getMat());
		}

		/** Blends the watermark, 30 % of the frame wide, into the frame's bottom right corner. */
		void stamp(Mat frame) {
			// 30 % of the frame width with the aspect kept: a 1920-wide frame and a 400 × 100
			// image give 576 × 144. The margin is 3 % of the shorter side, so 1080 gives 32 and x
			// = 1920 − 576 − 32 = 1312.
			int w = Math.max(1, (int) Math.round(frame.width() * 0.3));
			// Rescaled only when the frame width changes.
			if (scaled == null || scaled.width() != w) {
				CvTools.release(scaled);
				scaled = CvTools.resize(image, new Size(w, Math.max(1, Math.round(image.height() * (double) w / image.width()))));
			}
			int margin = (int) Math.round(Math.min(frame.width(), frame.height()) * 0.03);
			blendOver(frame, scaled, frame.width() - w - margin, frame.height() - scaled.height() - margin, 1.0);
		}
	}
}
