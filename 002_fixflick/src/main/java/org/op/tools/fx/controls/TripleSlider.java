/*
 * Keeps three double properties within [min, max] and draws them as thumbs on one track through
 * the private skin. The skin maps values to pixels linearly, picks a thumb on press, and on drag
 * turns the pointer position back into a snapped value passed to setBetweenNeighbours, which keeps
 * the order. Every property change requests a layout, so thumbs also follow values set in code.
 * Changing min or max later leaves the current values as they are.
 */
package org.op.tools.fx.controls;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

/**
 * A horizontal slider with three thumbs (low, mid, high) between min and max. Dragging keeps
 * low &lt;= mid &lt;= high; values set in code are only clamped to [min, max].
 */
public class TripleSlider extends Control {
	private final DoubleProperty min = new SimpleDoubleProperty(this, "min");
	private final DoubleProperty max = new SimpleDoubleProperty(this, "max");
	private final DoubleProperty lowValue = new SimpleDoubleProperty(this, "lowValue");
	private final DoubleProperty midValue = new SimpleDoubleProperty(this, "midValue");
	private final DoubleProperty highValue = new SimpleDoubleProperty(this, "highValue");
	/**
	 * Ordered low, mid, high; setBetweenNeighbours and the skin find a value's neighbours by this
	 * index.
	 */
	private final DoubleProperty[] values = { lowValue, midValue, highValue };
	/** Dragged values snap to multiples of this step from min (0 = no snapping). */
	private double snapUnit = 0;

	/**
	 * min is set before max, and max before the values, because each setter clamps against the
	 * current bounds; a max below min is raised to min.
	 */
	public TripleSlider(double min, double max, double low, double mid, double high) {
		getStyleClass().addAll("slider", "triple-slider");
		this.min.set(min);
		this.max.set(Math.max(min, max));
		setLowValue(low);
		setMidValue(mid);
		setHighValue(high);
	}

	public DoubleProperty minProperty() {
		return min;
	}

	public DoubleProperty maxProperty() {
		return max;
	}

	public DoubleProperty lowValueProperty() {
		return lowValue;
	}

	public DoubleProperty midValueProperty() {
		return midValue;
	}

	public DoubleProperty highValueProperty() {
		return highValue;
	}

	public double getMin() {
		return min.get();
	}

	public double getMax() {
		return max.get();
	}

	public double getLowValue() {
		return lowValue.get();
	}

	public double getMidValue() {
		return midValue.get();
	}

	public double getHighValue() {
		return highValue.get();
	}

	/**
	 * Clamps only to [min, max], not against the other thumbs, so code can leave low above mid.
	 */
	public void setLowValue(double v) {
		lowValue.set(clamp(v, getMin(), getMax()));
	}

	public void setMidValue(double v) {
		midValue.set(clamp(v, getMin(), getMax()));
	}

	public void setHighValue(double v) {
		highValue.set(clamp(v, getMin(), getMax()));
	}

	/** Sets value i (0 low, 1 mid, 2 high), kept between its neighbours (min and max at the ends). */
	void setBetweenNeighbours(int i, double v) {
		// Example: with low 2, mid 5 and high 8, setting mid to 9 stores 8.
		double lo = i == 0 ? getMin() : values[i - 1].get();
		double hi = i == 2 ? getMax() : values[i + 1].get();
		values[i].set(clamp(v, lo, hi));
	}

	public double getSnapUnit() {
		return snapUnit;
	}

	public void setSnapUnit(double unit) {
		snapUnit = Math.max(0, unit);
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new TripleSliderSkin(this);
	}

	private static double clamp(double v, double lo, double hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	/** Track and three thumbs styled like a slider; a press takes the nearest thumb (ties go by drag direction). */
	private static class TripleSliderSkin extends SkinBase<TripleSlider> {
		private final StackPane track = new StackPane();
		private final StackPane[] thumbs = new StackPane[3];
		private final DoubleProperty[] values;
		/**
		 * Indexes of the thumbs tied as nearest to the last press, in ascending order; cleared on
		 * release.
		 */
		private List<Integer> candidates = new ArrayList<Integer>();
		/**
		 * -1 means no thumb is chosen yet, or no press is active.
		 */
		private int dragged = -1;
		private double pressX;
		/**
		 * The pointer's distance from the grabbed thumb's centre, so the thumb does not jump under
		 * the pointer.
		 */
		private double grabOffset;

		TripleSliderSkin(final TripleSlider s) {
			super(s);
			values = s.values;
			track.getStyleClass().add("track");
			getChildren().add(track);
			String[] names = { "low-thumb", "mid-thumb", "high-thumb" };
			for (int i = 0; i < 3; i++) {
				thumbs[i] = new StackPane();
				thumbs[i].getStyleClass().addAll("thumb", names[i]);
				getChildren().add(thumbs[i]);
			}
			// Any change of bounds or values, whether from code or from a drag, repositions the
			// thumbs.
			InvalidationListener relayout = new InvalidationListener() {
				@Override
				public void invalidated(Observable o) {
					s.requestLayout();
				}
			};
			for (DoubleProperty p : new DoubleProperty[] { s.min, s.max, s.lowValue, s.midValue, s.highValue }) {
				p.addListener(relayout);
			}
			s.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent e) {
					press(e.getX());
				}
			});
			s.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent e) {
					drag(e.getX());
				}
			});
			s.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent e) {
					dragged = -1;
					candidates.clear();
				}
			});
		}

		private double thumbWidth() {
			return thumbs[0].prefWidth(-1);
		}

		private double trackStart() {
			return getSkinnable().snappedLeftInset() + thumbWidth() / 2;
		}

		/**
		 * The pixel span of thumb centres. Example: width 140, no insets and a 10 px thumb give
		 * 130 px, starting at x 5. The floor of 1 keeps toValue from dividing by zero.
		 */
		private double trackLength() {
			TripleSlider s = getSkinnable();
			return Math.max(1, s.getWidth() - s.snappedLeftInset() - s.snappedRightInset() - thumbWidth());
		}

		private double toPos(double v) {
			TripleSlider s = getSkinnable();
			double range = s.getMax() - s.getMin();
			// When max is not above min, every thumb sits at the track start. Value 2.5 on 0..10
			// in the example above gives 5 + 0.25 * 130 = 37.5.
			return trackStart() + (range <= 0 ? 0 : (v - s.getMin()) / range * trackLength());
		}

		private double toValue(double x) {
			TripleSlider s = getSkinnable();
			double v = s.getMin() + (x - trackStart()) / trackLength() * (s.getMax() - s.getMin());
			if (s.getSnapUnit() > 0) {
				// Example: min 0, snap unit 0.5 and a raw value of 3.3 give round(6.6) = 7, so
				// 3.5. The result may lie outside [min, max]; setBetweenNeighbours clamps it.
				v = s.getMin() + Math.round((v - s.getMin()) / s.getSnapUnit()) * s.getSnapUnit();
			}
			return v;
		}

		private void press(double x) {
			double best = Double.MAX_VALUE;
			for (int i = 0; i < 3; i++) {
				best = Math.min(best, Math.abs(toPos(values[i].get()) - x));
			}
			candidates = new ArrayList<Integer>();
			for (int i = 0; i < 3; i++) {
				// Thumbs whose distances differ from the best by under half a pixel tie, as
				// stacked thumbs with equal values do.
				if (Math.abs(Math.abs(toPos(values[i].get()) - x) - best) < 0.5) {
					candidates.add(i);
				}
			}
			pressX = x;
			// A tie leaves dragged unset until drag picks a thumb by direction.
			dragged = candidates.size() == 1 ? candidates.get(0) : -1;
			// A press on a thumb keeps its offset, so dragging moves the thumb relative to the
			// pointer. A press beside the thumbs uses offset 0, and a single nearest thumb jumps
			// to the pointer at once.
			boolean onThumb = best <= thumbWidth() / 2;
			grabOffset = onThumb && !candidates.isEmpty() ? x - toPos(values[candidates.get(0)].get()) : 0;
			if (!onThumb && dragged >= 0) {
				moveTo(dragged, x);
			}
		}

		private void drag(double x) {
			if (dragged < 0) {
				if (candidates.isEmpty() || x == pressX) {
					return;
				}
				// Left takes the lowest tied thumb and right the highest. If all three sit at 5,
				// dragging left moves low; mid could not move, because its equal neighbours hold
				// it in place.
				dragged = x < pressX ? candidates.get(0) : candidates.get(candidates.size() - 1);
			}
			moveTo(dragged, x - grabOffset);
		}

		private void moveTo(int i, double x) {
			getSkinnable().setBetweenNeighbours(i, toValue(x));
		}

		@Override
		protected void layoutChildren(double x, double y, double w, double h) {
			double tw = thumbWidth();
			double th = thumbs[0].prefHeight(-1);
			double trackH = track.prefHeight(-1);
			double cy = y + h / 2;
			// The track is inset by half a thumb on each side, so thumbs centred at min or max
			// stay inside the control.
			track.resizeRelocate(x + tw / 2, cy - trackH / 2, Math.max(0, w - tw), trackH);
			for (int i = 0; i < 3; i++) {
				thumbs[i].resizeRelocate(toPos(values[i].get()) - tw / 2, cy - th / 2, tw, th);
			}
		}

		@Override
		protected double computeMinWidth(double h, double top, double right, double bottom, double left) {
			return left + right + thumbWidth() * 3;
		}

		@Override
		protected double computePrefWidth(double h, double top, double right, double bottom, double left) {
			return left + right + 140;
		}

		@Override
		protected double computePrefHeight(double w, double top, double right, double bottom, double left) {
			return top + bottom + Math.max(thumbs[0].prefHeight(-1), track.prefHeight(-1));
		}

		@Override
		protected double computeMaxHeight(double w, double top, double right, double bottom, double left) {
			// Capped at the preferred height, so the slider does not stretch vertically.
			return getSkinnable().prefHeight(w);
		}
	}
}
