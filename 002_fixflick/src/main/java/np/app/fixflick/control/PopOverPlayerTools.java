/*
 * Player toolbar popover for a VideoPlayerV. It offers frame stepping, saving the current frame, a
 * hardware-decoding option, zoom radios and a preview-size choice box. setPlayer must run first:
 * it fills the size list from the job's original size, marks the radio for the player's zoom and
 * reads option 79 for the checkbox. After that, the handlers forward each user action to the
 * player.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.RadioButton;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.numbers.MathTools;
import org.opencv.core.Size;

public class PopOverPlayerTools extends AnchorPane implements IPopOverCloseable {

	/**
	 * Evaluated once at class load: on screens of HD resolution or smaller, the "-lores" variant
	 * of the camera icon is loaded.
	 */
	private static String LORESFILENAMEADDON = ((JavaFxApplication)JavaFxApplication.getApp()).isScreenResHdOrSmaller() ? "-lores" : "";
	public static Image IMG_SAVEFRAME = new Image( AppFace.get().getImageResource( "icon2-cam" + LORESFILENAMEADDON + ".png" ).toExternalForm() );

	private static final String SIZESEP = "x";
	/**
	 * Fractions of the original width offered as preview sizes, before clamping.
	 */
	private static final double[] FRACTIONS = new double[] { 0.10, 0.25, 0.50, 0.75, 1.00 };

	@FXML public Button fxBtnClose;
	@FXML public Button fxBtnSaveFrame;
	@FXML public ChoiceBox<String> fxCbPreviewSize;
	@FXML public HBox fxHbZoom;
	@FXML public CheckBox fxChkHwDecode;
	@FXML public RadioButton fxRbFit;
	@FXML public RadioButton fxRb100;
	@FXML public RadioButton fxRb200;

	/**
	 * Set only by setPlayer; every handler and init method dereferences it.
	 */
	private VideoPlayerV player;


	@Override
	public void closePopOver() {
		// nothing to do
	}


	@FXML
	public void fxHandleBtnNextFrame() {
		player.showNextFrame( true );
	}


	@FXML
	public void fxHandleBtnPrevFrame() {
		player.showPrevFrame();
	}


	@FXML
	public void fxHandleBtnSaveFrame() {
		player.saveFrame();
	}


	@FXML
	public void fxHandleChkHwDecode() {
		// option 79: hardware decoding for the video preview
		AppOptionsStore.getInstance().setOption( 79, fxChkHwDecode.isSelected() );
	}


	@FXML
	public void fxHandleTbZoom() {
		// zoom modes: 0 = fit, 2 = 100%, 3 = 200%
		if( fxRbFit.isSelected() )
			player.setZoom( 0 );
		else if( fxRb100.isSelected() )
			player.setZoom( 2 );
		else if( fxRb200.isSelected() )
			player.setZoom( 3 );
		else {
			// With no radio selected, the code falls back to fit mode and marks the fit radio, so
			// the UI matches the player.
			fxRbFit.setSelected( true );
			player.setZoom( 0 );
		}

		new VideoPlayerZoom().setZoom( player );
	}


	@Override
	public PopOver.ArrowLocation getArrowLocation() {
		return PopOver.ArrowLocation.TOP_LEFT;
	}


	@Override
	public Button getCancelButton() {
		return null;
	}


	@Override
	public Button getCloseButton() {
		return fxBtnClose;
	}


	/**
	 * Height follows the original aspect ratio and is truncated; for a 1920x1080 source, w 480 and
	 * factor 0.25 give aspect 1.777…, h 270 and "480x270 (25%)". A factor of zero or less omits
	 * the percentage.
	 */
	private String getResolutionChoiceString( int w, double factor ) {
		Size orig = player.getJob().getOriginalSize();
		double aspect = orig.width / orig.height;

		int h = (int)(w / aspect);
		String sizestr = w + SIZESEP + h;

		if( factor > 0.0 )
			sizestr += " (" + (int)(factor * 100) + "%)";

		return sizestr;
	}


	private void handlePreviewSizeSelectionChanged( String val ) {
		try {
			// Keeps only the text before the first "x", so "480x270 (25%)" yields 480. A null
			// value, a missing separator or a non-numeric prefix throws and is ignored, leaving
			// the preview width unchanged.
			val = val.substring( 0, val.indexOf( SIZESEP ) );

			int w = Integer.parseInt( val );
			player.setPreviewWidth( w );
		} catch( Exception ex ) {
			// ignore
		}
	}


	private void initResolutionChoiceBox() {
		fxCbPreviewSize.getItems().clear();

		double origW = player.getJob().getOriginalSize().width;
		int currentW = player.getPrefVideoWidth();

		// The first entry is the current preferred width without a percentage; it is the one
		// selected below.
		fxCbPreviewSize.getItems().add( getResolutionChoiceString( currentW, -1.0 ) );

		for( double fraction : FRACTIONS ) {
			int fw = (int)(origW * fraction);
			// Widths are held between 240 and 1920. For a 1920-wide source, 0.10 gives 192, which
			// becomes 240 and loses its percentage. For a 3840-wide source, 0.75 and 1.00 both
			// clamp to 1920, so only one such entry is added.
			int fwfix = MathTools.clamp( fw, 240, 1920 );

			if( fwfix != fw )
				fraction = -1;

			boolean contains = false;
			for( int i = 0; i < fxCbPreviewSize.getItems().size(); i++ ) {
				String it = fxCbPreviewSize.getItems().get( i );
				// An entry counts as a duplicate when its text starts with the same width digits.
				if( it.startsWith( "" + fwfix ) )
					contains = true;
			}

			if( !contains )
				fxCbPreviewSize.getItems().add( getResolutionChoiceString( fwfix, fraction ) );
		}

		fxCbPreviewSize.getSelectionModel().select( 0 );

		// The listener is added after select(0), so filling and preselecting the list does not
		// push a width to the player.
		initResolutionChoiceBoxEvents();
	}


	private void initResolutionChoiceBoxEvents() {
		fxCbPreviewSize.getSelectionModel().selectedItemProperty().addListener( new ChangeListener<String>() {
			@Override
			public void changed( ObservableValue<? extends String> observable, String oldValue, String newValue ) {
				handlePreviewSizeSelectionChanged( newValue );
			}
		} );
	}


	private void initZoomSelection() {
		// Zoom modes other than 0, 2 and 3 leave the radios as they are.
		if( player.getZoom() == 2 )
			fxRb100.setSelected( true );
		else if( player.getZoom() == 3 )
			fxRb200.setSelected( true );
		else if( player.getZoom() == 0 )
			fxRbFit.setSelected( true );

		// If the original size cannot be read, the 100% radio shows its plain label without
		// dimensions.
		try {
			Size orig = player.getJob().getOriginalSize();
			int w = (int)orig.width;
			int h = (int)orig.height;
			String sizestr = w + SIZESEP + h;

			fxRb100.setText( JavaApplication.getLabel( "pct100" ) + " (" + sizestr + ")" );
		} catch( Exception ex ) {
			fxRb100.setText( JavaApplication.getLabel( "pct100" ) );
		}
	}


	@Override
	public boolean isNoArrow() {
		return false;
	}


	public void setPlayer( VideoPlayerV player ) {
		this.player = player;
		initResolutionChoiceBox();
		initZoomSelection();
		fxChkHwDecode.setSelected( AppOptionsStore.getInstance().getOptionBool( 79 ) );
	}
}
