/*
 * Hint pointing at the merge button of the ExportPane passed in, arrow at the bottom centre, text
 * from label tut_btn_merge.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;

import np.app.fixflick.control.ExportPane;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

/**
 * Hint for merge button
 *
 *
 */
public class HintButtonMerge extends FxAppHint
{
    private final ExportPane ep;
    
    public HintButtonMerge(ExportPane ep)
    {
        this.ep = ep;
    }
    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.BOTTOM_CENTER;
    }

    @Override
    public Node getHintedNode()
    {
        // Reads the pane's field on every call, so the current button is returned; this needs a
        // non-null pane.
        return this.ep.fxBtnMerge;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel("tut_btn_merge");
    }
}
