/*
 * Fills a ChoiceBox with camera display names and keeps its selection in step with a Job.
 * initCamerasList stores the box, the job, the unknown-entry text and the name checker in fields.
 * It fills the box if the box is empty, selects the job's camera and registers an observer on two
 * CameraLibrary observer lists. When either list fires, handleCamerasChanged rebuilds the items
 * from the stored fields and tries to restore the earlier selection.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.scene.control.ChoiceBox;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.opencv.profile.ICamNameValidChecker;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

/**
 * Service/helper class for application code to directly work
 * with a JavaFX camera listing form
 *
 */
public class ListCamerasHelper {
   /**
    * This field and the next three are set by initCamerasList and reused on every refresh. Before
    * that call, handleCamerasChanged does nothing because cbCam and job are null.
    */
   private ChoiceBox<String> cbCam = null;
   private Job job = null;
   private String unknownCamOverride = null;
   ICamNameValidChecker ccheck;

   /**
    * Creates FisheyeCamera list to use in the respective GUI components (ChoiceBox, ListBox)
    *
    * @param j
    * @return
    */
   private List<String> createCamerasList(Job j, String unknownCamStringOverride, ICamNameValidChecker camCheck) {
      List<String> cams = CameraLibrary.getInstance().getCameraDisplayNamesSorted(camCheck, false, true);
      
      // The entry matching the input file's camera is replaced in place by its name plus the
      // reccamera label, so it keeps its sorted position.
      if (j != null && j.getInputFile().getCamera() != null) {
         for (int i=0;i<cams.size(); i++) {
            String camname = cams.get(i);
            if (camname.equals(j.getInputFile().getCamera().getDisplayName())) {
               String camRecommended = getRecommendedCamera(camname);
               cams.remove(i);
               cams.add(i, camRecommended);
               break;
            }
         }
      }
      
      // Add "Unknown..."-Namestring at index 0
      if (unknownCamStringOverride == null)
         cams.add(0, Camera.UNKNOWN);
      else
         cams.add(0, unknownCamStringOverride);
      
      return cams;
   }
   
   private String getRecommendedCamera(String camname) {
      return camname + JavaApplication.getLabel("reccamera");
   }
   
   private void handleCamerasChanged() {
      try {
         if (cbCam!=null && job != null) {
            // Remember the previously selected camera name as string
            String selectedCam = cbCam.getSelectionModel().getSelectedItem();
            // Update it
            cbCam.getItems().clear();
            List<String> createCamerasList = createCamerasList(job, unknownCamOverride, ccheck);
            cbCam.getItems().addAll(createCamerasList);
            
            // selectCamFromJob picks the job's camera first. The re-selection below then overrides
            // it whenever the old item still exists, and otherwise falls back to index 0, the
            // unknown entry.
            selectCamFromJob(cbCam, job);
            // Re-select the same camera as before refresh
            if (createCamerasList.contains(selectedCam))
               cbCam.getSelectionModel().select(selectedCam);
            else
               cbCam.getSelectionModel().select(0);
         }
      }
      catch (Exception ex) {
         JavaApplication.log(ex);
      }
   }
   
   public void initCamerasList(ChoiceBox<String> cbCamera, Job j) {
      initCamerasList(cbCamera, j, null, null);
   }
   
   /**
    * Initializes a camera list to use in the JavaFX GUI
    *
    * @param cbCamera
    */
   public void initCamerasList(ChoiceBox<String> cbCamera, Job j, String unknownCamStringOverride, ICamNameValidChecker camCheck) {
      this.cbCam = cbCamera;
      this.job = j;
      unknownCamOverride = unknownCamStringOverride;
      ccheck = camCheck;
      
      // A box that already has items is left as it is, so names from an earlier fill stay.
      if (cbCamera.getItems().size() == 0) {
         List<String> createCamerasList = createCamerasList(j, unknownCamStringOverride, camCheck);
         cbCamera.getItems().addAll(createCamerasList);
      }
      
      selectCamFromJob(cbCamera, j);

      // Each call adds one more observer to both lists.
      Delegs.VoidObserver obsCamChanged = new Delegs.VoidObserver() {            
         @Override public void invoke() {
            handleCamerasChanged();
         }
      };
      
      CameraLibrary.getInstance().observersEnabledCamerasChanged.add( obsCamChanged );
      CameraLibrary.getInstance().observersUserCamerasListChanged.add( obsCamChanged );
   }
   
   public void selectCamFromJob(ChoiceBox<String> cbCamera, Job j) {
      try {
         // The fisheye part's camera takes precedence; the input file's camera is used only when
         // that one is null.
         Camera cam = j.getJobParts().getFisheye().getCamera();
         if (cam == null)
            cam = j.getInputFile().getCamera();
         
         // When there is no camera and the box is empty, cam.getDisplayName throws and the catch
         // clears the selection.
         if (cam == null && cbCamera.getItems().size() > 0)
            cbCamera.getSelectionModel().select(0);
         else {
            String dispName = cam.getDisplayName();
            // createCamerasList may have renamed the input file's camera, listing a name N as N
            // plus the reccamera label, so that form is tried.
            if (!cbCamera.getItems().contains(dispName))
               dispName = getRecommendedCamera(dispName);
            cbCamera.getSelectionModel().select(dispName);
         }
      }
      catch(Exception ex) {
         // Any failure along the way leaves nothing selected.
         cbCamera.getSelectionModel().select(null);
      }
   }
}
