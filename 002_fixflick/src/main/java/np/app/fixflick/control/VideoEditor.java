/*
 * Edits one video job: it mirrors the job's cut sections into an observable list, hosts a loaded
 * player view and a filters panel, and wires key handling, the mask canvas and the section export
 * radio buttons. initialize must run before setJob, because setJob passes the job to the filters
 * panel that initialize creates, then fills the section list, selects the export mode and loads
 * the player. stop and resume pause and restart the player together with background thumbnail
 * extraction, which is guarded by a shared flag and lock. Preview refreshes are skipped when a
 * jobs view is set but not showing.
 */
package np.app.fixflick.control;

import java.io.File;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.filterpanels.CanvasController;
import np.app.fixflick.view.ListCellCutSection;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.VideoThumbnailExtractor;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

public class VideoEditor extends EditorBase {

  /**
   * UI mirror of the job's cut sections, bound as the list view's items in initialize; additions
   * and removals are applied to both this list and the job so the two stay in step.
   */
  protected final ObservableList<CutSection> cutSections = FXCollections.observableArrayList();

  protected VideoPlayerV player;

  @FXML
  public Button fxBtnAddCutSect;
  @FXML
  public AnchorPane playerRoot;
  @FXML
  public AnchorPane fxPlayerPane;
  @FXML
  public AnchorPane fxAnchorRight;
  @FXML
  public AnchorPane fxRoot;
  @FXML
  public Node fxImgLoader;
  @FXML
  public ImageView fxImgExportOor;
  @FXML
  public ListView<CutSection> fxListCutSections;
  @FXML
  public VBox fxVboxPlayer;
  @FXML
  public VBox fxVbCutSections;
  @FXML
  public HBox fxHboxAddSect;
  @FXML
  public SplitPane fxSplitPlayer;

  @FXML
  public ToggleGroup fxGroupSectionExport = new ToggleGroup();
  @FXML
  public RadioButton fxRbSectIndividual;
  @FXML
  public RadioButton fxRbSectMerged;

  protected Job job = null;
  VideoPlayerKeyHandler vpk;
  /**
   * Divider fraction for the player split pane, recomputed in handlePlayerResized and applied
   * later on the FX thread.
   */
  private float playerDividerPosition = 0.5f;

  protected FiltersPanel fp;
  private JobsViewAdvanced jobsView = null;
  private CanvasController canvasController = null;

  File downsizedVideoForThumnbails = null;

  /**
   * Read and written only while holding extractTnSyncObj, so start and stop cannot both begin or
   * both cancel an extraction.
   */
  private volatile boolean isExtractingThumbnails = false;
  private final Object extractTnSyncObj = new Object();

  /**
   * The section goes into the job first and the job is marked changed, then it is mirrored into
   * the list; export options are rechecked because the count may now exceed one.
   */
  protected void addSection() {
    CutSection cutSection = new CutSection(job);
    job.getCutSections().add(cutSection);
    job.changed(false);
    cutSections.add(cutSection);
    enableCutSectionExportOptions();
  }

  /**
   * Player and thumbnail extraction are stopped for the analysis and resumed in its callback
   * whatever the result. If stopping or starting the analysis throws, the exception is dropped and
   * this method never calls the callback.
   */
  @Override
  public void analyzeVideo(final Delegs.BooleanObserver callback) {
    try {
      stop();
      new VideoAnalysisRunner(job).analyzeVideo(new Delegs.BooleanObserver() {
        @Override
        public void invoke(boolean success) {
          VideoEditor.this.resume();
          if (null != callback)
            callback.invoke(success);
        }
      });
    } catch (Exception e) {
    }
  }

  /**
   * Appends without clearing, so any reload must clear the list first, as handleJobDataReset does;
   * the first section is then selected if there is one.
   */
  protected void createCutSections() {
    for (CutSection cutSection : job.getCutSections().getList())
      cutSections.add(cutSection);

    if (cutSections.size() > 0)
      fxListCutSections.getSelectionModel().select(0);

    enableCutSectionExportOptions();
  }

  /**
   * Marks the editor disposed before tearing down, stops mask painting only when a canvas exists,
   * and expects the player to have been created.
   */
  @Override
  public void dispose() {
    disposed = true;
    if (canvasController != null)
      canvasController.stopPainting();
    player.dispose();
    PopOverCreator.closeAllPops();
  }

  /**
   * Choosing individual or merged export only matters with two or more sections; with one section
   * both radio buttons are disabled.
   */
  private void enableCutSectionExportOptions() {
    try {
      boolean enabled = cutSections.size() > 1;

      if (null != fxRbSectIndividual)
        fxRbSectIndividual.setDisable(!enabled);
      if (null != fxRbSectMerged)
        fxRbSectMerged.setDisable(!enabled);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @FXML
  public void fxHandleBtnAddSection() {
    addSection();
  }

  @FXML
  public void fxHandleKeyPressed(KeyEvent keyEvent) {
    vpk.handle(keyEvent);
  }

  @FXML
  public void fxHandleToggleSectionExport() {
    // If neither button ends up selected, the selection is restored from the job's settings;
    // otherwise the chosen mode is written back to the job.
    if (!fxRbSectIndividual.isSelected() && !fxRbSectMerged.isSelected()) {
      // Ensure one is always selected
      fxRbSectIndividual.setSelected(job.getOutputSettings().isExportSectionsIndividually());
      fxRbSectMerged.setSelected(!fxRbSectIndividual.isSelected());
    } else
      job.getOutputSettings().setCutSectionsExportIndividually(fxRbSectIndividual.isSelected());
  }

  public ObservableList<CutSection> getCutSections() {
    return cutSections;
  }

  @Override
  public CanvasController getCanvasController() {
    return canvasController;
  }

  @Override
  public Stage getEditorDialogStage() {
    return FxApp.getApp().getMainStage();
  }

  @Override
  public FiltersPanel getFiltersPanel() {
    return fp;
  }

  @Override
  public Job getJob() {
    return job;
  }

  @Override
  public PlayerAnchorPane getPlayer() {
    return player;
  }

  protected void handleJobDataReset() {
    cutSections.clear();
    createCutSections();
  }

  public void handlePlayerResized() {
    // Nothing is computed until the split pane, player and player root all exist.
    if (null == fxSplitPlayer || player == null || playerRoot == null)
      return;

    try {
      // Example: aspect 1.78 and width 800 give 800 / 1.78 + 40 ≈ 489; in a 700-high split that is
      // ≈ 0.70, and the result is capped at 0.95. An aspect below 1 is treated as 1.
      float aspect = Math.max(1, player.getAspectRatio());
      float playerHeight = (float) (playerRoot.getWidth() / aspect + 40);
      float splitHeight = (float) fxSplitPlayer.getHeight();
      playerDividerPosition = (float) Math.min(0.95, playerHeight / splitHeight);

      // Update the divider in the UI thread
      Platform.runLater(new Runnable() {
        @Override
        public void run() {
          fxSplitPlayer.setDividerPosition(0, playerDividerPosition);
        }
      });
    } catch (Exception ex) {
    }
  }

  public void hideLoaderImage() {
    if (fxImgLoader.isVisible())
      fxImgLoader.setVisible(false);
  }

  @Override
  public void initFilterPanel() {
    /* Create Filters Panel with the specified data */
    FxRootControl fxrcFiltPanel = FiltersPanel.getNewFiltersPanel();
    fp = (FiltersPanel) fxrcFiltPanel.controller;
    fp.setEditor(this);
    fp.setJob(job);
    if (null != fxAnchorRight)
      fxAnchorRight.getChildren().add((AnchorPane) fxrcFiltPanel.root);
  }

  @FXML
  public void initialize() {
    // Any running ffmpeg processes are destroyed before the controls are wired.
    FfMpegExecutor.destroyAll();

    fxRbSectIndividual.setToggleGroup(fxGroupSectionExport);
    fxRbSectMerged.setToggleGroup(fxGroupSectionExport);
    fxListCutSections.setItems(cutSections);

    initFilterPanel();

    startDelayedUpdateThread();

    enableCutSectionExportOptions();
  }

  /**
   * Each list cell receives this editor.
   */
  private void initList() {
    fxListCutSections.setCellFactory(new Callback<ListView<CutSection>, ListCell<CutSection>>() {
      @Override
      public ListCell<CutSection> call(ListView<CutSection> param) {
        return new ListCellCutSection(VideoEditor.this);
      }
    });
  }

  private void initPlayer() {
    // The loaded player root replaces playerRoot and is inserted at the top of the player box.
    FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("VideoPlayerV"));
    player = (VideoPlayerV) fxrc.controller;
    player.setJob(job);
    player.setVideoEditor(this);
    playerRoot = (AnchorPane) fxrc.root;

    fxVboxPlayer.getChildren().add(0, playerRoot);

    // A player with a mask view gets the mask painting canvas.
    if (player instanceof VideoPlayerVWithMask) {
      canvasController = new CanvasController(this);
      canvasController.setCanvas(player.fxImgVideo, ((VideoPlayerVWithMask) player).fxImgMask, job.getOriginalSize());
      canvasController.readJob();
    }

    // Every width change of the player recomputes the split divider.
    playerRoot.widthProperty().addListener(new ChangeListener<Number>() {
      @Override
      public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        handlePlayerResized();
      }
    });

    // The same key handler is shared with the filters panel, and the export radio buttons are
    // registered as control event filters for it.
    vpk = new VideoPlayerKeyHandler(player);
    fp.setVideoPlayerKeyHandler(vpk);

    vpk.setControlEventFilters(new Control[]{fxRbSectIndividual, fxRbSectMerged});
    initList();
  }

  @Override
  public boolean isInitFinished() {
    return true;
  }

  @Override
  protected void quickUpdatePreview() {
    // Runs only when no jobs view is set or the jobs view is showing.
    if (jobsView == null || jobsView.isShowing())
      if (player != null)
        player.updateFiltersQuick();
  }

  public void removeCutSection(CutSection cutSectModel) {
    // The last section is never removed; instead its range is reset to frame 0 through the
    // player's frame count.
    if (cutSections.size() > 1) {
      job.getCutSections().remove(cutSectModel);
      cutSections.remove(cutSectModel);
      job.changed(false);

    } else {
      // Just reset the last cut section to the full range
      cutSectModel.setStartFrame(0);
      cutSectModel.setEndFrame(player.getJobFramesCount());
    }
    enableCutSectionExportOptions();
  }

  @Override
  public void resume() {
    // The base resumes first, then the player and thumbnail extraction; exceptions from these are
    // dropped.
    super.resume();
    try {
      player.resume();
      startExtractVideoThumbnails();
    } catch (Exception ex) {
    }
  }

  /**
   * Applies to the selected section; with no selection the resulting exception is dropped and
   * nothing changes.
   */
  public void setCutSectionEnd(int frame) {
    try {
      fxListCutSections.getSelectionModel().getSelectedItem().setEndFrame(frame);
    } catch (Exception ex) {
    }
  }

  public void setCutSectionStart(int frame) {
    try {
      fxListCutSections.getSelectionModel().getSelectedItem().setStartFrame(frame);
    } catch (Exception ex) {
    }
  }

  /**
   * isInitJob stays true while the job is wired in, so updateFilterCacheAndShowCurrentFrame
   * ignores refreshes triggered meanwhile; finally clears it even if a step throws. Returns true
   * whenever no exception escapes.
   */
  @Override
  public boolean setJob(Job newJob) {
    try {
      isInitJob = true;
      job = newJob;
      createCutSections();
      fp.setJob(job);
      setJobInitPlayer();
      return true;
    } finally {
      isInitJob = false;
    }
  }

  private void setJobInitPlayer() {
    // The export radio buttons are set from the job's settings before the player is loaded.
    boolean exportSectionsIndividually = job.getOutputSettings().isExportSectionsIndividually();
    fxRbSectIndividual.setSelected(exportSectionsIndividually);
    fxRbSectMerged.setSelected(!exportSectionsIndividually);

    initPlayer();

    // When the job's data is reset, the section list is rebuilt from the job.
    job.observersDataReset.add(new Delegs.VoidObserver() {
      @Override
      public void invoke() {
        handleJobDataReset();
      }
    });
  }

  @Override
  public void setJobsView(JobsViewAdvanced view) {
    jobsView = view;
  }

  void startExtractVideoThumbnails() {
    // Extraction begins only if none is marked as running; the flag is set before the call, so a
    // later start is skipped until stop clears it.
    synchronized (extractTnSyncObj) {
      if (!isExtractingThumbnails)
        try {
          isExtractingThumbnails = true;
          VideoThumbnailExtractor.getExtractor().beginExtractThumbnails(job);
        } catch (Exception e) {
        }
    }
  }

  @Override
  public void stop() {
    super.stop();
    try {
      player.stop();
      stopExtractVideoThumbnails();
    } catch (Exception ex) {
    }
  }

  void stopExtractVideoThumbnails() {
    // Extraction is cancelled only if it is marked as running, and the flag is cleared first.
    synchronized (extractTnSyncObj) {
      try {
        if (isExtractingThumbnails) {
          isExtractingThumbnails = false;
          VideoThumbnailExtractor.getExtractor().cancel();
        }
      } catch (Exception e) {
      }
    }
  }

  public void updateExportOor() {
    try {
      // The shown index minus one, floored at 0, is tested; e.g. showing index 5 tests frame 4,
      // and showing 0 tests frame 0.
      int showing = Math.max(0, player.getShowingFrameIndex() - 1);
      boolean isOor = !job.getCutSections().isFrameInActiveCutSection(showing);
      // A frame inside an active section shows the video at full opacity; outside, the
      // out-of-range image is shown and the video drops to half opacity.
      if (!isOor) {
        if (null != fxImgExportOor)
          fxImgExportOor.setVisible(false);
        player.fxImgVideo.setOpacity(1);
      } else {
        if (null != fxImgExportOor)
          fxImgExportOor.setVisible(true);
        player.fxImgVideo.setOpacity(0.5);
      }
    } catch (Exception ex) {
      JavaApplication.log(ex);
    }
  }

  @Override
  public void updateFilterCacheAndShowCurrentFrame() {

    // The full filter refresh is skipped while setJob is running, and also when a jobs view is set
    // but not showing.
    if (isInitJob)
      return;

    if (jobsView == null || jobsView.isShowing())
      if (player != null)
        player.updateFilters();

  }

}
