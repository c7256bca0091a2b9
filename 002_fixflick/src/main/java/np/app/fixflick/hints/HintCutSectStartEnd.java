/*
 * Hint pointing at any Control passed to its constructor, arrow at the bottom right, text from
 * label tut_cs_startend.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;
import javafx.scene.control.Control;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

/**
 * Hint for handling cutsect time
 *
 *
 */
public class HintCutSectStartEnd extends FxAppHint
{
    private final Control ctrl;
    
    public HintCutSectStartEnd(Control c)
    {
		super();
        ctrl = c;
    }
    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.BOTTOM_RIGHT;
    }

    @Override
    public Node getHintedNode()
    {
        // Any Control subtype is accepted here, and null for the instance in FxAppHint's order
        // list.
        return this.ctrl;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel("tut_cs_startend");
    }
}
