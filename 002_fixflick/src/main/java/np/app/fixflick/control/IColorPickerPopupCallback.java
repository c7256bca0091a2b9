package np.app.fixflick.control;

import javafx.scene.paint.Color;

/** Receives the colour and pixel position picked in a colour pick popup. */
public interface IColorPickerPopupCallback {

	void handleColorPicked(Color c, int x, int y);

}
