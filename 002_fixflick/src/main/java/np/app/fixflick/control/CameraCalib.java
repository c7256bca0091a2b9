/*
 * Dialog controller for camera lens calibration from a photo. A file chosen with the open button
 * or dropped onto the main window is loaded, shrunk to at most 1000 pixels per side and shown as
 * the before image. It is then calibrated on a worker thread, which shows the undistorted result.
 * The resulting calibration data is kept in a field that the save button stores under a
 * user-entered name, and a list of saved camera profiles supports multi-select deletion and
 * submission. While the dialog is open it takes over the main scene's drag-and-drop handling and
 * gives it back on close.
 */
package np.app.fixflick.control;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.usercalib.UserCameras;
import np.app.fixflick.web.CameraSubmitter;

import org.op.opencv.CvTools;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.calibration.Calibrator;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.IDragDropEventHandler;
import org.op.tools.fx.dialogs.InputDialogOkHandler;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;
import org.op.tools.misc.ResourceLoader;
import org.op.tools.misc.StringTools;
import org.op.video.filter.FilterUndistort;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class CameraCalib extends PseudoModalDialog2 implements IDragDropEventHandler {

    private static final int CALIB_MAXSIZE = 1000;

    @FXML
    public VBox fxVbTab1;

    @FXML
    public HBox fxHboxOverlay;

    @FXML
    public ListView<String> fxLstCameras;
    ObservableList<String> lstCameras = FXCollections.observableArrayList();

    @FXML
    public Label fxLabelLoaded;
    @FXML
    public Label fxLabelCorrected;

    @FXML
    public ImageView fxImgBefore;
    @FXML
    public ImageView fxImgAfter;

    /**
     * Set from the worker thread once calibration succeeds and cleared at the start of each new
     * calibration; null means there is nothing to save.
     */
    CalibData calibData = null;
    private RootScene rootScene;

    /**
     * Calibration and undistortion run off the FX thread, and image and label updates are posted
     * back with Platform.runLater because JavaFX nodes must be changed on the FX thread. On
     * failure an error dialog is shown and the corrected image is cleared.
     */
    private void calcCalibration(final Mat mat) {
	FxTools.runInWorker(new Runnable() {
	    @Override
	    public void run() {
		try {
		    calibData = new Calibrator().calibrate(mat);
		    FilterUndistort fud = new FilterUndistort(null);
		    Mat out = fud.undistort(mat, calibData, 1);
		    final InputStream imageInputStream = CvTools.getImageInputStream(out);
		    if (null != imageInputStream) {
			final Image img = new Image(imageInputStream);
			Platform.runLater(new Runnable() {

			    @Override
			    public void run() {
				fxLabelCorrected.setVisible(true);
				fxImgAfter.setImage(img);
			    }
			});
		    }
		} catch (Exception ex) {
		    Platform.runLater(new Runnable() {

			@Override
			public void run() {
			    FxDialogs.error(JavaApplication.getLabel("ccaliberrort"), JavaApplication.getLabel("ccaliberrorm"));
			    fxLabelCorrected.setVisible(false);
			    fxImgAfter.setImage(null);
			}
		    });
		}
	    }
	}, null);
    }

    private void calibrate(File file) {
	// Cleared first so a save cannot store data from a previous image while this one is being
	// calibrated or after it fails.
	calibData = null;
	Mat mat = loadCalibFile(file);

	if (mat != null) {
	    // The overlay covering the image area is hidden once a readable image is loaded.
	    fxHboxOverlay.toBack();
	    fxHboxOverlay.setVisible(false);

	    InputStream imageInputStream = CvTools.getImageInputStream(mat);
	    if (null != imageInputStream) {
		Image img = new Image(imageInputStream);
		fxImgBefore.setImage(img);
		fxLabelLoaded.setVisible(true);
		calcCalibration(mat);
	    }
	}
    }

    @Override
    protected void close() {
	// Hands the drag-and-drop override back to the main scene before closing, so later drops go to
	// the scene again.
	setDragDropHandler(null);
	super.close();
    }

    protected void doWhenDialogOpen() {
	setDragDropHandler(this);
    }

    @FXML
    public void fxHandleBtnClose() {
	close();
    }

    @FXML
    public void fxHandleBtnDeleteCam() {
	// The selection is copied before the confirmation dialog, and the profiles are reloaded after
	// deleting so the list shows what remains.
	final ObservableList<String> selItems = getSelectedCams();
	if (selItems.size() > 0) {
	    FxDialogs.yesNo(JavaApplication.getLabel("cdelcamproft"), JavaApplication.getLabel("cdelcamprofm"), new YesNoCancelDialogHandler() {
		@Override
		public void handle(int response) {
		    if (response == FxDialogs.YES) {
			UserCameras uc = new UserCameras();
			uc.deleteCameras(selItems);
			loadCams();
		    }
		}
	    });
	}
    }

    @FXML
    public void fxHandleBtnOpen() {
	try {
	    FileChooser fileChooser = FileChooserManager.createFileChooser(true, false);
	    File file = fileChooser.showOpenDialog(rootScene.getWindow());

	    if (file != null && file.exists() && !file.isDirectory()) {
		FileChooserManager.saveOpenedDir(file, 56);
		calibrate(file);
	    }
	} catch (Exception ex) {
	    JavaApplication.log(ex);
	}
    }

    @FXML
    public void fxHandleBtnSave() {
	// Without calibration data the button does nothing; the dialog is closed right after the name
	// prompt is opened, and an empty or missing name stores nothing.
	if (calibData != null) {
	    final String q = JavaApplication.getLabel("csavecamname");
	    FxDialogs.input(JavaApplication.getLabel("csaveprofile"), q, new InputDialogOkHandler() {
		@Override
		public void handleOkResponse(HashMap<String, String> responses) {
		    String response = responses.get(q);
		    if ((response != null) && (response.length() > 0)) {
			new UserCameras().saveCamera(response, calibData);
			FxDialogs.info(JavaApplication.getLabel("csavecamt"), JavaApplication.getLabel("csavecamm"));
		    }
		}
	    }, 75.0);
	    close();
	}
    }

    @FXML
    public void fxHandleBtnSubmitCam() {
	ObservableList<String> selItems = getSelectedCams();
	if (selItems.size() > 0) {
	    new CameraSubmitter().submit(dialogStage, selItems);
	}
    }

    @FXML
    public void fxHandleHyperlinkChessboard() {
	// Copies the bundled chessboard PDF into a temp file that is deleted when the JVM exits, then
	// opens it in the browser; nothing happens if no file comes back.
	InputStream is = AppFace.get().getResourceAsInputStream("chessboard.pdf");
	File f = ResourceLoader.saveResourceToTempDir(is, "pdf", JavaApplication.getApp().getAppDesc().folderName);
	if (f != null) {
	    f.deleteOnExit();
	    FxBrowser.navigate(f.toURI().toString());
	}
    }

    @FXML
    public void fxHandleHyperlinkSample() {
	InputStream is = AppFace.get().getResourceAsInputStream("sample.jpg");
	File f = ResourceLoader.saveResourceToTempDir(is, "jpg", JavaApplication.getApp().getAppDesc().folderName);
	if (f != null) {
	    f.deleteOnExit();
	    FxBrowser.navigate(f.toURI().toString());
	}
    }

    public ObservableList<String> getSelectedCams() {
	// Returns a new list holding the selected names, so it stays the same when the selection or
	// the list items change later.
	ObservableList<String> selItems = fxLstCameras.getSelectionModel().getSelectedItems();
	return FXCollections.observableArrayList(selItems);
    }

    @Override
    public void handleDragDropped(DragEvent event) {
	try {
	    Dragboard db = event.getDragboard();
	    boolean success = false;
	    // The drop counts as completed as soon as files are present; only the first file is
	    // calibrated, later, via Platform.runLater.
	    if (db.hasFiles()) {
		success = true;

		final List<File> draggedFiles = db.getFiles();
		if ((draggedFiles != null) && (draggedFiles.size() > 0)) {
		    Platform.runLater(new Runnable() {

			@Override
			public void run() {
			    calibrate(draggedFiles.get(0));
			}
		    });
		}
	    }
	    event.setDropCompleted(success);
	} catch (Exception ex) {
	    event.setDropCompleted(false);
	} finally {
	    event.consume();
	}
    }

    private void initCamList() {
	fxLstCameras.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
	fxLstCameras.setItems(lstCameras);

	loadCams();
    }

    @FXML
    public void initialize() {
	fxLabelLoaded.setVisible(false);
	fxLabelCorrected.setVisible(false);
	initCamList();
	// The overlay starts in front of the images, and both labels stay hidden until an image is
	// loaded.
	fxHboxOverlay.toFront();
    }

    protected Mat loadCalibFile(File file) {
	try {
	    Mat mat = CvTools.loadImage(file.getAbsolutePath());

	    // An empty Mat means the image could not be decoded and takes the same error path as a
	    // load exception, after which the method returns null.
	    if (mat.empty()) {
		throw new Exception("");
	    }
	    return resizeToReasonableSize(mat);

	} catch (Exception ex) {
	    FxDialogs.error(JavaApplication.getLabel("cfilereaderrt"), JavaApplication.getLabel("cfilereaderrm") + file.getAbsolutePath() + StringTools.BR + ex.getMessage());
	}
	return null;
    }

    private void loadCams() {
	UserCameras uc = new UserCameras();
	List<String> camNames = uc.loadCameraNames();
	lstCameras.clear();
	lstCameras.addAll(camNames);
    }

    private Mat resizeToReasonableSize(Mat mat) {
	// Halves both sides until neither exceeds CALIB_MAXSIZE, releasing each old Mat; 4000x3000
	// becomes 2000x1500 and then 1000x750. Division is integer, so odd sizes round down.
	while ((mat.width() > CALIB_MAXSIZE) || (mat.height() > CALIB_MAXSIZE)) {
	    Mat mat1 = CvTools.resize(mat, new Size(mat.width() / 2, mat.height() / 2));
	    CvTools.release(mat);
	    mat = mat1; // 4x smaller
	}
	return mat;
    }

    private void setDragDropHandler(IDragDropEventHandler hdlr) {
	try {
	    // Assumes the main stage's scene is a RootScene; any failure, such as a cast error, is
	    // only logged.
	    final RootScene rs = ((RootScene) FxApp.getApp().getMainStage().getScene());
	    rs.setDragDropHandleOverride(hdlr);
	} catch (Exception ex) {
	    JavaApplication.log(ex);
	}
    }

    public void setParent(RootScene rootScene) {
	this.rootScene = rootScene;
    }
}
