package app.layout;

/**
 * The places of an edge label that the label placement of the orthogonal layout reads, by the
 * flags of {@link LabelStyle}: its reference end (the source near, the target far) and its side.
 */
public final class LabelSide {

    /**
     * The source end is NEAR and the target end is FAR, the along-edge flags of LabelStyle.
     */
    public static final LabelStyle NEAR_SOURCE = LabelStyle.NEAR;
    public static final LabelStyle NEAR_TARGET = LabelStyle.FAR;
    /**
     * The side flags are the LabelStyle constants themselves, so they compare equal to them.
     */
    public static final LabelStyle ON_EDGE = LabelStyle.ON_EDGE;
    public static final LabelStyle LEFT_OF_EDGE = LabelStyle.LEFT_OF_EDGE;
    public static final LabelStyle RIGHT_OF_EDGE = LabelStyle.RIGHT_OF_EDGE;

    private LabelSide() {
    }
}
