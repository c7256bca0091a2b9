/*
 * Hint pointing at the control passed to its constructor, arrow at the left centre, text from
 * label tut_preview.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;
import javafx.scene.control.Control;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

/**
 * Hint for preview
 *
 *
 */
public class HintPreview extends FxAppHint
{
    private final Control tb;
    
    public HintPreview(Control fxChkPreview)
    {
        tb = fxChkPreview;
    }
    @Override
    public PopOver.ArrowLocation getArrowLocation()
    {
        return PopOver.ArrowLocation.LEFT_CENTER;
    }

    @Override
    public Node getHintedNode()
    {
        // Returns whatever control was passed in, which is null for the instance in FxAppHint's
        // order list.
        return this.tb;
    }

    @Override
    public String getText()
    {
        return JavaApplication.getLabel("tut_preview");
    }
}
