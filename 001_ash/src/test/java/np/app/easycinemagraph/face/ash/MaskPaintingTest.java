/*
 * Drives a running copy of the program in a child JVM to check mask painting against what the
 * preview shows. The @BeforeAll method makes a 4 second clip and runs Probe twice with the same
 * user folder: first in "paint" mode, then in "check" mode. Probe fires the editor's controls and
 * synthetic mouse strokes, then prints result lines. Each test searches the saved output for its
 * line. The "check" run only opens the clip and prints the closing MASK line, so it must run after
 * "paint" has stored the mask.
 */
package np.app.easycinemagraph.face.ash;

import static np.app.easycinemagraph.face.ash.ProgramStartTest.button;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.editorNow;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.fire;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.fx;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.open;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.scene;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.seek;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.sleep;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.start;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.control.Slider;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import np.app.easycinemagraph.face.ash.ProgramStartTest.Drive;
import np.app.fixflick.control.VideoPlayerVWithMask;

/**
 * In the running program: after "All still", painting the left half makes only the left half move
 * in the playing preview while the right half keeps the chosen still frame; a "Paint still" stroke
 * freezes its strip again; Invert after a half opaque stroke inverts the whole mask; after a restart
 * the mask is the same.
 */
class MaskPaintingTest {

	@TempDir
	static Path dir;
	/**
	 * Full output of the "paint" child run; each test reads its own line from it.
	 */
	static String paint;
	static String check;

	/** Runs in the child process: args[0] "paint" or "check", args[1] the clip. */
	public static class Probe {
		static VideoPlayerVWithMask player;

		/**
		 * The clip is passed as the program's argument, so the program opens it in its projects
		 * list.
		 */
		public static void main(final String[] args) {
			start(new String[] { args[1] }, new Drive() {
				public void run() throws Exception {
					drive(args[0], args[1]);
				}
			});
		}

		static void drive(String mode, String clip) throws Exception {
			Job job = open(clip);
			sleep(1000);
			// Kept in a static field because mouse, shown and moves read it from the drive thread
			// and from the FX thread.
			player = (VideoPlayerVWithMask) editorNow().getPlayer();
			if (mode.equals("paint")) {
				fire(button(scene().getRoot(), JavaApplication.getLabel("fpmaskfillstatic")));
				fire(scene().lookup("#fxTbPaintVideo"));
				// The slider sits inside the fxHbSldSize box and is found by its style class; it
				// is set on the FX thread through fx.
				fx(new Runnable() {
					public void run() {
						((Slider) scene().lookup("#fxHbSldSize").lookup(".slider")).setValue(10);
					}
				});
				sleep(500);
				// x takes 6, 18, 30, 42, 54 and 66: six top-to-bottom strokes over the left part
				// of the 160 wide mask.
				for (int x = 6; x <= 66; x += 12) {
					stroke(x);
				}
				fire(scene().lookup("#fxTbPaintVideo"));
				// The clip has 4 s at 25 fps, so 0.6 goes to frame 60; keeps later requires a
				// still frame index above 30.
				seek(player, 0.6);
				sleep(1000);
				fire(scene().lookup("#fxHbStaticFrame").lookup(".button"));
				sleep(1500);
				// moves(0, 60) looks at columns 0 to 59, the painted side; moves(90, 70) and keeps
				// look at columns 90 to 159.
				System.out.println("MOVES " + moves(0, 60) + " STILL " + moves(90, 70) + " KEEPS " + keeps(job));
				fire(scene().lookup("#fxTbPaintStatic"));
				// A stroke with the still tool at column 30, in the middle of the painted strip;
				// ERASED checks columns 24 to 35, STILL LEFT checks columns 0 to 13.
				stroke(30);
				fire(scene().lookup("#fxTbPaintStatic"));
				sleep(1000);
				System.out.println("ERASED " + moves(24, 12) + " STILL LEFT " + moves(0, 14));
				fx(new Runnable() {
					public void run() {
						((Slider) scene().lookup("#fxHbSldOpacity").lookup(".slider")).setValue(0.5);
					}
				});
				fire(scene().lookup("#fxTbPaintVideo"));
				// Half opaque video stroke on the right side at column 140, so the mask holds
				// values other than 0 and 1 before Invert.
				stroke(140);
				fire(scene().lookup("#fxTbPaintVideo"));
				sleep(1000);
				double before = sum(job);
				fire(button(scene().getRoot(), JavaApplication.getLabel("fpmaskinvert")));
				sleep(1000);
				// The mask has 160 × 120 = 19200 values, so turning each value v into 1 − v turns
				// a sum s into 19200 − s. The check passes within 192, which is 1% of 19200.
				System.out.println("INVERTED " + (Math.abs(sum(job) - (19200 - before)) < 192) + " " + before + " " + sum(job));
			}
			// Printed in both modes, so the "check" run can be compared with the "paint" run. The
			// line gives the mask length, the sum × 100 rounded, and the still frame index.
			System.out.println("MASK=" + job.getJobParts().getMaskedOverlay().getMask().length + "/" + Math.round(sum(job) * 100) + " FRAME="
					+ job.getJobParts().getMaskedOverlay().getOverlayFromVideoFrameIndex());
		}

		/** The sum of the job's mask values. */
		static double sum(Job job) {
			double sum = 0;
			for (float f : job.getJobParts().getMaskedOverlay().getMask()) {
				sum += f;
			}
			return sum;
		}

		/** A press-drag-release from top to bottom of the 160x120 mask at column x, as a mouse does. */
		static void stroke(double x) {
			// Enter and move come before the press, and the pause gives the view time to handle
			// them first.
			mouse(MouseEvent.MOUSE_ENTERED, x, 1, false);
			mouse(MouseEvent.MOUSE_MOVED, x, 1, false);
			sleep(100);
			mouse(MouseEvent.MOUSE_PRESSED, x, 1, true);
			// y takes 1, 9, …, 113. The extra drag at 119 reaches the bottom row, which this step
			// of 8 never hits.
			for (int y = 1; y < 120; y += 8) {
				mouse(MouseEvent.MOUSE_DRAGGED, x, y, true);
				sleep(40);
			}
			mouse(MouseEvent.MOUSE_DRAGGED, x, 119, true);
			sleep(100);
			mouse(MouseEvent.MOUSE_RELEASED, x, 119, false);
			mouse(MouseEvent.MOUSE_EXITED, x, 119, false);
			sleep(300);
		}

		static void mouse(final EventType<MouseEvent> type, final double mx, final double my, final boolean down) {
			fx(new Runnable() {
				public void run() {
					ImageView iv = player.fxImgMask;
					// Maps mask coordinates to the view's fitted size, then to scene coordinates;
					// for example, x = 30 with a fit width of 320 gives 60. down sets the event's
					// primary-button-down flag.
					Point2D p = iv.localToScene(mx * iv.getFitWidth() / 160, my * iv.getFitHeight() / 120);
					Event.fireEvent(iv, new MouseEvent(type, p.getX(), p.getY(), 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, down,
							false, false, false, false, false, null));
				}
			});
		}

		/** The shown picture. */
		static Mat shown() {
			// The image is read on the FX thread and converted to an OpenCV Mat.
			return FxCvTools.getMat(fx(new Callable<javafx.scene.image.Image>() {
				public javafx.scene.image.Image call() {
					return player.fxImgVideo.getImage();
				}
			}));
		}

		/** Whether columns x..x+w of the 160x120 picture change while the clip plays. */
		static boolean moves(int x, int w) {
			// Starts from frame 0 each time, plays, takes two pictures 700 ms apart, and pauses
			// again. A summed channel mean above 2 counts as movement.
			seek(player, 0);
			sleep(1000);
			fire(player.fxBtnPlayPause);
			sleep(400);
			Mat a = shown();
			sleep(700);
			Mat b = shown();
			fire(player.fxBtnPlayPause);
			return diff(a, b, x, w) > 2;
		}

		/** Whether the right half shows the chosen still frame. */
		static boolean keeps(Job job) {
			Mat shown = shown();
			Mat s = new Mat();
			Imgproc.resize(FxCvTools.getMat(FxCvTools.getImage(job.getJobParts().getMaskedOverlay().getOverlay())), s, shown.size());
			// Both conditions must hold: the still frame index lies past 30, and the right columns
			// differ from the stored overlay, resized to the shown size, by less than 2.
			return job.getJobParts().getMaskedOverlay().getOverlayFromVideoFrameIndex() > 30 && diff(shown, s, 90, 70) < 2;
		}

		/** Mean change over columns x..x+w of the 160 wide clip, at the shown size. */
		static double diff(Mat a, Mat b, int x, int w) {
			// Scales clip columns to the shown width; for example, x = 90 and w = 70 at width 320
			// give a rectangle from 180 that is 140 wide. The result is the sum of the first three
			// channel means.
			Rect r = new Rect(x * a.width() / 160, 0, w * a.width() / 160, a.height());
			Mat d = new Mat();
			Core.absdiff(a.submat(r), b.submat(r), d);
			Scalar s = Core.mean(d);
			return s.val[0] + s.val[1] + s.val[2];
		}
	}

	@BeforeAll
	static void paintThenStartAgain() throws Exception {
		String clip = ProgramStartTest.clip(dir, "m.mp4", 4);
		Path userData = dir.resolve("user");
		// Both runs use the same user folder, so "check" starts with what "paint" stored.
		paint = ProgramStartTest.runProbe(userData, "", Probe.class.getName(), "paint", clip);
		check = ProgramStartTest.runProbe(userData, "", Probe.class.getName(), "check", clip);
	}

	@Test
	void paintingTheLeftHalfMakesOnlyItMoveAndTheRightKeepsTheChosenFrame() {
		assertTrue(paint.contains("MOVES true STILL false KEEPS true"), paint);
	}

	@Test
	void aStillStrokeFreezesItsStripAgain() {
		assertTrue(paint.contains("ERASED false STILL LEFT true"), paint);
	}

	@Test
	void invertAfterAHalfOpaqueStrokeInvertsTheWholeMask() {
		assertTrue(paint.contains("INVERTED true"), paint);
	}

	@Test
	void theMaskAndStillFrameAreTheSameAfterARestart() {
		// Takes the text from the first MASK= line; 19200 is the mask length for 160 × 120.
		String painted = paint.substring(paint.indexOf("MASK="));
		assertTrue(painted.startsWith("MASK=19200/"), paint);
		// Only that line, up to its line break, must appear in the "check" run's output.
		assertTrue(check.contains(painted.substring(0, painted.indexOf('\n')).trim()), check);
	}
}
