package np.app.fixflick.control.filterpanels;

/**
 * Constants of the mask canvas.
 */
public class CanvasControllerConsts {
	/** Alpha at which the painted mask is drawn over the frame, so the frame stays visible below. */
	public static final double ALPHA_MASK_OVERLAYS = 0.5;
}
