package np.app.easycinemagraph.face.ash;

import static np.app.easycinemagraph.face.ash.ProgramStartTest.fx;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.scene;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.sleep;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.OptDbC;
import org.op.video.job.Job;

import np.app.easycinemagraph.face.ash.ProgramStartTest.Drive;
import np.app.fixflick.RootScene;

/**
 * Imports videos into the projects list as a user does (dropped files, files named at start), and
 * starts again to see the list kept.
 */
class ImportRestoreTest {

	@TempDir
	Path dir;

	/**
	 * Runs in the child process: starts the program with the given files on the command line, or
	 * with none and then "drops" the files after "drop"; prints the rows, then removes the row of
	 * the file after "remove" and quits.
	 */
	public static class Probe {
		static List<String> drop = new ArrayList<String>();
		static String remove;

		public static void main(String[] args) {
			List<String> named = new ArrayList<String>();
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("drop")) {
					drop.addAll(Arrays.asList(args).subList(i + 1, args.length));
					break;
				} else if (args[i].equals("remove")) {
					remove = args[++i];
				} else {
					named.add(args[i]);
				}
			}
			start(named.toArray(new String[0]), new Drive() {
				public void run() {
					sleep(1000);
					if (!drop.isEmpty()) {
						fx(new Runnable() {
							public void run() {
								List<File> files = new ArrayList<File>();
								for (String f : drop) {
									files.add(new File(f));
								}
								((RootScene) scene()).createJobs(files);
							}
						});
					}
					for (int i = 0; i < 100 && !report(false); i++) {
						sleep(200);
					}
					report(true);
					sleep(500);
				}
			});
		}

		/**
		 * On the FX thread: whether the rows are drawn (and the errors shown, if files were dropped);
		 * with print, prints the errors, the selection and the rows, and removes the row to remove.
		 */
		static boolean report(final boolean print) {
			Callable<Boolean> task = new Callable<Boolean>() {
				@Override
				@SuppressWarnings("unchecked")
				public Boolean call() {
					int errors = 0, rows = 0;
					for (Window w : Window.getWindows()) {
						Node lst = w.getScene().lookup("#fxLstError");
						for (Object e : lst == null ? new ArrayList<Object>() : ((ListView<String>) lst).getItems()) {
							errors++;
							print(print, "ERROR=" + e);
						}
					}
					Node root = scene().getRoot();
					ListView<Job> list = (ListView<Job>) root.lookup("#fxListJobs");
					print(print, "SEL=" + list.getSelectionModel().getSelectedIndex() + " COPY=" + !root.lookup("#fxBtnCopy").isDisable());
					for (Node n : list.lookupAll(".list-cell")) {
						Job j = ((ListCell<Job>) n).getItem();
						if (j == null || !list.getItems().contains(j)) {
							continue;
						}
						rows++;
						String name = new File(j.getInputFile().getFileName()).getName();
						ImageView thumb = (ImageView) n.lookup(".image-view");
						print(print, "ROW" + list.getItems().indexOf(j) + "=" + name + "|" + j.getMeta().getMetaInfo() + "|thumb "
								+ (thumb.getImage() == null ? 0 : (int) thumb.getImage().getWidth()));
						for (Node b : n.lookupAll(".button")) {
							if (print && name.equals(remove) && JavaApplication.getLabel("remove").equals(((Button) b).getText())) {
								((Button) b).fire();
							}
						}
					}
					return rows > 0 && (drop.isEmpty() || errors > 0);
				}
			};
			try {
				return fx(task);
			} catch (RuntimeException e) {
				return false;
			}
		}

		private static void print(boolean print, String s) {
			if (print) {
				System.out.println(s);
			}
		}
	}

	@Test
	void aDroppedClipIsListedAndSelectedTheTextFileIsRefusedTheListIsKeptAndNamedFilesOpen() throws Exception {
		Path userData = dir.resolve("user");
		String sound = ProgramStartTest.clip(dir, "sound.mp4", 2, "-f", "lavfi", "-i", "sine", "-shortest");
		String mute = ProgramStartTest.clip(dir, "mute.mp4", 2);
		String text = Files.write(dir.resolve("text.mp4"), "no video\n".getBytes()).toString();

		// the first file into an empty list is selected and the program told of it
		String out = ProgramStartTest.runProbe(userData, "", Probe.class.getName(), "drop", sound, text);
		assertTrue(out.contains("ERROR=" + text + " ("), out);
		assertTrue(out.contains("ROW0=sound.mp4|160x120, 25.00 fps, 00:00:02, H264/AAC|thumb "), out);
		assertTrue(!out.contains("thumb 0") && !out.contains("ROW1"), out);
		assertTrue(out.contains("SEL=0 COPY=true"), out);

		out = ProgramStartTest.runProbe(userData, "", Probe.class.getName(), "remove", "sound.mp4");
		assertTrue(out.contains("ROW0=sound.mp4|"), out);
		assertEquals("", ProgramStartTest.stored(userData, OptDbC.C_MD_VALUE, OptDbC.T_MISCDATA_MD, OptDbC.C_MD_ID, 12300));

		out = ProgramStartTest.runProbe(userData, "", Probe.class.getName(), mute);
		assertTrue(out.contains("ROW0=mute.mp4|160x120, 25.00 fps, 00:00:02, H264|thumb ") && !out.contains("ROW1"), out);
	}
}
