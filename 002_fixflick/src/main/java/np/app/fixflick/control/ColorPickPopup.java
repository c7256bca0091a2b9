/*
 * Popover panel that shows the color sent by an image data provider and reports it back.
 * setImageDataProvider registers an observer; each image it receives sets the color picker and
 * stores its coordinates. A confirm passes the picker's current color and those coordinates to the
 * callback, then fires the close button.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class ColorPickPopup extends AnchorPane implements IPopOverCloseable {

    @FXML
    public ColorPicker fxColorPick;
    @FXML
    public Button fxBtnClose;

    private IColorPickerPopupCallback callback = null;

    /**
     * One fixed observer instance, so unsetImageDataProvider can remove the same object it
     * registered.
     */
    private final IImageDataProvider.ImageObserver obs = new IImageDataProvider.ImageObserver() {

	@Override
	public void confirm() {
	    handlePickConfirmed();
	}

	@Override
	public void setImage(Image i, int xCoord, int yCoord) {
	    handleImageData(i, xCoord, yCoord);
	}
    };

    IImageDataProvider idp = null;
    private Mat lastMat = null;

    private int xCoord = 0, yCoord = 0;

    public void closePopOver() {
    }

    @Override
    public PopOver.ArrowLocation getArrowLocation() {
	return PopOver.ArrowLocation.BOTTOM_CENTER;
    }

    @Override
    public Button getCancelButton() {
	return null;
    }

    @Override
    public Button getCloseButton() {
	return fxBtnClose;
    }

    private void handleImageData(Image i, int xCoord, int yCoord) {
	try {
	    showColor(i);
	    this.xCoord = xCoord;
	    this.yCoord = yCoord;
	} catch (Exception ex) {
	    JavaApplication.log(ex);
	}
    }

    private void handlePickConfirmed() {
	if (callback != null) {
	    callback.handleColorPicked(fxColorPick.getValue(), xCoord, yCoord);
	}
	fxBtnClose.fire();
    }

    @Override
    public boolean isNoArrow() {
	return true;
    }

    public void setCallback(IColorPickerPopupCallback callback) {
	this.callback = callback;
    }

    public void setImageDataProvider(IImageDataProvider idp) {
	try {
	    this.idp = idp;
	    // Any exception here, such as from a null provider, is silently ignored.
	    this.idp.addImageDataObserver(obs);
	} catch (Exception ex) {
	}
    }

    private synchronized void showColor(Image i) {
	lastMat = FxCvTools.getMat(i);
	// Reads the pixel at row 0, column 0 with index 2 as red and index 0 as blue, so values [10,
	// 20, 30] give rgb(30, 20, 10). A fourth channel becomes opacity, with 255 giving 1.0.
	double[] bgr = lastMat.get(0, 0);
	Color c = Color.rgb((int) bgr[2], (int) bgr[1], (int) bgr[0]);
	if (bgr.length == 4) {
	    c = Color.rgb((int) bgr[2], (int) bgr[1], (int) bgr[0], bgr[3] / 255);
	}
	fxColorPick.setValue(c);
    }

    public void unsetImageDataProvider() {
	try {
	    idp.removeImageDataObserver(obs);
	} catch (Exception ex) {
	}
    }

}
