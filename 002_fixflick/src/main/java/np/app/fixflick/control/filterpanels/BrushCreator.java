/*
 * Renders a round or square brush stamp as an image. An opaque shape of the given colour is
 * softened by a box blur that shrinks as hardness rises, then snapshotted on a transparent
 * background.
 */
package np.app.fixflick.control.filterpanels;

import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.effect.BoxBlur;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;

public class BrushCreator {
	
	public static final int SHAPE_ROUND =  0;
	public static final int SHAPE_SQUARE = 1;
	
	public static final Color COLOR_VIDEO = Color.WHITE;
	public static final Color COLOR_STATIC = Color.BLACK;
	
	public Image createBrush(final int shape, final double hardness, final double size, final Color color)
	{
		try {
			// size is a radius, so both shapes span 2*size on each side.
			Shape o = new Circle(size);
			
			if (shape == SHAPE_SQUARE)
				o = new Rectangle(2.0*size, 2.0*size);
	
			// Alpha is forced to 1.0, so only the colour's RGB is kept.
			Color calpha = new Color(color.getRed(), color.getGreen(), color.getBlue(), 1.0);
			
			o.setFill(calpha);				
			return createImage(o, hardness);
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
		
		return null;
	}
	
	private Image createImage(Node brush, final double hardness)
	{
		SnapshotParameters parameters = new SnapshotParameters();
		parameters.setFill(Color.TRANSPARENT);
		
		// Bounds before the blur; they set the blur base and the width and height passed for the
		// output view.
		int origWidth  = (int) brush.getBoundsInLocal().getWidth();
		int origHeight = (int) brush.getBoundsInLocal().getHeight();
		
		double size = Math.min(origWidth, origHeight);
		
		if (hardness <= 0.99) 
		{			
			// Blur width is size*(1-hardness): a 40 px brush at hardness 0.5 gets 20, and any
			// hardness above 0.99 gets no blur.
			double boxsize = size - hardness * size;
			BoxBlur bb = new BoxBlur(boxsize, boxsize, 10);
			brush.setEffect(bb);
		}
		
		// Re-read because the blur widens the bounds, so the first snapshot keeps the blurred
		// edges.
		int finalWidth  = (int) brush.getBoundsInLocal().getWidth();
		int finalHeight = (int) brush.getBoundsInLocal().getHeight();		
		WritableImage wi = new WritableImage(finalWidth, finalHeight);
		brush.snapshot(parameters, wi);
		
		// The view is built with the pre-blur width and height, then snapshotted again on a
		// transparent fill.
		ImageView imageView = FxTools.getImageView(wi, origWidth,origHeight);
		
		return imageView.snapshot(parameters, null);
	}
}
