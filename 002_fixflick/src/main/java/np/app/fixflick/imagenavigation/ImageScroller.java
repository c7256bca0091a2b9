/*
 * Watches a ScrollPane that shows an image and reports the visible region, as fractions of the
 * fitted image size, to an observer. Changes to the viewport bounds, the scroll values or the
 * image's fit size all go through handleScroll, which registers this scroller with the manager and
 * recomputes the report. Navigator positions come back through handleNavigator, which sets the
 * scroll values. isAdjusting keeps those programmatic changes from being reported again.
 */
package np.app.fixflick.imagenavigation;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;

import org.op.tools.observers.Delegs;

class ImageScroller {
	
	private Delegs.DoubleArrObserver observer = null;
	private final ImageView fxImage;
	private final ScrollPane fxPane;
	
	public ImageScroller(ScrollPane container, ImageView img) {
		fxImage = img;
		fxPane = container;
		initEvents(fxPane, fxImage);
	}
	
	private boolean isAdjusting = false;

	private void handleNavigator(double x, double y) {
		
		// While set, the hvalue and vvalue listeners fired by the setters below return early in
		// handleScroll.
		isAdjusting = true;

		double imgW = fxImage.getFitWidth();
		double imgH = fxImage.getFitHeight();
		Bounds bounds = fxPane.getViewportBounds();
		
		// Inverse of visX in updateScrollForNavigator: imgW 1000, viewport 400, x 0.3 gives 300 /
		// 600 = 0.5. An image that fits the viewport has nothing to scroll and gets 0.
		double hval = imgW > bounds.getWidth() ? x * imgW / (imgW - bounds.getWidth() ) : 0;
		fxPane.setHvalue(hval);
		
		// Same mapping vertically, using the viewport height.
		double vval = imgH > bounds.getHeight() ? y * imgH / (imgH - bounds.getHeight() ) : 0;
		fxPane.setVvalue(vval);
		
		isAdjusting = false;
		
	}

	private void handleScroll() {

		if(isAdjusting) return;
		
		// Makes this scroller the linked one before reporting.
		ImageNavScrollManager.getInstance().setScroller(this);
		
		updateScrollForNavigator();
		
	}


	private void initEvents(final ScrollPane sp, final ImageView iv) {
		// Viewport resizes change the visible fraction, so they report too.
		sp.viewportBoundsProperty().addListener(new ChangeListener<Bounds>() {
			@Override public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) { 
					handleScroll();
			}
		});

		ChangeListener<Number> hvChange = new ChangeListener<Number>() {
			@Override public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					handleScroll();
			}
		};

		sp.hvalueProperty().addListener( hvChange );
		sp.vvalueProperty().addListener( hvChange );

		// Fit size changes alter the image's extent and therefore the visible fractions.
		iv.fitWidthProperty().addListener( hvChange );
		iv.fitHeightProperty().addListener( hvChange );
	}
	
	public void setNavigator(ImageNavigator in) {
		
		// Replaces the navigator's observer so its drags set this pane's scroll values.
		in.setObserver(new Delegs.DoubleArrObserver() {
			@Override public void invoke(double[] darr) { handleNavigator(darr[0], darr[1]); }
		});
		
	}
	
	public void setObserver(Delegs.DoubleArrObserver observer) { this.observer = observer; }
	
	private void triggerScrolled(double w, double h, double x, double y) {
		
		if(observer != null) {
			double[] darr = new double[] {w, h, x, y};
			observer.invoke(darr);
		}
		
	}
	
	public void updateScrollForNavigator() {
		Bounds bounds = fxPane.getViewportBounds();
		double viewH = bounds.getHeight();
		double viewW = bounds.getWidth();
		double scrollX = fxPane.getHvalue();
		double scrollY = fxPane.getVvalue();
		double imgH = fxImage.getFitHeight();
		double imgW = fxImage.getFitWidth();

		// The visible size cannot exceed the image: a 400 viewport over a 300 image shows 300.
		double visH = Math.min(viewH, imgH);
		double visW = Math.min(viewW, imgW);
		// The scroll value times the hidden width gives the left edge: hvalue 0.5, image 1000,
		// viewport 400 gives 300, so relVisX is 0.3.
		double visX = scrollX * (imgW - bounds.getWidth());
		double visY = scrollY * (imgH - bounds.getHeight());

		double relVisH = visH / imgH;
		double relVisW = visW / imgW;
		double relVisX = visX / imgW;
		double relVisY = visY / imgH;

		// The order width, height, x, y matches how the navigator unpacks the array.
		triggerScrolled(relVisW, relVisH, relVisX, relVisY);
	}
	
}
