/*
 * Keeps a selection of several jobs in lockstep. When any one job's format setting, fix toggle or
 * fix parameter changes, the same value is written to every job in the list. doBinding first
 * detaches the listeners from the list it last bound. Then, only for two or more jobs, it builds
 * one listener per setting, each closing over the whole list, and attaches that one instance to
 * the matching property of every non-null job. The listener fields and previousJms are shared
 * state that lets unbind remove exactly those instances, so they are replaced only in doBinding,
 * after unbind has used the old ones.
 */
package np.app.fixflick.control;

import javafx.collections.ObservableList;

import org.op.tools.app.JavaApplication;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;

public class JobsPaneJobsBinder
{
	/**
	 * The list bound by the last doBinding call that had more than one job; unbind walks it to
	 * detach the listeners. A later call with one job or none leaves this field as it was.
	 */
	ObservableList<Job> previousJms = null;

	/**
	 * Each listener field holds the single instance shared by every job in the bound list, so
	 * removeListener in unbind gets the same object that addListener got; overwriting a field
	 * before unbind has run leaves the old instance attached with nothing left to name it by.
	 */
	NpPropertyListener clsCamera = null;
	NpPropertyListener clsFormat = null;
	NpPropertyListener clnQuality = null;

	NpPropertyListener clbFixFisheye = null;
	NpPropertyListener clbFixSharpen = null;
	NpPropertyListener clbFixTiltShift = null;
	NpPropertyListener clbFixNoise = null;
	NpPropertyListener clbFixShake = null;
	NpPropertyListener clbFixColors = null;
	NpPropertyListener clbFixRotate = null;
	NpPropertyListener clnRotAngle = null;

	NpPropertyListener clbRemoveAudio = null;

	NpPropertyListener clnWidth = null;
	NpPropertyListener clnHeight = null;

	NpPropertyListener clbFixSpeed = null;
	NpPropertyListener clnSpeed = null;

	NpPropertyListener clnFps = null;

	NpPropertyListener clbFixEffect = null;
	NpPropertyListener clbFixFlicker = null;
	NpPropertyListener clbFixWatermark = null;
	NpPropertyListener clsEffectName = null;
	NpPropertyListener clsLplPresetName = null;
	NpPropertyListener clnEffectOpacity = null;

	NpPropertyListener clbFlipH = null;
	NpPropertyListener clbFlipV = null;

	// guards against width/height listeners re-triggering each other across jobs
	private volatile boolean isAdjustingWidthHeight = false;

	/**
	 * unbind runs first, so a job from the previous selection stops writing into the old list
	 * before the new listeners are built.
	 */
	public void doBinding(final ObservableList<Job> jms)
	{
		try
		{
			unbind();

			// With one job or none nothing is bound again, so edits then stay with the job they
			// were made on.
			if (jms.size() > 1)
			{
				/* format */
				clsCamera = getClsCam(jms);
				// Each factory gets the same list, so every listener writes into all jobs of it in
				// list order, including the job whose property fired.
				clsFormat = getClsFormat(jms);
				clnQuality = getClnQuality(jms);
				clnEffectOpacity = getClnEffectOpacity(jms);

				/* fixes */
				clbFixColors = getClbFixColors(jms);
				clbFixFisheye = getClbFixFisheye(jms);
				clbFixSharpen = getClbFixSharpen(jms);
				clbFixRotate = getClbFixRotate(jms);
				clbFixNoise = getClbFixNoise(jms);
				clbFixShake = getClbFixShake(jms);
				clbFixTiltShift = getClbFixTiltShift(jms);
				clbRemoveAudio = getClbRemoveAudio(jms);
				clnWidth = getClnWidth(jms);
				clnHeight = getClnHeight(jms);
				clnRotAngle = getClnRotAngle(jms);
				clnSpeed = getClnSpeed(jms);
				clnFps = getClnFps(jms);
				clbFixSpeed = getClbFixSpeed(jms);
				clbFixEffect = getClbFixEffect(jms);
				clbFixFlicker = getClbFixFlicker(jms);
				clbFixWatermark = getClbFixWatermark(jms);
				clsEffectName = getClsEffectName(jms);
				clsLplPresetName = getClsLplPresetName(jms);
				clbFlipH = getClbFlipH(jms);
				clbFlipV = getClbFlipV(jms);

				for (Job jm : jms)
				{
					// Null entries in the list get no listeners here, and unbind skips them too.
					if (jm != null)
					{
						// The fix toggles and their parameters live on JobParts, audio removal and
						// output frame rate on OutputSettings, and the format settings on
						// metaProps, so all three are reached for each job.
						JobParts jps = jm.getJobParts();
						OutputSettings os = jm.getOutputSettings();

						// format
						jm.metaProps.camera.addListener(clsCamera);
						jm.metaProps.outFormat.addListener(clsFormat);
						jm.metaProps.outQuality.addListener(clnQuality);
						jm.metaProps.outWidth.addListener(clnWidth);
						jm.metaProps.outHeight.addListener(clnHeight);
						jm.metaProps.lplPresetName.addListener(clsLplPresetName);

						// fixes
						jps.getColor().enabledProperty().addListener(clbFixColors);
						jps.getSharpen().enabledProperty().addListener(clbFixSharpen);
						jps.getFisheye().enabledProperty().addListener(clbFixFisheye);
						jps.getRotateCrop().enabledProperty().addListener(clbFixRotate);
						jps.getNoise().enabledProperty().addListener(clbFixNoise);
						jps.getShake().enabledProperty().addListener(clbFixShake);
						jps.getTiltShift().enabledProperty().addListener(clbFixTiltShift);
						jps.getSpeed().enabledProperty().addListener(clbFixSpeed);
						jps.getEffect().enabledProperty().addListener(clbFixEffect);
						jps.getFlicker().enabledProperty().addListener(clbFixFlicker);
						jps.getWatermark().enabledProperty().addListener(clbFixWatermark);
						jps.getRotateCrop().angleProperty().addListener(clnRotAngle);
						jps.getSpeed().speedProperty().addListener(clnSpeed);
						jps.getEffect().effectNameProperty().addListener(clsEffectName);
						jps.getRotateCrop().flipVProperty().addListener(clbFlipV);
						jps.getRotateCrop().flipHProperty().addListener(clbFlipH);
						jps.getRotateCrop().angleProperty().addListener(clnRotAngle);
						jps.getEffect().opacityProperty().addListener(clnEffectOpacity);

						os.removeAudioProperty().addListener(clbRemoveAudio);
						os.outFpsProperty().addListener(clnFps);
					}
				}

				// Recorded only after every job is wired; an exception during the loop is logged
				// and leaves previousJms on the older list.
				previousJms = jms;
			}
		} catch (Exception e)
		{
			JavaApplication.log(e);
		}
	}

	/*
	 * FIXES
	 * 
	 */

	private NpPropertyListener getClbFixColors(final ObservableList<Job> dstJms)
	{
		// For example, with jobs A, B and C, turning colour correction on in B calls
		// setEnabled(true) on A, B and C in that order, B included; the cast needs a Boolean, so
		// any other value type throws ClassCastException inside the listener.
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					jm.getJobParts().getColor().setEnabled((Boolean) newVal);
				}
			}
		};
	}

	private NpPropertyListener getClbFixEffect(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					jm.getJobParts().getEffect().setEnabled((Boolean) newVal);
				}
			}
		};
	}

	private NpPropertyListener getClbFixFisheye(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					jm.getJobParts().getFisheye().setEnabled((Boolean) newVal);
				}
			}
		};
	}

	private NpPropertyListener getClbFixFlicker(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					jm.getJobParts().getFlicker().setEnabled((Boolean) newVal);
				}
			}
		};
	}

	private NpPropertyListener getClbFixNoise(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					jm.getJobParts().getNoise().setEnabled((Boolean) newVal);
				}
			}
		};
	}

	private NpPropertyListener getClbFixRotate(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					jm.getJobParts().getRotateCrop().setEnabled((Boolean) newVal);
				}
			}
		};
	}

	private NpPropertyListener getClbFixShake(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					jm.getJobParts().getShake().setEnabled((Boolean) newVal);
				}
			}
		};
	}

	private NpPropertyListener getClbFixSharpen(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					// Unlike the setEnabled-based factories above, this one sets enabledProperty
					// directly with the value as delivered, without a Boolean cast.
					jm.getJobParts().getSharpen().enabledProperty().set(newVal);
				}
			}
		};
	}

	private NpPropertyListener getClbFixSpeed(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				// Only the on/off state is shared here; the speed factor itself is spread by the
				// separate getClnSpeed listener.
				for (Job jm : dstJms)
				{
					jm.getJobParts().getSpeed().enabledProperty().set(newVal);
				}
			}
		};
	}

	private NpPropertyListener getClbFixTiltShift(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					jm.getJobParts().getTiltShift().enabledProperty().set(newVal);
				}
			}
		};
	}

	private NpPropertyListener getClbFixWatermark(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					jm.getJobParts().getWatermark().enabledProperty().set(newVal);
				}
			}
		};
	}

	private NpPropertyListener getClbFlipH(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					// Flips are mirrored one axis at a time: flipping horizontally on one job
					// flips every job horizontally and leaves each job's vertical flip as it was.
					jm.getJobParts().getRotateCrop().flipHProperty().set(newVal);
				}
			}
		};
	}

	private NpPropertyListener getClbFlipV(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					jm.getJobParts().getRotateCrop().flipVProperty().set(newVal);
				}
			}
		};
	}

	private NpPropertyListener getClbRemoveAudio(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					// Audio removal lives on OutputSettings rather than JobParts, and is set
					// through its setter with a Boolean cast.
					jm.getOutputSettings().setRemoveAudio((Boolean) newVal);
				}
			}
		};
	}

	private NpPropertyListener getClnEffectOpacity(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					// Every job gets the same opacity for its effect, whichever effect name it
					// has.
					jm.getJobParts().getEffect().opacityProperty().set(newVal);
				}
			}
		};
	}

	private NpPropertyListener getClnFps(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					// The output frame rate is written to each job's OutputSettings, the same
					// property doBinding attached this listener to.
					jm.getOutputSettings().outFpsProperty().set(newVal);
				}
			}
		};
	}

	private NpPropertyListener getClnQuality(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					// Quality is copied as-is to each job's metaProps, with no per-job check.
					jm.metaProps.outQuality.set(newVal);
				}
			}
		};
	}

	private NpPropertyListener getClnRotAngle(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					// The absolute angle is copied, not an offset: if A is at 90 and B at 0,
					// setting A to 180 puts both at 180.
					jm.getJobParts().getRotateCrop().angleProperty().set(newVal);
				}
			}
		};
	}

	private NpPropertyListener getClnSpeed(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					// As with the angle, the value replaces each job's own speed, so jobs that had
					// different speeds become equal after one edit.
					jm.getJobParts().getSpeed().speedProperty().set(newVal);
				}
			}
		};
	}

	/*
	 * FORMAT
	 * 
	 */

	private NpPropertyListener getClsCam(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					// The String cast means a non-String value throws inside the listener.
					jm.metaProps.camera.set((String) newVal);
				}
			}
		};
	}

	private NpPropertyListener getClsEffectName(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					// Only the effect name is copied; whether the effect is on is spread
					// separately by getClbFixEffect.
					jm.getJobParts().getEffect().effectNameProperty().set((String) newVal);
				}
			}
		};
	}

	private NpPropertyListener getClsFormat(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					// Goes through setOutFormatIfSupported with true rather than setting outFormat
					// directly, so each job's metaProps decides how the value is applied.
					jm.metaProps.setOutFormatIfSupported((String) newVal, true);
				}
			}
		};
	}

	private NpPropertyListener getClnHeight(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				// The flag is shared with getClnWidth. While this loop runs, every width or height
				// change fired by the sets below returns at once. Without it, each set that fires
				// this listener would start another pass over all jobs. If setting a height makes
				// metaProps also change the width, that width change is not spread either.
				if (!isAdjustingWidthHeight)
				{
					isAdjustingWidthHeight = true;

					for (Job jm : dstJms)
					{
						jm.metaProps.outHeight.set(newVal);
					}

					// Cleared after the loop so the next edit is spread again.
					isAdjustingWidthHeight = false;
				}
			}
		};
	}

	private NpPropertyListener getClsLplPresetName(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				for (Job jm : dstJms)
				{
					// The preset name is copied as a String to every job's metaProps.
					jm.metaProps.lplPresetName.set((String) newVal);
				}
			}
		};
	}

	/**
	 * Mirror of getClnHeight(), sharing the same guard flag.
	 */
	private NpPropertyListener getClnWidth(final ObservableList<Job> dstJms)
	{
		return new NpPropertyListener()
		{
			@Override
			public void invoke(NpProperty source, Object newVal)
			{
				if (!isAdjustingWidthHeight)
				{
					isAdjustingWidthHeight = true;

					for (Job jm : dstJms)
					{
						// Same pattern as the height loop; a height change fired from inside this
						// loop is ignored because the flag is already set.
						jm.metaProps.outWidth.set(newVal);
					}

					isAdjustingWidthHeight = false;
				}
			}
		};
	}

	/**
	 * Detaches the instances held in the fields from every non-null job of previousJms. It has to
	 * run before doBinding overwrites the fields, because after that the old instances can no
	 * longer be named for removal.
	 */
	private void unbind()
	{
		try
		{
			// Null until the first binding with more than one job, so there is nothing to detach
			// before then.
			if (previousJms != null)
			{
				for (Job jm : previousJms)
				{
					if (null != jm)
					{
						JobParts jps = jm.getJobParts();
						OutputSettings os = jm.getOutputSettings();

						/* format */
						jm.metaProps.outFormat.removeListener(clsFormat);
						jm.metaProps.outQuality.removeListener(clnQuality);
						jm.metaProps.outWidth.removeListener(clnWidth);
						jm.metaProps.outHeight.removeListener(clnHeight);
						jm.metaProps.lplPresetName.removeListener(clsLplPresetName);
						jm.metaProps.camera.removeListener(clsCamera);

						/* fixes */
						jps.getColor().enabledProperty().removeListener(clbFixColors);
						jps.getSharpen().enabledProperty().removeListener(clbFixSharpen);
						jps.getFisheye().enabledProperty().removeListener(clbFixFisheye);
						jps.getRotateCrop().enabledProperty().removeListener(clbFixRotate);
						jps.getNoise().enabledProperty().removeListener(clbFixNoise);
						jps.getShake().enabledProperty().removeListener(clbFixShake);
						jps.getTiltShift().enabledProperty().removeListener(clbFixTiltShift);
						jps.getSpeed().enabledProperty().removeListener(clbFixSpeed);
						jps.getEffect().enabledProperty().removeListener(clbFixEffect);
						jps.getFlicker().enabledProperty().removeListener(clbFixFlicker);
						jps.getWatermark().enabledProperty().removeListener(clbFixWatermark);
						jps.getRotateCrop().angleProperty().removeListener(clnRotAngle);
						jps.getSpeed().speedProperty().removeListener(clnSpeed);
						jps.getEffect().effectNameProperty().removeListener(clsEffectName);
						jps.getRotateCrop().flipVProperty().removeListener(clbFlipV);
						jps.getRotateCrop().flipHProperty().removeListener(clbFlipH);
						jps.getRotateCrop().angleProperty().removeListener(clnRotAngle);
						jps.getEffect().opacityProperty().removeListener(clnEffectOpacity);

						os.removeAudioProperty().removeListener(clbRemoveAudio);
						os.outFpsProperty().removeListener(clnFps);
					}
				}
			}
		} catch (Exception ex)
		{
			// Errors are logged and not rethrown, so doBinding continues with the new binding.
			JavaApplication.log(ex);
		}
	}

}
