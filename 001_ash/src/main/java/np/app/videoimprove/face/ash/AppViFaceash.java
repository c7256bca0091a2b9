package np.app.videoimprove.face.ash;

import org.op.tools.app.AppFace;

/**
 * The ash video-improve face. Its resources lie in its own package folder,
 * /np/app/videoimprove/face/ash/ (AppFace's defaults); other ash faces extend it.
 */
public class AppViFaceash extends AppFace {
}
