package org.op.video.job;

import java.util.List;

import org.op.video.job.presets.Preset;

/** Reads the installed presets of the preset library. */
public interface ILplPresetLoader {

	Preset getLplPreset(String name);

	List<Preset> readLplPresets();
}
