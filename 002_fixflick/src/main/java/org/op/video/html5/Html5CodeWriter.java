/*
 * Builds a static HTML page with a video element listing the exported files as sources, with
 * optional size, playback attributes and poster, and writes it as UTF-8 next to the export. The
 * poster is a frame fetched through VideoPlayerFrameSaver, scaled to the output size and saved as
 * JPG. File names are taken from the output file's base name plus each codec's extension.
 */
package org.op.video.html5;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** Writes an HTML page with a video element for the files an HTML5 export wrote (and optionally a poster JPG). */
public class Html5CodeWriter {

	/** Writes NAME.html (and NAME_poster.jpg) next to the exported files; returns the HTML file. */
	public File writeHtml(Job job, Html5Options opts) {
		OutputSettings os = job.getOutputSettings();
		// The file actually written is preferred; the configured output name is the fallback.
		String written = os.getWrittenOutputFile();
		if (written == null) {
			written = os.getOutputFile(false);
		}
		File first = new File(written);
		String name = first.getName();
		int dot = name.lastIndexOf('.');
		// E.g. clip.mp4 gives clip; a name whose only dot is the first character keeps its whole
		// name.
		String base = dot > 0 ? name.substring(0, dot) : name;
		File dir = first.getAbsoluteFile().getParentFile();

		List<String[]> sources = new ArrayList<String[]>();
		// A multi-codec export lists all its codecs; otherwise the single output codec is used.
		List<OutputCodec> codecs = new ArrayList<OutputCodec>(os.getOutCodecs());
		if (codecs.isEmpty() && os.getOutCodec() != null) {
			codecs.add(os.getOutCodec());
		}
		for (OutputCodec c : codecs) {
			String ext = c.getFileExtension();
			ext = ext.startsWith(".") ? ext.substring(1) : ext;
			File f = new File(dir, base + "." + ext);
			// Files that do not exist are skipped, except when there is only one codec, which is
			// always listed.
			if (f.exists() || codecs.size() == 1) {
				sources.add(new String[] { f.getName(), mimeType(ext) });
			}
		}

		// Sizes from the options override the output size; if either ends up 0 the width and
		// height attributes are left out.
		int w = opts.getWidth() > 0 ? opts.getWidth() : os.getOutWidth();
		int h = opts.getHeight() > 0 ? opts.getHeight() : os.getOutHeight();
		String poster = null;
		if (opts.getPoster() != null) {
			File pf = new File(dir, base + "_poster.jpg");
			if (writePoster(job, parseFrame(opts.getPoster()), pf)) {
				poster = pf.getName();
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>").append(StringTools.escapeXml(base))
				.append("</title>\n</head>\n<body>\n<video");
		if (w > 0 && h > 0) {
			sb.append(" width=\"").append(w).append("\" height=\"").append(h).append("\"");
		}
		if (opts.isControls()) {
			sb.append(" controls");
		}
		if (opts.isAutoplay()) {
			sb.append(" autoplay");
		}
		// preload is always written, as auto or none.
		sb.append(" preload=\"").append(opts.isPreload() ? "auto" : "none").append("\"");
		if (opts.isLoop()) {
			sb.append(" loop");
		}
		if (opts.isMuted()) {
			sb.append(" muted");
		}
		if (poster != null) {
			sb.append(" poster=\"").append(StringTools.escapeXml(poster)).append("\"");
		}
		sb.append(">\n");
		for (String[] s : sources) {
			// File names are escaped for the attribute; the MIME type comes from mimeType.
			sb.append("  <source src=\"").append(StringTools.escapeXml(s[0])).append("\" type=\"").append(s[1]).append("\">\n");
		}
		sb.append("</video>\n</body>\n</html>\n");
		File html = new File(dir, base + ".html");
		try {
			Files.write(html.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			// A failed write surfaces as an unchecked exception.
			throw new RuntimeException(ex);
		}
		return html;
	}

	private boolean writePoster(Job job, int frame, File dest) {
		OutputSettings os = job.getOutputSettings();
		// An empty frame, or a failed write below, returns false and the page is written without a
		// poster.
		Mat out = new VideoPlayerFrameSaver().getFrame(job, frame, true);
		if (CvTools.isEmpty(out)) {
			return false;
		}
		if (os.getOutWidth() > 0 && os.getOutHeight() > 0) {
			Mat r = CvTools.resize(out, new Size(os.getOutWidth(), os.getOutHeight()));
			out.release();
			out = r;
		}
		byte[] jpg = CvTools.getBytes(out, ".jpg");
		out.release();
		try {
			Files.write(dest.toPath(), jpg);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	private static int parseFrame(String poster) {
		// Keeps only the digits of the option, e.g. "frame 120" gives 120; no digits, or too many
		// to fit an int, give frame 0.
		String digits = poster.replaceAll("[^0-9]", "");
		try {
			return digits.isEmpty() ? 0 : Integer.parseInt(digits);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static String mimeType(String ext) {
		String e = ext.toLowerCase();
		if (e.equals("webm")) {
			return "video/webm";
		}
		if (e.equals("ogg") || e.equals("ogv")) {
			return "video/ogg";
		}
		// Every extension other than webm, ogg or ogv is labelled video/mp4.
		return "video/mp4";
	}
}
