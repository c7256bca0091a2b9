package org.op.tools.files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.op.tools.logging.Logger;

/** File name, folder and text file helpers; also hands out temp files and deletes them at the end. */
public class FileTools {
	private static final List<File> TEMP_FILES = new ArrayList<File>();
	private static long tempCounter = 0;

	/** The name with extension ("c.mp4" for "/a/b/c.mp4"). */
	public static String getFileName(String path) {
		return path == null ? "" : new File(path).getName();
	}

	/** The parent folder with a trailing separator ("/a/b/" for "/a/b/c.mp4"), "" if there is none. */
	public static String getPath(String path) {
		if (path == null) {
			return "";
		}
		String parent = new File(path).getParent();
		if (parent == null) {
			return "";
		}
		return parent.endsWith(File.separator) ? parent : parent + File.separator;
	}

	/** The extension without the dot ("mp4"), "" if there is none. */
	public static String getExtension(String name) {
		String n = getFileName(name);
		int idx = n.lastIndexOf('.');
		return idx <= 0 ? "" : n.substring(idx + 1);
	}

	/** The path with its extension replaced; newExt may be given with or without the dot. */
	public static String replaceExtension(String file, String newExt) {
		String ext = newExt == null ? "" : (newExt.startsWith(".") ? newExt.substring(1) : newExt);
		String cur = getExtension(file);
		String base = cur.isEmpty() ? file : file.substring(0, file.length() - cur.length() - 1);
		return ext.isEmpty() ? base : base + "." + ext;
	}

	/** True for an existing folder this program may write into. */
	public static boolean canWriteToFolder(String dir) {
		if (dir == null || dir.isEmpty()) {
			return false;
		}
		File f = new File(dir);
		return f.isDirectory() && Files.isWritable(f.toPath());
	}

	/** The path itself if no such file exists, else the first free "name_N.ext" beside it. */
	public static String makeSureDoesNotExist(String path) {
		if (!new File(path).exists()) {
			return path;
		}
		String ext = getExtension(path);
		String base = ext.isEmpty() ? path : path.substring(0, path.length() - ext.length() - 1);
		String dotExt = ext.isEmpty() ? "" : "." + ext;
		for (int i = 1;; i++) {
			String p = base + "_" + i + dotExt;
			if (!new File(p).exists()) {
				return p;
			}
		}
	}

	/** The files, with every folder replaced by the files inside it (recursively, by name). */
	public static List<File> getAllFiles(List<File> files) {
		List<File> res = new ArrayList<File>();
		for (File f : files) {
			addAll(f, res);
		}
		return res;
	}

	private static void addAll(File f, List<File> res) {
		if (f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				List<File> list = new ArrayList<File>(Arrays.asList(children));
				sortByName(list);
				for (File c : list) {
					addAll(c, res);
				}
			}
		} else {
			res.add(f);
		}
	}

	public static void sortByName(List<File> files) {
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				int c = a.getName().compareToIgnoreCase(b.getName());
				return c != 0 ? c : a.getPath().compareTo(b.getPath());
			}
		});
	}

	public static String readFileAsString(String path) {
		return readFileToString(new File(path));
	}

	/** The UTF-8 text of the file; throws a RuntimeException if it cannot be read. */
	public static String readFileToString(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			throw new RuntimeException("cannot read " + file, ex);
		}
	}

	public static void saveStringToFile(File file, String text) {
		writeStringToFile(file, text);
	}

	/** Writes the text as UTF-8; throws a RuntimeException if it cannot be written. */
	public static void writeStringToFile(File file, String text) {
		try {
			Files.write(file.toPath(), (text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
		} catch (Exception ex) {
			throw new RuntimeException("cannot write " + file, ex);
		}
	}

	/**
	 * A new, not yet existing file under the temp folder's sub folder appFolder, with the extension
	 * given (with or without the dot). The file is not created; deleteTempFiles removes it.
	 */
	public static File createTempFile(String appFolder, String ext) {
		File dir = new File(System.getProperty("java.io.tmpdir"), appFolder == null ? "" : appFolder);
		dir.mkdirs();
		String e = ext == null ? "" : (ext.startsWith(".") ? ext : "." + ext);
		synchronized (TEMP_FILES) {
			File f;
			do {
				f = new File(dir, "tmp_" + System.currentTimeMillis() + "_" + (tempCounter++) + e);
			} while (f.exists());
			TEMP_FILES.add(f);
			return f;
		}
	}

	/** Deletes every file handed out by createTempFile. */
	public static void deleteTempFiles() {
		synchronized (TEMP_FILES) {
			for (File f : TEMP_FILES) {
				if (f.exists() && !f.delete()) {
					Logger.getLogger().log("temp file not deleted: " + f);
				}
			}
			TEMP_FILES.clear();
		}
	}
}
