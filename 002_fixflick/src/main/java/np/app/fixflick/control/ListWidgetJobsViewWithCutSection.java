/*
 * Keeps a range slider and a job's first cut section in step in both directions, and shows the
 * section's start, end and duration labels next to a mini video player or image thumbnail. Thumb
 * moves flow through the two view listeners into updateCutSectModelFromUi, which writes frames
 * into the section. Changes to the section's frames or the job's speed flow through the model
 * listener into updateCutSectUiFromModel, which moves the thumbs. The shared isAdjusting flag
 * stops each direction from re-triggering the other. vPlayer exists only after updateThumbnail has
 * built a player for a non-image input, and the From/Till links and thumb double-clicks depend on
 * it.
 */
package np.app.fixflick.control;

import java.io.File;

import javafx.animation.AnimationTimer;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.controlsfx.RangeSlider;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.misc.StringTools;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyInteger;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobTools;
import org.op.video.player.VideoPlayerC;
import org.op.video.processor.ffmpeg.QpVideoFramesReaderBase;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;

public abstract class ListWidgetJobsViewWithCutSection extends
        ListWidgetJobsView {

    @FXML
    public HBox fxHBoxSlider;
    @FXML
    public HBox fxHboxTnContainer;
    @FXML
    public VBox fxVbCutSectContainer;
    @FXML
    public Label fxLbFrom, fxLbTill, fxLblUseFrom, fxLblUseTill,
            fxLblDuration, fxLblMeta;

    @FXML
    public Label fxLblAudioWarn;
    protected RangeSlider rangeSlide;
    @FXML
    public Hyperlink fxHyPath;
    @FXML
    public Tooltip fxTtAudioWarn;
    /**
     * The job's first cut section, or null when the job has none; the slider and label update
     * methods skip their work while it is null.
     */
    protected CutSection cutSectModel = null;
    /**
     * Registered on the section's start and end frames and on the job's speed enabled flag and
     * value, so a change to any of these redraws the slider and labels.
     */
    private final NpPropertyListener modelListener;
    private final ChangeListener<Number> viewListenerLowVal, viewListenerHighVal;
    /**
     * Records which thumb fired last.
     */
    private boolean lastClickedThumbWasHighValue = false;
    protected VideoPlayerMiniV vPlayer;
    /**
     * Raised while one side is being written from the other, so the listeners that write triggers
     * return at once instead of echoing the change back.
     */
    private volatile boolean isAdjusting = false;

    public ListWidgetJobsViewWithCutSection() {
        modelListener = new NpPropertyListener() {
            public void invoke(NpProperty source, Object newVal) {
                updateCutSectUiFromModel();
            }
        };
        viewListenerLowVal = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable,
                    Number oldValue, Number newValue) {
                lastClickedThumbWasHighValue = false;
                updateCutSectModelFromUi(lastClickedThumbWasHighValue);
                updateFromTillDurationLabels();
            }
        };
        viewListenerHighVal = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable,
                    Number oldValue, Number newValue) {
                lastClickedThumbWasHighValue = true;
                updateCutSectModelFromUi(lastClickedThumbWasHighValue);
                updateFromTillDurationLabels();
            }
        };
    }

    @Override
    protected void bind() {
        super.bind();
        // fxLblMeta may be absent from the loaded layout, so the metadata text is set only when
        // the label, job and meta all exist.
        if (job != null && job.getMeta() != null && fxLblMeta != null)
            fxLblMeta.setText(job.getMeta().getMetaInfo());

    }

    @FXML
    public void fxHandleHyFrom() {
        try {
            // Start is one frame before the frame the player shows, clamped at 0; shown frame 0 or
            // 1 both give 0. If there is no section or player yet, the exception is swallowed and
            // the click does nothing.
            setFrameProperty(cutSectModel.startFrameProperty(),
                    Math.max(0, vPlayer.getShowingFrameIndex() - 1));
        } catch (Exception e) {
        }
    }


    @FXML
    public void fxHandleHyPath() {
        // Turns the path shown in the link into a file URI and hands it to FxBrowser.
        FxBrowser.navigate(new File(fxHyPath.getText()).toURI().toString());
    }


    @FXML
    public void fxHandleHyTill() {
        try {
            // Unlike the start, the end uses the shown frame itself, with no offset.
            setFrameProperty(cutSectModel.endFrameProperty(),
                    vPlayer.getShowingFrameIndex());
        } catch (Exception e) {
        }
    }

    /**
     * The FXML's controller must be a VideoPlayerMiniV or the cast fails. A failed thumbnail load
     * is only logged, and the player is still returned without an image.
     */
    protected VideoPlayerMiniV getNewMiniPlayer(String fxmlFile) {
        FxRootControl fxrc = FxTools.load(fxmlFile);
        VideoPlayerMiniV vpm = (VideoPlayerMiniV) fxrc.controller;
        vpm.setJob(job);
        try {
            Image image = job.getThumbnailFiltered().getImage();
            vpm.setImage(image);
        } catch (Exception ex) {
            JavaApplication.log(ex);
        }
        return vpm;
    }

    /**
     * Lets each subclass choose the layout of its mini player.
     */
    protected abstract String getPlayerFxmlFile();

    /**
     * Uses the section's merged speed when both the section and that speed are enabled, otherwise
     * the job parts' speed if enabled, otherwise 1. For example, with the section disabled and the
     * job speed enabled at 2, it returns 2.
     */
    private double getSpeed() {
        CutSection cs = cutSectModel;
        if (cs.isEnabled() && cs.getMergedJobParts().getSpeed().isEnabled()) {
            return cs.getMergedJobParts().getSpeed().getSpeed();
        } else {
            if (cs.getJobParts().getSpeed().isEnabled()) {
                return cs.getJobParts().getSpeed().getSpeed();

            }
        }
        return 1;
    }

    /**
     * The event source tells which thumb was double-clicked, and the player jumps to that end of
     * the section.
     */
    private void handleThumbDoubleClick(Object source) {
        if (source == rangeSlide.getHighThumb()) {
            setPlayerToEndFrame();
        } else if (source == rangeSlide.getLowThumb()) {
            setPlayerToStartFrame();
        }
    }

    protected void initRangeSlider() {
        // remove listeners
        if (cutSectModel != null) {
            cutSectModel.endFrameProperty().removeListener(modelListener);
            cutSectModel.startFrameProperty().removeListener(modelListener);
            cutSectModel.getJob().getJobParts().getSpeed().enabledProperty()
                    .removeListener(modelListener);
            cutSectModel.getJob().getJobParts().getSpeed().speedProperty()
                    .removeListener(modelListener);
        }
        if (rangeSlide != null) {
            rangeSlide.lowValueProperty().removeListener(viewListenerLowVal);
            rangeSlide.highValueProperty().removeListener(viewListenerHighVal);
        }
        if (job != null) {
            // The slider runs from 0 to the frame count, so the scale factor in both update
            // methods is 1 for this slider.
            rangeSlide = initRangeSlider(job.getFramesCount());
            rangeSlide.lowValueProperty().addListener(viewListenerLowVal);
            rangeSlide.highValueProperty().addListener(viewListenerHighVal);
            fxHBoxSlider.getChildren().clear();
            fxHBoxSlider.getChildren().add(rangeSlide);
            HBox.setHgrow(rangeSlide, Priority.ALWAYS);

            // show label .. get cut segment
            if (job.getCutSections() == null
                    || job.getCutSections().size() <= 0) {
                // With no section, nothing can be edited, so the section controls are hidden.
                cutSectModel = null;
                // if no cutsect .. hide label
                fxVbCutSectContainer.setVisible(false);
            } else {
                // Only the first section is edited; the same four properties unhooked above are
                // hooked here.
                cutSectModel = job.getCutSections().get(0);
                cutSectModel.endFrameProperty().addListener(modelListener);
                cutSectModel.startFrameProperty().addListener(modelListener);
                cutSectModel.getJob().getJobParts().getSpeed().enabledProperty()
                        .addListener(modelListener);
                cutSectModel.getJob().getJobParts().getSpeed().speedProperty()
                        .addListener(modelListener);
                // Moves the new thumbs to the section's stored frames.
                updateCutSectUiFromModel(); // update view
                fxVbCutSectContainer.setVisible(true);
            }
        }
    }

    protected RangeSlider initRangeSlider(int totalFrames) {
        isAdjusting = true;
        // Both thumbs start at the ends, so the whole video is selected until the model says
        // otherwise.
        RangeSlider rs = new RangeSlider(0, totalFrames, 0, totalFrames);

        EventHandler<MouseEvent> dblClickHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                // Only a primary-button double click acts; single clicks and other buttons are
                // ignored.
                if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
                    if (mouseEvent.getClickCount() == 2) {
                        handleThumbDoubleClick(mouseEvent.getSource());
                    }
                }
            }
        };
        rs.getHighThumb().setOnMouseClicked(dblClickHandler);
        rs.getLowThumb().setOnMouseClicked(dblClickHandler);

        isAdjusting = false;
        // A zero minimum width lets the slider shrink with its HBox.
        rs.minWidthProperty().set(0);
        return rs;
    }

    private void removeThumbnail() {
        fxHboxTnContainer.getChildren().clear();
    }

    /**
     * Writes the frame and then redraws the slider and labels from the model.
     */
    private void setFrameProperty(NpPropertyInteger prop, int frameIdx) {
        prop.set(frameIdx);
        updateCutSectUiFromModel();
    }

    /**
     * Needs both vPlayer and cutSectModel; its only caller is the thumb double-click handler.
     */
    private void setPlayerToEndFrame() {
        vPlayer.goToFrame(cutSectModel.endFrameProperty().get(), true);
    }

    private void setPlayerToStartFrame() {
        vPlayer.goToFrame(cutSectModel.startFrameProperty().get(), true);
    }

    @Override
    protected void show() {
        // Only the audio warning is refreshed here.
        if (job != null) {
            showHideLblAudioWarn();
        }
    }

    private void showHideLblAudioWarn() {
        try {
            // The warning is hidden first and shown only for an audio stream that cannot be
            // decoded, with #CODEC# replaced by its upper-case decoder format. Any exception, such
            // as null audio info, leaves it hidden.
            fxLblAudioWarn.setVisible(false);
            AudioStreamInfo audio = job.getVideoInfo().getAudio();
            if (!audio.isDecodable()) {
                fxTtAudioWarn.setText(JavaApplication.getLabel("audiowarn")
                        .replace("#CODEC#", audio.getDecoderFormat().toUpperCase()));
                fxLblAudioWarn.setVisible(true);
            }
        } catch (Exception e) {
        }
    }

    private void startAnimation() {
        AnimationTimer redrawSectionLoop = new AnimationTimer() {
            @Override
            public void handle(long now) {
            }
        };
        redrawSectionLoop.start();
    }

    private void updateCutSectModelFromUi(boolean tooltipforHighVal) {
        if (!isAdjusting) {
            // Does nothing without a section or while the slider itself reports that it is
            // adjusting.
            if ((null != cutSectModel) && !rangeSlide.isAdjusting()) {
                PopOverCreator.closeAllPops();

                // Raised so that the model listener fired by the setters below returns without
                // moving the thumbs back.
                isAdjusting = true;

                // frame = round(value / max * totalFrames). With max 100, 300 frames and the low
                // thumb at 40.2, the start is round(120.6) = 121.
                double max = rangeSlide.getMax(), totalFrames = job
                        .getFramesCount();
                int lval = (int) Math.round(rangeSlide.getLowValue() / max
                        * totalFrames);
                int hval = (int) Math.round(rangeSlide.getHighValue() / max
                        * totalFrames);

                cutSectModel.setStartFrame(lval);
                cutSectModel.setEndFrame(hval);
                // Moving either thumb turns the section on.
                cutSectModel.setEnabled(true);

                isAdjusting = false;
                updateExpectedSizeUi();

            }
        }
    }

    protected void updateCutSectUiFromModel() {
        if (!isAdjusting) {
            if (cutSectModel != null) {
                isAdjusting = true;
                // This is the inverse of the model-from-UI scaling, value = frame / totalFrames *
                // max. totalFrames is a double, so the division is not an integer one. For
                // example, frame 150 of 300 with max 300 gives 150.
                double max = rangeSlide.getMax(), totalFrames = job
                        .getFramesCount();

                double lval = 0;
                if (cutSectModel != null)
                    lval = (cutSectModel.startFrameProperty().get() / totalFrames * max);
                double hval = 0;
                if (cutSectModel != null)
                    hval = (cutSectModel.endFrameProperty().get() / totalFrames * max);

                rangeSlide.setHighValue(hval);
                rangeSlide.setLowValue(lval);

                updateFromTillDurationLabels();
                updateExpectedSizeUi();

                // Cleared only after the labels and size are updated, so nothing that runs in
                // between can write back to the model.
                isAdjusting = false;
            }
        }
    }

    /**
     * The shown duration is the difference between the end and start timestamps divided by the
     * speed. For example, 10,000 ms at speed 2 shows 5,000 ms with an "@ x" speed suffix. At speed
     * 1 the suffix is left off.
     */
    private void updateDurationLabel() {

        if (fxLblDuration != null) {
            double speed = getSpeed();
            int startFrame = cutSectModel.startFrameProperty().get(), endFrame = cutSectModel
                    .endFrameProperty().get();
            Job j = cutSectModel.getJob();
            int durationMs = (int) (QpVideoFramesReaderBase.getMsTimeStamp(endFrame, j) - QpVideoFramesReaderBase
                    .getMsTimeStamp(startFrame, j));
            durationMs = (int) (durationMs / speed);
            String duration = StringTools.getMsToTimeStringReadable(durationMs);
            if (speed != 1) {
                duration += " @ ";
                duration += "x" + StringTools.toString(speed, 2);
            }
            fxLblDuration.setText(duration);
        }
    }

    protected abstract void updateExpectedSizeUi();

    /**
     * The till label adds, in brackets, the time from the end frame to the end of the video.
     */
    private void updateFromTillDurationLabels() {
        if (null != cutSectModel) {
            Job j = job;
            String str = JobTools.getTimeString(
                    cutSectModel.startFrameProperty().get(), j, true);
            fxLbFrom.setText(str);
            // from till
            str = JobTools.getTimeString(cutSectModel.endFrameProperty().get(),
                    j, true);
            str += " (T - ";
            str += JobTools.getTimeStringTMinusEnd(
                    cutSectModel.endFrameProperty().get(), j, false);
            str += ")";
            fxLbTill.setText(str);

            updateDurationLabel();
        }
    }

    @Override
    public void updateThumbnail() {

        // While the jobs view is hidden, the existing thumbnail stays untouched.
        if (!jobsView.isShowing) {
            return;
        }
        removeThumbnail();
        if (job == null) {
            return;
        }

        // Images get a static 200x140 view; videos get a new mini player.
        if (job.getInputFile().isImage()) {
            Image img = getImage();
            ImageView im = FxTools.getImageView(img, 200, 140);

            // if image, just take scaled images
            fxHboxTnContainer.getChildren().add(im);
        } else {
            VideoPlayerC vpc = VideoPlayerC.getInstance();
            // These are captured before the new player replaces this row's player, so that control
            // of the shared player and its play state can be handed over.
            boolean vpcHasThisJob = (vpc.getUi() instanceof VideoPlayerMiniV) && (vpc.getJob() == job);
            boolean vpcIsPlaying = vpc.isPlaying();

            vPlayer = this.getNewMiniPlayer(this.getPlayerFxmlFile());
            vPlayer.updateFilters();
            vPlayer.updateSliderFromJob();
            Image img = getImage();
            vPlayer.setImage(img);

            // Only when the shared player was driving this job's mini view does it move to the new
            // one, keeping it playing or paused as before.
            if (vpcHasThisJob) {
                vpc.setUi(vPlayer);
                vpc.setPlaying(vPlayer, vpcIsPlaying, false);
            }

            fxHboxTnContainer.getChildren().add(vPlayer.fxRootPane);
        }

    }

}
