package app.curve;

import app.graph2.Guard;

import java.util.List;

/**
 * Base of the curve builders that join the curve nodes of a run pair by pair: each node gives the
 * polar point of its layer value (x) and height (y), and between two nodes the builder adds the
 * interior points of its curve.
 */
abstract class CurveSegmentBase implements CurveBuilder
{
    /**
     * The length along the curve between two interior points; ListUtil steps the same 10 along its
     * arcs.
     */
    private static final double STEP_LENGTH = 10.0;

    double getStepLength() {
        return STEP_LENGTH;
    }

    /**
     * The points of the whole run: the first node's point, then for each next node the interior
     * points up to it and its point. An end counts as flagged where its curve node stands for a
     * real node ({@link NormalNode}).
     */
    @Override
    public List<Object> smooth(final List<Object> list, final ControlVertex[] array) {
        final Guard points = new Guard();
        Geometry.Point previous = null;
        boolean previousReal = false;
        for (final Object element : list) {
            final CurveNode node = (CurveNode)element;
            // Throws where an element is not a CurveNode or its index falls outside the array.
            final Geometry.Point point = Geometry.Point.of(array[node.index].getValue(), node.height);
            // Only the type marks a node as real; a plain CurveNode is never flagged.
            final boolean real = node instanceof NormalNode;
            // The first node has no predecessor, so it gets no curve. An empty list gives an empty
            // Guard.
            if (previous != null) {
                this.addCurvePoints(points, previous, point, previousReal, real);
            }
            points.add(point);
            previous = point;
            // Set only after the call, so b describes point and b2 describes point2.
            previousReal = real;
        }
        return points;
    }

    /**
     * Adds the interior points of the curve from point to point2 (neither end itself) to list.
     */
    protected abstract void addCurvePoints(final Guard list, final Geometry.Point point, final Geometry.Point point2, final boolean b, final boolean b2);
}
