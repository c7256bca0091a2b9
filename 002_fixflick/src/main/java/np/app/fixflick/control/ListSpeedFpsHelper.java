/*
 * Connects two text fields, each with preset buttons, to a job's output frame rate and playback
 * speed. Whenever either value or the speed's enabled flag changes, it asks an attached
 * ListOutputHelper to recompute the expected output size. The constructor runs init, which builds
 * the fps field, then the speed field, then the enabled listener; a null box means that field is
 * never created. Without a cut section, speed is bound two-way to the job's speed property. With
 * one, the text is copied once and each edit is pushed into the section's speed by a listener. The
 * output helper is attached later through setListOutput, and until then recompute requests are
 * dropped.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.TextFieldWithButtons;
import org.op.tools.fx.misc.DoubleStringConverter;
import org.op.tools.misc.StringTools;
import org.op.tools.misc.TwoValuesStrDbl;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.CutSection;
import org.op.video.job.Job;

/**
 * A helper class for bindings speed and fps and list output updates
 *
 */
public class ListSpeedFpsHelper {

    private static final String STYLE_BUTTONS = "-fx-font-size:9;";

    /**
     * Preset buttons beside the speed field: the label is shown and the paired double is applied,
     * e.g. "1/4" gives 0.25.
     */
    private static final TwoValuesStrDbl[] VALS_SPEED = new TwoValuesStrDbl[] {
            new TwoValuesStrDbl("1/4", 0.25), new TwoValuesStrDbl("1/2", 0.5),
            new TwoValuesStrDbl("1", 1.0), new TwoValuesStrDbl("2", 2.0),
            new TwoValuesStrDbl("4", 4.0) };
    /**
     * Default fps presets used by the four-argument constructor; the five-argument constructor
     * replaces them with the caller's array.
     */
    private static final TwoValuesStrDbl[] VALS_FPS = new TwoValuesStrDbl[] {
            new TwoValuesStrDbl("25", 25.0), new TwoValuesStrDbl("29.97", 29.97),
            new TwoValuesStrDbl("30", 30.0) };

    /**
     * Decimal places passed to StringTools.toString when setSpeedSlider writes a value into the
     * speed field.
     */
    public static final int DECIMALS = 2;
    private static final int TXTWIDTH = 60;
    /**
     * Range handed to the fps field's converter; the speed converter uses its own 0.1 to 120
     * range.
     */
    public static final double MINFPS = 1.0;
    public static final double MAXFPS = 120.0;

    private final HBox hboxFps;
    private final HBox hboxSpeed;

    private final Job job;
    /**
     * Null until setListOutput is called; updateOutputExpectedSize checks for null, so listeners
     * registered in init can fire before a helper is attached.
     */
    private ListOutputHelper listOutput = null;
    private final CutSection cutSect;

    /**
     * Assigned only when a speed box was given; it stays null otherwise, and setSpeedSlider relies
     * on it being set.
     */
    private TextField txtSpeed;

    private final TwoValuesStrDbl[] valsFps;

    public ListSpeedFpsHelper(final HBox hbSpeed, final HBox hbFps, final Job job, final CutSection cs) {
        this.valsFps = VALS_FPS;
        this.hboxSpeed = hbSpeed;
        this.hboxFps = hbFps;
        this.job = job;
        this.cutSect = cs;
        this.init();
    }

    public ListSpeedFpsHelper(final HBox hbSpeed, final HBox hbFps, final Job job, final CutSection cs, final TwoValuesStrDbl[] fpsvals) {
        this.valsFps = fpsvals;
        this.hboxSpeed = hbSpeed;
        this.hboxFps = hbFps;
        this.job = job;
        this.cutSect = cs;
        this.init();
    }

    public ListOutputHelper getListOutput() {
        return listOutput;
    }

    /**
     * Reads the field text rather than a property, so it works the same with or without a cut
     * section; any failure, including a null field or unparsable text, yields 1.0.
     */
    public double getSpeedSliderValue() {
        try {
            return StringTools.parseDouble(txtSpeed.getText());
        } catch (final Exception ex) {
            return 1.0; // safe return
        }
    }

    private void init() {
        this.initFps();
        this.initSpeed();
        this.initEnableDisable();
    }

    /**
     * Toggling speed on or off changes the expected size without any change to the speed text, so
     * the enabled flag needs its own listener.
     */
    private void initEnableDisable() {
        job //
        .getJobParts() //
        .getSpeed() //
        .enabledProperty() //
        .addListener(new NpPropertyListener() {
            @Override
            public void invoke(final NpProperty source, final Object newVal) {
                ListSpeedFpsHelper.this.updateOutputExpectedSize();
            }
        });
    }

    private void initFps() {
        if (null != this.hboxFps) {
            final TextFieldWithButtons tfwb = new TextFieldWithButtons(STYLE_BUTTONS);
            final TextField txtFps = tfwb.create(this.hboxFps, this.valsFps);
            txtFps.setPrefWidth(TXTWIDTH);
            final StringConverter<Number> converter = new DoubleStringConverter(MINFPS, MAXFPS);
            final NpPropertyDouble outfps = this.job.getOutputSettings().outFpsProperty();
            // Seeds the field with the current fps formatted by the same converter used for the
            // binding.
            txtFps.setText(converter.toString(outfps.get()));
            PropertyBinding.bindBidirectional(txtFps.textProperty(), outfps, converter);

            // Every text change, whether typed or set by a preset button, triggers a recompute of
            // the expected size.
            txtFps.textProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
                    ListSpeedFpsHelper.this.updateOutputExpectedSize();
                }
            });
        }
    }

    private void initSpeed() {
        if (null != this.hboxSpeed) {
            final TextFieldWithButtons tfwb = new TextFieldWithButtons(STYLE_BUTTONS);
            this.txtSpeed = tfwb.create(this.hboxSpeed, VALS_SPEED);
            this.txtSpeed.setPrefWidth(TXTWIDTH);
            final StringConverter<Number> converter = new DoubleStringConverter(0.1, 120);
            // Without a cut section the speed applies to the whole job, so the field is bound
            // directly to the job's speed property.
            if (this.cutSect == null) { // complete job cut
                final NpPropertyDouble speedProp = this.job.getJobParts().getSpeed().speedProperty();
                this.txtSpeed.setText(converter.toString(speedProp.get()));
                PropertyBinding //
                .bindBidirectional(this.txtSpeed.textProperty(), //
                        speedProp, //
                        converter);
                this.txtSpeed.textProperty().addListener(new ChangeListener<String>() {
                    @Override
                    public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
                        ListSpeedFpsHelper.this.updateOutputExpectedSize();
                    }
                });
            } else {
                // The section's speed is copied once and not bound, so later changes made to it
                // elsewhere do not reach the field.
                this.txtSpeed.setText(converter.toString(this.cutSect.getJobParts().getSpeed().getSpeed()));
                this.txtSpeed.textProperty().addListener(
                        new ChangeListener<String>() {
                            @Override
                            public void changed(final ObservableValue<? extends String> observable,
                                    final String oldValue, final String newValue) {
                                // If the converter throws or returns null for the new text, the
                                // exception is swallowed: the section keeps its previous speed and
                                // no recompute happens.
                                try {
                                    ListSpeedFpsHelper.this //
                                    .cutSect //
                                    .getJobParts()
                                    .getSpeed().
                                    setSpeed(converter //
                                            .fromString(newValue)
                                            .doubleValue());
                                    ListSpeedFpsHelper.this.updateOutputExpectedSize();
                                } catch (final Exception e) {
                                    // never mind
                                }
                            }
                        });
            }
        }
    }

    public void setListOutput(final ListOutputHelper listOutput) {
        this.listOutput = listOutput;
    }

    /**
     * In job mode the binding carries the new text to the job's speed; in cut-section mode the
     * text listener sets the section's speed; either path then recomputes the size.
     */
    public void setSpeedSlider(final double val) {
        this.txtSpeed.setText(StringTools.toString(val, DECIMALS));
    }

    private void updateOutputExpectedSize() {
        if (this.listOutput != null) {
            this.listOutput.updateExpectedSize();
        }
    }

}
