/*
 * Keeps a list of cut-section rows. Once the singleton is created, one pooled thread asks every
 * row to refresh from its model about once a second. A pass is skipped whenever any row reports
 * the mouse over a slider thumb.
 */
package np.app.fixflick.control;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;

public class VideoEditorCutSectionFixer
{
    private static VideoEditorCutSectionFixer theInstance = new VideoEditorCutSectionFixer();

    public static VideoEditorCutSectionFixer getInstance()
    {
        return theInstance;
    }

    private static final int WAITFIXMS = 1000;

    /**
     * A copy-on-write list, so rows can be added from other threads while the polling loop
     * iterates over a snapshot without locking.
     */
    private final List<VideoEditorCutSection> createdCs = new CopyOnWriteArrayList<>();

    private VideoEditorCutSectionFixer()
    {
        // The loop never exits, so this single executor thread stays busy polling for as long as
        // the application runs.
        NpThreadPool.getInstance().getExecutor("VideoEditorCutSectionFixer", 1).execute(new Runnable() {
            @Override
            public void run()
            {
                for (;;) {
                    doFix();
                    ThreadTools.sleep(WAITFIXMS);
                }
            }
        });
    }

    public void add(VideoEditorCutSection vecs)
    {
        createdCs.add(vecs);
    }

    private void doFix()
    {
        boolean isMouseOnThumb = false;
        for (VideoEditorCutSection vecs : createdCs) {
            isMouseOnThumb = isMouseOnThumb || vecs.isMouseOnThumb();
        }
        if (!isMouseOnThumb) {
            for (VideoEditorCutSection vecs : createdCs) {
                vecs.refreshUi();
            }
        }
    }
}
