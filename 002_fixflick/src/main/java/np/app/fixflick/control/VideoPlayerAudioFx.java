/*
 * Loads the job's audio track into a JavaFX MediaPlayer and keeps it aligned with video frame
 * positions. init fetches the audio file on a worker thread, then builds the Media and player on
 * the FX thread, sets full volume and notifies the obsAudioExtraction observers. Until that step
 * finishes, audioPlayer is null and playPause, seek, setRate and setVolume return without effect.
 * playPause seeks to the given frame before playing, and isPlaying is a flag kept apart from the
 * player's own state.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public class VideoPlayerAudioFx {

	Media audioMedia = null;
	MediaPlayer audioPlayer = null;
	/**
	 * Invoked on the FX thread right after the player is created, and only when an audio file
	 * exists and building the player did not throw.
	 */
	public final ArrayList<Delegs.VoidObserver> obsAudioExtraction = new ArrayList<>();
	final Job job;
	boolean isPlaying = false;

	public VideoPlayerAudioFx(Job j) {
		job = j;
	}

	public void dispose() {
		if (audioPlayer != null) {
			audioPlayer.stop();
			audioPlayer.dispose();
		}
	}

	public void init() {
		FxTools.runInWorker(new Runnable() {
			@Override
			public void run() {
				final File audioFile = job.getAudioFile();
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						try {
							if (null != audioFile) {
								audioMedia = new Media(audioFile
										.toURI()
										.toURL()
										.toExternalForm());
								audioPlayer = new MediaPlayer(audioMedia);
								setVolume(1);
								// This is the only place observers fire, so none are notified when
								// getAudioFile returns null or the Media cannot be built.
								triggerAudioExtractionFinished();
							}
						} catch (Exception ex) {
							// Reached only with a non-null audioFile, because the try body does
							// nothing when it is null.
							JavaApplication.log("Audio Error: "
									+ audioFile.getName());
						}
					}
				});
			}
		}, null);
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void playPause(boolean play, int frameIndex) {
		if (null != audioPlayer) {
			if (play) {
				try {
					// Seeking first makes playback start at the frame's time; if either call
					// throws, the exception is swallowed and isPlaying keeps its old value.
					seek(frameIndex);
					audioPlayer.play();
					isPlaying = true;
				} catch (Exception e) {
				}
			} else {
				audioPlayer.pause();
				isPlaying = false;
			}

		}
	}

	public void seek(int frameIndex) {
		if (audioPlayer == null) {
			return;
		}
		try {
			final double frame = frameIndex;
			// The frame index is a double, so the division is floating point: frame 50 at 25 fps
			// gives 1000 * 50 / 25 = 2000 ms.
			final Duration d = Duration.millis(1000 * frame / job.getFps());
			audioPlayer.seek(d);
		} catch (Exception e) {
		}
	}

	public void setPlaying(boolean isPlaying) {
		// Only the flag changes here; the MediaPlayer is neither started nor paused.
		this.isPlaying = isPlaying;
	}

	public void setRate(double rate) {
		if (audioPlayer == null) {
			return;
		}
		audioPlayer.setRate(rate);
	}

	public void setVolume(double v) {
		if (audioPlayer == null) {
			return;
		}
		audioPlayer.setVolume(v);
	}

	private void triggerAudioExtractionFinished() {
		for (Delegs.VoidObserver obs : obsAudioExtraction) {
			obs.invoke();
		}
	}
}
