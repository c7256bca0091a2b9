/*
 * Edits one cut section of a video job (start frame, end frame, enabled flag and own-filters flag)
 * through a range slider, buttons and checkboxes laid out in one row. setVideoEditor must be
 * called first because it builds the slider, and unbind, bind and every conversion use that
 * slider. showDetails then swaps in a section, copies it into the controls and attaches listeners
 * in both directions. Slider values and frame numbers are converted using the slider max and the
 * player's job frame count. The isAdjusting flag stops model and view updates from triggering each
 * other. Hovering over the slider or dragging it refreshes a pop-over tooltip with the time range,
 * the duration and a thumbnail.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.FxApp;

import org.controlsfx.control.PopOver;
import org.op.tools.app.IAppFeatures;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.controlsfx.RangeSlider;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.controls.popover.PopOverTooltipTextAndImage;
import org.op.tools.misc.StringTools;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class VideoEditorCutSection extends HBox
{
    public static final int POPDELAY = 50;

    /**
     * Read by showDetails to set whether the custom-filters toggle is visible.
     */
    public static boolean ALLOW_CUSTOM_FILTERS = true;

    protected VideoEditor vidEditor;

    protected RangeSlider rangeSlide;

    protected CutSection cutSectModel = null;

    public @FXML ToggleButton fxTbCustomFilters;

    public @FXML HBox fxHboxRoot;

    public @FXML Button fxBtnStart;

    public @FXML Button fxBtnEnd;

    public @FXML Button fxBtnDel;

    public @FXML Label fxLblPopOver;

    public @FXML CheckBox fxChkEnabled;

    VideoPlayerKeyHandler vpk;

    /**
     * bind attaches this to the section's enabled, start and end properties. While
     * updateModelFromUi is writing those properties, isAdjusting is set, so the resulting
     * updateUiFromModel call returns at once and does not echo the change back.
     */
    protected final NpPropertyListener modelListener = new NpPropertyListener() {
        @Override
        public void invoke(NpProperty source, Object newVal) {
            updateUiFromModel();
        }
    };

    /**
     * Only refreshes the tooltip and does not write the model. The slider value is converted to a
     * frame as round(value / max * totalFrames): with max 1000, 3000 job frames and a low value of
     * 250 this gives frame 750. That frame is paired with the model's current end. The flag
     * recorded here tells viewListener and the pre-show tooltip refresh to use the start-frame
     * thumbnail.
     */
    protected final ChangeListener<Number> viewListenerLowVal = new ChangeListener<Number>() {

        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            lastClickedThumbWasHighValue = false;
            if (null != cutSectModel) {
                double max = rangeSlide.getMax();
                double totalFrames = ((VideoPlayerV) vidEditor.getPlayer()).getJobFramesCount();

                int lval = (int) Math.round((newValue.doubleValue() / max) * totalFrames);
                updateTooltip(false, lval, cutSectModel.endFrameProperty().get());
            }
        }
    };

    /**
     * Mirror of the low-value listener: the converted frame becomes the end, the model's stored
     * start is kept, and the end-frame thumbnail is chosen.
     */
    protected final ChangeListener<Number> viewListenerHighVal = new ChangeListener<Number>() {
        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            lastClickedThumbWasHighValue = true;

            if (null != cutSectModel) {
                double max = rangeSlide.getMax();
                double totalFrames = ((VideoPlayerV) vidEditor.getPlayer()).getJobFramesCount();

                int hval = (int) Math.round((newValue.doubleValue() / max) * totalFrames);
                updateTooltip(true, cutSectModel.startFrameProperty().get(), hval);
            }
        }
    };

    /**
     * Attached to the checkbox and the custom-filters toggle. Any change writes the whole slider
     * range and the enabled flag to the model.
     */
    private final ChangeListener<Object> viewListener = new ChangeListener<Object>() {
        public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
            updateModelFromUi(lastClickedThumbWasHighValue);
        }
    };

    /**
     * bind installs this on both thumbs with setOnMouseEntered. Each onMouseEntered property holds
     * one handler, so after bind this replaces the tooltip handlers that initRangeSlider placed on
     * the thumbs.
     */
    private final EventHandler<MouseEvent> thumbMouseEnterHandler = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            isMouseOnThumb = true;
        }
    };

    private final EventHandler<MouseEvent> thumbMouseExitHandler = new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent event) {
            isMouseOnThumb = false;

        }
    };

    /**
     * Set while values are being copied between the model and the controls. updateModelFromUi and
     * updateUiFromModel both do nothing while it is true.
     */
    protected volatile boolean isAdjusting = false;

    protected PopOverTooltipTextAndImage popTooltip;

    /**
     * Chooses whether the tooltip thumbnail shows the end frame (true) or the start frame (false).
     */
    private boolean lastClickedThumbWasHighValue = false;

    /**
     * Set by the slider value listeners and cleared on thumb release, when the model is written.
     */
    private boolean valuesChanged = false;

    /**
     * Polled by VideoEditorCutSectionFixer, which skips its periodic refresh while any row reports
     * true.
     */
    private boolean isMouseOnThumb = false;

    public VideoEditorCutSection()
    {
    }

    protected void addRangeSlider()
    {
        fxHboxRoot.getChildren().add(rangeSlide);
    }

    /**
     * Returns without attaching anything when no section is shown. Each listener added here has a
     * matching removal in unbind. The thumb mouse handlers are set rather than added, so binding
     * again overwrites them.
     */
    private void bind() {
        
        if(null == cutSectModel) {
            return;
        }
        cutSectModel.enabledProperty().addListener(modelListener);
        cutSectModel.endFrameProperty().addListener(modelListener);
        cutSectModel.startFrameProperty().addListener(modelListener);

        rangeSlide.lowValueProperty().addListener(viewListenerLowVal);
        rangeSlide.highValueProperty().addListener(viewListenerHighVal);

        rangeSlide.getLowThumb().setOnMouseEntered(thumbMouseEnterHandler);
        rangeSlide.getHighThumb().setOnMouseEntered(thumbMouseEnterHandler);

        rangeSlide.getLowThumb().setOnMouseExited(thumbMouseExitHandler);
        rangeSlide.getHighThumb().setOnMouseExited(thumbMouseExitHandler);

        if(null != fxChkEnabled) {
            fxChkEnabled.selectedProperty().addListener(viewListener);
        }

        if(null != fxTbCustomFilters) {
            fxTbCustomFilters.selectedProperty().addListener(viewListener);
        }
    }

    /**
     * A row without the checkbox counts as enabled. The delete button is kept enabled so that a
     * disabled section can still be removed.
     */
    private void enableControls()
    {
        boolean enabled = true;
        if(null != fxChkEnabled) {
            enabled = fxChkEnabled.isSelected();
        }

        if(null != fxBtnDel) {
            // never disable
            fxBtnDel.setDisable(false);
        }

        fxBtnStart.setDisable(!enabled);
        fxBtnEnd.setDisable(!enabled);

        if(null != fxTbCustomFilters) {
            fxTbCustomFilters.setDisable(!enabled);
        }

        rangeSlide.setDisable(!enabled);
    }


    @FXML
    public void fxHandleBtnDel()
    {
        vidEditor.removeCutSection(cutSectModel);
    }

    @FXML
    public void fxHandleBtnEnd()
    {
        setEndFrameToPlayerCurrent();
    }

    @FXML
    public void fxHandleBtnStart()
    {
        setStartFrameToPlayerCurrent();
    }

    @FXML
    public void fxHandleChkEnabled()
    {
        PopOverCreator.closeAllPops();
    }

    @FXML
    public void fxHandleKeyPressed(KeyEvent ke)
    {
        if (vpk != null) {
            vpk.handle(ke);
        }
    }

    /**
     * Writes the merge flag straight to the model, so cutSectModel must be set. Turning the flag
     * on opens the filter popup and moves the player into the section.
     */
    @FXML
    public void fxHandleTbCustomFilters()
    {
        PopOverCreator.closeAllPops();

        boolean selected = fxTbCustomFilters.isSelected();

        cutSectModel.setMergeOwnJobPartsWithJob(selected);
        if (selected) {
            showFiltersPanel();
            playerSeek();
        }
    }

    /**
     * Uses the merged job speed when both the section and that speed are enabled, otherwise the
     * section's own speed if enabled, otherwise 1. Example: a disabled section whose own speed 2
     * is enabled gives 2.
     */
    private double getSpeed() {
        CutSection cs = cutSectModel;
        if (cs.isEnabled() && cs.getMergedJobParts().getSpeed().isEnabled()) {
            return cs.getMergedJobParts().getSpeed().getSpeed();
        } else if(cs.getJobParts().getSpeed().isEnabled()) {
            return cs.getJobParts().getSpeed().getSpeed();
        }
        return 1;
    }

    protected Control getToolTipAnchorControl()
    {
        return fxLblPopOver;
    }

    /**
     * The source is matched by identity against the two thumb nodes, so a click from any other
     * node does nothing.
     */
    private void handleThumbDoubleClick(Object source)
    {

        if (source == rangeSlide.getHighThumb()) {
            setPlayerToEndFrame();
        } else if (source == rangeSlide.getLowThumb()) {
            setPlayerToStartFrame();
        }
    }

    /**
     * The slider starts at range 0..totalFrames with low 10 and high totalFrames. Its max is then
     * bound to the player slider's max, so slider units need not equal frames; every conversion
     * therefore goes through the max / totalFrames ratio.
     */
    private RangeSlider initRangeSlider(int totalFrames)
    {
        isAdjusting = true;

        final RangeSlider rs = new RangeSlider(0, totalFrames, 10, totalFrames);

        EventHandler<MouseEvent> dblClickHandler = new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent mouseEvent)
            {
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                    if (mouseEvent.getClickCount() == 2) {
                        handleThumbDoubleClick(mouseEvent.getSource());
                    }
                }
            }
        };
        rs.getHighThumb().setOnMouseClicked(dblClickHandler);
        rs.getLowThumb().setOnMouseClicked(dblClickHandler);

        try {
            // If the binding throws, the error is logged and the slider keeps its initial max of
            // totalFrames.
            rs.maxProperty().bind(((VideoPlayerV) vidEditor.getPlayer()).getSlider().maxProperty());
        } catch (Exception ex) {
            JavaApplication.log(ex);
        }

        // Thumb positions depend on max, so a rescaled player slider requires the section to be
        // drawn again from the model.
        rs.maxProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                updateUiFromModel();
            }
        });

        // Writes the model only if a value changed since the last release, so a drag commits once
        // when the thumb is let go rather than at every step.
        rs.getLowThumb().setOnMouseReleased(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                if (valuesChanged) {
                    valuesChanged = false;
                    updateModelFromUi(false);
                }
            }
        });

        rs.getHighThumb().setOnMouseReleased(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                if (valuesChanged) {
                    valuesChanged = false;
                    updateModelFromUi(true);
                }
            }
        });

        // The anchor comes from the overridable getToolTipAnchorControl, which defaults to
        // fxLblPopOver.
        popTooltip = new PopOverTooltipTextAndImage(getToolTipAnchorControl(), PopOver.ArrowLocation.RIGHT_CENTER);

        popTooltip.setRunBeforeShow(new Runnable() {

            @Override
            public void run()
            {
                updateTooltipBeforeShowing();
            }
        });

        rs.setMinWidth(1);

        EventHandler<MouseEvent> ehLowThumbEntered = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    updateTooltipLowVal();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        rs.getLowThumb().setOnMouseEntered(ehLowThumbEntered);

        EventHandler<MouseEvent> ehHighThumbEntered = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    updateTooltipHighVal();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        rs.getHighThumb().setOnMouseEntered(ehHighThumbEntered);

        EventHandler<MouseEvent> mouseEnteredHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    // Closes every other pop-over before this one is shown, so only one row's
                    // tooltip is open at a time.
                    PopOverCreator.closeAllPops();
                    popTooltip.setNodeToPressWhenClosing(rs.getLowThumb());
                    popTooltip.handleMouseEntered();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        rs.setOnMouseEntered(mouseEnteredHandler);

        EventHandler<MouseEvent> mouseExitHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                popTooltip.handleMouseExited();
            }
        };
        rs.setOnMouseExited(mouseExitHandler);

        // These fire on user drags and also when updateUiFromModel sets values. The flag then
        // stays set until the next thumb release.
        ChangeListener<Number> listValueChangeLowVal = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                valuesChanged = true;
                updateTooltipLowVal();
            }
        };
        ChangeListener<Number> listValueChangeHighVal = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                valuesChanged = true;
                updateTooltipHighVal();
            }
        };
        rs.highValueProperty().addListener(listValueChangeHighVal);
        rs.lowValueProperty().addListener(listValueChangeLowVal);

        isAdjusting = false;

        // The final min width is 0, which replaces the 1 set above and lets the HBox shrink the
        // slider fully.
        rs.minWidthProperty().set(0);

        return rs;
    }

    boolean isMouseOnThumb()
    {
        return isMouseOnThumb;
    }

    /**
     * Pauses the player. If the showing frame lies outside the section, it jumps to start + 2:
     * with start 100 and end 200, frame 50 becomes 102.
     */
    private void playerSeek()
    {
        if (null != vidEditor && null != vidEditor.getPlayer() && null != cutSectModel) {
            VideoPlayerV player = (VideoPlayerV) vidEditor.getPlayer();
            player.setIsPlaying(false, true);
            int playerFrame = player.getShowingFrameIndex();
            final CutSection cs = cutSectModel;

            if (playerFrame < cs.getStartFrame() || playerFrame > cs.getEndFrame()) {
                player.goToFrame(cs.getStartFrame() + 2, false);
            }
        }
    }

    /**
     * Can be called from any thread; the fixer thread calls it. The update is queued on the FX
     * thread, and any exception it throws is swallowed.
     */
    public void refreshUi()
    {
        Platform.runLater(new Runnable() {

            @Override
            public void run()
            {
                try {
                    updateUiFromModel();
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Stores the showing index minus one, clamped at 0: showing 120 stores 119, showing 0 stores
     * 0.
     */
    private void setEndFrameToPlayerCurrent()
    {
        int i = ((VideoPlayerV) vidEditor.getPlayer()).getShowingFrameIndex();
        i = Math.max(0, i - 1);
        cutSectModel.endFrameProperty().set(i);
    }

    void setMouseOnThumb(boolean isMouseOnThumb)
    {
        this.isMouseOnThumb = isMouseOnThumb;
    }

    /**
     * Steps back one frame unless the end is 0: an end of 200 shows frame 199.
     */
    protected void setPlayerToEndFrame()
    {
        int endframe = cutSectModel.endFrameProperty().get();
        if (endframe > 0) {
            endframe--;
        }
        ((VideoPlayerV) vidEditor.getPlayer()).goToFrame(endframe, true);
    }

    private void setPlayerToStartFrame()
    {
        ((VideoPlayerV) vidEditor.getPlayer()).goToFrame(cutSectModel.startFrameProperty().get(), true);
    }

    private void setStartFrameToPlayerCurrent()
    {
        int i = ((VideoPlayerV) vidEditor.getPlayer()).getShowingFrameIndex();
        i = Math.max(0, i - 1);
        cutSectModel.startFrameProperty().set(i);
    }

    /**
     * Must run before showDetails. It sizes the slider to the job's frame count, appends it to the
     * row and lets it take the spare width.
     */
    public void setVideoEditor(VideoEditor vidEditor)
    {
        this.vidEditor = vidEditor;
        int totalFrames = vidEditor.getJob().getFramesCount();
        rangeSlide = initRangeSlider(totalFrames);
        addRangeSlider();

        HBox.setHgrow(rangeSlide, Priority.ALWAYS);
    }

    /**
     * The old section's listeners are removed before the model is swapped, so the old section can
     * no longer drive this row. New listeners are attached only after the controls show the new
     * values.
     */
    public void showDetails(CutSection csm)
    {
        unbind();
        cutSectModel = csm;

        updateUiFromModel();
        if(null != fxTbCustomFilters) {
            fxTbCustomFilters.setVisible(ALLOW_CUSTOM_FILTERS);
        }

        {
            final IAppFeatures feat = FxApp.getApp().getFace().getFeatures();
            if (!feat.hasFeature("filterspersection")) {
                // The toggle is taken out of the layout but the field stays non-null, so later
                // code still reads and updates it.
                FxTools.removeControlFromParent(fxTbCustomFilters);
            }
        }
        bind();
    }

    private void showFiltersPanel()
    {
        FiltersPanelPopup.show(cutSectModel, vidEditor);
    }

    /**
     * Needs rangeSlide, so setVideoEditor must have run.
     */
    private void unbind()
    {
        if(null != cutSectModel) {
            cutSectModel.enabledProperty().removeListener(modelListener);
            cutSectModel.endFrameProperty().removeListener(modelListener);
            cutSectModel.startFrameProperty().removeListener(modelListener);
        }
        
        rangeSlide.lowValueProperty().removeListener(viewListenerLowVal);
        rangeSlide.highValueProperty().removeListener(viewListenerHighVal);

        if(null != fxChkEnabled) {
            fxChkEnabled.selectedProperty().removeListener(viewListener);
        }
        
        if(null != fxTbCustomFilters) {
            fxTbCustomFilters.selectedProperty().removeListener(viewListener);
        }
    }

    private void updateExpectedSizeUi()
    {
        vidEditor.getFiltersPanel().getListOutHelper().updateExpectedSize();
    }

    /**
     * Skips work while the slider itself reports adjusting, so only settled positions reach the
     * model. isAdjusting is raised before the writes so the model listeners return early. Both
     * ends are converted: with max 1000, 3000 frames and values 100 and 400, the section is set to
     * frames 300 to 1200.
     */
    private void updateModelFromUi(boolean tooltipforHighVal)
    {
        if (!isAdjusting && null != cutSectModel) {

            if (!rangeSlide.isAdjusting()) {

                PopOverCreator.closeAllPops();

                isAdjusting = true;
                double max = rangeSlide.getMax();

                double totalFrames = ((VideoPlayerV) vidEditor.getPlayer()).getJobFramesCount();
                
                final int lval = (int) Math.round((rangeSlide.getLowValue() / max) * totalFrames);
                final int hval = (int) Math.round((rangeSlide.getHighValue() / max) * totalFrames);
                
                cutSectModel.startFrameProperty().set(lval);
                cutSectModel.endFrameProperty().set(hval);

                // A missing checkbox is treated as enabled.
                boolean sectionEnabled = (fxChkEnabled == null || fxChkEnabled.isSelected());
                cutSectModel.enabledProperty().set(sectionEnabled);    

                // update ttips:
                updateTooltip(tooltipforHighVal);

                updatePlayerShowingFrame();

                isAdjusting = false;

                enableControls();

                updateExpectedSizeUi();
                vidEditor.updateExportOor();
            }
        }
    }

    private void updatePlayerShowingFrame()
    {
        if (null != vidEditor) {
            vidEditor.updateFilterCacheAndShowCurrentFrameDelayed();
        }
    }

    private void updateTooltip(boolean updateHighVal)
    {
        if (null != cutSectModel) {
            updateTooltip(updateHighVal, cutSectModel.startFrameProperty().get(), cutSectModel.endFrameProperty().get());
        }
    }

    /**
     * Errors from building the text or the image are swallowed, so a tooltip failure does not
     * interrupt slider handling.
     */
    private void updateTooltip(boolean updateHighVal, int startFrame, int endFrame)
    {
        try {
            updateTooltipText(startFrame, endFrame);
            updateTooltipImage(startFrame, endFrame, updateHighVal);
        } catch (Exception e) {}
    }

    private void updateTooltipBeforeShowing()
    {
        updateTooltip(lastClickedThumbWasHighValue);
    }

    private void updateTooltipHighVal()
    {
        updateTooltip(true);
    }

    /**
     * Converts the chosen frame to milliseconds as frame / fps * 1000, so frame 90 at 30 fps gives
     * 3000 ms. A missing thumbnail clears the image.
     */
    private void updateTooltipImage(int startFrame, int endFrame, boolean updateHighVal)
    {
        VideoPlayerV player = (VideoPlayerV) vidEditor.getPlayer();

        vidEditor.startExtractVideoThumbnails();
        Job j = vidEditor.getJob();
        long playMs = 0;
        if (updateHighVal) {
            playMs = (long) ((endFrame / player.getFps(false)) * 1000.0);
        } else {
            playMs = (long) ((startFrame / player.getFps(false)) * 1000.0);
        }
        Mat m = j.getVideoThumbnails().getTn(playMs);
        if (null == m) {
            popTooltip.setImage(null);
        } else {

            Image img = FxCvTools.getImage(m);
            popTooltip.setImage(img);
        }
    }

    private void updateTooltipLowVal()
    {
        updateTooltip(false);
    }

    /**
     * The duration is the timestamp difference divided by the speed: 4000 ms minus 1000 ms at
     * speed 2 gives 1500 ms. A speed suffix is appended only when the speed is not 1.
     */
    private void updateTooltipText(int startFrame, int endFrame)
    {

        VideoPlayerV player = (VideoPlayerV) vidEditor.getPlayer();

        String ttstart = player.getTooltipText(startFrame);
        String ttend = player.getTooltipText(endFrame);

        double speed = getSpeed();
        Job j = cutSectModel.getJob();
        int durationMs = (int)(QpVideoFramesReaderBase.getMsTimeStamp(endFrame, j) - QpVideoFramesReaderBase.getMsTimeStamp(startFrame, j));
        
        durationMs = (int)((double)durationMs / speed);
        String duration = StringTools.getMsToTimeStringReadable(durationMs);
        if(speed != 1f) {
            duration += " @ ";
            duration += "x" + StringTools.toString(speed, 2);
        }
        String tt = ttstart + " - " + ttend + "\n" + JavaApplication.getLabel("duration") + ": " + duration;
        popTooltip.setText(tt);
    }

    /**
     * This is the inverse of the conversion in updateModelFromUi: value = frame / totalFrames *
     * max, so frame 750 of 3000 with max 1000 gives 250. Setting isAdjusting stops the checkbox
     * and toggle listeners from writing these values back.
     */
    private void updateUiFromModel()
    {
        if (!isAdjusting && null != cutSectModel) { 

            isAdjusting = true;
            double max = rangeSlide.getMax();
            double totalFrames = ((VideoPlayerV) vidEditor.getPlayer()).getJobFramesCount();
            double lval = 0;
            if (null != cutSectModel) {
                lval = (cutSectModel.startFrameProperty().get() / totalFrames) * max;
            }
            double hval = 0;
            if (null != cutSectModel) {
                hval = (cutSectModel.endFrameProperty().get() / totalFrames) * max;
            }
            rangeSlide.setHighValue(hval);
            rangeSlide.setLowValue(lval);

            if(null != fxChkEnabled) {
                fxChkEnabled.setSelected(cutSectModel.enabledProperty().get());
            }
            
            if(null != fxTbCustomFilters) {
                fxTbCustomFilters.setSelected(cutSectModel.isMergeOwnJobPartsWithJob());
            }

            updateExpectedSizeUi();

            isAdjusting = false;
            
            enableControls();
            
            vidEditor.updateExportOor();
        }
    }
}
