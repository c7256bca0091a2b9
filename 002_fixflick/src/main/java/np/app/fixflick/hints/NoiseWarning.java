/*
 * Shows a one-time information dialog when a job's input is not an image. Option 54 records that
 * the dialog was shown. The flag is set before the dialog is queued on the JavaFX thread.
 */
package np.app.fixflick.hints;

import javafx.application.Platform;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;
import org.op.video.job.Job;

/**
 * Shows a noise warning dialog, if not viewed
 *
 *
 */
@Deprecated
public class NoiseWarning
{
    public static void showNoiseWarning(Job j)
    {
        if (!j.getInputFile().isImage())
        {
            boolean shown = AppOptionsStore.getInstance().getOptionBool(54);
            if (!shown)
            {
                // The flag is set before queuing, so a second call made before the dialog appears
                // will not queue it again.
                AppOptionsStore.getInstance().setOption(54, true);
                // The dialog is posted to the JavaFX application thread, so this method can be
                // called from a worker thread.
                Platform.runLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        FxDialogs.info(JavaApplication.getLabel("remnoise"), JavaApplication.getLabel("noisehint"));
                    }
                    
                });
            }
        }
    }
}
