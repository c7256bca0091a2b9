/*
 * Previews one image for an icon animation and plays that animation on demand. The original is
 * loaded as BGRA, optionally cleaned of JPEG artifacts, and kept unscaled: the "scaled" matrix is
 * a one-time clone. The play button starts a run of animator passes, and each pass's completion
 * callback counts it and either starts the next pass or stops. A non-null runningImageAnimator is
 * the only "playing" flag, and obsPlayingAnimation is notified on each start and stop. Job
 * observers registered in setEditor refresh the canvas backdrop, the play button state and the
 * padding panes that center the image.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.op.opencv.CvTools;
import org.op.opencv.JMat;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.FrameHandlerNull;
import org.op.tools.fx.animate.IFrameHandler;
import org.op.tools.fx.animate.ImageAnimator;
import org.op.tools.fx.animate.animatefx.AnimatorFactory;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.SemaphoreTools;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.jobparts.JobPartAnimate;
import org.op.video.job.jobparts.JobPartColorMap;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class IconAnimatorPreview extends PhotoPreview {
    IEditor editor;


    @FXML public Button fxBtnCrop;
    @FXML public Button fxBtnPlay;
    @FXML public HBox fxHbZoom;
    @FXML public HBox fxHbPreview;
    @FXML public HBox fxHbCanvasBackground;
    @FXML public StackPane fxStackPhotoBg;
    @FXML public BorderPane fxBorderPane;

    public List<Delegs.VoidObserver> obsPlayingAnimation = new ArrayList<>();
    private int countAnimationsPlayed = 0;
    private boolean canStopAnimation = true;

    ImageAnimator runningImageAnimator = null;


    @Override
    protected void applyFilters() {
        // Filtering is skipped until setEditor has run and the editor reports initialization
        // finished, so nothing renders before the palette exists.
        if (null != editor && editor.isInitFinished()) {
            updateCanvasBackground();
            super.applyFilters();
        }
    }

    @Override
    protected void calcScaledMat() {
        // There is no downscaling: the original is cloned once, only while originalMatScaled is
        // null. The semaphore stops two callers from cloning at the same time, and it is released
        // only if it was acquired.
        if (CvTools.isEmpty(getOriginalMat())) { return; }

        final boolean acquired = SemaphoreTools.acquire(getScaledSema);
        try {
            if (acquired && null == originalMatScaled) {
                originalMatScaled = CvTools.clone(getOriginalMat());
            }
        } finally {
            if (acquired) { getScaledSema.release(); }
        }
    }

    /**
     * Each pass asks the factory for a fresh animator from the current preset, so a preset change
     * between passes takes effect on the next pass. The completion runnable feeds
     * handleAnimationFinished, which either re-enters here or stops.
     */
    private void doPlayAnimation(final int playCount) {
        IFrameHandler frameHandler = new FrameHandlerNull();

        JobPartAnimate jpa = getJobPartAnimate();
        if (jpa.isEnabled()) {
            runningImageAnimator =
                AnimatorFactory.getAnimator(jpa.getPresetName(), jpa.isExtendCanvas(), false, fxImgPhoto);

            // If no animator exists for the preset, nothing starts and the stop below runs.
            if (null != runningImageAnimator) {
                // Runs after runningImageAnimator is set, so the padding uses this animator's
                // canvas extension.
                updateCanvasCover();
                // Observers are notified after the animator is assigned, so isPlayingAnimation
                // already reports true to them.
                triggerPlayingAnimation();
                runningImageAnimator.animate(fxImgPhoto, frameHandler, new Runnable() { @Override public void run() {
                    handleAnimationFinished(playCount);
                }}, false, null, jpa.getSpeed());
            }
        }
        // With animation disabled or no animator, a pass that was playing ends as a stop.
        if (!jpa.isEnabled() || null == runningImageAnimator) { stopAnimation(); }
    }

    @Override
    protected void doUpdateResize() {
        super.doUpdateResize();
        updateCanvasCover();
    }

    @FXML public void fxHandleBtnCrop() {
        stopAnimation();
        editor.getFiltersPanel().fpRotate.fxHandleBtnCropInDialog();
        job.getJobParts().getRotateCrop().setEnabled(true);
    }

    @FXML public void fxHandleBtnPlay() {
        //play: check count from job.outputsettings

        if (!isPlayingAnimation()) {
            // The button id selects its style, so while playing it shows the stop look.
            fxBtnPlay.setId("iconpreview_btn_stop");
            int loopCount = editor.getJob().getOutputSettings().getLoopCount();
            // A loop count of -1 becomes a single pass. A count of 0 is passed through, and
            // handleAnimationFinished then never reaches its stop branch, so playback repeats
            // until stopped.
            if (-1 == loopCount) { loopCount = 1; }
            playAnimation(loopCount, true);
        } else {
            fxBtnPlay.setId("iconpreview_btn_play");
            // A run started with canStop false only has its button restyled here and keeps
            // playing.
            if (canStopAnimation) { stopAnimation(); }
        }
    }

    @Override
    public void fxHandleChkPreview() {
        super.fxHandleChkPreview();
    }

    @Override
    public int getImageDataProvideRadius() {
        return 1;
    }

    private JobPartAnimate getJobPartAnimate() {
        return editor.getJob().getJobParts().getAnimate();
    }

    private JobPartColorMap getJobPartColormap() {
        return editor.getJob().getJobParts().getColorMap();
    }

    private void handleAnimationFinished(int neededAnimations) {
        // Example: with 2 needed passes, the first finish makes the count 1 and plays again, and
        // the second makes it 2 and stops. With 0, the guard keeps it replaying.
        countAnimationsPlayed++;
        if (0 != neededAnimations && countAnimationsPlayed == neededAnimations) {
            stopAnimation();
        } else {
            doPlayAnimation(neededAnimations);
        }
    }

    @Override
    public void initialize() {
        super.initialize();

        // These listeners keep the padding panes in step with any change to the image or its fit
        // size.
        fxImgPhoto.fitWidthProperty().addListener(new ChangeListener<Number>() { @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            updateCanvasCover();
        }});

        fxImgPhoto.fitHeightProperty().addListener(new ChangeListener<Number>() { @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            updateCanvasCover();
        }});

        fxImgPhoto.imageProperty().addListener(new ChangeListener<Image>() { @Override
        public void changed(ObservableValue<? extends Image> observable, Image oldValue, Image newValue) {
            updateCanvasCover();
        }});
    }

    @Override
    protected boolean isDownsizeForPreviewAllowed() {
        // Disabled to match calcScaledMat, which keeps full resolution.
        return false;
    }

    public boolean isPlayingAnimation() {
        return null != runningImageAnimator;
    }

    @Override
    protected Mat loadOriginalMat() {
        String filename = job.getInputFile().getFileName();
        // When artifact removal is on, the BGRA original is released once the cleaned copy exists,
        // and the cleaned copy is returned instead.
        JMat orig = CvTools.loadImageBgra(filename);
        if (job.getJobParts().getColorMap().doRemoveJpegArtifacts()) {
            JMat artifact = CvTools.removeJpegArtifacts(orig);
            CvTools.release(orig);
            orig = artifact;
        }
        return orig;
    }

    /**
     *
     * @param canStop - button controlled = true
     */
    public void playAnimation(final int playCount, boolean canStop) {
        // The pass counter is reset so each new run counts from zero.
        countAnimationsPlayed = 0;
        canStopAnimation = canStop;

        doPlayAnimation(playCount);

    }

    public void setEditor(IEditor editor) {
        this.editor = editor;
        // Both data changes and resets refresh the view. The final direct call sets the initial
        // state. Each call to this method adds another pair of observers.
        editor.getJob().observersDataChanged.add(new Delegs.VoidObserver() { @Override public void invoke() {
            updateFromJob();
        }});
        editor.getJob().observersDataReset.add(new Delegs.VoidObserver() { @Override public void invoke() {
            updateFromJob();
        }});
        updateFromJob();
    }

    private void stopAnimation() {
        try {
            // The button is restyled, the animator stopped and cleared, and observers told, in
            // that order, so they see isPlayingAnimation as false.
            fxBtnPlay.setId("iconpreview_btn_play");
            if (null != runningImageAnimator) { runningImageAnimator.stop(); }
            runningImageAnimator = null;
            triggerPlayingAnimation();
        } catch (Exception e) {
        }
    }

    private void triggerPlayingAnimation() {
        for (Delegs.VoidObserver obs : obsPlayingAnimation) { obs.invoke(); }
    }

    private void updateCanvasBackground() {
        JobPartColorMap jpcm = getJobPartColormap();

        // With the color map disabled, the backdrop is transparent with no id-based style.
        if (!jpcm.isEnabled()) {
            fxHbCanvasBackground.setStyle("-fx-background-color:transparent;");
            fxHbCanvasBackground.setId("");
            return;
        }

        OutputCodec oc = editor.getJob().getOutputSettings().getOutCodec();
        Color bg = jpcm.getBackgroundColor();
        // A translucent background shows a checkerboard only if the output codec supports
        // transparency, and white otherwise.
        if (bg.getOpacity() < 1) {
            if (oc.isSupportTransparency()) {
                fxHbCanvasBackground.setStyle("");
                fxHbCanvasBackground.setId("canvasBackgroundCheckered");
            } else {
                fxHbCanvasBackground.setStyle("-fx-background-color:white;");
                fxHbCanvasBackground.setId("");
            }
        } else {
            String bgcol = String.valueOf(bg);
            // Color.toString gives 0xrrggbbaa. Swapping the prefix and keeping 7 characters drops
            // alpha, so 0xff8000ff becomes #ff8000.
            bgcol = bgcol.replace("0x", "#").substring(0, 7);
            fxHbCanvasBackground.setStyle("-fx-background-color:" + bgcol + ";");
            fxHbCanvasBackground.setId("");
        }
    }

    private void updateCanvasCover() {
        if (
                null != fxImgPhoto &&
                null != fxImgPhoto.getImage()
        ) {

            double fitW = fxImgPhoto.getFitWidth();
            double fitH = fxImgPhoto.getFitHeight();
            Size s = new Size(fitW, fitH);

            Pane left = (Pane) fxBorderPane.getLeft();
            Pane right = (Pane) fxBorderPane.getRight();
            Pane top = (Pane) fxBorderPane.getTop();
            Pane bottom = (Pane) fxBorderPane.getBottom();

            // Each side gets half of the leftover viewport. For example, a pane 800 wide and an
            // image 500 wide give 150 on the left and 150 on the right. If the image is larger
            // than the viewport, the value is negative.
            double cw = (fxScrollPane.getWidth() - s.width ) / 2;
            left.setPrefWidth(cw);
            right.setPrefWidth(cw);

            double ch = (fxScrollPane.getHeight() - s.height ) / 2;
            top.setPrefHeight(ch);
            bottom.setPrefHeight(ch);

            ImageAnimator ani = runningImageAnimator;
            JobPartAnimate jpa = getJobPartAnimate();
            if (null == ani) {
                // When nothing is playing, a temporary animator is built only to read the preset's
                // canvas extension.
                ani = AnimatorFactory.getAnimator(jpa.getPresetName(), jpa.isExtendCanvas(), false, fxImgPhoto);
            }

            if (jpa.isEnabled() && jpa.isExtendCanvas() && null != ani) {
                // The extension is in device pixels and is divided by the UI scale. Indices 0 and
                // 1 enlarge left and top, and 2 and 3 shrink right and bottom. For example,
                // ce[0]=20 at scale 2 adds 10 to the left.
                int[] ce = ani.getCanvasExtension();
                double[] cescaled = new double[ce.length];
                for (int i = 0; i < ce.length; i++) {
                    cescaled[i] = ce[i] / FxTools.getUiScale();
                }

                left.setPrefWidth(left.getPrefWidth() + cescaled[0]);
                right.setPrefWidth(right.getPrefWidth() - cescaled[2]);

                top.setPrefHeight(top.getPrefHeight() + cescaled[1]);
                bottom.setPrefHeight(bottom.getPrefHeight() - cescaled[3]);
            }


        }
        // A layout is requested even when there is no image.
        FxTools.requestLayoutLater(fxStackPhotoBg);
    }

    @Override
    public void updateFilters() {
        super.updateFilters();
    }

    protected void updateFromJob() {
        // Observer callbacks from other threads are ignored, and the update is skipped until the
        // color map has been set.
        if (!Platform.isFxApplicationThread()) { return; }
        JobPartColorMap jpcm = getJobPartColormap();
        if (null == jpcm || null == jpcm.getColorMap()) { return; }
        updateCanvasBackground();

        JobPartAnimate jpa = getJobPartAnimate();
        // Play is enabled only when animation is enabled and available and a non-empty preset is
        // named.
        fxBtnPlay.setDisable(!jpa.isEnabled() || !jpa.isAvailable() || jpa.getPresetName() == null || jpa.getPresetName().length() == 0);

        updateCanvasCover();
    }
}
