/*
 * Base for tutorial hints, holding their fixed display order and deriving each hint's stored id.
 * getHintId takes the absolute hash of the concrete class name divided by ten, plus the digits
 * kept from the app version. getDependsOnHint returns the id of the hint just before this one in
 * HINT_ORDER. resetHints sets app option 46 and writes false under every listed hint's id.
 */
package np.app.fixflick.hints;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.fx.controls.popover.HintedControl;
import org.op.tools.misc.StringTools;

/**
 * Hints for the app
 *
 */
public abstract class FxAppHint extends HintedControl
{   
    /**
     * Resets the app hints
     */
    public static void resetHints()
    {
        try
        {
            // Reset hint round
            AppOptionsStore.getInstance().setOption(46, "x");
        
        
            // Clears each hint's flag in MiscDataStore, using the same ids that getHintId produces
            // now.
            for (FxAppHint h : FxAppHint.HINT_ORDER)
            {
                int id = h.getHintId();
                MiscDataStore.getInstance().setOption(id, false);
            }
        } catch (Exception ex)
        {
            // Any failure is only logged; hints after the failing one keep their stored flags.
            JavaApplication.log(ex);
        }
    }
    
    /**
     * These instances are built with null controls and are used only for their class and id.
     */
    private static FxAppHint[] HINT_ORDER =
    {
        (new HintDragHere(null)) // must be first tip
        , (new HintWidgetBasicFilters(null, null))
        , (new HintWidgetBasicOutput(null, null))
        , (new HintTabBasic(null))
        , (new HintTabAdvanced(null))
        , (new HintButtonStart(null))
        , (new HintButtonMerge(null))
        , (new HintFiltersPaneAdvanced(null))
        , (new HintPreview(null))
        , (new HintPresets(null))
        , (new HintCutSect(null))
        , (new HintCutSectStartEnd(null))
        , (new HintCutSectMerge(null))
        , (new HintAppSettings(null))
        , (new HintAppMail(null))
        , (new HintAppRating(null))
    };
    
    /**
     * Matches on class name, so any instance of a listed class works. The first entry, or a class
     * not in the list, gives -1. For example, HintWidgetBasicFilters returns HintDragHere's id.
     */
    public final int getDependsOnHint()
    {
        FxAppHint prevHint = null;
        for (FxAppHint h : FxAppHint.HINT_ORDER)
        {
            if (h.getClass().getName().equals(this.getClass().getName()))
            {
                if (prevHint != null)
                    return prevHint.getHintId();
                else
                    return -1;
            }
            else
            {
                prevHint = h;
            }
        }
        return -1;
    }
    
    private static final int RANDOFFSET = 0;
    
    @Override
    public int getHintId()
    {
        int versionOffset = 0;
        try
        {
            // If the version digits fail to parse, the offset stays 0. A different version gives
            // different ids, so flags stored under the old ids no longer match.
            versionOffset = Integer.parseInt(StringTools.keepNumbers(FxApp.getApp().getAppDesc().appVersion));
        } 
        catch (Exception ex)
        {
        }
        // The outer abs covers Integer.MIN_VALUE, whose abs stays negative: -2147483648 / 10 =
        // -214748364, which abs makes 214748364.
        int hashCode = Math.abs(Math.abs(this.getClass().getName().hashCode()) / 10);
        return versionOffset + RANDOFFSET + hashCode;
    }
}
