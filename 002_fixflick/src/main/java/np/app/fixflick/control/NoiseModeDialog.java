/*
 * Lets the user pick a denoise mode. When the dialog closes it saves either getDenoiseMode's value
 * or "ask" under option 44, depending on the always checkbox. The radio buttons are grouped when
 * the dialog opens, and initialize shows the macOS window buttons or the Windows minimize button
 * to suit the platform.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.tools.os.OsTools;

public class NoiseModeDialog extends PseudoModalDialog2 {

	@FXML
	public RadioButton	fxRbCpuLq;
	@FXML
	public RadioButton	fxRbCpuHq;
	@FXML
	public CheckBox		fxChkAlways;
	@FXML
	public Button		fxBtnMinimizeMac;
	@FXML
	public Button		fxBtnMinimizeWin;
	@FXML
	public HBox			fxHboxMacButtons;

	@Override
	protected void close() {
		// option 44: denoise mode
		if (fxChkAlways.isSelected()) {
			AppOptionsStore.getInstance().setOption(44, getDenoiseMode());
		} else {
			AppOptionsStore.getInstance().setOption(44, "ask");
		}
		// The option is written before the base class closes the dialog.
		super.close();
	}

	protected void doWhenDialogOpen() {
		fxRbCpuLq.setSelected(true);
		// Grouping makes the two radio buttons mutually exclusive, with fxRbCpuLq preselected.
		ToggleGroup group = new ToggleGroup();
		fxRbCpuLq.setToggleGroup(group);
		fxRbCpuHq.setToggleGroup(group);
	}

	@FXML
	public void fxHandleBtnClose() {
		close();
	}

	public String getDenoiseMode() {
		return "cpu";
	}

	@FXML
	public void initialize() {
		// macos window buttons
		boolean isOsMac = OsTools.isOsMac();
		// Exactly one of the two minimize controls is visible on any platform.
		fxHboxMacButtons.setVisible(isOsMac);
		fxBtnMinimizeWin.setVisible(!isOsMac);
	}

}
