/*
 * Hint pointing at the graphic of the advanced tab in the ViewTabs passed in, arrow at the top
 * left, text from label tut_tab_advanced.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;

import np.app.fixflick.control.ViewTabs;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

/**
 * Hint for advanced tab
 *
 *
 */
public class HintTabAdvanced extends FxAppHint
{
    private final ViewTabs vt;
    
    public HintTabAdvanced(ViewTabs vt)
    {
        this.vt = vt;
    }
    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.TOP_LEFT;
    }

    @Override
    public Node getHintedNode()
    {
        // Targets the tab's graphic node, not the tab, since Tab is not a Node; this gives null
        // when the tab has no graphic.
        return this.vt.fxTabAdvanced.getGraphic();
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel("tut_tab_advanced");
    }
}
