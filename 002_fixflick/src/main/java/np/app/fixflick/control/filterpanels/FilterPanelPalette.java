/*
 * Builds a grid for remapping each color of the job's color-map palette. Row 0 holds two headers,
 * and each palette color gets its own row with a locked swatch of the original color in column 1
 * and an editable picker in column 2. Setting a model rebuilds the whole grid. Any picker change
 * builds a complete new ColorMap from every picker and stores it in the job part. A separate
 * button opens a popup that follows the mouse and stores the clicked background pixel in the same
 * part.
 */
package np.app.fixflick.control.filterpanels;

import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.ColorPickPopup;
import np.app.fixflick.control.IColorPickerPopupCallback;

import org.op.opencv.palette.ColorMap;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColorMap;
import org.op.video.job.jobparts.JobParts;

public class FilterPanelPalette extends FilterPanelBase {
	@FXML
	public VBox fxVbRoot;

	/**
	 * Maps each original palette color to its editable picker, and both sync methods read only
	 * this map. If the palette holds a color twice, the later picker replaces the earlier one
	 * here.
	 */
	private final HashMap<Color, ColorPicker> mapPaletteReplacePickers = new HashMap<>();
	private GridPane grid = null;

	private void addToGrid(Node n, int r, int c) {
		grid.getChildren().add(n);
		GridPane.setRowIndex(n, r);
		GridPane.setColumnIndex(n, c);
	}

	@Override
	protected void enableSubControls() {
		// do nothing
	}

	private void fillGrid() {
		// Children, map and constraints are all cleared first, so a new model does not leave rows
		// from the previous palette behind.
		grid.getChildren().clear();
		mapPaletteReplacePickers.clear();
		fillGridRowColConstraints();
		fillGridContent();
	}

	private void fillGridContent() {
		addToGrid(new Label(JavaApplication.getLabel("incol")), 0, 1);
		addToGrid(new Label(JavaApplication.getLabel("outcol")), 0, 2);
		JobPartColorMap jpcm = getJobPart();
		if (null != jpcm.getMatPalette() && null != jpcm.getMatPalette().getPalette()) {
			for (int i = 0; i < jpcm.getMatPalette().getPalette().size(); i++) {
				final Color palcolor = jpcm.getMatPalette().getPalette().get(i);
				// Row 0 is the header, so palette entry i goes to row i + 1; the third color (i =
				// 2) lands in row 3.
				final int index = i + 1;
				final ColorPicker picker = initColorPickerMap(palcolor, index, false, false, null);
				mapPaletteReplacePickers.put(palcolor, picker);
			}
		}
	}

	private void fillGridRowColConstraints() {
		final ObservableList<ColumnConstraints> cc = grid.getColumnConstraints();
		cc.clear();
		cc.add(new ColumnConstraints());
		cc.add(new ColumnConstraints());
		cc.add(new ColumnConstraints());

		final ObservableList<RowConstraints> rc = grid.getRowConstraints();
		rc.clear();
		rc.add(new RowConstraints());
		rc.add(new RowConstraints());

		JobPartColorMap jpcm = getJobPart();
		if (null != jpcm.getMatPalette() && null != jpcm.getMatPalette().getPalette()) {
			// Two base rows plus one per palette color, so a three-color palette yields five row
			// constraints.
			for (int i = 0; i < jpcm.getMatPalette().getPalette().size(); i++) {
				rc.add(new RowConstraints());
			}
		}
	}

	@FXML
	public void fxHandleBtnBgPicker() {
		if (parent != null) {
			parent.closeOpenPops();
		}
		FxRootControl fxrc;
		try {
			fxrc = FxTools.load(AppFace.get().getFxml("ColorPickPopup"));
			ColorPickPopup wbp = (ColorPickPopup) fxrc.controller;
			wbp.setImageDataProvider(parent.getEditor().getPlayer());
			wbp.setCallback(new IColorPickerPopupCallback() {
				@Override
				public void handleColorPicked(Color c, int x, int y) {
					// Stores the clicked pixel's coordinates as the background reference in the
					// color-map part.
					getJobPart().setBgPixelCoord(x, y);
				}
			});

			PopOverCreator poc = new PopOverCreator();
			FxApp.getApp().setCursor(Cursor.HAND);
			poc.createPopOverFollowingMouse((RootScene) FxApp.getApp().getMainStage().getScene(),
					fxrc.root, wbp, new Runnable() {
						@Override
						public void run() {
							// The Runnable handed to the popover creator undoes the setup. It
							// restores the cursor set to HAND above and detaches the player as
							// image source. It then refreshes this panel and the editor's current
							// frame.
							FxApp.getApp().setCursor(Cursor.DEFAULT);
							wbp.unsetImageDataProvider();
							PopOverCreator.closeAllPops();
							updateUiFromJob();
							parent.getEditor().updateFilterCacheAndShowCurrentFrame();
						}
					});
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
		return jm.getJobParts().getColorMap().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[0];
	}

	@Override
	protected JobPartColorMap getJobPart() {
		return jobModel.getJobParts().getColorMap();
	}

	@Override
	protected String getTpUiBindId() {
		return "filterpanel.fxtppalette";
	}

	private ColorPicker initColorPickerMap(final Color color, final int row, boolean enableTransparent,
			boolean isBackgroundPicker, final Control eyeDropButton) {
		final ColorPicker cpMap = FxTools.createColorPicker(null, true);

		cpMap.setValue(color);
		cpMap.setUserData(color);// save original color here
		ColorMap colmap = getJobPart().getColorMap();

		// With no map, or no mapping for this color, the picker keeps showing the original color.
		if (colmap != null) {
			Color mapped = colmap.getMappedColor(color);
			if (mapped != null) {
				cpMap.setValue(mapped);
			}
		}

		// The listener is attached after the initial value is set, so building the grid does not
		// itself write a map into the job.
		cpMap.valueProperty().addListener(new ChangeListener<Color>() {
			@Override
			public void changed(ObservableValue<? extends Color> observable, Color oldValue, Color newValue) {
				updateJobFromUi();
				PopOverCreator.closeAllPops();
			}
		});
		addToGrid(cpMap, row, 2);
		
		// A disabled picker receives no clicks, so it is wrapped in an HBox that picks on its
		// bounds and handles the click instead.
		ColorPicker cpOrigDisabled = FxTools.createColorPicker();
		ValueRestore.bindCustomColors(cpOrigDisabled, true);
		cpOrigDisabled.setValue(color);
		cpOrigDisabled.getStyleClass().add("pseudocolorpick");
		cpOrigDisabled.setDisable(true);
		HBox hbDisabledCp = new HBox();
		hbDisabledCp.setAlignment(Pos.CENTER_LEFT);
		hbDisabledCp.getChildren().add(cpOrigDisabled);
		hbDisabledCp.pickOnBoundsProperty().set(true);
		hbDisabledCp.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				// Resets the mapping picker to the original color; the picker's listener then
				// writes the updated map to the job.
				cpMap.setValue(cpOrigDisabled.getValue());
			}
		});
		addToGrid(hbDisabledCp, row, 1);
		return cpMap;
	}

	@Override
	protected void initControls() {
	}

	public void initGrid() {
		grid = new GridPane();
		grid.setVgap(5);
		grid.setHgap(5);
		fillGrid();
		fxVbRoot.getChildren().clear();
		fxVbRoot.getChildren().add(grid);
	}

	@Override
	public void setModel(Job jobModel, JobParts jps) {
		super.setModel(jobModel, jps);
		// Rebuilt after super.setModel, because fillGrid reads the palette of the new model
		// through getJobPart.
		initGrid();
	}

	@Override
	protected void updateJobFromUi() {
		JobPartColorMap jpcm = getJobPart();

		// A fresh map is built on each call, so a mapping for any color without a picker is
		// dropped from the job.
		final ColorMap cm = new ColorMap();
		for (Color col : mapPaletteReplacePickers.keySet()) {
			if (col != null) {
				cm.put(col, mapPaletteReplacePickers.get(col).getValue());
			}
		}
		jpcm.setColorMap(cm);
	}

	@Override
	protected void updateUiFromJob() {
		// Calls from other threads return without touching the pickers, since JavaFX controls may
		// only be changed on the FX application thread.
		if (!Platform.isFxApplicationThread()) {
			return;
		}
		final JobPartColorMap jpcm = getJobPart();

		final ColorMap cm = jpcm.getColorMap();
		if (cm != null) {
			for (Color c : mapPaletteReplacePickers.keySet()) {
				ColorPicker cpmap = mapPaletteReplacePickers.get(c);
				Color mapped = null;
				if(c != null) {
					mapped = cm.getMappedColor(c);
				}
				// This fires the picker listener, which writes a new map into the job. The loop
				// keeps reading the map captured above. An unmapped color shows itself.
				if (mapped == null) {
					mapped = c;
				}
				cpmap.setValue(mapped);
			}
		}
	}

}
