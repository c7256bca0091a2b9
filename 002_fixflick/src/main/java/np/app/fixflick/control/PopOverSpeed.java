/*
 * Speed popover for a job: setJob hands the speed and fps boxes to a ListSpeedFpsHelper, which
 * fills them. The reset button copies the job's own fps into the output settings, and OK closes
 * the popover.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.video.job.Job;

public class PopOverSpeed extends AnchorPane implements IPopOverCloseable {

	@FXML public Button fxBtnOk;
	@FXML public HBox fxHboxSpeed;
	@FXML public HBox fxHboxFps;

	/**
	 * Created anew by each setJob call.
	 */
	ListSpeedFpsHelper listhelp = null;
	Job job = null;


	public void closePopOver() {
		// nothing to do
	}


	@FXML
	public void fxHandleBtnResetFps() {
		// Restores the output frame rate to the job's source rate.
		double fps = job.getFps();
		job.getOutputSettings().setOutFps( fps );
	}



	public PopOver.ArrowLocation getArrowLocation() {
		return PopOver.ArrowLocation.LEFT_CENTER;
	}


	public Button getCancelButton() {
		return null;
	}


	public Button getCloseButton() {
		return fxBtnOk;
	}


	public boolean isNoArrow() {
		return false;
	}


	public void setJob( Job j ) {
		job = j;
		listhelp = new ListSpeedFpsHelper( fxHboxSpeed, fxHboxFps, job, null );
	}

}
