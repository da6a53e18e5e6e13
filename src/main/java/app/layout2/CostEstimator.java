/*
 * Scores layout progress from 0 up to just below 1, reaching exactly 1.0 once isTerminal holds.
 * estimate blends how far energy and maximum move still are from the alpha and beta thresholds,
 * squares the blend, and raises it to the step fraction and, when the config is not enabled, the
 * time fraction. The result is smoothed across calls through smoothedCost, which resets at depth
 * 0.
 */
package app.layout2;

class CostEstimator implements EdgeList {
    protected double alpha;
    protected double beta;
    protected int maxSteps = Integer.MAX_VALUE;
    protected long maxTime = 30000L;
    private double smoothedCost;

    public CostEstimator() {
        // Default thresholds: energy below 0.03 together with maximum move below 0.02 ends the
        // run.
        this(0.03, 0.02);
        maxTime = 30000L;
    }

    public CostEstimator(double alpha, double beta) {
        this.alpha = alpha;
        this.beta = beta;
    }

    public double getAlpha() {
        return alpha;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public double getBeta() {
        return beta;
    }

    public void setBeta(double beta) {
        this.beta = beta;
    }

    public int getMaxSteps() {
        return maxSteps;
    }

    public void setMaxSteps(int steps) {
        // Zero means no step limit; the value is stored as Integer.MAX_VALUE.
        if (steps == 0) {
            maxSteps = Integer.MAX_VALUE;
            return;
        }
        this.maxSteps = steps;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long v) {
        // Zero means no time limit; the value is stored as Long.MAX_VALUE.
        if (v == 0) {
            maxTime = Long.MAX_VALUE;
            return;
        }
        this.maxTime = v;
    }

    @Override
    public double estimate(LayoutContext src) {
        if (isTerminal(src)) return 1.0;
        // A fresh run starts the smoothing from 0, so an earlier run's value does not carry over.
        if (src.getDepth() < 1) {
            smoothedCost = 0.0;
        }
        // Each ratio compares what remains to the range above its threshold. For example, energy
        // 0.5 with alpha 0.03 gives 0.5/0.97, about 0.515.
        double r1 = (1 - src.getLayoutGraph().getEnergy()) / (1 - alpha);
        double r2 = (1 - (src.getLayoutGraph().getEnergy() + src.getLayoutGraph().getMaxMove())) / (1 - (alpha + beta));
        double r3 = (1 - src.getLayoutGraph().getMaxMove()) / (1 - beta);
        double w1 = 0.4, w2 = 0.5, w3 = 0.1;
        double raw = (r1 * w1 + r2 * w2 + r3 * w3);
        double cost = raw * raw;
        // The step fraction counts only under a finite limit, e.g. depth 50 of 200 raises the cost
        // to at least 0.25.
        double stc = (maxSteps > 0 && maxSteps < Integer.MAX_VALUE) ? ((double)src.getDepth() / maxSteps) : 0;
        cost = Math.max(cost, stc);
        if (!src.getConfig().isEnabled()) {
            double tc = (maxTime > 0 && maxTime < Long.MAX_VALUE) ? ((double)src.getElapsed() / maxTime) : 0;
            cost = Math.max(cost, tc);
        }
        // Exponential smoothing: a previous 0.5 and a new 0.8 give 0.3 + 0.32 = 0.62.
        smoothedCost = smoothedCost * 0.6 + cost * 0.4;
        cost = smoothedCost;
        if (cost < 0) cost = 0;
        // Capped just below 1 so that only the terminal case reports exactly 1.0.
        if (cost > 1) cost = 0.9999999;
        return cost;
    }


    @Override
    public boolean isTerminal(LayoutContext context) {
        return context.getLayoutGraph().getNodeCount() < 2 || context.getElapsed() > maxTime || context.getDepth() >= maxSteps || context.getLayoutGraph().getEnergy() < alpha && (context.getLayoutGraph().getMaxMove() < beta);
    }
}
