/*
 * Builds a grid of clickable effect thumbnails: a leading no-effect tile, then one tile per
 * library effect. The selection is kept in selectedEffect, whose listener moves the highlight
 * border to the matching tile. Tiles are scaled from half the job thumbnail to fit an AnchorPane
 * by rows or by columns, or are added unscaled to a FlowPane. The vboxes and imgViews maps link
 * effect names to tiles, so select and updatePreview can reach them after createEffectsGrid has
 * built them. A blend-mode property is kept in step with a ChoiceBox in both directions.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.op.opencv.CvTools;
import org.op.opencv.effects.Effect;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.effects.ImageBlending;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class EffectsGrid {

    protected static final String FX_CURSOR_HAND = "-fx-cursor:hand;";
    /**
     * Both border styles keep a 2-pixel width and differ only in color, so changing a tile's
     * selection does not change its size.
     */
    protected static final String FX_VBOX_BORDER = "-fx-border-radius: 1;-fx-border-color:-contcolor2-light;-fx-border-width: 2;";
    protected static final String FX_VBOX_NOBORDER = "-fx-border-radius: 1;-fx-border-color:transparent;-fx-border-width: 2;";
    protected static final String NONE = JavaApplication.getLabel("none2");
    /**
     * Holds the chosen effect's name; the no-effect choice is stored as NONE.
     */
    protected final StringProperty selectedEffect;
    /**
     * Starts at -1 and then holds the blend choice box's selected index, which is a position in
     * ImageBlending.MODES rather than a mode value.
     */
    public final IntegerProperty selectedBlendMode;
    /**
     * Tiles and image views are keyed by effect name, so a later tile with the same name replaces
     * the earlier entry.
     */
    protected final HashMap<String, VBox> vboxes = new HashMap<>();
    protected final HashMap<String, ImageView> imgViews = new HashMap<>();
    /**
     * A positive rows value picks the row layout and ignores cols; otherwise tiles are laid out by
     * cols.
     */
    private final int rows;
    private final int cols;

    public EffectsGrid(String effect, int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        if (effect != null)
            selectedEffect = new SimpleStringProperty(effect);
        else
            selectedEffect = new SimpleStringProperty(NONE);
        selectedBlendMode = new SimpleIntegerProperty(-1);
        selectedEffect.addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                // A null value is treated as NONE, so clearing the property highlights the
                // no-effect tile.
                if (newValue == null)
                    newValue = NONE;
                deselectVboxes();
                selectVbox(newValue);
            }
        });

    }

    private void addToPane(List<Effect> effects, Job j, AnchorPane ap) {
        if (rows > 0)
            addToPaneByRow(effects, j, ap);
        else
            addToPaneByCol(effects, j, ap);

    }

    /**
     * Tiles keep exactly half the job thumbnail size, because the FlowPane wraps them instead of
     * the grid fitting them to the pane.
     */
    private void addToPane(List<Effect> effects, Job j, FlowPane fp) {
        int thumbwidth = j.getThumbnail().getMat().width() / 2;
        int thumbheight = j.getThumbnail().getMat().height() / 2;

        for (int i = 0; i < effects.size(); i++) {
            VBox vb = getVbox(effects.get(i), j, thumbwidth, thumbheight);
            fp.getChildren().add(vb);
        }
    }

    protected void addToPaneByCol(List<Effect> effects, Job j, AnchorPane ap) {
        if (null == j || null == j.getThumbnail() || null == j.getThumbnail().getMat())
            return;
        int cols = getColCount();
        int parentWidth = (int) ap.getPrefWidth() - 10;
        int thumbwidth = j.getThumbnail().getMat().width() / 2;
        int thumbheight = j.getThumbnail().getMat().height() / 2;

        // Example: parentWidth 590, cols 3 gives a threshold of 191. A 320x180 half-thumbnail
        // becomes 191 wide and 180*191/320 = 107 high.
        if (thumbwidth > parentWidth / cols - 5) {
            int origwidth = thumbwidth;
            thumbwidth = parentWidth / cols - 5;
            thumbheight = thumbheight * thumbwidth / origwidth;
        }
        // Ceiling division: 10 tiles in 3 columns give 3 full rows plus 1, so 4 rows.
        int effectiverows = effects.size() / cols;
        if (effects.size() % cols != 0)
            effectiverows++;

        HBox[] hboxes = new HBox[effectiverows];
        for (int i = 0; i < effectiverows; i++) {
            hboxes[i] = createHBox();
        }

        for (int i = 0; i < effects.size(); i++) {
            VBox vb = getVbox(effects.get(i), j, thumbwidth, thumbheight);

            // Tiles fill row by row; with 3 columns, tile 4 goes to row 1.
            hboxes[i / cols].getChildren().add(vb);
        }
        VBox vbox = new VBox();
        vbox.setAlignment(Pos.TOP_CENTER);
        vbox.setSpacing(5);
        for (int i = 0; i < hboxes.length; i++) {
            vbox.getChildren().add(hboxes[i]);
            hboxes[i].setAlignment(Pos.TOP_CENTER);
        }
        vbox.setAlignment(Pos.TOP_CENTER);
        VBox.setVgrow(vbox, Priority.ALWAYS);
        HBox.setHgrow(vbox, Priority.ALWAYS);

        ap.getChildren().add(vbox);
        AnchorPane.setBottomAnchor(vbox, 0.0);
        AnchorPane.setLeftAnchor(vbox, 0.0);
        AnchorPane.setTopAnchor(vbox, 0.0);
        AnchorPane.setRightAnchor(vbox, 0.0);

    }

    protected void addToPaneByRow(List<Effect> effects, Job j, AnchorPane ap) {
        if (null == j || null == j.getThumbnail() || null == j.getThumbnail().getMat())
            return;
        int rows = getRowCount();
        int parentHeight = (int) ap.getPrefHeight() - 10;
        int thumbwidth = j.getThumbnail().getMat().width() / 2;
        int thumbheight = j.getThumbnail().getMat().height() / 2;

        // Example: a 410-pixel pane height with 2 rows gives 400 / 2 - 30 = 170, so a 320x180
        // half-thumbnail shrinks to 320*170/180 = 302 by 170. The 30 pixels taken off exceed the
        // 25 that getVbox adds to each tile for its label.
        if (thumbheight > parentHeight / rows - 30) {
            thumbwidth = thumbwidth * (parentHeight / rows - 30) / thumbheight;
            thumbheight = parentHeight / rows - 30;
        }
        HBox[] hboxes = new HBox[rows];
        for (int i = 0; i < rows; i++) {
            hboxes[i] = createHBox();
        }
        for (int i = 0; i < effects.size(); i++) {
            VBox vb = getVbox(effects.get(i), j, thumbwidth, thumbheight);

            // Tiles are dealt across rows in turn, so the grid fills column by column: with 2
            // rows, tiles 0, 2 and 4 go to row 0 and tiles 1, 3 and 5 to row 1.
            hboxes[i % rows].getChildren().add(vb);
        }
        VBox vbox = new VBox();
        vbox.setAlignment(Pos.TOP_LEFT);
        vbox.setSpacing(5);
        for (int i = 0; i < rows; i++) {
            vbox.getChildren().add(hboxes[i]);
        }
        ap.getChildren().add(vbox);
        AnchorPane.setBottomAnchor(vbox, 0.0);
        AnchorPane.setLeftAnchor(vbox, 0.0);
        AnchorPane.setTopAnchor(vbox, 0.0);
        AnchorPane.setRightAnchor(vbox, 0.0);

    }

    public void createEffectsGrid(Job j, AnchorPane parent) {
        // Clears the pane and the tile map before rebuilding; image views are not cleared but are
        // overwritten by name as new tiles are made.
        parent.getChildren().clear();
        vboxes.clear();
        List<Effect> effects = getEffects();

        addToPane(effects, j, parent);
        FxTools.setStyleSheetsFromApp(parent);
    }

    public void createEffectsGrid(Job j, FlowPane parent) {
        parent.getChildren().clear();
        List<Effect> effects = getEffects();

        addToPane(effects, j, parent);
        FxTools.setStyleSheetsFromApp(parent);
    }

    protected HBox createHBox() {
        HBox hbox = new HBox();
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.setSpacing(5);
        return hbox;
    }

    public void deselectVboxes() {
        for (String efname : vboxes.keySet()) {
            VBox vbx = vboxes.get(efname);
            vbx.setStyle(FX_VBOX_NOBORDER);
        }
    }

    private int getColCount() {
        return cols;
    }

    private List<Effect> getEffects() {
        // The list starts with a null entry for the no-effect tile, followed by one Effect per
        // name from a fresh EffectsLibrary; updatePreview relies on the same names to find its
        // image views.
        EffectsLibrary el = new EffectsLibrary();
        List<Effect> effects = new ArrayList<>();
        // null stands for "no effect"
        effects.add(null);
        for (String name : el.getEffectNames()) {
            effects.add(el.getEffect(name));
        }
        return effects;
    }

    private int getRowCount() {
        return rows;
    }

    protected VBox getVbox(Effect effect, Job j, int twidth, int theight) {
        VBox vb = new VBox();
        vb.setAlignment(Pos.CENTER);
        vb.setStyle(FX_VBOX_NOBORDER);
        // Tile height is fixed at the thumbnail height plus 25 for the label below it.
        vb.setMinHeight(theight + 25);
        vb.setPrefHeight(theight + 25);
        vb.setMaxHeight(theight + 25);
        ImageView iv;
        String name;
        Label lb;
        if (effect == null) {
            Image img = j.getThumbnail().getImage();
            iv = new ImageView(img);
            name = NONE;
            lb = new Label(name);
        } else {
            // Effect tiles show the job's thumbnail rendered with that effect; the no-effect tile
            // shows the plain thumbnail.
            Mat filtered = j.getThumbnailEffect(effect.getName());
            Image img = FxCvTools.getImage(filtered);
            iv = new ImageView(img);
            name = effect.getName();
            lb = new Label(name);
        }
        initVbox(vb, iv, lb, name, twidth, theight);

        vboxes.put(name, vb);
        imgViews.put(name, iv);

        return vb;
    }

    public void initBlendChoiceBox(final ChoiceBox<String> cb) {
        cb.getItems().clear();
        // Adds one item per entry of ImageBlending.MODES, labelled from the blendmode key of that
        // mode.
        for (int i : ImageBlending.MODES) {
            cb.getItems().add(JavaApplication.getLabel("blendmode" + i));
        }
        // The two listeners mirror each other, and the loop ends because setting an unchanged
        // value or index fires no further change event.
        cb.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {

            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                selectedBlendMode.set(newValue.intValue());

            }
        });
        selectedBlendMode.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                cb.getSelectionModel().select(newValue.intValue());
            }

        });

    }

    private void initVbox(VBox vb, ImageView iv, Label lb, final String name, int thumbwidth, int thumbheight) {
        vb.getChildren().add(iv);
        vb.getChildren().add(lb);
        iv.setStyle(FX_CURSOR_HAND);
        lb.setStyle(FX_CURSOR_HAND);
        iv.setSmooth(true);
        iv.setFitHeight(thumbheight);
        iv.setFitWidth(thumbwidth);
        iv.setPreserveRatio(true);
        EventHandler<Event> clickEvent = new EventHandler<Event>() {

            @Override
            public void handle(Event event) {
                selectedEffect.set(name);

            }
        };
        iv.setOnMouseClicked(clickEvent);

        lb.setOnMouseClicked(clickEvent);

    }

    public void select(String effectName) {
        // Highlights directly before setting the property, because the listener does not fire when
        // effectName is already the selected value.
        deselectVboxes();
        selectVbox(effectName);
        selectedEffect.set(effectName);

    }

    public IntegerProperty selectedBlendModeProperty() {
        return selectedBlendMode;
    }

    public StringProperty selectedEffectProperty() {
        return selectedEffect;
    }

    private void selectVbox(String name) {
        // An unknown name falls back to highlighting the no-effect tile, if one exists.
        VBox selVBox = vboxes.get(name);
        if (null != selVBox) {
            selVBox.setStyle(FX_VBOX_BORDER);
        } else if (null != vboxes.get(NONE)) {
            vboxes.get(NONE).setStyle(FX_VBOX_BORDER);
        }
    }

    public void updatePreview(Job j, Mat image) {
        // Resizes a clone of the frame to fit the job thumbnail's width and height. The no-effect
        // view gets that frame, and each effect view gets a filtered clone at strength 1.0.
        // Intermediate Mats are released, and any failure is only logged.
        try {
            image = CvTools.clone(image);
            Mat image2 = CvTools.resize(image, CvTools.fitIn(image.width(), image.height(), j.getThumbnail().getMat().size().width, j.getThumbnail().getMat().height()));
            CvTools.release(image);
            image = image2;

            for (Effect effect : getEffects()) {
                if (effect == null) {
                    Image img = FxCvTools.getImage(image);
                    imgViews.get(NONE).setImage(img);
                } else {
                    Mat imageClone = CvTools.clone(image);
                    effect.filter(imageClone, 1.0);
                    Image img = FxCvTools.getImage(imageClone);
                    CvTools.release(imageClone);
                    imgViews.get(effect.getName()).setImage(img);
                }
            }
            CvTools.release(image);
        } catch (Exception ex) {
            JavaApplication.log(ex);
        }

    }

}
