/*
 * Popover content for picking a job's camera. setJob fills the choice box, binds its value both
 * ways to the job's camera property, and sets up the OK button. Closing the popover removes the
 * binding. The arrow points from the left center, and there is no cancel button.
 */
package np.app.fixflick.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.PopOver;
import org.op.opencv.profile.Camera;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartFisheye;

public class PopOverCamera extends AnchorPane implements IPopOverCloseable {

	@FXML
	public ChoiceBox<String>	fxCbCamera;
	@FXML
	public Button				fxBtnOk;
	Job							job		= null;

	private void bind() {
		// Without a job there is nothing to bind to, so the choice box stays independent.
		if (job != null) {
			PropertyBinding.bindBidirectional(fxCbCamera.valueProperty(), job.metaProps.camera);
		}
	}

	public void closePopOver() {
		unbind();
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

	public void setJob(Job j) {
		this.job = j;
		// new camera list maker
		new ListCamerasHelper().initCamerasList(fxCbCamera, j);

		bind();

		// Each setJob replaces the previous OK handler, and the handler reads the job field when
		// clicked.
		fxBtnOk.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// OK can only switch the fisheye job part off: it stays enabled only if it already
				// was and a camera other than Camera.UNKNOWN is chosen.
				JobPartFisheye jpf = job.getJobParts().getFisheye();
				boolean value = jpf.isEnabled() && !Camera.UNKNOWN.equals(job.metaProps.camera.get());
				jpf.setEnabled(value);
			}
		});
	}

	private void unbind() {
		if (job != null) {
			PropertyBinding.unbindBidirectional(fxCbCamera.valueProperty(), job.metaProps.camera);
		}
	}

}
