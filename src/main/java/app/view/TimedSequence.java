package app.view;

import java.time.Duration;
import java.util.ArrayList;

import javax.annotation.Nonnull;

import app.util.Durations;
import app.util.Views;

/**
 * Combines multiple animation layers that play together. Unless the running flag is set, each layer's share of the
 * progress is the ratio of its duration to the longest layer duration.
 */
class TimedSequence implements Layer {

	private final ArrayList<Step> steps;
	private boolean running;

	/**
	 * Initializes a new instance of the TimedSequence class using the specified animation layers.
	 * @param steps the animation layers to combine
	 */
	public <T extends Layer> TimedSequence (Iterable<T> steps) {
		this.steps = new ArrayList<>();
		this.setRunning(true);

		for (Layer step : steps) {
			this.add(step);
		}
	}

	/**
	 * Initializes a new instance of the TimedSequence class.
	 */
	public TimedSequence() {
		this(java.util.Arrays.asList(new Layer[0]));
	}

	/**
	 * Adds a new layer to the sequence.
	 * @param layer the layer to add
	 */
	public void add(Layer layer) {
		Step step = new Step();
		step.animation = layer;
		// New layers start with a full share until the next update recomputes it.
		step.progress = 1;
		steps.add(step);
	}

	public final boolean getRunning() { return running; }
	public final void setRunning(boolean value) { this.running = value; }

	@Override
	public void start() {
		Duration progress = this.getDuration();

		for (Step step : steps) {
			// With running set, every layer gets a share of 1; otherwise a 2000 ms layer under a
			// 4000 ms longest gets 0.5, and a zero longest duration divides by zero.
			step.progress = this.getRunning() ? 1 : (double)step.animation.getDuration().toMillis() / progress.toMillis();

			if (step.progress < 0) {
				step.progress = 0;
			}
			else if (!(step.progress < 1)) {
				step.progress = 1;
			}

			step.animation.start();
		}
	}

	@Override
	public void seek(double percent) {
		for (Step step : steps) {
			// A layer whose share is already covered by percent is held at its end; e.g. share 0.5
			// at percent 0.25 plays to 0.5 of its own progress.
			if (step.progress > 0 && step.progress > percent) {
				step.animation.seek(percent / step.progress);
			}
			else {
				step.animation.seek(1);
			}
		}
	}

	@Override
	public void reset() {
		for (Step step : steps) {
			step.animation.reset();
		}

		// Layers are cleared before being dropped, so each gets its own clear call first.
		steps.clear();
	}

	@Nonnull
	@Override
	public Duration getDuration() {
		Duration progress = Duration.ZERO;

		for (Step step : this.steps) {
			Duration cur = step.animation.getDuration();
			// Only strictly longer durations replace the maximum, so an empty sequence reports
			// zero.
			if (Durations.isLonger(cur, progress)) {
				progress = step.animation.getDuration();
			}
		}

		return progress;
	}

	private static final class Step {

		Layer animation;
		double progress;
	}
}
