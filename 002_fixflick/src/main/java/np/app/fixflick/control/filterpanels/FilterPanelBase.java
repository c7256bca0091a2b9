package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;

import np.app.fixflick.control.FilterImagePreviewDefault;
import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.IFilterImagePreview;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobParts;

/**
 * The Class FilterPanelBase. this is the base class for all the image filter
 * panels. it provides the basic functionality of updating image or animation in
 * regard to a base panel object
 */
public abstract class FilterPanelBase extends SubPanel {

    public static String CSS_SELECTED_LBL = "";

    /**
     * loads the fxml and returns its panel controller
     */
    public static FilterPanelBase create( final String fxml ) {
        // The path is loaded as given and is not resolved through the application.
        FxRootControl fxrc = FxTools.load( fxml );
        return( FilterPanelBase ) fxrc.controller;
    }


    protected IFilterImagePreview filtPreviewGetter = new FilterImagePreviewDefault();

    @FXML
    public AnchorPane fxApRoot;
    @FXML
    public CheckBox  fxChkFix;

    @FXML
    public Label fxLblFilterName;


    @FXML
    public Label fxLblFilterIcon;

    /**
     * enables the root's child controls if the chkFix is ticked, then the
     * filter specific controls.
     */
    @Override
    protected void enableControls() {
        // The root is enabled from the checkbox first; filter-specific controls then refine it.
        enableRootFromChk();
        enableSubControls();
    }

    /**
     * enables the general filter.
     */
    @Override
    protected void enableFilter() {
        setFilterEnabled( fxChkFix.isSelected() );
    }

    /**
     * enables the root container when the fix checkbox is ticked
     */
    @Override
    public void enableRootFromChk() {
        fxApRoot.setDisable( !fxChkFix.isSelected() );
    }

    /**
     * enables the filter specific controls.
     */
    protected abstract void enableSubControls();

    @FXML
    public void fxHandleChkFix() {
        // This only expands or collapses the pane; the model is written through the listener set
        // in initListeners.
        fxTpRoot.setExpanded( fxChkFix.isSelected() );
    }

    public CutSection getCutSection() {
        return parent.getCutSection();
    }

    /**
     * Gets the editor.
     *
     * @return the editor
     */
    public IEditor getEditor() {
        // This returns null until the panel has a parent.
        if( parent != null )
            return parent.getEditor();
        return null;
    }

    /**
     * Gets the enabled boolean property. override this method to define the property
     * for each filter panel
     *
     * @return the enabled boolean property
     */
    public abstract NpPropertyBoolean getEnabledBooleanProperty( Job jm );

    /**
     * This method should be overrided at each filter for providing its filter
     * flags object.
     *
     * @return the filter flags
     */
    protected abstract JobPart getJobPart();

    /**
     * Handle ui change event and update the selected style.
     */
    @Override
    public void handleUiChangeEvent() {
        super.handleUiChangeEvent();
        setSelectedStyle();

    }


    @Override
    protected void initListeners() {
        super.initListeners();
        // Changes to the fix checkbox go through the shared UI callback.
        StandardEventsListener.initStandardEvents( new Control[] { fxChkFix }, runs.callbackUi);

    }

    /**
     * Without a cut section the flag comes from the job-wide property, and with one from the job
     * part. setFilterEnabled uses the same split, so both must stay in step. This needs a parent.
     */
    protected boolean isFilterEnabled() {
        if( parent.getCutSection() == null ) {
            NpPropertyBoolean bp = getEnabledBooleanProperty( jobModel );
            return bp.get();
        }
        return getJobPart().isEnabled();
    }

    @Override
    protected boolean isPanelSelected() {
        // Returns false while the checkbox has not yet been injected.
        return fxChkFix != null && fxChkFix.isSelected();
    }

    /**
     * Sets the filter enabled.
     *
     * @param enabled the enabled property value
     */
    protected void setFilterEnabled( final boolean enabled ) {
        if( parent.getCutSection() == null ) {
            NpPropertyBoolean bp = getEnabledBooleanProperty( jobModel );
            bp.set( enabled );
        }
        else {
            getJobPart().setEnabled( enabled );
        }
    }

    /**
     * Sets the filt preview getter.
     *
     * @param filtPreviewGetter the new filt preview getter
     */
    public void setFiltPreviewGetter( final IFilterImagePreview filtPreviewGetter ) {
        this.filtPreviewGetter = filtPreviewGetter;
    }
    /**
     * Sets the model.
     */
    @Override
    public void setModel( final Job jobModel, final JobParts jps ) {
        super.setModel( jobModel, jps );
        // The UI is refreshed only after the model is in place.
        updateUi();
    }

    /**
     * sets the root checkbox at fix property of a panel. this is general and
     * default method. could be modified if needed
     */
    @Override
    protected void setRootCheckBox() {
        // The checkbox reflects whichever source isFilterEnabled picks.
        fxChkFix.setSelected( isFilterEnabled() );
    }

    @Override
    protected void updateEditorPreview() {
        // The preview refresh is skipped while there is no editor.
        if( null != getEditor() )
            getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
    }

    public void updatePreviewWithCurrentFrame() {

    }

}// end class
