package np.app.fixflick.control;

import javafx.scene.control.Button;

import org.op.tools.numbers.MathTools;
import org.op.tools.numbers.Rectangle4d;

/**
 * Converts handle drags into crop-rectangle changes. Rectangle values are fractions of the image
 * (0 to 1), so pixel deltas are divided by the shown image size first.
 */
public class ImageRotateCropCalculator
{
   
   /**
    * Smallest crop width or height as a fraction of the image: 0.15 keeps at least 15% of a side.
    */
   private static final double MINCROP = 0.15;
   private final ImageRotateCrop irc;
   

   public ImageRotateCropCalculator(ImageRotateCrop parent)
   {
      irc = parent;
   }

   
   public void adjustAspectRatio()
   {
      if (null != irc.getJpRot() && irc.getJpRot().isAspectRatioLocked())
      {
         Rectangle4d r = irc.getJpRot().getCropRect().clone();
         // Width and height are fractions of different sides, so the original aspect ratio
         // converts between them. For example, w=0.5 with aspect 2 and original 1.5 gives h=0.375.
         r.h = (r.w / irc.getAspectRatio()) * irc.getJpRot().getJob().getOriginalAspectRatio();
         irc.getJpRot().setCropRect(r);
      }
   }
   
   /*
    * adjust top corner dependent on which handle is being dragged
    * prevent new width or height to be greater than image size
    */
   void adjustAspectRatio(Button src, Rectangle4d cropClone, double r, double b, Rectangle4d lastDragCrop)
   {
      // Without a previous drag rectangle there is nothing to fall back to, so no adjustment is
      // made.
      if (null == lastDragCrop)
         return;
      if (irc.isAspectRatioLocked())
      {
         
         // Height follows width first; the per-handle clamps below then keep the rectangle inside
         // the image.
         cropClone.h = (cropClone.w / irc.getAspectRatio()) * irc.getJpRot().getJob().getOriginalAspectRatio();
         if (src == irc.getBtnCropTL())
         {
            if (cropClone.w + cropClone.x > 1)
            {
               cropClone.w = 1 - cropClone.x;
            }
            if (cropClone.h + cropClone.y > 1)
            {
               cropClone.h = 1 - cropClone.y;
            }
            // The top-left handle keeps the right edge r and the bottom edge b fixed, so x and y
            // are derived from the clamped size.
            cropClone.x = r - cropClone.w;
            cropClone.y = b - cropClone.h;
            if (cropClone.y <= 0)
            {
               // top edge reached, restore previous width, x, y and height
               cropClone.w = lastDragCrop.w;
               cropClone.x = lastDragCrop.x;
               cropClone.y = lastDragCrop.y;
               cropClone.h = lastDragCrop.h;
            }
         }
         else
         {
            if (src == irc.getBtnCropTR())
            {
               
               if (cropClone.w + cropClone.x > 1)
               {
                  cropClone.w = 1 - cropClone.x;
                  if (lastDragCrop != null)
                     cropClone.y = lastDragCrop.y;
               }
            }
            else
               if (src == irc.getBtnCropBR() || src == irc.getBtnCropBL())
               {
                  if (cropClone.w + cropClone.x > 1)
                  {
                     cropClone.w = 1 - cropClone.x;
                  }
                  if (cropClone.h + cropClone.y > 1)
                  {
                     cropClone.h = 1 - cropClone.y;
                     // Only the bottom-left handle moves x, so it takes x back from the last drag
                     // when the height hits the bottom edge.
                     if (src == irc.getBtnCropBL() && lastDragCrop != null)
                        cropClone.x = lastDragCrop.x;
                     
                  }
               }
         }
         
         if (null != irc.getJpRot())
            irc.getJpRot().setCropRect(cropClone);
      }
   }

   
   void adjustCropB(double y, Rectangle4d cropClone)
   {
      double crop = y / irc.getImageShowingHeight();
      cropClone.h += crop;
      // Height never drops below MINCROP, even when dragged upward past the top.
      cropClone.h = Math.max(MINCROP, cropClone.h);
      if (cropClone.h > 1 - cropClone.y)
      {
         cropClone.h = 1 - cropClone.y;
      }
      if (null != irc.getJpRot())
         irc.getJpRot().setCropRect(cropClone);
   }


   void adjustCropL(double x, Rectangle4d cropClone, boolean secondAdjust)
   {
      if (irc.isAspectRatioLocked() && secondAdjust)
      {
         double crop = x / irc.getImageShowingWidth();
         // Crop is capped so the width keeps at least MINCROP. For example, w=0.4 allows at most
         // 0.25.
         crop = Math.min(crop, cropClone.w - MINCROP);
         // Widest width the current height allows. For example, h=0.375 with aspect 2 and original
         // 1.5 gives maxw=0.5.
         double maxw = (cropClone.h * irc.getAspectRatio()) / irc.getJpRot().getJob().getOriginalAspectRatio();
         cropClone.x += crop;
         if (cropClone.x > 0)
            cropClone.w -= crop;
         else
         {
            cropClone.w = cropClone.x - crop + cropClone.w;
            cropClone.x = 0;
         }
         // Clamping to maxw keeps the locked ratio from being exceeded by the left-edge change.
         cropClone.w = MathTools.clamp(cropClone.w, 0, maxw);
      }
      else
      {
         double crop = x / irc.getImageShowingWidth();
         // cannot crop what is already cropped
         crop = Math.min(crop, cropClone.w - MINCROP);
         // cmp to current rect
         cropClone.x += crop;
         // push on right, reduce width
         if (cropClone.x > 0)
            cropClone.w -= crop;
         else
         {
            // sent margin back to 0, shrink additional amount in width
            cropClone.w = cropClone.x - crop + cropClone.w;
            cropClone.x = 0;
         }
      }
      if (null != irc.getJpRot())
         irc.getJpRot().setCropRect(cropClone);

   }


   /*
    * reduce width to zero. cannot cross image boundary
    */
   void adjustCropR(double x, Rectangle4d cropClone, boolean secondAdjust)
   {
      if (irc.isAspectRatioLocked() && secondAdjust)
      {
         double crop = x / irc.getImageShowingWidth();
         // cannot crop what is already cropped
         crop = Math.min(crop, cropClone.w - MINCROP);
         // widest width allowed by the current height
         double maxw = (cropClone.h * irc.getAspectRatio()) / irc.getJpRot().getJob().getOriginalAspectRatio();
         cropClone.w += crop;
         // don't exceed right edge
         if (cropClone.x + cropClone.w > 1)
         {
            cropClone.w = 1 - cropClone.x;
         }
         // Applied after the right-edge check, so the width satisfies both the image edge and the
         // locked ratio.
         cropClone.w = MathTools.clamp(cropClone.w, 0, maxw);
      }
      else
      {
         double crop = x / irc.getImageShowingWidth();
         // cmp to current rect
         cropClone.w += crop;
         // don't exceed right edge
         if (cropClone.x + cropClone.w > 1)
         {
            cropClone.w = 1 - cropClone.x;
         }
         // don't allow flipping out of zone
         cropClone.w = Math.max(MINCROP, cropClone.w);
      }
      if (null != irc.getJpRot())
         irc.getJpRot().setCropRect(cropClone);
   }


   /*
    * crop top edge
    */
   void adjustCropT(double y, Rectangle4d cropClone)
   {
      double crop = y / irc.getImageShowingHeight();
      // cannot crop what is already cropped
      crop = Math.min(crop, cropClone.h - MINCROP);
      // cmp to current rect
      cropClone.y += crop;
      // push down, reduce height
      if (cropClone.y > 0)
         cropClone.h -= crop;
      else
      {
         // sent margin back to 0, shrink additional amount in height
         cropClone.h = cropClone.y - crop + cropClone.h;
         cropClone.y = 0;
      }
      if (null != irc.getJpRot())
         irc.getJpRot().setCropRect(cropClone);
   }


   /**
    * Moves the whole rectangle without resizing it.
    */
   void adjustDrag(double x, double y, Rectangle4d cropClone)
   {
      // convert pixel delta to fraction of the shown image
      double cropx = x / irc.getImageShowingWidth();
      double cropy = y / irc.getImageShowingHeight();
      cropClone.x += cropx;
      cropClone.y += cropy;
      // Keeps the rectangle inside the image. For example, w=0.4 limits x to 0..0.6.
      cropClone.x = MathTools.clamp(cropClone.x, 0, 1 - cropClone.w);
      cropClone.y = MathTools.clamp(cropClone.y, 0, 1 - cropClone.h);
      if (null != irc.getJpRot())
         irc.getJpRot().setCropRect(cropClone);
   }


}
