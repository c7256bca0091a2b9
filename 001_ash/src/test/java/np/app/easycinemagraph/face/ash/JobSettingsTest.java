package np.app.easycinemagraph.face.ash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.jobparts.JobParts;

import np.app.fixflick.FxApp;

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
			Thread watcher = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						drive(args[0]);
					} catch (Throwable t) {
						t.printStackTrace(System.out);
					}
					fire("#fxBtnClose");
				}
			});
			watcher.setDaemon(true);
			watcher.start();
			String[] clips = new String[args.length - 1];
			System.arraycopy(args, 1, clips, 0, clips.length);
			AppEcMain.main(clips);
		}

		static void drive(String mode) throws Exception {
			while (FxApp.getApp() == null || FxApp.getApp().getMainStage() == null || !FxApp.getApp().getMainStage().isShowing()) {
				sleep(200);
			}
			final Job a = open("a.mp4");
			if (mode.equals("check")) {
				System.out.println("RESTART=" + values(a));
				return;
			}
			for (String what : new String[] { "colour", "exposure", "vignette", "sharpen" }) {
				change(a, what);
			}
			final Parent main = VideoEditorTest.Probe.scene().getRoot();
			fire(button(main, JavaApplication.getLabel("undo")));
			fire(button(main, JavaApplication.getLabel("undo")));
			System.out.println("UNDO2=" + values(a));
			VideoEditorTest.Probe.fx(new Callable<Object>() {
				public Object call() {
					Event.fireEvent(main, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Y, false, true, false, false));
					return null;
				}
			});
			sleep(500);
			System.out.println("REDO1=" + values(a));
			change(a, "flip");

			fire("#fxBtnCopy");
			final Parent d = VideoEditorTest.Probe.fx(new Callable<Parent>() {
				public Parent call() {
					for (Window w : Window.getWindows()) {
						if (w.isShowing() && w.getScene().lookup("#fxChkColorExposure") != null) {
							return w.getScene().getRoot();
						}
					}
					return null;
				}
			});
			System.out.println("SHARPBOX=" + (d.lookup("#fxChkSharp") != null));
			fire(button(d, JavaApplication.getLabel("none2")));
			for (String id : new String[] { "Exposure", "Sat", "Wb", "ShadHlCol", "Levels", "Vignette" }) {
				fire(d.lookup("#fxChkColor" + id));
			}
			fire(button(d, JavaApplication.getLabel("ok")));

			final Job b = open("b.mp4");
			final String before = withoutColor(b);
			fire("#fxBtnPaste");
			sleep(500);
			System.out.println("PASTED=" + values(b) + " others same=" + before.equals(withoutColor(b)));
			fire("#fxBtnReset");
			sleep(500);
			System.out.println("RESET=" + values(b) + " mask=" + b.getJobParts().getMaskedOverlay().isEnabled());
		}

		/** Selects the clip's row in the projects list and waits until the editor shows its job. */
		static Job open(final String name) {
			final ListView<?> list = VideoEditorTest.Probe.fx(new Callable<ListView<?>>() {
				public ListView<?> call() {
					return (ListView<?>) VideoEditorTest.Probe.scene().lookup("#fxListJobs");
				}
			});
			final Job[] job = new Job[1];
			for (int n = 0; n < 100 && job[0] == null; n++) {
				sleep(200);
				for (Object o : list.getItems().toArray()) {
					if (((Job) o).getInputFile().getFileName().endsWith(name)) {
						job[0] = (Job) o;
					}
				}
			}
			VideoEditorTest.Probe.fx(new Callable<Object>() {
				public Object call() {
					list.getSelectionModel().select(list.getItems().indexOf(job[0]));
					return null;
				}
			});
			for (int n = 0; n < 100 && (VideoEditorTest.Probe.editorNow() == null || VideoEditorTest.Probe.editorNow().getJob() != job[0]); n++) {
				sleep(200);
			}
			sleep(1500);
			return VideoEditorTest.Probe.editorNow().getJob();
		}

		/** One user change on the FX thread, then time for the save (and its undo step). */
		static void change(final Job j, final String what) {
			VideoEditorTest.Probe.fx(new Callable<Object>() {
				public Object call() {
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
					return null;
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

		static Node button(Parent p, String text) {
			for (Node n : p.lookupAll(".button")) {
				if (text.equals(((Button) n).getText())) {
					return n;
				}
			}
			return null;
		}

		static void fire(String id) {
			fire(VideoEditorTest.Probe.scene().lookup(id));
		}

		static void fire(Node n) {
			VideoEditorTest.Probe.fire(n);
			sleep(300);
		}

		static void sleep(int ms) {
			VideoEditorTest.Probe.sleep(ms);
		}
	}

	@BeforeAll
	static void editThenStartAgain() throws Exception {
		String[] clips = new String[2];
		for (int i = 0; i < 2; i++) {
			clips[i] = dir.resolve((char) ('a' + i) + ".mp4").toString();
			Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-t", "2",
					"-pix_fmt", "yuv420p", clips[i]).inheritIO().start();
			assertEquals(0, p.waitFor());
		}
		Path userData = Files.createDirectories(dir.resolve("user"));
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
