package org.op.video.job;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The ordered cut sections of a job. */
public class CutSections {

	private final Job job;
	private final List<CutSection> list = new CopyOnWriteArrayList<CutSection>();

	public CutSections(Job job) {
		this.job = job;
	}

	/** Adds the section as it is (it keeps its own job). */
	public void add(CutSection cs) {
		list.add(cs);
	}

	public void addAll(CutSections other) {
		list.addAll(other.list);
	}

	public void clear() {
		list.clear();
	}

	public CutSection get(int i) {
		return list.get(i);
	}

	public int size() {
		return list.size();
	}

	public void remove(CutSection cs) {
		list.remove(cs);
	}

	/** The live list (safe to iterate while it changes). */
	public List<CutSection> getList() {
		return list;
	}

	/** Whether some enabled section holds the frame (start inclusive, end exclusive). */
	public boolean isFrameInActiveCutSection(int frame) {
		for (CutSection cs : list) {
			if (cs.isEnabled() && cs.getStartFrame() <= frame && frame < cs.getEndFrame()) {
				return true;
			}
		}
		return false;
	}

	/** One clone of the job per enabled section, holding only that section and naming it "partN". */
	public List<Job> getCutSectionJobs() {
		List<Job> jobs = new ArrayList<Job>();
		int n = 0;
		for (CutSection cs : list) {
			n++;
			if (!cs.isEnabled()) {
				continue;
			}
			Job c = (Job) job.clone();
			c.getCutSections().clear();
			c.getCutSections().add(cs.copy(cs.getJob() == job ? c : cs.getJob()));
			c.getOutputSettings().setCutSectionsExportIndividually(false);
			c.setAdditionalNamingInfo("part" + n);
			jobs.add(c);
		}
		return jobs;
	}
}
