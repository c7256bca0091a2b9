package org.op.tools.fx.animate.animatefx;

import javafx.scene.image.ImageView;

import org.op.tools.fx.animate.ImageAnimator;
import org.op.tools.fx.animate.animatefx.animation.AnimationFX;

/** Makes the ImageAnimator for an animation preset, named by its display name (e.g. "Bounce In Left"). */
public class AnimatorFactory {

	/** null if no animation has that name. resetOnFinished puts the image back to its unanimated state at the end. */
	public static ImageAnimator getAnimator(String presetName, boolean extendCanvas, boolean resetOnFinished, ImageView iv) {
		if (presetName == null) {
			return null;
		}
		String name = presetName.trim();
		for (String cls : AnimationFX.getForIconAnimator()) {
			if (name.equals(AnimationFX.getDisplayName(cls)) || name.equals(cls)
					|| name.equals(cls.substring(cls.lastIndexOf('.') + 1))) {
				AnimationFX a = AnimationFX.create(cls, iv, resetOnFinished);
				return a == null ? null : new ImageAnimator(a, extendCanvas);
			}
		}
		return null;
	}
}
