package org.op.video.job.copypaste;

/** Which groups of settings are copied (clipboard and presets). */
public class SettingsCopyChoice {

	public boolean colorExp, colorLevels, colorSat, colorShadHlCol, colorVignette, colorWb;
	public boolean effect, fisheye, flicker, noise, rotCrop, roundedCorners, shake, sharp, speed, text, tiltShift, watermark;
	public boolean metaArtist, metaComment, metaCopyright, metaTitle;
	public boolean outAudio, outFormat, outInterlace, outMusic, outQuality, outSize, outVolume;

	public SettingsCopyChoice() {
	}

	/** Whether any colour group is chosen. */
	public boolean anyColor() {
		return colorExp || colorLevels || colorSat || colorShadHlCol || colorVignette || colorWb;
	}

	/** Whether any meta field is chosen. */
	public boolean anyMeta() {
		return metaArtist || metaComment || metaCopyright || metaTitle;
	}
}
