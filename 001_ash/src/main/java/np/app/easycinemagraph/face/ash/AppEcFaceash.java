/*
 * Adapts the shared video-improve desktop app to this cinemagraph edition by overriding the
 * resource and settings hooks of AppViFaceash. Nearly every path is built from BASE_EC, and the
 * image, FXML and resource path arrays list this app's folder before the video-improve one.
 * customize runs the parent setup first and then replaces the static preview-dialog icons.
 * getRootScene wraps the given stage and root in the borderless scene, and getCustomKeyInfo and
 * getFeatures supply this edition's key info and feature set.
 */
package np.app.easycinemagraph.face.ash;

import java.net.URL;

import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import np.app.easycinemagraph.face.ash.borderless.RootSceneBorderlessEc;
import np.app.easycinemagraph.face.ash.wrap.AshKeyInfoEc;
import np.app.fixflick.control.LplPreviewDialog;
import np.app.videoimprove.face.ash.AppViFaceash;
import np.app.videoimprove.face.ash.control.ToolbarAsh;

import org.op.tools.app.IAppCustomKeyInfo;
import org.op.tools.app.IAppFeatures;
import org.op.tools.fx.FxTools;

public class AppEcFaceash extends AppViFaceash {

	/**
	 * Ends with a slash, so relative names such as "img/box.png" are appended directly.
	 */
	protected static final String BASE_EC = "/np/app/easycinemagraph/face/ash/";
	
	@Override
	protected void customize() {
		super.customize();
		
		// Any Throwable from image loading is swallowed: assignments made before the failure stay,
		// and the later ones, including the fit sizes, are skipped.
		try {
			LplPreviewDialog.IMG_JP_COLOR = getImage(BASE_EC+"img/icon_tab_advanced.png");
			LplPreviewDialog.IMG_JP_EFFECT = getImage(BASE_EC+"img/icon-effect.png");
			LplPreviewDialog.IMG_JP_SHARP = getImage(BASE_EC+"img/icon-sharpen.png");
			LplPreviewDialog.IMG_JP_TILTSHIFT = getImage(BASE_EC+"img/icon-tiltshift.png");

			// Fit width and height are both 20.
			LplPreviewDialog.IMG_JP_FIT_HEIGHT = 20;
			LplPreviewDialog.IMG_JP_FIT_WIDTH = 20;
		} catch (Throwable e) 
		{
			//ignore, take default
		}
		
	}
	
	@Override
	public String[] getBundleNames() {
		return new String[] { "np.app.videoimprove.face.ash.bundles.bundle", "np.app.easycinemagraph.face.ash.bundles.ecgbundle" };
	}
	@Override
	public String getCssFileApp() {
		return BASE_EC+"css/app_base_ecg.css";
	}
	
	@Override
	protected String[] getPathsFxml() {
		// In this array and the image and resource arrays below, the edition's folder comes first
		// and the shared video-improve folder second.
		return new String[] { BASE_EC+"fxml/", "/np/app/videoimprove/face/ash/fxml/" };
	}
	@Override
	public String[] getPathsImg() {
		return new String[] { BASE_EC+"img/", "/np/app/videoimprove/face/ash/img/" };
	}
	@Override
	public String[] getPathsRes() {
		return new String[] { BASE_EC+"res/", "/np/app/videoimprove/face/ash/res/" };
	}
	@Override
	public String getPropFileMac() {
		return BASE_EC+"appoptions_mac.properties";
	}
	@Override
	public String getPropFileWin() {
		return BASE_EC+"appoptions_win.properties";
	}
	@Override
	public Image getBoxImage() {
		// If box.png is absent, getResource returns null and toExternalForm throws a
		// NullPointerException.
		URL resource = getClass().getResource(BASE_EC+"img/box.png");
		return new Image(resource.toExternalForm());
	}
	
	@Override
	protected String getThirdPartyTxtFile() {
		return BASE_EC+"res/thirdparty.txt";
	}
	

	@Override
	public boolean isShowMenuOnlineHelp() {
		return true;
	}
	
	@Override
	protected IAppCustomKeyInfo getCustomKeyInfo() {
		// A new instance is created on each call.
		return new AshKeyInfoEc();
	}
	
	@Override
	public IAppFeatures getFeatures() {
		return new AppFeaturesEcAsh();
	}
	
	@Override
	public String getWatermarkBeta() {
		return BASE_EC+"img/ec-watermark-beta.png";
	}
	@Override
	public String getWatermarkDemo() {
		return BASE_EC+"img/ec-watermark-trial.png";
	}
	
	@Override
	protected String getHeaderImageHd() {
		return BASE_EC+"imghd/title_grafik_hd.png";
	}
	@Override
	protected String getHeaderImage4k() {
		return BASE_EC+"img/title_grafik.png";
	}
	
	@Override
	public Object getRootScene(Object stgStageObj, Object rootObj) {
		// Both casts throw ClassCastException unless the arguments are a JavaFX Stage and Parent.
		Stage stage = (Stage)stgStageObj;
		final Parent root = (Parent)rootObj;
		stage.setMinHeight(600);
		stage.setMinWidth(900);
		RootSceneBorderlessEc rs = new RootSceneBorderlessEc(stage, root);		
		
		// The toolbar must be a ToolbarAsh for this cast; its tab box is passed to setAllWidths
		// with 0 only after the borderless scene is built.
		FxTools.setAllWidths(((ToolbarAsh) rs.getToolbar()).fxHbTabs, 0);
		return rs;
	}
	
}
