/*
 * Exposes a tilt-shift panel's five handle buttons, its three HBox rows, its preview image view,
 * cut section and editor, and whether an image has been set.
 */
package np.app.fixflick.control.filterpanels;

import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.IEditor;

import org.op.video.job.CutSection;

/** A tilt-shift panel whose preview and handles TiltShiftControl drives. */
public interface ITiltShiftControllable {

	Button getBtnTsBottom();

	Button getBtnTsCenter();

	Button getBtnTsLeft();

	Button getBtnTsRight();

	Button getBtnTsTop();

	CutSection getCutSection();

	IEditor getEditor();

	HBox getHboxTiltShift1();

	HBox getHboxTiltShift2();

	HBox getHboxTiltShift3();

	ImageView getTiltShiftImg();

	boolean isSetImage();

}
