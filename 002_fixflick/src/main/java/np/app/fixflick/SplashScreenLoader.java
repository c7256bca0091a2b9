/*
 * Shows a borderless 600 by 400 splash window with a bundled image while the application starts,
 * and hides it when the application sends a state change notification. start stores the stage
 * before building the scene, and the notification handler uses that stored stage.
 */
package np.app.fixflick;

import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.op.tools.logging.Logger;

public class SplashScreenLoader extends Preloader
{
	
	private static final int WIDTH = 600;
	private static final int HEIGHT = 400;

	private Stage splashScreen;

	public Scene createScene()
	{
		ImageView imageView = null;

		try
		{
			// The image is loaded from the classpath and passed to Image as an external URL
			// string.
			String path = SplashScreenLoader.class.getResource("/np/app/fixflick/img/splash.png").toExternalForm();

			Logger.getLogger().log("Loading splash: " + path);
			Image splashimg = new Image(path);
			Logger.getLogger().log("Loading splash: " +  splashimg.getWidth() + " x " + splashimg.getHeight());
			imageView = new ImageView(splashimg);
		}
		catch(Exception ex)
		{
			Logger.getLogger().log(ex);
		}

		StackPane root = new StackPane();
		// Both fit sizes match the window, so the image fills the scene exactly.
		imageView.setFitHeight(HEIGHT);
		imageView.setFitWidth(WIDTH);
		root.getChildren().add(imageView);

		return new Scene(root, WIDTH, HEIGHT);
	}

	@Override
	public void handleApplicationNotification(PreloaderNotification notification)
	{
		// Every notification is printed to standard output, and any StateChangeNotification closes
		// the splash.
		System.out.println(notification.toString());

		if (notification instanceof StateChangeNotification)
		{
			splashScreen.hide();
		}
	}

	@Override
	public void start(Stage stage) throws Exception
	{
		stage.initStyle(StageStyle.UNDECORATED);

		this.splashScreen = stage;

		Scene mainScene = createScene();
		splashScreen.setScene(mainScene);
		splashScreen.show();
	}

}
