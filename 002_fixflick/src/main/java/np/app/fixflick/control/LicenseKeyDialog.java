/*
 * Lets the user enter a license key and shows whether it is valid. On opening, initKey puts the
 * key stored under option 0 into the text field. The listener added in initialize then trims the
 * text, stores it back under option 0 and starts a check through FxTools.runInWorker. In that
 * check, checkKey sets the shared validKey flag and handleKeyChecked shows the matching label and
 * icon.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license2.KeyChecker;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.tools.misc.StringTools;
import org.op.tools.ui.SystemBrowser;

public class LicenseKeyDialog extends PseudoModalDialog2 {
   /**
    * Both icons are loaded once per dialog instance and reused for every check result.
    */
   private final Image imgOk = new Image(AppFace.get().getImageResource("small_ok.png").toExternalForm());
   private final Image imgError = new Image(AppFace.get().getImageResource("small_error.png").toExternalForm());
   
   @FXML public Label fxLblValid;
   @FXML public TextField fxTxtKey;
   @FXML public ImageView fxImgValid; 
      
   /**
    * Written by checkKey and read by handleKeyChecked. It is not reset before a check, so when
    * there are no licensing names it keeps its previous result.
    */
   private boolean validKey = false;
      
   private void checkKey() {
      KeyChecker kc = new KeyChecker();
            
      final String[] appnames = JavaApplication.getApp().getAppLicensingNames();
      String key = fxTxtKey.getText();
      // Only the first licensing name is checked
      if (appnames.length > 0) {
         String appname = appnames[0];
         // A special or promo key is accepted without the per-name check, and the current app
         // version is saved under option 62.
         if (kc.isSpecialOrPromoLicense(JavaApplication.getApp(), key)) {
            validKey = true;
            AppOptionsStore.getInstance().setOption(62, JavaApplication.getApp().getAppDesc().appVersion);
         } else {
            validKey = kc.isValidKey(new String[] {appname}, key);
         }
      }
   }
   
   @Override protected void doWhenDialogOpen() {
      initKey();
   }
   
   @FXML public void fxHandleBtnClose() {
      close();
   }
   
   /**
    * Opens the link from the linkgetkey label and falls back to the buylink property when that is
    * empty; if both are empty nothing happens.
    */
   @FXML public void fxHandleGetKey() {
      String getKeyUrl = JavaApplication.getLabel("linkgetkey");
      if (!StringTools.isEmpty(getKeyUrl))
         SystemBrowser.navigate(getKeyUrl);
      else {
         getKeyUrl = JavaApplication.getApp().getPropertyString("buylink");
         if (!StringTools.isEmpty(getKeyUrl))
            SystemBrowser.navigate(getKeyUrl);
      }
   }
   
   private void handleKeyChecked() {
      if (validKey) {
         fxLblValid.setText(JavaApplication.getLabel("keyvalid"));
         fxImgValid.setImage(imgOk);
      }
      else {
         fxLblValid.setText(JavaApplication.getLabel("keyinvalid"));
         fxImgValid.setImage(imgError);
      }
   }
   
   private void handleKeyTextChanged() {
      String trimmed = fxTxtKey.getText().trim();
      // Writing back the trimmed text fires the listener again, and that second pass takes the
      // else branch. For example, ' AB1 ' is set to 'AB1', which is then stored and checked once.
      if (!trimmed.equals(fxTxtKey.getText()))
         fxTxtKey.setText(trimmed);
      else {
         // Every edit is saved at once, so the next time the dialog opens, initKey restores it.
         AppOptionsStore.getInstance().setOption(0, fxTxtKey.getText());
         fxLblValid.setText("");
         startCheckKey();
      }
   }
   
   @FXML public void initialize() {
      fxTxtKey.textProperty().addListener( new ChangeListener<String>() {
         @Override public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            handleKeyTextChanged();
         }
      } );
   }
   
   private void initKey() {
      String key = AppOptionsStore.getInstance().getOption(0);
      // A missing option is shown as an empty field.
      if (key == null)
         key = "";
      fxTxtKey.setText(key);
   } 
   
   private void startCheckKey() {
      // Clears the previous result before the check starts, so no stale icon stays visible while
      // it runs.
      fxLblValid.setText("");
      fxImgValid.setImage(null);
      
      FxTools.runInWorker( new Runnable() { 
         @Override public void run() {
            checkKey();
         }
      }, new Runnable() { 
         @Override public void run() {
            handleKeyChecked();
         }
      } );            
   }
}
