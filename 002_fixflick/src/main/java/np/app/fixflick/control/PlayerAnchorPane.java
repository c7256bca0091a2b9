/*
 * Base pane for a preview that shows a job's image with filters applied and reports the pixels
 * under the mouse to observers. Filter passes are coalesced: updateFilters sets
 * isFiltersRecalcRequired and, unless a pass is running, updateImage hands updateImageRunnable to
 * a worker. The worker runs the subclass's applyFilters and starts another pass if a request
 * arrived meanwhile or the pass threw. A polling thread, started in the constructor and stopped by
 * dispose, calls doUpdateFiltersQuick every WAITQUICKMS for cheap updates. Moving the mouse sends
 * observers a small crop around the pointer; clicking confirms it.
 */
package np.app.fixflick.control;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.op.video.player.VideoPlayerC;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public abstract class PlayerAnchorPane extends AnchorPane implements IImageDataProvider {

	private static final int	WAITQUICKMS				= 100;										// delay between checks for a requested quick update

	protected Job				job;
	@FXML
	public CheckBox				fxChkPreview;
	@FXML
	public Node					fxImgLoad;

	// variables
	protected VideoPlayerC		vpc						= VideoPlayerC.getInstance();
	protected boolean			isPreviewFilters		= true;

	// image filter data
	protected volatile boolean	isFiltersRecalcRequired	= true;								// do not stack up and request the recalculation. if one redraw is in place, set this variable and get redraw
																									// again after the current frame is drawn
	protected volatile boolean	isRecalculatingFilters	= false;
	private final Runnable		updateImageRunnable		= new Runnable() {
															@Override
															public void run() {
																try {
																	// Clearing the flag before applyFilters lets a
																	// request made during the pass set it again, so that
																	// request is not lost.
																	if (isFiltersRecalcRequired) {
																		isFiltersRecalcRequired = false;
																		isRecalculatingFilters = true;
																		applyFilters();
																		isRecalculatingFilters = false;
																	}
																	// updateFilters did not start this request because
																	// isRecalculatingFilters was true, so it is started
																	// here through the FX thread.
																	if (isFiltersRecalcRequired) {
																		// safety guard. if calls pipeing - be sure! that after setting all the variables to recalc UI we call updateImage() again
																		Platform.runLater(new Runnable() {
																			@Override
																			public void run() {
																				updateImage();
																			}
																		});
																	}
																} catch (Exception ex) {
																	JavaApplication.log(ex);
																	// After a failure the request stays pending and
																	// another pass is scheduled.
																	isFiltersRecalcRequired = true; // force to recalc next time
																	Platform.runLater(new Runnable() {
																		@Override
																		public void run() {
																			updateImage();
																		}
																	});
																} finally {
																	// Resetting in finally means an exception cannot
																	// leave updateFilters thinking a pass is still
																	// running.
																	isRecalculatingFilters = false;
																}
															}
														};
	// events : request to get current frame, which is shown in player
	ArrayList<ImageObserver>	observersImageData		= new ArrayList<ImageObserver>();
	protected volatile boolean	isUpdateFiltersQuickNeeded;

	private volatile boolean	disposed				= false;

	public PlayerAnchorPane() {
		// The thread starts before FXML injection and before setJob, so doUpdateFiltersQuick
		// implementations must cope with missing fields; it ends only after dispose.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!disposed) {
					doUpdateFiltersQuick();
					ThreadTools.sleep(WAITQUICKMS);
				}
			}
		});
		t.start();
	}

	@Override
	public void addImageDataObserver(ImageObserver obs) {
		observersImageData.add(obs);
	}

	protected abstract void applyFilters();

	public void dispose() {
		disposed = true;
	}

	protected abstract void doUpdateFiltersQuick();

	@FXML
	public void fxHandleChkPreview() {
		setPreviewFilters(fxChkPreview.isSelected());
	}

	public abstract Image2Process getCurrentImage();

	@Override
	public int getImageDataProvideRadius() {
		// Radius, in image pixels, of the crop around the pointer that is sent to observers.
		return 3;
		// TODO make via options
	}

	private Image getImageDataToProvide(ImageView iv, MouseEvent ev, int[] outXyCoords) {
		try {
			int radius = getImageDataProvideRadius();
			int x = 0;
			int y = 0;
			Image i = iv.getImage();

			// Maps the pointer from view to image pixels using the displayed size: a 1000x500
			// image in an 800x800 fit box shows at 800x400, so a pointer at x=400 maps to pixel
			// 500.
			double aspectImg = i.getWidth() / i.getHeight();
			double aspectFit = iv.getFitWidth() / iv.getFitHeight();

			double dispWidth = i.getWidth();
			double dispHeight = i.getHeight();
			if (aspectImg < aspectFit) {
				// height is smaller
				dispHeight = iv.getFitHeight();
				dispWidth = dispHeight * aspectImg;
			} else {
				dispWidth = iv.getFitWidth();
				dispHeight = dispWidth / aspectImg;
			}
			// calc mouse coord in the picture
			x = (int) (ev.getX() / dispWidth * i.getWidth());
			y = (int) (ev.getY() / dispHeight * i.getHeight());
			Mat m = FxCvTools.getMat(i);
			// crop around
			int y1 = Math.max(0, y - radius);
			int y2 = Math.min(y + radius, m.rows() - 1);
			int x1 = Math.max(0, x - radius);
			int x2 = Math.min(x + radius, m.cols() - 1);
			m = m.submat(y1, y2, x1, x2);
			outXyCoords[0] = x1;
			outXyCoords[1] = y1;
			return FxCvTools.getImage(m);
		} catch (Exception ex) {
			// On any failure, such as no image yet, the whole image is returned instead of a crop.
			return iv.getImage();
		}
	}

	public abstract ImageView getImageView();

	protected abstract ImageView getMainImageView();

	protected void initImageDataProviding() {
		ImageView iv = getMainImageView();
		iv.setOnMouseMoved(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				triggerImageDataObservers(getMainImageView(), mouseEvent);
			}
		});
		iv.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				triggerImageDataObserversConfirmation();
			}
		});
	}

	public boolean isPreviewFilters() {
		return isPreviewFilters;
	}

	@Override
	public void removeImageDataObserver(ImageObserver obs) {
		observersImageData.remove(obs);
	}

	public abstract void setJob(Job job);

	public void setPreviewFilters(boolean isPreview) {
		this.isPreviewFilters = isPreview;
	}

	private void triggerImageDataObservers(ImageView iv, MouseEvent ev) {
		// check if sth listening
		boolean hasObservers = false;
		for (ImageObserver obs : observersImageData) {
			if (obs != null) {
				hasObservers = true;
				break;
			}
		}
		// update linsteners
		if (hasObservers) {
			int[] coords = new int[2];
			Image imageToSend = getImageDataToProvide(iv, ev, coords);
			for (ImageObserver obs : observersImageData) {
				if (obs != null) {
					obs.setImage(imageToSend, coords[0], coords[1]);
				}
			}
		}
	}

	private void triggerImageDataObserversConfirmation() {
		// Null entries are skipped.
		for (int i = 0; i < observersImageData.size(); i++) {
			ImageObserver obs = observersImageData.get(i);
			if (null != obs) {
				obs.confirm();
			}
		}
	}

	public void updateFilters() {
		isFiltersRecalcRequired = true;
		// restart filters, if not currently recalculated
		if (!isRecalculatingFilters) {
			updateImage();
		}
	}

	protected void updateFiltersQuick() {
		isUpdateFiltersQuickNeeded = true;
	}

	protected void updateImage() {
		if (fxImgLoad != null) {
			// PhotoPreview.showImage hides this indicator again once the image is shown.
			fxImgLoad.setVisible(true);
		}
		FxTools.runInWorker(updateImageRunnable);
	}

}
