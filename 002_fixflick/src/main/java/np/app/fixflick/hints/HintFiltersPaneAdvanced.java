/*
 * Hint pointing at the titled pane passed to its constructor, arrow at the right centre, text from
 * label tut_pane_advcolor.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;
import javafx.scene.control.TitledPane;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

/**
 * Hint for advanced pane
 *
 *
 */
public class HintFiltersPaneAdvanced extends FxAppHint
{
    private final TitledPane tp;
    
    public HintFiltersPaneAdvanced(TitledPane tp)
    {
        this.tp = tp;
    }
    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.RIGHT_CENTER;
    }

    @Override
    public Node getHintedNode()
    {
        // Returns the pane itself, or null for the instance in FxAppHint's order list.
        return this.tp;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel("tut_pane_advcolor");
    }
}
