/*
 * Dialog controller with three buttons: close, contact, and a review link opened in the system
 * browser.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;

import np.app.fixflick.FxAppAskReview;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.tools.fx.web.ContactUs;
import org.op.tools.ui.SystemBrowser;

public class AskForReview extends PseudoModalDialog2 {

    protected void doWhenDialogOpen() {
    }

    @FXML
    public void fxHandleBtnClose() {
	close();
    }

    @FXML
    public void fxHandleBtnContact() {
	// The dialog closes only if contacting succeeds; a failure is logged and leaves the dialog
	// open.
	try {
	    new ContactUs().contact(dialogStage);
	    close();
	} catch (Exception ex) {
	    JavaApplication.log(ex);
	}
    }

    @FXML
    public void fxHandleBtnReview() {
	// Same rule as contact: the dialog closes only after the browser was opened.
	try {
	    String link = new FxAppAskReview().getLink();
	    SystemBrowser.navigate(link);
	    close();
	} catch (Exception ex) {
	    JavaApplication.log(ex);
	}
    }
}
