/*
 * Fills a given pane with badges that depend on the license. Beta builds get a BETA label.
 * Otherwise a license level of 0 or 1 from the stored key gets a DEMO label and a buy button, and
 * any other level leaves the pane empty. The buy button opens key entry and then rebuilds the same
 * pane.
 */
package np.app.fixflick.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.license.FxLicenseCheck;

import org.op.tools.app.JavaApplication;
import org.op.tools.app.license2.ILicenseChecker;
import org.op.tools.db.options.AppOptionsStore;

public class LicenseCheckUi {
	
	Pane pane=null;
	
	/**
	 * Add visual elements in specified parent Pane according to app license and settings. 
	 */
	public void checkLicense(Pane addTo){
		pane=addTo;
		// check license first
		String key = AppOptionsStore.getInstance().getOption(0);
		ILicenseChecker ilc = FxLicenseCheck.getLicenseChecker();
		int level= ilc.getLicenseLevel(key);
		
		// Cleared first, so repeated calls replace the badges instead of adding more.
		addTo.getChildren().clear();
		
		if(JavaApplication.getApp().isBetaVersion()){
			Label label = new Label("BETA");
			label.setEllipsisString(label.getText());
			label.getStyleClass().add("lblappverbeta");
			addTo.getChildren().add(label);
		}else if (level == 0 
				|| level == 1
				){
			Label label = new Label("DEMO");
			label.setEllipsisString(label.getText());
			label.getStyleClass().add("lblappverdemo");
			addTo.getChildren().add(label);

			Button btn = new Button(JavaApplication.getLabel("buy"));
			btn.setEllipsisString(btn.getText());
			// The default button style class is dropped so that only btnappbuy styles the button.
			btn.getStyleClass().remove("button");
			btn.getStyleClass().add("btnappbuy");
			btn.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					handleBuyButton();
				}
			});
			addTo.getChildren().add(btn);
		}
	}
	private void handleBuyButton(){
		FxLicenseCheck flc = new FxLicenseCheck();
		flc.showLicenseKeyInput();
		
		RootScene rs= ((RootScene) FxApp.getApp().getMainStage().getScene());
		// Rebuilds the pane remembered by checkLicense, so a newly entered key updates the badges.
		checkLicense(pane);
	}
	
}
