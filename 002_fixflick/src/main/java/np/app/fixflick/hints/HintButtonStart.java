/*
 * Hint pointing at the start button of the ExportPane passed in, arrow at the bottom centre, text
 * from label tut_btn_start.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;

import np.app.fixflick.control.ExportPane;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintButtonStart  extends FxAppHint
{
    private final ExportPane ep;
    
    public HintButtonStart(ExportPane ep)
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
        // Reads the field on every call and needs a non-null pane.
        return this.ep.fxBtnStart;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel("tut_btn_start");
    }
}
