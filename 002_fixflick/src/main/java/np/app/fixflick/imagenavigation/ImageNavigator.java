/*
 * Moves a draggable label over an image as a marker of the visible region. Drags are clamped so
 * the label stays inside the image, and the position is sent to an observer as fractions of the
 * pane size. Scroll reports travel the other way, resizing and moving the label. The isAdjusting
 * flag marks the span in which a scroll report is being applied, and drag handling returns early
 * during it.
 */
package np.app.fixflick.imagenavigation;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

class ImageNavigator {
	
	private Delegs.DoubleArrObserver observer = null;
	private final Label fxLabel;
	private final Pane fxPane;
	private final ImageView fxImage;
	
	private Job job;
	/**
	 * Holds the offset between the label's corner and the pointer, recorded at press, so the grab
	 * point stays under the cursor while dragging.
	 */
	class Delta { double x, y; }
	
	public ImageNavigator(Pane container, Label lbl, ImageView iv) {
		fxLabel = lbl;
		fxPane = container;
		fxImage = iv;
		initDrag(fxLabel);
	}
	
	private boolean isAdjusting = false;
	
	private void handleDragged(int newx, int newy) {
		
		// Ignores drags that arrive while handleScrolled is placing the label.
		if(isAdjusting) return;
		
		// Makes this navigator the linked one before its position is reported.
		ImageNavScrollManager.getInstance().setNavigator(this);
		
		setPosition(newx, newy);
		// Reports the clamped layout position, not the raw pointer position.
		triggerNavigated( fxLabel.getLayoutX(), fxLabel.getLayoutY() );
		
	}
	
	/**
	 * Arguments are fractions in the order width, height, x, y, as sent by the scroller.
	 */
	private void handleScrolled(double w, double h, double x, double y) {

		if(isAdjusting) return;
		
		try {
			isAdjusting = true;

			// Caps the label at the full image: w 0.4 on a 500-wide image gives a 200-wide label.
			w = Math.min(w, 1);
			h = Math.min(h, 1);

			double imgW = fxImage.getBoundsInParent().getWidth();
			double imgH = fxImage.getBoundsInParent().getHeight();
			double imgX = fxImage.getBoundsInParent().getMinX();
			double imgY = fxImage.getBoundsInParent().getMinY();

			setSize( w * imgW, h * imgH );

			// Offsets scale by the pane's size, not the image's: x 0.3 in a 600-wide pane, with
			// the image starting at 20, gives 200.
			double newx = imgX + x * fxPane.getWidth();
			double newy = imgY + y * fxPane.getHeight();
			
			setPosition( (int)newx, (int)newy );

		} finally {
			// Resetting in finally keeps drags working even if layout throws.
			isAdjusting = false;
		}
	}
	
	private void initDrag(Label label) {
		final Delta dragDelta = new Delta();
	    label.setOnMousePressed(new EventHandler<MouseEvent>() {
	        @Override public void handle(MouseEvent mouseEvent) {
	            // record a delta distance for the drag and drop operation.
	            dragDelta.x = label.getLayoutX() - mouseEvent.getSceneX();
	            dragDelta.y = label.getLayoutY() - mouseEvent.getSceneY();
	        }
	    });
	    
	    label.setOnMouseDragged(new EventHandler<MouseEvent>() {
	        @Override public void handle(MouseEvent mouseEvent) {
	            double newx = mouseEvent.getSceneX() + dragDelta.x;
	            double newy = mouseEvent.getSceneY() + dragDelta.y;
	            
	            handleDragged((int)newx, (int)newy);
	        }
	    });

	}
	
	public void setJob(Job j) {
		job = j;
		
		// A null job or a non-image input hides the marker and sends the pane behind its siblings.
		if(job == null || !job.getInputFile().isImage()) {
			fxLabel.setVisible(false);
			fxPane.toBack();
			return;
		}
		
		fxLabel.setVisible(true);
		fxPane.toFront();
		
	}

	public void setObserver(Delegs.DoubleArrObserver observer) { this.observer = observer; }
	
	private void setPosition(int newx, int newy) {
		
		Bounds imgBounds = fxImage.getBoundsInParent();
		double boundsMinX = imgBounds.getMinX();
		double boundsMinY = imgBounds.getMinY();
		
		// Keeps the whole label inside the image: with image minX 20, width 500 and a 100-wide
		// label, x ranges from 20 to 420.
		int x = (int)MathTools.clamp( newx, boundsMinX, imgBounds.getWidth() - fxLabel.getWidth()  + boundsMinX );
    	// Both are then made relative to the image's top-left corner.
    	x -= boundsMinX;
    	fxLabel.setLayoutX(x);
    	
    	int y = (int)MathTools.clamp( newy, boundsMinY, imgBounds.getHeight() - fxLabel.getHeight() + boundsMinY );
    	y -= boundsMinY;
    	fxLabel.setLayoutY(y);
		
	}
	
	public void setScroller(ImageScroller s) {
		
		s.setObserver(new Delegs.DoubleArrObserver() {
			// Replaces the scroller's observer so its reports drive this label.
			@Override public void invoke(double[] darr) { handleScrolled(darr[0], darr[1], darr[2], darr[3]); }
		});
		
	}
	
	/**
	 * Setting min, pref and max to the same value fixes the label's size against the layout.
	 */
	private void setSize(double w, double h) {

    	fxLabel.setMinWidth(w);
    	fxLabel.setPrefWidth(w);
    	fxLabel.setMaxWidth(w);

    	fxLabel.setMinHeight(h);
    	fxLabel.setPrefHeight(h);
    	fxLabel.setMaxHeight(h);

	}
	
	private void triggerNavigated(double x, double y) {
		
		if(observer != null) {
			// Sends fractions of the pane size: x 150 in a 600-wide pane gives 0.25.
			double[] darr = new double[] { x / fxPane.getWidth(), y / fxPane.getHeight() };
			observer.invoke(darr);
		}
		
	}
	
}
