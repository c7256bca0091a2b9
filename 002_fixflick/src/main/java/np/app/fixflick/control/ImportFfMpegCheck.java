/*
 * Before an import, checks whether FFmpeg is available and, if it is not and the list holds
 * non-image files, asks the user about it through a yes/no dialog. The dialog's handler removes
 * every non-image file from the caller's list unless showDialogAndDownload reports success, so the
 * list object passed in is edited in place.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.Stage;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;
import org.op.tools.misc.StringTools;
import org.op.video.meta.FileTypes;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class ImportFfMpegCheck
{

   private final Stage parentWindow;

   public ImportFfMpegCheck(Stage parent)
   {
      parentWindow = parent;
   }

   public void checkFfMpeg(final List<File> allFiles)
   {
      FfMpegExecutor ffmpeg = new FfMpegExecutor();
      if (!ffmpeg.isFfMpegInstalled())
      {
         for (File f : allFiles)
         {
            if (f == null)
               continue;
            final String fname = f.getName();
            // The first non-image file triggers the question; the break below keeps it to one
            // dialog however many videos the list holds.
            if (!FileTypes.isImage(fname))
            {
               FxDialogs.yesNo(JavaApplication.getLabel("cdlfft"),
                     JavaApplication.getLabel("cdlffm1")
                           + StringTools.BR +
                           JavaApplication.getLabel("cdlffm2")
                           + " "
                           + JavaApplication.getLabel("cdlffm3"),
                     new YesNoCancelDialogHandler()
                     {

                        @Override
                        public void handle(int response)
                        {
                           // Both a No answer and an unsuccessful download end with only images
                           // left in the list.
                           if (response == FxDialogs.YES)
                           {
                              if (!showDialogAndDownload())
                              {
                                 removeVideos(allFiles);
                              }
                           }
                           else
                           {
                              removeVideos(allFiles);
                           }
                        }
                     });
               break;
            }
         }
      }
   }

   private void removeVideos(List<File> allFiles)
   {
      List<File> toRemove = new ArrayList<>();
      for (File f : allFiles)
      {
         if (!FileTypes.isImage(f.getName()))
         {
            toRemove.add(f);
         }
      }
      // Collected first and removed in one call, since removing inside the for-each loop would
      // throw ConcurrentModificationException for an ArrayList.
      allFiles.removeAll(toRemove);
   }

   private boolean showDialogAndDownload()
   {
      return false;
   }

}
