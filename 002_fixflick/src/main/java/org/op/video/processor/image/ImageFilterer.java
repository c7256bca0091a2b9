package org.op.video.processor.image;

import java.util.ArrayList;
import java.util.List;

import org.op.video.filter.FilterBase;
import org.op.video.processor.ComputingTime;
import org.op.video.processor.Image2Process;

/** Runs a list of filters over an image in order and records how long each took. */
public class ImageFilterer {

	private final List<FilterBase> filters;
	private final List<ComputingTime> computingTimes = new ArrayList<ComputingTime>();

	public ImageFilterer(List<FilterBase> filters) {
		this.filters = filters == null ? new ArrayList<FilterBase>() : filters;
	}

	/** Filters the image in place: i2p ends up holding the result Mat. */
	public void filter(Image2Process i2p) {
		computingTimes.clear();
		i2p.holdJobParts(true);
		try {
			for (FilterBase f : filters) {
				long t0 = System.nanoTime();
				f.process(i2p);
				computingTimes.add(new ComputingTime(f.getName(), (System.nanoTime() - t0) / 1000000L));
			}
		} finally {
			i2p.holdJobParts(false);
		}
	}

	/** The times of the last filter() call, one per filter. */
	public List<ComputingTime> getComputingTimes() {
		return computingTimes;
	}
}
