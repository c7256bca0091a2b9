/*
 * Base for controllers that show an Image2Process in a subclass-supplied ImageView. It shrinks
 * OpenCV mats to the view's fit box and computes the on-screen size of the image inside that box,
 * which can turn pixel distances into fractions of the image.
 */
package np.app.fixflick.control;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.op.opencv.CvTools;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Size;

abstract class ImageThumbFilterController
{

   class Delta
   {
      double x = 0.0;
      double y = 0.0;
   }

   protected Image2Process i2p;
   protected Mat originalMat = null;
   protected boolean isUpdatingFilters = false;

   abstract protected ImageView getImageView();

   protected Mat downsizeMat(Mat m)
   {
      int mw = m.width();
      double fw = getImageView().getFitWidth();
      int mh = m.height();
      double fh = getImageView().getFitHeight();
      // Shrinks only when both sides exceed the fit box; the source mat is released and the
      // resized one returned, so callers must use the return value.
      if (mw > fw && mh > fh)
      {
         Size s = CvTools.fitIn(mw, mh, fw, fh);
         Mat resized = CvTools.resize(m, s);
         CvTools.release(m);
         m = resized;
      }
      return m;
   }

   protected double getImageShowingHeight()
   {
      Image img = getImageView().getImage();
      // Returning 1 without an image keeps the result usable as a divisor.
      if (img == null)
         return 1;
      double imgAspect = img.getWidth() / img.getHeight();
      double fitW = getImageView().getFitWidth();
      double fitH = getImageView().getFitHeight();

      double fitAspect = fitW / fitH;
      double showHeight = fitH;
      // Example: a 400x200 image in a 300x300 box has aspect 2 >= 1, so it fills the width and
      // shows 300/2 = 150 high, while the width method returns 300.
      if (imgAspect >= fitAspect)
      {
         showHeight = Math.min(fitW / imgAspect, fitH);
      }
      return showHeight;
   }

   protected double getImageShowingWidth()
   {
      Image img = getImageView().getImage();
      if (img == null)
         return 1;
      double imgAspect = img.getWidth() / img.getHeight();
      double fitW = getImageView().getFitWidth();
      double fitH = getImageView().getFitHeight();
      double fitAspect = fitW / fitH;
      double showWidth = fitW;
      if (imgAspect < fitAspect)
      {
         showWidth = Math.min(fitW, fitH * imgAspect);
      }
      return showWidth;
   }

}
