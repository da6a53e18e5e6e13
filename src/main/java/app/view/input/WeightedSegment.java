/*
 * A ResizableItem that also carries a weight and orders instances by it, smallest first. compareTo
 * uses Double.compare, so NaN sorts after every other weight and -0.0 sorts before 0.0.
 */
package app.view.input;

import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.view.Anchor;
import javax.annotation.Nonnull;

/**
 * Ordered by weight.
 */
class WeightedSegment extends ResizableItem implements Comparable<WeightedSegment> {
    private final double weight;
    public final double getWeight() {
        return weight;
    }

    public WeightedSegment(AnchorLocation location, @Nonnull Orientation orientation,
                           @Nonnull GuideStyle direction, Anchor group, @Nonnull Point backPoint,
                           ChainNode previous, double curved, double weight) {
        super(location, orientation, direction, group, backPoint, previous, curved);
        this.weight = weight;
    }

    @Override
    public final int compareTo(WeightedSegment o) {
        return Double.compare(weight, o.weight);
    }
}
