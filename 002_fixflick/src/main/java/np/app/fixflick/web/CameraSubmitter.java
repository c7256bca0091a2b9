/*
 * Gathers calibration XML for the named cameras, shows it in an input dialog next to an empty name
 * field, and on OK posts the name plus the XML to a configured URL. The public submit builds the
 * XML first and opens the dialog. The dialog's OK handler then calls the private submit, so a
 * request is sent only after the user confirms with a non-empty name.
 */
package np.app.fixflick.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.stage.Stage;

import np.app.fixflick.usercalib.UserCameras;

import org.apache.http.client.methods.HttpPost;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.InputDescriptor;
import org.op.tools.fx.dialogs.InputDialogOkHandler;
import org.op.tools.misc.StringTools;
import org.op.tools.web.HttpRequestHelper;

public class CameraSubmitter {

    public static final String URL_ID_SUBMITCAM = "urlsubmitcam";
    
    /**
     * Builds one XML block per camera, each followed by StringTools.BR. A camera that throws is
     * logged and skipped, so an empty list, or one where every camera fails, yields an empty
     * string.
     */
    private String getCamsXml(List<String> camNames){
        UserCameras uc = new UserCameras();
        String result = "";
        for(String camName : camNames){
            try{
                Camera c = CameraLibrary.getInstance().getCamera(camName, "");
                String xml = uc.getXml(camName, c.getCalibData());
                result += xml + StringTools.BR;
            }catch(Exception ex){
                JavaApplication.getApp().log(ex);
            }
        }
        return result;
    }
    
    private void showDialog(Stage parent, final String xml){
        final String nameLabel = JavaApplication.getLabel("ccamsub1");
        final String xmlLabel = JavaApplication.getLabel("ccamsub2");        
        List<InputDescriptor> inputs = new ArrayList<InputDescriptor>();
        // The handler below reads the entered name back using nameLabel as the response key.
        inputs.add(new InputDescriptor(0, nameLabel, true, "", true));
        inputs.add(new InputDescriptor(1, xmlLabel, true,  xml, false));
        FxDialogs.input(JavaApplication.getLabel("ccamsub3"), inputs, new InputDialogOkHandler(){
            public void handleOkResponse(HashMap<String, String> responses){
                // A null response map is ignored. An empty name shows an error and nothing is
                // posted.
                if (responses != null){
                    String inName = responses.get(nameLabel);
                    if (inName.length() == 0) {
                        FxDialogs.error(JavaApplication.getLabel("ccamsub4"), nameLabel);
                    }
                    else {
                        CameraSubmitter.this.submit(inName, xml);
                        FxDialogs.info(JavaApplication.getLabel("ccamsub5"), JavaApplication.getLabel("ccamsub6"));
                    }
                }          
            }
        }, -1.0);
    }
    
    public void submit(Stage parent, List<String> camNames){
        String xml = getCamsXml(camNames);
        showDialog(parent, xml);
    }
    
    private void submit(String msg, String xml){
        String url = JavaApplication.getApp().getString(URL_ID_SUBMITCAM);
        HttpRequestHelper rh = new HttpRequestHelper();
        HttpPost postreq = (HttpPost)rh.GetRequest(url, true);   
        HashMap<String, String> postparams = new HashMap<String, String>();
        // The message is the entered name, two BR separators and then the XML, cut by
        // StringTools.truncate to 4000 characters.
        String msgText = msg + StringTools.BR + StringTools.BR + xml;
        msgText = StringTools.truncate(msgText, 4000);
        postparams.put("msg", msgText);
        postparams.put("check", "CHECK_TOKEN_PLACEHOLDER");
        rh.setPostParams(postreq, postparams);
        rh.executeRequest(rh.getClient(), postreq);
    }
}
