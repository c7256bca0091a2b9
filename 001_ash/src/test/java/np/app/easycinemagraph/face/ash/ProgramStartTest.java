package np.app.easycinemagraph.face.ash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.db.OptDbC;
import org.op.video.job.Job;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.apps.ec.RootSceneEcg;
import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.RootPaneProjects;
import np.app.fixflick.control.VideoPlayerBase;

/**
 * Starts the program as its main class does, in a process of its own (quitting halts the JVM),
 * looks at the main window, closes it by its close button, and starts it again. Also holds what the
 * tests of the running program share: test clips, the child JVM, and the probe's steps in it.
 */
class ProgramStartTest {

	@TempDir
	Path userData;

	/** Runs in the child process: starts the program and reports what its main window shows. */
	public static class Probe {
		public static void main(String[] args) {
			start(args, new Drive() {
				public void run() {
					sleep(3000);
					fx(new Runnable() {
						public void run() {
							Scene scene = scene();
							System.out.println("TOOLBAR=" + ((RootScene) scene).getToolbar().getClass().getSimpleName());
							for (Node n : scene.getRoot().lookupAll(".lblappverdemo")) {
								System.out.println("BADGE=" + ((Labeled) n).getText());
							}
							System.out.println("LISTS=" + scene.getRoot().lookupAll(".list-view").size());
						}
					});
				}
			});
		}
	}

	/** What a probe does in the running program, off the FX thread, once the main window shows. */
	interface Drive {
		void run() throws Exception;
	}

	/**
	 * In the child process: starts the program with these arguments, runs the drive once the main
	 * window shows (printing what it throws), then quits by the main window's close button.
	 */
	static void start(String[] args, final Drive drive) {
		Thread watcher = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (FxApp.getApp() == null || FxApp.getApp().getMainStage() == null || !FxApp.getApp().getMainStage().isShowing()) {
						sleep(200);
					}
					drive.run();
				} catch (Throwable t) {
					t.printStackTrace(System.out);
				}
				fire(scene().lookup("#fxBtnClose"));
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		AppEcMain.main(args);
	}

	/** Runs c on the FX thread (at once if called on it) and returns its result. */
	static <T> T fx(Callable<T> c) {
		FutureTask<T> t = new FutureTask<T>(c);
		if (Platform.isFxApplicationThread()) {
			t.run();
		} else {
			Platform.runLater(t);
		}
		try {
			return t.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void fx(Runnable r) {
		fx(Executors.callable(r));
	}

	static void fire(final Node button) {
		fx(new Runnable() {
			public void run() {
				((ButtonBase) button).fire();
			}
		});
	}

	/** The node of that selector in the first showing window that holds one, or null. */
	static Node find(final String selector) {
		return fx(new Callable<Node>() {
			public Node call() {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && w.getScene() != null && w.getScene().lookup(selector) != null) {
						return w.getScene().lookup(selector);
					}
				}
				return null;
			}
		});
	}

	/** The button of that text under p, or null. */
	static Button button(final Parent p, final String text) {
		return fx(new Callable<Button>() {
			public Button call() {
				for (Node n : p.lookupAll(".button")) {
					if (n instanceof Button && text.equals(((Button) n).getText())) {
						return (Button) n;
					}
				}
				return null;
			}
		});
	}

	static Scene scene() {
		return FxApp.getApp().getMainStage().getScene();
	}

	static IEditor editorNow() {
		return ((RootPaneProjects) ((RootSceneEcg) scene()).getRp()).getActiveEditor();
	}

	/**
	 * Waits for the clip whose file name ends so in the projects list, selects its row unless the
	 * editor comes to show it by itself, and waits until the editor's player shows its picture.
	 */
	static Job open(final String name) {
		final Job[] job = new Job[1];
		for (int n = 0; n < 100 && job[0] == null; n++) {
			sleep(200);
			Object[] items = fx(new Callable<Object[]>() { // the list fills on the FX thread
				public Object[] call() {
					ListView<?> list = (ListView<?>) scene().lookup("#fxListJobs");
					return list == null ? new Object[0] : list.getItems().toArray();
				}
			});
			for (Object o : items) {
				if (((Job) o).getInputFile().getFileName().endsWith(name)) {
					job[0] = (Job) o;
				}
			}
		}
		for (int n = 0; n < 15 && (editorNow() == null || editorNow().getJob() != job[0]); n++) {
			sleep(200);
		}
		if (editorNow() == null || editorNow().getJob() != job[0]) {
			fx(new Runnable() {
				public void run() {
					ListView<?> list = (ListView<?>) scene().lookup("#fxListJobs");
					list.getSelectionModel().clearSelection();
					list.getSelectionModel().select(list.getItems().indexOf(job[0]));
				}
			});
		}
		for (int n = 0; n < 100 && (editorNow() == null || editorNow().getJob() != job[0] || editorNow().getPlayer() == null
				|| editorNow().getPlayer().getCurrentImage() == null); n++) {
			sleep(200);
		}
		return job[0];
	}

	/** Seeks as the slider does when released at that fraction; the frame it goes to. */
	static int seek(final VideoPlayerBase player, final double fraction) {
		return fx(new Callable<Integer>() {
			public Integer call() {
				player.fxSlider.setValue(player.fxSlider.getMax() * fraction);
				player.fxHandleSliderMousePressed();
				player.fxHandleSliderMouseReleased();
				return (int) Math.round(fraction * player.getJob().getFramesCount());
			}
		});
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** A 160x120 test clip of 25 fps made by ffmpeg; more: inputs and options put before its length. */
	static String clip(Path dir, String name, int seconds, String... more) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25"));
		cmd.addAll(Arrays.asList(more));
		cmd.addAll(Arrays.asList("-t", "" + seconds, "-pix_fmt", "yuv420p", dir.resolve(name).toString()));
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return dir.resolve(name).toString();
	}

	/**
	 * Runs a probe main in a child JVM with userData as the user folder and cpFront (may be empty)
	 * before the class path; returns its output after checking that it ended with 0.
	 */
	static String runProbe(Path userData, String cpFront, String... mainAndArgs) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				cpFront + System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(mainAndArgs));
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.environment().put("XDG_DATA_HOME", userData.toString());
		File log = File.createTempFile("probe", ".log");
		pb.redirectErrorStream(true);
		pb.redirectOutput(log);
		Process p = pb.start();
		boolean ended = p.waitFor(180, TimeUnit.SECONDS);
		if (!ended) {
			p.destroyForcibly();
		}
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		log.delete();
		assertTrue(ended, text);
		assertEquals(0, p.exitValue(), text);
		return text;
	}

	/** What the program stored in the database of that user folder: the column's value in the row of that id. */
	static String stored(Path userData, String column, String table, String idColumn, int id) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + userData.resolve("videoeditor/videoeditor.db"));
				PreparedStatement ps = c.prepareStatement("SELECT " + column + " FROM " + table + " WHERE " + idColumn + " = ?")) {
			ps.setInt(1, id);
			return ps.executeQuery().getString(1);
		}
	}

	@Test
	void startsShowsTheMainWindowAndQuitsSavingTheStartCount() throws Exception {
		String out = runProbe(userData, "", Probe.class.getName());
		assertTrue(out.contains("TOOLBAR=ToolbarAshEcg"), out);
		assertTrue(out.contains("BADGE=DEMO"), out);
		assertTrue(out.contains("LISTS=1"), out);
		assertEquals("1", stored(userData, OptDbC.C_AO_VALUE, OptDbC.T_APPOPTIONS_AO, OptDbC.C_AO_ID, 570));

		runProbe(userData, "", Probe.class.getName());
		assertEquals("2", stored(userData, OptDbC.C_AO_VALUE, OptDbC.T_APPOPTIONS_AO, OptDbC.C_AO_ID, 570));
	}
}
