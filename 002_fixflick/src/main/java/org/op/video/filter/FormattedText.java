/*
 * Holds one text with its font, fill and outline colours, outline switch and alignment; defaults
 * are white bold 48-point sans serif with a black outline, centred at the bottom. FilterText reads
 * these values when rendering. Horizontal and vertical alignment share one set of constants, with
 * ALIGN_CENTER used on both axes.
 */
package org.op.video.filter;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

/** A text with its font, colours, optional outline and alignment (h: 0 left, 1 centre, 2 right; v: 3 top, 1 middle, 4 bottom). */
public class FormattedText implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	public static final int ALIGN_TOP = 3;
	public static final int ALIGN_BOTTOM = 4;

	/**
	 * Never null: the setter turns null into an empty string, so readers can call trim without a
	 * check.
	 */
	private String text = "";
	private Font font = new Font(Font.SANS_SERIF, Font.BOLD, 48);
	private Color colorText = Color.WHITE;
	private Color colorStroke = Color.BLACK;
	private boolean stroke = true;
	private int hAlign = ALIGN_CENTER;
	private int vAlign = ALIGN_BOTTOM;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		// May be null; FilterText then falls back to bold sans serif at 48.
		this.font = font;
	}

	public Color getColorText() {
		return colorText;
	}

	public void setColorText(Color colorText) {
		// May be null; FilterText then fills the text in white.
		this.colorText = colorText;
	}

	public Color getColorStroke() {
		return colorStroke;
	}

	public void setColorStroke(Color colorStroke) {
		// With a null colour FilterText draws no outline, even when stroke is on.
		this.colorStroke = colorStroke;
	}

	public boolean isStroke() {
		return stroke;
	}

	public void setStroke(boolean stroke) {
		this.stroke = stroke;
	}

	public int gethAlign() {
		return hAlign;
	}

	public void sethAlign(int hAlign) {
		this.hAlign = hAlign;
	}

	public int getvAlign() {
		return vAlign;
	}

	public void setvAlign(int vAlign) {
		this.vAlign = vAlign;
	}

	@Override
	public FormattedText clone() {
		try {
			// Field-by-field copy: the copy shares the same Font and Color objects.
			return (FormattedText) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Cannot occur since the class is Cloneable; wrapping it keeps clone free of checked
			// exceptions.
			throw new RuntimeException(ex);
		}
	}
}
