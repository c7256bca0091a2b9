/*
 * Runs the whole program in a child process through ProgramStartTest.runProbe, with a generated
 * clip whose metadata names a camera model, and reads the lines Probe prints. Probe opens the clip
 * and ticks the lens correction panel on. It then records the entry the camera list shows, the
 * job's camera after picking the first entry, and the camera after picking the shown entry again.
 * The test asserts that the list shows the model marked "(detected)", that the first entry leaves
 * the job without a camera, and that the detected entry sets that model's profile.
 */
package np.app.easycinemagraph.face.ash;

import static np.app.easycinemagraph.face.ash.ProgramStartTest.fx;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.open;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.scene;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.sleep;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.start;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TitledPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.opencv.profile.Camera;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;

import np.app.easycinemagraph.face.ash.ProgramStartTest.Drive;

/**
 * The lens correction panel's camera list in the whole program (a child process, as ProgramStartTest
 * does), for a clip whose camera the library knows.
 */
class CameraChoiceTest {

	/**
	 * Model name written into the clip's metadata; the assertions expect the program to list the
	 * camera under this same display name.
	 */
	private static final String CAM = "Generic wide-angle lens (mild barrel)";

	@TempDir
	Path dir;

	/** Runs in the child process: opens the clip in the editor, picks its camera's entry of the list, prints what the job got. */
	public static class Probe {
		public static void main(final String[] args) {
			start(args, new Drive() {
				public void run() {
					final Job job = open(args[0]);
					sleep(3000);
					fx(new Runnable() {
						@SuppressWarnings("unchecked")
						public void run() {
							ChoiceBox<String> cb = (ChoiceBox<String>) scene().lookup("#fxFisheyeCbCamera");
							Node n = cb;
							// The panel's enable checkbox is the graphic of the TitledPane that
							// holds the list, so the loop climbs the parents until it reaches that
							// pane.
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
						}
					});
				}
			});
		}
	}

	@Test
	void theEntryOfTheClipsOwnCameraChoosesThatProfile() throws Exception {
		String clip = ProgramStartTest.clip(dir, "cam.mov", 1, "-metadata", "model=" + CAM, "-movflags", "use_metadata_tags");
		String out = ProgramStartTest.runProbe(dir.resolve("user"), "", Probe.class.getName(), clip);
		assertTrue(out.contains("UNKNOWN=true LISTED=" + CAM + " (detected)"), out);
		assertTrue(out.contains("CAMERA0=null"), out);
		assertTrue(out.contains("CAMERA=" + CAM), out);
	}
}
