package np.app.easycinemagraph.face.ash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;

import np.app.fixflick.FxApp;
import standin.WebServiceStandIn;

/**
 * The toolbar's settings, licence key and new-version check, run in the whole program (a child
 * process, as ProgramStartTest does) with its version check pointed at the local stand-in.
 */
class ToolbarJobsTest {

	private static final String PROPS = "np/app/easycinemagraph/face/ash/appoptions_win.properties";

	@TempDir
	Path dir;

	/** Runs in the child process: starts the program, does one job through its controls, prints what it shows, quits. */
	public static class Probe {
		private static Parent main;

		public static void main(final String[] args) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					while (FxApp.getApp() == null || FxApp.getApp().getMainStage() == null || !FxApp.getApp().getMainStage().isShowing()) {
						sleep(200);
					}
					sleep(3000);
					main = FxApp.getApp().getMainStage().getScene().getRoot();
					try {
						job(args[0]);
					} catch (Throwable e) {
						e.printStackTrace(System.out);
					}
					fx(new Runnable() {
						@Override
						public void run() {
							Hyperlink h = (Hyperlink) main.lookup("#fxHypNewerVersion");
							System.out.println("NEWER=" + h.isVisible() + ":" + h.getText());
							System.out.println("BADGE=" + ((Labeled) main.lookup(".lblappverdemo")).getText());
							((Button) main.lookup("#fxBtnClose")).fire();
						}
					});
				}
			});
			t.setDaemon(true);
			t.start();
			AppEcMain.main(new String[0]);
		}

		private static void job(String name) {
			if (name.startsWith("settings")) {
				final boolean change = name.equals("settings-change");
				fx(new Runnable() {
					@Override
					public void run() {
						((Button) main.lookup("#fxBtnSettings")).fire();
						Parent d = dialog("#fxLstFormatVideo");
						CheckBox video = (CheckBox) d.lookup("#fxCbFormatVideo");
						@SuppressWarnings("unchecked")
						ChoiceBox<String> format = (ChoiceBox<String>) d.lookup("#fxLstFormatVideo");
						TextField artist = (TextField) d.lookup("#fxTxtMetaArtist");
						CheckBox hw = (CheckBox) d.lookup("#fxChkHwDecode");
						if (change) {
							artist.setText("Jane Doe");
							((CheckBox) d.lookup("#fxCbMetaArtist")).fire();
							video.fire();
							format.getSelectionModel().select("WebM");
							hw.setSelected(true);
						}
						System.out.println("SETTINGS=" + video.isSelected() + "," + format.getValue() + "," + artist.getText() + "," + hw.isSelected());
						button(d, JavaApplication.getLabel("ok")).fire();
					}
				});
			}
			if (name.equals("key")) {
				fx(new Runnable() {
					@Override
					public void run() {
						((Button) main.lookup(".btnappbuy")).fire();
						((TextField) dialog("#fxTxtKey").lookup("#fxTxtKey")).setText(" ABCD-1234-EFGH ");
					}
				});
				sleep(2000);
				fx(new Runnable() {
					@Override
					public void run() {
						Parent d = dialog("#fxTxtKey");
						System.out.println("KEY=" + ((Label) d.lookup("#fxLblValid")).getText() + "|" + AppOptionsStore.getInstance().getOption(0));
						button(d, JavaApplication.getLabel("ok")).fire();
					}
				});
			}
		}

		/** The root of the open dialog window holding that node. */
		private static Parent dialog(String selector) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w.getScene().getRoot() != main && w.getScene().lookup(selector) != null) {
					return w.getScene().getRoot();
				}
			}
			throw new IllegalStateException("no dialog with " + selector);
		}

		private static Button button(Parent p, String text) {
			for (Node n : p.lookupAll(".button")) {
				if (text.equals(((Button) n).getText())) {
					return (Button) n;
				}
			}
			throw new IllegalStateException("no button " + text);
		}

		private static void fx(final Runnable r) {
			final CountDownLatch done = new CountDownLatch(1);
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					try {
						r.run();
					} finally {
						done.countDown();
					}
				}
			});
			try {
				done.await();
			} catch (InterruptedException e) {
			}
		}

		private static void sleep(int ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Starts the program, its version check answered by a stand-in reporting that version. */
	private String run(String version, String job) throws Exception {
		WebServiceStandIn server = new WebServiceStandIn(0, version);
		try {
			Path props = dir.resolve("props").resolve(PROPS);
			Files.createDirectories(props.getParent());
			try (InputStream is = getClass().getResourceAsStream("/" + PROPS)) {
				String text = new String(is.readAllBytes(), StandardCharsets.UTF_8);
				Files.writeString(props, text.replaceAll("(?m)^checknewversion=.*$",
						"checknewversion=http://127.0.0.1:" + server.getPort() + "/version"));
			}
			return ProgramStartTest.runProbe(dir.resolve("user"), dir.resolve("props") + File.pathSeparator, Probe.class.getName(), job);
		} finally {
			server.stop();
		}
	}

	@Test
	void settingsChangedInTheDialogAreShownAgainAfterARestart() throws Exception {
		String out = run("1.0", "settings-change");
		assertTrue(out.contains("SETTINGS=true,WebM,Jane Doe,true"), out);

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
		assertTrue(run("1.1", "none").contains("NEWER=true:A newer version is available"));
		assertTrue(run("1.0", "none").contains("NEWER=false:"));
	}
}
