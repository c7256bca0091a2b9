/*
 * Links the first cut section of each video job in a selection of several jobs, so trimming one
 * trims the others. A start change moves every other start to the same time in seconds. An end
 * change keeps the same number of seconds before the end of each video. doBinding detaches the old
 * listeners, then attaches a start and an end listener to each linked section and records them in
 * the lists that unbind walks. updatingCsm marks the section being written, so that section's own
 * listener ignores the echo.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

import org.op.tools.app.JavaApplication;
import org.op.tools.numbers.MathTools;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.CutSection;
import org.op.video.job.Job;

public class JobsPaneSectionsBinder
{
	List<CutSection> linkedCsms = new ArrayList<CutSection>();
	List<NpPropertyListener> createdClns = new ArrayList<NpPropertyListener>();

	// section currently being updated by this binder; its own change events are ignored
	private CutSection updatingCsm = null;

	public void doBinding(final ObservableList<Job> jms)
	{
		try
		{
			unbind();

			linkedCsms.clear();
			createdClns.clear();

			if (jms.size() > 1)
			{
				for (Job jm : jms)
				{
					// Images are skipped, and only section 0 of each job is linked.
					if (jm != null && !jm.getInputFile().isImage())
					{
						/*
						 * add listeners and remember it
						 */
						final CutSection csm = jm.getCutSections().get(0);

						NpPropertyListener clnEnd = new NpPropertyListener()
						{
							@Override
							public void invoke(NpProperty source, Object newVal)
							{
								handleEndChanged(csm, (Integer) newVal);
							}
						};

						csm.endFrameProperty().addListener(clnEnd);
						createdClns.add(clnEnd);

						NpPropertyListener clnStart = new NpPropertyListener()
						{
							@Override
							public void invoke(NpProperty source, Object newVal)
							{
								handleStartChanged(csm, (Integer) newVal);
							}
						};

						csm.startFrameProperty().addListener(clnStart);
						createdClns.add(clnStart);

						linkedCsms.add(csm);
					}
				}
			}
		} catch (Exception e)
		{
			JavaApplication.log(e);
		}
	}

	// keeps the same distance from the end of the video in every linked section
	private void handleEndChanged(CutSection source, int newValue)
	{
		try
		{
			// Returns when this section's end was set by the loop below, so the change does not
			// spread back.
			if (source == updatingCsm)
			{
				return;
			}

			Job job = source.getJob();
			// For example, a source at 25 fps with end frame 250 and a duration of 12000 ms gives
			// posT 10 s and deltaT 2 s. A 20 s clip at 30 fps then gets sec 18 and csend 540,
			// clamped between its start frame and its frame count.
			double posT = newValue / job.getFps();
			double duration = job.getVideoInfo().getDuration() / 1000.0;
			double deltaT = duration - posT;

			for (CutSection cs : linkedCsms)
			{
				if (cs != null && cs != source)
				{
					Job csj = cs.getJob();
					double sec = csj.getVideoInfo().getDuration() / 1000.0 - deltaT;
					int csend = (int) (sec * csj.getFps());

					csend = MathTools.clamp(csend, cs.startFrameProperty().get(), csj.getFramesCount(false));

					updatingCsm = cs;

					cs.endFrameProperty().set(csend);

					updatingCsm = null;
				}
			}
		} catch (Exception e)
		{

		}
	}

	// keeps the same start time in every linked section
	private void handleStartChanged(CutSection source, int newValue)
	{
		try
		{
			if (source == updatingCsm)
			{
				return;
			}

			double sec = newValue / source.getJob().getFps();

			for (CutSection cs : linkedCsms)
			{
				if (cs != null && cs != source)
				{
					// For example, frame 90 at 30 fps is 3 s, so a 25 fps job gets start 75,
					// clamped to between 0 and its end frame.
					int csstart = (int) (sec * cs.getJob().getFps());

					csstart = MathTools.clamp(csstart, 0, cs.endFrameProperty().get());

					updatingCsm = cs;

					cs.startFrameProperty().set(csstart);

					updatingCsm = null;
				}
			}
		} catch (Exception e)
		{

		}
	}

	private void unbind()
	{
		try
		{
			for (CutSection csm : linkedCsms)
			{
				if (null != csm)
				{
					// The lists do not record which listener belongs to which section, so every
					// created listener is removed from both properties of every linked section.
					for (NpPropertyListener cln : createdClns)
					{
						csm.endFrameProperty().removeListener(cln);
						csm.startFrameProperty().removeListener(cln);
					}
				}
			}
		} catch (Exception ex)
		{
			JavaApplication.log(ex);
		}
	}
}
