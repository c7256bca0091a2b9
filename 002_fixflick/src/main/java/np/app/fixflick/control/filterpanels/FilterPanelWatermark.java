/*
 * Edits the watermark job part: opacity and size sliders, a choice box of stored watermark images,
 * and nine toggles that place the mark on a 3x3 grid. initWmList fills the choice box from the
 * stored-image library and builds two maps between choice-box index and stored image id;
 * setWatermarkIdToModel and setWatermarkIdToUi each use one of them. Browsing adds the chosen file
 * to the library, rebuilds the list and selects the last entry. A toggle click writes the UI to
 * the job and at once reads it back.
 */
package np.app.fixflick.control.filterpanels;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.control.FiltersPanelBase;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.filter.FormattedText;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartWatermark;
import org.op.video.job.jobparts.JobParts;
import org.op.video.storedimages.StoredImage;
import org.op.video.storedimages.StoredImageLibrary;

public class FilterPanelWatermark extends FilterPanelBase {

	@FXML
	public ToggleButton fxTbTL;
	@FXML
	public ToggleButton fxTbT;
	@FXML
	public ToggleButton fxTbTR;

	@FXML
	public ToggleButton fxTbR;
	@FXML
	public ToggleButton fxTbBR;

	@FXML
	public ToggleButton fxTbB;
	@FXML
	public ToggleButton fxTbBL;
	@FXML
	public ToggleButton fxTbL;

	@FXML
	public ToggleButton fxTbC;

	@FXML
	public VBox fxVbRoot;

	@FXML
	public HBox fxHbAlpha;

	@FXML
	public HBox fxHbSize;

	@FXML
	public ChoiceBox<String> fxCbWatermark;

	@FXML
	public Button fxBtnBrowse;

	private FiltersPanelBase parent;
	private SliderWithTextField sldTxtAlpha;

	private SliderWithTextField sldTxtSize;

	/**
	 * storedImageIdMap maps choice-box index to stored image id and storedListIdMap maps id back
	 * to index. Both are cleared and refilled together in initWmList, so each stays the inverse of
	 * the other.
	 */
	private final HashMap<Integer, Integer> storedImageIdMap = new HashMap<>();
	private final HashMap<Integer, Integer> storedListIdMap = new HashMap<>();

	@Override
	protected void enableSubControls() {
	}

	@FXML
	public void fxHandleBtnBrowse() {
		FileChooser fc = FileChooserManager.createFileChooser(true, false);
		File f = fc.showOpenDialog(FxApp.getApp().getMainStage());

		if (f != null) {

			FileChooserManager.saveOpenedDir(f, 56);

			StoredImageLibrary sil = StoredImageLibrary.getInstance();
			sil.addNew(f, StoredImage.TYPE_WATERMARK);
			// Rebuilding the list also clears the choice-box selection, so an entry is selected
			// again right after.
			initWmList();

			fxCbWatermark.getSelectionModel().selectLast();
		}
	}

	@FXML
	public void fxHandleTb() {
		// The new toggle goes into the job part first, then every control is set from the job, so
		// the panel shows what the job now holds.
		updateJobFromUi();
		updateUiFromJob();
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
		return jm.getJobParts().getWatermark().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		// Position toggles are not listed, so their clicks are handled by fxHandleTb instead.
		return new Control[] { sldTxtAlpha.fxSlider, sldTxtSize.fxSlider, fxCbWatermark };
	}

	@Override
	protected JobPartWatermark getJobPart() {
		return //
				jobParts.getWatermark();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpWatermark";
	}

	@Override
	protected void initControls() {
		initSliders();
		initWmList();
	}

	private void initSliders() {
		// Alpha and size sliders use the same creation arguments and differ only in their
		// double-click defaults, 1.0 and 0.1.
		sldTxtAlpha = SliderWithTextField.create( //
				0.01, 0.01, 0 //
				, 1, 1 //
				, 0, true, false, false //
				, 2);
		sldTxtAlpha.setDoubleClickDefaultValue(1.0);
		sldTxtAlpha.setTextOffsetValue(0.0);
		fxHbAlpha.getChildren().add(sldTxtAlpha.fxRoot);
		HBox.setHgrow(sldTxtAlpha.fxRoot, Priority.ALWAYS);

		sldTxtSize = SliderWithTextField.create( //
				0.01, 0.01, 0 //
				, 1, 1 //
				, 0, true, false, false //
				, 2);
		sldTxtSize.setDoubleClickDefaultValue(0.1);
		sldTxtSize.setTextOffsetValue(0.0);
		fxHbSize.getChildren().add(sldTxtSize.fxRoot);
		HBox.setHgrow(sldTxtSize.fxRoot, Priority.ALWAYS);
	}

	private void initWmList() {
		fxCbWatermark.getItems().clear();

		storedImageIdMap.clear();
		storedListIdMap.clear();

		StoredImageLibrary sil = StoredImageLibrary.getInstance();

		List<StoredImage> images = sil.getImages(StoredImage.TYPE_WATERMARK);

		// Example: three images named Logo appear as Logo, Logo (1) and Logo (2); for the third, i
		// = 1 is taken and i = 2 is free.
		for (StoredImage img : images) {
			String name = img.getName();
			// make duplicate names unique by appending a counter
			for (int i = 1; fxCbWatermark.getItems().contains(name); ++i) {
				name = img.getName() + " (" + i + ")";

			}
			fxCbWatermark.getItems().add(name);
			// Index of the name just added, for example 2 for the third image, which is what the
			// choice-box selection reports.
			int listid = fxCbWatermark.getItems().size() - 1;

			storedImageIdMap.put(listid, img.getId());
			storedListIdMap.put(img.getId(), listid);
		}
	}

	private void setAlignToModel() {
		JobPartWatermark jpw = getJobPart();

		// The first selected toggle in this order decides the alignment; if none is selected, the
		// job part keeps its old alignment.
		if (fxTbB.isSelected()) {
			jpw.setvAlign(FormattedText.ALIGN_BOTTOM);
			jpw.sethAlign(FormattedText.ALIGN_CENTER);
		} else if (fxTbBL.isSelected()) {
			jpw.setvAlign(FormattedText.ALIGN_BOTTOM);
			jpw.sethAlign(FormattedText.ALIGN_LEFT);
		} else if (fxTbL.isSelected()) {
			jpw.setvAlign(FormattedText.ALIGN_CENTER);
			jpw.sethAlign(FormattedText.ALIGN_LEFT);
		} else if (fxTbTL.isSelected()) {
			jpw.setvAlign(FormattedText.ALIGN_TOP);
			jpw.sethAlign(FormattedText.ALIGN_LEFT);
		} else if (fxTbT.isSelected()) {
			jpw.setvAlign(FormattedText.ALIGN_TOP);
			jpw.sethAlign(FormattedText.ALIGN_CENTER);
		} else if (fxTbTR.isSelected()) {
			jpw.setvAlign(FormattedText.ALIGN_TOP);
			jpw.sethAlign(FormattedText.ALIGN_RIGHT);
		} else if (fxTbR.isSelected()) {
			jpw.setvAlign(FormattedText.ALIGN_CENTER);
			jpw.sethAlign(FormattedText.ALIGN_RIGHT);
		} else if (fxTbBR.isSelected()) {
			jpw.setvAlign(FormattedText.ALIGN_BOTTOM);
			jpw.sethAlign(FormattedText.ALIGN_RIGHT);
		} else if (fxTbC.isSelected()) {
			jpw.setvAlign(FormattedText.ALIGN_CENTER);
			jpw.sethAlign(FormattedText.ALIGN_CENTER);
		}

	}

	private void setAlignToUi() {
		JobPartWatermark jpw = getJobPart();

		// Checks the same nine pairs as setAlignToModel; a pair not listed here leaves every
		// toggle as it was.
		if (jpw.getvAlign() == FormattedText.ALIGN_BOTTOM && jpw.gethAlign() == FormattedText.ALIGN_CENTER) {
			fxTbB.setSelected(true);
		} else if (jpw.getvAlign() == FormattedText.ALIGN_BOTTOM && jpw.gethAlign() == FormattedText.ALIGN_LEFT) {
			fxTbBL.setSelected(true);
		} else if (jpw.getvAlign() == FormattedText.ALIGN_CENTER && jpw.gethAlign() == FormattedText.ALIGN_LEFT) {
			fxTbL.setSelected(true);
		} else if (jpw.getvAlign() == FormattedText.ALIGN_TOP && jpw.gethAlign() == FormattedText.ALIGN_LEFT) {
			fxTbTL.setSelected(true);
		} else if (jpw.getvAlign() == FormattedText.ALIGN_TOP && jpw.gethAlign() == FormattedText.ALIGN_CENTER) {
			fxTbT.setSelected(true);
		} else if (jpw.getvAlign() == FormattedText.ALIGN_TOP && jpw.gethAlign() == FormattedText.ALIGN_RIGHT) {
			fxTbTR.setSelected(true);
		} else if (jpw.getvAlign() == FormattedText.ALIGN_CENTER && jpw.gethAlign() == FormattedText.ALIGN_RIGHT) {
			fxTbR.setSelected(true);
		} else if (jpw.getvAlign() == FormattedText.ALIGN_BOTTOM && jpw.gethAlign() == FormattedText.ALIGN_RIGHT) {
			fxTbBR.setSelected(true);
		} else if (jpw.getvAlign() == FormattedText.ALIGN_CENTER && jpw.gethAlign() == FormattedText.ALIGN_CENTER) {
			fxTbC.setSelected(true);
		}
	}

	@Override
	public void setModel(Job jobModel, JobParts jps) {
		super.setModel(jobModel, jps);
	}

	private void setWatermarkIdToModel() {
		try {
			int selidx = fxCbWatermark.getSelectionModel().getSelectedIndex();

			// With no selection the index is -1, which has no map entry, so the job part gets the
			// id -1.
			Integer watermarkId = storedImageIdMap.get(selidx);

			if (watermarkId != null) {
				getJobPart().setWatermarkId(watermarkId);
			} else {
				getJobPart().setWatermarkId(-1);
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	private void setWatermarkIdToUi() {
		try {
			int watermarkId = getJobPart().getWatermarkId();

			// A negative id or one no longer in the library clears the choice box instead of
			// leaving a stale selection.
			if (watermarkId < 0 || (storedListIdMap == null) || !storedListIdMap.containsKey(watermarkId)) {
				fxCbWatermark.getSelectionModel().select(-1);
			} else {
				int listid = storedListIdMap.get(watermarkId);

				fxCbWatermark.getSelectionModel().select(listid);
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	@Override
	protected void updateJobFromUi() {
		// Values are read from sliders, choice box and toggles in turn, all into the same job
		// part.
		getJobPart().setAlpha(sldTxtAlpha.fxSlider.getValue());
		getJobPart().setSize(sldTxtSize.fxSlider.getValue());
		setWatermarkIdToModel();
		setAlignToModel();
	}

	@Override
	protected void updateUiFromJob() {
		// Sliders are set first, then the image selection through the id map, then the matching
		// position toggle.
		sldTxtAlpha.fxSlider.setValue(getJobPart().getAlpha());
		sldTxtSize.fxSlider.setValue(getJobPart().getSize());
		setWatermarkIdToUi();
		setAlignToUi();
	}
}
