package np.app.fixflick.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.player.PlayerShowingImageSet;
import org.op.video.player.VideoPlayerC;
import org.op.video.player.VideoPlayerUi;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

import np.app.fixflick.TestApp;
import np.app.fixflick.db.JobWriterReaderTest;

/** The player engine driven as the player views drive it shows, plays and saves the frame of each index. */
class VideoPlayerFramesTest {

	@TempDir
	static Path dir;
	static Job job;
	static List<Mat> frames = new ArrayList<Mat>();
	final VideoPlayerC vpc = VideoPlayerC.getInstance();
	final Ui ui = new Ui();

	/** A player view that records what it is given to show. */
	static class Ui implements VideoPlayerUi {
		final LinkedBlockingQueue<PlayerShowingImageSet> shown = new LinkedBlockingQueue<PlayerShowingImageSet>();
		volatile boolean playing;

		public Job getJob() { return job; }
		public void showImage(PlayerShowingImageSet s) { shown.add(s); }
		public void setIsPlaying(boolean p, boolean tn) { playing = p; }
		public void setIsLoading(boolean l) { }
		public void updateSlider() { }
		public void hideLoadingImage() { }
		public void handlePlayingInRealtime(boolean rt) { }
		public void setIsPlayingSound(boolean s) { }
		public boolean isAudioPlay() { return false; }
		public int getNrFrameToFetchBeforeCurrent() { return 2; }
		public int getPrefVideoWidth() { return 480; }
		public boolean isPreviewFilters() { return false; }
		public boolean isPlaying() { return playing; }
		public Image2Process getCurrentImage() { return null; }
		public void seekAudio() { }

		/** The index of the next frame shown, checking that its picture is that frame of the clip. */
		int next() throws Exception {
			PlayerShowingImageSet s = shown.poll(10, TimeUnit.SECONDS);
			assertNotNull(s);
			assertEquals(0, Core.norm(frames.get(s.getFrameIndex()), s.getOriginalMat(), Core.NORM_INF), "frame " + s.getFrameIndex());
			return s.getFrameIndex();
		}
	}

	@BeforeAll
	static void clip() throws Exception {
		TestApp.ensure();
		try {
			Platform.startup(new Runnable() {
				public void run() {
				}
			});
		} catch (IllegalStateException alreadyStarted) {
		}
		// with a sound track, as clips mostly are: ffmpeg then starts a seek half a frame early
		job = JobFactory.getInstance().getJob(JobWriterReaderTest.clip(dir, "p.mp4", "-f", "lavfi", "-i", "sine"), null);
		// the clip's frames decoded in order from the start
		QpVideoFramesReaderBase r = QpVideoFramesReaderBase.forJob(job, 0, false);
		r.open(0);
		for (Mat m = r.read(); m != null; m = r.read()) {
			frames.add(m);
		}
		assertEquals(job.getFramesCount(), frames.size());
	}

	/** As VideoPlayerBase.fxHandleSliderMouseReleased moves to a frame. */
	void seek(int frame) {
		vpc.setFirstFrameShown(ui, false);
		vpc.setShowFrameIndex(ui, frame, true);
		vpc.showNextFrame(ui, true);
	}

	@Test
	void openingShowsTheJobsFrameSeekingAndSteppingShowTheFrameOfThatIndex() throws Exception {
		int at = job.getPlayerCurrentFrame();
		vpc.setUi(ui);
		assertEquals(at, ui.next());
		seek(15);
		assertEquals(15, ui.next());
		// backwards: the decoder starts again a little before the frame
		seek(5);
		assertEquals(5, ui.next());
		// VideoPlayerBase.showNextFrame / showPrevFrame (arrow keys, tools popover)
		vpc.setFirstFrameShown(ui, false);
		vpc.showNextFrame(ui, false);
		assertEquals(6, ui.next());
		vpc.setFirstFrameShown(ui, false);
		vpc.showPrevFrame(ui);
		assertEquals(5, ui.next());
		vpc.showPrevFrame(ui);
		assertEquals(4, ui.next());
		assertEquals(5, vpc.getShowFrameIndex());
	}

	@Test
	void playShowsTheFollowingFramesPauseStopsThemAndTheEndStopsPlaying() throws Exception {
		vpc.setUi(ui);
		ui.next();
		seek(3);
		int last = ui.next();
		vpc.setPlaying(ui, true, true, true);
		while (last < 8) {
			int f = ui.next();
			assertTrue(f > last, f + " after " + last);
			last = f;
		}
		vpc.setPlaying(ui, false, true, true);
		assertFalse(ui.playing);
		Thread.sleep(200);
		int paused = vpc.getShowFrameIndex();
		ui.shown.clear();
		assertNull(ui.shown.poll(400, TimeUnit.MILLISECONDS));
		assertEquals(paused, vpc.getShowFrameIndex());

		vpc.setPlaying(ui, true, true, true);
		last = ui.next();
		assertEquals(paused, last);
		while (last < frames.size() - 1) {
			int f = ui.next();
			assertTrue(f > last, f + " after " + last);
			last = f;
		}
		Thread.sleep(300);
		assertFalse(ui.playing);
		assertFalse(vpc.isPlaying());
	}

	@Test
	void theSavedFrameIsTheFrameShown() throws Exception {
		vpc.setUi(ui);
		ui.next();
		seek(12);
		assertEquals(12, ui.next());
		// VideoPlayerV.saveFrame: the player stops, then the frame shown is saved
		vpc.stop();
		File saved = new File(dir.toFile(), "frame.png");
		new VideoPlayerFrameSaver().saveFrame(job, vpc.getShowFrameIndex() - 1, false, saved);
		assertEquals(0, Core.norm(frames.get(12), Imgcodecs.imread(saved.getPath()), Core.NORM_INF));
	}
}
