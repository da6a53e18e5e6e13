/*
 * Plays a list of layers one after another as a single animation, mapping a global progress from 0
 * to 1 onto the current step. Each step gets a share of the timeline equal to its part of the
 * summed duration. seek finishes every step it passes before seeking into the step that contains
 * the progress. start() must come before seek, because index begins at -1.
 */
package app.view;

import java.time.Duration;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import app.util.Stream2;

class SequenceAnimation implements Layer {

	private final Layer[] steps;
	private int index = -1;
	private final double starts[], durations[];
	private boolean started;

	public <T extends Layer> SequenceAnimation(Iterable<T> steps) {
		super();
		this.steps = Stream2.toArray(Layer.class, steps);
		starts = new double[this.steps.length];
		durations = new double[this.steps.length];
		for (int i = 0; i < this.steps.length; ++i) {
			final Layer step = this.steps[i];
			// Steps of 1s and 3s get fractions 0.25 and 0.75, starting at 0 and 0.25.
			durations[i] = (double) step.getDuration().toNanos() / getDuration().toNanos();
			starts[i] = i > 0 ? starts[i - 1] + durations[i - 1] : 0.0;
		}
	}

	@Override
	public final void start() {
		index = 0;
		started = false;
	}

	@Override
	public final void seek(double progress) {
		int after = index;
		// Moves past steps that end before progress and past zero-length steps. With the example
		// above, seek(0.5) stops at step 1 and seeks it to (0.5-0.25)/0.75 ≈ 0.333.
		while (after < steps.length && (progress > starts[after] + durations[after] || durations[after] == 0.0)) {
			++after;
		}
		if (progress == 1.0) {
			after = steps.length;
		}
		for (int i = index; i < after; ++i) {
			final Layer anim = steps[i];
			// started tells whether steps[index] is already running. Only the first passed step
			// can be, so later ones are started, run to the end and reset.
			if (!started) {
				anim.start();
			}
			started = false;
			anim.seek(1.0);
			anim.reset();
		}
		index = after;
		if (index < steps.length) {
			final Layer anim = steps[index];
			if (!started) {
				anim.start();
				started = true;
			}
			final double localized = progress == 1.0 ? 1.0 : Math.max(0.0,
					Math.min(1.0, (progress - starts[index]) / durations[index]));
			anim.seek(localized);
		}
	}

	@Override
	public final void reset() {
		if (index >= 0 && index < steps.length) {
			if (started) {
				steps[index].reset();
			}
		}
	}

	@Override
	@Nonnull
	public final Duration getDuration() {
		return Stream.of(steps).map(x -> x.getDuration()).reduce(Duration.ZERO, (x, y) -> x.plus(y));
	}

}
