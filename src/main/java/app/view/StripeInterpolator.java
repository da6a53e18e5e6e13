/*
 * Animates a graph node's layout from its current rectangle to a target rectangle. start captures
 * both rectangles and whether they differ, and each seek writes the linearly interpolated bounds
 * back to the graph. Until start runs, hasChange is false, so seek changes nothing; reset does
 * nothing.
 */
package app.view;

import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.Node2;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.PointView;

import java.time.Duration;

import javax.annotation.Nonnull;

final class StripeInterpolator implements Layer {

	private Bounds startRect = new Bounds();
	private Bounds endRect = new Bounds();

	private final Graph graph;
	private final Node2 stripe;
	private final PointView target;
	private final Duration duration;
	private boolean hasChange;

	public StripeInterpolator(final Graph graph, final Node2 stripe, final PointView target, @Nonnull final Duration duration) {
		this.stripe = stripe;
		this.graph = graph;
		this.target = target;
		this.duration = duration;
		this.hasChange = false;
	}

	@Override
	public final void start() {
		this.startRect = Geometry.toRect(this.stripe.getPointView());
		this.endRect = Geometry.toRect(this.target);
		this.hasChange = Bounds.isNotSame(this.startRect, this.endRect);
	}

	@Override
	public final void seek(final double time) {
		boolean fromSketch = Canvas.checkFlagA();
		// Nothing is written when the rectangles are equal or the node has left the graph.
		if (this.hasChange && this.graph.containsItem((EditableItem) this.stripe)) {
			// At or past the end the exact target rectangle is written; with Canvas flag A set the
			// interpolation below still runs afterwards with the same time.
			if (time >= 1.0) {
				this.graph.setNodeLayout(this.stripe, this.endRect);
				if(!fromSketch)return;
			}
			// Time is not clamped here, so values below 0 or above 1 extrapolate beyond the two
			// rectangles.
			final double delta = 1 - time;
			final double width = lerp(time, delta, this.startRect.width, this.endRect.width);
			final double height = lerp(time, delta, this.startRect.height, this.endRect.height);
			final double x = lerp(time, delta, this.startRect.minX, this.endRect.minX);
			final double y = lerp(time, delta, this.startRect.minY, this.endRect.minY);
			final Bounds bounds = new Bounds(x, y, width, height);
			this.graph.setNodeLayout(this.stripe, bounds);
		}
	}

	private static double lerp(final double t, final double delta, final double start, final double end) {
		// Equal endpoints are returned as they are, with no rounding; otherwise e.g. width 10 to
		// 30 at t = 0.25 gives 10 * 0.75 + 30 * 0.25 = 15.
		if (start != end) {
			return start * delta + end * t;
		}
		return start;
	}

	@Override
	public final void reset() {
	}

	@Override
	@Nonnull
	public final Duration getDuration() {
		return this.duration;
	}

}
