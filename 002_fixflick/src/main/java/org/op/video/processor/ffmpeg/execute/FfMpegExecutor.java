package org.op.video.processor.ffmpeg.execute;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.op.tools.threading.ProcessTools;

/** Finds ffmpeg/ffprobe, starts their processes and keeps track of them so they can all be ended. */
public class FfMpegExecutor {

	private static final List<Process> PROCESSES = new ArrayList<Process>();
	private static String ffmpegPath = null;
	private static String ffprobePath = null;

	public FfMpegExecutor() {
	}

	/** True when ffmpeg and ffprobe can be run. */
	public boolean isFfMpegInstalled() {
		try {
			return runForExit(Arrays.asList(getFfmpegPath(), "-version")) == 0
					&& runForExit(Arrays.asList(getFfprobePath(), "-version")) == 0;
		} catch (Exception ex) {
			return false;
		}
	}

	public static synchronized String getFfmpegPath() {
		if (ffmpegPath == null) {
			ffmpegPath = find("ffmpeg");
		}
		return ffmpegPath;
	}

	public static synchronized String getFfprobePath() {
		if (ffprobePath == null) {
			ffprobePath = find("ffprobe");
		}
		return ffprobePath;
	}

	/** The command: the ffmpeg path followed by the arguments. */
	public static List<String> ffmpeg(String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(getFfmpegPath());
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	/** The command: the ffprobe path followed by the arguments. */
	public static List<String> ffprobe(String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add(getFfprobePath());
		cmd.addAll(Arrays.asList(args));
		return cmd;
	}

	/**
	 * Starts the command with stdin and stdout as pipes; stderr goes to stderrFile (appended), or is dropped
	 * when it is null. The process is tracked until destroy() or destroyAll().
	 */
	public static Process start(List<String> cmd, File stderrFile) {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		if (stderrFile == null) {
			pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		} else {
			pb.redirectError(ProcessBuilder.Redirect.appendTo(stderrFile));
		}
		try {
			Process p = pb.start();
			track(p);
			return p;
		} catch (Exception ex) {
			throw new RuntimeException("Cannot start " + cmd.get(0) + ": " + ex.getMessage(), ex);
		}
	}

	/** Runs the command to its end and returns its stdout (stderr is dropped); exit code in exitCode[0] if given. */
	public static String run(List<String> cmd, int[] exitCode) {
		Process p = start(cmd, null);
		try {
			p.getOutputStream().close();
			String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
			int rc = p.waitFor();
			if (exitCode != null && exitCode.length > 0) {
				exitCode[0] = rc;
			}
			return out;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(ex);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		} finally {
			destroy(p);
		}
	}

	/** Ends the process (if still running) and stops tracking it. */
	public static void destroy(Process p) {
		if (p == null) {
			return;
		}
		synchronized (PROCESSES) {
			PROCESSES.remove(p);
		}
		if (p.isAlive()) {
			p.destroyForcibly();
		}
		ProcessTools.unregister(p);
	}

	/** Ends every process started here. */
	public static void destroyAll() {
		List<Process> copy;
		synchronized (PROCESSES) {
			copy = new ArrayList<Process>(PROCESSES);
		}
		for (Process p : copy) {
			destroy(p);
		}
	}

	private static void track(Process p) {
		List<Process> ended = new ArrayList<Process>();
		synchronized (PROCESSES) {
			for (Process q : PROCESSES) {
				if (!q.isAlive()) {
					ended.add(q);
				}
			}
			PROCESSES.removeAll(ended);
			PROCESSES.add(p);
		}
		for (Process q : ended) {
			ProcessTools.unregister(q);
		}
		ProcessTools.register(p);
	}

	private static int runForExit(List<String> cmd) {
		int[] rc = new int[] { -1 };
		run(cmd, rc);
		return rc[0];
	}

	private static byte[] readAll(InputStream is) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		int n;
		while ((n = is.read(buf)) > 0) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	private static String find(String name) {
		boolean win = System.getProperty("os.name", "").toLowerCase().contains("win");
		String exe = win ? name + ".exe" : name;
		String prop = System.getProperty(name + ".path");
		if (prop != null && new File(prop).canExecute()) {
			return prop;
		}
		List<String> dirs = new ArrayList<String>();
		try {
			File jar = new File(FfMpegExecutor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			File base = jar.isFile() ? jar.getParentFile() : jar;
			dirs.add(new File(base, "ffmpeg").getAbsolutePath());
		} catch (Exception ex) {
			// no code source location
		}
		String path = System.getenv("PATH");
		if (path != null) {
			dirs.addAll(Arrays.asList(path.split(File.pathSeparator)));
		}
		dirs.addAll(Arrays.asList("/usr/bin", "/usr/local/bin", "/opt/homebrew/bin", "/opt/local/bin"));
		for (String d : dirs) {
			File f = new File(d, exe);
			if (f.isFile() && f.canExecute()) {
				return f.getAbsolutePath();
			}
		}
		return exe;
	}
}
