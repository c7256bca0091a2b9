/*
 * Checks the video editor in the running program, in a child JVM. The @BeforeAll method runs Probe
 * in "edit" mode and then in "check" mode with one user folder. "edit" first decodes every frame
 * of the clip into a list. It then plays, seeks, steps, zooms, makes cut sections, looks at frames
 * outside them, and closes the project. It prints a result line after each step. "check" only
 * prints the cut sections the restarted program loaded. Most steps wait through shows, which polls
 * until the player's picture equals the decoded frame pixel for pixel.
 */
package np.app.easycinemagraph.face.ash;

import static np.app.easycinemagraph.face.ash.ProgramStartTest.editorNow;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.find;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.fire;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.fx;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.open;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.scene;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.seek;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.sleep;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.start;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.player.VideoPlayerC;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.opencv.core.Core;
import org.opencv.core.Mat;

import np.app.easycinemagraph.face.ash.ProgramStartTest.Drive;
import np.app.fixflick.FxApp;
import np.app.fixflick.control.VideoEditor;
import np.app.fixflick.control.VideoPlayerV;

/** A clip in the editor: open, play, seek, step, zoom, two cut sections kept after a restart, frames out of range dimmed, close. */
class VideoEditorTest {

	@TempDir
	static Path dir;
	static String edit;
	static String check;

	/** Runs in the child process: args[0] "edit" or "check", args[1] the clip. */
	public static class Probe {
		static VideoEditor editor;
		static VideoPlayerV player;
		/**
		 * Frame n of the clip at index n, decoded at the player's width so sizes match in shows.
		 */
		static List<Mat> frames = new ArrayList<Mat>();

		public static void main(final String[] args) {
			start(new String[] { args[1] }, new Drive() {
				public void run() throws Exception {
					drive(args[0], args[1]);
				}
			});
		}

		static void drive(String mode, String clip) throws Exception {
			Job job = open(clip);
			editor = (VideoEditor) editorNow();
			player = (VideoPlayerV) editor.getPlayer();
			// The "check" run only reports the stored cuts and returns before any decoding or
			// editing.
			if (mode.equals("check")) {
				String cuts = "";
				for (CutSection cs : job.getCutSections().getList()) {
					// Each section prints as start-end followed by a space, in list order.
					cuts += cs.getStartFrame() + "-" + cs.getEndFrame() + " ";
				}
				System.out.println("CUTS=" + cuts + "ROWS=" + editor.fxListCutSections.getItems().size() + " ONEBYONE="
						+ editor.fxRbSectIndividual.isSelected());
				return;
			}
			QpVideoFramesReaderBase r = QpVideoFramesReaderBase.forJob(job, player.getPrefVideoWidth(), false);
			r.open(0);
			for (Mat m = r.read(); m != null; m = r.read()) {
				frames.add(m);
			}
			System.out.println("OPEN=" + shows(0));

			final VideoPlayerC vpc = VideoPlayerC.getInstance();
			// About 1.2 s of play at 25 fps passes about 30 frames, so a pause index above 10
			// counts as advanced.
			fire(player.fxBtnPlayPause);
			sleep(1200);
			fire(player.fxBtnPlayPause);
			sleep(300);
			int paused = vpc.getShowFrameIndex();
			// The index must stay the same over 700 ms of pause. shows gets paused − 1 because it
			// compares against the showing index minus one.
			sleep(700);
			System.out.println("PLAY advanced=" + (paused > 10) + " paused=" + (paused == vpc.getShowFrameIndex()) + " shows="
					+ shows(paused - 1));

			// seek returns round(0.9 × 100) = 90 for this clip, so the steps are checked at frames
			// 91 and then 89.
			int n = seek(player, 0.9);
			System.out.println("SEEK=" + shows(n));
			key(KeyCode.RIGHT);
			boolean right = shows(n + 1);
			key(KeyCode.LEFT);
			key(KeyCode.LEFT);
			System.out.println("STEP right=" + right + " left=" + shows(n - 1));

			fire(player.fxBtnTools);
			sleep(500);
			// Found through find, since the zoom choices may be in a window other than the main
			// one.
			fire(find("#fxRb100"));
			sleep(500);
			double zoomed = player.fxImgVideo.getFitWidth();
			fire(find("#fxRbFit"));
			sleep(500);
			// At 100% the view width must be the clip width divided by the UI scale, within 0.5;
			// for example, 160 at scale 2 gives 80.
			System.out.println("ZOOM 100%=" + (Math.abs(zoomed - job.getOriginalSize().width / FxApp.getApp().getUiScale()) < 0.5)
					+ " fit=" + (player.fxImgVideo.getFitWidth() == player.fxHboxImg.getWidth()));

			fire(editor.fxBtnAddCutSect);
			sleep(500);
			// 0.3 gives frame 30 as the first section's start; 0.7 gives frame 70 as the second
			// section's end; the test expects "30-70".
			shows(seek(player, 0.3));
			fire(rowButton(job.getCutSections().get(0), "#fxBtnStart"));
			shows(seek(player, 0.7));
			fire(rowButton(job.getCutSections().get(1), "#fxBtnEnd"));
			fire(editor.fxRbSectIndividual);
			System.out.println("CUT made=" + job.getCutSections().get(0).getStartFrame() + "-" + job.getCutSections().get(1).getEndFrame());
			// With the second section's checkbox fired, frame 29 must look dim, while frame 30 and
			// the last frame (99) must look full.
			fire(rowButton(job.getCutSections().get(1), "#fxChkEnabled"));
			int start = seek(player, 0.3);
			shows(start);
			key(KeyCode.LEFT);
			String before = look(start - 1);
			String first = look(seek(player, 0.3));
			// 0.98 gives frame 98; one step right reaches 99, the last frame.
			shows(seek(player, 0.98));
			key(KeyCode.RIGHT);
			System.out.println("OOR before=" + before + " first=" + first + " last=" + look(job.getFramesCount() - 1));

			// The player is playing when the project closes, so stopped shows that closing halts
			// playback; the index must not change over 500 ms.
			fire(player.fxBtnPlayPause);
			sleep(400);
			boolean button = scene().lookup("#fxBtnCloseProject").isVisible();
			fire(scene().lookup("#fxBtnCloseProject"));
			sleep(300);
			int at = vpc.getShowFrameIndex();
			sleep(500);
			System.out.println("CLOSE button=" + button + " drop=" + scene().lookup("#fxVboxDragHere").isVisible() + " editor="
					+ scene().lookup("#fxSplit").isVisible() + " stopped=" + (!vpc.isPlaying() && at == vpc.getShowFrameIndex()));
		}

		/** Whether the player comes to show frame n of the clip. */
		static boolean shows(int n) {
			// Polls up to 50 times, 100 ms apart (about 5 s). A NORM_INF of 0 with equal sizes
			// means every pixel is identical.
			for (int i = 0; i < 50; i++) {
				Image2Process cur = player.getCurrentImage();
				if (cur != null && player.getShowingFrameIndex() - 1 == n && cur.getMat().size().equals(frames.get(n).size())
						&& Core.norm(cur.getMat(), frames.get(n), Core.NORM_INF) == 0) {
					return true;
				}
				sleep(100);
			}
			return false;
		}

		/** How the editor shows frame n once the player shows it: "dim" (out of range) or "full". */
		static String look(int n) {
			boolean shown = shows(n);
			return fx(new Callable<String>() {
				public String call() {
					boolean dim = editor.fxImgExportOor.isVisible() && player.fxImgVideo.getOpacity() == 0.5;
					boolean full = !editor.fxImgExportOor.isVisible() && player.fxImgVideo.getOpacity() == 1;
					// When neither state matches, returns the shown frame index, so a failing
					// assertion shows where the player stood.
					return shown && dim ? "dim" : shown && full ? "full" : "shown=" + (player.getShowingFrameIndex() - 1);
				}
			});
		}

		static void key(final KeyCode code) {
			fx(new Runnable() {
				public void run() {
					// The key press goes to the video view; the 300 ms pause lets the step take
					// effect before the next check.
					Event.fireEvent(player.fxImgVideo, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
				}
			});
			sleep(300);
		}

		static Node rowButton(CutSection cs, String id) {
			for (Node n : editor.fxListCutSections.lookupAll(".list-cell")) {
				// Matches the cell by identity with the section; returns null if no rendered cell
				// holds it.
				if (((ListCell<?>) n).getItem() == cs) {
					return ((ListCell<?>) n).getGraphic().lookup(id);
				}
			}
			return null;
		}
	}

	@BeforeAll
	static void editThenStartAgain() throws Exception {
		// The extra "-f lavfi -i sine" input adds a sine audio track to the clip.
		String clip = ProgramStartTest.clip(dir, "n.mp4", 4, "-f", "lavfi", "-i", "sine");
		Path userData = dir.resolve("user");
		// "check" must run second, on the same user folder, to see the saved cuts.
		edit = ProgramStartTest.runProbe(userData, "", Probe.class.getName(), "edit", clip);
		check = ProgramStartTest.runProbe(userData, "", Probe.class.getName(), "check", clip);
	}

	@Test
	void aClipOpensInTheEditorShowingItsFrame() {
		assertTrue(edit.contains("OPEN=true"), edit);
	}

	@Test
	void playAdvancesPauseStopsSeekAndArrowKeysShowThatFrame() {
		assertTrue(edit.contains("PLAY advanced=true paused=true shows=true"), edit);
		assertTrue(edit.contains("SEEK=true"), edit);
		assertTrue(edit.contains("STEP right=true left=true"), edit);
	}

	@Test
	void zoomShowsTheClipAtItsSizeAndFitsAgain() {
		assertTrue(edit.contains("ZOOM 100%=true fit=true"), edit);
	}

	@Test
	void twoCutSectionsMadeInTheEditorAreThereAfterARestart() {
		assertTrue(edit.contains("CUT made=30-70"), edit);
		assertTrue(edit.contains("OOR before=dim first=full last=full"), edit);
		// After the restart, the first section reads 30-100 and the second 0-70; two rows are
		// shown, and the one-by-one choice is still selected.
		assertTrue(check.contains("CUTS=30-100 0-70 ROWS=2 ONEBYONE=true"), check);
	}

	@Test
	void closeProjectStopsThePlayerAndShowsTheDropArea() {
		assertTrue(edit.contains("CLOSE button=true drop=true editor=false stopped=true"), edit);
	}
}
