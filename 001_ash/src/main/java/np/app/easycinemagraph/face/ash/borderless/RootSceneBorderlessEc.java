/*
 * A borderless window scene: it passes the app root to RootSceneEcg, loads Borderless.fxml as the
 * new root, and hands the FXML controller, new root, app root and stage to
 * RootSceneBorderlessHelpers.
 */
package np.app.easycinemagraph.face.ash.borderless;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import np.app.fixflick.apps.ec.RootSceneEcg;
import np.app.videoimprove.face.ash.borderless.RootSceneBorderlessHelpers;

public class RootSceneBorderlessEc extends RootSceneEcg{
	

    public RootSceneBorderlessEc(final Stage primaryStage, Parent root) {        
		super(root);
           
		try {
            FXMLLoader loader = new FXMLLoader();
            // The FXML file is resolved relative to this class's package.
            loader.setLocation(getClass().getResource("Borderless.fxml"));
            final AnchorPane rootap = loader.load();
            
            setRoot(rootap);
            
            new RootSceneBorderlessHelpers().init(loader.getController(), rootap, root, primaryStage);

		} catch (IOException e) {
			// On a load failure, only the stack trace is printed; setRoot and the helper init are
			// skipped.
			e.printStackTrace();
		}
        
    }
    
}
