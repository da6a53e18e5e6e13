package app.layout2;

/**
 * An item that keeps track of the scaling (density) factor.
 * 
 */
abstract class ScaleFactor extends ForceLayoutSettings {

    private double fraction;

    /**
     * Returns the (relative) scale factor.
     */
    public double getFraction() {
        return fraction;
    }

    /**
     * Sets the (relative) scale factor.
     */
    public void setFraction(double value) {
        // Accepted range is 0 to 1 inclusive; anything outside it throws.
        if (value < 0 || value > 1) {
            throw new IllegalArgumentException();
        }
        this.fraction = value;
    }

    /**
     * Returns the scaling factor.
     */
    protected double scaledValue() {
        final double scaleFactorMin = 1, scaleFactorMax = 100;
        // Maps the fraction linearly onto 1..100: 0 gives 1, 0.5 gives 50.5, 1 gives 100.
        return (fraction >= 1) ? scaleFactorMax
            : (fraction <= 0) ? scaleFactorMin
                : //linear scaling
                scaleFactorMin + (scaleFactorMax - scaleFactorMin) * fraction;
    }



}
