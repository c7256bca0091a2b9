/*
 * Drives an interactive tilt-shift overlay on a preview image. Dragging the side, top/bottom and
 * center buttons edits the angle, band size and center of the JobPartTiltShift taken from the
 * current image's job. During a drag the change is held in the delta fields and drawn by updateUi
 * as an offset on top of the stored values. On release, updateModel folds the deltas into the job
 * part, clamps them, resets them and asks the editor to refresh. setImage records the
 * Image2Process and registers, once, a job observer that redraws the overlay on the UI thread.
 */
package np.app.fixflick.control;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

import np.app.fixflick.control.filterpanels.ITiltShiftControllable;

import org.op.opencv.CvTools;
import org.op.tools.fx.FxTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class TiltShiftControl extends ImageThumbFilterController {

	/**
	 * Pending, uncommitted drag state: dragCenter is a pixel offset, deltaSize is a fraction of
	 * the shown image width, and deltaAngle is in degrees.
	 */
	Delta dragCenter = new Delta();
	double deltaSize = 0;
	double deltaAngle = 0;

	/**
	 * Point where the current drag began, in scene coordinates and in the image view's local
	 * coordinates; handleSizeDragged uses the local one.
	 */
	final Delta dragStartOnScreen = new Delta();
	final Delta dragStartInImage = new Delta();

	ITiltShiftControllable itsc = null;
	
	private final boolean isSettingImage = false;
	private boolean addedJobObserver = false;
	
	
	public TiltShiftControl(ITiltShiftControllable fbp) {
		super();
		this.itsc = fbp;		
	}
	
	
	private void addJobObserver() {
		
		// setImage runs on every preview update, so this flag stops it from stacking one observer
		// per call.
		if( addedJobObserver ) 
			return;
		
		addedJobObserver = true;
		i2p.getJob().observersDataChanged.add(new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				
				// Job change notifications are forwarded to the UI thread, because JavaFX node
				// transforms must be changed there.
				FxTools.runInUiThread(new Runnable() {
					@Override
					public void run() {
						updateUi();						
					}
				});
				
			}
		});
		
	}

	
	@Override
	protected ImageView getImageView() {
		return itsc.getTiltShiftImg();				
	}
	
	
	JobPartTiltShift getJpTs(){
		
		try {
			// Any exception, including the one raised while no image has been set yet, yields
			// null; every caller treats null as "no tilt-shift to show or edit".
			return i2p.getJobParts().getTiltShift();
		} catch( Exception ex ) {
			return null;
		}
	
	}
	
		
	private void handleAngleDragged(int x, int y){
		// called in UI Thread 
		deltaAngle = x * 0.5;
		updateUi();
	}
	
	
	private void handleCenterDragged(int x, int y){
		// called in UI Thread 
		dragCenter.x = x;
		dragCenter.y = y;
		updateUi();
	}

		
	private void handleSizeDragged(int x, int y){
		// called in UI Thread 
		
		final JobPartTiltShift jpts = getJpTs();
		if( null == jpts ) return;
		
		// Drag length relative to the shown width; for example, a drag of (30, 40) gives 50 px,
		// which on a 500 px wide image is 0.1.
		deltaSize = Math.sqrt(x * x + y * y);
		deltaSize /= getImageShowingWidth(); // relative to the shown image width
		
		final double dist1 = Math.sqrt(Math.pow(dragStartInImage.x - (jpts.getX() * getImageShowingWidth()), 2) + Math.pow(dragStartInImage.y - (jpts.getY() * getImageShowingHeight()), 2));
		final double dist2 = Math.sqrt(Math.pow((dragStartInImage.x + x) - (jpts.getX() * getImageShowingWidth()), 2) + Math.pow((dragStartInImage.y + y) - (jpts.getY() * getImageShowingHeight()), 2));
	
		// The size shrinks when the drag ends closer to the band center than it started, and grows
		// when it ends farther away.
		if( dist2 < dist1 ) deltaSize = - deltaSize;
		
		updateUi();
		
	}
	
	
	
	private void initDrag(final Button[] buttons, final Delegs.IntIntObserver handler) {
		
		final EventHandler<MouseEvent> eventPress = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				
				if( null == getJpTs() ) return;
				
				dragStartOnScreen.x = mouseEvent.getSceneX();
				dragStartOnScreen.y = mouseEvent.getSceneY();

				final Point2D p2d = itsc.getTiltShiftImg().sceneToLocal(dragStartOnScreen.x, dragStartOnScreen.y); 
				dragStartInImage.x = p2d.getX();
				dragStartInImage.y = p2d.getY();
				
			}

		};
	
		final EventHandler<MouseEvent> eventDrag = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
	
				// Offsets are measured from the press point, not from the previous event, so the
				// handlers receive the total displacement and overwrite the deltas instead of
				// adding to them.
				final double newx = mouseEvent.getSceneX() - dragStartOnScreen.x;
				final double newy = mouseEvent.getSceneY() - dragStartOnScreen.y;
				handler.invoke((int)newx, (int)newy);
				
			}
		};
	
		final EventHandler<MouseEvent> eventRelease = new EventHandler<MouseEvent>() {
		
			@Override
			public void handle(MouseEvent mouseEvent) {
				
				// Releasing any handle commits the pending deltas to the job part.
				updateModel();				
							
			}
		
		};
	
	
		for ( final Button btn : buttons ){

			btn.addEventHandler(MouseEvent.MOUSE_PRESSED, eventPress);
			btn.addEventHandler(MouseEvent.MOUSE_DRAGGED, eventDrag);
			btn.addEventHandler(MouseEvent.MOUSE_RELEASED, eventRelease);
			
		}	
		
	}	
	
	


	public void initialize() {
		
		// drag the tilt shift axis control to rotate it
		initDrag(new Button[] {itsc.getBtnTsLeft(), itsc.getBtnTsRight()}, new Delegs.IntIntObserver() {
			@Override
			public void invoke(int n1, int n2) {
				handleAngleDragged(n1, n2);				
			}
		});

		// drag the tilt shift size control to change the size/intensity
		initDrag(new Button[] {itsc.getBtnTsTop(), itsc.getBtnTsBottom()}, new Delegs.IntIntObserver() {
			@Override
			public void invoke(int n1, int n2) {
				handleSizeDragged(n1, n2);				
			}
		});

		// drag the tilt shift center control to move it 
		initDrag(new Button[] {itsc.getBtnTsCenter()}, new Delegs.IntIntObserver() {
			@Override
			public void invoke(int n1, int n2) {
				handleCenterDragged(n1, n2);				
			}
		});
		
	}	
	

	public void  setImage(Image2Process image) {
		
		Mat origMat = null;
		
		try {
			
			// One-shot skip: when the flag is set, this call clears it and leaves the image and
			// the image view untouched.
			if(isUpdatingFilters) {			
				isUpdatingFilters = false;
				return;
			}
			
			i2p = image;
			addJobObserver();
				
			if(itsc.isSetImage()) {
				
				origMat = CvTools.clone(i2p.getMat());
				origMat = downsizeMat(origMat);
				final Image img = FxCvTools.getImage(origMat);
				getImageView().setImage(img);
				
			}
			
		} finally {
			// Releases whatever origMat holds at the end; it stays null when the image branch was
			// skipped or the method returned early.
			CvTools.release(origMat);
		}
		
	}

			
	private void updateModel(){
		
		final JobPartTiltShift jpts = getJpTs();
		if( jpts != null ){
			
			// The pixel offset is converted to the relative 0..1 range; for example, 50 px on a
			// 500 px wide image moves X from 0.4 to 0.5.
			final double dcx = dragCenter.x / getImageShowingWidth() + jpts.getX();
			final double dcy = dragCenter.y / getImageShowingHeight() + jpts.getY();
			
			jpts.setX(MathTools.clamp(dcx, 0, 1));
			jpts.setY(MathTools.clamp(dcy, 0, 1));
			
			double alpha = jpts.getAlpha() + deltaAngle;
			while( alpha > 180.0 ) alpha = alpha - 180.0;
			jpts.setAlpha(alpha);
			
			double size = jpts.getSize() + deltaSize;
			size = MathTools.clamp(size, 0.0, 1.0);
			jpts.setSize(size);
						
		}
		
		// reset drag state
		dragCenter.x = 0; dragCenter.y = 0;
		deltaAngle = 0; deltaSize = 0;
		
		itsc.getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
		updateUi();
			
	}


	public void updatePreview(Image2Process i2p){
	
		try {

			// The cut section is applied to the image before setImage reads it.
			i2p.setCutSection(itsc.getCutSection());
			setImage(i2p);
			updateUi();
	
		} catch( Exception ex ) {}
		
	}

	
	private void updateUi(){
		
		final JobPartTiltShift jpts = getJpTs();		
		
		if( jpts != null ) {

			itsc.getHboxTiltShift1().setRotate(jpts.getAlpha() + deltaAngle);
			itsc.getHboxTiltShift2().setRotate(jpts.getAlpha() + deltaAngle);
			itsc.getHboxTiltShift3().setRotate(jpts.getAlpha() + deltaAngle);

			double dx = 0, dy = 0;
			// Translation is measured from the image center: X = 0.5 gives 0, and X = 0.75 on a
			// 400 px wide image gives +100 px, plus any pending center drag.
			dx = getImageShowingWidth() * (jpts.getX() - 0.5) + dragCenter.x;
			dy = getImageShowingHeight() * (jpts.getY() - 0.5) + dragCenter.y;

			itsc.getHboxTiltShift1().setTranslateX(dx);
			itsc.getHboxTiltShift1().setTranslateY(dy);
			itsc.getHboxTiltShift2().setTranslateX(dx);
			itsc.getHboxTiltShift2().setTranslateY(dy);
			itsc.getHboxTiltShift3().setTranslateX(dx);
			itsc.getHboxTiltShift3().setTranslateY(dy);

			double s = jpts.getSize() + deltaSize;
			// Clamped to 0.01..0.99 for drawing only; the top and bottom handles sit symmetrically
			// at s times the shown height above and below the center.
			s = MathTools.clamp(s, 0.01, 0.99);

			itsc.getBtnTsTop().setTranslateY( - s * getImageShowingHeight());
			itsc.getBtnTsBottom().setTranslateY(s * getImageShowingHeight());
							
		}

	}


}
