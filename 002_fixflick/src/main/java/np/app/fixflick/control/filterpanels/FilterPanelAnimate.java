/*
 * Edits the animate job part and the loop and final-delay output settings, and builds a clickable
 * list of animation presets grouped into rows by the first two words of their display names.
 * updateUiFromJob copies the job into the controls and highlights the stored preset. Control
 * changes and preset clicks run updateJobFromUi, which writes the values back to the job. setModel
 * wires both directions and also follows the preview's playing state. Which loop and delay
 * controls are enabled depends on what the output codec supports.
 */
package np.app.fixflick.control.filterpanels;

import com.jfoenix.controls.JFXRippler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import np.app.fixflick.control.IconEditor;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.animatefx.animation.AnimationFX;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.general.InstanceByName;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.jobparts.JobPartAnimate;
import org.op.video.job.jobparts.JobParts;

/**
 * Disables the preset buttons while the preview plays an animation.
 */
public class FilterPanelAnimate extends FilterPanelBase {
    /**
     * Prefix put on a variation's shortened text. selectAnimationPreset uses it to tell variations
     * from base presets, so that it also highlights the row's group label.
     */
    private static final String PRESET_VARIATION_PREFIX = "/";

    /**
     * Keeps only presets that can be built. Names containing "Big" after their first character are
     * rejected. Otherwise the class is instantiated by name, with a fresh ImageView and false as
     * its Node and boolean constructor arguments. Any exception or null instance is logged and
     * yields false.
     */
    private boolean canAnimateImage( final String classname ) {
        try {
            if( classname.indexOf( "Big" ) > 0)
                return false;
            ImageView iv = new ImageView(  );
            AnimationFX anim = ( AnimationFX ) InstanceByName.getInstance( classname, null, false, new Object[] { iv, false }, new Class[] { Node.class, boolean.class } );
            if( anim != null )
                return true;
        }
        catch(Exception ex){}
        JavaApplication.log( "no anim: "+classname  );
        return false;
    }

    @FXML
    public VBox     fxVbPresets;
    @FXML
    public HBox         fxHbLoop;

    @FXML
    public HBox         fxHbSpeed;

    @FXML
    public HBox         fxHbFinalDelay;


    @FXML
    public CheckBox     fxChkExtendCanvas;

    @FXML
    public CheckBox     fxChkLoopForever;
    @FXML
    public CheckBox     fxChkLoop;

    @FXML
    public TextField    fxTxtLoopCount;

    @FXML
    public TextField     fxTxtFinalDelay;

    private SliderWithTextField sldTxtSpeed;
    private String selectedPresetName = "";

    /**
     * Every preset label in creation order. Each label's userData holds the full display name that
     * identifies its preset.
     */
    private final List< Labeled  >    lstPresetSelectorControls = new ArrayList<>(  );

    /**
     * One row per group key, created on first request and then reused, so all presets sharing a
     * key land in the same row.
     */
    private final HashMap< String, HBox > presetHBoxes = new HashMap<>();

    @Override
    protected void enableSubControls() {

    }

    @Override
    public NpPropertyBoolean getEnabledBooleanProperty( final Job jm ) {
        return jm.getJobParts().getAnimate().enabledProperty();
    }

    @Override
    protected Control[] getFilterControls() {
        // setModel registers these controls so that any change to them runs updateJobFromUi.
        return new Control[] { fxChkExtendCanvas, fxTxtLoopCount, fxChkLoop, fxChkLoopForever, sldTxtSpeed.fxSlider };
    }

    /**
     * Parses the delay field in milliseconds and clamps it to 0..60000. The finally block writes
     * the result back into the field, so "90000" becomes 60000 and non-numeric text becomes 0.
     */
    private int getFinalDelay() {
        int del = 0 ;
        try {
            del = Integer.parseInt( fxTxtFinalDelay.getText() );
            del = MathTools.clamp( del, 0,60000 );
            return del;
        }
        catch( Exception e )         {
            return 0;
        }
        finally {
            fxTxtFinalDelay.setText( del+"" );
        }

    }

    private IconEditor getIconEditor() {
        return( IconEditor ) getEditor();
    }

    @Override
    protected JobPartAnimate getJobPart() {
        return jobModel.getJobParts().getAnimate();
    }

    /**
     * Encodes the loop choice: -1 means play once and 0 means loop forever. Otherwise it returns
     * the parsed count clamped to 1..100, so "250" gives 100. A count of 1 is stored as -1, and
     * unparsable text also yields -1.
     */
    private int getLoopCount() {
        if( !fxChkLoop.isSelected() || fxChkLoop.isDisabled())
            return -1;
        if( fxChkLoopForever.isSelected() && !fxChkLoopForever.isDisable())
            return 0;
        int cnt = 1;
        try {
            cnt = Integer.parseInt( fxTxtLoopCount.getText() );
            cnt = MathTools.clamp( cnt, 1, 100 );
            if( cnt == 1 )
                cnt = -1;
            return cnt;
        }
        catch( Exception e )         {
            return -1;
        }
    }

    /**
     * The row's spacing is copied from the preset column on every call, so rows match the column's
     * layout.
     */
    private HBox getPresetHbox( final String mapKey ) {
        if( !presetHBoxes.containsKey( mapKey ) ) {
            HBox hb = new HBox();
            hb.getStyleClass().add( "fullopacitydisabled" );
            presetHBoxes.put( mapKey, hb );
        }
        HBox hb = presetHBoxes.get( mapKey );
        hb.setSpacing( fxVbPresets.getSpacing() );
        return hb;
    }

    /**
     * The group key is the first two space-separated words, so "Fade In Left" gives "Fade In". A
     * name of one or two words is its own key and is treated as a base preset.
     */
    private String getPresetMapKey( final String dispName ) {
        String[] wordsArr =  dispName.split( " " ) ;
        int words = wordsArr.length;
        String mapKey = dispName;
        if ( words > 1 )                    {
            mapKey = wordsArr[ 0 ]+" "+wordsArr[ 1 ];
        }
        return mapKey;
    }

    private String getSelectedAnimationPreset() {
        return selectedPresetName;
    }

    @Override
    protected String getTpUiBindId() {
        return "filterpanel.fxtpanimate";
    }

    private void handlePreviewPlayingAnimation() {
        fxVbPresets.setDisable( getIconEditor().getPreview().isPlayingAnimation() );
    }

    private void initAnimationPresetList() {
        List<String> allFx = AnimationFX.getForIconAnimator();

        HBox             hb           = null;
        for( String classname : allFx ) {
            if( canAnimateImage( classname )){
                final String dispName = AnimationFX.getDisplayName( classname );
                String mapKey = getPresetMapKey( dispName );

                hb = getPresetHbox( mapKey );

                HBox hbrip = new HBox();
                hbrip.getStyleClass().add( "fullopacitydisabled" );
                Labeled btn = new Label();
                btn.setText( dispName );
                btn.setEllipsisString( dispName );
                btn.setUserData( dispName );
                btn.setWrapText( false );
                btn.getStyleClass().add( "fullopacitydisabled" );
                JFXRippler rp = new JFXRippler( btn );
                rp.setRipplerFill( Color.WHITE );
                if( ! dispName.equals( mapKey )  ) {
                    // A base preset listed first already holds the row's first place.
                    if( hb.getChildren().size() == 0 || !( hb.getChildren().get( 0 ) instanceof Label ) ) {
                        hb.getChildren().add( 0, new Label( mapKey ) );
                    }
                    // A variation shows only the part left after removing the group key. For
                    // example, "Fade In Left" under the key "Fade In" shows "/Left", while
                    // userData still holds the full name.
                    String shortTxt = PRESET_VARIATION_PREFIX + dispName.replace( mapKey, "" ).trim();
                    btn.setText( shortTxt );
                    btn.setEllipsisString( shortTxt );
                }
                btn.setCursor( Cursor.HAND );
                btn.setOnMouseClicked( new EventHandler<MouseEvent>() {
                    @Override
                    public void handle( final MouseEvent event ) {
                        // Clicks are ignored while the preview is playing. Otherwise the full name
                        // becomes the selected preset, is written to the job, and then the
                        // preview's animation is started.
                        if( ! getIconEditor().getPreview().isPlayingAnimation() ) {
                            selectedPresetName = ( String ) btn.getUserData();
                            updateJobFromUi();
                            getIconEditor().getPreview().playAnimation( 1, false );
                        }
                    }
                } );
                hbrip.getChildren().add( rp );
                hbrip.getChildren().add( btn );
                hb.getChildren().add( hbrip );
                lstPresetSelectorControls.add( btn );
                // A row is added to the column the first time one of its presets appears.
                if( ! fxVbPresets.getChildren().contains( hb ) )
                    fxVbPresets.getChildren().add( hb );
            }
        }
    }

    @Override
    protected void initControls() {
        initAnimationPresetList();
        initSliders();
        FxTools.makeNumericTextInput( fxTxtLoopCount );
        FxTools.makeNumericTextInput( fxTxtFinalDelay );
    }


    private void initSliders() {
        sldTxtSpeed = SliderWithTextField.create( 0.1, 0.1, 0.1, 10, 1, 0, true, false, false, 1 );
        // Double-clicking the speed slider resets it to 1.
        sldTxtSpeed.setDoubleClickDefaultValue( 1 );
        sldTxtSpeed.setTextOffsetValue( 0 );
        fxHbSpeed.getChildren().add( sldTxtSpeed.fxRoot );
        HBox.setHgrow( sldTxtSpeed.fxRoot, Priority.ALWAYS );
    }

    /**
     * Select preset name.
     *
     * @param name the name
     */
    private void selectAnimationPreset( final String name ) {
        // The ids of all labels in every row are cleared first, so afterwards only the matching
        // preset and its group label carry the selectedlabel id.
        for( HBox hb : presetHBoxes.values() ) {
            for( Node n : hb.lookupAll( ".label" ) ) {
                n.setId( "" );
            }
        }


        for( Labeled c : lstPresetSelectorControls ) {
            if( String.valueOf( c.getUserData() ).equals( name ) ) {
                c.setId( "selectedlabel" );
                if( c.getText().startsWith( PRESET_VARIATION_PREFIX ) ) {
                    // a variation also highlights the group label at the start of its row
                    HBox parent = ( HBox ) c.getParent().getParent();
                    // The clicked label sits inside its rippler HBox, whose parent is the row.
                    // Child 0 of the row is the group label inserted by initAnimationPresetList.
                    parent.getChildren().get( 0 ).lookup( ".label" ).setId( "selectedlabel" );
                }
            }
        }
    }

    /**
     * Sets the model.
     */
    @Override
    public void setModel( final Job jobModel, final JobParts jps ) {
        // super.setModel ends by calling updateUi. updateUiFromJob then fills the animate controls
        // from the new job before the change listeners are attached.
        super.setModel( jobModel, jps );

        updateUiFromJob();

        Node[] filterControls = getFilterControls();
        StandardEventsListener.initStandardEvents( filterControls, new Runnable() {
            @Override
            public void run() {
                updateJobFromUi();
            }
        } );

        // The preset column is enabled or disabled again each time the preview reports a change in
        // its playing state.
        getIconEditor().getPreview().obsPlayingAnimation.add( new Delegs.VoidObserver() {
            @Override
            public void invoke() {
                handlePreviewPlayingAnimation();
            }
        } );
    }

    @Override
    protected void updateJobFromUi() {
        JobPartAnimate jpa = getJobPart();
        jpa.setSpeed( sldTxtSpeed.fxSlider.getValue() );
        jpa.setPresetName( getSelectedAnimationPreset() );
        jpa.setExtendCanvas( fxChkExtendCanvas.isSelected() );
        // getFinalDelay also normalises the delay field's text as a side effect.
        getJobModel().getOutputSettings().setFinalDelayMs( getFinalDelay() );
        jobModel.getOutputSettings().setLoopCount( getLoopCount() );

        // Presets stay disabled during playback, and the loop row follows the loop checkbox.
        fxVbPresets.setDisable( getIconEditor().getPreview().isPlayingAnimation() );
        fxHbLoop.setDisable( !fxChkLoop.isSelected() );

    }

    @Override
    protected void updateUiFromJob() {
        // Skipped when called off the FX thread, or before a model with an animate part exists,
        // because this method touches both the controls and the job.
        if( !Platform.isFxApplicationThread() || jobModel == null || getJobPart() == null )
            return;

        JobPartAnimate jpa = getJobPart();

        selectedPresetName = jpa.getPresetName();
        fxChkExtendCanvas.setSelected( jpa.isExtendCanvas() );
        sldTxtSpeed.fxSlider.setValue( jpa.getSpeed() );
        int repeatCount = jobModel.getOutputSettings().getLoopCount();
        // This inverts getLoopCount: -1 means no loop, and 0 means loop forever.
        if( repeatCount == -1 ) {
            fxTxtLoopCount.setText( "1" );
            fxChkLoop.setSelected( false );
        }
        else if( repeatCount == 0 ) {
            fxTxtLoopCount.setText( "1" );
            fxChkLoop.setSelected( true );
            fxChkLoopForever.setSelected( true );
        } else {
            fxTxtLoopCount.setText( repeatCount+"" );
            fxChkLoop.setSelected( true );
            fxChkLoopForever.setSelected( false );
        }
        selectAnimationPreset( jpa.getPresetName() );
        fxVbPresets.setDisable( getIconEditor().getPreview().isPlayingAnimation() );
        fxTxtFinalDelay.setText( getJobModel().getOutputSettings().getFinalDelayMs()+"" );
        // Enabling follows the codec. Output as frames disables the loop and delay controls. The
        // forever box needs endless-loop support. The count field is also disabled when looping
        // forever is supported and chosen.
        OutputCodec oc = jobModel.getOutputSettings().getOutCodec();
        boolean isFrames = oc.isVideoAsFrames();
        fxChkLoop.setDisable( isFrames );
        fxHbLoop.setDisable( isFrames );
        boolean isEndless = oc.isSupportEndlessLoop();
        fxChkLoopForever.setDisable( !isEndless );
        fxTxtLoopCount.setDisable( isFrames || ( isEndless && fxChkLoopForever.isSelected() ) );
        // This later call overrides the frames-based state set above, so the loop row ends up
        // following the loop checkbox alone.
        fxHbLoop.setDisable( !fxChkLoop.isSelected() );
        fxHbFinalDelay.setDisable( isFrames || !oc.canAddDelay() );

    }
}
