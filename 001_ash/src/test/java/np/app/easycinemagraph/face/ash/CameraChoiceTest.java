package np.app.easycinemagraph.face.ash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TitledPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.opencv.profile.Camera;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;

import np.app.fixflick.FxApp;

/**
 * The lens correction panel's camera list in the whole program (a child process, as ProgramStartTest
 * does), for a clip whose camera the library knows.
 */
class CameraChoiceTest {

	private static final String CAM = "Generic wide-angle lens (mild barrel)";

	@TempDir
	Path dir;

	/** Runs in the child process: opens the clip in the editor, picks its camera's entry of the list, prints what the job got. */
	public static class Probe {
		public static void main(String[] args) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					while (FxApp.getApp() == null || FxApp.getApp().getMainStage() == null || !FxApp.getApp().getMainStage().isShowing()) {
						sleep(200);
					}
					sleep(3000);
					final Parent main = FxApp.getApp().getMainStage().getScene().getRoot();
					final ListView<?> list = (ListView<?>) main.lookup("#fxListJobs");
					for (int i = 0; i < 75 && list.getItems().isEmpty(); i++) {
						sleep(200);
					}
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							list.getSelectionModel().select(0);
						}
					});
					sleep(3000);
					Platform.runLater(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							try {
								Job job = (Job) list.getItems().get(0);
								ChoiceBox<String> cb = (ChoiceBox<String>) main.lookup("#fxFisheyeCbCamera");
								Node n = cb;
								while (!(n instanceof TitledPane)) {
									n = n.getParent();
								}
								((CheckBox) ((TitledPane) n).getGraphic()).fire();
								String detected = cb.getValue();
								System.out.println("UNKNOWN=" + Camera.UNKNOWN.equals(JavaApplication.getLabel("cunkcam")) + " LISTED=" + detected);
								cb.getSelectionModel().select(0);
								System.out.println("CAMERA0=" + job.getJobParts().getFisheye().getCamera());
								cb.getSelectionModel().select(detected);
								System.out.println("CAMERA=" + job.getJobParts().getFisheye().getCamera().getDisplayName());
							} catch (Throwable e) {
								e.printStackTrace(System.out);
							}
							((Button) main.lookup("#fxBtnClose")).fire();
						}
					});
				}
			});
			t.setDaemon(true);
			t.start();
			AppEcMain.main(args);
		}

		private static void sleep(int ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	@Test
	void theEntryOfTheClipsOwnCameraChoosesThatProfile() throws Exception {
		String clip = dir.resolve("cam.mov").toString();
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1", "-pix_fmt",
				"yuv420p", "-metadata", "model=" + CAM, "-movflags", "use_metadata_tags", clip).inheritIO().start();
		assertEquals(0, p.waitFor());
		String out = ProgramStartTest.runProbe(dir.resolve("user"), "", Probe.class.getName(), clip);
		assertTrue(out.contains("UNKNOWN=true LISTED=" + CAM + " (detected)"), out);
		assertTrue(out.contains("CAMERA0=null"), out);
		assertTrue(out.contains("CAMERA=" + CAM), out);
	}
}
