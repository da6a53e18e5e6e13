package app.graph.cluster;

/**
 * The layout descriptor of an orthogonal edge (OrthogonalLayout.EDGE_LAYOUT_DESCRIPTOR_DP_KEY):
 * the lengths kept free at its source and target end and the least length of the edge.
 */
public class LabelStyle {
    private double startOffset;
    private double endOffset;
    private double minimumLength;

    public double getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(double startOffset) {
        this.startOffset = startOffset;
    }

    /** The length kept free at the target end. */
    public double getExtent() {
        return endOffset;
    }

    public void setEndOffset(double endOffset) {
        this.endOffset = endOffset;
    }

    public double getMinimumLength() {
        return minimumLength;
    }

    public void setMinimumLength(double minimumLength) {
        this.minimumLength = minimumLength;
    }

    /** The least length of the edge ({@link #getMinimumLength()}). */
    public double getBase() {
        return minimumLength;
    }

    /** The length kept free at the source end ({@link #getStartOffset()}). */
    public double getUpper() {
        return startOffset;
    }

    /** The length kept free at the target end ({@link #getExtent()}). */
    public double getLower() {
        return endOffset;
    }

    /** A descriptor with the same lengths. */
    public LabelStyle copy() {
        LabelStyle copy = new LabelStyle();
        copy.startOffset = startOffset;
        copy.endOffset = endOffset;
        copy.minimumLength = minimumLength;
        return copy;
    }

    /** Same as {@link #copy()}. */
    public LabelStyle getStyleValue() {
        return copy();
    }

    /** The length kept free at the source end, as the group routing calls it ({@link #getStartOffset()}). */
    public double getMinX() {
        return startOffset;
    }

    public void setMinX(double minX) {
        this.startOffset = minX;
    }

    /** The length kept free at the target end, as the group routing calls it ({@link #getExtent()}). */
    public double getMaxX() {
        return endOffset;
    }

    public void setMaxX(double maxX) {
        this.endOffset = maxX;
    }

    /** The least length of the edge, as the group routing calls it ({@link #getMinimumLength()}). */
    public double getMinY() {
        return minimumLength;
    }

    public void setMinY(double minY) {
        this.minimumLength = minY;
    }
}
