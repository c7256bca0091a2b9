package np.app.easycinemagraph.face.ash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.controlsfx.control.PopOver;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.player.VideoPlayerC;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.opencv.core.Core;
import org.opencv.core.Mat;

import np.app.fixflick.FxApp;
import np.app.fixflick.apps.ec.RootSceneEcg;
import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.RootPaneProjects;
import np.app.fixflick.control.VideoEditor;
import np.app.fixflick.control.VideoPlayerV;

/** A clip in the editor: open, play, seek, step, zoom, two cut sections kept after a restart, close. */
class VideoEditorTest {

	@TempDir
	static Path dir;
	static String edit;
	static String check;

	/** Runs in the child process: args[0] "edit" or "check", args[1] the clip. */
	public static class Probe {
		static VideoEditor editor;
		static VideoPlayerV player;
		static List<Mat> frames = new ArrayList<Mat>();

		public static void main(final String[] args) {
			Thread watcher = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						drive(args[0]);
					} catch (Throwable t) {
						t.printStackTrace(System.out);
					}
					fx(new Callable<Object>() {
						public Object call() {
							((Button) scene().lookup("#fxBtnClose")).fire();
							return null;
						}
					});
				}
			});
			watcher.setDaemon(true);
			watcher.start();
			AppEcMain.main(new String[] { args[1] });
		}

		static void drive(String mode) throws Exception {
			while (FxApp.getApp() == null || FxApp.getApp().getMainStage() == null || !FxApp.getApp().getMainStage().isShowing()
					|| scene().lookup("#fxListJobs") == null) {
				sleep(200);
			}
			final ListView<?> list = (ListView<?>) scene().lookup("#fxListJobs");
			for (int i = 0; i < 100 && list.getItems().isEmpty(); i++) {
				sleep(200);
			}
			for (int i = 0; i < 15 && editorNow() == null; i++) {
				sleep(200);
			}
			if (editorNow() == null) {
				fx(new Callable<Object>() {
					public Object call() {
						list.getSelectionModel().clearSelection();
						list.getSelectionModel().select(0);
						return null;
					}
				});
			}
			for (int i = 0; i < 100 && (editorNow() == null || ((VideoEditor) editorNow()).getPlayer() == null
					|| ((VideoEditor) editorNow()).getPlayer().getCurrentImage() == null); i++) {
				sleep(200);
			}
			editor = (VideoEditor) editorNow();
			player = (VideoPlayerV) editor.getPlayer();
			Job job = editor.getJob();
			if (mode.equals("check")) {
				String cuts = "";
				for (CutSection cs : job.getCutSections().getList()) {
					cuts += cs.getStartFrame() + "-" + cs.getEndFrame() + " ";
				}
				System.out.println("CUTS=" + cuts + "ROWS=" + editor.fxListCutSections.getItems().size() + " ONEBYONE="
						+ editor.fxRbSectIndividual.isSelected());
				return;
			}
			QpVideoFramesReaderBase r = QpVideoFramesReaderBase.forJob(job, player.getPrefVideoWidth(), false);
			r.open(0);
			for (Mat m = r.read(); m != null; m = r.read()) {
				frames.add(m);
			}
			System.out.println("OPEN=" + shows(0));

			final VideoPlayerC vpc = VideoPlayerC.getInstance();
			fire(player.fxBtnPlayPause);
			sleep(1200);
			fire(player.fxBtnPlayPause);
			sleep(300);
			int paused = vpc.getShowFrameIndex();
			sleep(700);
			System.out.println("PLAY advanced=" + (paused > 10) + " paused=" + (paused == vpc.getShowFrameIndex()) + " shows="
					+ shows(paused - 1));

			int n = seek(0.9);
			System.out.println("SEEK=" + shows(n));
			key(KeyCode.RIGHT);
			boolean right = shows(n + 1);
			key(KeyCode.LEFT);
			key(KeyCode.LEFT);
			System.out.println("STEP right=" + right + " left=" + shows(n - 1));

			fire(player.fxBtnTools);
			sleep(500);
			fire(popOverNode("#fxRb100"));
			sleep(500);
			double zoomed = player.fxImgVideo.getFitWidth();
			fire(popOverNode("#fxRbFit"));
			sleep(500);
			System.out.println("ZOOM 100%=" + (Math.abs(zoomed - job.getOriginalSize().width / FxApp.getApp().getUiScale()) < 0.5)
					+ " fit=" + (player.fxImgVideo.getFitWidth() == player.fxHboxImg.getWidth()));

			fire(editor.fxBtnAddCutSect);
			sleep(500);
			seek(0.3);
			fire(rowButton(job.getCutSections().get(0), "#fxBtnStart"));
			seek(0.7);
			fire(rowButton(job.getCutSections().get(1), "#fxBtnEnd"));
			fire(editor.fxRbSectIndividual);
			System.out.println("CUT made=" + job.getCutSections().get(0).getStartFrame() + "-" + job.getCutSections().get(1).getEndFrame());

			fire(player.fxBtnPlayPause);
			sleep(400);
			boolean button = scene().lookup("#fxBtnCloseProject").isVisible();
			fire(scene().lookup("#fxBtnCloseProject"));
			sleep(300);
			int at = vpc.getShowFrameIndex();
			sleep(500);
			System.out.println("CLOSE button=" + button + " drop=" + scene().lookup("#fxVboxDragHere").isVisible() + " editor="
					+ scene().lookup("#fxSplit").isVisible() + " stopped=" + (!vpc.isPlaying() && at == vpc.getShowFrameIndex()));
		}

		/** Seeks as the slider does when released at that fraction; the frame it goes to. */
		static int seek(final double fraction) {
			int n = fx(new Callable<Integer>() {
				public Integer call() {
					player.fxSlider.setValue(player.fxSlider.getMax() * fraction);
					player.fxHandleSliderMousePressed();
					player.fxHandleSliderMouseReleased();
					return (int) Math.round(fraction * player.getJob().getFramesCount());
				}
			});
			shows(n);
			return n;
		}

		/** Whether the player comes to show frame n of the clip. */
		static boolean shows(int n) {
			for (int i = 0; i < 50; i++) {
				Image2Process cur = player.getCurrentImage();
				if (cur != null && player.getShowingFrameIndex() - 1 == n && cur.getMat().size().equals(frames.get(n).size())
						&& Core.norm(cur.getMat(), frames.get(n), Core.NORM_INF) == 0) {
					return true;
				}
				sleep(100);
			}
			return false;
		}

		static void key(final KeyCode code) {
			fx(new Callable<Object>() {
				public Object call() {
					Event.fireEvent(player.fxImgVideo, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
					return null;
				}
			});
			sleep(300);
		}

		static Node popOverNode(final String id) {
			return fx(new Callable<Node>() {
				public Node call() {
					for (Window w : Window.getWindows()) {
						if (w instanceof PopOver && ((PopOver) w).getContentNode().lookup(id) != null) {
							return ((PopOver) w).getContentNode().lookup(id);
						}
					}
					return null;
				}
			});
		}

		static Node rowButton(CutSection cs, String id) {
			for (Node n : editor.fxListCutSections.lookupAll(".list-cell")) {
				if (((ListCell<?>) n).getItem() == cs) {
					return ((ListCell<?>) n).getGraphic().lookup(id);
				}
			}
			return null;
		}

		static void fire(final Node button) {
			fx(new Callable<Object>() {
				public Object call() {
					((ButtonBase) button).fire();
					return null;
				}
			});
		}

		static <T> T fx(Callable<T> c) {
			FutureTask<T> t = new FutureTask<T>(c);
			Platform.runLater(t);
			try {
				return t.get();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}

		static Scene scene() {
			return FxApp.getApp().getMainStage().getScene();
		}

		static IEditor editorNow() {
			return ((RootPaneProjects) ((RootSceneEcg) scene()).getRp()).getActiveEditor();
		}

		static void sleep(int ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	@BeforeAll
	static void editThenStartAgain() throws Exception {
		String clip = dir.resolve("n.mp4").toString();
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i",
				"sine", "-t", "4", "-pix_fmt", "yuv420p", clip).inheritIO().start();
		assertEquals(0, p.waitFor());
		Path userData = Files.createDirectories(dir.resolve("user"));
		edit = ProgramStartTest.runProbe(userData, "", Probe.class.getName(), "edit", clip);
		check = ProgramStartTest.runProbe(userData, "", Probe.class.getName(), "check", clip);
	}

	@Test
	void aClipOpensInTheEditorShowingItsFrame() {
		assertTrue(edit.contains("OPEN=true"), edit);
	}

	@Test
	void playAdvancesPauseStopsSeekAndArrowKeysShowThatFrame() {
		assertTrue(edit.contains("PLAY advanced=true paused=true shows=true"), edit);
		assertTrue(edit.contains("SEEK=true"), edit);
		assertTrue(edit.contains("STEP right=true left=true"), edit);
	}

	@Test
	void zoomShowsTheClipAtItsSizeAndFitsAgain() {
		assertTrue(edit.contains("ZOOM 100%=true fit=true"), edit);
	}

	@Test
	void twoCutSectionsMadeInTheEditorAreThereAfterARestart() {
		assertTrue(edit.contains("CUT made=30-70"), edit);
		assertTrue(check.contains("CUTS=30-100 0-70 ROWS=2 ONEBYONE=true"), check);
	}

	@Test
	void closeProjectStopsThePlayerAndShowsTheDropArea() {
		assertTrue(edit.contains("CLOSE button=true drop=true editor=false stopped=true"), edit);
	}
}
