/*
 * Lets the user pick a video effect for a job from an effects grid and writes the choice back into
 * the job's effect part. setJob must be called first. It fills fxApContainer with the grid,
 * preselects the job's current effect name, binds the grid selection both ways to that name and
 * wires the OK button. OK switches the effect part on only for a name the effects library
 * resolves. Closing the popover removes the binding.
 */
package np.app.fixflick.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.PopOver;
import org.op.opencv.effects.EffectsLibrary;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartEffect;

public class PopOverEffect extends AnchorPane implements IPopOverCloseable {

	@FXML public AnchorPane fxApContainer;
	@FXML public Button fxBtnOk;

	/**
	 * Null until setJob; bind and unbind skip their work while it is null.
	 */
	Job job = null;
	EffectsGrid effectsGrid = new EffectsGrid( null, 3, -1 );

	private void bind() {
		if( job != null ) {
			PropertyBinding.bindBidirectional( effectsGrid.selectedEffectProperty(), job.getJobParts().getEffect().effectNameProperty() );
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


	private void handleOkButton() {
		JobPartEffect jpe = job.getJobParts().getEffect();

		String efname = jpe.getEffectName();
		// A name the library does not resolve is cleared and the part disabled, so the job never
		// keeps an unknown effect switched on.
		if( new EffectsLibrary().getEffect( efname ) == null ) {
			jpe.setEffectName( "" );
			jpe.setEnabled( false );
		} else {
			jpe.setEffectName( efname );
			jpe.setEnabled( true );
		}

	}


	@Override
	public boolean isNoArrow() {
		return false;
	}


	public void setJob( Job j ) {
		job = j;

		JobPartEffect jpe = job.getJobParts().getEffect();

		effectsGrid.createEffectsGrid( job, fxApContainer );

		// The grid is selected before bind runs, so it starts from the job's stored name; a null
		// name clears the selection.
		if( null != jpe.getEffectName() )
			effectsGrid.select( jpe.getEffectName() );
		else
			effectsGrid.select( null );

		bind();

		fxBtnOk.setOnAction( new EventHandler<ActionEvent>() {
			@Override
			public void handle( ActionEvent event ) {
				handleOkButton();
			}
		} );
	}


	private void unbind() {
		if( job != null ) {
			PropertyBinding.unbindBidirectional( effectsGrid.selectedEffectProperty(), job.getJobParts().getEffect().effectNameProperty() );
		}
	}

}
