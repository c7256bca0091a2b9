/*
 * Edits one text overlay of a text job part: its text, font, size, style, colors, stroke, nine-way
 * alignment, and the frame range in which the overlay shows. Call setParent and initControls
 * before setData, since setData reads the parent panel's player and fills controls that
 * initControls creates. Changes flow both ways: updateUiFromModel copies the overlay into the
 * controls and then calls updateModelFromUi, which writes every control back into the overlay's
 * FormattedText and notifies the parent panel. The frame handlers change the start or end frame on
 * the overlay directly and then refresh the controls.
 */
package np.app.fixflick.control;

import java.awt.Font;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import np.app.fixflick.control.filterpanels.FilterPanelText;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxFontTools;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.misc.StandardEventsListener;
import org.op.tools.observers.Delegs;
import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;
import org.op.video.job.JobTools;
import org.op.video.job.jobparts.JobPartText;
import org.op.video.tools.FxCvTools;

public class PopOverTextOverlayEdit extends AnchorPane {

	/**
	 * Subtracted from the player's showing frame index when that index becomes the start frame,
	 * with the result clamped at 0.
	 */
	private static final int OFFSET_PLAYER_FRAME_INDEX = 1;
	@FXML
	public Label fxLblUseFromPlayerStart;
	@FXML
	public Label fxLblUseFromPlayerEnd;
	@FXML
	public Label fxLblSetToFirstFrame;
	@FXML
	public Label fxLblSetToLastFrame;
	@FXML
	public Label fxLblStartMinus1;
	@FXML
	public Label fxLblStartPlus1;
	@FXML
	public Label fxLblEndMinus1;
	@FXML
	public Label fxLblEndPlus1;
	/**
	 * Container for the gui controls
	 */
	@FXML
	public VBox fxVbRoot;
	/**
	 * Text of the overlay
	 */
	@FXML
	public TextArea fxTxtText;
	/**
	 * Time the text starts when playing the video
	 */
	@FXML
	public Label fxLblStart;
	/**
	 * Time the text ends when playing the video
	 */
	@FXML
	public Label fxLblEnd;
	/**
	 * Label to warn the user if the playtime, within limit of the text overlay
	 * is set to a time where it cannot be seen
	 */
	@FXML
	public Label fxLbWarnNoShow;
	/**
	 * Holds the font size
	 */
	@FXML
	public HBox fxHboxFontSize;
	/**
	 * Hbox for the color picker for the text color
	 */
	@FXML
	public HBox fxHbColor;
	/**
	 * Hbox for the text stroke color
	 */
	@FXML
	public HBox fxHbColorStroke;
	@FXML
	public ToggleButton fxTbItalic;
	@FXML
	public ToggleButton fxTbBold;
	@FXML
	public ToggleButton fxTbStroke;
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
	public ChoiceBox<String> fxChoiceFont;
	/**
	 * Overlay being edited; it is null until setData runs, and updateModelFromUi does nothing
	 * while it is null.
	 */
	TextOverlay textOverlay = null;
	SliderWithTextField sldtxtFontSize = null;
	FilterPanelText filtersPanel;
	/**
	 * Player of the parent panel's editor, fetched by setData only while still null; it stays null
	 * when none could be obtained, which disables the frame labels and makes most frame handlers
	 * do nothing.
	 */
	protected VideoPlayerV vidPlayer = null;
	/**
	 * Job part the overlay belongs to; its job supplies the fps used for the one-second steps and
	 * for the start and end time strings.
	 */
	JobPartText jpText;
	private ColorPicker cpColor;
	private ColorPicker cpColorStroke;
	/**
	 * Set while the ui is filled from the text overlay, so that ui events do
	 * not write back to the model
	 */
	private boolean isUpdatingUiFromModel = false;

	/**
	 * Disables all eight frame labels when no player is known and enables them otherwise; runs in
	 * initControls and again after setData has tried to fetch the player.
	 */
	protected void enableFrameButtons() {
		boolean hasNoPlayer = (vidPlayer == null);
		this.fxLblUseFromPlayerEnd.setDisable(hasNoPlayer);
		this.fxLblUseFromPlayerStart.setDisable(hasNoPlayer);
		this.fxLblSetToFirstFrame.setDisable(hasNoPlayer);
		this.fxLblSetToLastFrame.setDisable(hasNoPlayer);
		this.fxLblStartMinus1.setDisable(hasNoPlayer);
		this.fxLblStartPlus1.setDisable(hasNoPlayer);
		this.fxLblEndMinus1.setDisable(hasNoPlayer);
		this.fxLblEndPlus1.setDisable(hasNoPlayer);
	}

	/**
	 * Registers an observer so the warning label is re-evaluated each time the player's showing
	 * frame changes. If any step throws, for example because the parent is not set or the player
	 * is not a VideoPlayerV, the message is logged, the player is reset to null and the warning
	 * label is left hidden.
	 */
	private void fetchPlayerFromParent() {
		// set player
		if (vidPlayer == null) {
			try {
				fxLbWarnNoShow.setVisible(false);
				vidPlayer = (VideoPlayerV) filtersPanel.getEditor().getPlayer();
				vidPlayer.getController().observersShowingFrameChanged.add(new Delegs.IntObserver() {
					@Override
					public void invoke(int x) {
						showHideWarningLabel();
					}
				});
				fxLbWarnNoShow.setVisible(true);
			} catch (Exception ex) {
				JavaApplication.log(ex.getMessage());
				vidPlayer = null;
			}
		}
	}

	/**
	 * Moves the end frame one second earlier by subtracting the job's fps, never below frame 0; at
	 * 25 fps an end of 10 becomes max(0, -15) = 0.
	 */
	@FXML
	public void fxHandleBtnEndMinus1() {
		if (vidPlayer != null) {
			int frame = textOverlay.getEndFrame();
			frame -= jpText.getJob().getFps();
			int index = Math.max(0, frame);
			textOverlay.setEndFrame(index);
			updateUiFromModel(false);
		}
	}

	/**
	 * Moves the end frame one second later, capped at the job's frame count; at 25 fps with end 90
	 * and 100 frames the result is min(100, 115) = 100.
	 */
	@FXML
	public void fxHandleBtnEndPlus1() {
		if (vidPlayer != null) {
			int lastFrame = vidPlayer.getJobFramesCount();
			int frame = textOverlay.getEndFrame();
			frame += jpText.getJob().getFps();
			int index = Math.min(lastFrame, frame);
			textOverlay.setEndFrame(index);
			updateUiFromModel(false);
		}
	}

	/**
	 * Sets the start frame to 0; unlike the other frame handlers it runs whether or not a player
	 * is known.
	 */
	@FXML
	public void fxHandleBtnSetToFirstFrame() {
		textOverlay.setStartFrame(0);
		updateUiFromModel(false);
	}

	/**
	 * Uses the job frame count as the end, the same upper bound that the plus handlers clamp to.
	 */
	@FXML
	public void fxHandleBtnSetToLastFrame() {
		if (vidPlayer != null) {
			int index = vidPlayer.getJobFramesCount();
			textOverlay.setEndFrame(index);
			updateUiFromModel(false);
		}
	}

	/**
	 * Same one-second step as fxHandleBtnEndMinus1, applied to the start frame and floored at 0.
	 */
	@FXML
	public void fxHandleBtnStartMinus1() {
		if (vidPlayer != null) {
			int frame = textOverlay.getStartFrame();
			frame -= jpText.getJob().getFps();
			int index = Math.max(0, frame);
			textOverlay.setStartFrame(index);
			updateUiFromModel(false);
		}
	}

	/**
	 * Moves the start frame one second later, capped at the job's frame count.
	 */
	@FXML
	public void fxHandleBtnStartPlus1() {
		if (vidPlayer != null) {
			int lastFrame = vidPlayer.getJobFramesCount();
			int frame = textOverlay.getStartFrame();
			frame += jpText.getJob().getFps();
			int index = Math.min(lastFrame, frame);
			textOverlay.setStartFrame(index);
			updateUiFromModel(false);
		}
	}

	/**
	 * Takes the frame the player is showing as the end frame, with no offset.
	 */
	@FXML
	public void fxHandleBtnUseFromPlayerEnd() {
		if (vidPlayer != null) {
			int index = vidPlayer.getShowingFrameIndex();
			textOverlay.setEndFrame(index);
			updateUiFromModel(false);
		}
	}

	/**
	 * Showing index 40 gives start 39; showing index 0 gives -1, which is clamped to 0.
	 */
	@FXML
	public void fxHandleBtnUseFromPlayerStart() {
		if (vidPlayer != null) {
			int index = vidPlayer.getShowingFrameIndex() - OFFSET_PLAYER_FRAME_INDEX;
			index = Math.max(0, index);
			textOverlay.setStartFrame(index);
			updateUiFromModel(false);
		}
	}

	/**
	 * Writes the UI into the overlay first, then reloads the UI without format settings so the
	 * stroke color box is enabled or disabled to match the stroke toggle.
	 */
	@FXML
	public void fxHandleTb() {
		updateModelFromUi();
		updateUiFromModel(false);
	}

	public TextOverlay getTextOverlay() {
		return this.textOverlay;
	}

	/**
	 * Both pickers are created inside their boxes here, so they exist only after initControls.
	 */
	private void initColorPickers() {
		cpColor = FxTools.createColorPicker(fxHbColor, false);
		cpColorStroke = FxTools.createColorPicker(fxHbColorStroke, false);
	}

	/**
	 * The slider and color pickers are created before the control array is built, because the
	 * array reads sldtxtFontSize.fxSlider, cpColor and cpColorStroke; created later, those entries
	 * would be null. Each listed control then runs updateModelFromUi on its standard events.
	 */
	public void initControls() {
		initFonts();
		initSlider();
		enableFrameButtons();
		initColorPickers();
		Control[] filterControls = new Control[] { fxTbB, fxTbBL, fxTbL, fxTbTL, fxTbT, fxTbTR, fxTbR, fxTbBR, fxTxtText,
				cpColor, fxChoiceFont, fxTbBold, fxTbItalic, sldtxtFontSize.fxSlider, fxTbStroke, cpColorStroke };
		StandardEventsListener.initStandardEvents(filterControls, new Runnable() {
			@Override
			public void run() {
				updateModelFromUi();
			}
		});
	}

	private void initFonts() {
		this.fxChoiceFont.setItems(FxFontTools.getFonts());
	}

	/**
	 * Puts the font size slider into fxHboxFontSize and lets it take the spare width; a double
	 * click resets it to 12.
	 */
	private void initSlider() {
		sldtxtFontSize = SliderWithTextField.create(1, 1, 6, 250, 48, 0, true, false, true, 0);
		sldtxtFontSize.setDoubleClickDefaultValue(12);
		sldtxtFontSize.setTextOffsetValue(0);
		fxHboxFontSize.getChildren().add(sldtxtFontSize.fxRoot);
		HBox.setHgrow(sldtxtFontSize.fxRoot, Priority.ALWAYS);
	}

	/**
	 * Checks the toggles in a fixed order and applies the first selected one as a vertical and
	 * horizontal alignment pair; if none is selected, the text keeps its current alignment.
	 */
	private void setAlignToModel(FormattedText ft) {
		if (fxTbB.isSelected()) {
			ft.setvAlign(FormattedText.ALIGN_BOTTOM);
			ft.sethAlign(FormattedText.ALIGN_CENTER);
		} else if (fxTbBL.isSelected()) {
			ft.setvAlign(FormattedText.ALIGN_BOTTOM);
			ft.sethAlign(FormattedText.ALIGN_LEFT);
		} else if (fxTbL.isSelected()) {
			ft.setvAlign(FormattedText.ALIGN_CENTER);
			ft.sethAlign(FormattedText.ALIGN_LEFT);
		} else if (fxTbTL.isSelected()) {
			ft.setvAlign(FormattedText.ALIGN_TOP);
			ft.sethAlign(FormattedText.ALIGN_LEFT);
		} else if (fxTbT.isSelected()) {
			ft.setvAlign(FormattedText.ALIGN_TOP);
			ft.sethAlign(FormattedText.ALIGN_CENTER);
		} else if (fxTbTR.isSelected()) {
			ft.setvAlign(FormattedText.ALIGN_TOP);
			ft.sethAlign(FormattedText.ALIGN_RIGHT);
		} else if (fxTbR.isSelected()) {
			ft.setvAlign(FormattedText.ALIGN_CENTER);
			ft.sethAlign(FormattedText.ALIGN_RIGHT);
		} else if (fxTbBR.isSelected()) {
			ft.setvAlign(FormattedText.ALIGN_BOTTOM);
			ft.sethAlign(FormattedText.ALIGN_RIGHT);
		} else if (fxTbC.isSelected()) {
			ft.setvAlign(FormattedText.ALIGN_CENTER);
			ft.sethAlign(FormattedText.ALIGN_CENTER);
		}
	}

	/**
	 * Inverse of setAlignToModel: selects the toggle that matches the text's alignment pair, and
	 * changes no toggle when no pair matches.
	 */
	private void setAlignToUi(FormattedText ft) {
		if (ft.getvAlign() == FormattedText.ALIGN_BOTTOM && ft.gethAlign() == FormattedText.ALIGN_CENTER) {
			fxTbB.setSelected(true);
		} else if (ft.getvAlign() == FormattedText.ALIGN_BOTTOM && ft.gethAlign() == FormattedText.ALIGN_LEFT) {
			fxTbBL.setSelected(true);
		} else if (ft.getvAlign() == FormattedText.ALIGN_CENTER && ft.gethAlign() == FormattedText.ALIGN_LEFT) {
			fxTbL.setSelected(true);
		} else if (ft.getvAlign() == FormattedText.ALIGN_TOP && ft.gethAlign() == FormattedText.ALIGN_LEFT) {
			fxTbTL.setSelected(true);
		} else if (ft.getvAlign() == FormattedText.ALIGN_TOP && ft.gethAlign() == FormattedText.ALIGN_CENTER) {
			fxTbT.setSelected(true);
		} else if (ft.getvAlign() == FormattedText.ALIGN_TOP && ft.gethAlign() == FormattedText.ALIGN_RIGHT) {
			fxTbTR.setSelected(true);
		} else if (ft.getvAlign() == FormattedText.ALIGN_CENTER && ft.gethAlign() == FormattedText.ALIGN_RIGHT) {
			fxTbR.setSelected(true);
		} else if (ft.getvAlign() == FormattedText.ALIGN_BOTTOM && ft.gethAlign() == FormattedText.ALIGN_RIGHT) {
			fxTbBR.setSelected(true);
		} else if (ft.getvAlign() == FormattedText.ALIGN_CENTER && ft.gethAlign() == FormattedText.ALIGN_CENTER) {
			fxTbC.setSelected(true);
		}
	}

	/**
	 * With updateFormatSettings false, only the text, times and stroke box state are refreshed;
	 * the color, font, size, style and alignment controls keep their values, which
	 * updateModelFromUi then writes into the new overlay.
	 */
	public void setData(JobPartText jpt, TextOverlay to, boolean updateFormatSettings) {
		this.fetchPlayerFromParent();
		this.textOverlay = to;
		this.jpText = jpt;
		updateUiFromModel(updateFormatSettings);
		enableFrameButtons();
	}

	public void setParent(FilterPanelText parent) {
		this.filtersPanel = parent;
	}

	/**
	 * Shows the warning when the current frame lies outside the overlay's start-to-end range: with
	 * start 10 and end 50 it is visible at frame 60 and hidden at frame 30.
	 */
	private void showHideWarningLabel() {
		if (vidPlayer != null) {
			int endFrame = this.textOverlay.getEndFrame();
			int startFrame = this.textOverlay.getStartFrame();
			int curFrame = vidPlayer.getShowingFrameIndex();
			fxLbWarnNoShow.setVisible(endFrame < curFrame || startFrame > curFrame);
		}
	}

	/**
	 * This method may be called from the ui
	 */
	private void updateModelFromUi() {
		// The flag keeps events fired while updateUiFromModel fills the controls from writing
		// partly filled values into the overlay.
		if (!isUpdatingUiFromModel && this.textOverlay != null) {
			FormattedText ft = this.textOverlay.getText();
			ft.setText(fxTxtText.getText());
			ft.setColorText(FxTools.getAwtColorFromFx(cpColor.getValue()));
			ft.setColorStroke(FxTools.getAwtColorFromFx(cpColorStroke.getValue()));
			// align
			setAlignToModel(ft);
			ft.setStroke(fxTbStroke.isSelected());
			// font format
			int fontstyle = Font.PLAIN;
			if (fxTbBold.isSelected()) {
				fontstyle = Font.BOLD;
			}
			if (fxTbItalic.isSelected()) {
				fontstyle = Font.ITALIC;
			}
			if (fxTbBold.isSelected() && fxTbItalic.isSelected()) {
				fontstyle = Font.BOLD | Font.ITALIC;
			}
			String selectedItem = this.fxChoiceFont.getSelectionModel().getSelectedItem();
			// The slider value is truncated to whole points, so 12.7 becomes size 12.
			Font newfont = new Font(selectedItem, fontstyle, (int) sldtxtFontSize.fxSlider.getValue());
			ft.setFont(newfont);
			// set job part text controls to state
			filtersPanel.handleTextOverlayChange();
		}
	}

	/**
	 * Refreshes the warning first, then shows start and end as time strings; without a player it
	 * shows dashes and hides the warning.
	 */
	private void updateStartEndTimes() {
		this.showHideWarningLabel();
		if (vidPlayer != null) {
			int endFrame = this.textOverlay.getEndFrame();
			int startFrame = this.textOverlay.getStartFrame();
			// keep only the part of the time string before the first space
			String timeText = JobTools.getTimeString(startFrame, jpText.getJob(), true);
			// The index must be above 0, so a string without a space, or one starting with a
			// space, is kept whole.
			if (timeText.indexOf(" ") > 0)
				timeText = timeText.substring(0, timeText.indexOf(" "));
			this.fxLblStart.setText(timeText);
			timeText = JobTools.getTimeString(endFrame, jpText.getJob(), true);
			if (timeText.indexOf(" ") > 0)
				timeText = timeText.substring(0, timeText.indexOf(" "));
			this.fxLblEnd.setText(timeText);
		} else {
			this.fxLblStart.setText("-");
			this.fxLblEnd.setText("-");
			fxLbWarnNoShow.setVisible(false);
		}
	}

	/**
	 * The flag is cleared in finally so an exception while filling cannot leave model updates
	 * blocked. Afterwards updateModelFromUi runs with the flag clear and pushes the normalized UI
	 * back, for example the first font when the overlay's family is not in the list.
	 */
	private void updateUiFromModel(boolean updateFormatSettings) {
		try {
			isUpdatingUiFromModel = true;
			FormattedText ft = this.textOverlay.getText();
			this.fxTxtText.setText(ft.getText());
			updateStartEndTimes();
			if (updateFormatSettings) {
				cpColor.setValue(FxCvTools.getFxColorFromAwt(ft.getColorText()));
				cpColorStroke.setValue(FxCvTools.getFxColorFromAwt(ft.getColorStroke()));
				setAlignToUi(ft);
				String family = ft.getFont().getFamily();
				fxChoiceFont.getSelectionModel().select(family);
				fxTbStroke.setSelected(ft.isStroke());
				// Falls back to the first listed font when the overlay's font family is not among
				// the choices.
				if (fxChoiceFont.getSelectionModel().getSelectedIndex() < 0) {
					fxChoiceFont.getSelectionModel().select(0);
				}
				sldtxtFontSize.fxSlider.setValue(ft.getFont().getSize());
				fxTbBold.setSelected(ft.getFont().isBold());
				fxTbItalic.setSelected(ft.getFont().isItalic());
			}
			// Repeats the fallback for calls without format settings, where no font may have been
			// chosen yet.
			if (fxChoiceFont.getSelectionModel().getSelectedIndex() < 0) {
				fxChoiceFont.getSelectionModel().select(0);
			}
			// The stroke color box is usable only while the stroke toggle is on.
			fxHbColorStroke.setDisable(!fxTbStroke.isSelected());
		} finally {
			isUpdatingUiFromModel = false;
		}
		updateModelFromUi();
	}

}
