/*
 * Debounces preview refreshes. Each delayed request runs quickUpdatePreview at once and stamps a
 * time. One worker from startDelayedUpdateThread polls every 125 ms and runs the full
 * updateFilterCacheAndShowCurrentFrame once 250 ms pass without a newer request. stop and resume
 * pause and restart that polling, and setting disposed ends the worker. The flags are volatile
 * because the caller and the worker thread both share them.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.layout.VBox;

import np.app.fixflick.control.filterpanels.CanvasController;

import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;

public abstract class EditorBase extends Parent implements IEditor {
    private static final int DELAYED_UPDATE_DELAY = 250;
    private volatile boolean isDelayedUpdateRequest = false;
    private volatile long lastDelayedUpdateRequest = 0;

    protected volatile boolean disposed = false;
    private volatile boolean isStopped = false;
    @FXML
    public VBox fxVbBottom;
    protected boolean isInitJob = false;

    @Override
    public CanvasController getCanvasController() {
        return null;
    }

    protected abstract void quickUpdatePreview();

    @Override
    public void resume() {
        isStopped = false;
    }

    // polls for pending delayed updates until the editor is disposed
    protected void startDelayedUpdateThread() {
        NpThreadPool.getInstance().getExecutor(getClass().getName(), 1, true).execute(new Runnable() {
            @Override
            public void run() {
                while (!disposed) {

                    if (!isStopped)
                        updateFilterCacheAndShowCurrentFrameDelayedDo();
                    ThreadTools.sleep(125);
                }
            }
        });
    }

    @Override
    public void stop() {
        isStopped = true;
    }

    @Override
    public void updateFilterCacheAndShowCurrentFrameDelayed() {
        // While isInitJob is set, requests are dropped entirely, with neither the quick preview
        // nor a delayed update.
        if (isInitJob)
            return;

        quickUpdatePreview();

        isDelayedUpdateRequest = true;
        lastDelayedUpdateRequest = System.currentTimeMillis();
    }

    private void updateFilterCacheAndShowCurrentFrameDelayedDo() {
        // Example: with polls at 1125 and 1250, a request at 1000 ms is skipped at 1125 (only 125
        // ms old) and served at 1250.
        if (isDelayedUpdateRequest && System.currentTimeMillis() - lastDelayedUpdateRequest >= DELAYED_UPDATE_DELAY) {
            // The flag is cleared before the update runs, so a request made while it runs
            // schedules another one.
            isDelayedUpdateRequest = false;
            updateFilterCacheAndShowCurrentFrame();
        }
    }

}
