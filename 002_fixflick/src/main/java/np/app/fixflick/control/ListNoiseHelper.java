/*
 * Maps between the job's denoise device value and a ChoiceBox whose only entry is the localized
 * CPU label. The internal value "cpu" is shown as that label and is turned back into "cpu" when
 * written to the job.
 */
package np.app.fixflick.control;

import javafx.scene.control.ChoiceBox;

import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;

public class ListNoiseHelper {
   public static void initCbNoiseCompute(Job job, ChoiceBox<String> fxNoiseCbCompute) {
      // Compute Units
      fxNoiseCbCompute.getItems().clear();
      fxNoiseCbCompute.getItems().add(JavaApplication.getLabel("cnoisecpu")); // "CPU" is always an option
      
      String denoiseDevice = job.getJobParts().getNoise().getDenoiseDevice();
      selectDenoiseDevice(denoiseDevice, fxNoiseCbCompute);
   }     
   
   private static void selectDenoiseDevice(String device, ChoiceBox<String> fxNoiseCbCompute) {
      // Other device values are selected unchanged, by matching them against the item text.
      if (device.equals("cpu")) {
         device = JavaApplication.getLabel("cnoisecpu");
         fxNoiseCbCompute.getSelectionModel().select(device);
      }
      else
         fxNoiseCbCompute.getSelectionModel().select(device);
   }
   
   public static void selectNoiseModeFromJob(Job job, ChoiceBox<String> fxNoiseCbCompute) {
      String device = "cpu";
      selectDenoiseDevice(device, fxNoiseCbCompute);
   }

   /**
    * Writes the same value both to the given JobParts and to the job's own parts.
    */
   public static void setNoiseModeToJob(Job job, JobParts jps, ChoiceBox<String> fxNoiseCbCompute) {
      String selnoise = String.valueOf(fxNoiseCbCompute.getSelectionModel().getSelectedItem());
      if (selnoise.equals(JavaApplication.getLabel("cnoisecpu"))) {
         jps.getNoise().setDenoiseDevice( "cpu" );
         job.getJobParts().getNoise().setDenoiseDevice( "cpu" );
      }
      else {
         jps.getNoise().setDenoiseDevice( selnoise );
         job.getJobParts().getNoise().setDenoiseDevice( selnoise );
      }
   }
}
