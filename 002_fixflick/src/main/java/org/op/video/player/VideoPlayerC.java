/*
 * Drives playback for whichever view setUi registered; methods that take a caller view do nothing
 * unless it is that view. Frames come from one decoder at a time, used under lock together with a
 * small TreeMap buffer around the requested index; they are filtered and handed to the view as a
 * PlayerShowingImageSet. Single frames are rendered on one render thread that only handles the
 * newest request, while playing runs a fresh thread per start that paces frames against the wall
 * clock and skips ahead when late; stopping just bumps playGeneration. Audio is a JavaFX
 * MediaPlayer, driven on the FX thread and seeked to the shown frame's time.
 */
package org.op.video.player;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobPartSpeed;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * The one video player engine shared by every player view: decodes the job's frames through ffmpeg (keeping a
 * few frames behind the current one), filters them, hands them to the current view, plays them in real time
 * and plays the audio. showFrameIndex is the index of the next frame to show (the shown one is index - 1).
 */
public class VideoPlayerC {

	/**
	 * A target more than this many frames past the decoder's next frame reopens the decoder there
	 * instead of reading through: next 100 and target 140 differ by 40, so it reopens.
	 */
	private static final int SEEK_THRESHOLD = 30;
	private static VideoPlayerC instance;

	public final List<Delegs.IntObserver> observersShowingFrameChanged = new CopyOnWriteArrayList<Delegs.IntObserver>();

	private volatile VideoPlayerUi ui;
	private volatile Job job;
	private volatile int showFrameIndex = 0;
	private volatile boolean firstFrameShown = false;
	private volatile boolean playing = false;
	private volatile boolean previewFilters = true;
	private volatile boolean sound = true;
	/**
	 * Each start and stop increments it; a play loop runs only while the generation it captured
	 * still matches, so an older loop ends by itself.
	 */
	private volatile int playGeneration = 0;

	/**
	 * Guards reader, buffer, lastOriginal and lastShownIndex.
	 */
	private final Object lock = new Object();
	private volatile QpVideoFramesReaderBase reader;
	/**
	 * Owns its Mats; callers get clones, and entries are released when trimmed, replaced or
	 * cleared.
	 */
	private final TreeMap<Integer, Mat> buffer = new TreeMap<Integer, Mat>();
	/**
	 * A copy of the last rendered original, so applyFilters can refilter without decoding.
	 */
	private Mat lastOriginal;
	private int lastShownIndex = -1;

	private final ExecutorService renderer = singleThread("VideoPlayerC-render");
	private final ExecutorService audioLoader = singleThread("VideoPlayerC-audio");
	/**
	 * -1 means nothing pending; new requests overwrite older ones, so a burst of queued tasks
	 * collapses into the newest index.
	 */
	private final AtomicInteger pendingRender = new AtomicInteger(-1);
	private MediaPlayer audio;
	private Job audioJob;
	/**
	 * A job whose audio failed to start; startAudio never retries it.
	 */
	private volatile Job audioFailedJob;

	public static synchronized VideoPlayerC getInstance() {
		if (instance == null) {
			instance = new VideoPlayerC();
		}
		return instance;
	}

	private VideoPlayerC() {
	}

	private static ExecutorService singleThread(final String name) {
		return Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, name);
				t.setDaemon(true);
				return t;
			}
		});
	}

	/** Makes ui the target; a new job (or a closed decoder) gets its frame at job.getPlayerCurrentFrame() shown. */
	public void setUi(VideoPlayerUi newUi) {
		if (newUi == null) {
			return;
		}
		VideoPlayerUi old = ui;
		Job newJob = newUi.getJob();
		boolean jobChanged = newJob != job;
		// Switching views while playing stops playback and audio.
		if (old != newUi && playing) {
			stopPlayThread();
			stopAudio();
		}
		boolean needFrame;
		if (jobChanged) {
			// Closed outside the lock so a decode blocked in a read on the render thread returns
			// and frees the lock for closeReader.
			abortReader();
		}
		synchronized (lock) {
			if (jobChanged) {
				closeReader();
			}
			needFrame = jobChanged || old != newUi || reader == null || !reader.isOpen();
		}
		ui = newUi;
		job = newJob;
		if (needFrame && isVideo(newJob)) {
			int idx = clampIndex(newJob.getPlayerCurrentFrame());
			firstFrameShown = true;
			// showFrameIndex is the next frame, hence one past the shown index.
			showFrameIndex = idx + 1;
			requestRender(idx);
		}
	}

	public VideoPlayerUi getUi() {
		return ui;
	}

	public Job getJob() {
		return job;
	}

	public int getJobFramesCount() {
		Job j = job;
		// At least 1, so clampIndex never returns -1: with 100 frames, 150 clamps to 99 and -3 to
		// 0.
		return j == null ? 1 : Math.max(1, j.getFramesCount());
	}

	/** The index of the next frame to show (the shown frame is this minus one). */
	public int getShowFrameIndex() {
		return showFrameIndex;
	}

	/** Moves to idx (clamped to the clip); with seekAudio the audio follows. */
	public void setShowFrameIndex(VideoPlayerUi caller, int idx, boolean seekAudio) {
		if (caller != ui) {
			return;
		}
		showFrameIndex = clampIndex(idx);
		if (seekAudio) {
			seekAudio();
		}
	}

	/** false marks a pending jump: the next showNextFrame shows the frame at showFrameIndex. */
	public void setFirstFrameShown(VideoPlayerUi caller, boolean shown) {
		if (caller == ui) {
			firstFrameShown = shown;
		}
	}

	/**
	 * After a jump: shows the frame at showFrameIndex and moves on by one. Without a jump and while paused it
	 * shows the current frame again (e.g. with new filters). pause leaves the player paused.
	 */
	public void showNextFrame(VideoPlayerUi caller, boolean pause) {
		if (caller != ui || !isVideo(job)) {
			return;
		}
		if (pause && playing) {
			stopPlayThread();
			stopAudio();
			caller.setIsPlaying(false, true);
		}
		if (!firstFrameShown) {
			// While playing, the play loop itself picks up the jump and restarts its clock.
			if (playing) {
				return;
			}
			firstFrameShown = true;
			int idx = clampIndex(showFrameIndex);
			showFrameIndex = idx + 1;
			requestRender(idx);
		} else if (!playing) {
			requestRender(clampIndex(showFrameIndex - 1));
		}
	}

	/** Shows the frame before the shown one. */
	public void showPrevFrame(VideoPlayerUi caller) {
		if (caller != ui || !isVideo(job)) {
			return;
		}
		// The shown frame is showFrameIndex - 1, so the one before is - 2: at 10 frame 9 is shown
		// and 8 comes next, clamped at 0.
		int idx = clampIndex(showFrameIndex - 2);
		firstFrameShown = true;
		showFrameIndex = idx + 1;
		requestRender(idx);
	}

	public void setPlaying(VideoPlayerUi caller, boolean play, boolean mayExtractThumbnails) {
		setPlaying(caller, play, mayExtractThumbnails, false);
	}

	/** Starts or stops playing; fromUser also resyncs the audio. */
	public void setPlaying(VideoPlayerUi caller, boolean play, boolean mayExtractThumbnails, boolean fromUser) {
		if (caller != ui) {
			return;
		}
		boolean canPlay = play && isVideo(job);
		if (canPlay) {
			if (!playing) {
				// After endReached the index equals the frame count, so playing again restarts
				// from frame 0.
				if (showFrameIndex >= getJobFramesCount()) {
					showFrameIndex = 0;
				}
				startPlayThread();
				startAudio();
			} else if (fromUser) {
				seekAudio();
			}
		} else if (playing) {
			stopPlayThread();
			stopAudio();
		}
		// The view is told the final state even when playing was refused.
		caller.setIsPlaying(canPlay, mayExtractThumbnails);
	}

	public boolean isPlaying() {
		return playing;
	}

	/** Re-opens the decoder and shows the current frame again (after a dialog stopped the player). */
	public void startBuffering() {
		if (isVideo(job) && !playing) {
			requestRender(clampIndex(showFrameIndex - 1));
		}
	}

	/** Stops playing and the decoder; the position is kept. */
	public void stop() {
		stopPlayThread();
		stopAudio();
		abortReader();
		synchronized (lock) {
			closeReader();
		}
	}

	/** The source frame rate; speedAdjusted multiplies it by the speed part while the filters are previewed. */
	public double getFps(boolean speedAdjusted) {
		Job j = job;
		if (j == null) {
			return OutputSettings.DEFAULT_FPS;
		}
		double fps = j.getFps() > 0 ? j.getFps() : OutputSettings.DEFAULT_FPS;
		if (speedAdjusted) {
			fps *= getSpeed(j);
		}
		return fps;
	}

	/** Shows the current frame again with the job's current filters. */
	public void applyFilters() {
		if (playing || !isVideo(job)) {
			return;
		}
		Mat orig;
		int idx;
		synchronized (lock) {
			// Cloned under lock because render hands orig to the shown set, which may release it,
			// while lastOriginal must stay.
			orig = lastOriginal == null ? null : lastOriginal.clone();
			idx = lastShownIndex;
		}
		// No copy, or one of a different frame, falls back to a full decode.
		if (orig == null || idx != clampIndex(showFrameIndex - 1)) {
			if (orig != null) {
				orig.release();
			}
			requestRender(clampIndex(showFrameIndex - 1));
			return;
		}
		render(ui, job, idx, orig);
	}

	public void setPreviewFilters(boolean preview) {
		previewFilters = preview;
		if (preview && !playing && isVideo(job)) {
			requestRender(clampIndex(showFrameIndex - 1));
		}
	}

	/** Decodes at the caller's preferred width from now on. */
	public void setPreviewWidth(VideoPlayerUi caller) {
		if (caller != ui) {
			return;
		}
		abortReader();
		synchronized (lock) {
			closeReader();
		}
		if (!playing && isVideo(job) && lastShownIndex >= 0) {
			requestRender(clampIndex(showFrameIndex - 1));
		}
	}

	public void setSound(boolean on) {
		sound = on;
		final MediaPlayer mp = audio;
		if (mp != null) {
			runFx(new Runnable() {
				@Override
				public void run() {
					mp.setMute(!sound);
				}
			});
		}
		if (on && playing && mp == null) {
			startAudio();
		}
		VideoPlayerUi u = ui;
		if (u != null) {
			u.setIsPlayingSound(on);
		}
	}

	/** Moves the audio to the current frame's time. */
	public void seekAudio() {
		final MediaPlayer mp = audio;
		final Job j = job;
		if (mp == null || j == null || audioJob != j) {
			return;
		}
		// Uses the shown frame at the source rate, not the speed-adjusted one: at 25 fps and
		// showFrameIndex 51 the audio goes to 2.0 s.
		final double sec = Math.max(0, showFrameIndex - 1) / getFps(false);
		runFx(new Runnable() {
			@Override
			public void run() {
				mp.seek(Duration.seconds(sec));
			}
		});
	}

	private boolean isVideo(Job j) {
		return j != null && j.getInputFile() != null && !j.getInputFile().isImage();
	}

	private int clampIndex(int idx) {
		return Math.max(0, Math.min(idx, getJobFramesCount() - 1));
	}

	private static double getSpeed(Job j) {
		JobPartSpeed sp = j.getJobParts().getSpeed();
		VideoPlayerUi u = getInstance().ui;
		boolean preview = u == null ? getInstance().previewFilters : u.isPreviewFilters();
		// Speed counts only while filters are previewed and the speed part is enabled and
		// positive; otherwise 1.0.
		if (preview && sp != null && sp.isEnabled() && sp.getSpeed() > 0) {
			return sp.getSpeed();
		}
		return 1.0;
	}

	private void requestRender(int idx) {
		pendingRender.set(idx);
		final VideoPlayerUi u = ui;
		final Job j = job;
		renderer.submit(new Runnable() {
			@Override
			public void run() {
				// The first queued task takes the newest index and later ones find -1: requests 5,
				// 6 and 7 in a row can render only 7.
				int i = pendingRender.getAndSet(-1);
				// Dropped when the view or job changed after the request.
				if (i < 0 || u != ui || j != job) {
					return;
				}
				try {
					u.setIsLoading(true);
					Mat orig = decode(j, i, false);
					// Checked again since decoding can take long; an unwanted frame is released
					// here.
					if (orig != null && u == ui && j == job) {
						render(u, j, i, orig);
					} else if (orig != null) {
						orig.release();
					}
				} catch (Exception ex) {
					JavaApplication.log(ex);
				} finally {
					// The loading flag is cleared even when decoding throws.
					u.setIsLoading(false);
				}
			}
		});
	}

	/** The frame idx of job j (a new Mat), or the nearest earlier decoded one; null when none can be read. */
	private Mat decode(Job j, int idx, boolean forPlaying) {
		synchronized (lock) {
			if (j != job) {
				return null;
			}
			Mat b = buffer.get(idx);
			if (b != null) {
				return b.clone();
			}
			VideoPlayerUi u = ui;
			int back = u == null ? 0 : Math.max(0, u.getNrFrameToFetchBeforeCurrent());
			ensureReader(j, u);
			int next = reader.getNextFrameIndex();
			// Reopens when closed, when the target is behind, or when it lies too far ahead; for
			// stills it opens back frames early so stepping backwards hits the buffer, e.g. target
			// 200 with back 5 opens at 195.
			if (!reader.isOpen() || next > idx || idx - next > SEEK_THRESHOLD) {
				clearBuffer();
				reader.open(forPlaying ? idx : Math.max(0, idx - back));
			}
			Mat found = null;
			// Reads sequentially and buffers every frame read, so frames just before the target
			// stay available.
			while (reader.getNextFrameIndex() <= idx) {
				int fi = reader.getNextFrameIndex();
				Mat f = reader.read();
				// A null read (end of stream or aborted decoder) stops the loop.
				if (f == null) {
					break;
				}
				Mat old = buffer.put(fi, f);
				if (old != null) {
					old.release();
				}
				if (fi == idx) {
					found = f;
				}
			}
			if (found == null) {
				Map.Entry<Integer, Mat> e = buffer.floorEntry(idx);
				// For a still, the nearest earlier buffered frame stands in; while playing null is
				// returned, which playLoop treats as the end.
				found = e == null || forPlaying ? null : e.getValue();
			}
			Mat result = found == null ? null : found.clone();
			// Trimmed only after cloning, since the found Mat may be among those released.
			trimBuffer(idx, back);
			return result;
		}
	}

	private void ensureReader(Job j, VideoPlayerUi u) {
		Size src = QpVideoFramesReaderBase.getSourceSize(j);
		int w = (int) src.width;
		int pref = u == null ? 0 : u.getPrefVideoWidth();
		if (pref > 0 && pref < w) {
			w = pref;
		}
		// Width and height are even and at least 2, height following the source ratio: 1920x1080
		// with a preferred width of 641 gives 640x360.
		w = Math.max(2, w - w % 2);
		int h = (int) Math.round(src.height * w / Math.max(1, src.width));
		h = Math.max(2, h - h % 2);
		// A size change, e.g. a new preferred width, needs a new decoder.
		if (reader != null && (reader.getWidth() != w || reader.getHeight() != h)) {
			closeReader();
		}
		if (reader == null) {
			reader = new QpVideoFramesReaderBase(j.getInputFile().getFileName(), j.getFps(), w, h, false);
			// option 79: hardware decoding for the preview
			reader.setHwDecode(AppOptionsStore.getInstance().getOptionBool(79));
		}
	}

	private void trimBuffer(int idx, int back) {
		// Keeps at most back + 2 frames from idx - back to idx + 1: idx 50 with back 3 keeps 47 to
		// 51.
		while (!buffer.isEmpty() && (buffer.firstKey() < idx - back || buffer.size() > back + 2)) {
			buffer.pollFirstEntry().getValue().release();
		}
		while (!buffer.isEmpty() && buffer.lastKey() > idx + 1) {
			buffer.pollLastEntry().getValue().release();
		}
	}

	private void clearBuffer() {
		for (Mat m : buffer.values()) {
			m.release();
		}
		buffer.clear();
	}

	/** Ends the decoder process without waiting for the lock, so a blocked read returns at once. */
	private void abortReader() {
		// Reads the field once and closes without the lock; the reader stays set until closeReader
		// nulls it under the lock.
		QpVideoFramesReaderBase r = reader;
		if (r != null) {
			r.close();
		}
	}

	private void closeReader() {
		if (reader != null) {
			reader.close();
			reader = null;
		}
		clearBuffer();
		if (lastOriginal != null) {
			lastOriginal.release();
			lastOriginal = null;
		}
		// -1 tells applyFilters and setPreviewWidth that nothing from this decoder is shown.
		lastShownIndex = -1;
	}

	/** Filters orig (which the shown set then owns) and hands the frame to the view. */
	private void render(VideoPlayerUi u, Job j, int idx, Mat orig) {
		// render always consumes orig: it is either released here or handed to the shown set.
		if (u == null || j == null) {
			orig.release();
			return;
		}
		Image origImg = FxCvTools.getImage(orig);
		Image filtImg = origImg;
		if (u.isPreviewFilters()) {
			// The filters get a clone so orig stays unfiltered for the original image.
			Image2Process i2p = new Image2Process(0, idx, orig.clone(), j);
			i2p.setCutSection(getSectionWithOwnParts(j, idx));
			try {
				new ImageFilterer(j.getFilters(true)).filter(i2p);
				filtImg = FxCvTools.getImage(i2p.getMat());
			} catch (Exception ex) {
				JavaApplication.log(ex);
			} finally {
				// The filtered Mat is freed once converted to an Image, also when filtering
				// failed.
				if (i2p.getMat() != null) {
					i2p.getMat().release();
				}
			}
		}
		synchronized (lock) {
			if (lastOriginal != null) {
				lastOriginal.release();
			}
			lastOriginal = orig.clone();
			lastShownIndex = idx;
		}
		// Stored on the job so setUi can show the same frame again later.
		j.setPlayerCurrentFrame(idx);
		u.showImage(new PlayerShowingImageSet(new PlayerShowingImage(origImg), new PlayerShowingImage(filtImg), orig,
				idx));
		// A failing observer is logged so the others still run.
		for (Delegs.IntObserver o : observersShowingFrameChanged) {
			try {
				o.invoke(idx);
			} catch (Exception ex) {
				JavaApplication.log(ex);
			}
		}
	}

	private static CutSection getSectionWithOwnParts(Job j, int idx) {
		try {
			for (CutSection cs : j.getCutSections().getList()) {
				// The first enabled section with its own parts whose range holds idx, the end
				// frame excluded.
				if (cs.isEnabled() && cs.isMergeOwnJobPartsWithJob() && cs.getStartFrame() <= idx
						&& idx < cs.getEndFrame()) {
					return cs;
				}
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
		return null;
	}

	private void startPlayThread() {
		final int gen = ++playGeneration;
		playing = true;
		// Set so a fresh loop does not take its start as a pending jump.
		firstFrameShown = true;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				playLoop(gen);
			}
		}, "VideoPlayerC-play");
		t.setDaemon(true);
		t.start();
	}

	private void stopPlayThread() {
		// Does not interrupt; the play thread notices the new generation at its next check, after
		// any sleep.
		playGeneration++;
		playing = false;
	}

	private void playLoop(int gen) {
		final VideoPlayerUi u = ui;
		final Job j = job;
		long t0 = System.currentTimeMillis();
		int startIdx = showFrameIndex;
		// Frame k is due at t0 + (k + 1 - startIdx) * 1000 / fps: at 25 fps with startIdx 10,
		// frame 14 is due 200 ms after t0.
		double fps = getFps(true);
		while (gen == playGeneration && u == ui && j == job) {
			// A jump made while playing restarts the clock from the new position.
			if (!firstFrameShown) {
				firstFrameShown = true;
				t0 = System.currentTimeMillis();
				startIdx = showFrameIndex;
			}
			int idx = showFrameIndex;
			if (idx >= getJobFramesCount()) {
				endReached(gen, u);
				return;
			}
			Mat orig;
			try {
				orig = decode(j, idx, true);
			} catch (Exception ex) {
				JavaApplication.log(ex);
				orig = null;
			}
			// Playback stopped during the decode, so the frame is dropped.
			if (gen != playGeneration) {
				if (orig != null) {
					orig.release();
				}
				return;
			}
			if (orig == null) {
				endReached(gen, u);
				return;
			}
			render(u, j, idx, orig);
			// Only advances when no jump moved showFrameIndex during the render.
			if (firstFrameShown && showFrameIndex == idx) {
				showFrameIndex = idx + 1;
			}
			double f = getFps(true);
			// A speed change restarts the clock so earlier frames are not re-timed at the new
			// rate.
			if (f != fps) {
				fps = f;
				t0 = System.currentTimeMillis();
				startIdx = idx + 1;
			}
			long due = t0 + Math.round((idx + 1 - startIdx) * 1000.0 / fps);
			long now = System.currentTimeMillis();
			if (now <= due) {
				u.handlePlayingInRealtime(true);
				try {
					Thread.sleep(due - now);
				} catch (InterruptedException ex) {
					return;
				}
			} else {
				// More than two frame intervals late counts as late: 80 ms at 25 fps; the index
				// then jumps to where the clock says playback should be.
				boolean late = now - due > 2000.0 / fps;
				u.handlePlayingInRealtime(!late);
				if (late) {
					int target = startIdx + (int) ((now - t0) * fps / 1000.0);
					if (firstFrameShown && target > showFrameIndex) {
						// Capped at the frame count, which makes the next pass end playback.
						showFrameIndex = Math.min(target, getJobFramesCount());
					}
				}
			}
		}
	}

	private void endReached(int gen, VideoPlayerUi u) {
		if (gen != playGeneration) {
			return;
		}
		stopPlayThread();
		stopAudio();
		// Marks the end so the next setPlaying starts from frame 0.
		showFrameIndex = getJobFramesCount();
		u.setIsPlaying(false, true);
	}

	private void startAudio() {
		final VideoPlayerUi u = ui;
		final Job j = job;
		// No audio without sound, when the view plays no audio, for images, or for a job whose
		// audio already failed.
		if (!sound || u == null || !u.isAudioPlay() || !isVideo(j) || j == audioFailedJob) {
			return;
		}
		audioLoader.submit(new Runnable() {
			@Override
			public void run() {
				final File f = j.getAudioFile();
				// Checked again on the audio thread because playback may have stopped or the job
				// changed since the request.
				if (f == null || !playing || j != job) {
					return;
				}
				runFx(new Runnable() {
					@Override
					public void run() {
						try {
							playAudio(j, f);
						} catch (RuntimeException ex) {
							// e.g. no sound device: the clip plays silently, without trying again
							audio = null;
							audioJob = null;
							audioFailedJob = j;
							JavaApplication.log(ex);
						}
					}
				});
			}
		});
	}

	private void playAudio(Job j, File f) {
		if (!playing || j != job) {
			return;
		}
		final double rate = getSpeed(j);
		final double sec = Math.max(0, showFrameIndex - 1) / getFps(false);
		// A player for the same job is reused and moved to the current frame; otherwise a new one
		// starts once ready.
		if (audio != null && audioJob == j) {
			audio.setRate(rate);
			audio.setMute(!sound);
			audio.seek(Duration.seconds(sec));
			audio.play();
		} else {
			if (audio != null) {
				audio.dispose();
			}
			final MediaPlayer mp = new MediaPlayer(new Media(f.toURI().toString()));
			audio = mp;
			audioJob = j;
			mp.setOnReady(new Runnable() {
				@Override
				public void run() {
					if (playing && audio == mp) {
						mp.setRate(rate);
						mp.setMute(!sound);
						// The position is read again here because frames moved on while the media
						// loaded.
						mp.seek(Duration.seconds(Math.max(0, showFrameIndex - 1) / getFps(false)));
						mp.play();
					}
				}
			});
		}
		if (ui != null) {
			ui.setIsPlayingSound(sound);
		}
	}

	private void stopAudio() {
		final MediaPlayer mp = audio;
		if (mp != null) {
			runFx(new Runnable() {
				@Override
				public void run() {
					// Paused rather than disposed, so playing the same job again reuses the
					// player.
					mp.pause();
				}
			});
		}
	}

	private static void runFx(Runnable r) {
		try {
			if (Platform.isFxApplicationThread()) {
				r.run();
			} else {
				Platform.runLater(r);
			}
		} catch (IllegalStateException ex) {
			JavaApplication.log(ex);
		}
	}
}
