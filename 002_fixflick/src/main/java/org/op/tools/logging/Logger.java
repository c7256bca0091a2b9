package org.op.tools.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The program's log: kept in memory from the first call and written to a file once its folder is known. */
public class Logger {
	private static final Logger INSTANCE = new Logger();
	private static final int MAX_KEPT = 1000000;
	public static final String LOG_FILE_NAME = "log.txt";

	private final StringBuilder text = new StringBuilder();
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	private Writer fileWriter;

	private Logger() {
	}

	public static Logger getLogger() {
		return INSTANCE;
	}

	/** Starts writing to LOG_FILE_NAME in the given folder; what was logged so far is written first. */
	public synchronized void setLogFolder(String folder) {
		closeFile();
		try {
			File dir = new File(folder);
			dir.mkdirs();
			fileWriter = new OutputStreamWriter(new FileOutputStream(new File(dir, LOG_FILE_NAME)), StandardCharsets.UTF_8);
			fileWriter.write(text.toString());
			fileWriter.flush();
		} catch (Exception ex) {
			fileWriter = null;
			System.err.println("Log file not writable in " + folder + ": " + ex);
		}
	}

	public synchronized void log(String msg) {
		String line = timeFormat.format(new Date()) + " " + msg + "\n";
		System.out.print(line);
		text.append(line);
		if (text.length() > MAX_KEPT) {
			text.delete(0, text.length() - MAX_KEPT / 2);
		}
		if (fileWriter != null) {
			try {
				fileWriter.write(line);
				fileWriter.flush();
			} catch (Exception ex) {
				fileWriter = null;
			}
		}
	}

	public void log(Throwable t) {
		StringWriter sw = new StringWriter();
		if (t == null) {
			sw.write("null throwable");
		} else {
			t.printStackTrace(new PrintWriter(sw));
		}
		log(sw.toString());
	}

	/** Logs a numbered step of a longer sequence, such as the shut-down. */
	public void logStep(String step, int number) {
		log("step " + number + ": " + step);
	}

	public synchronized String getFullMessage() {
		return text.toString();
	}

	/** Flushes and closes the log file; later messages stay in memory only. */
	public synchronized void finish() {
		closeFile();
	}

	private void closeFile() {
		if (fileWriter != null) {
			try {
				fileWriter.close();
			} catch (Exception ex) {
			}
			fileWriter = null;
		}
	}
}
