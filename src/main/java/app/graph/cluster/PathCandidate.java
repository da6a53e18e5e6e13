/*
 * Holds an ordered list of edges that make up one border, with edits that find an edge by
 * searching from the head with prevNode and rewrite the list around it. splice and absorb put two
 * edges, or a whole segment in order, in place of one edge. reattach drops the edge that follows a
 * given one and puts a replacement in the given one's slot. contains treats the border as the set
 * of its edges' source nodes.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.util.Marker;

@Deprecated
@Marker
public class PathCandidate {
    private ElementSet edges;

    PathCandidate() {
        edges = new ElementSet();
    }

    public int size() {
        return edges.size();
    }

    public boolean contains(Node2 node) {
        EdgeIterator e = iterator();
        for (; e.hasMore(); e.advance()) {
            Edge current = e.currentEdge();
            if (current.getSource() == node) {
                return true;
            }
        }

        return false;
    }

    public EdgeIterator iterator() {
        return edges.newIterator();
    }

    /** Same as {@link #iterator()}; its size is the number of border edges. */
    public EdgeIterator edges() {
        return iterator();
    }

    public ListView view() {
        return new ListWrapper(edges.newIterator());
    }

    void addEdge(Edge e) {
        edges.addLast(e);
    }

    /**
     * The match is the first edge whose source equals original's source; original and then
     * replacement are inserted in front of it, and nothing is removed.
     */
    public void replaceEdge(Edge original, Edge replacement) {
        Node2 node = original.getSource();
        ListNode location = edges.head();

        while (location != null
                && !((Edge) location.getValue()).getSource().equals(node)) {
            location = edges.prevNode(location);
        }

        edges.insertBefore(original, location);
        edges.insertBefore(replacement, location);
    }

    /**
     * Does nothing when original is absent; otherwise first and second take its place in that
     * order.
     */
    public void splice(Edge original, Edge first, Edge second) {
        ListNode location = edges.head();

        while (location != null
                && !location.getValue().equals(original)) {
            location = edges.prevNode(location);
        }

        if (location == null) {
            return;
        }

        edges.insertBefore(first, location);
        edges.insertBefore(second, location);
        edges.unlink(location);
    }

    /**
     * Segment edges are inserted in their own order ahead of other, which is then unlinked, so an
     * empty segment simply removes other.
     */
    void absorb(Edge other, ElementSet segment) {
        ListNode location = edges.head();

        while (location != null
                && !location.getValue().equals(other)) {
            location = edges.prevNode(location);
        }

        if (location == null) {
            return;
        }

        EdgeIterator replacement = segment.newIterator();

        while (replacement.hasMore()) {
            edges.insertBefore(replacement.currentEdge(), location);
            replacement.advance();
        }

        edges.unlink(location);
    }

    /**
     * Acts only when removed directly follows original: removed is unlinked and original's slot
     * then holds replacement.
     */
    void reattach(Edge original, Edge removed, Edge replacement) {
        ListNode location = edges.head();

        while (location != null
                && !location.getValue().equals(original)) {
            location = edges.prevNode(location);
        }

        if (location == null) {
            return;
        }

        // the following node, wrapping around to the head
        ListNode cursor = edges.prevNode(location);

        if (cursor == null) {
            cursor = edges.head();
        }

        if (edges.valueOf(cursor) != removed) {
            return;
        }

        edges.unlink(cursor);
        edges.setValue(location, replacement);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Edges: ");
        EdgeIterator e = iterator();

        while (e.hasMore()) {
            Edge current = e.currentEdge();
            buffer.append(current.toString());
            buffer.append(" ");
            e.advance();
        }

        return buffer.toString();
    }
}
