/*
 * Reduces a photo's colours. The part holds a user-chosen ColorMap, a background pixel position
 * and a palette computed from the image. The ColorMap goes into the map as Base64 of Java
 * serialization; the computed palette never goes into the map and reaches other parts only through
 * copyTo, as a shared reference. calcPalette loads the input image, shrinks it and runs OpenCV
 * k-means, then orders the cluster centres by pixel count. Observers hear progress at 0, 1, 3 and
 * 4 of 4. matPalette is volatile, so once a palette is assigned, other threads reading it see the
 * new object.
 */
package org.op.video.job.jobparts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.paint.Color;

import org.op.opencv.CvTools;
import org.op.opencv.palette.ColorMap;
import org.op.opencv.palette.MatPalette;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.JobThumbnail;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;

/** Palette reduction for photos: the colour map, the background pixel and the computed palette. */
public class JobPartColorMap extends JobPart {

	/**
	 * A copy-on-write list lets observers be added or removed while progress is being reported.
	 */
	public final List<Delegs.IntIntObserver> obsProgressAnalysis = new CopyOnWriteArrayList<Delegs.IntIntObserver>();

	private ColorMap colorMap;
	private int bgX, bgY;
	private volatile MatPalette matPalette;

	public JobPartColorMap() {
		setDefaults();
	}

	@Override
	public String getXmlName() {
		return "colormap";
	}

	@Override
	protected void setDefaults() {
		setColorMap(null);
		// -1,-1 means no background pixel, and getBackgroundColor then returns opaque white.
		setBgPixelCoord(-1, -1);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("bgx", Integer.toString(bgX));
		m.put("bgy", Integer.toString(bgY));
		// A null map is written as "". A serialization failure also gives "", which reads back as
		// null.
		m.put("map", encode(colorMap));
	}

	@Override
	protected void readValues(Map<String, String> m) {
		setBgPixelCoord(i(m, "bgx", bgX), i(m, "bgy", bgY));
		String enc = m.get("map");
		// A missing "map" key keeps the current map, but an empty value clears it.
		if (enc != null) {
			setColorMap(decode(enc));
		}
	}

	@Override
	public void copyTo(JobPart target) {
		// super.copyTo gives the target a deserialized copy of the map. The next lines swap that
		// copy for this part's own instance and share the computed palette, which getValues does
		// not carry.
		super.copyTo(target);
		if (target instanceof JobPartColorMap && target != this) {
			((JobPartColorMap) target).setColorMap(colorMap);
			((JobPartColorMap) target).matPalette = matPalette;
		}
	}

	private static String encode(ColorMap cm) {
		if (cm == null) {
			return "";
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(cm);
			oos.close();
			return Base64.getEncoder().encodeToString(bos.toByteArray());
		} catch (Exception e) {
			return "";
		}
	}

	private static ColorMap decode(String s) {
		// An empty string means no map; a decoding failure also silently yields null.
		if (s.length() == 0) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)));
			return (ColorMap) ois.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Computes the palette of the photo with k-means (full: 16 colours on up to 400 px, else 8 on
	 * up to 200 px); progress (done, total) goes to obsProgressAnalysis.
	 */
	public void calcPalette(boolean full) {
		Job j = getJob();
		// With no job or no input file name, nothing happens and no progress is reported.
		if (j == null || j.getInputFile().getFileName().length() == 0) {
			return;
		}
		int total = 4;
		progress(0, total);
		Mat img = CvTools.loadImage(j.getInputFile().getFileName());
		// An unreadable image ends the run with progress left at 0 of 4.
		if (CvTools.isEmpty(img)) {
			CvTools.release(img);
			return;
		}
		int maxSide = full ? 400 : 200;
		// The box is capped at the image's own size: a 300x150 photo in the fast mode gets a
		// 200x150 box.
		Size fit = CvTools.fitIn(img.cols(), img.rows(), Math.min(maxSide, img.cols()), Math.min(maxSide, img.rows()));
		// Sizes are rounded and kept at least 1 pixel per side.
		Mat small = CvTools.resize(img, new Size(Math.max(1, Math.round(fit.width)), Math.max(1, Math.round(fit.height))));
		img.release();
		progress(1, total);
		Mat samples = new Mat();
		// For a three-channel image, reshape gives one row per pixel with the channels as columns,
		// e.g. 30000 rows of 3 for 200x150. Float is the sample type kmeans works on.
		small.reshape(1, small.rows() * small.cols()).convertTo(samples, CvType.CV_32F);
		// k never exceeds the number of pixels: a 2x2 image in full mode gives k = 4.
		int k = Math.min(full ? 16 : 8, samples.rows());
		Mat labels = new Mat();
		Mat centers = new Mat();
		// Stops after 20 iterations or once centres move less than 1.0; it makes 3 attempts with
		// k-means++ seeding and keeps the best result.
		Core.kmeans(samples, k, labels, new TermCriteria(TermCriteria.EPS + TermCriteria.MAX_ITER, 20, 1.0), 3, Core.KMEANS_PP_CENTERS, centers);
		progress(3, total);
		final int[] counts = new int[k];
		int[] lab = new int[labels.rows()];
		labels.get(0, 0, lab);
		for (int l : lab) {
			counts[l]++;
		}
		Integer[] order = new Integer[k];
		for (int i = 0; i < k; i++) {
			order[i] = i;
		}
		// Indices are sorted by descending pixel count, so palette entry 0 is the most common
		// colour.
		Arrays.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return counts[b] - counts[a];
			}
		});
		List<Color> pal = new ArrayList<Color>();
		for (int r = 0; r < k; r++) {
			float[] c = new float[3];
			centers.get(order[r], 0, c);
			// Channels are read in reverse, taking the centre as blue, green, red. clamp rounds
			// and limits each to 0..255, e.g. 255.6 becomes 255.
			pal.add(Color.rgb(clamp(c[2]), clamp(c[1]), clamp(c[0])));
		}
		small.release();
		samples.release();
		labels.release();
		centers.release();
		// The palette is assigned only after the native buffers are freed, and changed() runs
		// after that, so listeners see the new palette.
		matPalette = new MatPalette(pal);
		progress(total, total);
		changed();
	}

	private static int clamp(float v) {
		return Math.max(0, Math.min(255, Math.round(v)));
	}

	private void progress(int done, int total) {
		for (Delegs.IntIntObserver o : obsProgressAnalysis) {
			o.invoke(done, total);
		}
	}

	public MatPalette getMatPalette() {
		return matPalette;
	}

	public ColorMap getColorMap() {
		return colorMap;
	}

	public void setColorMap(ColorMap cm) {
		// Compared by reference: an equal but distinct instance still counts as a change.
		if (cm != colorMap) {
			colorMap = cm;
			changed();
		}
	}

	/** The pixel (in source coordinates) whose colour is the background; -1 = none. */
	public void setBgPixelCoord(int x, int y) {
		if (x != bgX || y != bgY) {
			bgX = x;
			bgY = y;
			changed();
		}
	}

	/** JPEG sources get their block artifacts removed before the palette is taken. */
	public boolean doRemoveJpegArtifacts() {
		Job j = getJob();
		if (j == null) {
			return false;
		}
		// The extension test ignores case, so ".JPG" also counts.
		String n = j.getInputFile().getFileName().toLowerCase();
		return n.endsWith(".jpg") || n.endsWith(".jpeg");
	}

	/**
	 * The colour at the background pixel, made fully transparent (it is cut away); opaque white
	 * while no background pixel is chosen.
	 */
	public Color getBackgroundColor() {
		Job j = getJob();
		if (bgX < 0 || bgY < 0 || j == null) {
			return Color.WHITE;
		}
		JobThumbnail tn = j.getThumbnail();
		Mat m = tn == null ? null : tn.getMat();
		Size os = j.getOriginalSize();
		if (m == null || m.empty() || os == null || os.width <= 0 || os.height <= 0) {
			return Color.WHITE;
		}
		// Scales source coordinates to the thumbnail and clamps to the last column: bgX 960 with
		// original width 1920 and a 320-column thumbnail gives 160.
		int x = (int) Math.min(m.cols() - 1, Math.round(bgX * m.cols() / os.width));
		int y = (int) Math.min(m.rows() - 1, Math.round(bgY * m.rows() / os.height));
		double[] px = m.get(y, x);
		if (px == null || px.length < 3) {
			return Color.WHITE;
		}
		// The channels are read in reverse order as red, green, blue, and alpha 0 makes the colour
		// fully transparent.
		return Color.rgb((int) px[2], (int) px[1], (int) px[0], 0);
	}
}
