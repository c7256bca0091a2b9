package org.op.video.player;

import org.op.video.job.Job;
import org.op.video.processor.Image2Process;

/** What VideoPlayerC needs from a player view: its job, settings and the call-backs it drives. */
public interface VideoPlayerUi {

	Job getJob();

	/** Shows the decoded (and filtered) frame; called from the player's threads. */
	void showImage(PlayerShowingImageSet imageSet);

	void setIsPlaying(boolean playing, boolean mayExtractThumbnails);

	void setIsLoading(boolean loading);

	void updateSlider();

	void hideLoadingImage();

	void handlePlayingInRealtime(boolean isPlayingInRealtime);

	void setIsPlayingSound(boolean sound);

	boolean isAudioPlay();

	/** How many decoded frames to keep behind the current one for stepping back. */
	int getNrFrameToFetchBeforeCurrent();

	/** The width to decode frames at. */
	int getPrefVideoWidth();

	boolean isPreviewFilters();

	boolean isPlaying();

	Image2Process getCurrentImage();

	void seekAudio();
}
