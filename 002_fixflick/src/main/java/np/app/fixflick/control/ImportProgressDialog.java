/*
 * Turns dropped files into jobs while showing progress in a pseudo-modal dialog. init calls
 * beginLoad, which stops the players, expands the dropped entries into a file list in a worker,
 * optionally runs the FFmpeg check on that list, then hands it to loadFiles. loadFiles builds one
 * Job per file in a second worker, posts progress to the FX thread and, when done, closes the
 * dialog with the jobs and any error messages. The canceled flag is shared between the Cancel
 * button and the worker loop; getJobs returns the result only after closing.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.db.JobPersistor;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.job.JobFactory;
import org.op.video.meta.FileMetaReader;

public class ImportProgressDialog extends PseudoModalDialog
{

   private List<Job> readJobs = null;

   @FXML
   public ProgressBar fxProgressBar;
   @FXML
   public Button fxBtnCancel;
   private boolean canceled = false;
   private List<File> draggedFiles = new ArrayList<>();

   public void beginLoad()
   {
      RootScene root = (RootScene)FxApp.getApp().getMainStage().getScene();
      root.stopPlayers();
      canceled = false;
      if (null != fxProgressBar)
         fxProgressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
      // With null or no dropped files no worker starts, so the dialog is never closed from here
      // and getJobs stays null.
      if (draggedFiles != null && draggedFiles.size() != 0)
      {
         final List<File> allFiles = new ArrayList<File>();
         FxTools.runInWorker(new Runnable()
         {
            @Override
            public void run()
            {
               // get all files dropped
               allFiles.addAll(FileTools.getAllFiles(draggedFiles));
            }
         }, new Runnable()
         {
            @Override
            public void run()
            {
               if (FileMetaReader.ALLOWVIDEO)
               {
                  ImportFfMpegCheck ffcheck = new ImportFfMpegCheck(FxApp.getApp().getMainStage());
                  // The check may remove non-image entries from allFiles, which is the same list
                  // loadFiles then reads.
                  ffcheck.checkFfMpeg(allFiles);
               }
               loadFiles(allFiles);
            }
         });
         
      }
   }

   @Override
   protected void close()
   {
      super.close();
      System.gc();
   }

   private void close(List<Job> jobs, List<String> corruptFiles)
   {
      readJobs = jobs;
      close();
      JobImportErrorDialog.showIfNeeded(corruptFiles);
   }

   @FXML
   public void fxHandleBtnCancel()
   {
      if (!canceled)
      {
         // The worker reads the flag only after each file, so the file in progress still finishes;
         // disabling the button stops repeated clicks.
         canceled = true;
         fxBtnCancel.setText(JavaApplication.getLabel("ccancelling"));
         fxBtnCancel.setDisable(true);
      }
   }

   public List<Job> getJobs()
   {
      return readJobs;
   }

   @Override
   protected void init()
   {
      beginLoad();
   }

   @Override
   protected boolean isPreventCloseApp()
   {
      return true;
   }

   private void loadFiles(final List<File> allFiles)
   {
      if (null != fxProgressBar)
         fxProgressBar.setProgress(0);
      // show progress while background doing work
      final List<Job> jobs = new ArrayList<Job>();
      final List<String> errorFiles = new ArrayList<String>();
      FxTools.runInWorker(new Runnable()
      {
         @Override
         public void run()
         {
            int counter = 0;
            for (File f : allFiles)
            {
               try
               {
                  Job j = JobFactory.getInstance().getJob(f.getAbsolutePath(), JobPersistor.getInstance());
                  jobs.add(j);
               }
               catch (JobCreateException je)
               {
                  // A file that cannot become a job adds its message to errorFiles, shown after
                  // closing, and the loop moves on.
                  errorFiles.add(je.getMsg());
               }
               counter++;
               setProgress(allFiles, counter);
               ThreadTools.sleep(100);
               // Cancelling clears both lists, so getJobs returns an empty list and showIfNeeded
               // shows no error dialog.
               if (canceled)
               {
                  jobs.clear();
                  errorFiles.clear();
                  break;
               }
            }
         }
      }, new Runnable()
      {
         @Override
         public void run()
         {
            // close changes the UI, so it is posted to the FX application thread.
            Platform.runLater(new Runnable()
            {
               @Override
               public void run()
               {
                  if (null != fxProgressBar)
                     fxProgressBar.setProgress(1);
                  close(jobs, errorFiles);
               }
            });
         }
      });
   }

   public void setFiles(List<File> draggedFiles)
   {
      this.draggedFiles = draggedFiles;
   }

   private void setProgress(final List<File> allFiles, final int counter)
   {
      if (null != fxProgressBar)
         Platform.runLater(new Runnable()
         {
            @Override
            public void run()
            {
               // Fraction of files done, e.g. 3 of 4 files gives 0.75; the final 1 is set just
               // before closing.
               double val = (double)counter / (double)allFiles.size();
               fxProgressBar.setProgress(val);
            }
         });
   }

}
