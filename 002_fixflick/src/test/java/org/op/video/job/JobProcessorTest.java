/*
 * Exports a 4 s, 10 fps clip with a sine audio track and a still photo through JobFactory,
 * JobTools and JobProcessor, then checks the written files with ffprobe or by loading them. The
 * clip, the photo and the database are made once in setUp into a class-wide folder where all
 * outputs also land. job() builds a job from start and end frame pairs and an output codec;
 * export() runs the processor with the test's observer. The tests cover merged and separate
 * sections, speed, muting, GIF, a photo watermark, cancelling and an encoder error.
 */
package org.op.video.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.opencv.CvTools;
import org.op.tools.app.AppFace;
import org.op.tools.db.options.AppOptionsStore;
import org.op.video.job.codec.OutputCodec;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

import np.app.fixflick.TestApp;
import np.app.fixflick.db.JobWriterReaderTest;

/** Exports of a 4 s clip with audio (10 fps) and a photo through JobFactory, JobTools and JobProcessor. */
class JobProcessorTest {

	@TempDir
	static Path dir;
	static String clip, photo;

	@BeforeAll
	static void setUp() throws Exception {
		TestApp.useDb(dir.resolve("t.db"));
		// the face's demo watermark: any image of the class path will do
		new AppFace() {
			@Override
			public String getWatermarkDemo() {
				return "/np/app/fixflick/img/splash.png";
			}
		};
		// Two lavfi inputs, a moving pattern and a sine tone, so the 4 s clip has 40 frames and an
		// audio stream.
		clip = JobWriterReaderTest.ffmpeg(dir, "clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i", "sine", "-t", "4",
				"-pix_fmt", "yuv420p");
		photo = JobWriterReaderTest.ffmpeg(dir, "photo.png", "-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1");
	}

	static String probe(String file) throws Exception {
		// compact=p=0 prints each stream as key=value pairs joined by |, without section names, so
		// the tests search for substrings such as codec_name=h264|width=80.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name,width,height,r_frame_rate:format=duration", "-of",
				"compact=p=0", file).start();
		// readAllBytes reads until ffprobe closes its output, so the text is complete when
		// returned.
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Sections are given as start, end pairs; job("GIF", 0, 40) gives one section over all 40
	 * frames, and an odd count runs past the array.
	 */
	static Job job(String codec, int... sections) throws Exception {
		Job j = JobFactory.getInstance().getJob(clip, null);
		// The default full-length section is removed first, so only the given sections remain.
		j.getCutSections().clear();
		for (int i = 0; i < sections.length; i += 2) {
			CutSection cs = new CutSection(j);
			cs.setStartFrame(sections[i]);
			cs.setEndFrame(sections[i + 1]);
			j.getCutSections().add(cs);
		}
		j.getOutputSettings().setOutCodec(OutputCodec.getCodec(codec));
		return j;
	}

	static boolean export(Job j, JobProgress.JobProgressObserver po) {
		return new JobProcessor(dir.toString(), false).process(j, po, null, false, true);
	}

	@Test
	void mergedSectionsAtDoubleSpeedGiveOneMp4WithAudioAndAreCounted() throws Exception {
		// Frames 0 to 20 and 30 to 40 are 30 frames, 3 s at 10 fps; at double speed that is the
		// 1.5 s checked below.
		Job j = job("MP4 (H.264)", 0, 20, 30, 40);
		j.getJobParts().getSpeed().setEnabled(true);
		j.getJobParts().getSpeed().setSpeed(2);
		j.getOutputSettings().setOutSize(80, 60);
		// The stored option is read before export; the test expects it to grow by exactly one for
		// a successful export.
		int before = AppOptionsStore.getInstance().getOptionAsInt(58);
		// Without the individual-export setting, both sections map to a single job.
		assertEquals(1, JobTools.getJobsMap(j).get(j).size());
		assertTrue(export(j, null));
		String p = probe(j.getOutputSettings().getWrittenOutputFile());
		// The frame rate stays 10/1 at double speed, and the size is the 80x60 set above.
		assertTrue(p.contains("codec_name=h264|width=80|height=60|r_frame_rate=10/1"), p);
		assertTrue(p.contains("codec_name=aac"), p);
		assertTrue(p.contains("duration=1.5"), p);
		assertEquals(before + 1, AppOptionsStore.getInstance().getOptionAsInt(58));
	}

	@Test
	void sectionsOneByOneGiveTwoMovFilesWithoutAudioWhenMuted() throws Exception {
		// Frames 0 to 10 are 1 s and 20 to 40 are 2 s, the durations checked for the two files.
		Job j = job("MOV (Motion JPEG)", 0, 10, 20, 40);
		j.getOutputSettings().setCutSectionsExportIndividually(true);
		j.getOutputSettings().setRemoveAudio(true);
		// With individual export each section becomes its own job, exported one by one.
		List<Job> parts = JobTools.getJobsMap(j).get(j);
		assertEquals(2, parts.size());
		for (Job part : parts) {
			assertTrue(export(part, null));
		}
		String p1 = probe(dir.resolve("clip - part1.mov").toString());
		String p2 = probe(dir.resolve("clip - part2.mov").toString());
		assertTrue(p1.contains("codec_name=mjpeg|width=160|height=120") && p1.contains("duration=1.0"), p1);
		// Muted, so the MOV part carries no pcm audio stream.
		assertTrue(p2.contains("duration=2.0") && !p2.contains("pcm"), p2);
	}

	@Test
	void gifHasNoAudio() throws Exception {
		Job j = job("GIF", 0, 40);
		assertTrue(export(j, null));
		String p = probe(j.getOutputSettings().getWrittenOutputFile());
		// One section over frames 0 to 40 gives 4.0 s.
		assertTrue(p.contains("codec_name=gif|width=160|height=120") && p.contains("duration=4.0"), p);
		assertFalse(p.contains("codec_name=aac"), p);
	}

	@Test
	void photoCarriesTheDemoWatermarkOnlyInItsCorner() throws Exception {
		Job j = JobFactory.getInstance().getJob(photo, null);
		j.getOutputSettings().setOutCodec(OutputCodec.getCodec("PNG"));
		assertTrue(export(j, null));
		Mat out = CvTools.loadImage(j.getOutputSettings().getWrittenOutputFile());
		Mat in = CvTools.loadImage(photo);
		// The top-left 80x60 quarter is unchanged, with a norm of exactly 0.
		assertEquals(0, Core.norm(in.submat(new Rect(0, 0, 80, 60)), out.submat(new Rect(0, 0, 80, 60))));
		// The area at x 130 to 150, y 100 to 110, near the bottom-right corner, differs strongly
		// where the watermark lies.
		assertTrue(Core.norm(in.submat(new Rect(130, 100, 20, 10)), out.submat(new Rect(130, 100, 20, 10))) > 1000);
	}

	@Test
	void cancelStopsTheExportAndLeavesNoFile() throws Exception {
		final Job j = job("WebM", 0, 40);
		String out = dir.resolve("cancelled.webm").toString();
		j.getOutputSettings().setExplicitOutputFile(out);
		final JobProcessor jp = new JobProcessor(dir.toString(), false);
		// One-element arrays let the anonymous observers set values, since captured locals must be
		// effectively final.
		final boolean[] started = new boolean[1];
		boolean ok = jp.process(j, new JobProgress.JobProgressObserver() {
			@Override
			public void invoke(JobProgress p) {
				started[0] = true;
				// Cancels on the first progress report, so the export is stopped after it has
				// started.
				jp.cancel();
			}
		}, null, false, true);
		assertTrue(started[0]);
		assertFalse(ok);
		assertFalse(new File(out).exists());
	}

	@Test
	void anEncoderErrorIsReportedAndLeavesNoFile() throws Exception {
		Job j = job("OGG", 0, 40);
		// The folder missing is never created, so the encoder cannot write its output.
		j.getOutputSettings().setExplicitOutputFile(dir.resolve("missing/x.ogv").toString());
		final String[] msg = new String[1];
		assertFalse(export(j, new JobProgress.JobProgressObserver() {
			@Override
			public void invoke(JobProgress p) {
				// Keeps the last non-null message, so a later report without one does not clear
				// it.
				msg[0] = p.localizedExceptionMessage == null ? msg[0] : p.localizedExceptionMessage;
			}
		}));
		assertNotNull(msg[0]);
		assertFalse(new File(dir.resolve("missing/x.ogv").toString()).exists());
	}
}
