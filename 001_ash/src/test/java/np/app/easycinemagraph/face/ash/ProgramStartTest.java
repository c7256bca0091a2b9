package np.app.easycinemagraph.face.ash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.db.OptDbC;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;

/**
 * Starts the program as its main class does, in a process of its own (quitting halts the JVM),
 * looks at the main window, closes it by its close button, and starts it again.
 */
class ProgramStartTest {

	@TempDir
	Path userData;

	/** Runs in the child process: starts the program and reports what its main window shows. */
	public static class Probe {
		public static void main(String[] args) {
			Thread watcher = new Thread(new Runnable() {
				@Override
				public void run() {
					while (FxApp.getApp() == null || FxApp.getApp().getMainStage() == null || !FxApp.getApp().getMainStage().isShowing()) {
						sleep(200);
					}
					sleep(3000);
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							Stage stage = FxApp.getApp().getMainStage();
							Scene scene = stage.getScene();
							System.out.println("TOOLBAR=" + ((RootScene) scene).getToolbar().getClass().getSimpleName());
							for (Node n : scene.getRoot().lookupAll(".lblappverdemo")) {
								System.out.println("BADGE=" + ((Labeled) n).getText());
							}
							System.out.println("LISTS=" + scene.getRoot().lookupAll(".list-view").size());
							((Button) scene.lookup("#fxBtnClose")).fire();
						}
					});
				}
			});
			watcher.setDaemon(true);
			watcher.start();
			AppEcMain.main(args);
		}

		private static void sleep(int ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
			}
		}
	}

	private String start() throws Exception {
		return runProbe(userData, "", Probe.class.getName());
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

	private int startCount() throws Exception {
		File db = userData.resolve("videoeditor/videoeditor.db").toFile();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			ResultSet rs = c.createStatement().executeQuery(
					"SELECT " + OptDbC.C_AO_VALUE + " FROM " + OptDbC.T_APPOPTIONS_AO + " WHERE " + OptDbC.C_AO_ID + " = 570");
			return Integer.parseInt(rs.getString(1));
		}
	}

	@Test
	void startsShowsTheMainWindowAndQuitsSavingTheStartCount() throws Exception {
		String out = start();
		assertTrue(out.contains("TOOLBAR=ToolbarAshEcg"), out);
		assertTrue(out.contains("BADGE=DEMO"), out);
		assertTrue(out.contains("LISTS=1"), out);
		assertEquals(1, startCount());

		start();
		assertEquals(2, startCount());
	}
}
