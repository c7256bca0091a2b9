/*
 * copy opens one update on the destination job, or on the job owning the destination parts, then
 * copies parts, output settings and interlacing, each only when both sides are given. copyParts
 * walks the choice flags group by group; the colour part and the meta fields are copied setting by
 * setting, while every other part is copied whole with copyTo. endUpdate(true) closes the bracket,
 * so one change is reported per call.
 */
package org.op.video.job.copypaste;

import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputMeta;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.job.jobparts.JobParts;

/** Copies the chosen groups of settings from one set of parts/output settings to another (paste and presets). */
public class SettingsCopier {

	private SettingsCopier() {
	}

	/**
	 * Copies what choice selects. Output and meta groups need both output settings; interlace
	 * needs both jobs; the format is copied only between jobs of the same kind (photo or video).
	 */
	public static void copy(JobParts src, OutputSettings srcOs, Job srcJob, JobParts dst, OutputSettings dstOs, Job dstJob,
			SettingsCopyChoice c) {
		// The destination job is preferred; without it the parts' owner is used, and with neither
		// nothing is bracketed.
		Job bulk = dstJob != null ? dstJob : dst != null ? dst.getJob() : null;
		if (bulk != null) {
			bulk.beginUpdate();
		}
		try {
			if (src != null && dst != null) {
				copyParts(src, dst, c);
			}
			if (srcOs != null && dstOs != null) {
				copyOutput(srcOs, srcJob, dstOs, dstJob, c);
			}
			if (c.outInterlace && srcJob != null && dstJob != null) {
				dstJob.setInterlaced(srcJob.isInterlaced());
			}
		} finally {
			if (bulk != null) {
				// In finally, so the update is closed and the change reported even when a copy
				// step throws.
				bulk.endUpdate(true);
			}
		}
	}

	private static void copyParts(JobParts src, JobParts dst, SettingsCopyChoice c) {
		JobPartColor s = src.getColor();
		JobPartColor d = dst.getColor();
		// When any colour group is chosen, the enabled flag follows the source too, so pasting
		// only exposure also turns colour on or off to match.
		if (c.anyColor()) {
			d.setEnabled(s.isEnabled());
		}
		if (c.colorExp) {
			d.setExposure(s.getExposure());
		}
		if (c.colorSat) {
			d.setSaturation(s.getSaturation());
		}
		if (c.colorWb) {
			d.setTemp(s.getTemp());
			d.setTint(s.getTint());
		}
		if (c.colorLevels) {
			d.setLevels(s.getLevelsLow(), s.getLevelsMid(), s.getLevelsHigh());
			d.setWhitePoint(s.getWhitePoint());
			d.setBlackPoint(s.getBlackPoint());
			d.setAutoLevelsRequested(s.isAutoLevelsRequested());
		}
		if (c.colorShadHlCol) {
			d.setShadowRecovery(s.getShadowRecovery());
			d.setHighlightRecovery(s.getHighlightRecovery());
			d.setShadowColor(s.getShadowColor());
			d.setHighlightColor(s.getHighlightColor());
			d.setShadowColorStrength(s.getShadowColorStrength());
			d.setHighlightColorStrength(s.getHighlightColorStrength());
		}
		if (c.colorVignette) {
			d.setVignette(s.getVignette());
		}
		if (c.fisheye) {
			src.getFisheye().copyTo(dst.getFisheye());
		}
		if (c.noise) {
			src.getNoise().copyTo(dst.getNoise());
		}
		if (c.rotCrop) {
			src.getRotateCrop().copyTo(dst.getRotateCrop());
		}
		if (c.shake) {
			src.getShake().copyTo(dst.getShake());
		}
		if (c.sharp) {
			src.getSharpen().copyTo(dst.getSharpen());
		}
		if (c.speed) {
			src.getSpeed().copyTo(dst.getSpeed());
		}
		if (c.flicker) {
			src.getFlicker().copyTo(dst.getFlicker());
		}
		if (c.effect) {
			src.getEffect().copyTo(dst.getEffect());
		}
		if (c.watermark) {
			src.getWatermark().copyTo(dst.getWatermark());
		}
		if (c.text) {
			src.getText().copyTo(dst.getText());
		}
		if (c.roundedCorners) {
			src.getRoundedCorners().copyTo(dst.getRoundedCorners());
		}
		if (c.tiltShift) {
			src.getTiltShift().copyTo(dst.getTiltShift());
		}
	}

	private static void copyOutput(OutputSettings s, Job srcJob, OutputSettings d, Job dstJob, SettingsCopyChoice c) {
		// sameKind counts as true when either job is unknown; copying from a photo to a video
		// skips the format but still copies quality and size.
		boolean sameKind = srcJob == null || dstJob == null || srcJob.getInputFile().isImage() == dstJob.getInputFile().isImage();
		if (c.outFormat && sameKind && s.getOutCodec() != null) {
			// The codec is looked up by its display name instead of handing over the source's
			// codec object.
			d.setOutCodec(OutputCodec.getCodec(s.getOutCodec().getDisplayName()));
		}
		if (c.outQuality) {
			d.setQuality(s.getQuality());
		}
		if (c.outSize) {
			d.setOutSize(s.getOutWidth(), s.getOutHeight());
		}
		if (c.outAudio) {
			d.setRemoveAudio(s.isRemoveAudio());
		}
		if (c.outVolume) {
			d.setAudioVolume(s.getAudioVolume());
		}
		if (c.outMusic) {
			d.setMusicStream(s.getMusicStream());
		}
		OutputMeta sm = s.getMeta();
		OutputMeta dm = d.getMeta();
		// As with colour, choosing any meta field also copies whether metadata is enabled.
		if (c.anyMeta()) {
			dm.setEnabled(sm.isEnabled());
		}
		if (c.metaArtist) {
			dm.setArtist(sm.getArtist());
		}
		if (c.metaComment) {
			dm.setComment(sm.getComment());
		}
		if (c.metaCopyright) {
			dm.setCopyright(sm.getCopyright());
		}
		if (c.metaTitle) {
			dm.setTitle(sm.getTitle());
		}
	}
}
