/*
 * Runs the program in a child process on a low-contrast clip and checks the editor's filters list
 * step by step; each result is printed as KEY=value and matched by the test. Probe measures the
 * preview's brightness, toggles the Color panel and sets its exposure, opens the white-balance
 * picker, sends made-up mouse events to the picture, resets the balance, and turns on auto levels.
 * It then opens the custom filters and counts the exposure sliders across all windows. A sleep
 * after each step leaves time for the preview to redraw.
 */
package np.app.easycinemagraph.face.ash;

import static np.app.easycinemagraph.face.ash.ProgramStartTest.editorNow;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.fire;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.fx;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.open;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.scene;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.sleep;
import static np.app.easycinemagraph.face.ash.ProgramStartTest.start;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.Callable;

import javafx.event.EventType;
import javafx.geometry.BoundingBox;
import javafx.geometry.Point2D;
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

import np.app.easycinemagraph.face.ash.ProgramStartTest.Drive;
import np.app.fixflick.control.FiltersPanel;
import np.app.fixflick.control.IEditor;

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
		/**
		 * Editor of the opened clip, kept static so that drive and the helper methods share it.
		 */
		static IEditor editor;

		public static void main(final String[] args) {
			start(args, new Drive() {
				public void run() throws Exception {
					drive(args[0]);
				}
			});
		}

		static void drive(String clip) throws Exception {
			open(clip);
			sleep(3000);
			editor = editorNow();
			final FiltersPanel fp = editor.getFiltersPanel();
			System.out.println("PANELS=" + fp.fxVboxFilters.getChildren().size());
			// Baseline taken before any filter is on: BRIGHTER needs at least 3 more than this,
			// and RESTORED needs to be within 2 of it.
			double before = brightness();
			fx(new Runnable() {
				@Override
				public void run() {
					fp.fpColor.fxChkFix.fire();
					((Slider) scene().lookup("#sldexposure")).setValue(1.5);
				}
			});
			sleep(2000);
			System.out.println("BRIGHTER=" + (brightness() > before + 3) + " PART=" + editor.getJob().getJobParts().getColor().getExposure()
					+ "/" + editor.getJob().getJobParts().getColor().isEnabled());
			// Unticking Color alone, without touching the slider, should bring the preview back
			// near the baseline.
			fire(fp.fpColor.fxChkFix);
			sleep(2000);
			System.out.println("RESTORED=" + (Math.abs(brightness() - before) < 2));
			fx(new Runnable() {
				@Override
				public void run() {
					fp.fpColor.fxHandleBtnWbPicker();
				}
			});
			sleep(1000);
			mouse(MouseEvent.MOUSE_MOVED);
			sleep(1000);
			fx(new Runnable() {
				@Override
				public void run() {
					for (Window w : Window.getWindows()) {
						if (w instanceof PopOver) {
							// The picker's PopOver must not cover pointer, the screen point the
							// last mouse event aimed at.
							System.out.println("OFFPOINTER=" + !new BoundingBox(w.getX(), w.getY(), w.getWidth(), w.getHeight()).contains(pointer));
						}
					}
				}
			});
			mouse(MouseEvent.MOUSE_CLICKED);
			sleep(1500);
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
			// The levels high value starts at 1; the loop waits up to 20 s (100 × 200 ms) for the
			// auto analysis to change it, then one more second.
			for (int i = 0; i < 100 && editor.getJob().getJobParts().getColor().getLevelsHigh() == 1; i++) {
				sleep(200);
			}
			sleep(1000);
			System.out.println("AUTOHIGH=" + editor.getJob().getJobParts().getColor().getLevelsHigh());
			// Sliders are counted over every window, because the cut section's filters may open
			// outside the main scene; the test expects 2.
			fire(scene().lookup("#fxTbCustomFilters"));
			sleep(2000);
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
		static void mouse(final EventType<MouseEvent> type) {
			fx(new Runnable() {
				@Override
				public void run() {
					ImageView iv = (ImageView) scene().lookup("#fxImgVideo");
					// The event aims at the horizontal middle, a quarter of the way down the
					// image. It carries scene coordinates as its position and screen coordinates
					// as its screen position.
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
		static double brightness() {
			return fx(new Callable<Double>() {
				public Double call() {
					// Only the mean of the second channel is used as the brightness measure.
					return Core.mean(FxCvTools.getMat(((ImageView) scene().lookup("#fxImgVideo")).getImage())).val[1];
				}
			});
		}
	}

	@Test
	void filtersListHoldsEveryPanelAndColourChangesThePreview() throws Exception {
		// lutrgb maps each channel value v to v/2+60, so 0 becomes 60 and 255 about 187. This flat
		// range gives auto levels room to stretch, to the 0.7 expected below.
		String clip = ProgramStartTest.clip(dir, "clip.mp4", 2, "-vf", "lutrgb=r=val/2+60:g=val/2+60:b=val/2+60");
		String text = ProgramStartTest.runProbe(dir.resolve("xdg"), "", Probe.class.getName(), clip);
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
