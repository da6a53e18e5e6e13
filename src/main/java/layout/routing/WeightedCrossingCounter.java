/*
 * Produces successive positions for the edges in this slot's list, spaced by the inherited spacing
 * plus the widths that model gives each edge. reset starts at offset plus half the first edge's
 * width. next returns the current position and then advances by spacing plus half of this edge's
 * and half of the following edge's width. getStart and getEnd widen the inherited bounds by the
 * summed widths. setActive(false) makes every width count as zero, leaving spacing alone.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.ListNode;
import app.layout.NodeBounds;

class WeightedCrossingCounter extends EdgeSlot {

    final Lookup model;
    private ListNode pending;
    private double accumulated;
    private boolean active = true;

    WeightedCrossingCounter(
            NodeBounds node, int slotIndex, boolean ascending, Lookup model
    ) {
        super(node, slotIndex, ascending);
        this.model = model;
    }

    @Override
    public double next() {

        // Depends on reset having set pending. Example with offset 10, spacing 2, widths 4 then 6:
        // reset gives 12, calls return 12, 19, 24, and the value stays 24 once pending is null.
        double result = this.accumulated;
        if (pending != null) {
            this.accumulated +=
                    this.spacing +
                            edgeValue((Edge) pending.getValue(), model) * 0.5 +
                            (pending.getPrev() != null
                                    ? edgeValue((Edge) pending.getPrev().getValue(), model)
                                    * 0.5 : 0.0);
            pending = pending.getPrev();
        }
        return result;
    }


    @Override
    public double getEnd() {

        return
                super.getEnd()
                        + sumEdges(this.getList(), model) - (
                        edgeValue(this.getList().last(), model) * 0.5
                );
    }

    @Override
    public double getStart() {

        return
                super.getStart() + sumEdges(this.getList(), model);
    }

    private double sumEdges(ElementSet edgeSet, Lookup lookup) {
        double result = 0;
        boolean cancelled = LayoutFlags.isCancelled();
        // When the cancel flag is set, only the first edge's width is added.
        EdgeIterator edges = edgeSet.newIterator();
        while (edges.hasNext()) {
            result += edgeValue(edges.currentEdge(), lookup);
            if (cancelled) {
                break;
            }
            edges.advance();
            if (cancelled) {
                break;
            }

        }

        return result;
    }

    private double edgeValue(Edge edge, Lookup lookup) {
        if (!this.isActive()) {
            return 0;
        }
        return lookup.lookupAttr(edge).getWidth();
    }


    @Override
    public void reset() {
        pending = getList() != null
                ? getList().head() : null;
        double temp_factor = pending != null ? edgeValue((Edge) pending.getValue(), model) * 0.5 : 0;
        accumulated = offset + temp_factor;

    }

    void setActive(boolean value) {
        this.active = value;
    }

    private boolean isActive() {
        return active;
    }
}
