package org.op.video.processor.ffmpeg.meta;

/** The video stream of a media file, as ffprobe reports it. */
public class VideoStreamInfo {

	private final int index;
	private final String codecName;
	private final int width;
	private final int height;
	private final int rotation;
	private final double frameRate;
	private final long nbFrames;
	private final double durationS;
	private final String fieldOrder;

	public VideoStreamInfo(int index, String codecName, int width, int height, int rotation, double frameRate, long nbFrames,
			double durationS, String fieldOrder) {
		this.index = index;
		this.codecName = codecName;
		this.width = width;
		this.height = height;
		this.rotation = ((rotation % 360) + 360) % 360;
		this.frameRate = frameRate;
		this.nbFrames = nbFrames;
		this.durationS = durationS;
		this.fieldOrder = fieldOrder;
	}

	public int getIndex() {
		return index;
	}

	public String getCodecName() {
		return codecName;
	}

	/** Coded width, before the container rotation. */
	public int getWidth() {
		return width;
	}

	/** The container rotation is 90 or 270 degrees. */
	public boolean isRotated90() {
		return rotation == 90 || rotation == 270;
	}

	/** Width of the frames as shown (and as ffmpeg decodes them, autorotated). */
	public int getDisplayWidth() {
		return isRotated90() ? height : width;
	}

	public int getDisplayHeight() {
		return isRotated90() ? width : height;
	}

	public double getFrameRate() {
		return frameRate;
	}

	/** The container's frame count, else duration x frame rate. */
	public int getFramesCount() {
		if (nbFrames > 0) {
			return (int) nbFrames;
		}
		return (int) Math.max(0, Math.round(durationS * frameRate));
	}

	public boolean isInterlaced() {
		return fieldOrder != null && (fieldOrder.equals("tt") || fieldOrder.equals("bb") || fieldOrder.equals("tb")
				|| fieldOrder.equals("bt"));
	}
}
