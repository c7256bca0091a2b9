package org.op.video.job.presets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.op.video.job.Job;
import org.op.video.job.copypaste.JobXml;
import org.op.video.job.copypaste.SettingsCopier;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.copypaste.SettingsCopyChoiceXml;
import org.op.video.job.jobparts.JobParts;

/** Named settings (held by a job without file) and the groups of them that are applied. Equal by name. */
public class Preset {

	private String name;
	private String group;
	private final Job job;
	private final SettingsCopyChoice choice;
	private PresetCategory cat;

	public Preset(String name, String group, Job job, SettingsCopyChoice choice) {
		this.name = name == null ? "" : name;
		this.group = group == null ? "" : group;
		this.job = job;
		this.choice = choice == null ? new SettingsCopyChoice() : choice;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	/** "" for the user's own presets. */
	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group == null ? "" : group;
	}

	public Job getJob() {
		return job;
	}

	public void setCat(PresetCategory cat) {
		this.cat = cat;
	}

	/** Presets of the library: downloaded ones have a category, installed ones a group. */
	public boolean isFromLpl() {
		return cat != null || group.length() > 0;
	}

	public String getJobXml() {
		return new JobXml().getXml(job);
	}

	public String getCopyChoiceXml() {
		return new SettingsCopyChoiceXml().getXml(choice);
	}

	/** Applies the chosen groups to the job (parts, output settings, interlace). */
	public void apply(Job j) {
		SettingsCopier.copy(job.getJobParts(), job.getOutputSettings(), job, j.getJobParts(), j.getOutputSettings(), j, choice);
	}

	/** Applies the chosen filter groups to parts (e.g. of a cut section). */
	public void apply(JobParts parts) {
		SettingsCopier.copy(job.getJobParts(), null, job, parts, null, null, choice);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Preset && ((Preset) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	/** Sorts by name, ignoring case. */
	public static void sort(List<Preset> list) {
		Collections.sort(list, new Comparator<Preset>() {
			@Override
			public int compare(Preset a, Preset b) {
				return a.name.compareToIgnoreCase(b.name);
			}
		});
	}

	public static List<String> getNames(List<Preset> list) {
		List<String> names = new ArrayList<String>();
		if (list != null) {
			for (Preset p : list) {
				names.add(p.getName());
			}
		}
		return names;
	}

	/** The preset with that name, or null (also for a null name). */
	public static Preset get(List<Preset> list, String name) {
		if (list == null || name == null) {
			return null;
		}
		for (Preset p : list) {
			if (name.equals(p.getName())) {
				return p;
			}
		}
		return null;
	}
}
