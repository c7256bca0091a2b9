package org.op.video.processor.ffmpeg.meta;

/** The audio stream of a media file, as ffprobe reports it. */
public class AudioStreamInfo {

	private final int index;
	private final String codecName;
	private final String codecLongName;
	private final int sampleRate;
	private final int channels;
	private final double durationS;
	private final boolean decodable;

	public AudioStreamInfo(int index, String codecName, String codecLongName, int sampleRate, int channels,
			double durationS, boolean decodable) {
		this.index = index;
		this.codecName = codecName;
		this.codecLongName = codecLongName;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.durationS = durationS;
		this.decodable = decodable;
	}

	public int getIndex() {
		return index;
	}

	/** The codec's long name, e.g. "AAC (Advanced Audio Coding)", or null. */
	public String getDecoder() {
		return codecLongName;
	}

	/** The codec name, e.g. "aac", or null. */
	public String getDecoderFormat() {
		return codecName;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	public double getDurationS() {
		return durationS;
	}

	/** True when the installed ffmpeg can decode the codec. */
	public boolean isDecodable() {
		return decodable;
	}
}
