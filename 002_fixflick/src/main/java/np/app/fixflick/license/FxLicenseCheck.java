/*
 * Decides which license status text a labeled control shows, and opens the key dialog on request.
 * The checker is created by a class name read from an application property. Checks run in order:
 * no key needed, special or promo key, beta build, then the checker's level for the stored key.
 * Every path returns true, and control updates run on the UI thread.
 */
package np.app.fixflick.license;

import javafx.scene.control.Labeled;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.LicenseKeyDialog;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license2.ILicenseChecker;
import org.op.tools.app.license2.KeyChecker;
import org.op.tools.app.license3.LicenseCheckerActivation;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.IAboutLicenseCheck;
import org.op.tools.general.InstanceByName;

public class FxLicenseCheck implements IAboutLicenseCheck {
	
	public static ILicenseChecker getLicenseChecker() {
		String classname = FxApp.getApp().getPropertyString("lcc");
		Object instance = InstanceByName.getInstance(classname, new LicenseCheckerActivation());
		return (ILicenseChecker)instance;
	}
	
	@Override
	public boolean checkLicense(final Labeled show, final boolean showIfActivated) {
		
		if( !getLicenseChecker().needsLicenseKey() ) {
			showIsActivated(show, showIfActivated);
			return true;
		}
		
		// The stored key is read from option slot 0.
		String key = AppOptionsStore.getInstance().getOption(0);
		boolean promo = new KeyChecker().isSpecialOrPromoLicense( JavaApplication.getApp(), key );
		if(promo) {
			showIsActivated(show, showIfActivated);
			return true;
		}
		
		final ILicenseChecker lc = getLicenseChecker();
		
		// Beta builds show BETA on a disabled control before any level check.
		if( JavaApplication.getApp().isBetaVersion() ) {
			showText(show, "BETA", true);
			return true;
		}
		
		// Levels 0 and 1 count as demo, and any other level shows as activated.
		if(lc.getLicenseLevel(key) == 0 || lc.getLicenseLevel(key) == 1) 
			showText(show, "DEMO", false);
		else
			showIsActivated(show, showIfActivated);
		
		return true;
	}
	
	protected void showIsActivated(final Labeled show, final boolean showIfActivated) {
		FxTools.runInUiThread( new Runnable() { 
			@Override public void run() { 
				// When showIfActivated is false the text is cleared instead of showing the
				// activated label.
				if(showIfActivated) {
					String label = JavaApplication.getLabel("activated");
					show.setText(label); 
				} else {
					show.setText("");
				}
			}
		} );
	}
	
	@Override
	public void showLicenseKeyInput() {
		
		// The dialog opens only when the checker needs a key; otherwise the call does nothing.
		if( getLicenseChecker().needsLicenseKey() ) {
			FxRootControl fxrc = FxTools.load( AppFace.get().getFxml("LicenseKeyDialog") );
			LicenseKeyDialog lkd = (LicenseKeyDialog)fxrc.controller;
			lkd.show(fxrc, JavaApplication.getLabel("lickey"), true);
		}
		
	}

	protected void showText(final Labeled control, final String text, final boolean disable) {
		FxTools.runInUiThread( new Runnable() { @Override public void run() { 
			// Disabled state and text are set together; DEMO passes false, so that control stays
			// enabled.
			control.setDisable(disable);
			control.setText(text); 
		}
		});
	}
	
}
