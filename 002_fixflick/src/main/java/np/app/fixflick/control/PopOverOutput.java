/*
 * Edits a job's output width, height, quality and format by binding popover controls both ways to
 * the job's metaProps properties. setJob builds the quality slider, hands the controls to
 * ListOutputHelper and then binds. Closing the popover runs the matching unbinds. The reset button
 * writes the job's original size back as output size.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.StringConverter;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.fx.misc.IntStringConverter;
import org.op.video.job.Job;
import org.opencv.core.Size;

public class PopOverOutput extends AnchorPane implements IPopOverCloseable {

	@FXML public Label fxLbExpectedSize;
	@FXML public Label fxLbQualityHint;
	@FXML public ChoiceBox<String> fxCbFormat;
	@FXML public HBox fxHbSlider;
	@FXML public TextField fxTxtWidth;
	@FXML public TextField fxTxtHeight;
	@FXML public Label fxLabelQuality;
	@FXML public Button fxBtnOk;

	/**
	 * Null until setJob; bind and unbind do nothing while it is null.
	 */
	Job job = null;

	protected SliderWithTextField sldtxtQuality;


	private void bind() {
		if( job != null ) {
			// One converter, built with 1 and 10000, turns the width and height text into numbers
			// for both fields.
			StringConverter<Number> converter = new IntStringConverter( 1, 10000 );

			PropertyBinding.bindBidirectional( fxTxtWidth.textProperty(), job.metaProps.outWidth, converter );
			PropertyBinding.bindBidirectional( fxTxtHeight.textProperty(), job.metaProps.outHeight, converter );

			PropertyBinding.bindBidirectional( sldtxtQuality.fxSlider.valueProperty(), job.metaProps.outQuality );
			PropertyBinding.bindBidirectional( fxCbFormat.valueProperty(), job.metaProps.outFormat );
		}
	}


	@Override
	public void closePopOver() {
		unbind();
	}


	@FXML
	public void fxHandleBtnResetSize() {
		// Resets the output size to the source's original size, undoing any typed width or height.
		Size os = job.getOriginalSize();
		job.getOutputSettings().setOutSize( os );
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


	@FXML
	public void initialize() {

	}


	protected void initSlider() {
		// The slider's start value comes from the job's current output quality, so it can only be
		// built once a job is set.
		sldtxtQuality = SliderWithTextField.create( 1, 1, 1, 100, job.metaProps.outQuality.get(), 0, true, false, true, 0 );
		fxHbSlider.getChildren().add( sldtxtQuality.fxRoot );
		sldtxtQuality.setTextOffsetValue( 0 );

		HBox.setHgrow( sldtxtQuality.fxRoot, Priority.ALWAYS );
	}


	@Override
	public boolean isNoArrow() {
		return false;
	}


	public void setJob( Job j ) {
		job = j;

		// Order matters: ListOutputHelper and bind both use sldtxtQuality, so the slider must
		// exist before either runs.
		initSlider();
		ListOutputHelper loh = new ListOutputHelper( fxCbFormat, sldtxtQuality, fxLabelQuality, fxLbExpectedSize, fxLbQualityHint, job );
		loh.init();

		bind();
	}


	/**
	 * Mirrors bind property by property, so closing the popover leaves the job's metaProps free of
	 * these controls.
	 */
	private void unbind() {
		if( job != null ) {
			PropertyBinding.unbindBidirectional( fxTxtWidth.textProperty(), job.metaProps.outWidth );
			PropertyBinding.unbindBidirectional( fxTxtHeight.textProperty(), job.metaProps.outHeight );

			PropertyBinding.unbindBidirectional( sldtxtQuality.fxSlider.valueProperty(), job.metaProps.outQuality );
			PropertyBinding.unbindBidirectional( fxCbFormat.valueProperty(), job.metaProps.outFormat );
		}
	}

}
