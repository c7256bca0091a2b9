/*
 * Holds two runnables that forward to a panel's model-change and UI-change handlers, for use
 * wherever a Runnable callback is expected.
 */
package np.app.fixflick.control.filterpanels;

public class RunnableWrapper {

	public final Runnable callbackModel;
	public final Runnable callbackUi;

	public RunnableWrapper(SubPanel parent) {
		callbackModel = new Runnable() {
			@Override
			public void run() {
				parent.handleModelChangeEvent();
			}
		};
		callbackUi = new Runnable() {
			@Override
			public void run() {
				parent.handleUiChangeEvent();
			}
		};
	}

}
