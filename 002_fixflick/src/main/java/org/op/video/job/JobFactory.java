/*
 * Builds Job objects from one shared instance, either for a file or as an empty placeholder.
 * getJob checks the path, takes metadata text and thumbnail from the cached reader when one is
 * set, reads from the file only what is missing (an OpenCV load for photos, a stream analysis for
 * videos), and writes back to the cache only what it freshly read. It then fills the job with the
 * camera, one cut section, output defaults and the stored or default settings. The reader, writer
 * and default options are volatile fields that the application sets, and getJob copies each into a
 * local before use.
 */
package org.op.video.job;

import java.io.File;

import org.op.opencv.CvTools;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.video.job.jobparts.JobDefaultOptions;
import org.op.video.meta.CachedTumbnail;
import org.op.video.meta.FileMeta;
import org.op.video.meta.FileMetaReader;
import org.op.video.meta.FileMetaReaderPhoto;
import org.op.video.meta.FileTypes;
import org.op.video.meta.ICachedFileMetaReader;
import org.op.video.meta.ICachedFileMetaWriter;
import org.op.video.processor.ffmpeg.meta.MediaFileAnalysis;
import org.op.video.processor.ffmpeg.meta.VideoStreamInfo;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

/** Creates jobs for files (probing them, using the meta cache) and jobs without a file. */
public class JobFactory {

	private static final JobFactory INSTANCE = new JobFactory();

	/**
	 * Optional; when null, every getJob reads metadata and thumbnail from the file itself.
	 */
	private volatile ICachedFileMetaReader cachedReader;
	/**
	 * Optional; when null, nothing read from files is stored for later opens.
	 */
	private volatile ICachedFileMetaWriter cachedWriter;
	private volatile JobDefaultOptions defaultOptions = new JobDefaultOptions();

	private JobFactory() {
	}

	public static JobFactory getInstance() {
		return INSTANCE;
	}

	public void setFileMetaCachedReader(ICachedFileMetaReader r) {
		cachedReader = r;
	}

	public void setFileMetaCachedWriter(ICachedFileMetaWriter w) {
		cachedWriter = w;
	}

	/** The defaults applied to new jobs without stored settings (a face may register its own). */
	public void setDefaultOptions(JobDefaultOptions o) {
		// A null argument installs fresh defaults, so getJob can always call through
		// defaultOptions.
		defaultOptions = o == null ? new JobDefaultOptions() : o;
	}

	/** A job without file: not an image, no sections, default settings, no persistor. */
	public Job getJobDummy() {
		// An empty path and image=false; nothing is probed or cached.
		return new Job(new InputFile("", false));
	}

	/**
	 * Opens the file as a photo or video job: metadata and thumbnail from the cache or read from
	 * the file, one section over the whole clip, output defaults, then the stored settings (or the
	 * default options when there are none). The persistor is set last, so loading saves nothing.
	 */
	public Job getJob(String path, IJobPersistor persistor) throws JobCreateException {
		File f = new File(path);
		// Existence is checked first so that a missing path and a directory or unreadable file get
		// different messages.
		if (!f.exists()) {
			throw new JobCreateException(path, "file not found");
		}
		if (!f.isFile() || !f.canRead()) {
			throw new JobCreateException(path, "not a readable file");
		}
		boolean image = FileTypes.isImage(path);
		// Videos are refused unless FileMetaReader.ALLOWVIDEO is set; photos always pass this
		// check.
		if (!image && !FileMetaReader.ALLOWVIDEO) {
			throw new JobCreateException(path, "only photos can be opened");
		}
		Job job = new Job(new InputFile(path, image));
		// The volatile reader is read once, so both lookups use the same instance even if the
		// setter runs meanwhile.
		ICachedFileMetaReader cr = cachedReader;
		FileMeta meta = cr == null ? null : FileMeta.fromText(cr.readMetaTxt(job));
		CachedTumbnail ct = cr == null ? null : cr.readMetaThumbnail(job);
		// A cached thumbnail that is empty counts as missing and is recreated.
		Mat thumb = ct == null || CvTools.isEmpty(ct.getThumb()) ? null : ct.getThumb();
		// Only what the cache lacked is written back later; a cache hit is never rewritten.
		boolean writeMeta = meta == null;
		boolean writeThumb = thumb == null;
		try {
			if (image) {
				// The photo is decoded only when something is missing, and both meta and thumbnail
				// come from that one Mat, which is released afterwards.
				if (meta == null || thumb == null) {
					FileMetaReaderPhoto r = new FileMetaReaderPhoto();
					Mat loaded = r.load(path);
					if (CvTools.isEmpty(loaded)) {
						throw new JobCreateException(path, "the image cannot be read");
					}
					if (meta == null) {
						meta = r.readMeta(path, loaded);
					}
					if (thumb == null) {
						thumb = r.createThumbnail(loaded);
					}
					loaded.release();
				}
				// meta is non-null here, either cached or just read.
				job.setOriginalSize(new Size(meta.getWidth(), meta.getHeight()));
				job.setFramesCount(1);
			} else {
				// Videos are always analysed, even when meta is cached, because fps, frame count,
				// rotation and display size come from the stream info.
				FileMetaReader r = new FileMetaReader();
				MediaFileAnalysis mfa = r.analyze(path);
				if (mfa == null) {
					throw new JobCreateException(path, "no video stream found");
				}
				VideoStreamInfo v = mfa.getVideo();
				if (meta == null) {
					meta = r.readMeta(mfa);
				}
				job.setVideoInfo(mfa);
				job.setFps(v.getFrameRate());
				job.setFramesCount(v.getFramesCount());
				job.setVertical(v.isRotated90());
				job.setOriginalSize(new Size(v.getDisplayWidth(), v.getDisplayHeight()));
				if (thumb == null) {
					// The thumbnail comes from one tenth into the clip, using integer division:
					// 3000 frames gives frame 300 and 25 frames gives frame 2.
					thumb = r.readThumbnail(mfa, v.getFramesCount() / 10);
				}
			}
		} catch (JobCreateException e) {
			throw e;
		} catch (RuntimeException e) {
			throw new JobCreateException(path, "cannot read the file: " + e.getMessage(), e);
		}
		// Fallback is a black thumbnail fitted into THUMBNAIL_MAX_SIZE square, with every side at
		// least 1. writeThumb is cleared so this placeholder is never cached and the next open
		// tries the file again.
		if (thumb == null) {
			Size ts = CvTools.fitIn(Math.max(1, job.getOriginalSize().width), Math.max(1, job.getOriginalSize().height), FileMetaReader.THUMBNAIL_MAX_SIZE,
					FileMetaReader.THUMBNAIL_MAX_SIZE);
			thumb = new Mat((int) Math.max(1, ts.height), (int) Math.max(1, ts.width), CvType.CV_8UC3, Scalar.all(0));
			writeThumb = false;
		}
		ICachedFileMetaWriter cw = cachedWriter;
		if (cw != null) {
			if (writeMeta) {
				cw.writeMetaTxt(job, meta.toText());
			}
			if (writeThumb) {
				cw.writeMetaThumbnail(job, thumb);
			}
		}
		job.setMeta(meta);
		// A camera is only looked up when the metadata names a model.
		if (meta.getCameraModel() != null) {
			Camera c = CameraLibrary.getInstance().getCamera(meta.getCameraModel(), "");
			job.getInputFile().setCamera(c);
		}
		job.getCutSections().add(new CutSection(job));
		job.getOutputSettings().reset();
		// Interlacing can only come from video stream info; photos keep the job's default.
		if (job.getVideoInfo() != null && job.getVideoInfo().getVideo().isInterlaced()) {
			job.setInterlaced(true);
		}
		job.setThumbnail(thumb);
		// Stored settings take precedence; the default options apply when there is no persistor or
		// loadSettings returns false, and they are told whether a persistor exists.
		if (persistor == null || !persistor.loadSettings(job)) {
			defaultOptions.setDefaultOptions(job, persistor != null);
		}
		job.setPersistor(persistor);
		return job;
	}
}
