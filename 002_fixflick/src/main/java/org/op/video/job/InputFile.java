package org.op.video.job;

import java.io.File;

import org.op.opencv.profile.Camera;

/** The source file of a job: its path, size, kind and the camera named in its metadata. */
public class InputFile {

	private final String fileName;
	private final String readFileName;
	private final long fileSize;
	private boolean isImage;
	private Camera camera;

	/** path may be "" for a job without a file. */
	public InputFile(String path, boolean isImage) {
		if (path == null || path.length() == 0) {
			this.fileName = "";
			this.readFileName = "";
			this.fileSize = 0;
		} else {
			File f = new File(path);
			this.fileName = f.getAbsolutePath();
			this.readFileName = path;
			this.fileSize = f.length();
		}
		this.isImage = isImage;
	}

	private InputFile(InputFile src) {
		this.fileName = src.fileName;
		this.readFileName = src.readFileName;
		this.fileSize = src.fileSize;
		this.isImage = src.isImage;
		this.camera = src.camera;
	}

	public InputFile copy() {
		return new InputFile(this);
	}

	/** The absolute path ("" without a file). */
	public String getFileName() {
		return fileName;
	}

	/** The path as it was opened. */
	public String getReadFileName() {
		return readFileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public boolean isImage() {
		return isImage;
	}

	public void setIsImage(boolean b) {
		isImage = b;
	}

	/** The camera found in the file's metadata, or null. */
	public Camera getCamera() {
		return camera;
	}

	public void setCamera(Camera c) {
		camera = c;
	}
}
