/*
 * Controls the HTML5 export options: checkboxes for codecs and player attributes, each kept under
 * its own ValueRestore key. setCodecs rewrites the job's output codec list from the codec boxes,
 * showBrowserCompatibility refreshes the logo row, and setPostProcessor captures the options as an
 * Html5Options and makes the export dialog write the HTML afterwards. setJob must come before
 * setCodecs, and before setPostProcessor when the poster box is checked, since those read the job
 * field.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.controls.ValueRestore;
import org.op.video.html5.Html5CodeWriter;
import org.op.video.html5.Html5CodecBuilder;
import org.op.video.html5.Html5Options;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodec;

public class Html5Pane {
	/**
	 * Public height value; this class does not read it.
	 */
	public static final int PREFHEIGHT = 120;
	private Job job;// must be set in setJob

	@FXML public CheckBox fxChkMp4, fxChkWebM, fxChkOgg, fxChkLoop,
			fxChkAutoplay, fxChkControls, fxChkPoster, fxChkPreload,
			fxChkMuted;
	@FXML public HBox fxHbBrowserLogos;
	@FXML public HBox fxHbFormat;
	@FXML public VBox fxVbCodecOpts;
	private final Html5CodeWriter html5CodeWriter = new Html5CodeWriter();

	/**
	 * Keeps at least one of autoplay and controls checked: clearing both re-checks autoplay and
	 * shows a warning.
	 */
	@FXML
	public void fxHandleChkAutoControls() {
		if (!fxChkAutoplay.isSelected() && !fxChkControls.isSelected()) {
			fxChkAutoplay.setSelected(true);
			FxDialogs.warn(JavaApplication.getLabel("h5htmlopts"),
					JavaApplication.getLabel("h5warn1"));
		}
	}

	@FXML
	public void fxHandleChkCodec() {
		showBrowserCompatibility();

	}

	public Html5CodeWriter getHtml5CodeWriter() {
		return html5CodeWriter;
	}

	private Html5Options getHtml5Options() {
		String poster = null;
		// The job is read only for the poster; frame index 12 yields the text "Frame #12".
		if (fxChkPoster.isSelected()) {
			int fixedframe = job.getJobParts().getMaskedOverlay()
					.getOverlayFromVideoFrameIndex();
			poster = "Frame #" + fixedframe;
		}
		boolean flash = false;
		// Width and height are passed as -1 and the flash flag is always false.
		return new Html5Options(-1, -1, fxChkControls.isSelected(),
				fxChkAutoplay.isSelected(), fxChkPreload.isSelected(),
				fxChkLoop.isSelected(), fxChkMuted.isSelected(), poster, flash);

	}

	/**
	 * Binds each checkbox to its own key so its state is restored across sessions.
	 */
	@FXML public void initialize() {
		ValueRestore.bind(fxChkMp4, "html5codecmp4");
		ValueRestore.bind(fxChkOgg, "html5codecogg");
		ValueRestore.bind(fxChkWebM, "html5codecwebm");
		ValueRestore.bind(fxChkAutoplay, "html5fxChkAutoplay");
		ValueRestore.bind(fxChkControls, "html5fxChkControls");
		ValueRestore.bind(fxChkLoop, "html5fxChkLoop");
		ValueRestore.bind(fxChkMuted, "html5fxChkMuted");
		ValueRestore.bind(fxChkPoster, "html5fxChkPoster");
		ValueRestore.bind(fxChkPreload, "html5fxChkPreload");
	}

	public void setCodecs() {
		List<OutputCodec> codecs = job.getOutputSettings().getOutCodecs();
		int quality = job.getOutputSettings().getQuality();
		// The list returned by the job is changed in place, in the order mp4, ogg, webm.
		codecs.clear();
		if (fxChkMp4.isSelected())
			codecs.add(Html5CodecBuilder.getMp4());
		if (fxChkOgg.isSelected())
			codecs.add(Html5CodecBuilder.getOgg());
		if (fxChkWebM.isSelected())
			codecs.add(Html5CodecBuilder.getWebM());
		// restore the quality read before changing the codecs
		job.getOutputSettings().setQuality(quality);
	}

	public void setJob(Job job) {
		this.job = job;
	}

	public void setPostProcessor(ExportProgressDialog dialog) {
		// Options are read now, so checkbox changes after this call do not reach the HTML written
		// later.
		final Html5Options h5o = getHtml5Options();
		dialog.setPostProcess(new Runnable() {
			@Override
			public void run() {
				// write HTML
				html5CodeWriter.writeHtml(job, h5o);
			}
		});
	}

	public void showBrowserCompatibility() {
		// A new helper each time, built from the current codec checkbox states.
		Html5BrowserCompatibility h5c = new Html5BrowserCompatibility();
		h5c.show(fxHbBrowserLogos, fxChkMp4.isSelected(),
				fxChkWebM.isSelected(), fxChkOgg.isSelected());
	}
}
