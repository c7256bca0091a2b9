/*
 * Opens the configured social URL in the app's browser when one is set; a null or empty setting
 * does nothing.
 */
package np.app.fixflick.web;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;

public class LinkSocial {

    public static final String URL_ID_SOCIAL = "urlsocial";
    
    public static void navigate(){
        String url = JavaApplication.getApp().getString(URL_ID_SOCIAL);
        if(url != null && url.length() > 0)
            FxBrowser.navigate(url);
    }
}
