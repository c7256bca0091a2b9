/*
 * Returns a new codec object on every call, with one static factory for each HTML5 output format:
 * H.264 in MP4, Ogg and WebM.
 */
package org.op.video.html5;

import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.OutputCodec;

/** New instances of the three HTML5 video codecs. */
public class Html5CodecBuilder {

	public static OutputCodec getMp4() {
		return new CodecH264Mp4();
	}

	public static OutputCodec getOgg() {
		return new CodecOgg();
	}

	public static OutputCodec getWebM() {
		return new CodecWebm();
	}
}
