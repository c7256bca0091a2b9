/*
 * Records one undoable change to a live Job as two detached snapshot jobs rebuilt from saved XML
 * and persisted data, and restores one of them onto the live job. The constructor parses the
 * before and after data into fresh dummy jobs. restoreSettings turns a snapshot back into XML,
 * parses that into the live job, and then copies persisted data under the job's write lock. With
 * no before data, undo resets parts, output settings and interlacing, and leaves a single new cut
 * section.
 */
package np.app.fixflick.model;

import org.op.tools.app.undo.UndoRedoStep;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.SavedJobData;
import org.op.video.job.copypaste.JobXml;

public class JobUndoRedo implements UndoRedoStep {
	
	private final Job 						job;	
	private final Job jobBefore;
	private final Job jobAfter;
	
	private boolean isDataDifferent;
	
	protected void replaceCutSections( Job srcJob ){
		job.getCutSections().clear();
		
		for ( CutSection cs : srcJob.getCutSections().getList() ){
			cs.setJob(this.job);
			job.getCutSections().add(cs);
		}
	}



	public JobUndoRedo( Job j, SavedJobData before, SavedJobData after ){		
		this.job = j;
		
		JobXml jx = new JobXml();
		
		if ( before != null ){
			this.jobBefore	= getCopy( j );
			jx.parseXml(jobBefore,  before.getXml(), false);
			if ( before.getData() != null ) {
				jobBefore.getAdditionalData().setPersistedData( before.getData().getPersistableData() );
			}
		} else {
			this.jobBefore = null;
		}
		
		
		this.jobAfter	= getCopy( j );
		
		
		jx.parseXml(jobAfter,  after.getXml(), false);
		if ( after.getData() != null ) {
			jobAfter.getAdditionalData().setPersistedData( after.getData().getPersistableData() );
		}
		
		// Without before data the step always counts as a change; otherwise the two saved states
		// are compared.
		isDataDifferent = true;
		if ( before != null ){
			isDataDifferent = !SavedJobData.equals(before, after);
		}
	}
	
	private Job getCopy( Job j ){
		// Snapshots take only the meta and the image flag from the live job; everything else comes
		// from parsing.
		Job jc	= JobFactory.getInstance().getJobDummy();
		
		jc.setMeta( j.getMeta() );
		jc.getInputFile().setIsImage( j.getInputFile().isImage() );
		return jc;
	}
	
	public Job getJobAfter() {
		return jobAfter;
	}
	
	public Job getJobBefore() {
		return jobBefore;
	}
	
	public boolean isDataDifferent() {
		return isDataDifferent;
	}
	
	

	@Override
	public void redo() {
		try {
			
			// The flag stays set through the data reset and the change notification, and finally
			// clears it even if restoring throws.
			job.setUndoingOrRedoing(true);

			
			restoreSettings(jobAfter);
			job.triggerDataReset();
			job.changed( true);
		}finally {
			job.setUndoingOrRedoing(false);
		}
		
	}
	
	
	private void restoreSettings( Job srcJob ){
		JobXml jx = new JobXml();
		String restorexml = jx.getXml(srcJob);
		jx.parseXml(job, restorexml, true);
		
		//restore persistent info
		if ( srcJob.getAdditionalData() != null && job.getAdditionalData() != null ){
			synchronized (job.getSyncWriteData()) {
				job.getAdditionalData().setPersistedData(srcJob.getAdditionalData().getPersistableData());
			}
		}

	}

	@Override
	public void undo() {
		try {
			job.setUndoingOrRedoing(true);
			
			
			if( jobBefore == null ){
				job.getJobParts().reset();
				job.getOutputSettings().reset();
				job.setInterlaced(false);
				job.getCutSections().clear();
				job.getCutSections().add( new CutSection( job ) );
			} else {
				restoreSettings( jobBefore );
			}
			job.triggerDataReset();
			job.changed(true);
		}finally {
			job.setUndoingOrRedoing(false);
		}
		
	}

}
