package layout.routing;

import app.graph2.TypeKey;

import javax.annotation.Nonnull;

/**
 * Options for the layout of a bus.
 */
public class BusOptions
{
    /** Data key for the root offset of a bus. */
    @Nonnull
    public static final TypeKey<Integer> ROOT_OFFSET_KEY = new TypeKey<>(Integer.class, BusOptions.class, "BusDescriptor", "RootOffsetDpKey");
    /** Data key telling whether a node is placed before the bus. */
    @Nonnull
    public static final TypeKey<Boolean> PLACE_BEFORE_BUS_KEY = new TypeKey<>(Boolean.class, BusOptions.class, "BusDescriptor", "PlaceBeforeBusDpKey");
    /**
     * Both limits start at zero and the setters reject negative values.
     */
    private int maxNodesBefore;
    private int maxNodesAfter;

    /**
     * Returns the maximum number of nodes before the bus.
     *
     * @return The maximum number of nodes before the bus.
     */
    public int getMaxNodesBefore() {
        return this.maxNodesBefore;
    }

    /**
     * Sets the maximum number of nodes before the bus.
     *
     * @param maxLabelsBefore
     *            The maximum number of nodes before the bus.
     * @throws IllegalArgumentException
     *             If <code>maxLabelsBefore</code> is negative.
     */
    public void setMaxNodesBefore(final int maxLabelsBefore) {
        // Zero is accepted; only negative counts are rejected.
        if (maxLabelsBefore < 0) {
            throw new IllegalArgumentException("Maximum nodes before bus value must not be negative.");
        }
        this.maxNodesBefore = maxLabelsBefore;
    }

    /**
     * Returns the maximum number of nodes after the bus.
     *
     * @return The maximum number of nodes after the bus.
     */
    public int getMaxNodesAfter() {
        return this.maxNodesAfter;
    }

    /**
     * Sets the maximum number of nodes after the bus.
     *
     * @param maxLabelsAfter
     *            The maximum number of nodes after the bus.
     * @throws IllegalArgumentException
     *             If <code>maxLabelsAfter</code> is negative.
     */
    public void setMaxNodesAfter(final int maxLabelsAfter) {
        // Zero is accepted; only negative counts are rejected.
        if (maxLabelsAfter < 0) {
            throw new IllegalArgumentException("Maximum nodes after bus value must not be negative.");
        }
        this.maxNodesAfter = maxLabelsAfter;
    }
}
