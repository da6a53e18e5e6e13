/*
 * Wraps another Layer and remaps the time given to seek through an ease curve, so the wrapped
 * animation speeds up, runs at constant speed, then slows down; start, reset and the duration pass
 * straight through.
 */
package app.view;

import java.time.Duration;

import javax.annotation.Nonnull;

class EasedAnimation implements Layer {

	private final Layer layer;
	private final EaseCurve curve;

	public EasedAnimation(@Nonnull final Layer layer, final double accelPhase, final double decelPhase) {
		this.layer = layer;
		this.curve = new EaseCurve(accelPhase, decelPhase);
	}

	@Override
	public void start() {
		this.layer.start();
	}

	@Override
	public void seek(final double time) {
		this.layer.seek(this.curve.ease(time));
	}

	@Override
	public void reset() {
		this.layer.reset();
	}

	@Override
	@Nonnull
	public final Duration getDuration() {
		return this.layer.getDuration();
	}

	private static final class EaseCurve {

		private final double peakScale;
		private final double accelPhase;
		private final double decelPhase;

		public EaseCurve(final double accelPhase, final double decelPhase) {
			// Chosen so the quadratic, linear and quadratic pieces meet and the curve reaches 1;
			// e.g. accelPhase 0.25 and decelPhase 0.75 give 2 / (0.75 + 0.75) = 1.333.
			this.peakScale = 2.0 / ((1 - accelPhase) + decelPhase);
			this.accelPhase = accelPhase;
			this.decelPhase = decelPhase;
		}

		public final double ease(final double t) {
			// Times outside 0..1 are clamped to the ends.
			if (0 >= t) return 0;
			if (1 <= t) return 1;
			double value = 0;
			// With 0.25 and 0.75: below 0.25 the value is 2.667 * t * t, giving 0.1667 at t =
			// 0.25, and the middle line gives 1.333 * (0.25 - 0.125) = 0.1667 too; at t = 0.75
			// both the line and 1 - 2.667 * 0.25 * 0.25 give 0.8333.
			if (this.accelPhase > t) {
				final double accel = this.peakScale / (2.0 * this.accelPhase);
				value = accel * t * t;
			} else if (this.decelPhase < t) {
				final double delta = 1 - t;
				final double decel = this.peakScale / (2 - (2 * this.decelPhase));
				value = 1 - decel * delta * delta;
			} else {
				value = this.peakScale * (t - (this.accelPhase / 2));
			}
			return value;
		}
	}

}
