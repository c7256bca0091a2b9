/*
 * Exposes a video Job as JavaFX properties for its fix toggles, effect, rotation, audio and output
 * settings, and keeps the properties and the job in step in both directions. updateFromJob copies
 * job state into the properties and updateJob writes the properties back into the job parts and
 * output settings. One shared listener on each property in allProps runs updateJob on change.
 * Observers on the job reload everything on a data reset and refresh width and height on a size
 * change. The isUpdatingFromJob and isUpdatingJob flags stop either direction from setting off the
 * other while it runs, and the static getJobsMap helpers expand jobs that export cut sections
 * individually into one model per section.
 */
package np.app.fixflick.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import np.app.fixflick.db.PresetReader;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;

public class JobModel {
	
	/**
	 * The one Job this model reads from and writes to; equals compares models by this job.
	 */
	final Job job;
	
	
	/**
	 * Single-model form: maps the model to a one-element list holding itself, with no cut-section
	 * expansion.
	 */
	public static HashMap<JobModel,List<JobModel>> getJobsMap( JobModel j ) {
		HashMap<JobModel,List<JobModel>> ret = new HashMap<>();
		List<JobModel> list = new ArrayList<>();
		list.add(j);
		ret.put(j, list);
		return ret;
	}
	
	/**
	 * Maps each model to the models that will actually be processed. When a job has more than one
	 * cut section and its output settings export sections individually, the value is a new
	 * JobModel per cut-section job; otherwise it is a list holding just the model. For example, a
	 * job with three cut sections and individual export gives a list of three models.
	 */
	public static HashMap<JobModel,List<JobModel>> getJobsMap( List<JobModel> jobList ) {
		HashMap<JobModel,List<JobModel>> jobsMap = new HashMap<>();
		for ( JobModel jm : jobList ){
			if ( jm.getJob().getCutSections().size() > 1 && jm.getJob().getOutputSettings().isExportSectionsIndividually() ) {
				List<Job> csJobs = jm.getJob().getCutSections().getCutSectionJobs();
				
				List<JobModel> csJobModels = new ArrayList<>();

				
				// Each new JobModel registers its own observers on the section job, and its
				// constructor pushes the section's values back into it.
				for ( Job csj : csJobs ) {
					csJobModels.add( new JobModel( csj ) );					
				}
				
				jobsMap.put(jm, csJobModels);
			} else {
				ArrayList<JobModel> lst = new ArrayList<JobModel>(); 
				lst.add(jm);
				jobsMap.put(jm, lst);
			}
		}
		return jobsMap;
	}

	/**
	 * The boolean toggles down to fixTiltShift mirror the enabled flags of job parts. The
	 * exceptions are noAudio, which mirrors the remove-audio output setting, and isInterlaced,
	 * which mirrors the job's interlacing flag.
	 */
	final BooleanProperty	fixFisheye 		= new SimpleBooleanProperty(false);
	final BooleanProperty	fixSharpen 		= new SimpleBooleanProperty(false);
	final BooleanProperty	fixRoundedCorners = new SimpleBooleanProperty(false);
	final BooleanProperty	fixNoise 		= new SimpleBooleanProperty(false);
	final BooleanProperty	fixShake 		= new SimpleBooleanProperty(false);
	final BooleanProperty	fixSpeed 		= new SimpleBooleanProperty(false);
	final BooleanProperty	fixColors 		= new SimpleBooleanProperty(false);
	final BooleanProperty	fixRotate 		= new SimpleBooleanProperty(false);
	final BooleanProperty	fixFlicker 		= new SimpleBooleanProperty(false);
	final BooleanProperty	fixEffect 		= new SimpleBooleanProperty(false);
	final BooleanProperty	fixWatermark 	= new SimpleBooleanProperty(false);
	final BooleanProperty	fixText 		= new SimpleBooleanProperty(false);
	final BooleanProperty	noAudio 		= new SimpleBooleanProperty(false);
	final BooleanProperty	isInterlaced 	= new SimpleBooleanProperty(false);
	final BooleanProperty	fixTiltShift 	= new SimpleBooleanProperty(false);
	final StringProperty	outFormat		= new SimpleStringProperty("");
	/**
	 * Width, height and quality start at 1 only until the constructor's updateFromJob overwrites
	 * them from the output settings.
	 */
	final IntegerProperty 	outQuality		= new SimpleIntegerProperty(1);
	final IntegerProperty 	outWidth		= new SimpleIntegerProperty(1);
	final IntegerProperty 	outHeight		= new SimpleIntegerProperty(1);
	final StringProperty 	inFileName		= new SimpleStringProperty("");
	final StringProperty	effectName		= new SimpleStringProperty("");
	/**
	 * Never read from the job: a non-empty value is a one-shot request that updateJob consumes to
	 * apply a preset, after which it is cleared.
	 */
	final StringProperty	lplPresetName	= new SimpleStringProperty("");

	final StringProperty 	denoiseDevice	= new SimpleStringProperty("");
	/**
	 * meta is filled from the job's metadata but is not in allProps, so changing it never reaches
	 * the job.
	 */
	final StringProperty 	meta			= new SimpleStringProperty("");
	final StringProperty 	camera			= new SimpleStringProperty("");
	final DoubleProperty 	rotAngle		= new SimpleDoubleProperty(0);
	final DoubleProperty 	outSpeed		= new SimpleDoubleProperty(1);
	final DoubleProperty 	outFps			= new SimpleDoubleProperty(25);
	final DoubleProperty 	imageOutputAsVideoDurationS	= new SimpleDoubleProperty(1);
	final DoubleProperty 	effectOpacity	= new SimpleDoubleProperty(1);
	final BooleanProperty 	flipV			= new SimpleBooleanProperty(false);
	final BooleanProperty 	flipH			= new SimpleBooleanProperty(false);
	
	/**
	 * Shared by all properties in allProps. A change to a null value is ignored, and any other
	 * change runs updateJob.
	 */
	final ChangeListener<Object> listChange;
	
	/**
	 * True only while updateFromJob copies job values into the properties; read through
	 * isAdjusting().
	 */
	boolean isAdjusting 		= false;
	/**
	 * Set while job values are pushed into the properties, in updateFromJob and in the size
	 * observer. While it is set, the listener's updateJob call returns at once instead of writing
	 * half-copied state back.
	 */
	boolean isUpdatingFromJob	= false;
	
	final Property[]		allProps;
	final Property[]		allPropsAffectingTn;
	
	public JobModel(Job j){
		job = j;
		
		// When the job reports a data reset, every property is reloaded from it.
		job.observersDataReset.add( new Delegs.VoidObserver() {	@Override public void invoke() { updateFromJob();	}});
		// A size change only refreshes width and height. The flag keeps the resulting property
		// changes from calling updateJob and feeding the size back into the job.
		job.getOutputSettings().obsSizeChanged.add( new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				try {
					isUpdatingFromJob = true;
					
					outWidth.set((int)job.getOutputSettings().getOutSize().width);
					outHeight.set((int)job.getOutputSettings().getOutSize().height);
				}finally {
					isUpdatingFromJob = false;
				}
			}
		});
		
		// Runs before the listeners are attached, so the first copy, and the updateJob it ends
		// with, happen through direct calls only.
		updateFromJob();
		
		// A subset of allProps that leaves out output format, quality, width, height, speed,
		// fixSpeed, fps, interlacing, image duration and input file name.
		allPropsAffectingTn		= new Property[] { 
				fixFisheye,
				fixNoise,
				fixShake,
				fixColors,
				camera,
				noAudio,
				fixSharpen,
				fixRotate,
				rotAngle,
				
				camera,
				denoiseDevice,
				fixEffect,
				fixText,
				fixFlicker,
				effectName,
				effectOpacity,
				flipH,
				flipV,
				fixTiltShift,
				fixRoundedCorners,
				fixWatermark,
				lplPresetName
		};
		
		// Each property here gets listChange, so editing any one of them rewrites the whole job
		// state through updateJob.
		allProps = new Property[] {
				fixFisheye,
				fixNoise,
				fixShake,
				fixColors,
				outFormat,
				outQuality,
				inFileName,
				camera,
				noAudio,
				outWidth,
				outHeight,
				fixSharpen,
				fixRoundedCorners,
				fixRotate,
				rotAngle,
				outSpeed,
				fixSpeed,
				
				camera,
				denoiseDevice,
				fixEffect,
				fixText,
				fixWatermark,
				fixFlicker,
				fixTiltShift,
					
				
				effectName,
				isInterlaced,
				effectOpacity,
				outFps,
				flipH,
				flipV,
				imageOutputAsVideoDurationS,
				lplPresetName
				
		};

			
		
		listChange = new ChangeListener<Object>() {
			@Override
			public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
				if ( newValue != null ){
					updateJob();
				}
			}
			
		};
		
		// Listeners go on last, so building the model fires no updateJob.
		addListeners( allProps );
		
	}
	
	private void addListeners( Property[] properties ){
		for ( Property p : properties ){
			p.addListener(listChange);
		}
	}

	
	/**
	 * Models are equal when they wrap equal jobs, so a getJobsMap map holds one key per job.
	 */
	@Override
	public boolean equals(Object obj) {		
		return obj instanceof JobModel && ((JobModel)obj).getJob().equals( getJob() );
	}

	public Property[] getAllProps() {
		return allProps;
	}
	
	public Property[] getAllPropsAffectingTn() {
		return allPropsAffectingTn;
	}

	public StringProperty getCamera() {
		return camera;
	}

	/**
	 * Falls back to Camera.UNKNOWN when the fisheye part has no camera, instead of asking a
	 * missing camera for its name.
	 */
	private String getCameraDisplayStringName() {
		String camStr = "";
		if (job.getJobParts().getFisheye().getCamera() != null){
			camStr = job.getJobParts().getFisheye().getCamera().getDisplayName();
		} else {
			camStr = Camera.UNKNOWN;
		}
		return camStr;
	}

	public StringProperty getDenoiseDevice() {
		return denoiseDevice;
	}

	public StringProperty getEffectName() {
		return effectName;
	}

	public DoubleProperty getEffectOpacity() {
		return effectOpacity;
	}

	public BooleanProperty getFixColors() {
		return fixColors;
	}

	public BooleanProperty getFixEffect() {
		return fixEffect;
	}

	
	public BooleanProperty getFixFisheye() {
		return fixFisheye;
	}

	
	public BooleanProperty getFixFlicker() {
		return fixFlicker;
	}

	
	public BooleanProperty getFixNoise() {
		return fixNoise;
	}

	
	public BooleanProperty getFixRotate() {
		return fixRotate;
	}


	public BooleanProperty getFixRoundedCorners() {
		return fixRoundedCorners;
	}

	public BooleanProperty getFixShake() {
		return fixShake;
	}

	
	public BooleanProperty getFixSharpen() {
		return fixSharpen;
	}

	
	public BooleanProperty getFixSpeed() {
		return fixSpeed;
	}

	
	public BooleanProperty getFixText() {
		return fixText;
	}
	
	public BooleanProperty getFixTiltShift() {
		return fixTiltShift;
	}


	public BooleanProperty getFixWatermark() {
		return fixWatermark;
	}

		
	
	public BooleanProperty getFlipH() {
		return flipH;
	}

	public BooleanProperty getFlipV() {
		return flipV;
	}

	public DoubleProperty getImageOutputAsVideoDurationS() {
		return imageOutputAsVideoDurationS;
	}

	public StringProperty getInFileName() {
		return inFileName;
	}

	public BooleanProperty getIsInterlaced() {
		return isInterlaced;
	}

	public Job getJob() {
		return job;
	}
	
	public StringProperty getLplPresetName() {
		return lplPresetName;
	}

	public StringProperty getMeta() {
		return meta;
	}
	
	public BooleanProperty getNoAudio() {
		return noAudio;
	}

	public StringProperty getOutFormat() {
		return outFormat;
	}
	
	public DoubleProperty getOutFps() {
		return outFps;
	}

	public IntegerProperty getOutHeight() {
		return outHeight;
	}
	
	public IntegerProperty getOutQuality() {
		return outQuality;
	}

	public DoubleProperty getOutSpeed() {
		return outSpeed;
	}

	public IntegerProperty getOutWidth() {
		return outWidth;
	}

	public DoubleProperty getRotAngle() {
		return rotAngle;
	}

	@Override
	public int hashCode() {
		// The hash comes from the input file name as it stands at the moment of the call.
		return inFileName.getValue().hashCode();
	}

	public boolean isAdjusting() {
		return isAdjusting;
	}
	
	private boolean isHandlingOutSize = false;
	private boolean isUpdatingJob = false;
	public void setAdjusting(boolean isAdjusting) {
		this.isAdjusting = isAdjusting;	
	}

	/**
	 * Copies job state into the properties, then calls updateJob so that values the job side
	 * adjusts are written back once. Returns at once if either sync direction is already running,
	 * which stops nested syncs.
	 */
	public void updateFromJob(){
		if ( isUpdatingJob || isUpdatingFromJob ){
			return;
		}
		try {
			setAdjusting(true);
			isUpdatingFromJob = true;
			
			JobParts jps = job.getJobParts();
			OutputSettings ops = job.getOutputSettings();
			fixFisheye.set(jps.getFisheye().isEnabled());
			fixSharpen.set(jps.getSharpen().isEnabled());
			fixRoundedCorners.set(jps.getRoundedCorners().isEnabled());
			fixNoise.set(jps.getNoise().isEnabled());
			fixShake.set(jps.getShake().isEnabled());
			fixSpeed.set(jps.getSpeed().isEnabled());
			fixColors.set(jps.getColor().isEnabled());
			fixRotate.set(jps.getRotateCrop().isEnabled());
			rotAngle.set(jps.getRotateCrop().getAngle());
			outSpeed.set(jps.getSpeed().getSpeed());
			outFps.set(ops.getOutFps());
			imageOutputAsVideoDurationS.set(job.getOutputSettings().getImageOutputAsVideoDurationS());
			isInterlaced.set(job.isInterlaced());
			effectOpacity.set(jps.getEffect().getOpacity());
			noAudio.set(ops.isRemoveAudio());
			fixEffect.set(jps.getEffect().isEnabled());
			fixWatermark.set(jps.getWatermark().isEnabled());
			fixText.set(jps.getText().isEnabled());
			effectName.set(jps.getEffect().getEffectName());
			fixFlicker.set(jps.getFlicker().isEnabled());
			fixTiltShift.set(jps.getTiltShift().isEnabled());
			flipH.set(jps.getRotateCrop().isFlipH());
			flipV.set(jps.getRotateCrop().isFlipV());
			
			outFormat.set(ops.getOutCodec().getDisplayName());
			outQuality.set(ops.getQuality());
			outWidth.set(ops.getOutWidth());
			outHeight.set(ops.getOutHeight());
			
			
			camera.set(getCameraDisplayStringName());
			
			
			denoiseDevice.set(jps.getNoise().getDenoiseDevice());
			try {
				// A failing metadata lookup is swallowed, so the input file name after it still
				// loads.
				meta.set(job.getMeta().getMetaInfo());
			} catch (Exception e) {}
			inFileName.set(job.getInputFile().getFileName());
			
		} finally {
			// The flags are cleared in finally, so a getter that throws cannot leave the model
			// ignoring every later edit.
			isUpdatingFromJob = false;

			setAdjusting(false);
		}
		
		
		// Called outside the try because both flags must be clear, or updateJob would return
		// without writing.
		updateJob();
		
	}
	
	/**
	 * Writes the properties into the job parts and output settings. Each step skips a null value,
	 * and quality skips 0. Property sets made here (noAudio, width, height) fire the listener
	 * again, but isUpdatingJob makes those nested calls return at once.
	 */
	public void updateJob(){
		if ( isUpdatingFromJob || isUpdatingJob ) {
			return;
		}
		
		try {
			isUpdatingJob = true;
			
			JobParts jps = job.getJobParts();
			OutputSettings ops = job.getOutputSettings();
			
			if ( imageOutputAsVideoDurationS.getValue() != null ){
				job.getOutputSettings().setImageOutputAsVideoDurationS(imageOutputAsVideoDurationS.get());
			}
			
			if ( isInterlaced.getValue() != null ){
				job.setInterlaced(isInterlaced.getValue());
			}
			
			if ( fixFisheye.getValue() != null ){
				jps.getFisheye().setEnabled(fixFisheye.getValue());
			}

			if ( fixSharpen.getValue() != null ){
				jps.getSharpen().setEnabled(fixSharpen.getValue());
			}
			
			if ( fixRoundedCorners.getValue() != null ){
				jps.getRoundedCorners().setEnabled(fixRoundedCorners.getValue());
			}
			
			
			if ( fixColors.getValue() != null ){
				jps.getColor().setEnabled(fixColors.getValue());
			}
			
			if ( flipH.getValue() != null ){
				jps.getRotateCrop().setFlipH(flipH.getValue());
			}

			if ( flipV.getValue() != null ){
				jps.getRotateCrop().setFlipV(flipV.getValue());
			}
			
			if ( fixRotate.getValue() != null ){
				jps.getRotateCrop().setEnabled(fixRotate.getValue());
			}
			
			if ( effectOpacity.getValue() != null ){
				jps.getEffect().setOpacity(effectOpacity.getValue());
			}
			
			if ( fixNoise.getValue() != null ){
				jps.getNoise().setEnabled(fixNoise.getValue());
			}
			
			if ( fixShake.getValue() != null ){
				jps.getShake().setEnabled(fixShake.getValue());
			}
			
			if ( outFormat.get() != null ){
				OutputCodec codec = OutputCodec.getCodec(outFormat.get());
				// When the codec change is accepted, noAudio takes the settings' remove-audio
				// value. Because noAudio is written back near the end of this method, that
				// refreshed value is the one the job keeps.
				if ( ops.setOutCodec(codec) ) {
					noAudio.set( ops.isRemoveAudio() );
				}
			}
			
			if ( outQuality.get() != 0 ){
				ops.setQuality(outQuality.get());
			}
			
			// After setOutSize, the properties take the size the settings actually stored, which
			// can differ from the requested pair; isHandlingOutSize brackets this read-back.
			if ( outWidth.getValue() != null && outHeight.getValue() != null && !isHandlingOutSize ){
				isHandlingOutSize = true;
				

				ops.setOutSize(
							outWidth.get(), 
							outHeight.get()
					);
				
				outWidth.set(ops.getOutWidth());
				outHeight.set(ops.getOutHeight());
				
				isHandlingOutSize = false;
			}
			
			if ( camera.getValue() != null ){

				// The camera is looked up by display name, including the Camera.UNKNOWN text set
				// when the job had no camera.
				Camera c = CameraLibrary.getInstance().getCameraByDisplayName( camera.getValue() );
				jps.getFisheye().setCamera(c);
				
			}
			
			if ( denoiseDevice.getValue() != null ){
				String nm = denoiseDevice.getValue();
				jps.getNoise().setDenoiseDevice(nm);
			}

			if ( rotAngle.getValue() != null ){
				jps.getRotateCrop().setAngle(rotAngle.getValue());
			}
			
			if ( outSpeed.getValue() != null ){
				jps.getSpeed().setSpeed(outSpeed.get());
			}
			
			if ( outFps.getValue() != null ){
				ops.setOutFps(outFps.get());
			}
			
			if ( fixSpeed.getValue() != null ){
				jps.getSpeed().setEnabled(fixSpeed.get());
			}
			
			
			
			if ( fixFlicker.getValue() != null ){
				jps.getFlicker().setEnabled(fixFlicker.getValue());
			}

			if ( fixTiltShift.getValue() != null ){
				jps.getTiltShift().setEnabled(fixTiltShift.getValue());
			}
			
			
			if ( fixText.getValue() != null ){
				jps.getText().setEnabled(fixText.getValue());
			}

			if ( fixEffect.getValue() != null ){
				jps.getEffect().setEnabled(fixEffect.getValue());
			}
			
			if ( effectName.getValue() != null ){
				jps.getEffect().setEffectName(effectName.getValue());
			}
			
			
			if ( fixWatermark.getValue() != null ){
				jps.getWatermark().setEnabled(fixWatermark.getValue());
			}
			
			if ( noAudio.getValue() != null ){
				ops.setRemoveAudio(noAudio.getValue());
			}
					
		} finally {
			isUpdatingJob	= false;
		}
	
		
		// Handled after isUpdatingJob is cleared so that updateFromJob can run. Clearing the name
		// first fires the listener, and that nested updateJob sees an empty name and skips this
		// branch. The preset, if one is found, changes the job, and all properties are then
		// reloaded from it.
		String value = lplPresetName.getValue();
		if ( value != null && value.length() > 0 ){
			lplPresetName.set("");
			Preset p = new PresetReader().getLplPreset(value);
			if ( p != null ){
				p.apply(job);
			}
			
			// Reload the model from the job after the preset was applied
			updateFromJob();
		}
	}
	
	


}
