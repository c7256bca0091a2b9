/*
 * Supplies the main filters panel. The static factories load it either from the FXML file or from
 * an FXML string, keep the newest controller in openFiltersPanel, and unbind the previous one. The
 * overrides switch on the flicker, metadata, noise, text, watermark and output panels of
 * FiltersPanelBase, switch off multi-frame denoise, and report no cut section.
 */
package np.app.fixflick.control;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.video.job.CutSection;
import org.op.video.job.jobparts.JobParts;

public class FiltersPanel extends FiltersPanelBase {

	public static FxRootControl getNewFiltersPanel() {
		// Only one panel stays bound, because the previous controller is unbound before its
		// replacement is created.
		if (null!=openFiltersPanel) {
			openFiltersPanel.unbind();
		}
		FxRootControl fxrcFiltPanel = FxTools.load( AppFace.get().getFxml("FiltersPanel") );
		openFiltersPanel = (FiltersPanel) fxrcFiltPanel.controller;
		return fxrcFiltPanel;
	}

	public static FxRootControl getNewFiltersPanelFromString(String fxml) {
		if (null!=openFiltersPanel) { openFiltersPanel.unbind(); }
		URL locUrl = null;
		// The FXML file's path is turned into a URL and given as the location of the string; if
		// that fails, the location is null.
		try { locUrl = new File( AppFace.get().getFxml("FiltersPanel") ).toURI().toURL(); } catch (MalformedURLException e) {}
		FxRootControl fxrcFiltPanel = FxTools.loadFromString( fxml, locUrl);
		openFiltersPanel = (FiltersPanel) fxrcFiltPanel.controller;
		return fxrcFiltPanel;
	}

	/**
	 * Shared by both factories; it holds the controller of the panel created last.
	 */
	private static FiltersPanel openFiltersPanel = null;

	@Override
	public void closeOpenPops() {
		PopOverCreator.closeAllPops();
	}

	@Override
	public CutSection getCutSection() {
		return null;
	}

	@Override
	protected JobParts getJobParts() {
		// Relies on the base class's job field being set before this is called.
		return job.getJobParts();
	}

	@Override
	protected PopOver.ArrowLocation getRotatePopupArrowLocation() {
		return PopOver.ArrowLocation.RIGHT_CENTER;
	}

	@Override protected void handleCbPresetSelected(String preset) {
		// do nothing by default
	}

	@Override
	protected boolean hasFilterPanelFlicker() {
		return true;
	}

	@Override
	protected boolean hasFilterPanelMeta() {
		return true;
	}

	@Override
	protected boolean hasFilterPanelNoise() {
		return true;
	}

	@Override
	protected boolean hasFilterPanelText() {
		return true;
	}

	@Override
	protected boolean hasFilterPanelWatermark() {
		return true;
	}

	@Override
	protected boolean hasOutPanels() {
		return true;
	}

	@Override
	protected boolean isMultiFrameDenoiseAvailable() {
		return false;
	}

	protected boolean isUpdateVideoPreview() {
		return true;
	}

	public void setVideoPlayerKeyHandler(VideoPlayerKeyHandler vpk) {
		this.vpk = vpk;
	}

}
