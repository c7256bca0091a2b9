package np.app.fixflick.control;

/** Gives the fit size of the preview images that filter panels show. */
public interface IFilterImagePreview {

	int getFilterPreviewImageFitHeight();

	int getFilterPreviewImageFitWidth();

}
