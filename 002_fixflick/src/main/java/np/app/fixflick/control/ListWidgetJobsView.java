/*
 * Base for a row widget that shows one job in a JobsView list. It holds the job, moves it up or
 * down in the view's job list, and removes it, optionally with a fade-and-collapse animation. It
 * also refreshes the thumbnail when the job reports a thumbnail reset. showDetails switches jobs
 * by detaching the reset observer from the old job and attaching it to the new one. Subclasses
 * supply show and updateThumbnail, and setJobsView must be called before the move and remove
 * handlers, which use jobsView.
 */
package np.app.fixflick.control;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

/**
 * Abstract base class for JobsView entry widgets
 *
 */
public abstract class ListWidgetJobsView extends HBox {

    /**
     * Length of the collapse-and-fade played before a job is removed from the view.
     */
    private static final Duration ANIMATIONDURATION = Duration.millis(100);

    @FXML
    public HBox                   fxRoot;
    protected Job                 job                       = null;
    protected JobsView            jobsView;
    
    /**
     * Listener for job thumbnail resets.
     * This can happen asynchronously,
     * so the thumbnail is updated on the FX thread
     */
    private final Delegs.VoidObserver jobThumbnailResetListener = new Delegs.VoidObserver() {
        @Override
        public void invoke() {
            ListWidgetJobsView.this.handleJobThumbnailReset();
        }
    };
    
    /**
     * Volatile because it is set from the reset callback, which may run off the FX thread, and
     * read on the FX thread; several resets collapse into one thumbnail update.
     */
    private volatile boolean isThumbnailReset                  = false;


    protected void bind() {
        if (job != null)
            job.addObserverThumbnailReset(jobThumbnailResetListener);
    }

    @FXML
    public void fxHandleBtnDown() {
        final Job myJob = this.job;
        final ObservableList<Job> jobs = this.jobsView.getJobs();
        // Example: in [A, B, C] with B at 1, B is removed giving [A, C] and reinserted at 2 giving
        // [A, C, B]; the last job is left in place.
        final int idx = jobs.indexOf(myJob);
        if (idx < jobs.size() - 1) {
            jobs.remove(myJob);
            jobs.add(Math.min(jobs.size(), idx + 1), myJob);
        }
    }

    @FXML
    public synchronized void fxHandleBtnRemove() {
        this.removeJob(true);
    }

    @FXML
    public void fxHandleBtnUp() {
        final Job myJob = this.job;
        final ObservableList<Job> jobs = this.jobsView.getJobs();
        // Example: in [A, B, C] with C at 2, C is removed giving [A, B] and reinserted at 1 giving
        // [A, C, B]; the first job is left in place.
        final int idx = jobs.indexOf(myJob);
        if (idx > 0) {
            jobs.remove(myJob);
            jobs.add(Math.max(0, idx - 1), myJob);
        }
    }

    /**
     * Returns null when there is no job, or after logging any exception raised while fetching the
     * filtered thumbnail.
     */
    protected Image getImage() {
        if (this.job == null) {
            return null;
        } else {
            try {
                return this.job.getThumbnailFiltered().getImage();
            } catch (final Exception ex) {
                JavaApplication.log(ex);
                return null;
            }
        }
    }

    /**
     * If several resets arrive before the FX thread runs, the first queued runnable clears the
     * flag and updates; later ones see false and skip the redundant update.
     */
    protected void handleJobThumbnailReset() {
        this.isThumbnailReset = true;
        Platform.runLater(
                new Runnable() {
                    @Override
                    public void run() {
                        if (ListWidgetJobsView.this.isThumbnailReset) {
                            ListWidgetJobsView.this.isThumbnailReset = false;                                 
                            ListWidgetJobsView.this.updateThumbnail();
                        }
                    }
                });
    }


    public void removeJob(final boolean animate) {
        removeJob(animate, null);
    }

    /**
     * The callback always runs after the job has been removed from the view: immediately when not
     * animating, or in the timeline's finished handler when animating.
     */
    public void removeJob(final boolean animate, final Runnable callback) {

        if (!animate) {
            this.jobsView.removeJob(this.job);
            if (callback != null) {
                callback.run();
            }
        } else {
            // Pref height and opacity both go to 0 over one non-reversing cycle, so the row
            // shrinks and fades out before removal.
            final KeyValue kv = new KeyValue(this.fxRoot.prefHeightProperty(), 0);
            final KeyValue kv2 = new KeyValue(this.fxRoot.opacityProperty(), 0);
            final KeyFrame keyFrame = new KeyFrame(ANIMATIONDURATION, kv, kv2);
            final Timeline timeline = new Timeline();
            timeline.setCycleCount(1);
            timeline.setAutoReverse(false);
            timeline.getKeyFrames().addAll(keyFrame);
            timeline.onFinishedProperty().set(new EventHandler<ActionEvent>() {

                @Override
                public void handle(final ActionEvent actionEvent) {
                    ListWidgetJobsView.this.jobsView.removeJob(ListWidgetJobsView.this.job);
                    if (callback != null) {
                        callback.run();
                    }
                }
            });
            timeline.play();
        }
    }

    public void setJobsView(final JobsView jobsView) {
        this.jobsView = jobsView;
    }

    protected abstract void show();

    /**
     * Shows the details of a job
     *
     * @param jm
     *            job to be displayed
     */
    public void showDetails(final Job jm) {
        // show runs first even when the job is unchanged, which refreshes the current job's
        // display; a different job gets its observer moved and is shown again.
        this.show();
        if (jm != this.job) {
            this.unbind();
            this.job = jm;
            this.show();
            this.bind();
        }
    }

    protected void unbind() {
        if (job != null)
            job.removeObserverThumbnailReset(jobThumbnailResetListener);
        
    }

    public abstract void updateThumbnail();
}
