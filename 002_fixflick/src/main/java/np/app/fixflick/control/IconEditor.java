/*
 * Sets up an icon-animation editor by joining the palette, animate and output panels and an
 * IconAnimatorPreview to one job. After setJob, showing is deferred to the FX thread. A cached
 * palette is shown directly; otherwise the palette is computed inside a progress dialog, and the
 * grid and preview follow on completion. isImageAnalyzed backs isInitFinished, which the preview
 * checks before applying filters, so the flag must be true before showPreview runs. Filter panels
 * with no role here have updates switched off.
 */
package np.app.fixflick.control;

import javafx.application.Platform;
import javafx.scene.control.TitledPane;

import np.app.fixflick.control.filterpanels.FilterPanelAnimate;
import np.app.fixflick.control.filterpanels.FilterPanelPalette;
import np.app.fixflick.control.filterpanels.OutPanelIconAnimator;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.tools.observers.RunnableProgress;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColorMap;

public class IconEditor extends PhotoEditor {
    private IconAnimatorPreview iaPreview = null;
    FilterPanelPalette panelPalette;
    FilterPanelAnimate panelAnimate;

    OutPanelIconAnimator outPanel = null;

    private boolean isImageAnalyzed = false;


    //show dialog if palette wasn't calculated before
    //do direct if was cached
    @Override
    public boolean setJob(Job j) {
        // The branch below runs only after the base class accepts the job. A rejected job returns
        // false and schedules nothing.
        boolean ok = super.setJob(j);
        if (ok) {
            JobPartColorMap jpcm = getJob().getJobParts().getColorMap();
            // A non-null palette matrix means analysis already happened, so the progress dialog is
            // skipped.
            if (null != jpcm.getMatPalette()) {
                Platform.runLater(new Runnable() { @Override
                public void run() {
                    showDirect();
                }});
            } else {
                Platform.runLater(new Runnable() { @Override
                public void run() {
                    calcPaletteAndShow();
                }});
            }
            return true;
        }
        return false;
    }

    private void calcPaletteAndShow() {
        FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("GenericProgressBarDialog"));
        GenericProgressBarDialog sp = (GenericProgressBarDialog) fxrc.controller;
        // addObserver ties the dialog's progress display to the color map's analysis progress. The
        // runnable computes the palette and then sets isImageAnalyzed.
        RunnableProgress rp = new RunnableProgress() {
            @Override
            public void addObserver(Delegs.IntIntObserver obs) {
                JobPartColorMap jpcm = job.getJobParts().getColorMap();
                jpcm.obsProgressAnalysis.add(obs);
            }

            @Override
            public Runnable getRunnable() {
                return new Runnable() { @Override
                public void run() {
                    JobPartColorMap jpcm = job.getJobParts().getColorMap();
                    jpcm.calcPalette(true);
                    isImageAnalyzed = true;
                }};
            }
        };
        sp.setRun(rp);
        // The completion runnable builds the palette grid and then applies filters, which now pass
        // the isInitFinished check.
        sp.show(fxrc, JavaApplication.getLabel("imganalyze"), false, new Runnable() { @Override public void run() {
            panelPalette.initGrid();
            showPreview();
        }});
    }

    public TitledPane createOutPanel() {
        String fxml = AppFace.get().getFxml("OutPanelIconAnimator", "filterpanels");
        // The panel is bound to the current job, so this has to run after a job is set.
        outPanel = OutPanelIconAnimator.load(this, fxml);
        outPanel.setModel(job, job.getJobParts());
        return outPanel.fxTpRoot;
    }

    public TitledPane createPanelAnimate() {
        String fxml = AppFace.get().getFxml("FilterPanelAnimate", "filterpanels");
        FxRootControl fxrc = FxTools.load(fxml);
        panelAnimate = (FilterPanelAnimate) fxrc.controller;
        panelAnimate.setParent(getFiltersPanel());
        panelAnimate.setModel(job, job.getJobParts());
        return panelAnimate.fxTpRoot;
    }

    public TitledPane createPanelPalette() {
        String fxml = AppFace.get().getFxml("FilterPanelPalette", "filterpanels");
        FxRootControl fxrc = FxTools.load(fxml);
        panelPalette = (FilterPanelPalette) fxrc.controller;
        panelPalette.setParent(getFiltersPanel());
        panelPalette.setModel(job, job.getJobParts());
        return panelPalette.fxTpRoot;
    }

    public IconAnimatorPreview getPreview() {
        return iaPreview;
    }

    @Override
    protected String getPreviewFxmlId() {
        return "IconAnimatorPreview";
    }

    @Override
    public void initFilterPanel() {
        super.initFilterPanel();
        // Switches off updates from panels that this editor does not use.
        getFiltersPanel().fpColor.setDoUpdate(false, false);
        getFiltersPanel().fpEffect.setDoUpdate(false, false);
        getFiltersPanel().fpFisheye.setDoUpdate(false, false);
        getFiltersPanel().fpFlicker.setDoUpdate(false, false);
        getFiltersPanel().fpMeta.setDoUpdate(false, false);
        getFiltersPanel().fpNoise.setDoUpdate(false, false);
        getFiltersPanel().fpRounded.setDoUpdate(false, false);
        getFiltersPanel().fpShake.setDoUpdate(false, false);
        getFiltersPanel().fpSharpness.setDoUpdate(false, false);
        getFiltersPanel().fpSpeed.setDoUpdate(false, false);
        getFiltersPanel().fpText.setDoUpdate(false, false);
        getFiltersPanel().opOutput.setDoUpdate(false, false);
    }

    @Override
    protected void initPreview() {
        super.initPreview();
        // The cast relies on getPreviewFxmlId loading an IconAnimatorPreview. The fit size starts
        // at the job's original image dimensions.
        iaPreview = (IconAnimatorPreview) pPreview;
        iaPreview.setZoom(2);
        iaPreview.setJob(job);
        iaPreview.setEditor(this);
        iaPreview.fxImgPhoto.setFitWidth(getJob().getOriginalSize().width);
        iaPreview.fxImgPhoto.setFitHeight(getJob().getOriginalSize().height);

    }

    @Override
    public boolean isInitFinished() {
        return isImageAnalyzed;
    }


    private void showDirect() {
        // The flag is set before showPreview, so applyFilters is not skipped.
        isImageAnalyzed = true;
        panelPalette.initGrid();
        showPreview();
    }

    private void showPreview() {
        if (null != iaPreview) {
            iaPreview.applyFilters();
        }
    }

    @Override
    public void updateFilterCacheAndShowCurrentFrame() {
        // Both the immediate and the delayed variants refresh the preview's filters at once.
        if (null != iaPreview) {
            iaPreview.updateFilters();
        }
    }

    @Override
    public void updateFilterCacheAndShowCurrentFrameDelayed() {
        if (null != iaPreview) {
            iaPreview.updateFilters();
        }
    }
}
