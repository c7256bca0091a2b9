package org.op.video.job;

import java.io.File;
import java.util.List;

import javafx.collections.ObservableList;

/** Stores job settings and the list of open files (implemented by the application). */
public interface IJobPersistor {

	List<File> loadFilesList();

	/** Loads the stored settings into the job; false when none are stored. */
	boolean loadSettings(Job j);

	void saveFilesList(ObservableList<Job> jobs);

	void saveSettings(Job j, boolean isUndoingOrRedoing);

	void waitForFinish();
}
