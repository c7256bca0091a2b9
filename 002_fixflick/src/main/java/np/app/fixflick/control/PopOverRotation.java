package np.app.fixflick.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.util.StringConverter;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.fx.misc.DoubleStringConverter;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;

/**
 * Edits a job's rotate part with radios for 0, 90, 180 and 270 degrees or a custom angle, and with
 * horizontal and vertical flip checkboxes. setJob binds the angle text and both flip boxes to the
 * part, then initButtons groups the radios, picks one from the stored angle and applies it. Every
 * radio or checkbox action runs handleControlSelection, which sets the angle and the part's
 * enabled flag. closePopOver removes the bindings.
 */
public class PopOverRotation extends AnchorPane implements IPopOverCloseable {

	@FXML public CheckBox fxChkFlipV;
	@FXML public CheckBox fxChkFlipH;
	@FXML public RadioButton fxRbRot0;
	@FXML public RadioButton fxRbRot90;
	@FXML public RadioButton fxRbRot180;
	@FXML public RadioButton fxRbRot270;
	@FXML public RadioButton fxRbRotAngle;
	@FXML public TextField fxTxtAngle;
	@FXML public Button fxBtnOk;

	/**
	 * Null until setJob; bind and unbind skip their work while it is null.
	 */
	Job job = null;


	private void bind() {
		if( job != null ) {
			JobPartRotate jpr = job.getJobParts().getRotateCrop();

			// The angle text field converts through a converter built with -180 and 180.
			StringConverter<Number> converter = new DoubleStringConverter( -180, 180 );
			PropertyBinding.bindBidirectional( fxTxtAngle.textProperty(), jpr.angleProperty(), converter );

			// The checkboxes are seeded from the part before the two-way binding is made.
			fxChkFlipH.setSelected( jpr.isFlipH() );
			fxChkFlipV.setSelected( jpr.isFlipV() );

			PropertyBinding.bindBidirectional( fxChkFlipH.selectedProperty(), jpr.flipHProperty() );
			PropertyBinding.bindBidirectional( fxChkFlipV.selectedProperty(), jpr.flipVProperty() );
		}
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


	private void handleControlSelection() {
		// The part is enabled only when something differs from the identity: any non-zero radio or
		// either flip. Plain 0 degrees without flips disables it.
		boolean isAnyChange = fxRbRot90.isSelected() || fxRbRot180.isSelected() || fxRbRot270.isSelected() || fxRbRotAngle.isSelected()
				|| fxChkFlipH.isSelected() || fxChkFlipV.isSelected();

		JobPartRotate jpr = job.getJobParts().getRotateCrop();
		jpr.setEnabled( isAnyChange );

		if( fxRbRot0.isSelected() ) {
			jpr.setAngle( 0.0 );
		} else if( fxRbRot90.isSelected() ) {
			jpr.setAngle( 90.0 );
		} else if( fxRbRot180.isSelected() ) {
			jpr.setAngle( 180.0 );
		} else if( fxRbRot270.isSelected() ) {
			// 270 degrees is stored as -90, within the -180 to 180 span used by the angle field.
			jpr.setAngle( -90.0 );
		} else if( fxRbRotAngle.isSelected() ) {
			try {
				// Custom text is parsed with either decimal separator; text that fails to parse
				// sets the angle to 0.
				jpr.setAngle( StringTools.parseDoubleAnySep( fxTxtAngle.getText() ) );
			} catch( Exception ex ) {
				jpr.setAngle( 0.0 );
			}
		}

		// The angle field is editable only while the custom radio is selected.
		fxTxtAngle.setDisable( !fxRbRotAngle.isSelected() );
	}


	private void initButtons() {
		RadioButton[] buttons = new RadioButton[] { fxRbRot0, fxRbRot90, fxRbRot180, fxRbRot270, fxRbRotAngle };
		ToggleGroup group = new ToggleGroup();

		EventHandler<ActionEvent> actionEventHandler = new EventHandler<ActionEvent>() {
			@Override
			public void handle( ActionEvent event ) {
				handleControlSelection();
			}
		};

		for( RadioButton rb : buttons ) {
			// Clearing each radio before joining the new group keeps any FXML preset from
			// surviving next to the choice made below.
			rb.setSelected( false );
			rb.setToggleGroup( group );
			rb.setOnAction( actionEventHandler );
		}

		fxChkFlipH.setOnAction( actionEventHandler );
		fxChkFlipV.setOnAction( actionEventHandler );

		JobPartRotate jpr = job.getJobParts().getRotateCrop();
		double angle = jpr.getAngle();

		// Angles are matched through MathTools.equals, with both 180 and -180 mapped to the 180
		// radio. Any other value, e.g. 45, selects the custom radio, whose field already shows the
		// bound angle.
		if( MathTools.equals( angle, 0.0 ) )
			fxRbRot0.setSelected( true );
		else if( MathTools.equals( angle, 90.0 ) )
			fxRbRot90.setSelected( true );
		else if( MathTools.equals( angle, 180.0 ) || MathTools.equals( angle, -180.0 ) )
			fxRbRot180.setSelected( true );
		else if( MathTools.equals( angle, -90.0 ) )
			fxRbRot270.setSelected( true );
		else
			fxRbRotAngle.setSelected( true );

		// Applying the selection once brings the enabled flag and the field's disabled state in
		// line with the stored angle before any user action.
		handleControlSelection();
	}


	@Override
	public boolean isNoArrow() {
		return false;
	}


	public void setJob( Job j ) {
		job = j;

		// bind comes first, so the angle field holds the job's value when initButtons re-reads it
		// for the custom case.
		bind();
		initButtons();
	}


	private void unbind() {
		if( job != null ) {
			JobPartRotate jpr = job.getJobParts().getRotateCrop();
			PropertyBinding.unbindBidirectional( fxTxtAngle.textProperty(), jpr.angleProperty() );

			PropertyBinding.unbindBidirectional( fxChkFlipH.selectedProperty(), jpr.flipHProperty() );
			PropertyBinding.unbindBidirectional( fxChkFlipV.selectedProperty(), jpr.flipVProperty() );
		}
	}
}
