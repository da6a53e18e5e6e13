package A.A.A.C.L.penalty;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.graph2.SlotNode;
import app.layout.Alignment;

/**
 * A group of segments that is represented by a single combined segment.
 */
public class EdgeGroup {
    /**
     * The bounds of the group.
     */
    private Interval bounds;

    /**
     * A list of <code>LaneBundle</code>s.
     */
    private List<Object> segments;

    /**
     * The combined <code>LaneBundle</code> representative.
     */
    private LaneBundle group;

    /**
     * The hash code fixed when the group is built.
     */
    private int hash;

    /**
     * Segments must hold at least one LaneBundle before buildGroup, which reads the first one.
     */
    public EdgeGroup(Interval bounds, List<Object> segments) {
        this.bounds = bounds;
        this.segments = segments;
    }

    /**
     * @return the bounds of the group.
     */
    public Interval getBounds() {
        return bounds;
    }

    /**
     * Sets the given bounds.
     */
    void setBounds(Interval value) {
        bounds = value;
    }

    /**
     * @return the grouped segments.
     */
    public List<Object> getSegments() {
        return segments;
    }

    /**
     * @return the group
     */
    public LaneBundle getGroup() {
        return group;
    }

    /**
     * Builds the combined segment from the grouped segments.
     */
    void buildGroup() {
        // Takes the index of the first segment
        LaneBundle first = (LaneBundle) segments.get(0);
        int index = first.getIndex();
        final SlotNode[] buffers = SearchStage.getSharedBuffers();

        // Uses the link of the first segment for all bundles
        Alignment link = first.getLink();
        byte kind = (byte) first.getKind().getValue();

        boolean sameKind = true;

        // Minimums start high and maximums low, so the first bounds seen set both.
        double startMin = Double.MAX_VALUE;
        double startMax = -Double.MAX_VALUE;
        double endMin = Double.MAX_VALUE;
        double endMax = -Double.MAX_VALUE;

        boolean forced = false;

        Iterator iterator = segments.iterator();

        build:
        {
            while (iterator.hasNext()) {
                LaneBundle segment = (LaneBundle) iterator.next();

                // Checks the forced flag of all grouped segments
                forced |= segment.forced;

                if (buffers != null)
                    break build;

                // Checks the routing kind of all grouped segments
                sameKind &= kind == (byte) segment.getKind().getValue();

                // Checks the start bounds of all grouped segments
                Interval start = segment.getStartBounds();

                // Segments without start bounds are skipped. If none have them, or all collapse to
                // one value, startMin is not below startMax and the group gets null start bounds.
                if (start != null && startMin > start.getMin())
                    startMin = start.getMin();

                if (start != null && startMax < start.getMax())
                    startMax = start.getMax();

                // Checks the end bounds of all grouped segments
                Interval end = segment.getEndBounds();

                // Unlike start bounds, end bounds are read on every segment without a null check.
                if (endMin > end.getMin())
                    endMin = end.getMin();

                if (endMax < end.getMax())
                    endMax = end.getMax();

                if (buffers != null)
                    break;
            }

            group = new LaneBundle(null, index, link, bounds,
                    (startMin < startMax) ? new Interval(startMin, startMax) : null, new Interval(endMin, endMax),
                    Collections.EMPTY_LIST);

            group.attachTo(this);
            group.forced = forced;
        }

        // The type is set only when every segment has the first segment's kind; otherwise the
        // group keeps the type given by the constructor.
        if (sameKind)
            group.setType(RouteTypes.fromValue(kind));

        // Creates a persistent hash code
        hash = super.hashCode();
    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        return hash;
    }


}
