package org.op.video.job;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.op.opencv.effects.Effect;
import org.op.opencv.effects.EffectsLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.video.filter.FilterBase;
import org.op.video.filter.FilterColor;
import org.op.video.filter.FilterColorMap;
import org.op.video.filter.FilterDeflicker;
import org.op.video.filter.FilterDenoise;
import org.op.video.filter.FilterEffect;
import org.op.video.filter.FilterMaskedOverlay;
import org.op.video.filter.FilterRotate;
import org.op.video.filter.FilterRoundedCorners;
import org.op.video.filter.FilterSharpen;
import org.op.video.filter.FilterStabilize;
import org.op.video.filter.FilterText;
import org.op.video.filter.FilterTiltShift;
import org.op.video.filter.FilterUndistort;
import org.op.video.filter.FilterWatermark;
import org.op.video.job.jobparts.JobParts;
import org.op.video.meta.FileMeta;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.processor.ffmpeg.meta.MediaFileAnalysis;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * One opened photo or video with its settings. Every change of a setting ends in changed(), which
 * notifies the observers (on a background thread), marks the filtered thumbnail dirty and saves
 * through the persistor.
 */
public class Job implements Cloneable {

	private static final ExecutorService NOTIFIER = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "job-notifier");
			t.setDaemon(true);
			return t;
		}
	});

	private static final int SAVED_DATA_KEPT = 2;

	public final List<Delegs.VoidObserver> observersDataChanged = new CopyOnWriteArrayList<Delegs.VoidObserver>();
	public final List<Delegs.VoidObserver> observersDataReset = new CopyOnWriteArrayList<Delegs.VoidObserver>();
	public final JobMetaProperties metaProps;

	private final List<Delegs.VoidObserver> observersThumbnailReset = new CopyOnWriteArrayList<Delegs.VoidObserver>();
	private final InputFile input;
	private final JobParts parts;
	private final OutputSettings outputSettings;
	private final CutSections cutSections;
	private final JobAnalysisData analysisData;
	private final JobAdditionalData additionalData;
	private final List<SavedJobData> savedData = new CopyOnWriteArrayList<SavedJobData>() {
		private static final long serialVersionUID = 1L;

		@Override
		public synchronized boolean add(SavedJobData d) {
			super.add(d);
			while (size() > SAVED_DATA_KEPT) {
				remove(0);
			}
			return true;
		}
	};
	private final Object syncWriteData = new Object();
	private final VideoThumbnails videoThumbnails;
	private final AtomicBoolean notifyPending = new AtomicBoolean();
	private final ThreadLocal<int[]> update = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			return new int[2];
		}
	};
	private final HashMap<String, Mat> effectThumbs = new HashMap<String, Mat>();

	private volatile FileMeta meta;
	private volatile MediaFileAnalysis videoInfo;
	private volatile Size originalSize = new Size(0, 0);
	private volatile double fps;
	private volatile int framesCount;
	private volatile boolean vertical;
	private volatile boolean interlaced;
	private volatile JobThumbnail thumbnail;
	private volatile JobThumbnail thumbnailFiltered;
	private volatile IJobPersistor persistor;
	private volatile int playerCurrentFrame;
	private volatile boolean undoingOrRedoing;
	private volatile String additionalNamingInfo = "";
	private volatile String lastHistoryUseDate;
	private File audioFile;

	public Job(InputFile input) {
		this.input = input;
		this.parts = new JobParts(this);
		this.outputSettings = new OutputSettings(this);
		this.cutSections = new CutSections(this);
		this.analysisData = new JobAnalysisData();
		this.additionalData = new JobAdditionalData();
		this.videoThumbnails = new VideoThumbnails(this);
		this.metaProps = new JobMetaProperties(this);
	}

	private Job(Job src) {
		this.input = src.input.copy();
		this.meta = src.meta;
		this.videoInfo = src.videoInfo;
		this.originalSize = src.originalSize == null ? null : src.originalSize.clone();
		this.fps = src.fps;
		this.framesCount = src.framesCount;
		this.vertical = src.vertical;
		this.interlaced = src.interlaced;
		this.parts = src.parts.copy(this);
		this.outputSettings = new OutputSettings(this);
		OutputSettings.copy(src.outputSettings, outputSettings);
		this.cutSections = new CutSections(this);
		for (CutSection cs : src.cutSections.getList()) {
			cutSections.add(cs.copy(cs.getJob() == src ? this : cs.getJob()));
		}
		this.analysisData = src.analysisData;
		this.additionalData = src.additionalData;
		this.videoThumbnails = src.videoThumbnails;
		this.thumbnail = src.thumbnail;
		this.thumbnailFiltered = src.thumbnailFiltered;
		this.playerCurrentFrame = src.playerCurrentFrame;
		this.additionalNamingInfo = src.additionalNamingInfo;
		this.lastHistoryUseDate = src.lastHistoryUseDate;
		this.metaProps = new JobMetaProperties(this);
	}

	/** A deep copy of settings, sections and input; meta, thumbnails and analysis data are shared. It has no persistor. */
	@Override
	public Object clone() {
		return new Job(this);
	}

	/** Starts a bulk change on this thread: changes are collected until the matching endUpdate. */
	public void beginUpdate() {
		update.get()[0]++;
	}

	/** Ends a bulk change; with fire, one change is reported if anything changed. */
	public void endUpdate(boolean fire) {
		int[] u = update.get();
		if (u[0] > 0) {
			u[0]--;
		}
		if (u[0] == 0) {
			int pending = u[1];
			u[1] = 0;
			if (fire && pending != 0) {
				changed(pending == 2);
			}
		}
	}

	/**
	 * Reports a change: refreshes metaProps, marks the filtered thumbnail dirty when the image
	 * settings changed, saves through the persistor and notifies observersDataChanged later on a
	 * background thread.
	 */
	public void changed(boolean imageChanged) {
		if (metaProps == null) {
			return;
		}
		int[] u = update.get();
		if (u[0] > 0) {
			u[1] = Math.max(u[1], imageChanged ? 2 : 1);
			return;
		}
		metaProps.refreshFromJob();
		if (imageChanged && thumbnail != null) {
			JobThumbnailUpdater.getInstance().requestUpdate(this);
		}
		IJobPersistor p = persistor;
		if (p != null) {
			p.saveSettings(this, undoingOrRedoing);
		}
		if (notifyPending.compareAndSet(false, true)) {
			NOTIFIER.execute(new Runnable() {
				@Override
				public void run() {
					notifyPending.set(false);
					fire(observersDataChanged);
				}
			});
		}
	}

	private static void fire(List<Delegs.VoidObserver> obs) {
		for (Delegs.VoidObserver o : obs) {
			try {
				o.invoke();
			} catch (RuntimeException e) {
				JavaApplication.log(e);
			}
		}
	}

	/** Tells observersDataReset that the settings were replaced (undo/redo). */
	public void triggerDataReset() {
		metaProps.refreshFromJob();
		fire(observersDataReset);
	}

	public void setUndoingOrRedoing(boolean b) {
		undoingOrRedoing = b;
	}

	public void addObserverThumbnailReset(Delegs.VoidObserver o) {
		observersThumbnailReset.add(o);
	}

	public void removeObserverThumbnailReset(Delegs.VoidObserver o) {
		observersThumbnailReset.remove(o);
	}

	void setPersistor(IJobPersistor p) {
		persistor = p;
	}

	public InputFile getInputFile() {
		return input;
	}

	public FileMeta getMeta() {
		return meta;
	}

	public void setMeta(FileMeta m) {
		meta = m;
	}

	/** The probe result of a video; null for photos and dummies. */
	public MediaFileAnalysis getVideoInfo() {
		return videoInfo;
	}

	void setVideoInfo(MediaFileAnalysis v) {
		videoInfo = v;
	}

	public JobParts getJobParts() {
		return parts;
	}

	public OutputSettings getOutputSettings() {
		return outputSettings;
	}

	public CutSections getCutSections() {
		return cutSections;
	}

	public JobAnalysisData getAnalysisData() {
		return analysisData;
	}

	public JobAdditionalData getAdditionalData() {
		return additionalData;
	}

	/** The last written states, oldest first (undo compares the last two). */
	public List<SavedJobData> getSavedData() {
		return savedData;
	}

	public Object getSyncWriteData() {
		return syncWriteData;
	}

	/** The source frame rate of a video; for a photo the output frame rate. */
	public double getFps() {
		if (fps > 0) {
			return fps;
		}
		double f = outputSettings.getOutFps();
		return f > 0 ? f : OutputSettings.DEFAULT_FPS;
	}

	void setFps(double f) {
		fps = f;
	}

	public int getFramesCount() {
		return framesCount;
	}

	/** With speedAdjusted the number of frames after the speed part is applied. */
	public int getFramesCount(boolean speedAdjusted) {
		if (speedAdjusted && parts.getSpeed().isEnabled() && parts.getSpeed().getSpeed() > 0) {
			return (int) Math.round(framesCount / parts.getSpeed().getSpeed());
		}
		return framesCount;
	}

	void setFramesCount(int n) {
		framesCount = n;
	}

	/** The displayed size of the source (after container rotation). */
	public Size getOriginalSize() {
		return originalSize;
	}

	public void setOriginalSize(Size s) {
		originalSize = s == null ? new Size(0, 0) : new Size(s.width, s.height);
	}

	public double getOriginalAspectRatio() {
		Size s = originalSize;
		return s == null || s.height <= 0 ? 1 : s.width / s.height;
	}

	/** Whether the source carries a quarter-turn rotation (portrait video). */
	public boolean isVertical() {
		return vertical;
	}

	void setVertical(boolean v) {
		vertical = v;
	}

	public boolean isInterlaced() {
		return interlaced;
	}

	public void setInterlaced(boolean b) {
		if (b != interlaced) {
			interlaced = b;
			changed(false);
		}
	}

	public JobThumbnail getThumbnail() {
		return thumbnail;
	}

	/** Sets the small original frame (also the one the mini player shows) and queues the filtered one. */
	public void setThumbnail(Mat m) {
		thumbnail = m == null ? null : new JobThumbnail(m);
		synchronized (effectThumbs) {
			for (Mat e : effectThumbs.values()) {
				e.release();
			}
			effectThumbs.clear();
		}
		if (thumbnailFiltered == null) {
			thumbnailFiltered = thumbnail;
		}
		if (thumbnail != null) {
			JobThumbnailUpdater.getInstance().requestUpdate(this);
		}
	}

	/** The thumbnail with the job's filters (the original one until the filtered one is ready). */
	public JobThumbnail getThumbnailFiltered() {
		JobThumbnail t = thumbnailFiltered;
		return t != null ? t : thumbnail;
	}

	void setThumbnailFiltered(JobThumbnail t) {
		thumbnailFiltered = t;
		fire(observersThumbnailReset);
	}

	/** The thumbnail with only the named effect applied at full strength, cached per name; null without thumbnail or effect. */
	public Mat getThumbnailEffect(String effectName) {
		JobThumbnail t = thumbnail;
		if (t == null || t.getMat() == null || effectName == null) {
			return null;
		}
		synchronized (effectThumbs) {
			Mat m = effectThumbs.get(effectName);
			if (m == null) {
				Effect e = new EffectsLibrary().getEffect(effectName);
				if (e == null) {
					return null;
				}
				m = t.getMat().clone();
				e.filter(m, 1.0);
				effectThumbs.put(effectName, m);
			}
			return m;
		}
	}

	public VideoThumbnails getVideoThumbnails() {
		return videoThumbnails;
	}

	/** The filters of this job in processing order; preview selects the faster variants. */
	public List<FilterBase> getFilters(boolean preview) {
		List<FilterBase> l = new ArrayList<FilterBase>();
		Collections.addAll(l, new FilterMaskedOverlay(), new FilterUndistort(), new FilterStabilize(), new FilterDenoise(), new FilterDeflicker(),
				new FilterRotate(), new FilterColor(), new FilterSharpen(), new FilterEffect(), new FilterColorMap(), new FilterTiltShift(),
				new FilterText(), new FilterWatermark(), new FilterRoundedCorners());
		for (FilterBase f : l) {
			f.setPreview(preview);
		}
		return l;
	}

	/**
	 * The source's audio as a WAV file in the temp folder (extracted with ffmpeg on first use), or
	 * null when the source has no audio or the extraction fails.
	 */
	public synchronized File getAudioFile() {
		if (audioFile != null && audioFile.exists()) {
			return audioFile;
		}
		if (input.isImage() || videoInfo == null || videoInfo.getAudio() == null) {
			return null;
		}
		try {
			File f = File.createTempFile("jobaudio", ".wav");
			f.deleteOnExit();
			int[] rc = new int[1];
			FfMpegExecutor.run(FfMpegExecutor.ffmpeg("-y", "-v", "error", "-nostdin", "-i", input.getFileName(), "-vn", "-ac", "2", "-c:a",
					"pcm_s16le", f.getAbsolutePath()), rc);
			if (rc[0] != 0 || f.length() == 0) {
				f.delete();
				return null;
			}
			audioFile = f;
			return f;
		} catch (Exception e) {
			JavaApplication.log(e);
			return null;
		}
	}

	/** The last frame the mini player showed. */
	public int getPlayerCurrentFrame() {
		return playerCurrentFrame;
	}

	public void setPlayerCurrentFrame(int f) {
		playerCurrentFrame = f;
	}

	/** Extra text for displayed and output names ("" normally, e.g. "part2" for a section job). */
	public String getAdditionalNamingInfo() {
		return additionalNamingInfo;
	}

	public void setAdditionalNamingInfo(String s) {
		additionalNamingInfo = s == null ? "" : s;
	}

	public String getLastHistoryUseDate() {
		return lastHistoryUseDate;
	}

	public void setLastHistoryUseDate(String d) {
		lastHistoryUseDate = d;
	}
}
