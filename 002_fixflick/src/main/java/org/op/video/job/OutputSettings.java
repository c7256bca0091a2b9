package org.op.video.job;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.tools.files.FileTools;
import org.op.tools.observers.Delegs;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideo;
import org.op.video.job.codec.OutputMeta;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;
import org.opencv.core.Size;

/** Output format, size, frame rate, audio, naming and animation settings of a job. */
public class OutputSettings {

	public static final double DEFAULT_FPS = 25;
	public static final double DEFAULT_IMAGE_DURATION_S = 1;
	private static final int AUDIO_KBPS = 128;

	public final List<Delegs.VoidObserver> obsSizeChanged = new CopyOnWriteArrayList<Delegs.VoidObserver>();

	private final Job job;
	private final List<OutputCodec> outCodecs = new CopyOnWriteArrayList<OutputCodec>();
	private final NpPropertyDouble outFps = new NpPropertyDouble("outFps", DEFAULT_FPS);
	private final NpPropertyDouble imageOutputAsVideoDurationS = new NpPropertyDouble("imageOutputAsVideoDurationS", DEFAULT_IMAGE_DURATION_S);
	private final NpPropertyBoolean removeAudio = new NpPropertyBoolean("removeAudio", false);
	private final OutputMeta meta = new OutputMeta();
	private volatile int outW, outH;
	private volatile boolean keepAspectRatio = true;
	private volatile double audioVolume = 1;
	private volatile String musicStream;
	private volatile int loopCount;
	private volatile int finalDelayMs;
	private volatile boolean exportSectionsIndividually;
	private volatile String outputFolder;
	private volatile String explicitOutputFile;
	private volatile String writtenOutputFile;

	/** job may be null (a detached holder for output settings). */
	public OutputSettings(Job job) {
		this.job = job;
		outCodecs.add(OutputCodec.getCodec(OutputCodec.getDefaultName(isImage())));
		NpPropertyListener l = new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				changed();
			}
		};
		outFps.addListener(l);
		imageOutputAsVideoDurationS.addListener(l);
		removeAudio.addListener(l);
		meta.setOnChange(new Runnable() {
			@Override
			public void run() {
				changed();
			}
		});
	}

	/** Copies every setting except the job and the written file. */
	public static void copy(OutputSettings src, OutputSettings dst) {
		if (src == null || dst == null || src == dst) {
			return;
		}
		dst.outCodecs.clear();
		for (OutputCodec c : src.outCodecs) {
			OutputCodec n = OutputCodec.getCodec(c.getDisplayName());
			n.setQuality(c.getQuality());
			dst.outCodecs.add(n);
		}
		dst.outW = src.outW;
		dst.outH = src.outH;
		dst.keepAspectRatio = src.keepAspectRatio;
		dst.outFps.set(src.getOutFps());
		dst.imageOutputAsVideoDurationS.set(src.getImageOutputAsVideoDurationS());
		dst.removeAudio.set(src.isRemoveAudio());
		dst.audioVolume = src.audioVolume;
		dst.musicStream = src.musicStream;
		dst.loopCount = src.loopCount;
		dst.finalDelayMs = src.finalDelayMs;
		dst.exportSectionsIndividually = src.exportSectionsIndividually;
		dst.outputFolder = src.outputFolder;
		dst.explicitOutputFile = src.explicitOutputFile;
		src.meta.copyTo(dst.meta);
		dst.fireSizeChanged();
		dst.changed();
	}

	private boolean isImage() {
		return job != null && job.getInputFile() != null && job.getInputFile().isImage();
	}

	private void changed() {
		if (job != null) {
			job.changed(false);
		}
	}

	private void fireSizeChanged() {
		for (Delegs.VoidObserver o : obsSizeChanged) {
			o.invoke();
		}
	}

	public Job getJob() {
		return job;
	}

	/** Back to the defaults for the job's kind: first codec of the app, source size and frame rate. */
	public void reset() {
		if (job != null) {
			job.beginUpdate();
		}
		try {
			setOutCodec(OutputCodec.getCodec(OutputCodec.getDefaultName(isImage())));
			setQuality(OutputCodec.DEFAULT_QUALITY);
			keepAspectRatio = true;
			if (job != null) {
				Size s = job.getOriginalSize();
				setOutSize(s == null ? 0 : (int) s.width, s == null ? 0 : (int) s.height);
				if (!isImage() && job.getFps() > 0) {
					setOutFps(job.getFps());
				}
			}
			setImageOutputAsVideoDurationS(DEFAULT_IMAGE_DURATION_S);
			setRemoveAudio(false);
			setAudioVolume(1);
			setMusicStream(null);
			meta.reset();
			setLoopCount(0);
			setFinalDelayMs(0);
			setCutSectionsExportIndividually(false);
			explicitOutputFile = null;
		} finally {
			if (job != null) {
				job.endUpdate(true);
			}
		}
	}

	public OutputCodec getOutCodec() {
		return outCodecs.isEmpty() ? null : outCodecs.get(0);
	}

	/**
	 * Makes the codec the only one; it takes over the current quality. Returns true when this
	 * switched audio removal on (a codec without audio).
	 */
	public boolean setOutCodec(OutputCodec c) {
		if (c == null) {
			return false;
		}
		OutputCodec old = getOutCodec();
		if (old != null) {
			c.setQuality(old.getQuality());
		}
		boolean same = old != null && outCodecs.size() == 1 && old.getDisplayName().equals(c.getDisplayName());
		outCodecs.clear();
		outCodecs.add(c);
		boolean audioChanged = false;
		if (!c.hasAudio() && !isRemoveAudio()) {
			removeAudio.set(true);
			audioChanged = true;
		}
		if (!same) {
			changed();
		}
		return audioChanged;
	}

	/** All codecs to write (several only for the HTML5 export); the first is getOutCodec. */
	public List<OutputCodec> getOutCodecs() {
		return outCodecs;
	}

	public int getQuality() {
		OutputCodec c = getOutCodec();
		return c == null ? OutputCodec.DEFAULT_QUALITY : c.getQuality();
	}

	public void setQuality(int q) {
		if (q == getQuality()) {
			return;
		}
		for (OutputCodec c : outCodecs) {
			c.setQuality(q);
		}
		changed();
	}

	public Size getOutSize() {
		return new Size(outW, outH);
	}

	public int getOutWidth() {
		return outW;
	}

	public int getOutHeight() {
		return outH;
	}

	public void setOutSize(Size s) {
		if (s != null) {
			setOutSize((int) Math.round(s.width), (int) Math.round(s.height));
		}
	}

	/** With keepAspectRatio a size off the source aspect keeps the width and gets a matching height. */
	public void setOutSize(int w, int h) {
		double a = getSourceAspect();
		if (keepAspectRatio && a > 0 && w > 0 && h > 0 && Math.abs((double) w / h - a) > 0.01 * a) {
			h = (int) Math.round(w / a);
		}
		applySize(w, h);
	}

	/** Sets the width; with keepAspectRatio the height follows. */
	public void setOutWidth(int w) {
		double a = getSourceAspect();
		applySize(w, keepAspectRatio && a > 0 ? (int) Math.round(w / a) : outH);
	}

	/** Sets the height; with keepAspectRatio the width follows. */
	public void setOutHeight(int h) {
		double a = getSourceAspect();
		applySize(keepAspectRatio && a > 0 ? (int) Math.round(h * a) : outW, h);
	}

	private void applySize(int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		OutputCodec c = getOutCodec();
		if (c == null || c.needsEvenSize()) {
			w = Math.max(2, (w + 1) / 2 * 2);
			h = Math.max(2, (h + 1) / 2 * 2);
		}
		if (w == outW && h == outH) {
			return;
		}
		outW = w;
		outH = h;
		fireSizeChanged();
		changed();
	}

	/** Width/height of the source after rotation and crop, 0 when unknown. */
	private double getSourceAspect() {
		if (job == null) {
			return 0;
		}
		Size s = job.getJobParts().getRotateCrop().getAdjustedSize();
		return s.width > 2 && s.height > 2 ? s.width / s.height : 0;
	}

	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	public void setKeepAspectRatio(boolean b) {
		keepAspectRatio = b;
	}

	private boolean isRotSwitch() {
		JobPartRotate r = job == null ? null : job.getJobParts().getRotateCrop();
		return r != null && r.isSwitchWidthAndHeight();
	}

	/** A photo whose rotation turns it by a quarter. */
	public boolean isPhotoSwitchWidthAndHeight() {
		return isImage() && isRotSwitch();
	}

	/** A vertical video whose rotation turns it by a quarter. */
	public boolean isVideoSwitchWidthAndHeight() {
		return job != null && !isImage() && isRotSwitch();
	}

	public NpPropertyDouble outFpsProperty() {
		return outFps;
	}

	public double getOutFps() {
		return outFps.get();
	}

	public void setOutFps(double f) {
		if (f > 0) {
			outFps.set(f);
		}
	}

	public NpPropertyDouble imageOutputAsVideoDurationSProperty() {
		return imageOutputAsVideoDurationS;
	}

	public double getImageOutputAsVideoDurationS() {
		return imageOutputAsVideoDurationS.get();
	}

	public void setImageOutputAsVideoDurationS(double s) {
		if (s > 0) {
			imageOutputAsVideoDurationS.set(s);
		}
	}

	public NpPropertyBoolean removeAudioProperty() {
		return removeAudio;
	}

	public boolean isRemoveAudio() {
		return removeAudio.get();
	}

	public void setRemoveAudio(boolean b) {
		removeAudio.set(b);
	}

	/** Audio gain, 1 = unchanged. */
	public double getAudioVolume() {
		return audioVolume;
	}

	public void setAudioVolume(double v) {
		if (v != audioVolume) {
			audioVolume = v;
			changed();
		}
	}

	/** Path of the music track, null when none. */
	public String getMusicStream() {
		return musicStream;
	}

	/** null or "" removes the music. */
	public void setMusicStream(String s) {
		String v = s == null || s.length() == 0 ? null : s;
		if (v == null ? musicStream != null : !v.equals(musicStream)) {
			musicStream = v;
			changed();
		}
	}

	public boolean isMusicStreamFileReadable() {
		String m = musicStream;
		if (m == null) {
			return false;
		}
		File f = new File(m);
		return f.isFile() && f.canRead();
	}

	/** Source audio that ffmpeg cannot decode and the output format cannot take over unchanged. */
	public boolean hasNonDecodableAudioAndCannotCopy() {
		if (job == null || job.getVideoInfo() == null) {
			return false;
		}
		AudioStreamInfo a = job.getVideoInfo().getAudio();
		OutputCodec c = getOutCodec();
		return a != null && !a.isDecodable() && (c == null || !c.canCopyAudio(a.getDecoderFormat()));
	}

	public OutputMeta getMeta() {
		return meta;
	}

	/** -1 plays once, 0 loops forever, n plays n times. */
	public int getLoopCount() {
		return loopCount;
	}

	public void setLoopCount(int n) {
		if (n != loopCount) {
			loopCount = n;
			changed();
		}
	}

	public int getFinalDelayMs() {
		return finalDelayMs;
	}

	public void setFinalDelayMs(int ms) {
		if (ms != finalDelayMs) {
			finalDelayMs = ms;
			changed();
		}
	}

	public boolean isExportSectionsIndividually() {
		return exportSectionsIndividually;
	}

	public void setCutSectionsExportIndividually(boolean b) {
		if (b != exportSectionsIndividually) {
			exportSectionsIndividually = b;
			changed();
		}
	}

	public String getOutputFolder() {
		return outputFolder;
	}

	public void setOutputFolder(String f) {
		outputFolder = f;
	}

	public String getExplicitOutputFile() {
		return explicitOutputFile;
	}

	public void setExplicitOutputFile(String f) {
		explicitOutputFile = f;
	}

	/** The path really written by the last export, or null. */
	public String getWrittenOutputFile() {
		return writtenOutputFile;
	}

	public void setWrittenOutputFile(String f) {
		writtenOutputFile = f;
	}

	/**
	 * The explicit output file if set, else the output folder (or the input's folder) plus the
	 * input's base name, the naming info and the codec extension; never the input file itself.
	 * With unique a name that does not exist yet.
	 */
	public String getOutputFile(boolean unique) {
		String f = explicitOutputFile;
		if (f == null || f.length() == 0) {
			String in = job == null ? "" : job.getInputFile().getFileName();
			File inFile = new File(in.length() == 0 ? "output" : in);
			String folder = outputFolder;
			if (folder == null || folder.length() == 0) {
				File p = inFile.getAbsoluteFile().getParentFile();
				folder = p == null ? "." : p.getAbsolutePath();
			}
			String base = inFile.getName();
			int dot = base.lastIndexOf('.');
			if (dot > 0) {
				base = base.substring(0, dot);
			}
			String info = job == null ? "" : job.getAdditionalNamingInfo();
			if (info.length() > 0) {
				base += " - " + info;
			}
			OutputCodec c = getOutCodec();
			String ext = c == null ? "mp4" : c.getFileExtension();
			f = new File(folder, base + "." + ext).getAbsolutePath();
			if (f.equalsIgnoreCase(inFile.getAbsolutePath())) {
				f = new File(folder, base + "_edit." + ext).getAbsolutePath();
			}
		}
		if (unique) {
			f = FileTools.makeSureDoesNotExist(f);
		}
		return f;
	}

	/** Seconds of output: the enabled sections at the output speed, or the photo duration. */
	public double getOutputDurationS() {
		if (job == null) {
			return 0;
		}
		if (job.getInputFile().isImage()) {
			return getImageOutputAsVideoDurationS();
		}
		double s = 0;
		for (CutSection cs : job.getCutSections().getList()) {
			if (!cs.isEnabled()) {
				continue;
			}
			Job sj = cs.getJob() == null ? job : cs.getJob();
			if (sj.getInputFile().isImage()) {
				s += sj.getOutputSettings().getImageOutputAsVideoDurationS();
				continue;
			}
			double speed = cs.getMergedJobParts().getSpeed().isEnabled() ? cs.getMergedJobParts().getSpeed().getSpeed() : 1;
			s += cs.getDurationFrames() / sj.getFps() / speed;
		}
		return s;
	}

	/** The expected output size in KB. */
	public long getExpectedOutputSize() {
		OutputCodec c = getOutCodec();
		if (c == null || job == null) {
			return 0;
		}
		if (c instanceof OutputCodecVideo) {
			double kbps = ((OutputCodecVideo) c).getOutputBitratePerSecond(job);
			if (c.hasAudio() && !isRemoveAudio()) {
				kbps += AUDIO_KBPS;
			}
			return (long) (kbps * getOutputDurationS() / 8);
		}
		return (long) (c.getBytesPerPixel() * outW * outH / 1024);
	}
}
