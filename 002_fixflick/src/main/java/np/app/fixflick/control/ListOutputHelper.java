/*
 * Binds output-format and quality controls to a Job. init fills the format box with photo or video
 * codecs and enables the quality controls only for codecs that allow choosing quality. For video
 * input, it also listens to the job's output properties and refreshes an expected-size label and a
 * quality-level label. The labels and the format box may be null and are then skipped.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputCodecVideo;

public class ListOutputHelper {
   /**
    * A replaceable formatter for the expected-size label, set through
    * setExpectedSizeStringProvider.
    */
   public static interface IExpectedSizeStringProvider {
      String getExpectedSizeString(Job j);
   }
   
   /**
    * The labels are fetched once when the class is initialized. The array holds one more entry
    * than QUALITY_THRESHS; the last entry covers qualities above every threshold.
    */
   private static final String[] QUALITY_TOOLTIP = new String[] { 
      JavaApplication.getLabel("ttquallo"),  
      JavaApplication.getLabel("ttqualmed"),  
      JavaApplication.getLabel("ttqualhi"),
      JavaApplication.getLabel("ttqualultra")
   };
   /**
    * Inclusive upper bounds: quality 25 maps to the first tooltip, 26 to 60 to the second, 61 to
    * 80 to the third and anything above 80 to the last.
    */
   private final int[] QUALITY_THRESHS = new int[] { 
     25, 60, 80 
   };
   
   private final ChoiceBox<String> fxCbFormat;
   private final SliderWithTextField fxSldQuality;
   private final Label fxLabelQuality;
   private final Label fxLbExpectedSize, fxLbQualityTooltip;
   private final Job job;
   
   /** Creates the expected size information as string */
   private IExpectedSizeStringProvider expSizeStringProv = new IExpectedSizeStringProvider() {
      @Override public String getExpectedSizeString(Job j) {
         // The size is divided by 1024 and shown as MB. Integer division truncates toward zero, so
         // only sizes of -1024 or less yield the empty string. A result of 0, for example from
         // 500, is shown as 1.
         long MB = j.getOutputSettings().getExpectedOutputSize() / 1024;
         if (MB < 0)
            return "";
         
         MB = Math.max(1, MB);
         // The cast expects a video codec. A ClassCastException ends in recalcExpectedSize's
         // catch, and the label keeps its old text.
         int bitrate = ((OutputCodecVideo)j.getOutputSettings().getOutCodec()).getOutputBitratePerSecond( j );
         return JavaApplication.getLabel("expfilesize") + " ~" + MB + " MB, " + bitrate + "kbps";
      }
   };
   
	public ListOutputHelper(
		ChoiceBox<String> cbFormat,
		SliderWithTextField sldQuality,
		Label labelQuality,
		Label lbExpectedSize,
		Label lbQualityTooltip,
		Job job)
	{
		this.fxCbFormat = cbFormat;
		this.fxSldQuality = sldQuality;
		this.fxLabelQuality = labelQuality;
		this.fxLbExpectedSize = lbExpectedSize;
		this.fxLbQualityTooltip = lbQualityTooltip;
		this.job = job;
		
		// For image input the quality-level label is hidden and stays hidden, since
		// updateQualityTooltip skips images.
		if (null != fxLbQualityTooltip)
		   fxLbQualityTooltip.setVisible(!job.getInputFile().isImage());
	}
	
	private void handleCbFormatChange(String selectedFormat) {
	   if (selectedFormat == null || fxCbFormat == null || fxCbFormat.isDisabled())
	      return;
	   
	   try {
	      // Disable quality slider if format does not support quality
         selectedFormat = selectedFormat.split("&&")[0];
	      final boolean canSetQuality = OutputCodec.getCodec(selectedFormat).canChooseQuality();
	      fxSldQuality.fxSlider.setDisable(!canSetQuality);
	      fxSldQuality.fxTextField.setDisable(!canSetQuality);
	      if (null != fxLabelQuality)
	         fxLabelQuality.setDisable(!canSetQuality);
	   }
	   catch(Exception ex) {
	      JavaApplication.log(ex);
	   }
	}
	
	public void init() {
	   initCbFormat();
	   // The initial state follows the job's outFormat property, not the box's selection. The
	   // listener in initCbFormat is added after the initial select, so it misses that select.
	   handleCbFormatChange(job.metaProps.outFormat.get());
	   initExpectedFileSize();
	}
	
	private void initCbFormat() {
	   if (null == fxCbFormat)
	      return;
	   
		// Init file format
		fxCbFormat.getItems().clear();
		if (job.getInputFile().isImage()) {
			for (String oc : AppFace.get().getFeatures().getPhotoCodecs())
				fxCbFormat.getItems().add(oc);
		}
		else {
			for (String oc : AppFace.get().getFeatures().getVideoCodecs())
				fxCbFormat.getItems().add(oc);
		}
		
		// Select the codec stored in the job if listed, otherwise the first element
		OutputCodec outCodec = job.getOutputSettings().getOutCodec();
		if ( outCodec != null ) {
		   String displayName = outCodec.getDisplayName();
			if (fxCbFormat.getItems().contains( displayName ) )
				fxCbFormat.getSelectionModel().select(displayName);
			else if (fxCbFormat.getItems().size() > 0)
				fxCbFormat.getSelectionModel().select(0);
		}
		
		// Added after the initial selection, so only later selection changes reach
		// handleCbFormatChange.
		fxCbFormat.getSelectionModel().selectedItemProperty().addListener( new ChangeListener<String>() {
			@Override public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				handleCbFormatChange(newValue);
			}
		});		
	}	
	
	protected void initExpectedFileSize() {
	   final boolean image = job.getInputFile().isImage();
	   
	   // Expected output file size...
	   if (null!=fxLbExpectedSize)
	      fxLbExpectedSize.setVisible(!image);
	   
	   // One listener serves all six properties, so a change to any of them refreshes both labels.
	   if (!image) {
	      NpPropertyListener listener = new NpPropertyListener() {
	         public void invoke(NpProperty source, Object newVal) {
	            recalcExpectedSize();
	            updateQualityTooltip();
	         }
	      };

	      job.metaProps.outFormat.addListener(listener);
	      job.metaProps.outWidth.addListener(listener);
	      job.metaProps.outHeight.addListener(listener);
	      job.metaProps.outQuality.addListener(listener);
	      job.getOutputSettings().outFpsProperty().addListener(listener);
	      job.getOutputSettings().imageOutputAsVideoDurationSProperty().addListener(listener);
	   }
	   
	   // Also computed once now, because the listeners react only to later changes. For images
	   // this still sets the hidden label's text.
	   recalcExpectedSize();
	   updateQualityTooltip();
	}
	
	private void recalcExpectedSize() {
	   // Any failure is ignored and leaves the label text unchanged.
	   try {
   	   if (null != fxLbExpectedSize) {
   	      String expSizeStr = expSizeStringProv.getExpectedSizeString(job);
   	      fxLbExpectedSize.setText(expSizeStr);
   	   }
   	   
   	   if (null != fxLbQualityTooltip) {
   	      job.getOutputSettings().getOutCodec().getQuality();
   	   }
	   }
	   catch(Exception ex) {}
	}
	
	public void setExpectedSizeStringProvider(IExpectedSizeStringProvider essp) {
	   // The new provider takes effect at the next refresh; call updateExpectedSize to apply it at
	   // once.
	   expSizeStringProv = essp;
	}
	
	public void updateExpectedSize() {
 	   recalcExpectedSize();
 	   updateQualityTooltip();
	}
	
	private void updateQualityTooltip() {
	   try {
         if (null != fxLbQualityTooltip && !job.getInputFile().isImage()) {
            OutputCodec codec = job.getOutputSettings().getOutCodec();
            // Hidden first, so it shows only when the current codec allows choosing quality. An
            // exception after this point leaves it hidden.
            fxLbQualityTooltip.setVisible(false);
            if (codec.canChooseQuality()) {
               int q = codec.getQuality();
               String qtt = QUALITY_TOOLTIP[QUALITY_TOOLTIP.length-1];
               for(int i = 0;i < QUALITY_THRESHS.length; i++) {
                  if (q <= QUALITY_THRESHS[i]) {
                     qtt = QUALITY_TOOLTIP[i];
                     break;
                  }
               }
               fxLbQualityTooltip.setText(qtt);
               fxLbQualityTooltip.setVisible(true);
            }
         }   
      } catch (Exception e) {/* not required */}
	}
}
