/*
 * Progress dialog that passes its Runnable and a close action to FxTools.runInWorker, and blocks
 * app closing; setRun must precede init.
 */
package np.app.fixflick.control;

import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;

public class SimpleProgress extends PseudoModalDialog {
	
	Runnable r = null;
	
	protected void init() {
	
		FxTools.runInWorker(r, new Runnable() {
			
			@Override
			public void run() {		
				close();
			}
			
		});
		
	}
	
	 
	protected boolean isPreventCloseApp() {	return true; }
	
	
	public void setRun(Runnable r) {
		this.r = r;
	}
	
}
