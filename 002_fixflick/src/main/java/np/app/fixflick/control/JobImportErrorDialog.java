/*
 * Lists files that could not be imported in a pseudo-modal dialog. The static show and
 * showIfNeeded entry points load the dialog from FXML on the FX thread and fill its list;
 * initialize binds the ListView to an observable list, so setJobErrorList updates the view
 * directly. On macOS, init may also open a web page depending on the app's edition property.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;

import np.app.fixflick.FxApp;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.os.OsTools;

public class JobImportErrorDialog extends PseudoModalDialog
{

   public static void show(String filename)
   {
      final List<String> corruptFiles = new ArrayList<>();
      corruptFiles.add(filename);
      JobImportErrorDialog.showIfNeeded(corruptFiles);
   }

   public static void showIfNeeded(final List<String> corruptFiles)
   {
      // Null or empty lists show nothing, which is how the import dialog avoids an error dialog
      // after a clean or cancelled import.
      if (corruptFiles != null && corruptFiles.size() > 0)
      {
         Platform.runLater(new Runnable()
         {

            @Override
            public void run()
            {
               FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("JobImportErrorDialog"));
               JobImportErrorDialog jied = (JobImportErrorDialog)fxrc.controller;
               jied.setJobErrorList(corruptFiles);
               jied.show(fxrc, JavaApplication.getLabel("notimported"), false);
            }
         });
      }
   }

   @FXML
   public ListView<String> fxLstError;
   
   ObservableList<String> lstErrorJobs = FXCollections.observableArrayList();

   @FXML
   public void fxHandleBtnOk()
   {
      close();
   }

   @Override
   protected void init()
   {
      showSteamMacNotification();
   }

   @FXML
   public void initialize()
   {
      fxLstError.setItems(lstErrorJobs);
   }

   @Override
   protected boolean isPreventCloseApp()
   {
      return false;
   }

   public void setJobErrorList(List<String> corruptFiles)
   {
      lstErrorJobs.clear();
      lstErrorJobs.addAll(corruptFiles);
   }

   private void showSteamMacNotification()
   {
      if (OsTools.isOsMac())
      {
         // String.valueOf turns a missing property into the text "null", so trim and the
         // comparison below never see a null.
         String edition = String.valueOf(FxApp.getApp().getPropertyString("edition")).trim();
         if (edition.equalsIgnoreCase("steam"))
         {
            FxBrowser.navigate("http://steamcommunity.com/games/364240/announcements/detail/585867365797558360");
         }
      }
   }

}
