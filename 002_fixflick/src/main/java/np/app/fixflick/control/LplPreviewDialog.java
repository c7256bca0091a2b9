/*
 * Shows preset previews in a flow pane. Each card shows the preset applied to a frame: the open
 * editor's current image, or the job's thumbnail when no editor is given. Hovering fades the
 * filtered image to reveal the unfiltered frame, and icons mark the preset's enabled job parts.
 * setData supplies the editor, job, installed presets and advanced view that init and the builders
 * read. init first lays out the installed presets, then starts a download whose non-empty result
 * rebuilds the pane; an empty result leaves the installed cards and shows an error label in the
 * status row.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.db.PresetWriter;
import np.app.fixflick.tools.PresetDownload;

import org.op.opencv.CvTools;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.FxAnimations;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;
import org.op.video.job.presets.PresetPreview;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class LplPreviewDialog extends PseudoModalDialog {

	@FXML
	public HBox fxHbStatus;

	private final static int PREFWIDTH = 230; // width of each preset image

	/**
	 * Horizontal padding on each side of a card; a card's width is PREFWIDTH + 2 * W_PADDING, here
	 * 230 + 20 = 250.
	 */
	private final static int W_PADDING = 10;
	@FXML
	public FlowPane fxFpRoot;

	/**
	 * Null when no editor is open; previews then use the job thumbnail, and applying a preset only
	 * records its name on the job.
	 */
	IEditor editor = null;
	Mat curFrame = null;
	/**
	 * Holds the downloaded list once handleDownloadedLplPresets runs; null or empty means the
	 * download gave nothing to show.
	 */
	List<Preset> allLplPresets = null;

	Job job;

	/**
	 * Presets already installed: they are previewed before the download finishes, and a card whose
	 * name matches one starts with an apply link.
	 */
	private List<Preset> installedLplPresets;

	JobsViewAdvanced jaw = null; // advanced view whose preset list is reloaded
									// after an install

	public static Image IMG_JP_COLOR = new Image(AppFace.get().getImageResource("tbbg-color-fp.png").toExternalForm());
	public static Image IMG_JP_EFFECT = new Image(AppFace.get().getImageResource("tbbg-effect-fp.png").toExternalForm());
	public static Image IMG_JP_SHARP = new Image(AppFace.get().getImageResource("tbbg-sharp-fp.png").toExternalForm());

	public static Image IMG_JP_TILTSHIFT = new Image(AppFace.get().getImageResource("tbbg-tiltshift-fp.png").toExternalForm());
	/**
	 * Fit size of each job part icon under a preview.
	 */
	public static double IMG_JP_FIT_WIDTH = 24;
	public static double IMG_JP_FIT_HEIGHT = 15;

	/**
	 * Icons of the enabled job parts under the preview
	 * 
	 * @param p
	 * @param vb
	 */
	private void addPreviewJobPartIcons(Preset p, VBox vb) {
		// The row goes below the card's image; icons are added in the fixed order color, effect,
		// tilt-shift, sharpen, and only for parts enabled in the preset's own job.
		HBox hbImgs = new HBox();
		hbImgs.setSpacing(5);
		hbImgs.setAlignment(Pos.CENTER);
		hbImgs.setPadding(new Insets(7, 0, 0, 0));

		vb.getChildren().add(hbImgs);
		JobParts jp = p.getJob().getJobParts();
		if (jp.getColor().isEnabled()) {
			hbImgs.getChildren().add(getPreviewJobPartIcon(IMG_JP_COLOR, JavaApplication.getLabel("fixcol")));
		}
		if (jp.getEffect().isEnabled()) {
			hbImgs.getChildren().add(getPreviewJobPartIcon(IMG_JP_EFFECT, JavaApplication.getLabel("effect")));
		}
		if (jp.getTiltShift().isEnabled()) {
			hbImgs.getChildren().add(getPreviewJobPartIcon(IMG_JP_TILTSHIFT, JavaApplication.getLabel("tiltshift")));
		}
		if (jp.getSharpen().isEnabled()) {
			hbImgs.getChildren().add(getPreviewJobPartIcon(IMG_JP_SHARP, JavaApplication.getLabel("sharpen")));
		}

	}

	private void applyPreset(Preset p) {
		// A null preset is ignored; an open editor takes precedence, otherwise only the preset
		// name is stored in the job's metadata.
		if (p != null) {
			if (null != editor)
				editor.getFiltersPanel().applyPreset(p);
			else {
				job.metaProps.lplPresetName.set(p.getName());
			}
		}
	}

	private void beginDownload() {
		final List<Preset> plist = new ArrayList<>();
		// plist is filled by the first runnable and passed by the second to
		// handleDownloadedLplPresets, which decides between the error label and new previews.
		FxTools.runInWorker(new Runnable() {
			@Override
			public void run() {
				PresetDownload pd = new PresetDownload();
				List<Preset> list = pd.downloadPresetsFromLpl();
				plist.addAll(list);
			}
		}, new Runnable() {
			@Override
			public void run() {
				handleDownloadedLplPresets(plist);
			}
		});

	}

	private void buildPreview(Preset p, Image filtered, Image orig) {
		VBox vb = new VBox();
		vb.setSpacing(5);
		vb.getStyleClass().add("boxlplpreset");
		HBox hb = new HBox();
		hb.setSpacing(5);
		hb.getChildren().add(new Label(p.getName()));
		hb.getChildren().add(new Label("-"));
		hb.getChildren().add(getInstaller(p));
		hb.setAlignment(Pos.CENTER);
		FxTools.setAllHeights(hb, -1);
		vb.getChildren().add(hb);

		// Children stack in the order original image, its label, filtered image, so the filtered
		// image covers the original until the hover handlers fade it to opacity 0.
		StackPane sp = new StackPane();
		sp.setAlignment(Pos.BOTTOM_CENTER);
		sp.getChildren().add(FxTools.getImageView(orig, PREFWIDTH));
		Label lblOrig = new Label(JavaApplication.getLabel("original"));
		lblOrig.getStyleClass().add("lbllplpreset");
		sp.getChildren().add(lblOrig);
		final ImageView ivFilt = FxTools.getImageView(filtered, PREFWIDTH);
		sp.getChildren().add(ivFilt);

		sp.setOnMouseEntered(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				FxAnimations.animateOpacity(new Node[] { ivFilt }, new double[] { 0.0 /* no opacity */ }, null);
			}
		});
		sp.setOnMouseExited(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				FxAnimations.animateOpacity(new Node[] { ivFilt }, new double[] { 1.0 /* full opacity */ }, null);
			}
		});

		vb.getChildren().add(sp);

		addPreviewJobPartIcons(p, vb);

		vb.setAlignment(Pos.CENTER);
		// With PREFWIDTH 230 and W_PADDING 10 every card is 250 wide, so the flow pane wraps cards
		// by this width.
		FxTools.setAllWidths(vb, PREFWIDTH + W_PADDING * 2);
		fxFpRoot.getChildren().add(vb);
	}

	private void buildPreviews(List<Preset> presetsToPreview) {
		// The pane is cleared after ordering, so a second call with the downloaded list replaces
		// the installed-preset cards.
		Preset.sort(presetsToPreview);
		fxFpRoot.getChildren().clear();
		PresetPreview pp = new PresetPreview();
		for (Preset p : presetsToPreview) {
			// Each preset has its own try, so one failing preview is logged and skipped while the
			// rest still render.
			try {

				Image2Process i2p = null;
				if (editor != null)
					i2p = editor.getPlayer().getCurrentImage();
				else {
					// no editor open: use the thumbnail of the job
					i2p = new Image2Process(0, 0, job.getThumbnail().getMat(), job);
				}

				// The last argument requests preview mode; PREFWIDTH is passed as both size
				// arguments.
				Mat filtered = pp.getPresetPreview(p, i2p, PREFWIDTH, PREFWIDTH, true /* preview mode */);
				buildPreview(p, FxCvTools.getImage(filtered), FxCvTools.getImage(i2p.getMat()));

				// The filtered Mat is released once it has been turned into an Image; the source
				// frame's Mat is not released here.
				CvTools.release(filtered);
			} catch (Exception ex) {
				JavaApplication.log(ex);
			}
		}
	}

	@FXML
	public void fxHandleBtnClose() {
		close();
	}

	@Override
	protected double getHeightFraction() {
		// Height uses the same 0.9 fraction as the width.
		return getWidthFraction();
	}

	/* installs the preset and makes the button apply */
	private Control getInstaller(final Preset p) {
		final Hyperlink button = new Hyperlink(JavaApplication.getLabel("installpreset"));
		button.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// The link keeps its state only in its text: while it reads the install label, a
				// click installs the preset, switches the text to apply and reloads the advanced
				// view's list; later clicks apply the preset.
				if (button.getText().equals(JavaApplication.getLabel("installpreset"))) {
					makeApplyButton(button);
					installPreset(p);
					reloadAdvancedViewLplPresets();
				} else {
					applyPreset(p);
				}
			}
		});

		// Installed presets are matched by name only.
		List<String> installedNames = Preset.getNames(installedLplPresets);
		if (installedNames.contains(p.getName()))
			makeApplyButton(button); // no install possibility if preset is
										// already installed
		return button;
	}

	private Node getPreviewJobPartIcon(Image img, String tooltip) {
		ImageView iv = new ImageView(img);
		iv.setFitWidth(IMG_JP_FIT_WIDTH);
		iv.setFitHeight(IMG_JP_FIT_HEIGHT);

		Label lb = new Label();
		lb.setGraphic(iv);
		lb.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

		Tooltip tt = new Tooltip(tooltip);
		Tooltip.install(lb, tt);
		return lb;
	}

	@Override
	protected double getWidthFraction() {
		return 0.9;
	}

	private void handleDownloadedLplPresets(List<Preset> plist) {
		// The status row is emptied before either the error label or the downloaded previews
		// appear.
		fxHbStatus.getChildren().clear();
		allLplPresets = plist;
		if (allLplPresets == null || allLplPresets.size() == 0) {
			Label l = new Label(JavaApplication.getLabel("preseterror"));
			l.setTextAlignment(TextAlignment.CENTER);
			l.setAlignment(Pos.CENTER);
			fxHbStatus.getChildren().add(l);
		} else {
			buildPreviews(allLplPresets);
		}
	}

	@Override
	protected void init() {
		buildPreviews(installedLplPresets);
		beginDownload();
	}

	private void installPreset(Preset p) {
		// The group is set before writing so the stored preset is saved under this group.
		p.setGroup("Liquivid Preset Library");
		new PresetWriter().writeSettings(p);

	}

	@Override
	protected boolean isPreventCloseApp() {
		return false;
	}

	private void makeApplyButton(Hyperlink button) {
		button.setText(JavaApplication.getLabel("apply"));

	}

	private void reloadAdvancedViewLplPresets() {
		try {
			// Uses the advanced view given to setData, else reaches it through the main stage's
			// scene; any failure, such as that scene not being a RootScene, is logged.
			if (jaw != null)
				jaw.loadPresetList();
			else {
				RootScene rs = (RootScene) FxApp.getApp().getMainStage().getScene();
				rs.getViewTabs().getAdvancedView().loadPresetList();
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	/**
	 * Must be called before init, which previews installedLplPresets and, through buildPreviews,
	 * reads editor and job.
	 */
	public void setData(IEditor currentEditor, Job j, List<Preset> installedLplPresets, JobsViewAdvanced jaw) {
		this.job = j;
		this.jaw = jaw;
		this.installedLplPresets = installedLplPresets;
		this.editor = currentEditor;
	}

}
