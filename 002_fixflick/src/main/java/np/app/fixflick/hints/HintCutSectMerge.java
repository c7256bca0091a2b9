/*
 * Hint pointing at the toggle button passed to its constructor, arrow at the bottom right, text
 * from label tut_cs_merge.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;
import javafx.scene.control.ToggleButton;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

/**
 * Hint for cutsect merge toggle
 *
 *
 */
public class HintCutSectMerge extends FxAppHint
{
    private final ToggleButton ctrl;
    
    public HintCutSectMerge(ToggleButton tb)
    {
		super();
        ctrl = tb;
    }
    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.BOTTOM_RIGHT;
    }

    @Override
    public Node getHintedNode()
    {
        // Returns null for the instance in FxAppHint's order list, which is built with a null
        // toggle.
        return this.ctrl;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel("tut_cs_merge");
    }
}
