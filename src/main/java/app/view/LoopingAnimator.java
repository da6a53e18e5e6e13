/*
 * Replays a delegate layer in a loop driven by wall-clock time. start records the start time and
 * starts the delegate, and each seek turns the elapsed time, taken modulo the delegate's duration,
 * into a fraction passed to the delegate. getDuration reports the separate period given at
 * construction.
 */
package app.view;

import java.time.Duration;

class LoopingAnimator implements Layer {

    private long startTime;
    private final Layer delegate;
    private final Duration period;

    public LoopingAnimator(Layer delegate, Duration period) {
        this.delegate = delegate;
        this.period = period;
    }

    @Override
    public void seek(double task) {
        // the given value is ignored; the fraction repeats with the delegate's duration, counted from startTime
        double totalTime = delegate.getDuration().toMillis();
        long current = System.currentTimeMillis();
        // Example: with a delegate duration of 400 ms and 1000 ms elapsed, (1000 % 400) / 400
        // gives 0.5. A zero duration makes the division yield NaN.
        double percentCompletion = ((current - startTime) % totalTime) / totalTime;
        delegate.seek(percentCompletion);
    }

    @Override
    public void start() {
        startTime = System.currentTimeMillis();
        delegate.start();
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    @Override
    public Duration getDuration() {
        return period;
    }

}
