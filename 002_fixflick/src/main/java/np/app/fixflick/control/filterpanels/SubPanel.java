/*
 * Base for filter panels that keep their JavaFX controls and a Job/JobParts model in step, in both
 * directions. Control events reach the panel through the listeners that initialize attaches with
 * runs.callbackUi, and handleUiChangeEvent and updateModel push control values into the job. Job
 * data-changed and data-reset events run updateUi on the UI thread, which loads job values back
 * into the controls. The isAdjusting flag keeps these two paths from feeding each other. setModel
 * has to be called before any model-to-UI or UI-to-model sync happens, because both paths return
 * early while jobParts is null.
 */
package np.app.fixflick.control.filterpanels;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;

import np.app.fixflick.control.FiltersPanelBase;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;

public abstract class SubPanel {
	/**
	 * Inline style given to the name label while isPanelSelected returns true; otherwise the
	 * label's style is cleared.
	 */
	public static String CSS_SELECTED_LBL = "";

	@FXML
	public Label fxLblFilterName;

	@FXML
	public Label fxLblFilterIcon;

	@FXML
	public TitledPane fxTpRoot;

	/**
	 * Set while updateUi writes job values into controls or updateModel writes controls into the
	 * job; updateModel returns early while it is set, so control events fired during a UI load
	 * never write back.
	 */
	protected boolean isAdjusting = false;

	protected final RunnableWrapper runs = new RunnableWrapper(this);

	protected Job jobModel = null;
	protected JobParts jobParts = null;

	protected FiltersPanelBase parent = null;

	/**
	 * Cleared by unbind; after that handleModelChangeEvent and handleUiChangeEvent return without
	 * doing anything.
	 */
	protected boolean isBound = true;

	/**
	 * Pending flag that merges bursts of model change events into one refresh.
	 */
	private boolean requestHandleModelChange = false;
	private boolean doUpdateModel = true;
	protected boolean doUpdateUi = true;

	/**
	 * setModel assigns the field before calling this, so the field check and the parameter refer
	 * to the same job. One observer serves both data-changed and data-reset events and hands
	 * updateUi to FxTools.runInUiThread.
	 */
	private void addModelListeners(final Job jobModel) {
		if (this.jobModel == null) {
			return;
		}

		Delegs.VoidObserver obsModel = new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				FxTools.runInUiThread(new Runnable() {
					@Override
					public void run() {
						updateUi();
					}
				});
			}
		};

		jobModel.observersDataChanged.add(obsModel);
		jobModel.observersDataReset.add(obsModel);
	}

	protected abstract void enableControls();

	protected abstract void enableFilter();

	public abstract void enableRootFromChk();

	protected abstract Control[] getFilterControls();

	public Job getJobModel() {
		return jobModel;
	}

	public JobParts getJobParts() {
		return jobParts;
	}

	public FiltersPanelBase getParent() {
		return this.parent;
	}

	protected abstract String getTpUiBindId();

	/**
	 * Each call queues a runnable, but only the first one that runs finds the flag set. Three
	 * calls before the FX queue drains therefore refresh once: updateUi, enableControls, then
	 * handleUiChangeEvent, which writes the refreshed state back unless model updates are off.
	 */
	public void handleModelChangeEvent() {
		if (!this.isBound) {
			return;
		}
		this.requestHandleModelChange = true;
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (requestHandleModelChange) {
					requestHandleModelChange = false;
					updateUi();
					enableControls();
					handleUiChangeEvent();
				}
			}
		});
	}

	/**
	 * Reacts to a control change by refreshing enabled states and then writing into the job; it
	 * does nothing after unbind or when setDoUpdate turned model updates off.
	 */
	public void handleUiChangeEvent() {
		if (!this.isBound) {
			return;
		}
		if (!this.doUpdateModel) {
			return;
		}
		enableControls();
		updateModel();
	}

	protected abstract void initControls();

	@FXML
	public void initialize() {
		initControls();
		initUiBinding();
		initListeners();
	}

	protected void initListeners() {
		Control[] filterControls = getFilterControls();
		StandardEventsListener.initStandardEvents(filterControls, runs.callbackUi);
	}

	private void initUiBinding() {
		ValueRestore.bind(this.fxTpRoot, getTpUiBindId());
	}

	protected abstract boolean isPanelSelected();

	/**
	 * With updatemodel false, UI events no longer reach the job. With updateui false, updateUi
	 * skips loading from the job but still refreshes enabled state and selection style.
	 */
	public void setDoUpdate(boolean updatemodel, boolean updateui) {
		this.doUpdateModel = updatemodel;
		this.doUpdateUi = updateui;
	}

	private void setIsAdjusting(final boolean adj) {
		this.isAdjusting = adj;
	}

	public void setModel(Job jobModel, JobParts jps) {
		this.jobModel = jobModel;
		this.jobParts = jps;
		addModelListeners(jobModel);
	}

	public void setParent(FiltersPanelBase fpb) {
		this.parent = fpb;
	}

	protected abstract void setRootCheckBox();

	protected void setSelectedStyle() {
		boolean selected = isPanelSelected();
		if (this.fxLblFilterName != null) {
			if (selected) {
				this.fxLblFilterName.setStyle(CSS_SELECTED_LBL);
			} else {
				this.fxLblFilterName.setStyle("");
			}
		}

		if (this.fxLblFilterIcon != null) {
			// The icon style text is edited in place: "norm" and "hover" are swapped according to
			// selection.
			String style = this.fxLblFilterIcon.getStyle();
			if (style != null) {
				if (selected) {
					style = style.replace("norm", "hover");
				} else {
					style = style.replace("hover", "norm");
				}

				// check if use hd icons
				JavaFxApplication fxapp = (JavaFxApplication) JavaApplication.getApp();
				// On such screens "/img/" becomes "/imghd/" and ".png" gets an "_hd" suffix once.
				// For example "/img/a_norm.png" selected becomes "/imghd/a_hover_hd.png", and a
				// later deselect gives "/imghd/a_norm_hd.png". The indexOf check stops a second
				// "_hd" from being added.
				if (fxapp.isScreenResHdOrSmaller()) {
					style = style.replace("/img/", "/imghd/");
					if (style.indexOf("_hd.png") < 0) {
						style = style.replace(".png", "_hd.png");
					}
				}

				this.fxLblFilterIcon.setStyle(style);
			}

		}
	}

	public void unbind() {
		this.isBound = false;
	}

	protected abstract void updateEditorPreview();

	protected abstract void updateJobFromUi();

	/**
	 * Runs only with JobParts present, model updates on, and no update in progress. The finally
	 * block resets the flag, so an exception in a subclass hook cannot leave the panel ignoring
	 * events.
	 */
	protected void updateModel() {
		if (this.isAdjusting) {
			return;
		}
		if ((this.jobParts == null) || !this.doUpdateModel) {
			return;
		}
		try {
			setIsAdjusting(true);
			enableFilter();
			updateJobFromUi();
		} finally {
			setIsAdjusting(false);
		}
	}

	/**
	 * Job values are loaded with isAdjusting set. enableControls and setSelectedStyle run even
	 * when there is no model or UI updates are off.
	 */
	public void updateUi() {
		if ((this.jobParts != null) && this.doUpdateUi) {
			try {
				setIsAdjusting(true);
				setRootCheckBox();
				updateUiFromJob();
				updateEditorPreview();
			} finally {
				setIsAdjusting(false);
			}
		}

		enableControls();
		setSelectedStyle();
	}

	protected abstract void updateUiFromJob();
}
