package org.op.video.meta;

import org.opencv.core.Mat;
import org.opencv.core.Size;

/** A thumbnail read from the meta cache, with the size of the original and its type ("image" or "video"). */
public class CachedTumbnail {

	public static final String TYPE_IMAGE = "image";
	public static final String TYPE_VIDEO = "video";

	private final Mat thumb;
	private final Size origSize;
	private final String type;

	public CachedTumbnail(Mat thumb, Size origSize, String type) {
		this.thumb = thumb;
		this.origSize = origSize;
		this.type = type;
	}

	public Mat getThumb() {
		return thumb;
	}

	public Size getOrigSize() {
		return origSize;
	}

	public String getType() {
		return type;
	}

	public boolean isImage() {
		return TYPE_IMAGE.equals(type);
	}
}
