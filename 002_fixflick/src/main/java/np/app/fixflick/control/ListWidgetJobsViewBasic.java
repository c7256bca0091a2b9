/*
 * Shows one job from the jobs list as a compact row: toggle buttons for the job's processing
 * options, buttons for output and presets, a file name and meta label, and a small player. bind()
 * links the toggles to the job's enabled flags in both directions, unbind() removes those links,
 * and show() copies the model state back into the toggles, texts, thumbnail and range slider. Most
 * toggle handlers close any open pop-over and make this row's job the list selection, and some
 * then open a pop-over editor whose update callback calls show() again. initialize() drops
 * controls for features the application lacks, and showDetails() adapts the row to photo or video
 * input.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;

import np.app.fixflick.FxApp;
import np.app.fixflick.db.PresetReader;

import org.op.tools.app.AppFace;
import org.op.tools.app.IAppFeatures;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;

public class ListWidgetJobsViewBasic extends ListWidgetJobsViewWithCutSection {

    /**
     * Holds callbacks handed to pop-overs; run() calls the enclosing widget's show(), so toggles
     * and labels reflect whatever the pop-over changed in the job.
     */
    private class Lr {

        /** delegate call if the job gets updated in pop over */
        public final Runnable runJobUpdatedInPopOver = new Runnable() {

            @Override
            public void run() {
                show();
            }
        };
    }

    /**
     * A single instance, so every pop-over opened from this row gets the same callback object.
     */
    private final Lr lr = new Lr();

    /**
     * Injected by the FXML loader through fields whose names match fx:id values in the widget's
     * FXML.
     */
    @FXML
    public HBox fxHboxTnContainer;
    @FXML
    public Button fxBtnOutput;
    @FXML
    public Button fxBtnLpl;
    @FXML
    public ToggleButton fxTbFisheye;
    @FXML
    public ToggleButton fxTbSharpen;
    @FXML
    public ToggleButton fxTbNoise;
    @FXML
    public ToggleButton fxTbShake;
    @FXML
    public ToggleButton fxTbSpeed;
    @FXML
    public ToggleButton fxTbFlicker;
    @FXML
    public ToggleButton fxTbEffect;
    @FXML
    public ToggleButton fxTbNoAudio;
    @FXML
    public ToggleButton fxTbRot;
    /**
     * bind(), show() and unbind() test this for null, so a layout may leave the exposure toggle
     * out.
     */
    @FXML
    public ToggleButton fxTbExposure;
    @FXML
    public ToggleButton fxTbTiltShift;
    /**
     * Parent of the toggles that showDetails() removes for images and puts back for videos.
     */
    @FXML
    public HBox fxHBoxToggleButtons;


    /**
     * Runs the superclass binding first, then, only when a job is set, links each toggle's
     * selected state to the matching enabled flag, so a click on a toggle switches the option in
     * the model and a model change moves the toggle.
     */
    @Override protected void bind() {
        super.bind();
        if (job != null) {
            JobParts jps = job.getJobParts();
            PropertyBinding.bindBidirectional(fxTbEffect.selectedProperty(), jps.getEffect().enabledProperty());
            PropertyBinding.bindBidirectional(fxTbFlicker.selectedProperty(), jps.getFlicker().enabledProperty());
            PropertyBinding.bindBidirectional(fxTbFisheye.selectedProperty(), jps.getFisheye().enabledProperty());
            PropertyBinding.bindBidirectional(fxTbSharpen.selectedProperty(), jps.getSharpen().enabledProperty());
            PropertyBinding.bindBidirectional(fxTbNoise.selectedProperty(), jps.getNoise().enabledProperty());
            PropertyBinding.bindBidirectional(fxTbShake.selectedProperty(), jps.getShake().enabledProperty());
            PropertyBinding.bindBidirectional(fxTbSpeed.selectedProperty(), jps.getSpeed().enabledProperty());
            PropertyBinding.bindBidirectional(fxTbRot.selectedProperty(), jps.getRotateCrop().enabledProperty());

            // The no-audio toggle is tied to the output settings, not to a job part.
            PropertyBinding.bindBidirectional(fxTbNoAudio.selectedProperty(), job.getOutputSettings().removeAudioProperty());

            PropertyBinding.bindBidirectional(fxTbTiltShift.selectedProperty(), jps.getTiltShift().enabledProperty());

            if (null != fxTbExposure) {
                // The exposure toggle drives the color part of the job.
                PropertyBinding.bindBidirectional(fxTbExposure.selectedProperty(), jps.getColor().enabledProperty());
            }


            // Path and meta texts are set once here; show() sets them again on each refresh.
            fxHyPath.setText(job.getInputFile().getFileName());
            if (job.getMeta() != null) {
                fxLblMeta.setText(job.getMeta().getMetaInfo());
            }
        }
    }

    /** {@inheritDoc} */
    @Override protected String getPlayerFxmlFile() {
        // Resolves the compact player layout through AppFace, which the superclass loads as this
        // row's player.
        return AppFace.get().getFxml("VideoPlayerMiniV");
    }

    @FXML public void fxHandleBtnLpl() {
        // Presets are read anew on every click, so the dialog always gets the current preset list
        // together with this row's job.
        FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("LplPreviewDialog"));
        LplPreviewDialog sp = (LplPreviewDialog) fxrc.controller;
        List<Preset> lplpresets = new PresetReader().readLplPresets();
        sp.setData(null, job, lplpresets, null);
        sp.show(fxrc, JavaApplication.getLabel("presetslqd"), false, null);
    }

    @FXML public void fxHandleBtnOutput() {
        // Unlike the toggle handlers, this one does not close other pop-overs before opening the
        // output editor anchored at the button.
        selectJobInList();
        FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("PopOverOutput"));
        PopOverOutput ctrl = (PopOverOutput) fxrc.controller;
        ctrl.setJob(job);
        PopOverCreator poc = new PopOverCreator();
        poc.createPopOver(fxBtnOutput, fxrc.root, ctrl, lr.runJobUpdatedInPopOver, null);
    }

    /**
     * By the time this runs the toggle already holds its new state. Selected opens the effect
     * editor for the job; deselected turns the effect part off in the model.
     */
    @FXML public void fxHandleTbEffect() {
        PopOverCreator.closeAllPops();
        selectJobInList();
        if (fxTbEffect.isSelected()) {
            FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("PopOverEffect"));
            PopOverEffect ctrl = (PopOverEffect) fxrc.controller;
            ctrl.setJob(job);
            PopOverCreator poc = new PopOverCreator();
            poc.createPopOver(fxTbEffect, fxrc.root, ctrl, lr.runJobUpdatedInPopOver, null);
        } else {
            job.getJobParts().getEffect().setEnabled(false);
        }
    }

    @FXML public void fxHandleTbExposure() {
        PopOverCreator.closeAllPops();
        selectJobInList();
        if (fxTbExposure.isSelected()) {
            FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("PopOverExposure"));
            PopOverExposure ctrl = (PopOverExposure) fxrc.controller;
            ctrl.setJob(job);
            PopOverCreator poc = new PopOverCreator();
            poc.createPopOver(fxTbExposure, fxrc.root, ctrl, lr.runJobUpdatedInPopOver, null);
        } else {
            job.getJobParts().getColor().setEnabled(false);
        }
    }

    /**
     * Only opens the camera editor on selection; turning it off relies on the binding made in
     * bind().
     */
    @FXML public void fxHandleTbFisheye() {
        PopOverCreator.closeAllPops();
        selectJobInList();
        if (fxTbFisheye.isSelected()) {
            FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("PopOverCamera"));
            PopOverCamera ctrl = (PopOverCamera) fxrc.controller;
            ctrl.setJob(job);
            PopOverCreator poc = new PopOverCreator();
            poc.createPopOver(fxTbFisheye, fxrc.root, ctrl, lr.runJobUpdatedInPopOver, null);
        }
    }

    /**
     * Flicker, no-audio, noise, shake, sharpen and tilt-shift have no editor; their model flag
     * changes through the binding, and these handlers only close pop-overs and select the job.
     */
    @FXML public void fxHandleTbFlicker() {
        PopOverCreator.closeAllPops();
        selectJobInList();
    }

    @FXML public void fxHandleTbNoAudio() {
        PopOverCreator.closeAllPops();
        selectJobInList();
    }

    @FXML public void fxHandleTbNoise() {
        PopOverCreator.closeAllPops();
        selectJobInList();
    }

    @FXML public void fxHandleTbRot() {
        PopOverCreator.closeAllPops();
        selectJobInList();
        if (fxTbRot.isSelected()) {
            FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("PopOverRotation"));
            PopOverRotation ctrl = (PopOverRotation) fxrc.controller;
            ctrl.setJob(job);
            PopOverCreator poc = new PopOverCreator();
            poc.createPopOver(fxTbRot, fxrc.root, ctrl, lr.runJobUpdatedInPopOver, null);
        } else {
            job.getJobParts().getRotateCrop().setEnabled(false);
        }
    }

    @FXML public void fxHandleTbShake() {
        PopOverCreator.closeAllPops();
        selectJobInList();
    }

    @FXML public void fxHandleTbSharpen() {
        PopOverCreator.closeAllPops();
        selectJobInList();
    }

    @FXML public void fxHandleTbSpeed() {
        PopOverCreator.closeAllPops();
        selectJobInList();
        // Refreshes the row from the model before the speed editor opens.
        show();
        if (fxTbSpeed.isSelected()) {
            FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("PopOverSpeed"));
            PopOverSpeed ctrl = (PopOverSpeed) fxrc.controller;
            ctrl.setJob(job);
            PopOverCreator poc = new PopOverCreator();
            poc.createPopOver(fxTbSpeed, fxrc.root, ctrl, lr.runJobUpdatedInPopOver, null);
        }
    }

    @FXML public void fxHandleTbTiltShift() {
        PopOverCreator.closeAllPops();
        selectJobInList();
    }

    @FXML public void initialize() {
        // Starts the row with no job shown, before feature checks remove buttons.
        showDetails(null);

        IAppFeatures appfeat = FxApp.getApp().getFace().getFeatures();

        // Buttons are removed from their parents for good, so later calls to show() still set
        // their state but nothing is displayed.
        if (!appfeat.hasFeature("lpl")) {
            FxTools.removeControlFromParent(fxBtnLpl);
        }

        if (!appfeat.hasFeature("deflicker")) {
            FxTools.removeControlFromParent(fxTbFlicker);
        }

        if (!appfeat.hasFeature("denoise")) {
            FxTools.removeControlFromParent(fxTbNoise);
        }
    }

    /**
     * Selects this row's job only when it is not already among the selected items, so a
     * multi-selection that includes it is left alone; otherwise the selection is cleared and
     * reduced to this job. Any exception, such as jobsView being null, is ignored and the
     * selection stays unchanged.
     */
    private void selectJobInList() {
        // make sure this widget's job is the one selected in the jobs list
        try {
            if (!jobsView.fxListJobs.getSelectionModel().getSelectedItems().contains(job)) {
                jobsView.fxListJobs.getSelectionModel().clearSelection();
                jobsView.fxListJobs.getSelectionModel().select(job);
            }
        } catch (Exception e) { }
    }

    /** {@inheritDoc} */
    @Override protected void show() {
        // The superclass refreshes first; then a set job pushes each flag into its toggle, while
        // no job resets every toggle to off and clears both texts.
        super.show();
        if (job != null) {
            JobParts jps = job.getJobParts();
            if (null != fxTbExposure) {
                fxTbExposure.setSelected(jps.getColor().isEnabled());
            }
            fxTbTiltShift.setSelected(jps.getTiltShift().isEnabled());
            fxTbEffect.setSelected(jps.getEffect().isEnabled());
            fxTbFlicker.setSelected(jps.getFlicker().isEnabled());
            fxTbFisheye.setSelected(jps.getFisheye().isEnabled());
            fxTbRot.setSelected(jps.getRotateCrop().isEnabled());
            fxTbNoise.setSelected(jps.getNoise().isEnabled());
            fxTbShake.setSelected(jps.getShake().isEnabled());

            fxTbNoAudio.setSelected(job.getOutputSettings().isRemoveAudio());
            fxTbSharpen.setSelected(jps.getSharpen().isEnabled());

            fxHyPath.setText(job.getInputFile().getFileName());
            if (job.getMeta() != null) {
                fxLblMeta.setText(job.getMeta().getMetaInfo());
            }

            // Thumbnail and range slider are rebuilt for the current job on every refresh.
            updateThumbnail();
            initRangeSlider();
        } else {
            if (null != fxTbExposure) {
                fxTbExposure.setSelected(false);
            }
            fxTbTiltShift.setSelected(false);
            fxTbEffect.setSelected(false);
            fxTbFlicker.setSelected(false);
            fxTbFisheye.setSelected(false);
            fxTbRot.setSelected(false);
            fxTbNoise.setSelected(false);
            fxTbShake.setSelected(false);
            fxTbSpeed.setSelected(false);
            fxTbNoAudio.setSelected(false);
            fxTbSharpen.setSelected(false);
            fxHyPath.setText("");
            fxLblMeta.setText("");
        }
    }

    @Override public void showDetails(Job jm) {
        super.showDetails(jm);

        // Both style classes are removed first, so at most one is present afterwards, and none
        // when there is no job.
        fxRoot.getStyleClass().remove("jobwidgetvideo");
        fxRoot.getStyleClass().remove("jobwidgetphoto");
        if (job != null) {
            // For an image, shake, speed, no-audio and flicker leave the toggle box. Removing a
            // node that is not a child does nothing, so repeated calls for images are harmless.
            if (job.getInputFile().isImage()) {
                fxRoot.getStyleClass().add("jobwidgetphoto");
                fxHBoxToggleButtons.getChildren().remove(fxTbShake);
                fxHBoxToggleButtons.getChildren().remove(fxTbSpeed);
                fxHBoxToggleButtons.getChildren().remove(fxTbNoAudio);
                fxHBoxToggleButtons.getChildren().remove(fxTbFlicker);
            }
            else {
                // Only videos get the range slider and cut-section controls filled from the model.
                initRangeSlider();
                updateCutSectUiFromModel();

                fxRoot.getStyleClass().add("jobwidgetvideo");

                // The four video toggles are removed and restored together, so the presence of
                // shake stands for all of them and stops a second insertion. For example, a box of
                // three children gets shake at index 2, giving four, and the next button goes at
                // index 3, each time before the last child.
                if (!fxHBoxToggleButtons.getChildren().contains(fxTbShake)) {
                    // Inserting at size() - 1 keeps the last child of the toggle box at the end,
                    // so the restored buttons go just before it, in the order shake, flicker,
                    // speed, no-audio. Flicker comes back only where the build has deflicker.
                    fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size() - 1, fxTbShake);
                    // Checked again because initialize() removes flicker for builds without
                    // deflicker, and it must not come back here.
                    if (FxApp.getApp().getFace().getFeatures().hasFeature("deflicker")) {
                        fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size() - 1, fxTbFlicker);
                    }
                    fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size() - 1, fxTbSpeed);
                    fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size() - 1, fxTbNoAudio);
                }
            }
        }
    }

    @Override protected void unbind() {
        // Undoes the links made in bind(), including the speed toggle. It reads properties from
        // the current job, so it must run while the job is still the one that was bound.
        super.unbind();

        if (job != null) {
            JobParts jps = job.getJobParts();
            if (null != fxTbExposure) {
                PropertyBinding.unbindBidirectional(fxTbExposure.selectedProperty(), jps.getColor().enabledProperty());
            }
            PropertyBinding.unbindBidirectional(fxTbTiltShift.selectedProperty(), jps.getTiltShift().enabledProperty());
            PropertyBinding.unbindBidirectional(fxTbFlicker.selectedProperty(), jps.getFlicker().enabledProperty());
            PropertyBinding.unbindBidirectional(fxTbEffect.selectedProperty(), jps.getEffect().enabledProperty());
            PropertyBinding.unbindBidirectional(fxTbFisheye.selectedProperty(), jps.getFisheye().enabledProperty());
            PropertyBinding.unbindBidirectional(fxTbSharpen.selectedProperty(), jps.getSharpen().enabledProperty());
            PropertyBinding.unbindBidirectional(fxTbNoise.selectedProperty(), jps.getNoise().enabledProperty());
            PropertyBinding.unbindBidirectional(fxTbShake.selectedProperty(), jps.getShake().enabledProperty());
            PropertyBinding.unbindBidirectional(fxTbRot.selectedProperty(), jps.getRotateCrop().enabledProperty());
            PropertyBinding.unbindBidirectional(fxTbSpeed.selectedProperty(), jps.getSpeed().enabledProperty());
            PropertyBinding.unbindBidirectional(fxTbNoAudio.selectedProperty(), job.getOutputSettings().removeAudioProperty());
        }
    }

    /**
     * Overridden with an empty body, so calling this hook on the basic row changes nothing on
     * screen.
     */
    @Override protected void updateExpectedSizeUi() {
    }
}
