package np.app.videoimprove.face.ash;

import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import np.app.fixflick.RootScene;

import org.op.tools.app.AppFace;

/** The ash video-improve face: its resources lie in the shared face folder; other ash faces extend it. */
public class AppViFaceash extends AppFace {

	protected static final String BASE_VI = "/np/app/videoimprove/face/ash/";

	@Override
	public String[] getBundleNames() {
		return new String[] { "np.app.videoimprove.face.ash.bundles.bundle" };
	}

	@Override
	public String getCssFileApp() {
		return BASE_VI + "css/app_base.css";
	}

	@Override
	protected String[] getPathsFxml() {
		return new String[] { BASE_VI + "fxml/" };
	}

	@Override
	public String[] getPathsImg() {
		return new String[] { BASE_VI + "img/" };
	}

	@Override
	public String[] getPathsRes() {
		return new String[] { BASE_VI + "res/" };
	}

	@Override
	public String getPropFileMac() {
		return BASE_VI + "appoptions_mac.properties";
	}

	@Override
	public String getPropFileWin() {
		return BASE_VI + "appoptions_win.properties";
	}

	@Override
	public Image getBoxImage() {
		return getImage(BASE_VI + "img/box.png");
	}

	@Override
	protected String getThirdPartyTxtFile() {
		return BASE_VI + "res/thirdparty.txt";
	}

	@Override
	public String getWatermarkBeta() {
		return BASE_VI + "img/watermark-beta.png";
	}

	@Override
	public String getWatermarkDemo() {
		return BASE_VI + "img/watermark-trial.png";
	}

	@Override
	protected String getHeaderImageHd() {
		return BASE_VI + "imghd/title_grafik_hd.png";
	}

	@Override
	protected String getHeaderImage4k() {
		return BASE_VI + "img/title_grafik.png";
	}

	@Override
	public Object getRootScene(Object stageObj, Object rootObj) {
		Stage stage = (Stage) stageObj;
		stage.setMinHeight(600);
		stage.setMinWidth(900);
		return new RootScene((Parent) rootObj);
	}

}
