/*
 * Collects the text overlays that are not blank and are visible at the frame (all of them for
 * image inputs), renders each with Java2D into a BGRA Mat just large enough for it, and blends it
 * onto a clone of the frame. The position comes from alignedPosition with the text's alignment and
 * a margin of 3 % of the shorter side. Font sizes are multiplied by getScale.
 */
package org.op.video.filter;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;
import java.util.List;

import org.op.video.job.jobparts.JobPartText;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;

/** Draws the text overlays visible at the frame (photos: all), font sizes in source pixels, with an optional outline. */
public class FilterText extends FilterBase {

	private final JobPartText part;

	public FilterText() {
		this(null);
	}

	public FilterText(JobPartText part) {
		this.part = part;
	}

	protected JobPartText getPart(Image2Process i2p) {
		return part != null ? part : i2p.getJobParts().getText();
	}

	@Override
	public void process(Image2Process i2p) {
		JobPartText p = getPart(i2p);
		if (p == null || !p.isEnabled() || isEmpty(i2p) || p.getTextList() == null) {
			return;
		}
		boolean image = i2p.getJob() != null && i2p.getJob().getInputFile().isImage();
		List<TextOverlay> visible = new ArrayList<TextOverlay>();
		// The loop runs over a copy, so changes to the part's list while it runs do not disturb
		// the iteration.
		for (TextOverlay t : new ArrayList<TextOverlay>(p.getTextList())) {
			if (t != null && t.getText() != null && !t.getText().getText().trim().isEmpty()
					&& (image || t.isVisibleAt(i2p.getFrameIndex()))) {
				visible.add(t);
			}
		}
		if (visible.isEmpty()) {
			return;
		}
		// Cloned because blendOver writes into out; the input Mat is not drawn on.
		Mat out = i2p.getMat().clone();
		double scale = getScale(i2p);
		for (TextOverlay t : visible) {
			Mat txt = render(t.getText(), scale);
			if (txt == null) {
				continue;
			}
			// E.g. a 1920x1080 frame gives round(1080 x 0.03) = 32 pixels.
			int margin = (int) Math.round(Math.min(out.width(), out.height()) * 0.03);
			int[] pos = alignedPosition(out.width(), out.height(), txt.width(), txt.height(), t.getText().gethAlign(),
					t.getText().getvAlign(), margin);
			// Opacity 1: the rendered text's own alpha decides how much covers the frame.
			blendOver(out, txt, pos[0], pos[1], 1.0);
			txt.release();
		}
		setResult(i2p, out);
	}

	/** The text as a BGRA Mat just large enough for it; null when it has no size. */
	static Mat render(FormattedText ft, double scale) {
		// A null font falls back to bold sans serif at 48; after scaling, the size is at least 1.
		Font base = ft.getFont() == null ? new Font(Font.SANS_SERIF, Font.BOLD, 48) : ft.getFont();
		float size = (float) Math.max(1, base.getSize2D() * scale);
		Font font = base.deriveFont(size);
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		// Limit -1 keeps trailing empty strings, so a text ending in a newline still reserves a
		// line; empty lines are laid out as a space because TextLayout rejects an empty string.
		String[] lines = ft.getText().split("\n", -1);
		// Outline half-width is a twelfth of the font size, at least 1; e.g. size 48 gives 4,
		// drawn below as a pen 8 wide centred on the glyph edge.
		float stroke = ft.isStroke() ? Math.max(1f, size / 12f) : 0f;
		List<TextLayout> layouts = new ArrayList<TextLayout>();
		double width = 0;
		double height = 0;
		for (String l : lines) {
			TextLayout tl = new TextLayout(l.isEmpty() ? " " : l, font, frc);
			layouts.add(tl);
			width = Math.max(width, tl.getAdvance());
			height += tl.getAscent() + tl.getDescent() + tl.getLeading();
		}
		// The box is the widest line and the summed line heights, plus the outline on both sides
		// and one pixel of padding.
		int w = (int) Math.ceil(width + 2 * stroke + 2);
		int h = (int) Math.ceil(height + 2 * stroke + 2);
		if (w <= 0 || h <= 0) {
			return null;
		}
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		double y = stroke + 1;
		for (TextLayout tl : layouts) {
			double x;
			// Each line aligns within the box by the text's own horizontal alignment; any value
			// other than left or right centres it.
			if (ft.gethAlign() == FormattedText.ALIGN_LEFT) {
				x = stroke + 1;
			} else if (ft.gethAlign() == FormattedText.ALIGN_RIGHT) {
				x = w - stroke - 1 - tl.getAdvance();
			} else {
				x = (w - tl.getAdvance()) / 2.0;
			}
			// y moves down to each line's baseline here, then past descent and leading to the next
			// line's top.
			y += tl.getAscent();
			Shape outline = tl.getOutline(AffineTransform.getTranslateInstance(x, y));
			if (ft.isStroke() && ft.getColorStroke() != null) {
				g.setColor(ft.getColorStroke());
				g.setStroke(new BasicStroke(2 * stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
				// The outline goes down before the fill, so the fill covers its inner half and
				// only the outer half stays visible.
				g.draw(outline);
			}
			g.setColor(ft.getColorText() == null ? java.awt.Color.WHITE : ft.getColorText());
			g.fill(outline);
			y += tl.getDescent() + tl.getLeading();
		}
		g.dispose();
		// TYPE_4BYTE_ABGR stores every pixel as the bytes A, B, G, R in that order.
		byte[] abgr = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
		Mat m = new Mat(h, w, CvType.CV_8UC4);
		m.put(0, 0, abgr);
		Mat bgra = new Mat(h, w, CvType.CV_8UC4);
		List<Mat> src = new ArrayList<Mat>();
		src.add(m);
		List<Mat> dst = new ArrayList<Mat>();
		dst.add(bgra);
		// Pairs are source channel to destination channel: A to 3, B to 0, G to 1, R to 2, which
		// turns ABGR into BGRA.
		Core.mixChannels(src, dst, new MatOfInt(0, 3, 1, 0, 2, 1, 3, 2));
		m.release();
		return bgra;
	}
}
