package np.app.easycinemagraph.face.ash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Hyperlink;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.app.JavaApplication;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

import np.app.fixflick.FxApp;
import np.app.fixflick.apps.ec.RootSceneEcg;
import np.app.fixflick.control.RootPaneProjects;

/**
 * In the running program: a dropped clip opens in the editor, the Export button writes it with the
 * demo watermark and shows the finished dialog; a Cancel during the start of the next export leaves no file.
 */
class ExportButtonTest {

	@TempDir
	Path dir;

	/** Runs in the child process: drives the main window and reports what it sees. */
	public static class Probe {
		static RootSceneEcg scene;

		public static void main(final String[] args) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						drive(new File(args[0]), new File(args[1]));
					} catch (Throwable e) {
						e.printStackTrace(System.out);
					}
					System.out.flush();
					System.exit(0);
				}
			});
			t.setDaemon(true);
			t.start();
			AppEcMain.main(new String[0]);
		}

		static void drive(File clip, File out) throws Exception {
			while (FxApp.getApp() == null || FxApp.getApp().getMainStage() == null || !FxApp.getApp().getMainStage().isShowing()) {
				Thread.sleep(200);
			}
			Thread.sleep(3000);
			scene = (RootSceneEcg) FxApp.getApp().getMainStage().getScene();
			fx(new Runnable() {
				@Override
				public void run() {
					scene.createJobs(Arrays.asList(clip));
				}
			});
			for (int i = 0; i < 150 && ((RootPaneProjects) scene.getRp()).getActiveEditor() == null; i++) {
				Thread.sleep(200);
			}
			Thread.sleep(2000);
			fire("#fxBtnExport");
			Hyperlink link = null;
			for (int i = 0; i < 150 && link == null; i++) {
				Thread.sleep(200);
				link = (Hyperlink) find("#fxHyLink");
			}
			System.out.println("FINISHED=" + (link != null) + " FILE=" + out.exists());
			Mat a = QpVideoFramesReaderBase.readFrame(clip.getPath(), 25, 5, 160, 120);
			Mat b = QpVideoFramesReaderBase.readFrame(out.getPath(), 25, 5, 160, 120);
			Rect corner = new Rect(120, 100, 20, 8);
			Rect free = new Rect(0, 0, 60, 40);
			System.out.println("CORNER=" + (int) Core.norm(a.submat(corner), b.submat(corner)) + " FREE=" + (int) Core.norm(a.submat(free), b.submat(free)));
			fire("OK:" + JavaApplication.getLabel("ok"));
			Thread.sleep(1000);
			out.delete();
			fire("#fxBtnExport");
			for (int i = 0; i < 50 && find("#fxBtnCancel") == null; i++) {
				Thread.sleep(100);
			}
			fire("#fxBtnCancel");
			Thread.sleep(6000);
			System.out.println("AFTERCANCEL=" + out.exists());
		}

		/** The node of that id (or "OK:text" a button with that text) in any open window. */
		static Node find(String what) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w.getScene() != null) {
					if (!what.startsWith("OK:")) {
						Node n = w.getScene().lookup(what);
						if (n != null) {
							return n;
						}
					}
					for (Node n : w.getScene().getRoot().lookupAll(".button")) {
						if (n instanceof Button && ("OK:" + ((Button) n).getText()).equals(what)) {
							return n;
						}
					}
				}
			}
			return null;
		}

		static void fire(final String what) throws Exception {
			fx(new Runnable() {
				@Override
				public void run() {
					((ButtonBase) find(what)).fire();
				}
			});
		}

		static void fx(final Runnable r) throws Exception {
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
			done.await(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void exportButtonWritesTheWatermarkedFileAndCancelLeavesNone() throws Exception {
		File clip = dir.resolve("clip.mp4").toFile();
		Process f = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i",
				"sine", "-t", "2", "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start();
		assertEquals(0, f.waitFor());
		File out = dir.resolve("clip_edit.mp4").toFile();
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Probe.class.getName(), clip.getPath(), out.getPath());
		pb.environment().put("XDG_DATA_HOME", dir.resolve("xdg").toString());
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertTrue(text.contains("FINISHED=true FILE=true"), text);
		String[] norms = text.replaceAll("(?s).*CORNER=(\\d+) FREE=(\\d+).*", "$1 $2").split(" ");
		assertTrue(Integer.parseInt(norms[0]) > 500 && Integer.parseInt(norms[1]) < Integer.parseInt(norms[0]) / 2, text);
		assertTrue(text.contains("AFTERCANCEL=false"), text);
	}
}
