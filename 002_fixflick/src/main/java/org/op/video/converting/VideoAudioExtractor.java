package org.op.video.converting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/** Writes the audio track of a job's video into a file with ffmpeg. */
public abstract class VideoAudioExtractor {

	protected final Job job;

	protected VideoAudioExtractor(Job job) {
		this.job = job;
	}

	/** The file extension (without dot) of what extractAudio writes. */
	public abstract String getExtension();

	/** The ffmpeg audio codec arguments. */
	protected abstract List<String> getCodecArgs();

	/**
	 * Extracts the audio into dest (overwriting it), with getExtension() appended when dest lacks it (save
	 * dialogs do not add it everywhere); blocks until done, throws when ffmpeg fails.
	 */
	public void extractAudio(File dest) {
		if (!dest.getName().toLowerCase(Locale.ROOT).endsWith("." + getExtension())) {
			dest = new File(dest.getPath() + "." + getExtension());
		}
		List<String> cmd = FfMpegExecutor.ffmpeg("-y", "-v", "error", "-nostdin", "-i", job.getInputFile().getFileName(), "-vn",
				"-sn", "-dn", "-map", "0:a:0");
		cmd.addAll(getCodecArgs());
		cmd.add(dest.getAbsolutePath());
		File err = null;
		try {
			err = File.createTempFile("audioextract", ".log");
			Process p = FfMpegExecutor.start(cmd, err);
			p.getOutputStream().close();
			int rc = p.waitFor();
			FfMpegExecutor.destroy(p);
			if (rc != 0) {
				String msg = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim();
				throw new RuntimeException("Audio extraction failed: " + msg);
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(ex);
		} finally {
			if (err != null) {
				err.delete();
			}
		}
	}
}
