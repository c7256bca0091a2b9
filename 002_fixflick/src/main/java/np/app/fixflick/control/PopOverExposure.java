/*
 * Exposure popover whose only work happens in initialize. There it builds a slider-with-text-field
 * and places it in fxHbExposure. The OK button closes the popover, and the arrow points from the
 * left centre.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.video.job.Job;

public class PopOverExposure extends AnchorPane implements IPopOverCloseable {

	@FXML public Button fxBtnOk;
	@FXML public HBox fxHbExposure;

	Job job = null;
	SliderWithTextField sldTxtExposure;


	private void bind() {
	}


	@Override
	public void closePopOver() {
		unbind();
	}


	@Override
	public PopOver.ArrowLocation getArrowLocation() {
		return PopOver.ArrowLocation.LEFT_CENTER;
	}


	@Override
	public Button getCancelButton() {
		return null;
	}


	@Override
	public Button getCloseButton() {
		return fxBtnOk;
	}


	public void initialize() {
		// The slider is created here rather than in setJob, so it exists as soon as FXML injection
		// has filled fxHbExposure.
		sldTxtExposure = SliderWithTextField.create( 0.01, 0.01, -4, 4, 0, 0, true, false, false, 2 );
		// A double-click on the control puts the value back to 0.0.
		sldTxtExposure.setDoubleClickDefaultValue( 0.0 );
		sldTxtExposure.setTextOffsetValue( 0 );

		fxHbExposure.getChildren().add( sldTxtExposure.fxRoot );
		// Hgrow ALWAYS lets the slider take all spare width of the HBox.
		HBox.setHgrow( sldTxtExposure.fxRoot, Priority.ALWAYS );
	}


	@Override
	public boolean isNoArrow() {
		return false;
	}


	public void setJob( Job j ) {
	}


	private void unbind() {
	}
}
