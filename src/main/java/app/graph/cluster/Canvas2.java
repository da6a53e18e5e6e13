package app.graph.cluster;

/** An entry of {@link EdgeSlots}: one slot's edge. */
class Canvas2 {
    private final EdgeSlots slots;

    private final Default edge;

    /**
     * An entry belongs to the one slots set it is made with; detach releases it there.
     */
    Canvas2(EdgeSlots slots, Default edge) {
        this.slots = slots;
        this.edge = edge;
    }

    Default getEdge() {
        return edge;
    }

    /** Takes the entry out of its slot; it keeps its edge. */
    Canvas2 detach() {
        slots.release(this);
        return this;
    }
}
