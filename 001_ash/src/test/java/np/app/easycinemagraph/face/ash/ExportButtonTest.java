/*
 * Runs the program in a child process with no files named at start. Probe drops a two-second clip
 * with sine audio into the projects list, opens it and presses Export. It waits up to 30 s (150 ×
 * 200 ms) for the finished dialog's link, then compares one patch near the lower right and one at
 * the top left of a source frame and an output frame. It closes the dialog, deletes the output,
 * starts a second export and presses Cancel. The test asserts that the export finished and wrote
 * the file, that only the corner patch clearly differs, and that no file is left after Cancel.
 */
package np.app.easycinemagraph.face.ash;

import static np.app.easycinemagraph.face.ash.ProgramStartTest.button;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.find;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.fire;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.fx;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.open;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.scene;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.sleep;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.start;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.app.JavaApplication;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

import np.app.easycinemagraph.face.ash.ProgramStartTest.Drive;
import np.app.fixflick.RootScene;

/**
 * In the running program: a dropped clip opens in the editor, the Export button writes it with the
 * demo watermark and shows the finished dialog; a Cancel during the start of the next export leaves no file.
 */
class ExportButtonTest {

	@TempDir
	Path dir;

	/** Runs in the child process: drives the main window and reports what it sees. */
	public static class Probe {
		public static void main(final String[] args) {
			start(new String[0], new Drive() {
				public void run() throws Exception {
					drive(new File(args[0]), new File(args[1]));
				}
			});
		}

		static void drive(final File clip, File out) throws Exception {
			sleep(3000);
			fx(new Runnable() {
				public void run() {
					((RootScene) scene()).createJobs(Arrays.asList(clip));
				}
			});
			open(clip.getName());
			sleep(2000);
			fire(find("#fxBtnExport"));
			Node link = null;
			for (int i = 0; i < 150 && link == null; i++) {
				sleep(200);
				link = find("#fxHyLink");
			}
			System.out.println("FINISHED=" + (link != null) + " FILE=" + out.exists());
			// Both frames are read with the same arguments, so the two patch rectangles cover the
			// same pixels in each.
			Mat a = QpVideoFramesReaderBase.readFrame(clip.getPath(), 25, 5, 160, 120);
			Mat b = QpVideoFramesReaderBase.readFrame(out.getPath(), 25, 5, 160, 120);
			Rect corner = new Rect(120, 100, 20, 8);
			Rect free = new Rect(0, 0, 60, 40);
			System.out.println("CORNER=" + (int) Core.norm(a.submat(corner), b.submat(corner)) + " FREE=" + (int) Core.norm(a.submat(free), b.submat(free)));
			fire(button(link.getScene().getRoot(), JavaApplication.getLabel("ok")));
			sleep(1000);
			out.delete();
			fire(find("#fxBtnExport"));
			// Cancel only exists once the second export has begun, so the loop waits up to 5 s for
			// it before pressing it.
			for (int i = 0; i < 50 && find("#fxBtnCancel") == null; i++) {
				sleep(100);
			}
			fire(find("#fxBtnCancel"));
			sleep(6000);
			System.out.println("AFTERCANCEL=" + out.exists());
		}
	}

	@Test
	void exportButtonWritesTheWatermarkedFileAndCancelLeavesNone() throws Exception {
		String clip = ProgramStartTest.clip(dir, "clip.mp4", 2, "-f", "lavfi", "-i", "sine");
		String out = dir.resolve("clip_edit.mp4").toString();
		String text = ProgramStartTest.runProbe(dir.resolve("xdg"), "", Probe.class.getName(), clip, out);
		assertTrue(text.contains("FINISHED=true FILE=true"), text);
		String[] norms = text.replaceAll("(?s).*CORNER=(\\d+) FREE=(\\d+).*", "$1 $2").split(" ");
		// The corner norm must exceed 500 and the top-left norm must stay under half of it, so
		// most of the change lies where the watermark is expected.
		assertTrue(Integer.parseInt(norms[0]) > 500 && Integer.parseInt(norms[1]) < Integer.parseInt(norms[0]) / 2, text);
		assertTrue(text.contains("AFTERCANCEL=false"), text);
	}
}
