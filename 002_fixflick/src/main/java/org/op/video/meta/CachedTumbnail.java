package org.op.video.meta;

import org.opencv.core.Mat;
import org.opencv.core.Size;

/** A thumbnail read from the meta cache and its type ("image" or "video"). */
public class CachedTumbnail {

	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_VIDEO = "video";

	private final Mat thumb;
	private final String type;

	/** origSize is not kept. */
	public CachedTumbnail(Mat thumb, Size origSize, String type) {
		this.thumb = thumb;
		this.type = type;
	}

	public Mat getThumb() {
		return thumb;
	}

	public String getType() {
		return type;
	}

	public boolean isImage() {
		return TYPE_IMAGE.equals(type);
	}
}
