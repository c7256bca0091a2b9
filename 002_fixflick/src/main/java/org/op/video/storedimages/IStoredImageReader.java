package org.op.video.storedimages;

import java.util.List;

/** Reads the stored images of a type (type <= 0: all). */
public interface IStoredImageReader {
	List<StoredImage> read(int type);
}
