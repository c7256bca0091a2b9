/*
 * Runs the whole program in a child JVM for each case and reads what it prints. Before each start,
 * run copies the bundled options file into a folder placed first on the child's class path, with
 * its checknewversion line pointing at a local server. That server reports the version given to
 * run. Probe's job argument selects the controls it works: the settings dialog, with or without
 * changes, or the key dialog. Any other value only prints the new-version link and the badge. The
 * settings test runs twice in one temporary folder, so the second run reads what the first one
 * stored.
 */
package np.app.easycinemagraph.face.ash;

import static np.app.easycinemagraph.face.ash.ProgramStartTest.button;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.find;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.fx;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.scene;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.sleep;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.start;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;

import np.app.easycinemagraph.face.ash.ProgramStartTest.Drive;
import standin.WebServiceStandIn;

/**
 * The toolbar's settings, licence key and new-version check, run in the whole program (a child
 * process, as ProgramStartTest does) with its version check pointed at the local stand-in.
 */
class ToolbarJobsTest {

	/**
	 * Resource path of the options file; run writes the edited copy under the same relative path
	 * inside the props folder.
	 */
	private static final String PROPS = "np/app/easycinemagraph/face/ash/appoptions_win.properties";

	@TempDir
	Path dir;

	/** Runs in the child process: starts the program, does one job through its controls, prints what it shows, quits. */
	public static class Probe {
		/**
		 * Root of the main scene, set on the drive thread before job runs and read inside the FX
		 * runnables.
		 */
		private static Parent main;

		public static void main(final String[] args) {
			// Starts the program with no clip; args[0] carries the job name instead.
			start(new String[0], new Drive() {
				public void run() {
					sleep(3000);
					main = scene().getRoot();
					job(args[0]);
					fx(new Runnable() {
						public void run() {
							Hyperlink h = (Hyperlink) main.lookup("#fxHypNewerVersion");
							System.out.println("NEWER=" + h.isVisible() + ":" + h.getText());
							System.out.println("BADGE=" + ((Labeled) main.lookup(".lblappverdemo")).getText());
						}
					});
				}
			});
		}

		private static void job(String name) {
			if (name.startsWith("settings")) {
				// Only "settings-change" alters the fields; "settings-check" opens the dialog,
				// prints what it shows, and confirms it.
				final boolean change = name.equals("settings-change");
				fx(new Runnable() {
					@Override
					public void run() {
						((Button) main.lookup("#fxBtnSettings")).fire();
						// The dialog is the first showing window that contains #fxLstFormatVideo;
						// its controls are looked up from that window's root.
						Parent d = find("#fxLstFormatVideo").getScene().getRoot();
						CheckBox video = (CheckBox) d.lookup("#fxCbFormatVideo");
						@SuppressWarnings("unchecked")
						ChoiceBox<String> format = (ChoiceBox<String>) d.lookup("#fxLstFormatVideo");
						TextField artist = (TextField) d.lookup("#fxTxtMetaArtist");
						CheckBox hw = (CheckBox) d.lookup("#fxChkHwDecode");
						if (change) {
							artist.setText("Jane Doe");
							((CheckBox) d.lookup("#fxCbMetaArtist")).fire();
							// fire toggles the checkbox, so the printed state depends on its state
							// before the click.
							video.fire();
							format.getSelectionModel().select("WebM");
							hw.setSelected(true);
						}
						// Printed after any changes and before OK, as the dialog shows them.
						System.out.println("SETTINGS=" + video.isSelected() + "," + format.getValue() + "," + artist.getText() + "," + hw.isSelected());
						button(d, JavaApplication.getLabel("ok")).fire();
					}
				});
			}
			// Types the key with spaces around it; the test expects option 0 to hold it without
			// those spaces.
			if (name.equals("key")) {
				fx(new Runnable() {
					@Override
					public void run() {
						((Button) main.lookup(".btnappbuy")).fire();
						((TextField) find("#fxTxtKey")).setText(" ABCD-1234-EFGH ");
					}
				});
				sleep(2000);
				fx(new Runnable() {
					@Override
					public void run() {
						Parent d = find("#fxTxtKey").getScene().getRoot();
						// Reads the validity label and the stored option 0, then closes the dialog
						// with its OK button.
						System.out.println("KEY=" + ((Label) d.lookup("#fxLblValid")).getText() + "|" + AppOptionsStore.getInstance().getOption(0));
						button(d, JavaApplication.getLabel("ok")).fire();
					}
				});
			}
		}
	}

	/** Starts the program, its version check answered by a stand-in reporting that version. */
	private String run(String version, String job) throws Exception {
		// Port 0 is passed, and getPort gives the port the URL below must use.
		WebServiceStandIn server = new WebServiceStandIn(0, version);
		try {
			Path props = dir.resolve("props").resolve(PROPS);
			Files.createDirectories(props.getParent());
			try (InputStream is = getClass().getResourceAsStream("/" + PROPS)) {
				String text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
				// (?m) makes ^ and $ match at each line, so only the checknewversion line is
				// replaced.
				Files.writeString(props, text.replaceAll("(?m)^checknewversion=.*$",
						"checknewversion=http://127.0.0.1:" + server.getPort() + "/version"));
			}
			// The props folder plus the path separator goes in front of the class path, so the
			// child finds the edited copy before the bundled one.
			return ProgramStartTest.runProbe(dir.resolve("user"), dir.resolve("props") + File.pathSeparator, Probe.class.getName(), job);
		} finally {
			// Stopped in finally, even when the run fails.
			server.stop();
		}
	}

	@Test
	void settingsChangedInTheDialogAreShownAgainAfterARestart() throws Exception {
		String out = run("1.0", "settings-change");
		assertTrue(out.contains("SETTINGS=true,WebM,Jane Doe,true"), out);

		// Same dir, so the second start reads the settings the first one saved in dir/user.
		out = run("1.0", "settings-check");
		assertTrue(out.contains("SETTINGS=true,WebM,Jane Doe,true"), out);
	}

	@Test
	void aTypedKeyIsStoredAndRefusedAndDemoStays() throws Exception {
		String out = run("1.0", "key");
		assertTrue(out.contains("KEY=The key is not valid.|ABCD-1234-EFGH"), out);
		assertTrue(out.contains("BADGE=DEMO"), out);
	}

	@Test
	void theNewVersionLinkShowsOnlyWhenTheStandInReportsAnotherVersion() throws Exception {
		// A reported 1.1 must show the link with its text; 1.0 must leave it hidden with empty
		// text.
		assertTrue(run("1.1", "none").contains("NEWER=true:A newer version is available"));
		assertTrue(run("1.0", "none").contains("NEWER=false:"));
	}
}
