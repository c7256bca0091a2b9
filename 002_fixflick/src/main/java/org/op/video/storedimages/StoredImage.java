package org.op.video.storedimages;

import org.opencv.core.Mat;

/** An image kept in the database (e.g. a watermark): id, name, type and the BGRA Mat. */
public class StoredImage {

	public static final int TYPE_WATERMARK = 1;

	private int id;
	private String name;
	private int type;
	private Mat img;
	private boolean saved;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Mat getImg() {
		return img;
	}

	public void setImg(Mat img) {
		this.img = img;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}
}
