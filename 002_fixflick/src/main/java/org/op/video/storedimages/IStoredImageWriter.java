package org.op.video.storedimages;

/** Saves a new stored image and returns its row id (0 on failure). */
public interface IStoredImageWriter {
	int save(StoredImage image);
}
