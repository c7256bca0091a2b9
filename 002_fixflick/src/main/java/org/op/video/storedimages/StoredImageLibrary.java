package org.op.video.storedimages;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.opencv.JMat;

/** The stored images by type, read once through the reader and added through the writer. */
public class StoredImageLibrary {

	private static StoredImageLibrary instance;

	private IStoredImageReader reader;
	private IStoredImageWriter writer;
	private final HashMap<Integer, List<StoredImage>> cache = new HashMap<Integer, List<StoredImage>>();

	public static synchronized StoredImageLibrary getInstance() {
		if (instance == null) {
			instance = new StoredImageLibrary();
		}
		return instance;
	}

	public synchronized void setReader(IStoredImageReader reader) {
		this.reader = reader;
		cache.clear();
	}

	public synchronized void setWriter(IStoredImageWriter writer) {
		this.writer = writer;
	}

	/** The images of the type (a new list; empty without a reader). */
	public synchronized List<StoredImage> getImages(int type) {
		List<StoredImage> l = cache.get(type);
		if (l == null) {
			l = new ArrayList<StoredImage>();
			if (reader != null) {
				List<StoredImage> read = reader.read(type);
				if (read != null) {
					l.addAll(read);
				}
			}
			cache.put(type, l);
		}
		return new ArrayList<StoredImage>(l);
	}

	/** The image with that id among the images of the type, or null. */
	public synchronized StoredImage getImage(int type, int id) {
		for (StoredImage si : getImages(type)) {
			if (si.getId() == id) {
				return si;
			}
		}
		return null;
	}

	/** Loads the file (with alpha), saves it through the writer and adds it; null when it cannot be read. */
	public synchronized StoredImage addNew(File imageFile, int type) {
		JMat m = CvTools.loadImageBgra(imageFile.getAbsolutePath());
		if (CvTools.isEmpty(m)) {
			CvTools.release(m);
			return null;
		}
		getImages(type);
		StoredImage si = new StoredImage();
		si.setName(imageFile.getName());
		si.setType(type);
		si.setImg(m);
		if (writer != null) {
			si.setId(writer.save(si));
			si.setSaved(si.getId() > 0);
		}
		cache.get(type).add(si);
		return si;
	}
}
