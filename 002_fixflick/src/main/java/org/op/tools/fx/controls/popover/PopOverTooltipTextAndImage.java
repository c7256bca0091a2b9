package org.op.tools.fx.controls.popover;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

/** A PopOverTooltipText that also shows an image, and can run code (e.g. make the image) just before showing. */
public class PopOverTooltipTextAndImage extends PopOverTooltipText {
	private final ImageView imageView = new ImageView();
	private Runnable runBeforeShow = null;

	public PopOverTooltipTextAndImage(Node anchor, PopOver.ArrowLocation arrowLocation) {
		super(anchor, arrowLocation);
		imageView.setPreserveRatio(true);
		content.getChildren().add(imageView);
		setImage(null);
	}

	/** null hides the image. */
	public void setImage(Image img) {
		imageView.setImage(img);
		imageView.setVisible(img != null);
		imageView.setManaged(img != null);
	}

	public void setRunBeforeShow(Runnable r) {
		runBeforeShow = r;
	}

	@Override
	protected void beforeShow() {
		if (runBeforeShow != null) {
			try {
				runBeforeShow.run();
			} catch (Exception ex) {
				JavaApplication.log(ex);
			}
		}
	}
}
