package np.app.easycinemagraph.face.ash;

import javafx.application.Preloader;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import np.app.fixflick.FxAppAskReview;
import np.app.fixflick.FxAppLaunch;
import np.app.fixflick.RootScene;

import org.op.tools.app.AppFace;

/**
 * Builds the main window of this face: the program object, the scene of the face, then the saved
 * or named files.
 */
public class FxAppLaunchEc extends FxAppLaunch {

	@Override
	public void start(Stage stage) throws Exception {
		mainStage = stage;
		new AppEcFaceash();
		fxapp = new FxAppEc();
		fxapp.setLauncher(this);
		fxapp.setMainStage(stage);
		fxapp.checkAppNotExitedProperly();
		incrementExecCount();
		logAppStats();

		// the scenes expect child 0 to be a StackPane holding the overlay pane and a VBox
		StackPane root = new StackPane(new StackPane(new Pane(), new VBox()));
		rootScene = (RootScene) AppFace.get().getRootScene(stage, root);
		rootScene.getStylesheets().addAll(fxapp.getCssFiles());
		stage.setScene(rootScene);
		stage.setTitle(fxapp.getAppDesc().appName);
		stage.getIcons().setAll(fxapp.getAppIconsMultiSize());
		stage.show();
		notifyPreloader(new Preloader.StateChangeNotification(Preloader.StateChangeNotification.Type.BEFORE_START));

		initAppWrap(fxapp);
		rootScene.loadFilesList(launchArgs);
		new FxAppAskReview().askForReview();
	}
}
