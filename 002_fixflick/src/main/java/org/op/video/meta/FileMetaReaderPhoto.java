/*
 * Loads a photo and derives its FileMeta and thumbnail from that one decoded Mat, with only the
 * camera name read from the file's EXIF data. readExif walks the JPEG segments up to the first
 * EXIF block; parseTiff takes the byte order from its TIFF header and has parseIfd read IFD0 and
 * then, when IFD0 points to one, the Exif sub-IFD. u16 and u32 assemble integers in that byte
 * order. Failures never throw out of readExif; it returns whatever it collected, possibly an empty
 * map.
 */
package org.op.video.meta;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.op.opencv.CvTools;
import org.op.tools.files.FileTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** Reads the metadata (size, EXIF camera and orientation) and a thumbnail of a photo. */
public class FileMetaReaderPhoto {

	/** When true, thumbnails are read and cached with alpha (BGRA, PNG). */
	public static boolean FORCE_LOAD_BGRA_THUMBNAIL = false;

	/**
	 * Bounds both width and height of a thumbnail.
	 */
	public static final int THUMBNAIL_MAX_SIZE = 320;

	public static final String EXIF_MAKE = "Make";
	public static final String EXIF_MODEL = "Model";
	public static final String EXIF_ORIENTATION = "Orientation";
	public static final String EXIF_DATETIME = "DateTimeOriginal";
	public static final String EXIF_LENS = "LensModel";

	/** Loads the photo (BGRA when FORCE_LOAD_BGRA_THUMBNAIL, else BGR); an empty Mat when it cannot be read. */
	public Mat load(String path) {
		if (FORCE_LOAD_BGRA_THUMBNAIL) {
			return CvTools.loadImageBgra(path);
		}
		return CvTools.loadImage(path);
	}

	public FileMeta readMeta(String path, Mat loaded) {
		// Width and height come from the decoded pixels, not from EXIF tags.
		FileMeta m = FileMeta.forImage(loaded.width(), loaded.height(), FileTools.getExtension(path));
		HashMap<String, Object> exif = readExif(path);
		Object model = exif.get(EXIF_MODEL);
		if (model != null) {
			Object make = exif.get(EXIF_MAKE);
			String mo = model.toString();
			// The make is prefixed only when the model does not already start with it
			// (case-sensitive): make "Maker" with model "Z1" gives "Maker Z1", with model "Maker
			// Z1" it stays "Maker Z1".
			m.setCameraModel(make != null && !mo.startsWith(make.toString()) ? make + " " + mo : mo);
		}
		return m;
	}

	/** A copy of loaded fitted into THUMBNAIL_MAX_SIZE. */
	public Mat createThumbnail(Mat loaded) {
		Size s = CvTools.fitIn(loaded.width(), loaded.height(), THUMBNAIL_MAX_SIZE, THUMBNAIL_MAX_SIZE);
		// When the fitted width is not below the original, no resize is done, but a clone is still
		// returned so the caller always owns a separate Mat.
		if (s.width >= loaded.width()) {
			return loaded.clone();
		}
		return CvTools.resize(loaded, s);
	}

	/** The EXIF values Make, Model, Orientation (Integer), DateTimeOriginal and LensModel found in a JPEG. */
	public static HashMap<String, Object> readExif(String path) {
		HashMap<String, Object> out = new HashMap<String, Object>();
		File f = new File(path);
		// Missing paths and directories give an empty map, never null.
		if (!f.isFile()) {
			return out;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(f);
			DataInputStream in = new DataInputStream(is);
			// The file must start with the JPEG start-of-image marker; other formats yield an
			// empty map.
			if (in.readUnsignedShort() != 0xFFD8) {
				return out;
			}
			while (true) {
				int marker = in.readUnsignedShort();
				// Stops at anything that is not a marker, at start of scan or at end of image,
				// since EXIF sits in the header segments before the image data.
				if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
					return out;
				}
				// A segment's length field counts its own two bytes.
				int len = in.readUnsignedShort() - 2;
				byte[] seg = new byte[len];
				in.readFully(seg);
				// Only the first APP1 segment beginning with "Exif" is parsed; the TIFF header
				// starts 6 bytes in, after "Exif" and two padding bytes, and all TIFF offsets are
				// relative to it.
				if (marker == 0xFFE1 && len > 14 && new String(seg, 0, 4, StandardCharsets.ISO_8859_1).equals("Exif")) {
					parseTiff(seg, 6, out);
					return out;
				}
			}
		} catch (Exception ex) {
			// Covers truncated files and a length field below 2; entries already put into out are
			// kept.
			return out;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					// nothing to do
				}
			}
		}
	}

	private static void parseTiff(byte[] b, int base, HashMap<String, Object> out) {
		// "II" marks little-endian TIFF data; anything else is read as big-endian.
		boolean le = b[base] == 'I';
		// Bytes 4 to 7 of the TIFF header hold IFD0's offset from the header start.
		int ifd0 = u32(b, base + 4, le);
		int exifIfd = parseIfd(b, base, base + ifd0, le, out);
		// Only IFD0 and the one Exif sub-IFD are read; IFD0's link to a following IFD is not
		// followed.
		if (exifIfd > 0) {
			parseIfd(b, base, base + exifIfd, le, out);
		}
	}

	/** Reads the known tags of one IFD; returns the Exif sub-IFD offset if this IFD points to one. */
	private static int parseIfd(byte[] b, int base, int pos, boolean le, HashMap<String, Object> out) {
		int exifIfd = 0;
		// Bounds checks let offsets beyond the segment end the read instead of throwing; each IFD
		// is a 2-byte count followed by 12-byte entries.
		if (pos + 2 > b.length) {
			return 0;
		}
		int n = u16(b, pos, le);
		for (int i = 0; i < n; i++) {
			int e = pos + 2 + i * 12;
			if (e + 12 > b.length) {
				break;
			}
			int tag = u16(b, e, le);
			int type = u16(b, e + 2, le);
			int count = u32(b, e + 4, le);
			if (tag == 0x8769) {
				exifIfd = u32(b, e + 8, le);
			} else if (tag == 0x0112 && type == 3) {
				out.put(EXIF_ORIENTATION, u16(b, e + 8, le));
			} else if (type == 2 && (tag == 0x010F || tag == 0x0110 || tag == 0x9003 || tag == 0xA434)) {
				// Type 2 is ASCII; strings of up to 4 bytes sit inside the entry, longer ones at
				// an offset from the TIFF header, e.g. a 20-byte model at base plus the stored
				// offset.
				int off = count <= 4 ? e + 8 : base + u32(b, e + 8, le);
				// u32 turns offsets of 2^31 and above into negative ints, so those and strings
				// running past the segment are skipped.
				if (off < 0 || off + count > b.length) {
					continue;
				}
				// NUL terminators and padding are stripped before trimming.
				String s = new String(b, off, count, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
				String key = tag == 0x010F ? EXIF_MAKE : tag == 0x0110 ? EXIF_MODEL : tag == 0x9003 ? EXIF_DATETIME
						: EXIF_LENS;
				out.put(key, s);
			}
		}
		return exifIfd;
	}

	private static int u16(byte[] b, int p, boolean le) {
		int a = b[p] & 0xff;
		int c = b[p + 1] & 0xff;
		// Little-endian bytes 0x34 0x12 give 0x1234; big-endian gives 0x3412.
		return le ? (c << 8) | a : (a << 8) | c;
	}

	private static int u32(byte[] b, int p, boolean le) {
		int a = u16(b, p, le);
		int c = u16(b, p + 2, le);
		// The high half is shifted into the sign bit, so values of 2^31 or more come back
		// negative.
		return le ? (c << 16) | a : (a << 16) | c;
	}
}
