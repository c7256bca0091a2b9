package org.op.video.meta;

import org.op.opencv.CvTools;
import org.op.tools.files.FileTools;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.processor.ffmpeg.meta.MediaFileAnalysis;
import org.op.video.processor.ffmpeg.meta.VideoStreamInfo;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** Reads the metadata and a thumbnail of a video file through ffprobe/ffmpeg. */
public class FileMetaReader {

	/** False when the program opens photos only. */
	public static boolean ALLOWVIDEO = true;

	public static final int THUMBNAIL_MAX_SIZE = 320;

	/** The probe of the file; null when it is no video. */
	public MediaFileAnalysis analyze(String path) {
		MediaFileAnalysis mfa = MediaFileAnalysis.analyze(path);
		if (mfa == null || mfa.getVideo() == null || mfa.getVideo().getWidth() <= 0) {
			return null;
		}
		return mfa;
	}

	public FileMeta readMeta(MediaFileAnalysis mfa) {
		VideoStreamInfo v = mfa.getVideo();
		FileMeta m = FileMeta.forVideo(v.getDisplayWidth(), v.getDisplayHeight(), v.getFrameRate(), mfa.getDuration(),
				v.getCodecName(), mfa.getAudio() == null ? null : mfa.getAudio().getDecoderFormat(),
				FileTools.getExtension(mfa.getFileName()));
		m.setCameraModel(mfa.getCameraModel());
		return m;
	}

	/** The frame at frameIndex, fitted into THUMBNAIL_MAX_SIZE; null when it cannot be decoded. */
	public Mat readThumbnail(MediaFileAnalysis mfa, int frameIndex) {
		VideoStreamInfo v = mfa.getVideo();
		Size s = CvTools.fitIn(v.getDisplayWidth(), v.getDisplayHeight(), THUMBNAIL_MAX_SIZE, THUMBNAIL_MAX_SIZE);
		int w = (int) s.width;
		int h = (int) s.height;
		Mat m = QpVideoFramesReaderBase.readFrame(mfa.getFileName(), v.getFrameRate(), frameIndex, w + w % 2, h + h % 2);
		if (m == null && frameIndex > 0) {
			m = QpVideoFramesReaderBase.readFrame(mfa.getFileName(), v.getFrameRate(), 0, w + w % 2, h + h % 2);
		}
		return m;
	}
}
