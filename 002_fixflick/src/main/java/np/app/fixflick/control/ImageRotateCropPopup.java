/*
 * Hosts the rotate/crop editor inside a pop-over: setImage loads the ImageRotateCrop view, hands
 * it the image and puts its root into fxContainer, keeping the image and job for later. When the
 * pop-over closes, closePopOver flags the image's job as changed and may copy the rotation angle
 * to the stored job. The arrow location set before showing also decides whether the pop-over
 * reports having no arrow.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;

public class ImageRotateCropPopup extends AnchorPane implements IPopOverCloseable
{

   @FXML
   public HBox fxContainer;
   @FXML
   public Button fxBtnClose;

   Image2Process i2p = null;
   Job job = null;
   private PopOver.ArrowLocation arrowLoc = PopOver.ArrowLocation.RIGHT_CENTER;

   public ImageRotateCropPopup()
   {}
   
   @Override
   public void closePopOver()
   {
      // Without setImage having run there is nothing to mark or copy.
      if (i2p != null)
      {
         i2p.getJob().changed(true);
         // Reference comparison: the angle is copied only when the image works on its own job's
         // parts object, not on a separate set.
         if (i2p.getJobParts() == i2p.getJob().getJobParts())
         {
            if (job != null)
            {
               // crop / rotate is applied to image, copy the rot angle back to the job
               // use angle from current job
               job.getJobParts().getRotateCrop().setAngle(i2p.getJobParts().getRotateCrop().getAngle());
               
            }
         }
      }
   }

   public PopOver.ArrowLocation getArrowLocation()
   {
      return arrowLoc;
   }
   
   @Override
   public Button getCancelButton()
   {
      return null;
   }
   
   @Override
   public Button getCloseButton()
   {
      return fxBtnClose;
   }
   
   @Override
   public boolean isNoArrow()
   {
      // Only LEFT_CENTER counts as having no arrow; the default RIGHT_CENTER shows one.
      return arrowLoc == PopOver.ArrowLocation.LEFT_CENTER;
   }

   public void setArrowLoc(PopOver.ArrowLocation arrowLoc)
   {
      this.arrowLoc = arrowLoc;
   }
   
   public void setImage(Image2Process currentImage, Job jm)
   {
      this.job = jm;
      this.i2p = currentImage;
      FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("ImageRotateCrop"));
      ImageRotateCrop irc = (ImageRotateCrop)fxrc.controller;
      irc.setImage(currentImage);
      // Clearing first leaves exactly one editor in the container when setImage is called again.
      fxContainer.getChildren().clear();
      fxContainer.getChildren().add(fxrc.root);
   }
   
}
