/*
 * Controller of the settings dialog: initialize fills the language list, the camera profile
 * checklist, the export defaults and a hardware-decode checkbox from AppOptionsStore and
 * CameraLibrary. Language and profile changes are written as soon as they happen, while the
 * checkbox stored as option 79 is saved only when the dialog closes. The export-default controls
 * are handed to a SettingsDefaultExportManager, which sets them up.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.AppFace;
import org.op.tools.app.AppLanguage;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog2;

public class Settings extends PseudoModalDialog2 {

  /**
   * First entry of the language list; shown when the stored locale matches no known language.
   * Selecting it stores an empty locale unless a known language has the same display name.
   */
  private static final String DEFAULTLANG = JavaApplication.getLabel("auto");

  @FXML
  public ListView<String> fxLstLang;
  @FXML
  public ListView<ProfileListItem> fxLstProfiles;
  /**
   * Binds each row's checkbox to the item's onProperty, so ticking a row fires the listener added
   * in initProfiles.
   */
  Callback<ListView<ProfileListItem>, ListCell<ProfileListItem>> checkBoxListCell = CheckBoxListCell.forListView(new Callback<ProfileListItem, ObservableValue<Boolean>>() {
    @Override
    public ObservableValue<Boolean> call(final ProfileListItem item) {
      return item.onProperty();
    }
  });
  @FXML
  public ChoiceBox<String> fxLstCamera;
  @FXML
  public ChoiceBox<String> fxLstFormatPhoto;
  @FXML
  public ChoiceBox<String> fxLstFormatVideo;
  @FXML
  public HBox fxHbQuality;
  @FXML
  public TextField fxTxtMetaArtist;
  @FXML
  public TextField fxTxtMetaCopyright;
  @FXML
  public TextField fxTxtMetaComment;
  @FXML
  public CheckBox fxChkHwDecode;
  @FXML
  public CheckBox fxCbCamera;
  @FXML
  public CheckBox fxCbUndistort;
  @FXML
  public CheckBox fxCbMetaArtist;
  @FXML
  public CheckBox fxCbMetaCopyright;
  @FXML
  public CheckBox fxCbMetaComment;
  @FXML
  public CheckBox fxCbFormatVideo;
  @FXML
  public CheckBox fxCbFormatPhoto;
  @FXML
  public CheckBox fxCbRemAudio;
  @FXML
  public CheckBox fxCbDeinterlace;
  @FXML
  public CheckBox fxCbQuality;

  /**
   * Receives this dialog's export controls in initExportSettings before its init runs.
   */
  SettingsDefaultExportManager defaultExportManager = new SettingsDefaultExportManager();


  @Override
  protected void close() {
    if (null!=fxChkHwDecode) {
      // The checkbox is written back only here, so closing by any other path that skips this
      // method leaves option 79 unchanged.
      AppOptionsStore.getInstance().setOption(79, fxChkHwDecode.isSelected());
    }
    super.close();
  }

  protected void doWhenDialogOpen() {

  }

  @FXML
  public void fxHandleBtnClose() {
    close();
  }

  @FXML
  public void fxHandleBtnProfilesAll() {
    // The list is rebuilt afterwards, because the existing items still hold the old enabled
    // states.
    CameraLibrary.getInstance().enableAllBuiltInCams(true);
    initProfiles();
  }

  @FXML
  public void fxHandleBtnProfilesNone() {
    CameraLibrary.getInstance().enableAllBuiltInCams(false);
    initProfiles();
  }

  private String getCurrentLanguage() {
    // A missing option becomes the string "null", which matches no locale, so DEFAULTLANG is
    // returned.
    final String str = String.valueOf(AppOptionsStore.getInstance().getOption(FxTools.OPTION_LANGUAGE));

    final AppLanguage lang = AppFace.get().getKnownLanguages().getByLoc(str);

    if (lang == null) {
      return DEFAULTLANG;
    }

    return lang.dispName;
  }

  private void handleLanguageSelected(final String newValue) {
    String locale = "";
    final AppLanguage appl = AppFace.get().getKnownLanguages().getByName(newValue);

    if (appl != null) {
      locale = appl.locale;
    }

    // Each selection change stores the locale and shows a message dialog at once.
    AppOptionsStore.getInstance().setOption(FxTools.OPTION_LANGUAGE, locale);

    FxDialogs.info(JavaApplication.getLabel("lang"), JavaApplication.getLabel("langmsg"));
  }

  private void initExportSettings() {
    try {
      defaultExportManager.fxCbCamera = fxCbCamera;
      defaultExportManager.fxCbDeinterlace = fxCbDeinterlace;
      defaultExportManager.fxCbFormatPhoto = fxCbFormatPhoto;
      defaultExportManager.fxCbFormatVideo = fxCbFormatVideo;
      defaultExportManager.fxCbMetaArtist = fxCbMetaArtist;
      defaultExportManager.fxCbMetaComment = fxCbMetaComment;
      defaultExportManager.fxCbMetaCopyright = fxCbMetaCopyright;
      defaultExportManager.fxCbQuality = fxCbQuality;
      defaultExportManager.fxCbRemAudio = fxCbRemAudio;
      defaultExportManager.fxCbUndistort = fxCbUndistort;
      defaultExportManager.fxHbQuality = fxHbQuality;
      defaultExportManager.fxLstCamera = fxLstCamera;
      defaultExportManager.fxLstFormatPhoto = fxLstFormatPhoto;
      defaultExportManager.fxLstFormatVideo = fxLstFormatVideo;
      defaultExportManager.fxTxtMetaArtist = fxTxtMetaArtist;
      defaultExportManager.fxTxtMetaCopyright = fxTxtMetaCopyright;
      defaultExportManager.fxTxtMetaComment = fxTxtMetaComment;
      // Any exception while wiring or initialising is swallowed, so the rest of initialize still
      // runs.
      defaultExportManager.init();
    }
    catch (Exception ex) {}
  }

  @FXML
  public void initialize() {
    initLanguages();
    initProfiles();
    initExportSettings();
    initMisc();
  }

  protected void initLanguages() {
    final List<String> langs = new ArrayList<String>();

    for (final AppLanguage al : AppFace.get().getKnownLanguages().getList()) {
      langs.add(al.dispName);
    }

    this.fxLstLang.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    fxLstLang.getItems().clear();
    fxLstLang.getItems().add(DEFAULTLANG);
    fxLstLang.getItems().addAll(langs);
    // The current language is selected before the listener is added, so opening the dialog neither
    // stores a language nor shows the message.
    fxLstLang.getSelectionModel().select(getCurrentLanguage());

    fxLstLang.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
        handleLanguageSelected(newValue);
      }
    });
  }

  private void initMisc() {
    if (null != fxChkHwDecode) {
      fxChkHwDecode.setSelected(AppOptionsStore.getInstance().getOptionBool(79));
    }
  }

  /**
   * Clears and refills the list, so repeated calls from the All and None buttons do not duplicate
   * rows. Each listener is attached after the item is built with the library's current state, so
   * only later ticks call enableCam.
   */
  private void initProfiles() {
    try {
      fxLstProfiles.getItems().clear();
      final CameraLibrary camlib = CameraLibrary.getInstance();

      for (final String camname : camlib.getCameraDisplayNamesSorted(true, false)) {
        final ProfileListItem pi = new ProfileListItem(camname, camlib.isEnabled(camname));
        pi.onProperty().addListener(new ChangeListener<Boolean>() {
          @Override
          public void changed(final ObservableValue<? extends Boolean> observable, final Boolean oldValue, final Boolean newValue) {
              camlib.enableCam(camname, newValue);
          }
        });
        fxLstProfiles.getItems().add(pi);
      }
      fxLstProfiles.setCellFactory(checkBoxListCell);
    }
    catch (Exception ex) {

    }
  }
}
