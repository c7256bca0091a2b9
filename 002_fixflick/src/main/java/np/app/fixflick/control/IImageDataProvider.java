package np.app.fixflick.control;

import javafx.scene.image.Image;

/** Provides the pixels under the mouse of a preview to pick popups. */
public interface IImageDataProvider {

	/** Gets the pixels around the mouse and the confirmation of a pick. */
	interface ImageObserver {

		void setImage(Image image, int x, int y);

		void confirm();

	}

	void addImageDataObserver(ImageObserver obs);

	void removeImageDataObserver(ImageObserver obs);

	int getImageDataProvideRadius();

}
