package org.op.video.player;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.opencv.core.Mat;

/** The original and filtered image of one shown frame, plus the original Mat (owned by the set until released). */
public class PlayerShowingImageSet {

	private static final ScheduledExecutorService RELEASER = Executors
			.newSingleThreadScheduledExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "PlayerShowingImageSet-release");
					t.setDaemon(true);
					return t;
				}
			});

	private final PlayerShowingImage original;
	private final PlayerShowingImage filtered;
	private Mat originalMat;
	private final int frameIndex;

	public PlayerShowingImageSet(PlayerShowingImage original, PlayerShowingImage filtered, Mat originalMat,
			int frameIndex) {
		this.original = original;
		this.filtered = filtered == null ? original : filtered;
		this.originalMat = originalMat;
		this.frameIndex = frameIndex;
	}

	public PlayerShowingImage getOriginal() {
		return original;
	}

	public PlayerShowingImage getFiltered() {
		return filtered;
	}

	/** The decoded original frame (empty once released; callers clone it). */
	public synchronized Mat getOriginalMat() {
		return originalMat == null ? new Mat() : originalMat;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	/** Drops the original Mat; its memory is freed a little later so a clone running on another thread finishes. */
	public synchronized void releaseOrigMat() {
		final Mat m = originalMat;
		originalMat = null;
		if (m != null) {
			RELEASER.schedule(new Runnable() {
				@Override
				public void run() {
					m.release();
				}
			}, 2, TimeUnit.SECONDS);
		}
	}
}
