/*
 * Hint pointing at the drag-here label of the ViewTabs passed in, arrow at the bottom centre, text
 * from label tut_tab_draghere.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;

import np.app.fixflick.control.ViewTabs;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

/**
 * Hint for the drag-here label
 *
 *
 */
public class HintDragHere extends FxAppHint
{
    private final ViewTabs vt;
    
    public HintDragHere(ViewTabs vt)
    {
        this.vt = vt;
    }
    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.BOTTOM_CENTER;
    }

    @Override
    public Node getHintedNode()
    {
        // Reads the label field on every call and needs a non-null ViewTabs.
        return this.vt.fxLblDragHere;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel("tut_tab_draghere");
    }
}
