/*
 * Gives a crop controller every part of a rotate/crop panel: the eight edge and corner crop
 * buttons plus a drag button, the aspect choice, lock checkbox and ratio fields, the flip
 * checkboxes, the grid panes, cover pane and image view of the preview, the size label, and the
 * job, rotate part, cut section and editor being edited.
 */
package np.app.fixflick.control.filterpanels;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import np.app.fixflick.control.IEditor;

import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;

/** A rotate/crop panel whose preview, handles and aspect controls ImageRotateCrop drives. */
public interface ICropControllable {

	Button getBtnCropB();

	Button getBtnCropBL();

	Button getBtnCropBR();

	Button getBtnCropL();

	Button getBtnCropR();

	Button getBtnCropT();

	Button getBtnCropTL();

	Button getBtnCropTR();

	Button getBtnRotCropDrag();

	ChoiceBox<String> getCbAspect();

	CheckBox getChkLockAspectRatio();

	CutSection getCutSection();

	IEditor getEditor();

	Pane getHboxSldRotAngle();

	JobPartRotate getIccJobPart();

	Job getJobModel();

	Labeled getLblRotCropActualSize();

	CheckBox getRotChkFlipH();

	CheckBox getRotChkFlipV();

	GridPane getRotCropGpInner();

	GridPane getRotCropGpOuter();

	ImageView getRotCropImg();

	Pane getRotCropPaneCover();

	TextField getTxtAspectH();

	TextField getTxtAspectW();

	boolean isAdjustingUiFromModel();

	void updateUi();

}
