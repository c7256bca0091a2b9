/*
 * Fixed-size preview player, 200 px wide and at most 140 px high, built on VideoPlayerBase with no
 * audio, label, tooltip or editor. A play/pause icon overlay appears on mouse hover and is sized
 * once to the video's displayed rectangle. Setting a job computes its aspect ratio, sizes the view
 * and jumps to the job's stored current frame, and every frame shown also becomes the job's
 * thumbnail. Starting playback is refused while the job's parts still need analysis; analysis is
 * started instead.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.player.PlayerShowingImageSet;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * controls the mini video player
 */
public class VideoPlayerMiniV extends VideoPlayerBase {

    @FXML public VBox fxVboxContainer;
    @FXML public ImageView fxImgButton;    
    
    private final Image imgPlay = new Image(AppFace.get().getImageResource("icon-miniplay.png").toExternalForm());
    private final Image imgPause = new Image(AppFace.get().getImageResource("icon-minipause.png").toExternalForm());    
    /**
     * Once set, later frames leave the overlay's size unchanged.
     */
    private boolean isButtonOverlayUpdated = false;
    
    
    @FXML
    public void fxHandleMouseEnter() {
        if (null != fxVboxContainer) {
            fxVboxContainer.setVisible(true);
        }        
    }
    
    @FXML
    public void fxHandleMouseExit() {
        if (null != fxVboxContainer) {
            fxVboxContainer.setVisible(false);
        }
    }
    
    @Override
    public int getJobFramesCount() {
        try {
            return job.getFramesCount();
        } catch (Exception ex) {
            // When the job is missing or throws, 1 keeps goToFrame's clamp range at 0..1.
            return 1;
        }
    }
    
    protected float getMaxPlayerHeight() {        
        return 140f;
    }        
    
    public int getNrFrameToFetchBeforeCurrent() {
        return 2;
    }
    
    public int getPrefVideoWidth() {        
        return 200;        
    }

    @Override
    public String getTooltipText(int frameNumber) {
        int ms = (int) ((double) frameNumber / getFps(false) * 1000.0);
        String time = StringTools.getMsToTimeStringReadable(ms);
        return time + " (#" + frameNumber + ")";
    }
    
    @Override
    public VideoEditor getVideoEditor() {
        // The base class's padIfNecessary catches the resulting NullPointerException, so crop
        // padding never applies in this player.
        return null;
    }
    
    @Override
    public void handlePlayerResized() {
        // nothing to do here        
    }    
    
    public void handlePlayingInRealtime(boolean isPlayingInRealtime) {
        // don't play audio        
    }
    
    @Override
    protected void hideEditorLoaderImage() {        
    }
    
    public void hideLoadingImage() {        
    }

    @Override
    @FXML
    public void initialize() {
        setIsLoading(false);
        // The overlay stays hidden until the mouse enters.
        fxVboxContainer.setVisible(false);
        super.initialize();        
    }
    
    public boolean isAudioPlay() {
        return false;
    }
    
    @Override
    public void seekAudio() {        
        // do nothing here        
    }

    public void setImage(Image img) {
        fxImgVideo.setImage(img);
        updateButtonOverlaySize();
    }
    
    @Override
    public void setImage(PlayerShowingImageSet tm) {
        super.setImage(tm);
        // Each displayed frame's original image is converted to a Mat and stored as the job
        // thumbnail.
        updateJobThumbnail(FxCvTools.getMat(tm.getOriginal().getImg()));
        updateButtonOverlaySize();
    }

    @Override
    public void setIsPlaying(final boolean playing, boolean mayExtractThumbnails) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                isPlaying = playing;
                if (isPlaying) {
                    fxImgButton.setImage(imgPause);
                } else {
                    fxImgButton.setImage(imgPlay);
                }
            }
        });
    }
        
    public void setIsPlayingSound(boolean sound) {
    }

    @Override
    public void setJob(Job j) {
        super.setJob(job);
        job = j;
        Size origs = job.getOriginalSize();
        // Width over height of the source: 1920x1080 gives about 1.78.
        aspectRatio = (float) (origs.width / origs.height);
        setMaxWidth();
        // A placeholder range until updateSlider resets the maximum to the slider's pixel width.
        fxSlider.setMax(1);
        fxSlider.setValue(0);
        goToFrame(j.getPlayerCurrentFrame(), false);
    }
        
    private void setMaxWidth() {
        fxRootPane.setMaxWidth(200);
        fxRootPane.setMaxHeight(getMaxPlayerHeight());
        fxImgVideo.setFitWidth(200);
        fxImgVideo.setFitHeight(getMaxPlayerHeight());
    }        
        
    @Override
    protected void setVolumeLater() {        
        // do nothing        
    }

    @Override
    protected boolean switchIsPlaying() {
        // Pressing while playing always pauses.
        if (isPlaying) {
            return false;
        }
        boolean play = true;
        final JobParts jps = job.getJobParts();
        // When analysis is needed, playback stays paused; the callback checks the result against
        // the shake flag and the color auto-levels flag, and does not start playback.
        if (jps.needsAnalysis()) {
            final VideoAnalysisRunner runner = new VideoAnalysisRunner(job);
            runner.analyzeVideo(new Delegs.BooleanObserver() {
                @Override
                public void invoke(boolean analysisDone) {
                    runner.checkAnalysisResult(
                            jps.getShake().isEnabled(),
                            jps.getColor().isEnabled() && jps.getColor().isAutoLevels()
                    );                    
                }
            });
            return false;
        }
        return play;
    }  
    
    private void updateButtonOverlaySize() {
        if (aspectRatio > 0 && !isButtonOverlayUpdated) {
            isButtonOverlayUpdated = true;
            float maxh = getMaxPlayerHeight();
            // A 16:9 clip gives h = 112, which fits, so the overlay is 200x112 at y 14; a square
            // clip gives h = 200, factor 0.7, so it is 140x140 at x 30, y 0.
            int w = 200, h = (int) ((float) 200 / aspectRatio);
            float factor = 1f;
            if (h > maxh) {
                factor = maxh / (float) h;                
            }
            w = (int) ((float) w * factor);
            h = (int) ((float) h * factor);
            fxVboxContainer.setPrefWidth(w);
            fxVboxContainer.setLayoutX((200 - w) / 2);
            fxVboxContainer.setPrefHeight(h);
            fxVboxContainer.setLayoutY((maxh - (float) h) / 2f);
        }
    }
    
    private void updateJobThumbnail(Mat m) {
        try {
            job.setThumbnail(m);
        } catch (Exception e) {
            JavaApplication.log(e);
        }
    }
    
    public void updateSliderFromJob() {
        // Reads the frame from the job, not the controller, runs on the calling thread and ignores
        // an active slider drag.
        int val = (int) Math.round((double) job.getPlayerCurrentFrame()
                / (double) job.getFramesCount() * fxSlider.getMax());
        fxSlider.setValue(val);
        updateTooltipAndLabel();
    }
    
    @Override
    protected void updateTooltipAndLabel() {
        // no label and tooltip in mini player
    }    
}
