/*
 * Shows a one-time request for a review once the application has been started and used on media
 * enough times, provided a review link property exists.
 */
package np.app.fixflick;

import np.app.fixflick.control.AskForReview;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

public class FxAppAskReview {
	private static final int EXEC_COUNT_ASK_REVIEW = 8;

	private static final int JOBS_COUNT_ASK_REVIEW_TOTAL = 15;

	private static final int JOBS_COUNT_ASK_REVIEW_VIDEO = 5;

	private boolean alreadyAsked() {
		return AppOptionsStore.getInstance().getOptionBool(60);
	}

	/**
	 * Option 60 is set before the dialog is shown, so the request is made at most once even if
	 * showing fails.
	 */
	public void askForReview() {
		if (hasLink() && !alreadyAsked() && usedEnough()) {
			AppOptionsStore.getInstance().setOption(60, true);
			showMessage();
		}
	}

	public String getLink() {
		return FxApp.getApp().getPropertyString("reviewlink");
	}

	private boolean hasLink() {
		return !String.valueOf(getLink()).equals("null");
	}

	private void showMessage() {
		final FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("AskForReview"));
		final AskForReview cc = (AskForReview) fxrc.controller;
		cc.show(fxrc, JavaApplication.getLabel("review"), true);
	}

	/**
	 * Needs at least 8 starts, at least 5 videos and 15 jobs in total: 8 starts, 5 videos and 10
	 * photos pass, while 4 videos and 20 photos fail on the video minimum.
	 */
	private boolean usedEnough() {
		final int ec = AppOptionsStore.getInstance().getOptionAsInt(570);
		final int p = AppOptionsStore.getInstance().getOptionAsInt(59);
		final int v = AppOptionsStore.getInstance().getOptionAsInt(58);

		return (ec >= EXEC_COUNT_ASK_REVIEW) && (v >= JOBS_COUNT_ASK_REVIEW_VIDEO) && ((p + v) >= JOBS_COUNT_ASK_REVIEW_TOTAL);
	}
}
