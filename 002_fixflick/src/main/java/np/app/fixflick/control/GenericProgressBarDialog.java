/*
 * Runs a RunnableProgress off the UI path, mirrors its done/total reports in a ProgressBar, and
 * closes the dialog when the work ends; setRun must be called before init, which dereferences the
 * stored field.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.ProgressBar;

import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.observers.Delegs;
import org.op.tools.observers.RunnableProgress;

public class GenericProgressBarDialog extends PseudoModalDialog {
	@FXML public ProgressBar fxProgress;
	RunnableProgress rp = null;

	private void handleProgress(int done, int total) {
		// A total of 0 is skipped to avoid dividing by zero; done 3 of total 4 shows 0.75.
		if (total != 0)
			fxProgress.setProgress(done / (double) total);
	}

	protected void init() {
		rp.addObserver(new Delegs.IntIntObserver() {

			@Override
			public void invoke(int done, int total) {
				handleProgress(done, total);
			}
		});
		// The second Runnable closes the dialog once the work passed alongside it has run.
		FxTools.runInWorker(rp.getRunnable(), new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
	}

	protected boolean isPreventCloseApp() {
		return true;
	}

	public void setRun(RunnableProgress runnable) {
		this.rp = runnable;
	}

}
