/*
 * Controller for a video player view that keeps its controls in step with playback. setJob resets
 * the slider to a 0..1 range, clamps the preview width and reapplies the stored zoom through
 * VideoPlayerZoom. updateFilters redraws the next frame and then re-checks sound against the job's
 * speed setting. The play/pause and mute icons change on the FX thread through setButtonImage,
 * which skips icons already shown. A VideoEditor must be supplied with setVideoEditor before the
 * methods that call it without a null check: handlePlayerResized, hideLoadingImage,
 * hideEditorLoaderImage.
 */
package np.app.fixflick.control;

import javafx.scene.control.skin.SliderSkin;

import java.io.File;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.controls.popover.PopOverTooltipText;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.JobTools;
import org.op.video.job.jobparts.JobPartSpeed;
import org.op.video.player.PlayerShowingImageSet;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;

public class VideoPlayerV extends VideoPlayerBase  {

	/**
	 * Suffix added to each icon name below when the screen is HD or smaller, e.g.
	 * "icon2-play-lores.png" instead of "icon2-play.png".
	 */
	private static String LORESFILENAMEADDON = ((JavaFxApplication)JavaFxApplication.getApp()).isScreenResHdOrSmaller() ? "-lores" : "";

	public static Image IMG_PLAY = new Image(AppFace.get().getImageResource("icon2-play" + LORESFILENAMEADDON + ".png").toExternalForm());
	public static Image IMG_PAUSE = new Image(AppFace.get().getImageResource("icon2-pause" + LORESFILENAMEADDON + ".png").toExternalForm());
	public static Image IMG_SOUND_ON = new Image(AppFace.get().getImageResource("icon2-sound" + LORESFILENAMEADDON + ".png").toExternalForm());
	public static Image IMG_SOUND_OFF = new Image(AppFace.get().getImageResource("icon2-nosound" + LORESFILENAMEADDON + ".png").toExternalForm());
	private static final int DEFAULT_PREVIEW_WIDTH = 480;
	/**
	 * Zoom mode, restricted to 0, 2 or 3 by loadZoom. VideoPlayerZoom fits the image to the box
	 * for 0 and uses the original size scaled by the UI scale for 2, doubled for 3.
	 */
	private int zoom = 0;

	@FXML public Label fxLblTimestamp;
	@FXML public Label fxLblOutOfSync;
	@FXML public Label fxLblPopOver;
	@FXML public Button fxBtnPlayPause;
	@FXML public Button fxBtnMute;
	@FXML public Button fxBtnTools;
	@FXML public Button fxBtnCrop;

	private VideoEditor videoEditor = null;
	private boolean sound = true;

	final VideoPlayerKeyHandler vpk;
	boolean startAudioOnFirstFrame = false;
	private PopOverTooltipText popTooltip = null;
	
	@FXML public HBox fxHboxImg;
	/**
	 * Last icon set on each button, so setButtonImage can skip setting an icon that is already
	 * shown.
	 */
	HashMap<Button, Image> currentButtonImages = new HashMap<>();
	private boolean isPlayingInRealTimeBuffer = true;
	/**
	 * Time of the last out-of-sync label update, used to limit those updates to one per 500 ms.
	 */
	private long lastIsPlayingInRealTimeAction = 0;
	
	/**
	 * Separates "never set" from a stored false, so the first setIsPlayingSound(false) still
	 * updates the mute icon.
	 */
	private boolean lastIsPlayingSoundSet = false;
	private boolean lastIsPlayingSound = false;
	private boolean isShowNonRealtimeWarning = true;
	private int recommendedPerfVideoWidth = -1;
	private int previewWidth = DEFAULT_PREVIEW_WIDTH;


	// =========================================================================
	public VideoPlayerV() {
		// The zoom is read from the options store here, before FXML injection, so getZoom is valid
		// by the time setJob applies it.
		vpk = new VideoPlayerKeyHandler(this);
		fetchRecommendedPreviewWidth();
		loadZoom();
	}
	
	private void fetchRecommendedPreviewWidth() {
	}
	
	// =========================================================================

	@Override
	@FXML
	public void initialize() {
		setIsLoading(false);
		// Hands focus to the video image whenever the slider gains it, so the slider never keeps
		// keyboard focus.
		fxSlider.focusedProperty().addListener(new ChangeListener<Boolean>() {
	        @Override
	        public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
	            if (newValue) {
	                fxImgVideo.requestFocus();
	            }
	        }
	    });
		
		popTooltip = new PopOverTooltipText(fxLblTimestamp, PopOver.ArrowLocation.RIGHT_CENTER);
		
		fxSlider.addEventHandler(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    /*
                     * Workaround
                     * Find the button that is holding the slider, because it doesn't get notified
                     */
                    SliderSkin sliderSkin = (SliderSkin) fxSlider.getSkin();
                    // Takes child 1 of the slider skin as the thumb; if the skin is laid out
                    // differently, the cast or index fails and the exception is only printed, so
                    // the hover tooltip does not open.
                    StackPane thumb = (StackPane) sliderSkin.getChildren().get(1);

                    /*
                     * Close the popover when the button is pressed on the Slider
                     */

                    popTooltip.setNodeToPressWhenClosing(thumb);
                    popTooltip.handleMouseEntered();
                    
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
		
		fxSlider.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
            public void handle(MouseEvent event) {
                popTooltip.handleMouseExited();
            }
        });

		// After the base setup, the fit size is bound to the image box, which is the zoom-0
		// layout; VideoPlayerZoom unbinds it for the other modes.
		super.initialize();

		for (ImageView iv : getZoomableImageViews()) {
			iv.fitWidthProperty().bind(fxHboxImg.widthProperty());
			iv.fitHeightProperty().bind(fxHboxImg.heightProperty());
		}
	}

	// =========================================================================
	@FXML
	public void fxHandleBtnCrop() {
		setIsPlaying(false, true);
	}
	// =========================================================================
	@FXML
	public void fxHandleBtnMute() {
		JobPartSpeed jps = job.getJobParts().getSpeed();
		// With the filter preview on and an enabled speed other than 1, the button can only turn
		// sound off. For example, at speed 2.0, pressing it keeps sound false instead of toggling
		// it.
		if (isPreviewFilters && jps.isEnabled() && jps.getSpeed() != 1) {
			sound = false;
		} else {
			sound = !sound;
		}
		vpc.setSound(sound);
	}

	@FXML
	public void fxHandleBtnTools() {
		// Loads the tools FXML, gives its controller this player and opens it in a popover
		// anchored to the tools button.
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("PopOverPlayerTools"));
		PopOverPlayerTools ctrl = (PopOverPlayerTools)fxrc.controller;
		ctrl.setPlayer(this);
		PopOverCreator poc = new PopOverCreator();
		poc.createPopOver(fxBtnTools, fxrc.root, ctrl, null, null);
	}
	// =========================================================================
	@FXML
	public void fxHandleKeyPressed(KeyEvent ke) {
		vpk.handle(ke);
	}
	// =========================================================================
	@FXML
	public void fxHandleSliderMouseDragged() {
		final double value = fxSlider.getValue();
        // The slider's maximum is 1.0 after setJob, so its value is a fraction of the frame count:
        // 0.5 with 300 frames gives frame 150. Dragging only updates the timestamp label here.
        final int sfi = (int) Math.round(value * vpc.getJobFramesCount() / fxSlider.getMax());
        updateLabel(sfi);
	}
	// =========================================================================
	public int getNrFrameToFetchBeforeCurrent() {
		return 33;
	}

	public int getPrefVideoWidth() {
		return previewWidth;
	}

	@Override
	public String getTooltipText(int frameNumber) {
		// Produces text such as the time string followed by " (#150)".
		String time = JobTools.getTimeString(frameNumber, getJob(), true);
		return time + " (#"+frameNumber+")";
	}
	
	@Override
	public VideoEditor getVideoEditor() {
		return videoEditor;
	}

	public int getZoom() {
		return zoom;
	}

	public ImageView[] getZoomableImageViews() {
		return new ImageView[] {fxImgVideo};
	}
	// =========================================================================

	@Override
	public void handlePlayerResized() {
		// Deferred to the FX thread; expects setVideoEditor to have been called.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				videoEditor.handlePlayerResized();
			}
		});
	}

	public void handlePlayingInRealtime(boolean isPlayingInRealtime) {
		try {
			// With no vpc, the state counts as real time, so the out-of-sync warning stays hidden.
			if (vpc == null) {
				isPlayingInRealtime = true;
			}
			isPlayingInRealTimeBuffer = isPlayingInRealtime;
			// The latest state is always buffered, but the label changes at most once per 500 ms.
			// A change that arrives inside that window is shown only by the next call made after
			// the window has passed.
			if (System.currentTimeMillis() - lastIsPlayingInRealTimeAction > 500) {
				lastIsPlayingInRealTimeAction = System.currentTimeMillis();
				if (null != fxLblOutOfSync) {
					fxLblOutOfSync.setVisible(!isPlayingInRealTimeBuffer && isShowNonRealtimeWarning);
				}
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Called from updateFilters after each filter change. Unlike fxHandleBtnMute, it does not
	 * depend on isPreviewFilters.
	 */
	private void handleSoundWithPlaySpeedAdjustment() {
		if (job == null) return;
		JobPartSpeed jps = job.getJobParts().getSpeed();
		// Any enabled speed other than 1 turns sound off. This method never turns sound back on.
		if (jps.isEnabled() && jps.getSpeed() != 1 && vpc != null) {
			// 2.0 (faster) 0.1 (slower)
			if (sound) {
				sound = false;
				vpc.setSound(sound);
			}
		}
	}
	// =========================================================================
	@Override
	protected void hideEditorLoaderImage() {
		videoEditor.hideLoaderImage();
	}

	public void hideLoadingImage() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				videoEditor.hideLoaderImage();
			}
		});
	}

	public boolean isAudioPlay() {
		return true;
	}
	// =========================================================================
	private void loadZoom() {
		// Option 80 holds the zoom mode; any other stored value, e.g. 1, falls back to 0.
		zoom = AppOptionsStore.getInstance().getOptionAsInt(80);
		if (zoom != 0 &&
				zoom != 2 &&
				zoom != 3) {
			zoom = 0;
		}
	}
	// =========================================================================
	public void saveFrame() {
		try {
			// Playback stops while the dialog is open. The finally block resumes it even when the
			// dialog is cancelled or the save fails, and save errors are logged.
			stop();
			FileChooser fc = new FrameSaverFileChooser().createFileChooser();
			File saveTo = fc.showSaveDialog(((JavaFxApplication)JavaApplication.getApp()).getMainStage());
			if (saveTo != null) {
				// Subtracts one from the showing frame index, the same offset
				// updateTooltipAndLabel applies to vpc's show index.
				new VideoPlayerFrameSaver().saveFrame(job, getShowingFrameIndex() - 1, isPreviewFilters, saveTo);
				// Remembers the chosen folder under key 63 for the next save dialog.
				FileChooserManager.saveOpenedDir(saveTo, 63);
			}
		} catch (Exception e) {
			JavaApplication.log(e);
		} finally {
			resume();
		}
	}
	
	// =========================================================================	
	@Override
	public void seekAudio() {
		vpc.seekAudio();
	}
	// =========================================================================	
	protected void setButtonImage(Button btn, Image img) {
		// Compares by reference. The icons are shared static Image instances, so showing the same
		// icon again matches; a button with no entry gets null, so its first icon is always set.
		if (currentButtonImages.get(btn) != img) {
			FxTools.setButtonImage(btn, img);
			currentButtonImages.put(btn, img);
		}
	}
	// =========================================================================	
	@Override
	public void setImage(final PlayerShowingImageSet tm) {
		super.setImage(tm);
		if (videoEditor != null) {
			videoEditor.updateExportOor();
		}
	}
	// =========================================================================	
	@Override
	public void setIsPlaying(final boolean play, boolean mayExtractThumbnails) {
		
		// Thumbnail extraction in the editor stops while playing and starts on pause only when
		// mayExtractThumbnails is true.
		if (videoEditor != null) {
			if (play) {
				videoEditor.stopExtractVideoThumbnails();
			} else {
				if (mayExtractThumbnails)
					videoEditor.startExtractVideoThumbnails();
			}
		}
		
		// isPlaying changes on the FX thread, after this method returns, so switchIsPlaying may
		// still see the old state right after this call. Pausing also hides the out-of-sync label.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				isPlaying = play;
				if (isPlaying) {
					setButtonImage(fxBtnPlayPause, IMG_PAUSE);
				} else {
					setButtonImage(fxBtnPlayPause, IMG_PLAY);
					if (null != fxLblOutOfSync) {
						fxLblOutOfSync.setVisible(false);
					}
				}
			}
		});
	}
	// =========================================================================	
	public void setIsPlayingSound(final boolean sound) {
		// The duplicate check runs on the calling thread, while the icon changes later on the FX
		// thread.
		if (sound == lastIsPlayingSound && lastIsPlayingSoundSet) return;
		
		lastIsPlayingSound = sound;
		lastIsPlayingSoundSet = true;
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (sound) {
					setButtonImage(fxBtnMute, IMG_SOUND_ON);
				} else {
					setButtonImage(fxBtnMute, IMG_SOUND_OFF);
				}
			}
		});
	}
	// =========================================================================	
	@Override
	public void setJob(Job j) {
		super.setJob(j);
		// Playback of the previous job is stopped and this view is attached again before any
		// new-job state is set.
		vpc.stop();
		vpc.setUi(this);
		// Width over height of the original size, e.g. 1920 / 1080 gives about 1.778.
		aspectRatio = (float) (this.job.getOriginalSize().width / this.job.getOriginalSize().height);
		// The slider always spans 0..1 and starts at the beginning, which the frame mapping in
		// fxHandleSliderMouseDragged relies on.
		fxSlider.setMax(1.0);
		fxSlider.setValue(0.0);
		
		setPreviewWidthFromJob(j);
		(new VideoPlayerZoom()).setZoom(this);
	}
	// =========================================================================
	public void setPreviewWidth(int pW) {
		// Runs only when the width changes. It clamps to the editor job's original width, e.g.
		// 1920 becomes 1280 for a 1280-wide source. If the editor or job is missing, the requested
		// width is kept unclamped.
		if(previewWidth != pW) {
			try {
				pW = (int) Math.min(pW, videoEditor.getJob().getOriginalSize().width);
			} catch (Exception e) {}
			previewWidth = pW;
			vpc.setPreviewWidth(this);
		}
	}
	// =========================================================================
	private void setPreviewWidthFromJob(Job j) {
		try {
			// Only ever shrinks the width: the default 480 becomes 320 for a 320-wide source and
			// stays 480 for a 1920-wide source.
			if (previewWidth > j.getOriginalSize().width) {
				setPreviewWidth((int) j.getOriginalSize().width);
			}
		} catch (Exception e) {}
	}
	// =========================================================================
	private void setRecommendedPerfVideoWidth(final int recW) {
		// The comparison happens on the calling thread; the value is stored and applied on the FX
		// thread, where setPreviewWidth still clamps it.
		if (recommendedPerfVideoWidth != recW) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					recommendedPerfVideoWidth = recW;
					setPreviewWidth(recommendedPerfVideoWidth);
				}
			});
		}
	}

	public void setShowNonRealtimeWarning(boolean isShowNonRealtimeWarning) {
		this.isShowNonRealtimeWarning = isShowNonRealtimeWarning;
	}

	public void setVideoEditor(VideoEditor videoEditor) {
		this.videoEditor = videoEditor;
	}
	// =========================================================================
	@Override
	protected void setVolumeLater() {
	}
	// =========================================================================
	public void setZoom(int zoom) {
		// Persists under option 80 only on change. The view is not refreshed here;
		// VideoPlayerZoom.setZoom reads getZoom to apply it.
		if (zoom != this.zoom) {
			this.zoom = zoom;
			AppOptionsStore.getInstance().setOption(80, this.zoom);
		}
	}
	// =========================================================================
	@Override
	protected boolean switchIsPlaying() {
		// Returns the toggled state without changing isPlaying.
		return !isPlaying;
	}
	// =========================================================================
	@Override
	public void updateFilters() {
		vpc.setUi(this);
		// The second argument is true while paused. The sound check and the base update run after
		// this redraw.
		vpc.showNextFrame(this, !isPlaying);
		handleSoundWithPlaySpeedAdjustment();
		super.updateFilters();
	}
	// =========================================================================
	
	public void updateLabel(int showIdx) {
		// Frame index divided by frames per second, in milliseconds: frame 75 at 25 fps gives 3000
		// ms.
		int ms = (int) (showIdx / getFps(false) * 1000);
		String time = StringTools.getMsToTimeString(ms);
		fxLblTimestamp.setText(time);
	}
	// =========================================================================
	@Override
	protected void updateTooltipAndLabel() {
		// Index 0 maps to 0 rather than -1, so the label and tooltip never show a negative frame.
		int showIdx = Math.max(0, vpc.getShowFrameIndex() - 1);
		String tt = getTooltipText(showIdx);
		popTooltip.setText(tt);
		updateLabel(showIdx);
	}
}
