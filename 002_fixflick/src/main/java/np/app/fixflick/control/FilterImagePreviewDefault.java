package np.app.fixflick.control;

/** The default preview fit size of filter panels: a 400 x 400 box. */
public class FilterImagePreviewDefault implements IFilterImagePreview {

	private static final int FIT_SIZE = 400;

	@Override
	public int getFilterPreviewImageFitHeight() {
		return FIT_SIZE;
	}

	@Override
	public int getFilterPreviewImageFitWidth() {
		return FIT_SIZE;
	}

}
