package np.app.fixflick.control.filterpanels;

import java.util.concurrent.Semaphore;

import javafx.animation.AnimationTimer;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;

import np.app.fixflick.control.VideoEditor;

import org.op.opencv.CvTools;
import org.op.tools.app.AppFace;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.SemaphoreTools;
import org.op.video.job.Job;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class CanvasController {
  
  private static final int MAX_MASK_SIZE = 1000;
  
  /** Nothing to be done */
  public static final int MODE_NONE = 0;
  
  /** Paints the video areas of the mask */
  public static final int MODE_PAINT_VIDEO = 1;
  
  /** Paints the static areas of the mask */
  public static final int MODE_PAINT_STATIC = 2;

  private static final double BRUSH_SIZE_LINE_WIDTH = 6;
  
  public static Image IMG_PLAY_PATTERN = new Image(AppFace.get().getImageResource("playpattern.png").toExternalForm());
  
  public static Image IMG_PAUSE_BRUSH = new Image(AppFace.get()
      .getImageResource("icon-paint-pause.png").toExternalForm());

  public static Image IMG_PLAY_BRUSH = new Image(AppFace.get()
      .getImageResource("icon-paint-play.png").toExternalForm());
  
  private int mode = MODE_NONE;
  
  private Canvas maskCanvas = null;
  
  /** Temporary brush stroke paints to this, before being added to main mask canvas */
  private Canvas maskCanvasTempBrushStroke = null;
  
  /** Shows only mouse brush outline of current brush */
  private Canvas brushSizeCanvas = null;
  
  /** Creates a final layered image from mask, brush outline and alpha */
  private Canvas showingCanvas = null;

  /** Current video from the player */
  private ImageView videoIv = null;
  
  /** Current mask from the players, and where everything is painted */
  private ImageView maskIv = null;
  
  private Size maskSize = null;
  
  /** Video aspect ratio */
  private double videoAspect = 1;
  
  /** Output image, created as mask from canvas */
  private WritableImage maskImg = null;
  
  private WritableImage maskImgTempBrushStroke = null;
  
  private WritableImage brushSizeImg = null;
  
  private WritableImage showingImg = null;
  
  /** Brush used to paint on the mask */
  Image brushPaint = new BrushCreator().createBrush(BrushCreator.SHAPE_ROUND, 10, 1, BrushCreator.COLOR_VIDEO);
  
  long lastPaint = System.currentTimeMillis();
    
  private final SnapshotParameters sp = new SnapshotParameters();
  
  AnimationTimer loop;
  
  Point2D mouseLocation = new Point2D(0, 0);
  
  Point2D releaseMouseLocation = new Point2D(0, 0);
  
  boolean mousePressed = false;
  
  Point2D prevMouseLocation = new Point2D(0, 0);
  
  boolean showMask = false;
  
  /** The animation loop only paints while the mouse is over the ImageView */
  private boolean mouseEntered = false;
  
  /** Current brush shape (can be picked with right click) */
  private int brushShape = BrushCreator.SHAPE_ROUND;
  
  private final VideoEditor editor;
  
  /** To avoid overwriting loaded mask by job while writing to job */
  private volatile boolean isWritingMaskToJob = false;
   
  /** To serialize background stores of job */
  private final Semaphore setMaskSema = new Semaphore(1);
  
  /** Point2D of last paint during this mouse hold, or null */
  Point2D lastPaintDuringThisPress = null;
  
  private double brushOpacity = 1;
  
  private double brushHardness = 1;
  
  private double brushSize = 1;
  
  /** Panel that needs to know about mouse wheel */
  private FilterPanelMask maskPanel = null;
  
  public CanvasController(VideoEditor editor) {
    this.editor = editor;
    // Transparent fill keeps snapshots transparent where nothing is painted.
    sp.setFill(Color.TRANSPARENT);
    startAnimation();
    setMode(MODE_NONE);
  }
  
  /** Adds a listener to job for auxiliary data, which listens to changes to mask */
  private void addJobDataListener() {
    Job job = editor.getJob();
    // Reloads the mask whenever the job's additional data reports a change.
    job.getAdditionalData().obsDataChanged.add(new Delegs.VoidObserver(){
      @Override
      public void invoke() {
        handleJobDataChanged();
      }
    });
  }
  
  /** Adds necessary listeners to maskIV */
  private void addListeners() {   
    maskIv.setOnScroll(new EventHandler<Event>() {
      @Override
      public void handle(Event event) {
        ScrollEvent se = (ScrollEvent) event;
        handleMouseWheel(se.getDeltaX(), se.getDeltaY());
        event.consume();
      }
    });
    
    maskIv.addEventFilter(MouseEvent.MOUSE_ENTERED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        mouseEntered = true;
      }
    });
    
    maskIv.addEventFilter(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        mouseEntered = false;
        clearBrushSize();
        combineBrushMaskCanvasForDisplay();
      }
    });
    
    maskIv.addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        if (mode != MODE_NONE && event.getButton() == MouseButton.PRIMARY ) {
          // Kept as the start point for a shift-click line. Releasing also commits the stroke to
          // the job.
          releaseMouseLocation = new Point2D(event.getX(), event.getY());
          setMaskToJob();
        }
      }
    });
    
    maskIv.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {

        if (event.isSecondaryButtonDown()) { 
          handleRightClick();
        } else if (event.isPrimaryButtonDown()) {
          if (event.isShiftDown()) {
            // Shift-press draws a straight line from the last release point. It stays in the
            // temporary stroke until release.
            paintLine(event.getX(), event.getY());
          }
        }
      }
    });
    
    maskIv.addEventFilter(MouseEvent.ANY, new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent event) {
        // Events at or left of and above the origin are ignored, so stored positions are always
        // positive.
        if (event.getX() > 0 && event.getY() > 0) {
          mouseLocation = new Point2D(event.getX(), event.getY());
          mousePressed = event.isPrimaryButtonDown();
          if (!mousePressed) {
            // A new press starts with no previous stamp, so its first stamp is never skipped.
            lastPaintDuringThisPress = null;
          }
        }
      }
    });
  }
  
  /** Adds temporary brush stroke to mask canvas */
  private void addTempBrushStrokeToMask() {
    // Stamps are drawn at full alpha on the temporary canvas and blended once here at
    // brushOpacity. Overlapping stamps in one stroke therefore do not build up opacity.
    GraphicsContext gcMask = this.maskCanvas.getGraphicsContext2D();
    gcMask.setGlobalAlpha(brushOpacity);
    gcMask.drawImage(this.maskImgTempBrushStroke, 0, 0);
    
    snapshot(this.maskCanvas, this.maskImg);
    
    //clear the temporary brush stroke
    GraphicsContext gcBrush = this.maskCanvasTempBrushStroke.getGraphicsContext2D();
    gcBrush.clearRect(0, 0, (int)maskImgTempBrushStroke.getWidth(), (int)maskImgTempBrushStroke.getHeight());
    snapshot(this.maskCanvasTempBrushStroke, this.maskImgTempBrushStroke);    
  }

  /** clears brush visualisation around mouse without affecting mask */
  private void clearBrushSize() {
    GraphicsContext gc = brushSizeCanvas.getGraphicsContext2D();
    gc.setFill(Color.TRANSPARENT);
    gc.clearRect(0, 0, brushSizeCanvas.getWidth(), brushSizeCanvas.getHeight());
    SnapshotParameters spp = new SnapshotParameters();
    spp.setFill(Color.TRANSPARENT);
    snapshot(brushSizeCanvas, brushSizeImg);
  }
  
  /** Combines mask, alpha and brush canvas for displaying */
  private void combineBrushMaskCanvasForDisplay() {
    GraphicsContext gc = this.showingCanvas.getGraphicsContext2D();
    gc.setGlobalAlpha(1);
    gc.setFill(Color.BLACK);
    gc.fillRect(0, 0, this.showingCanvas.getWidth() , this.showingCanvas.getHeight());
    
    // Layers: black base, mask at overlay alpha, play pattern multiplied over it, pending stroke
    // at brush opacity, brush outline on top.
    BlendMode oldBlendMode = gc.getGlobalBlendMode();
    gc.setGlobalAlpha(CanvasControllerConsts.ALPHA_MASK_OVERLAYS);
    
    gc.drawImage(this.maskImg, 0, 0);   
    gc.setGlobalBlendMode(BlendMode.MULTIPLY);
    gc.drawImage(IMG_PLAY_PATTERN, 0, 0);
    // Restored so later draws are not multiplied.
    gc.setGlobalBlendMode(oldBlendMode);
    
    //draw temporary brush stroke transparently 
    gc.setGlobalAlpha(this.brushOpacity);
    gc.drawImage(maskImgTempBrushStroke, 0, 0);
    
    //draw brush size visualization to top
    gc.setGlobalAlpha(1);
    gc.drawImage(brushSizeImg, 0, 0);
    
    snapshot(this.showingCanvas, this.showingImg);
  }
  
  private void fill(Color c) {
    GraphicsContext gc = this.maskCanvas.getGraphicsContext2D();
    gc.setFill(c);
    gc.setGlobalAlpha(1);
    gc.fillRect(0, 0, this.maskCanvas.getWidth(), this.maskCanvas.getHeight());
    snapshot(this.maskCanvas, this.maskImg);
    combineBrushMaskCanvasForDisplay();
  }
  
  /** Fills the mask with static mask */
  public synchronized void fillStatic() {
    fill(BrushCreator.COLOR_STATIC);
    setMaskToJob();
  }
  
  /** Fills the mask with video mask */
  public synchronized void fillVideo() {
    fill(BrushCreator.COLOR_VIDEO);
    setMaskToJob();
  }
  
  /** @return the mask image from canvas */
  public WritableImage getMaskImg() {
    return maskImg;
  }
  
  private Image getPaintBrush() {
    return brushPaint;
  }
  
  /** @returns the brush distance based on current brush size */
  private int getPaintBrushDistance() {
    double dist = Math.max(1, this.brushSize);
    // Soft brushes stamp further apart; hard ones stamp every mask pixel. E.g. size 21: hardness 1
    // gives 21/21 = 1, hardness 0.5 gives 21/11 = 1.9, truncated to 1, and hardness 0 gives 21.
    // Sizes below 1 count as 1.
    dist = dist / (1 + (dist-1) * this.brushHardness);
    return (int) dist;
  }
  
  /** @return the scale the mask has been blown up to */
  private double getScale() {
    double fitw = this.videoIv.getFitWidth();
    double fith = this.videoIv.getFitHeight();

    double aspect = fitw / fith;
    double scale = 1;
    // A fit box wider than the video scales by height, otherwise by width. E.g. a 1600x600 fit is
    // wider than 16:9, so a mask 540 high gives 600/540 = 1.11.
    if (aspect > this.videoAspect) {
      scale = fith / this.maskSize.height;
    } else {
      scale = fitw / this.maskSize.width;
    }
    return scale;
  }
   
  private void handleJobDataChanged() {
    // Changes arrive off the UI thread; canvas work is moved onto it.
    if (!isWritingMaskToJob) {
      FxTools.runInUiThread(new Runnable() {
        @Override
        public void run() {
          loadMaskFromJob();
        }
      });
    }
  }
  
  private void handleMouseWheel(double x, double y) {
    if (maskPanel != null) {
      // Only the sign of the wheel delta is used: brush steps are always 0.04 horizontally and 4.0
      // vertically.
      x = Math.signum(x) * 0.04;
      y = Math.signum(y) * 4.0;
      maskPanel.adjustBrush(x, y);
    }
  }
  
  private void handleRightClick() {
    if (maskPanel != null) {
      maskPanel.switchBrush();
    }
  }

  private void initElements() {
    double width = this.maskSize.width;
    double height = this.maskSize.height;
    
    brushSizeImg = new WritableImage((int)width, (int)height);
    
    maskImg = new WritableImage((int)width, (int)height);
    showingImg = new WritableImage((int)width, (int)height);
    this.maskIv.setImage(showingImg);

    this.maskCanvas = new Canvas();
    maskCanvas.setWidth(width);
    maskCanvas.setHeight(height);
    
    this.maskCanvasTempBrushStroke = new Canvas();
    maskCanvasTempBrushStroke.setWidth(width);
    maskCanvasTempBrushStroke.setHeight(height);
    maskImgTempBrushStroke = new WritableImage((int)width, (int)height);
    
    this.brushSizeCanvas = new Canvas();
    brushSizeCanvas.setWidth(width);
    brushSizeCanvas.setHeight(height);
    
    this.showingCanvas = new Canvas();
    showingCanvas.setWidth(width);
    showingCanvas.setHeight(height);
   
    // A new mask starts entirely as video.
    fill(BrushCreator.COLOR_VIDEO);
  }
  
  /** Inverts the painted mask (black <-> white ) */
  public void invert() {
    FxTools.invert(this.maskImg);
    
    // Redraws the inverted image onto the canvas; otherwise the next snapshot of the canvas would
    // bring back the old mask.
    GraphicsContext g2d = this.maskCanvas.getGraphicsContext2D();
    g2d.setGlobalAlpha(1);
    g2d.drawImage(this.maskImg, 0, 0);   
    combineBrushMaskCanvasForDisplay();
    setMaskToJob();
  }
  
  /** Import mask from job */
  private void loadMaskFromJob() {
    Job job = this.editor.getJob();   
    float[] mask = job.getJobParts().getMaskedOverlay().getMask(); 
    // A null or empty job mask leaves the canvas as it is.
    if (mask != null && mask.length > 0) {            
      MaskMakerFx mm = new MaskMakerFx();
      Image maskImage = mm.getMask(mask, (int)maskCanvas.getWidth(), (int)maskCanvas.getHeight());     
      GraphicsContext gc = maskCanvas.getGraphicsContext2D();
      gc.setGlobalAlpha(1);
      gc.drawImage(maskImage, 0, 0); 
      
      snapshot(this.maskCanvas, this.maskImg);
      combineBrushMaskCanvasForDisplay();
      showMask();
    }
  }
  
  private void paint(GraphicsContext gc, double x0, double y0, double x1, double y1) {
    Image brush = getPaintBrush();
    // Mouse coordinates are in displayed pixels; dividing by the scale turns them into mask
    // pixels.
    double scale = getScale();
    x0 /= scale;
    y0 /= scale;
    x1 /= scale;
    y1 /= scale;
    
    int mult = getPaintBrushDistance();
    double sx = x0 < x1 ? 1 : -1;
    double sy = y0 < y1 ? 1 : -1;
    sx *= mult;
    sy *= mult;
    
    double deltax = Math.abs(x1 - x0);
    double deltay = Math.abs(y1 - y0);
    if (deltax > deltay) {
      // The minor axis step is scaled by the slope so stamps follow the line. E.g. a move of 10 by
      // 5 with step 2 steps x by 2 and y by 1. Equal deltas step both axes fully. The factor never
      // drops below 0.001.
      double scaley = deltay / deltax;
      scaley = Math.max(scaley, 0.001);
      sy *= scaley;
    } else if (deltay > deltax) {
      double scalex = deltax / deltay;
      scalex = Math.max(scalex, 0.001);
      sx *= scalex;
    }
    double sizex = brush.getWidth();
    double sizey = brush.getHeight();
    
    int count = 0;
    // At most 2000 stamps per segment, so a very long line with a small step can stop short of its
    // end point.
    while (count < 2000 ) {
      double paintX = x0 - sizex/2d;
      double paintY = y0 - sizey/2d;
      
      //skip this painting if was painted close enough previously during this mouse hold
      boolean skip = false;
      if (this.lastPaintDuringThisPress != null) {
        // Stamps within one step of the previous stamp in this press are skipped on both axes, so
        // a still mouse does not pile stamps every frame.
        if ((Math.abs(paintX - lastPaintDuringThisPress.getX()) < mult) && (Math.abs(paintY - lastPaintDuringThisPress.getY()) < mult)) {          
          skip = true;
        }
      }
      if (!skip) {
        gc.drawImage(brush, paintX, paintY);
        lastPaintDuringThisPress = new Point2D(paintX, paintY);
      }
      count++;
      
      double absx = Math.abs(x1 - x0);
      double absy = Math.abs(y1 - y0);
      // Each axis stops moving once it is within one step of the end, and the loop ends when both
      // are.
      if (absx < mult && absy < mult) {
        break;
      } else {
        if (absx >= mult) {
          x0 += sx;
        }
        if (absy >= mult) {
          y0 += sy;
        }
      }
    }
  }
  
  private boolean paintBrush(double x, double y) {
    if (mode != MODE_NONE && mousePressed) {
      double x0 = this.prevMouseLocation.getX();
      double y0 = this.prevMouseLocation.getY();
      if (x0 > 0 && y0 > 0) {
        GraphicsContext gcBrushStroke = maskCanvasTempBrushStroke.getGraphicsContext2D();
        paint(gcBrushStroke, x0, y0, x, y);
        snapshot(this.maskCanvasTempBrushStroke, this.maskImgTempBrushStroke);
        return true;
      }
    }
    return false;
  }
  
  private boolean paintBrushSize(double x, double y) {
    if (mode != MODE_NONE) {
      double scale = getScale();
      x /= scale;
      y /= scale;
      
      Image brush = getPaintBrush();
      double sizex = brush.getWidth();
      double sizey = brush.getHeight();

      GraphicsContext gc = brushSizeCanvas.getGraphicsContext2D();
      gc.clearRect(0, 0, brushSizeCanvas.getWidth(), brushSizeCanvas.getHeight());
      gc.setStroke(Color.WHITE);
      // Outline width grows with brush size, e.g. size 50 gives 6 * 50 / 100 = 3.
      gc.setLineWidth(BRUSH_SIZE_LINE_WIDTH * this.brushSize / 100);
      
      // Shape 1 is drawn as a square outline, any other shape as an oval.
      if (brushShape == BrushCreator.SHAPE_SQUARE) {
        gc.strokeRect(x - sizex/2, y - sizey/2, sizex, sizey);
      } else {
        gc.strokeOval(x - sizex/2, y - sizey/2, sizex, sizey);
      }
      paintBrushSizeImage(gc, x, y, sizex, sizey);
      snapshot(this.brushSizeCanvas, this.brushSizeImg);
      return true;
    }
    
    return false;
  }
  
  /** Paints the brush inside mouse brush size */
  private void paintBrushSizeImage(GraphicsContext gc, double x, double y, double brushsizex, double brushsizey) {
    // The mode icon takes 66% of the brush size, centred on the mouse.
    double imgsizex = brushsizex * 0.66;
    double imgsizey = brushsizey * 0.66;
    if (mode == MODE_PAINT_STATIC) {
      gc.drawImage(IMG_PAUSE_BRUSH, x - imgsizex/2, y - imgsizey/2, imgsizex, imgsizey);
    } else if (mode == MODE_PAINT_VIDEO) {
      gc.drawImage(IMG_PLAY_BRUSH, x - imgsizex/2, y - imgsizey/2, imgsizex, imgsizey); 
    }
  }
  
  /** Paints a line between mouse coordinates and last button release coordinate */
  private void paintLine(double x, double y) {
    double x0 = releaseMouseLocation.getX();
    double y0 = releaseMouseLocation.getY();
    if (x0 > 0 && y0 > 0) {
      GraphicsContext gcBrushStroke = maskCanvasTempBrushStroke.getGraphicsContext2D();
      paint(gcBrushStroke, x0, y0, x, y);     
      snapshot(this.maskCanvasTempBrushStroke, this.maskImgTempBrushStroke);
      combineBrushMaskCanvasForDisplay(); 
    }
  }
  
  /** Load initial data from job for the canvas */
  public void readJob() {
    addJobDataListener();
    loadMaskFromJob();  
  }
  
  /** Sets current brushes */
  public void setBrushes(Image imgBrush, int shape, double opacity, double hardness, double size) {
    this.brushPaint = imgBrush;
    this.brushShape = shape;
    this.brushOpacity = opacity;
    this.brushHardness = hardness;
    this.brushSize = size;
  }
  
  /** Sets the current video and mask images */
  public void setCanvas(ImageView videoIv, ImageView maskIv, Size videoSize) {
    this.videoIv = videoIv;
    this.maskIv = maskIv;
    this.maskSize = videoSize;
    // The mask's longer side is capped at 1000 pixels. The aspect ratio is still taken from the
    // full video size.
    if (videoSize.width > MAX_MASK_SIZE || videoSize.height > MAX_MASK_SIZE) {
      maskSize = CvTools.fitIn(videoSize.width, videoSize.height, MAX_MASK_SIZE, MAX_MASK_SIZE);
    }
    videoAspect = videoSize.width / videoSize.height;
    
    initElements();
    addListeners();
    setMode(MODE_NONE);
  }
  
  /** Each maskcanvas needs to be able to call the mask panel for mouse wheel adjustments
   */
  public void setMaskPanel(FilterPanelMask maskPanel) {
    this.maskPanel = maskPanel;
  }
  
  /** Sets current mask image to job */
  private void setMaskToJob() {
    // The stroke is merged and maskImg read on the calling thread, so the worker converts a copy.
    addTempBrushStrokeToMask();
    final Mat maskMat = FxCvTools.getMat(getMaskImg());
    FxTools.runInWorker(new Runnable() {
      @Override
      public void run() {
        boolean acquired = false;
        try {
          // One store at a time; a taken permit is returned in finally even when conversion fails.
          acquired = SemaphoreTools.acquire(setMaskSema);
          // While set, mask changes reported by the job are ignored, so this write is not reloaded
          // over the canvas.
          isWritingMaskToJob = true;
          
          Job job = editor.getJob();
          float[] mask = new MaskMakerFx().getMask(FxCvTools.getImage(maskMat));
          maskMat.release();
          
          job.getJobParts().getMaskedOverlay().setMask(mask, false);
        } catch (Exception ex) {
          ex.printStackTrace();
        } finally {
          isWritingMaskToJob = false;
          if (acquired) {
            setMaskSema.release();
          }
        }
      }
    },
    new Runnable() {
      @Override
      public void run() {
        editor.updateFilterCacheAndShowCurrentFrameDelayed();
      }
    });
  }
  
  public void setMode(int mode) {
    this.mode = mode;
    // Before setCanvas there is no view, so only the mode is stored.
    if (maskIv == null)
      return;
    if (mode == MODE_NONE) {
      maskIv.setCursor(Cursor.DEFAULT);
      showMask();
    } else {
      maskIv.setCursor(Cursor.CROSSHAIR);
      showMask();
    }
  }
  
  public void setShowMask(boolean show) {
    this.showMask = show;
    showMask();
  }
  
  private void showMask() {
    // The mask is shown while painting or when asked for.
    maskIv.setVisible(mode != MODE_NONE || showMask);
  }
  
  /** Uses snapshot quietly */
  private void snapshot(Canvas c, WritableImage wi) {
    // A failed snapshot is ignored and the image keeps its previous content.
    try {
      c.snapshot(sp, wi);
    } catch (Exception e) {
    }
  }
  
  private void startAnimation() {
    
    loop = new AnimationTimer() {
      public void handle(long now) {
               
        if (mouseEntered) {
          double x1 = CanvasController.this.mouseLocation.getX();
          double y1 = CanvasController.this.mouseLocation.getY();
          // Converts mask view coordinates into shown video coordinates before paint divides by
          // getScale: the shown size counts, as the fit box is wider or taller than the video when
          // the player is. A mask taller than wide uses the height ratio instead.
          double scale = CanvasController.this.videoIv.getBoundsInParent().getWidth() / CanvasController.this.maskIv.getFitWidth();
          if (CanvasController.this.maskImg.getHeight() > CanvasController.this.maskImg.getWidth()) {
            scale = CanvasController.this.videoIv.getBoundsInParent().getHeight() / CanvasController.this.maskIv.getFitHeight();
          }
          x1 *= scale;
          y1 *= scale;
          boolean painted = false;
          // Positions of 0 or below mean "no position", as with the zero initial points.
          if (x1 > 0 && y1 > 0) {
            // painted is still false here, so paintBrush always runs.
            painted = painted|| paintBrush(x1, y1);
            // Updated every frame, so each frame's segment starts where the previous frame's
            // ended.
            prevMouseLocation = new Point2D(x1, y1);
          }
          // paintBrushSize is called first so the outline is redrawn even when a stroke was
          // painted.
          painted = paintBrushSize(x1, y1) || painted;      
          if (painted) {
            combineBrushMaskCanvasForDisplay();
          }
        }
      }
    };
    loop.start();    
  }
  
  public void stopPainting() {
    loop.stop();
  }
}
