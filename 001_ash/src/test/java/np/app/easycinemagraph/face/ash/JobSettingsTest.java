/*
 * Runs the program twice in child processes on the same user-data folder: first in "edit" mode
 * with clips a and b, then in "check" mode with clip a alone. The edit run makes four changes to
 * a, undoes two with the toolbar and redoes one with Ctrl+Y, and flips a. It then copies only a's
 * colour, pastes it onto b and resets b. The check run prints a's values after the restart. Each
 * state is printed as the five fields of values: colour on, exposure, vignette, sharpen on,
 * horizontal flip.
 */
package np.app.easycinemagraph.face.ash;

import static np.app.easycinemagraph.face.ash.ProgramStartTest.button;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.find;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.fx;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.open;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.scene;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.sleep;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.start;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.jobparts.JobParts;

import np.app.easycinemagraph.face.ash.ProgramStartTest.Drive;

/**
 * A clip's settings in the running program: changed, undone twice and redone once with the
 * toolbar and Ctrl+Y, only its colour copied to a second clip, that one reset, and the first one's
 * values seen again after a restart.
 */
class JobSettingsTest {

	@TempDir
	static Path dir;
	static String edit;
	static String check;

	/** Runs in the child process: args[0] "edit" (clips A and B follow) or "check" (clip A follows). */
	public static class Probe {

		public static void main(final String[] args) {
			// args[0] is the mode; the remaining arguments are the clips named to the program at
			// start.
			start(Arrays.copyOfRange(args, 1, args.length), new Drive() {
				public void run() throws Exception {
					drive(args[0]);
				}
			});
		}

		static void drive(String mode) throws Exception {
			final Job a = open("a.mp4");
			sleep(1500);
			if (mode.equals("check")) {
				System.out.println("RESTART=" + values(a));
				return;
			}
			// Each change is its own undo step. Two undos drop sharpen and the vignette, leaving
			// true,0.5,0,false,false; Ctrl+Y then brings the vignette of 30 back.
			for (String what : new String[] { "colour", "exposure", "vignette", "sharpen" }) {
				change(a, what);
			}
			final Parent main = scene().getRoot();
			fire(button(main, JavaApplication.getLabel("undo")));
			fire(button(main, JavaApplication.getLabel("undo")));
			System.out.println("UNDO2=" + values(a));
			fx(new Runnable() {
				public void run() {
					// The four booleans are shift, control, alt and meta, so this is Ctrl+Y
					// pressed on the main root.
					Event.fireEvent(main, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Y, false, true, false, false));
				}
			});
			sleep(500);
			System.out.println("REDO1=" + values(a));
			// Made after the undo checks, the flip shows only in the restart check, which expects
			// true in the last field.
			change(a, "flip");

			fire("#fxBtnCopy");
			final Parent d = find("#fxChkColorExposure").getScene().getRoot();
			System.out.println("SHARPBOX=" + (d.lookup("#fxChkSharp") != null));
			// Clears every box of the copy dialog, then ticks just the six colour parts; the
			// dialog is also expected to have no sharpen box.
			fire(button(d, JavaApplication.getLabel("none2")));
			for (String id : new String[] { "Exposure", "Sat", "Wb", "ShadHlCol", "Levels", "Vignette" }) {
				fire(d.lookup("#fxChkColor" + id));
			}
			fire(button(d, JavaApplication.getLabel("ok")));

			final Job b = open("b.mp4");
			sleep(1500);
			// Job XML with its color element cut out, so PASTED can check that nothing outside
			// colour changed.
			final String before = withoutColor(b);
			fire("#fxBtnPaste");
			sleep(500);
			System.out.println("PASTED=" + values(b) + " others same=" + before.equals(withoutColor(b)));
			fire("#fxBtnReset");
			sleep(500);
			// Reset is expected to give false,0.0,0 while the masked overlay stays enabled.
			System.out.println("RESET=" + values(b) + " mask=" + b.getJobParts().getMaskedOverlay().isEnabled());
		}

		/** One user change on the FX thread, then time for the save (and its undo step). */
		static void change(final Job j, final String what) {
			fx(new Runnable() {
				public void run() {
					JobParts p = j.getJobParts();
					if (what.equals("colour")) {
						p.getColor().setEnabled(true);
					} else if (what.equals("exposure")) {
						p.getColor().setExposure(0.5);
					} else if (what.equals("vignette")) {
						p.getColor().setVignette(30);
					} else if (what.equals("sharpen")) {
						p.getSharpen().setEnabled(true);
					} else {
						p.getRotateCrop().setFlipH(true);
					}
				}
			});
			sleep(600);
		}

		static String values(Job j) {
			JobParts p = j.getJobParts();
			return p.getColor().isEnabled() + "," + p.getColor().getExposure() + "," + p.getColor().getVignette() + ","
					+ p.getSharpen().isEnabled() + "," + p.getRotateCrop().isFlipH();
		}

		static String withoutColor(Job j) {
			return new JobXml().getXml(j).replaceFirst("<color [^>]*/>", "");
		}

		static void fire(String id) {
			fire(scene().lookup(id));
		}

		static void fire(Node n) {
			ProgramStartTest.fire(n);
			// Each press waits 300 ms so the program can act on it before the next step.
			sleep(300);
		}
	}

	@BeforeAll
	static void editThenStartAgain() throws Exception {
		String[] clips = { ProgramStartTest.clip(dir, "a.mp4", 2), ProgramStartTest.clip(dir, "b.mp4", 2) };
		Path userData = dir.resolve("user");
		edit = ProgramStartTest.runProbe(userData, "", Probe.class.getName(), "edit", clips[0], clips[1]);
		check = ProgramStartTest.runProbe(userData, "", Probe.class.getName(), "check", clips[0]);
	}

	@Test
	void undoTwiceAndRedoOnceGiveTheValuesOfThoseSteps() {
		assertTrue(edit.contains("UNDO2=true,0.5,0,false,false"), edit);
		assertTrue(edit.contains("REDO1=true,0.5,30,false,false"), edit);
	}

	@Test
	void valuesSetOnAClipAreBackAfterARestart() {
		assertTrue(check.contains("RESTART=true,0.5,30,false,true"), check);
	}

	@Test
	void copyingOnlyColourFromAToBChangesBsColourAndNothingElse() {
		assertTrue(edit.contains("SHARPBOX=false"), edit);
		assertTrue(edit.contains("PASTED=true,0.5,30,false,false others same=true"), edit);
	}

	@Test
	void resetGivesTheDefaults() {
		assertTrue(edit.contains("RESET=false,0.0,0,false,false mask=true"), edit);
	}
}
