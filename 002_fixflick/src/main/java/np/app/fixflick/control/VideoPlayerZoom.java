/*
 * Applies a player's zoom mode on the FX thread. Mode 0 binds each zoomable image's fit size to
 * the image box and hides the scrollbars. Any other mode unbinds and sets a fixed fit size from
 * the job's original size divided by the UI scale, doubled for mode 3, with scrollbars shown as
 * needed. Errors are logged rather than thrown.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.opencv.core.Size;

public class VideoPlayerZoom {
	
	// =========================================================================
	public void setZoom(final VideoPlayerV player) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					double paneW = player.fxScrollPane.widthProperty().get();
					double paneH = player.fxScrollPane.heightProperty().get();
					
					double w = paneW;
					double h = paneH;
					
					if (player.getZoom() == 0) {
						for (ImageView iv : player.getZoomableImageViews()) {
							iv.fitWidthProperty().bind(player.fxHboxImg.widthProperty());
							iv.fitHeightProperty().bind(player.fxHboxImg.heightProperty());
						}
						player.fxScrollPane.vbarPolicyProperty().set(ScrollPane.ScrollBarPolicy.NEVER);
						player.fxScrollPane.hbarPolicyProperty().set(ScrollPane.ScrollBarPolicy.NEVER);
					} else {
						Size origs = player.getJob().getOriginalSize();
						double mult = 1;
						// A 1920x1080 source at UI scale 1.5 becomes 1280x720 in mode 2 and
						// 2560x1440 in mode 3.
						if (player.getZoom() == 3) {
							mult = 2;
						}
						// Width and height of the image in ScrollPane
						w = mult * origs.width / FxApp.getApp().getUiScale();
						h = mult * origs.height /FxApp.getApp().getUiScale();

						// Enable/disable scrollbars
						player.fxScrollPane.vbarPolicyProperty().set(ScrollPane.ScrollBarPolicy.AS_NEEDED);
						player.fxScrollPane.hbarPolicyProperty().set(ScrollPane.ScrollBarPolicy.AS_NEEDED);
						// Set size of the image
						for (ImageView iv : player.getZoomableImageViews()) {
							// Unbinding first is required, since JavaFX rejects setting a bound
							// property.
							iv.fitWidthProperty().unbind();
							iv.fitHeightProperty().unbind();
							iv.setFitHeight(h);
							iv.setFitWidth(w);
						}
					}
				} catch (Exception ex) {
					JavaApplication.log(ex);
				}
			}
		});
	}
	// =========================================================================

}
