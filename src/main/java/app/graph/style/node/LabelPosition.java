package app.graph.style.node;

/**
 * The result of fitting a line of text into a row: how many segments of the line fit and the
 * width they take.
 */
class LabelPosition {

    /**
     * Both are set once by the constructor and there are no setters, so a result never changes.
     */
    private final int count;
    private final double width;

    LabelPosition(int count, double width) {
        this.count = count;
        this.width = width;
    }

    /**
     * The number of segments of the line that fit.
     */
    public final int getCount() {
        return count;
    }

    /**
     * The width that the fitted segments take.
     */
    public final double getWidth() {
        return width;
    }
}
