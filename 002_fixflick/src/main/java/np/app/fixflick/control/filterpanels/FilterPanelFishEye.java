/*
 * Drives fisheye correction from a camera choice box and a strength slider. setModel refills the
 * camera list for the job before passing it on to super. updateJobFromUi looks up the selected
 * display name in CameraLibrary. It writes that camera's name, or Camera.UNKNOWN, to the job's
 * camera metadata, then sets the strength and camera on the fisheye part. updateUiFromJob
 * reselects the job's camera and restores the strength. The camera button opens a calibration
 * dialog over the main scene. enableSubControls greys out the strength row while the
 * unknown-camera entry is chosen.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.CameraCalib;
import np.app.fixflick.control.ListCamerasHelper;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.opencv.profile.ICamNameValidChecker;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartFisheye;
import org.op.video.job.jobparts.JobParts;

public class FilterPanelFishEye extends FilterPanelBase {
    /**
     * Static and shared by every instance; each setModel passes it to ListCamerasHelper. It is
     * null unless assigned elsewhere.
     */
    public static ICamNameValidChecker DEFAULT_CAM_VALIED_CHECKER = null;
    @FXML public Label fxFisheyeLbStrength;
    @FXML
    public HBox fxHbCamStrength;
    @FXML
    public Button fxBtnCamera;
    @FXML
    public ChoiceBox<String> fxFisheyeCbCamera;
    private SliderWithTextField sldtxtCamStrength;

    @Override
    protected void enableSubControls() {
        // Each link is checked for null so that an empty box or no selection counts as a known
        // camera. The selected item is matched against the label looked up under the key cunkcam.
        boolean selectedUnknownCam = fxFisheyeCbCamera!=null && fxFisheyeCbCamera.getSelectionModel() != null && fxFisheyeCbCamera.getSelectionModel().getSelectedItem() != null && fxFisheyeCbCamera.getSelectionModel().getSelectedItem().equals(JavaApplication.getLabel("cunkcam"));
        fxHbCamStrength.setDisable(selectedUnknownCam);
        fxFisheyeLbStrength.setDisable(selectedUnknownCam);

    }

    @FXML
    public void fxHandleBtnCamera() {
        try {
            // The calibration view is loaded from FXML, and its controller is cast to CameraCalib.
            // A wrong controller type throws, and the catch below logs it.
            FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("CameraCalib"));
            CameraCalib cc = (CameraCalib) fxrc.controller;
            // Requires the main stage's scene to be a RootScene. A ClassCastException, like any
            // other failure here, ends the handler and is logged.
            RootScene rootScene = (RootScene) FxApp.getApp().getMainStage().getScene();
            cc.setParent(rootScene);
            cc.show(fxrc, JavaApplication.getLabel("ccreatecamprof"), true);
        } catch (Exception ex) {
            JavaApplication.log(ex);
        }
    }

    @Override
    public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
        return jm.getJobParts().getFisheye().enabledProperty();
    }

    @Override
    protected Control [] getFilterControls() {
        // Both the strength slider and the camera box are listed, unlike the single slider of the
        // effect panel.
        return new Control[]{sldtxtCamStrength.fxSlider,fxFisheyeCbCamera};
    }

    @Override
    protected JobPartFisheye getJobPart() {
        return jobParts.getFisheye();
    }

    @Override
    protected String getTpUiBindId() {
        return "FiltersPanel.fxTpFisheye";
    }

    private void initCameraList(Job jm) {
        // With a null job the list is left as it was; it is neither cleared nor refilled.
        if (jm != null) {
            ListCamerasHelper lch = new ListCamerasHelper();
            lch.initCamerasList(fxFisheyeCbCamera, jm, null,DEFAULT_CAM_VALIED_CHECKER);
        }
    }

    @Override
    protected void initControls() {
        sldtxtCamStrength = SliderWithTextField.create(0.01, 0.01, 0.0, 2.0, 1.0, 0, true, false, false, 2);
        sldtxtCamStrength.setDoubleClickDefaultValue(1d);
        sldtxtCamStrength.setTextOffsetValue(0.0d);
        fxHbCamStrength.getChildren().add(sldtxtCamStrength.fxRoot);
        HBox.setHgrow(sldtxtCamStrength.fxRoot, Priority.ALWAYS);
    }

    @Override
    public void setModel(Job jobModel, JobParts jps) {
        initCameraList(jobModel);
        super.setModel(jobModel, jps);
    }



    @Override
    protected void updateJobFromUi() {
        // A null selection or a name the library does not resolve gives null here.
        Camera newCam = CameraLibrary.getInstance().getCameraByDisplayName(fxFisheyeCbCamera.getSelectionModel().getSelectedItem());
        if(newCam != null) {
            // The metadata stores the library's display name, not the raw box text.
            jobModel.metaProps.camera.set(newCam.getDisplayName());
        }
        else {
            jobModel.metaProps.camera.set(Camera.UNKNOWN);
        }
        JobPartFisheye jpf = getJobPart();
        jpf.setStrength(sldtxtCamStrength.fxSlider.getValue());
        // newCam may be null. For example, choosing an entry the library lacks leaves the metadata
        // at Camera.UNKNOWN and passes null here.
        jpf.setCamera(newCam);
    }

    @Override
    protected void updateUiFromJob() {
        ListCamerasHelper lch = new ListCamerasHelper();
        // The camera selection is restored from the job, not from the fisheye part. This pairs
        // with updateJobFromUi writing the job's camera metadata.
        lch.selectCamFromJob(fxFisheyeCbCamera, jobModel);
        JobPartFisheye jpf=getJobPart();
        sldtxtCamStrength.fxSlider.setValue(jpf.getStrength());
    }

}
