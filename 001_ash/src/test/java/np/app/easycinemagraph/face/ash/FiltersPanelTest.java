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
import javafx.event.EventType;
import javafx.geometry.BoundingBox;
import javafx.geometry.Point2D;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Slider;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.controlsfx.control.PopOver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Core;

import np.app.fixflick.FxApp;
import np.app.fixflick.apps.ec.RootSceneEcg;
import np.app.fixflick.control.FiltersPanel;
import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.RootPaneProjects;

/**
 * In the running program: the editor's filters list holds every panel, ticking Color and moving its
 * exposure slider brightens the preview and unticking brings it back, the white-balance picker stays
 * off the pointer, a click on the picture sets the balance and Reset clears it, auto levels after the
 * analysis stretch a flat clip, and a cut section's filters open.
 */
class FiltersPanelTest {

	@TempDir
	Path dir;

	/** Runs in the child process: drives the filters list and reports what it sees. */
	public static class Probe {
		static IEditor editor;

		public static void main(final String[] args) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						drive(new File(args[0]));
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

		static void drive(final File clip) throws Exception {
			while (FxApp.getApp() == null || FxApp.getApp().getMainStage() == null || !FxApp.getApp().getMainStage().isShowing()) {
				Thread.sleep(200);
			}
			Thread.sleep(2000);
			final RootSceneEcg scene = (RootSceneEcg) FxApp.getApp().getMainStage().getScene();
			fx(new Runnable() {
				@Override
				public void run() {
					scene.createJobs(Arrays.asList(clip));
				}
			});
			for (int i = 0; i < 150 && (editor = ((RootPaneProjects) scene.getRp()).getActiveEditor()) == null; i++) {
				Thread.sleep(200);
			}
			Thread.sleep(3000);
			final FiltersPanel fp = editor.getFiltersPanel();
			System.out.println("PANELS=" + fp.fxVboxFilters.getChildren().size());
			double before = brightness();
			fx(new Runnable() {
				@Override
				public void run() {
					fp.fpColor.fxChkFix.fire();
					((Slider) scene.lookup("#sldexposure")).setValue(1.5);
				}
			});
			Thread.sleep(2000);
			System.out.println("BRIGHTER=" + (brightness() > before + 3) + " PART=" + editor.getJob().getJobParts().getColor().getExposure()
					+ "/" + editor.getJob().getJobParts().getColor().isEnabled());
			fx(new Runnable() {
				@Override
				public void run() {
					fp.fpColor.fxChkFix.fire();
				}
			});
			Thread.sleep(2000);
			System.out.println("RESTORED=" + (Math.abs(brightness() - before) < 2));
			fx(new Runnable() {
				@Override
				public void run() {
					fp.fpColor.fxHandleBtnWbPicker();
				}
			});
			Thread.sleep(1000);
			mouse(MouseEvent.MOUSE_MOVED);
			Thread.sleep(1000);
			fx(new Runnable() {
				@Override
				public void run() {
					for (Window w : Window.getWindows()) {
						if (w instanceof PopOver) {
							System.out.println("OFFPOINTER=" + !new BoundingBox(w.getX(), w.getY(), w.getWidth(), w.getHeight()).contains(pointer));
						}
					}
				}
			});
			mouse(MouseEvent.MOUSE_CLICKED);
			Thread.sleep(1500);
			System.out.println("PICKED=" + (editor.getJob().getJobParts().getColor().getTemp() != 0));
			fx(new Runnable() {
				@Override
				public void run() {
					fp.fpColor.fxHandleBtnResetWb();
					System.out.println("RESET=" + editor.getJob().getJobParts().getColor().getTemp() + "/" + editor.getJob().getJobParts().getColor().getTint());
					fp.fpColor.fxChkFix.fire();
					fp.fpColor.fxColorChkAuto.setSelected(true);
				}
			});
			for (int i = 0; i < 100 && editor.getJob().getJobParts().getColor().getLevelsHigh() == 1; i++) {
				Thread.sleep(200);
			}
			Thread.sleep(1000);
			System.out.println("AUTOHIGH=" + editor.getJob().getJobParts().getColor().getLevelsHigh());
			fx(new Runnable() {
				@Override
				public void run() {
					((ButtonBase) scene.lookup("#fxTbCustomFilters")).fire();
				}
			});
			Thread.sleep(2000);
			fx(new Runnable() {
				@Override
				public void run() {
					int sliders = 0;
					for (Window w : Window.getWindows()) {
						sliders += w.getScene() == null ? 0 : w.getScene().getRoot().lookupAll("#sldexposure").size();
					}
					System.out.println("CUTPANEL=" + sliders);
				}
			});
		}

		static Point2D pointer;

		/** A mouse event on the player's picture, on a coloured bar. */
		static void mouse(final EventType<MouseEvent> type) throws Exception {
			fx(new Runnable() {
				@Override
				public void run() {
					ImageView iv = (ImageView) FxApp.getApp().getMainStage().getScene().lookup("#fxImgVideo");
					double x = iv.getBoundsInLocal().getWidth() / 2;
					double y = iv.getBoundsInLocal().getHeight() / 4;
					Point2D sc = iv.localToScene(x, y);
					pointer = iv.localToScreen(x, y);
					iv.fireEvent(new MouseEvent(type, sc.getX(), sc.getY(), pointer.getX(), pointer.getY(), MouseButton.PRIMARY, 1, false, false,
							false, false, false, false, false, false, false, true, null));
				}
			});
		}

		/** Mean brightness of the picture the player shows. */
		static double brightness() throws Exception {
			final double[] mean = new double[1];
			fx(new Runnable() {
				@Override
				public void run() {
					ImageView iv = (ImageView) FxApp.getApp().getMainStage().getScene().lookup("#fxImgVideo");
					mean[0] = Core.mean(FxCvTools.getMat(iv.getImage())).val[1];
				}
			});
			return mean[0];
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
	void filtersListHoldsEveryPanelAndColourChangesThePreview() throws Exception {
		File clip = dir.resolve("clip.mp4").toFile();
		Process f = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-t", "2",
				"-vf", "lutrgb=r=val/2+60:g=val/2+60:b=val/2+60", "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start();
		assertEquals(0, f.waitFor());
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), Probe.class.getName(), clip.getPath());
		pb.environment().put("XDG_DATA_HOME", dir.resolve("xdg").toString());
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertTrue(text.contains("PANELS=16"), text);
		assertTrue(text.contains("BRIGHTER=true PART=1.5/true"), text);
		assertTrue(text.contains("RESTORED=true"), text);
		assertTrue(text.contains("OFFPOINTER=true"), text);
		assertTrue(text.contains("PICKED=true"), text);
		assertTrue(text.contains("RESET=0/0"), text);
		assertTrue(text.contains("AUTOHIGH=0.7"), text);
		assertTrue(text.contains("CUTPANEL=2"), text);
	}
}
