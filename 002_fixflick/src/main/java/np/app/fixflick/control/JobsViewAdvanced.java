/*
 * Adds a side editor and two preset lists to the job list. When the selection changes while the
 * view is showing, the editor pane is replaced with a photo or video editor for the first selected
 * job. While the view is hidden, the request is remembered and carried out by setShowing. Presets
 * are read together, sorted and split by isFromLpl into two observable lists behind two list
 * views, and every save or import reads them again. initialize removes the preset panes whose app
 * feature is off.
 */
package np.app.fixflick.control;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import np.app.fixflick.FxApp;
import np.app.fixflick.db.PresetReader;
import np.app.fixflick.db.PresetWriter;
import np.app.fixflick.tools.PresetExportImport;
import np.app.fixflick.view.ListCellJobsViewAdvanced;
import np.app.fixflick.view.PresetListCell;

import org.op.tools.app.AppFace;
import org.op.tools.app.IAppFeatures;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.FxAnimations;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.dialogs.InputDialogOkHandler;
import org.op.video.job.Job;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.presets.Preset;

public class JobsViewAdvanced extends JobsView {
	/**
	 * Loaded once when the class is initialised; they are the collapse button's graphics for the
	 * collapsed and the expanded side panel.
	 */
	public static Image IMG_COLLAPSE_LEFT = new Image(AppFace.get().getImageResource("icon-tutprev.png").toExternalForm());
	public static Image IMG_COLLAPSE_RIGHT = new Image(AppFace.get().getImageResource("icon-tutnext.png").toExternalForm());

	@FXML
	public ListView<Preset> fxLstPresets;

	@FXML
	public ListView<Preset> fxLstPresetsLqd;
	private final ObservableList<Preset> presets = FXCollections.observableArrayList();
	private final ObservableList<Preset> presetsLqd = FXCollections.observableArrayList();

	@FXML
	public Button fxBtnCollapse;
	@FXML
	public HBox fxHbox;
	@FXML
	public ScrollPane fxSpLeftSide;
	@FXML
	public VBox fxVbLeftSide;

	/**
	 * The editor shown in fxHbox; closeEditor stops it, disposes it and sets this back to null.
	 */
	private IEditor openEditor = null;

	/**
	 * The first selected job whose editor was last opened; showEditor compares against it so the
	 * same job does not rebuild the editor.
	 */
	Job currentlySelected = null;

	/**
	 * Set when the selection changes while the view is hidden, so the next setShowing(true) opens
	 * the editor once.
	 */
	private boolean showEditorWhenShowing = false;

	@FXML
	public TitledPane fxTpFiles;
	@FXML
	public TitledPane fxTpPresets;
	@FXML
	public TitledPane fxTpPresetsLqd;

	private boolean collapsed = false;

	public JobsViewAdvanced() {
		super();
	}

	protected void closeEditor() {
		if (openEditor != null) {
			openEditor.stop();
			openEditor.dispose();
			openEditor = null;
		}
		fxHbox.getChildren().clear();
	}

	@FXML
	public void fxHandleBtnAddPreset() {
		try {
			if (openEditor.getFiltersPanel() != null) {
				final String q = JavaApplication.getLabel("csavepresetname");
				FxDialogs.input(JavaApplication.getLabel("csavepreset"), q,
						new InputDialogOkHandler() {
							public void handleOkResponse(HashMap<String, String> responses) {
								final String response = responses.get(q);
								// An empty or cancelled name saves nothing.
								if (response != null && response.length() > 0) {
									// first ask choice of settings to save
									FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("FiltersCopy"));
									final FiltersCopy s = (FiltersCopy) fxrc.controller;
									// false puts FiltersCopy in choice mode, where it only records
									// which settings to keep; a null choice below means the user
									// cancelled.
									s.setDoCopy(false); // choice mode
									s.show(fxrc, JavaApplication.getLabel("copy"), true, new Runnable() {
										public void run() {
											final SettingsCopyChoice scc = s.getMadeChoice();
											if (scc == null) {
												return; // no choice made, cancel

											}
											// The preset takes the job from the open editor's
											// filters panel together with the chosen
											// SettingsCopyChoice, and it is written before both
											// lists are read again.
											Preset p = new Preset(response, "", getOpenEditor().getFiltersPanel()
													.getJob(), scc);
											// save preset
											new PresetWriter().writeSettings(p);
											loadPresetList();
										}
									});
								}
							}
						}, 75);
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}

	}

	@FXML
	public void fxHandleBtnCollapse() {
		this.collapsed = !collapsed;
		// When expanded, the side panel animates to width 282 and full opacity; when collapsed, to
		// width 0 and opacity 0.
		double w = 282;
		double o = 1;
		if (collapsed) {
			w = 0;
			o = 0;
			// A button with a graphic gets the matching arrow image; otherwise its id changes so
			// stylesheet rules can supply the look.
			if (fxBtnCollapse.getGraphic() != null) {
				FxTools.setButtonImage(fxBtnCollapse, IMG_COLLAPSE_RIGHT);
			} else {
				fxBtnCollapse.setId("btncollapseadvlist_right");
			}
		} else {
			if (fxBtnCollapse.getGraphic() != null) {
				FxTools.setButtonImage(fxBtnCollapse, IMG_COLLAPSE_LEFT);
			} else {
				fxBtnCollapse.setId("btncollapseadvlist_left");
			}
		}
		FxAnimations.animatePrefWidthAndOpacity(fxSpLeftSide, w, o);
	}

	@FXML
	public void fxHandleBtnExportAll() {
		PresetExportImport pei = new PresetExportImport();
		// Only the user presets are exported, not those in presetsLqd.
		pei.exportPresets(presets);
	}

	@FXML
	public void fxHandleBtnImport() {
		PresetExportImport pei = new PresetExportImport();
		// The current presets are passed in, and each returned preset is written to storage.
		// loadPresetList then rebuilds both lists from PresetReader, which replaces the addAll
		// made just before it.
		List<Preset> imported = pei.importPresetsFromFile(presets);
		PresetWriter w = new PresetWriter();
		for (Preset p : imported) {
			w.writeSettings(p);
		}
		presets.addAll(imported);
		loadPresetList();
	}

	@FXML
	public void fxHandleBtnPresetsLqdBrowse() {
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("LplPreviewDialog"));
		LplPreviewDialog sp = (LplPreviewDialog) fxrc.controller;
		// The dialog receives the open editor, the second preset list and this view, and it opens
		// with no completion callback.
		sp.setData(openEditor, null, presetsLqd, this);
		sp.show(fxrc, JavaApplication.getLabel("presetslqd"), false, null);
	}

	@Override
	protected Collection<ListWidgetJobsView> getAllWidgets() {
		return ListCellJobsViewAdvanced.getAllWidgets();
	}

	@Override
	protected ListCell<Job> getListCellFactory() {
		return new ListCellJobsViewAdvanced(this);
	}

	@Override
	protected SelectionMode getListSelectionMode() {
		return SelectionMode.MULTIPLE;
	}

	public IEditor getOpenEditor() {
		return openEditor;
	}

	@Override
	protected ListWidgetJobsView getWidget(Job jm) {
		return ListCellJobsViewAdvanced.getWidget(jm);
	}

	@Override
	protected synchronized void handleListSelectionChanged() {
		super.handleListSelectionChanged();
		if (isShowing) {
			linkNavigator();
			showEditor();
		} else {
			showEditorWhenShowing = true;
		}
	}

	@Override
	@FXML
	public void initialize() {
		super.initialize();
		setPresetList();
		initTitledPanesExpandedStateRestore();
		// Each preset pane is removed from the layout when its feature is missing from the app's
		// features.
		IAppFeatures feat = FxApp.getApp().getFace().getFeatures();
		boolean hasLpl = feat.hasFeature("lpl");
		if (!hasLpl) {
			FxTools.removeControlFromParent(fxTpPresetsLqd);
		}
		boolean hasPresets = feat.hasFeature("userpresets");
		if (!hasPresets) {
			FxTools.removeControlFromParent(fxTpPresets);
		}
		try {
			// The files pane becomes non-collapsible when it is its parent's only child, for
			// instance after both preset panes were removed. Any failure, such as a missing
			// parent, leaves it unchanged.
			if (fxTpFiles.getParent().getChildrenUnmodifiable().size() == 1) {
				// make files pane non collapsible if it is the only one
				fxTpFiles.setCollapsible(false);
			}
		} catch (Exception e) {
		}
	}


	private void initTitledPanesExpandedStateRestore() {
		ValueRestore.bind(fxTpPresets, "JobsAdvancedPanel.fxTpPresets");
		ValueRestore.bind(fxTpPresetsLqd, "JobsAdvancedPanel.fxTpPresetsLqd");
	}

	@Override
	public boolean isShowing() {
		return isShowing;
	}

	public void linkNavigator() {
		try {
			Job selected = fxListJobs.getSelectionModel().getSelectedItem();
			ListWidgetJobsViewAdvanced widget = ((ListWidgetJobsViewAdvanced) getWidget(selected));
		} catch (Exception e) {
		}
	}

	void loadPresetList() {
		List<Preset> plist = new PresetReader().readPresets();
		// Sorted before splitting, so each list keeps its presets in the same relative order as
		// the sorted whole.
		Preset.sort(plist);
		presets.clear();
		presetsLqd.clear();
		for (Preset p : plist) {
			if (!p.isFromLpl()) {
				presets.add(p);
			} else {
				presetsLqd.add(p);
			}
		}
	}

	protected void openEditor(Job selected) {
		Pane root = null;
		// Image inputs open PhotoEditor and everything else opens VideoEditor; after this, both
		// are used only through IEditor.
		if (selected.getInputFile().isImage()) {
			FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("PhotoEditor"));
			PhotoEditor pe = (PhotoEditor) fxrc.controller;
			openEditor = pe;
			root = (Pane) fxrc.root;
		} else {
			FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("VideoEditor"));
			VideoEditor ve = (VideoEditor) fxrc.controller;
			openEditor = ve;
			root = (Pane) fxrc.root;
		}

		openEditor.setJobsView(this);
		// If setJob returns false, the editor is disposed and the selection cleared, which runs
		// selection handling again with nothing selected. If it returns true, the editor root is
		// stretched to fill fxHbox in place of any previous child.
		if (openEditor.setJob(selected)) {
			root.setMaxHeight(Double.MAX_VALUE);
			root.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(root, Priority.ALWAYS);
			fxHbox.getChildren().clear();
			fxHbox.getChildren().add(root);
		} else {
			openEditor.dispose();
			fxListJobs.getSelectionModel().clearSelection();
		}
	}

	@Override
	public void removeJob(Job jm) {
		super.removeJob(jm);
		fxListJobs.getSelectionModel().select(-1);
		// After the base removal, this picks index 0 again when the selection ends up empty.
		selectFirst();
	}

	public void setEditor(IEditor editor) {
		this.openEditor = editor;
	}

	private void setPresetList() {
		// Each list view is set up only when its field was injected. Both get a new PresetListCell
		// for each cell and single selection, and the presets are read once both are bound.
		if (null != fxLstPresets) {
			fxLstPresets.setCellFactory(new Callback<ListView<Preset>, ListCell<Preset>>() {
				public ListCell<Preset> call(ListView<Preset> param) {
					return new PresetListCell(JobsViewAdvanced.this);
				}
			});
			fxLstPresets.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
			fxLstPresets.setItems(presets);
		}

		if (null != fxLstPresetsLqd) {
			fxLstPresetsLqd.setCellFactory(new Callback<ListView<Preset>, ListCell<Preset>>() {
				public ListCell<Preset> call(ListView<Preset> param) {
					return new PresetListCell(JobsViewAdvanced.this);
				}
			});
			fxLstPresetsLqd.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
			fxLstPresetsLqd.setItems(presetsLqd);
		}
		loadPresetList();
	}

	@Override
	public void setShowing(boolean show) {
		super.setShowing(show);
		if (isShowing) {
			scrollListToSelectedItem();
			// Uses up a selection change that happened while the view was hidden, opening the
			// editor for it once.
			if (showEditorWhenShowing) {
				showEditorWhenShowing = false;
				linkNavigator();
				showEditor();
			}
		}
	}

	private void showEditor() {
		FxTools.runWithWaitCursor(new Runnable() {
			public void run() {
				// Inside the selection listener only the selected items are current yet.
				List<Job> sels = fxListJobs.getSelectionModel().getSelectedItems();
				// With nothing selected, selected is null: the old editor closes and no new one
				// opens. Switching from job A to job B closes A's editor before B's opens, while
				// adding a job behind A to the selection keeps A's editor.
				Job selected = sels.isEmpty() ? null : sels.get(0);
				if (selected != currentlySelected) {
					currentlySelected = selected;
					closeEditor();
					if (currentlySelected != null) {
						openEditor(currentlySelected);
					}
				}
			}
		});
	}
}
