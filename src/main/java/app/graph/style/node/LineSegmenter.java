package app.graph.style.node;

/**
 * Splits lines of type {@code TLineType} into segments.
 */
interface LineSegmenter<TLineType> {

    /**
     * Reports whether lines handled by this segmenter are treated as closed.
     */
    public boolean
    shouldRepeat();


    /**
     * Returns how many segments the given line splits into.
     */
    public int
    segmentCount(
        TLineType line
    );


    public double
    place(
        TLineType line,
        double    position
    );


    /**
     * @return
     * Line length.
     */
    public double
    advance(
        TLineType line
    );


    /**
     * @param line
     * The line to segment.
     * @param index
     * Zero-base index of the segment to return.
     */
    public LabelPosition
    fit(
        TLineType     line,
        final int     index,
        final double  position,
        final TLineType seg
    );


    /**
     * (x1,y1) is segment start.
     * (x2,y2) is segment end.
     */
    public double
    place(
              LabelPosition  pos,
        final double   x1,
        final double   y1,
        final double   x2,
        final double   y2,
        final boolean  last
    );


}
