/*
 * Debounces job-settings saves. saveSettings queues a SaveTask, and one background loop started by
 * the constructor runs doSave every 100 ms. doSave writes each task that has waited at least 100
 * ms through JobWriter and then pushes an undo step, unless the save came from undo or redo.
 * Saving the same job again replaces its queued task, so edits made within 100 ms of each other
 * collapse into one write. The class also stores and reloads the list of open files under
 * misc-data id 12300. waitForFinish drains the queue and then stops the loop.
 */
package np.app.fixflick.db;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.collections.ObservableList;

import np.app.fixflick.model.JobUndoRedo;

import org.op.tools.app.IApplicationClosePreventor;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.IJobPersistor;
import org.op.video.job.Job;
import org.op.video.job.SavedJobData;

public class JobPersistor implements IJobPersistor, IApplicationClosePreventor {

	private static final int FILESLISTOPTID = 12300;
	private static final int WAITSAVEMS = 100;

	private class SaveTask {
		public final Job job;
		public final long timeAdded;
		public final boolean isUndoingOrRedoing; // don't push an undo step in this case

		public SaveTask(Job j, boolean isUndoingOrRedoing) {
			job = j;
			timeAdded = System.currentTimeMillis();
			this.isUndoingOrRedoing = isUndoingOrRedoing;
		}

		/**
		 * Equality ignores timeAdded, so the remove in saveSettings finds the earlier task for the
		 * same job and flag. hashCode uses only the job, which is consistent with equals.
		 */
		@Override
		public boolean equals(Object obj) {
			SaveTask sobj = (SaveTask) obj;
			return job.equals(sobj.job) && isUndoingOrRedoing == sobj.isUndoingOrRedoing;
		}

		@Override
		public int hashCode() {
			return job.hashCode();
		}

	}

	public static JobPersistor getInstance() {
		return theInstance;
	}

	private static JobPersistor theInstance = new JobPersistor();

	/**
	 * The copy-on-write list lets saveSettings add and remove tasks from other threads while
	 * doSave iterates over a snapshot.
	 */
	private final CopyOnWriteArrayList<SaveTask> tasks = new CopyOnWriteArrayList<SaveTask>();
	Object lock = new Object();
	private volatile boolean running = true;
	private boolean isLoadingFilesList = false;
	private boolean isSaveFilesList = true;

	private JobPersistor() {
		startThread();
	}

	private void doSave() {
		synchronized (lock) {

			long now = System.currentTimeMillis();

			// The loop walks a snapshot, so removing inside it is allowed, and tasks added
			// meanwhile wait for the next pass. For example, a task queued at t=0 is skipped on a
			// pass at t=40 and written on the first pass at t≥100.
			for (SaveTask st : tasks) {
				if (now - st.timeAdded >= WAITSAVEMS) {
					tasks.remove(st);
					new JobWriter().writeSettings(st.job);
					// The undo step is built after the write, from the last two entries of the
					// job's saved data.
					if (!st.isUndoingOrRedoing) pushUndoStep(st.job);
				}
			}
		}
	}

	private String[] getJobFiles(ObservableList<Job> jobs) {
		String[] filesArr = new String[jobs.size()];
		for (int i = 0; i < filesArr.length; i++) {
			filesArr[i] = jobs.get(i).getInputFile().getReadFileName();
		}
		return filesArr;
	}

	@Override
	public List<File> loadFilesList() {
		List<File> files = new ArrayList<File>();

		try {
			// While this flag is set, any saveFilesList call is ignored, so the stored list is not
			// overwritten during the load.
			isLoadingFilesList = true;
			String[] filesArr = MiscDataStore.getInstance().getOptionAsArray(FILESLISTOPTID);

			if (null != filesArr) {
				for (String file : filesArr) {
					File fil = new File(file);
					// Files that no longer exist on disk are dropped from the result.
					if (fil.exists()) files.add(fil);
				}
			}

		} finally {
			isLoadingFilesList = false;
		}

		return files;
	}

	@Override
	public boolean loadSettings(Job j) {
		return new JobReader().readSettings(j);
	}

	private void pushUndoStep(Job job) {
		SavedJobData dataBefore = null;
		SavedJobData dataAfter = null;
		int size = job.getSavedData().size();

		// With one saved entry, before stays null and after is that entry; with none, both stay
		// null. isDataDifferent then decides whether the step is pushed.
		if (size > 1) {
			dataBefore = job.getSavedData().get(size - 2);
		}

		if (size > 0) {
			dataAfter = job.getSavedData().get(size - 1);
		}

		JobUndoRedo jur = new JobUndoRedo(job, dataBefore, dataAfter);
		if (jur.isDataDifferent()) JavaApplication.getApp().getUndoRedo().push(jur);
	}

	@Override
	public void saveFilesList(ObservableList<Job> jobs) {
		if (!isLoadingFilesList && isSaveFilesList) {
			String[] jobFiles = getJobFiles(jobs);
			MiscDataStore.getInstance().setOption(FILESLISTOPTID, jobFiles);
		}
	}

	@Override
	public void saveSettings(Job j, boolean isUndoingOrRedoing) {
		// Removing and then appending moves the job's task to the end with a fresh timestamp,
		// which restarts its 100 ms wait.
		SaveTask st = new SaveTask(j, isUndoingOrRedoing);
		tasks.remove(st);
		tasks.add(st);
	}

	public void setSaveFilesList(boolean isSaveFilesList) {
		this.isSaveFilesList = isSaveFilesList;
	}

	private void startThread() {
		NpThreadPool.getInstance().getExecutor(getClass().getName(), 1).execute(new Runnable() {

			@Override
			public void run() {
				while (running) {
					doSave();
					ThreadTools.sleep(WAITSAVEMS);
				}
			}
		});

	}

	@Override
	public void waitForFinish() {
		if (running) {
			// This waits at most 400 ms, in 100 ms steps, for the loop to empty the queue;
			// anything still queued after that is discarded unsaved. Clearing running then ends
			// the background loop after its current pass.
			int maxwait = WAITSAVEMS * 4;
			int step = WAITSAVEMS;

			int wait = 0;
			while (tasks.size() > 0 && wait < maxwait) {
				ThreadTools.sleep(step);
				wait += step;
			}

			if (tasks.size() > 0) {
				tasks.clear();
			}

			running = false;
		}
	}

}
