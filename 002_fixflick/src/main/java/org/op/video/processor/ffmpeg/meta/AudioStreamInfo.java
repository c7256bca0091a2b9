package org.op.video.processor.ffmpeg.meta;

/** The audio stream of a media file, as ffprobe reports it. */
public class AudioStreamInfo {

	private final String codecName;
	private final String codecLongName;
	private final boolean decodable;

	public AudioStreamInfo(String codecName, String codecLongName, boolean decodable) {
		this.codecName = codecName;
		this.codecLongName = codecLongName;
		this.decodable = decodable;
	}

	/** The codec's long name, e.g. "AAC (Advanced Audio Coding)", or null. */
	public String getDecoder() {
		return codecLongName;
	}

	/** The codec name, e.g. "aac", or null. */
	public String getDecoderFormat() {
		return codecName;
	}

	/** True when the installed ffmpeg can decode the codec. */
	public boolean isDecodable() {
		return decodable;
	}
}
