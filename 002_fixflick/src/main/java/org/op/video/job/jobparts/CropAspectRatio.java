package org.op.video.job.jobparts;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A named crop aspect ratio and the list offered in the crop editor. */
public class CropAspectRatio {

	public static final List<CropAspectRatio> DEFAULT_CHOICES = Collections.unmodifiableList(Arrays.asList(
			new CropAspectRatio(1, 1), new CropAspectRatio(4, 3), new CropAspectRatio(3, 2), new CropAspectRatio(16, 9),
			new CropAspectRatio(16, 10), new CropAspectRatio(21, 9), new CropAspectRatio(5, 4), new CropAspectRatio(9, 16),
			new CropAspectRatio(3, 4), new CropAspectRatio(2, 3), new CropAspectRatio(4, 5)));

	public final String name;
	public final int w;
	public final int h;

	public CropAspectRatio(int w, int h) {
		this.w = w;
		this.h = h;
		this.name = w + ":" + h;
	}

	/** The ratio reduced by the greatest common divisor, e.g. 1920x1080 gives "16:9". */
	public static String getName(int w, int h) {
		if (w <= 0 || h <= 0) {
			return w + ":" + h;
		}
		int a = w, b = h;
		while (b != 0) {
			int t = a % b;
			a = b;
			b = t;
		}
		return (w / a) + ":" + (h / a);
	}
}
