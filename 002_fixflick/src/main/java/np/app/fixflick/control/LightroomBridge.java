/*
 * Passes a list of files to an external application through the URL scheme in the URL constant. It
 * first writes the absolute paths, one per line, to lviret.txt in the plugin directory, reads the
 * file back to verify it and navigates to URL plus "retfile". If any of these steps fails, it
 * falls back to one URL call per file, run on an executor with a pause after each call. The plugin
 * directory is derived from the running jar's path.
 */
package np.app.fixflick.control;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxBrowser;
import org.op.tools.os.OsTools;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;

public class LightroomBridge {
   /**
    * The pause taken after each per-file URL call in sendFilesViaUrlCalls.
    */
   private static final int SLEEP_BETWEEN_LR_URL_CALLS = 2500;
   
   private static final String FILENAME_LVIRET = "lviret.txt";
   private static final String FILENAME_LVIARGS = "lviargs.txt";
   
   private static final String URL = "lightroom://com.nullplussoftware.liquivid.videoimprove/";
   
   private ExecutorService getExecutor() {
      return NpThreadPool.getInstance().getExecutor(getClass().getName(), 1);
   }
   
   /**
    * Get path to the Lightroom plugin directory as string
    */
   public String getLrPluginPath() {
      String path = FxApp.getApp().getCurrentJarPath();
      Path p = Paths.get(path);
      // On macOS the directory is five levels above the jar path and elsewhere two. For example,
      // /opt/x/lib/app.jar gives /opt/x.
      if (OsTools.isOsMac())
         p = p.getParent().getParent().getParent().getParent().getParent();
      else
         p = p.getParent().getParent();
      return p.toString();
   }
   
   public String getLviArgsFilePath() {
      Path p = Paths.get(getLrPluginPath(), FILENAME_LVIARGS);
      return p.toString();
   }
   
   private String getLviRetFilePath() {
      Path p = Paths.get(getLrPluginPath(), FILENAME_LVIRET);
      return p.toString();
   }
   
   private void importFile(File f) {
      try {
         String url = URL;
         // URLEncoder encodes spaces as '+', and each '+' is swapped for %20. For example, /v/a
         // b.mov is appended to URL as %2Fv%2Fa%20b.mov.
         url += URLEncoder.encode(f.getAbsolutePath()).replace("+", "%20");         
         JavaApplication.log("Calling LR: " + url);
         FxBrowser.navigate(url);
      }
      catch (Exception ex) {
         JavaApplication.log(ex);
      }
   }
   
   /**
    * Sends the given file names to Lightroom via the ret file or via url calls
    * @param files
    */
   public void importFilesInLightroom(final List<File> files) {
      // A null list is ignored. An empty list still writes an empty ret file, passes verification
      // and triggers the retfile call.
      if (files == null)
         return;
      
      //Test if we can use the retfile for sending...
      if (sendFilesViaRetFile(files))
         return;
      
      sendFilesViaUrlCalls(files);         
   }
   
   private boolean sendFilesViaRetFile(final List<File> files) {
      try {      
         StringBuilder sb = new StringBuilder();
         for(File f : files) {
            sb.append(f.getAbsolutePath());
            sb.append("\n");
         }
         String fileText = sb.toString();
         
         String lviRetFilePath = getLviRetFilePath();
         JavaApplication.log("LviRet path: " + lviRetFilePath);
         JavaApplication.log("content: " + fileText + "\n");
         
         File file = new File(lviRetFilePath);
         FileTools.writeStringToFile(file, fileText);
         
         String verify = FileTools.readFileToString(file);
         JavaApplication.log("verify " + verify + "\n");
         
         // The comparison uses trimmed text, so trailing whitespace differences are tolerated. A
         // mismatch throws into the catch, so the method returns false and the caller falls back
         // to URL calls.
         boolean equals = verify.trim().equals(fileText.trim());         
         if (!equals)
            throw new Exception("sendFilesViaRetFile() written string does not equal");         
         
         // lightroom://com.nullplussoftware.liquivid.videoimprove/retfile
         String url = URL;
         url += "retfile";
         JavaApplication.log("Calling LR: " + url);
         FxBrowser.navigate(url);
               
         // Reached only when the read-back matched, so this is always true.
         return equals;
      }
      catch (Exception ex) {
         // Any failure, including one from navigate after the file was written, is logged and
         // reported as false.
         JavaApplication.log(ex);
      }
      
      return false;
   }
   
   private void sendFilesViaUrlCalls(final List<File> files) {
      // The loop runs on the executor so the pauses do not block the caller. A pause also follows
      // the last file.
      Runnable task = new Runnable() {
         @Override public void run() {                        
            for(File f : files) {
               importFile(f);
               ThreadTools.sleep(SLEEP_BETWEEN_LR_URL_CALLS);
            }
         }
      };
      
      getExecutor().execute(task);
   }
}
