/*
 * Abstract JavaFX player view bound to FXML controls, leaving playback state to the controller
 * vpc. Frames arrive through showImage, which on the FX thread swaps currentlyShowing, frees the
 * previous set's original Mat, shows either the original or the filtered image with optional crop
 * padding, and moves the slider. The slider works in pixel units, because its maximum is reset to
 * its width, and a position is turned into a frame index when the mouse is released.
 * doUpdateFiltersQuick renders a small preview of the current frame. Subclasses supply play
 * toggling, audio, tooltips, the loader image and editor access.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderSkinSafeDrag;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.player.PlayerShowingImage;
import org.op.video.player.PlayerShowingImageSet;
import org.op.video.player.VideoPlayerC;
import org.op.video.player.VideoPlayerUi;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Preview;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public abstract class VideoPlayerBase extends PlayerAnchorPane implements VideoPlayerUi {

	@FXML
	public ImageView fxImgVideo;
	@FXML
	public Slider fxSlider;
	@FXML
	public VBox fxVbox;
	@FXML
	public ScrollPane fxScrollPane;
	@FXML
	public AnchorPane fxRootPane;

	/**
	 * Volatile so that values written inside runLater blocks are seen by other threads.
	 */
	protected volatile boolean isPlaying = false;
	protected float aspectRatio = 1.0f;
	PlayerShowingImageSet currentlyShowing = null;
	private boolean isPadCropArea = false;
	/**
	 * While true, updateSlider does nothing, so playback progress does not move the knob under the
	 * user's drag.
	 */
	private volatile boolean isSliderMousePressed = false;
	/**
	 * Play state captured at mouse press, so the release can restore it.
	 */
	private boolean isPlayingWhenSliderPressed = false;

	@Override
	protected void applyFilters() {
		vpc.applyFilters();
	}

	protected void attachSafeSliderSkin() {
		SliderSkinSafeDrag.attach(fxSlider);
	}

	@Override
	protected void doUpdateFiltersQuick() {
		// Checking and then clearing the flag merges repeated requests into one preview render.
		if (!isUpdateFiltersQuickNeeded) {
			return;
		}
		isUpdateFiltersQuickNeeded = false;

		// A NullPointerException, for example when no frame is showing yet and getCurrentImage
		// returns null, is ignored silently; other failures are logged.
		Image2Process curImg = null;
		Mat prev = null;
		try {
			curImg = getCurrentImage();
			// Preview bounding box in pixels; the same value is used as the padding width below.
			int fit = 200;
			Preview pp = new Preview();
			prev = pp.getPreview(job, curImg, fit, fit);
			final PlayerShowingImage psi = new PlayerShowingImage(
					FxCvTools.getImage(prev));
			// The native Mats are freed once the FX image has been built from the preview.
			CvTools.release(curImg.getMat());
			CvTools.release(prev);
			FxTools.runInUiThread(new Runnable() {
				@Override
				public void run() {
					// Padding applies only when an original frame is on screen.
					if (currentlyShowing != null
							&& currentlyShowing.getOriginal() != null) {
						padIfNecessary(psi, fit);
					}
					fxImgVideo.setImage(psi.getImg());
				}
			});
		} catch (NullPointerException e) {
			// do nothing
		} catch (Exception ex) {
			JavaApplication.log(ex);
		} finally {
			CvTools.release(prev);
			if (curImg != null) {
				CvTools.release(curImg.getMat());
			}
		}
	}

	@FXML
	public void fxHandleBtnPlayPause() {
		// The subclass decides the new state, and the controller is then told about it.
		isPlaying = switchIsPlaying();
		vpc.setUi(this);
		vpc.setPlaying(this, isPlaying, true, true);
	}

	@FXML
	public void fxHandleSliderMousePressed() {
		isSliderMousePressed = true;
		// Playback pauses for the drag, and the earlier state is kept for the release.
		isPlayingWhenSliderPressed = vpc.isPlaying();
		vpc.setPlaying(this, false, true, true);
	}

	@FXML
	public void fxHandleSliderMouseReleased() {
		// set player position but make sure it is not out of range
		int showFrameIndex = (int) Math.round(fxSlider.getValue()
				/ fxSlider.getMax() * (double) job.getFramesCount());
		showFrameIndex = MathTools.clamp(showFrameIndex, 0,
				job.getFramesCount() - 2);

		// The order matters: set the index, display that frame, then restore the play state
		// captured at press.
		vpc.setUi(this);
		vpc.setFirstFrameShown(this, false);
		vpc.setShowFrameIndex(this, showFrameIndex, true);
		vpc.showNextFrame(this, true);

		vpc.setPlaying(this, isPlayingWhenSliderPressed, true);
		isSliderMousePressed = false;
	}

	public float getAspectRatio() {
		return aspectRatio;
	}

	public VideoPlayerC getController() {
		return vpc;
	}

	@Override
	public Image2Process getCurrentImage() {
		Mat mat = null;
		try {
			// A clone is needed because setImage may later release the Mat held by
			// currentlyShowing; when nothing is showing, the exception path returns null.
			mat = CvTools.clone(currentlyShowing.getOriginalMat());
			return new Image2Process(0, vpc.getShowFrameIndex() - 1, mat, job);
		} catch (Exception ex) {
			CvTools.release(mat);
			return null;
		}
	}

	public double getFps(boolean speedAdjustment) {
		return vpc.getFps(speedAdjustment);
	}

	@Override
	public ImageView getImageView() {
		return fxImgVideo;
	}

	public Job getJob() {
		if (job != null) {
			return job;
		}
		return null;
	}

	public int getJobFramesCount() {
		return vpc.getJobFramesCount();
	}

	@Override
	protected ImageView getMainImageView() {
		return fxImgVideo;
	}

	public int getShowingFrameIndex() {
		return vpc.getShowFrameIndex();
	}

	private Image getShowingImage() {
		PlayerShowingImage psi = null;
		if (null == currentlyShowing) {
			return null;
		}
		psi = currentlyShowing.getOriginal();

		if (isPreviewFilters) {
			psi = currentlyShowing.getFiltered();
		}
		// The filtered image is chosen when filter preview is on; the pad width is always the
		// original image's width.
		padIfNecessary(psi, (int) currentlyShowing.getOriginal().getImg()
				.getWidth());
		return psi.getImg();
	}

	public Image getShowingImageOriginal() {
		if (null == currentlyShowing) {
			return null;
		}
		return currentlyShowing.getOriginal().getImg();
	}

	public Slider getSlider() {
		return fxSlider;
	}

	public String getTooltipText(int frameNumber) {
		// Frame to time: frame 75 at 25 fps gives 3000 ms.
		int ms = (int) ((double) frameNumber / getFps(false) * 1000.0);
		String time = StringTools.getMsToTimeStringReadable(ms);
		return time + " (#" + frameNumber + ")";
	}

	public abstract VideoEditor getVideoEditor();

	public void goToFrame(int frameIndex, boolean pause) {
		// The upper bound here is the frame count itself, unlike the slider release, which stops
		// at count - 2.
		int idx = MathTools.clamp(frameIndex, 0, getJobFramesCount());
		vpc.setShowFrameIndex(this, idx, false);
		vpc.setFirstFrameShown(this, false);
		vpc.showNextFrame(this, pause);
	}

	public abstract void handlePlayerResized();

	protected abstract void hideEditorLoaderImage();
	
	@FXML
	public void initialize() {
		initImageDataProviding();
		attachSafeSliderSkin();
	}

	public boolean isPadCropArea() {
		return isPadCropArea;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	/**
	 * If necessary, adds padding to the player image according to the crop
	 * area of the rotate/crop job part
	 * 
	 * @param psi
	 *            image to pad
	 * @param padWidth
	 *            width used for the padding
	 */
	private void padIfNecessary(PlayerShowingImage psi, int padWidth) {
		try {
			if (psi != null) {
				// isPaddedCrop keeps an image from being padded twice; padding needs the
				// rotate/crop part to be enabled and filter preview to be on.
				if (isPadCropArea && !psi.isPaddedCrop()) {
					FiltersPanel filtersPanel = getVideoEditor()
							.getFiltersPanel();
					JobPartRotate jpRc = filtersPanel.getJobParts()
							.getRotateCrop();
					if (jpRc.isEnabled() && isPreviewFilters) {
						psi.addCropPadding(jpRc, padWidth);
					}
				}
			}
		} catch (NullPointerException e) {
			// do nothing
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	public void resume() {
		vpc.startBuffering();
	}

	public abstract void seekAudio();

	protected void setImage(PlayerShowingImageSet imageSet) {
		// The old set's Mat is freed only if a different set replaces it; setPreviewFilters passes
		// the same set back in, which must keep its Mat.
		if (currentlyShowing != null && currentlyShowing != imageSet) {
			currentlyShowing.releaseOrigMat();
		}

		currentlyShowing = imageSet;
		Image im = getShowingImage();

		fxImgVideo.setImage(im);
	}

	public final void setIsLoading(final boolean loading) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// fxImgLoad is inherited and may be absent, so it is checked first.
				if (fxImgLoad != null) {
					fxImgLoad.setVisible(loading);
				}				
			}
		});
	}

	public abstract void setIsPlaying(boolean playing,
			boolean mayExtractThumbnails);

	@Override
	public void setJob(Job j) {
		job = j;
	}

	public void setPadCropArea(boolean isPadCropArea) {
		this.isPadCropArea = isPadCropArea;
	}

	@Override
	public void setPreviewFilters(boolean isPreview) {
		super.setPreviewFilters(isPreview);
		vpc.setPreviewFilters(isPreview);
		setImage(currentlyShowing);
	}

	protected abstract void setVolumeLater();
	
	public final void showImage(final PlayerShowingImageSet imageSet) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// All UI changes run on the FX thread in this order: hide the loader, show the
				// frame, then move the slider.
				hideEditorLoaderImage();
				setImage(imageSet);
				updateSlider();
			}
		});
	}

	public void showNextFrame(boolean pause) {
		// Playback stops before stepping, so a single frame is shown.
		vpc.setPlaying(this, false, true);
		vpc.setFirstFrameShown(this, false);
		vpc.showNextFrame(this, pause);
	}

	public void showPrevFrame() {
		vpc.setPlaying(this, false, true);
		vpc.setFirstFrameShown(this, false);
		vpc.showPrevFrame(this);
	}

	public void stop() {
		setIsPlaying(false, false);
		vpc.stop();
	}

	protected abstract boolean switchIsPlaying();

	public final void updateSlider() {
		// This is checked before queuing any work, so a drag in progress suppresses the update.
		if (isSliderMousePressed) {
			return;
		}
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// The maximum is reset to the current pixel width each time: frame 250 of 1000 on
				// a 400 px slider gives value 100.
				fxSlider.setMax(fxSlider.getWidth());
				int val = (int) Math.round((double) vpc.getShowFrameIndex()
						/ (double) vpc.getJobFramesCount() * fxSlider.getMax());
				fxSlider.setValue(val);
				updateTooltipAndLabel();
			}
		});
	}

	protected abstract void updateTooltipAndLabel();
}
