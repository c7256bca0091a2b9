/*
 * Hint pointing at the output button inside the list cell of the first job in a JobsView, arrow at
 * the left centre, text from label tut_jwb_out. Like the filters hint, it finds the cell through a
 * job-to-widget map given by the caller.
 */
package np.app.fixflick.hints;

import java.util.HashMap;

import javafx.scene.Node;

import np.app.fixflick.control.JobsView;
import np.app.fixflick.control.ListWidgetJobsViewBasic;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;

/**
 * Hint for output button in list widget
 *
 *
 */
public class HintWidgetBasicOutput extends FxAppHint
{
    private final JobsView view;
    /**
     * Shared map from each job to its cell widget, read on each call rather than copied.
     */
    private final HashMap<Job, ListWidgetJobsViewBasic> modelCells;
    
    public HintWidgetBasicOutput(JobsView jv, HashMap<Job, ListWidgetJobsViewBasic> modelCells)
    {
        this.view = jv;
        this.modelCells = modelCells;
    }
    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.LEFT_CENTER;
    }

    @Override
    public Node getHintedNode()
    {
        // An empty list, an unmapped first job or a null view throws here, and the method then
        // returns null instead of a node.
        try
        {
            Job firstJob = this.view.fxListJobs.getItems().get(0);
            ListWidgetJobsViewBasic jwid = this.modelCells.get(firstJob);
            return jwid.fxBtnOutput;
        } catch (Exception ex)
        {
            return null;
        }
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel("tut_jwb_out");
    }
}
