/*
 * Classifies a file name by its extension: images by the list CvTools reports as loadable, videos
 * by EXT_VIDEO.
 */
package org.op.video.meta;

import java.util.Locale;

import org.op.opencv.CvTools;

/** File name extensions (without dots) of the video, audio and image files the program opens. */
public class FileTypes {

	public static final String[] EXT_VIDEO = { "mp4", "mov", "m4v", "avi", "mkv", "mts", "m2ts", "ts", "mpg", "mpeg",
			"wmv", "webm", "3gp", "flv", "ogv", "mxf", "dv", "vob" };

	public static final String[] EXT_AUDIO = { "mp3", "wav", "m4a", "aac", "ogg", "oga", "opus", "flac", "wma", "aif",
			"aiff" };

	public static boolean isImage(String fileName) {
		return hasExtension(fileName, CvTools.getSupportedImageExtensionsArr());
	}

	public static boolean isVideo(String fileName) {
		return hasExtension(fileName, EXT_VIDEO);
	}

	private static boolean hasExtension(String fileName, String[] exts) {
		if (fileName == null) {
			return false;
		}
		int dot = fileName.lastIndexOf('.');
		// A name with no dot, or one ending in a dot such as "clip.", has no extension and never
		// matches.
		if (dot < 0 || dot == fileName.length() - 1) {
			return false;
		}
		// Lower-cased with Locale.ROOT, so "CLIP.MP4" matches "mp4" in any locale; the lists must
		// therefore hold lower-case entries.
		String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
		for (String e : exts) {
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}
}
