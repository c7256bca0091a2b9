/*
 * Hint pointing at the button passed to its constructor, arrow at the top right, text from label
 * tut_app_rate.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;
import javafx.scene.control.Button;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

/**
 * Hint for app rating
 *
 *
 */
public class HintAppRating extends FxAppHint
{
    private final Button ctrl;
    
    public HintAppRating(Button tb)
    {
        ctrl = tb;
    }
    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.TOP_RIGHT;
    }

    @Override
    public Node getHintedNode()
    {
        // Returns null for the instance in FxAppHint's order list, which is built with a null
        // button.
        return this.ctrl;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel("tut_app_rate");
    }
}
