/*
 * A Graph built as a copy of another graph. toCopy maps original nodes and edges to their copies,
 * and toOriginal maps them back. The lookup and fill methods translate between the two sides,
 * reading attribute values on one side and storing them under the key from the other.
 */
package app.graph2;

import java.util.HashMap;
import java.util.Map;

class SplitGraphView extends Graph {

    Map<Object,Object> toCopy;
    Map<Object,Object> toOriginal = new HashMap<Object,Object>(); // also holds copied edges

    /*
     * Copies the original graph and remembers the relation between originals and copies.
     */
    public SplitGraphView(Graph g) {
        int[] context = Guard.getGuard();

        toCopy = new HashMap<Object,Object>();
        // copy nodes
        for(NodeIterator nit = g.nodes(); nit.hasNext(); nit.advance()) {
            Node2 vi = addNode();
            toOriginal.put(vi, nit.current2());
            toCopy.put(nit.current2(), vi);
            if (context == null) break;
        }
        // copy edges
        for(EdgeIterator eit = g.edges(); eit.hasNext(); eit.advance()) {
            Edge ei = eit.currentEdge();
            Node2 f = (Node2)toCopy.get(ei.source());
            Node2 t = (Node2)toCopy.get(ei.target());
            // Copies keep each edge's direction from source to target.
            Edge e = addEdge(f, t);
            toOriginal.put(e, ei);
            toCopy.put(ei, e);
            if (context == null) break;
        }
    }

    public Node2 originalNode(Node2 vi) {
        return (Node2)toOriginal.get(vi);
    }

    public Node2 copyNode(Node2 u) {
        return (Node2)toCopy.get(u);
    }

    public Edge originalEdge(Edge e) {
        return (Edge)toOriginal.get(e);
    }

    public Edge copyEdge(Edge e) {
        return (Edge)toCopy.get(e);
    }

    public void fillOriginalTotals(Cursor2 cursor, Reader af, AttributeMap index) {
    	int[] context = Guard.getGuard();

        // The cursor must yield copied elements; each value is read from the matching original and
        // stored under the copy. A key with no entry in toOriginal passes null to the reader.
        while (cursor.hasMore()) {
            Object key = cursor.current();
            Object element = toOriginal.get(key);

            index.set(key, af.readDouble(element));
            cursor.advance();
            if (context == null) break;
        }
    }

    public void fillOriginalCounts(Cursor2 cursor, Reader af, AttributeMap index) {
        int[] context = Guard.getGuard();

        while (cursor.hasMore()) {
            Object key = cursor.current();
            Object element = toOriginal.get(key);
            index.set(key, af.readInt(element));
            cursor.advance();
            if (context == null) break;
        }
    }

    /**
     * Works the other way round: keys are originals, and values come from their copies.
     */
    public void fillCopyValues(Cursor2 c, Reader v, AttributeMap map) {
        int[] g = Guard.getGuard();

        while (c.hasMore()) {
            Object ci = c.current();
            Object copy = toCopy.get(ci);

            map.set(ci, v.readDouble(copy));
            c.advance();
            if (g == null) break;
        }
    }

    /**
     * Each edge of res is mapped through originalEdge, so the result holds the originals of the
     * given copies.
     */
    public ElementSet copyEdges(ElementSet res) {
        ElementSet result = new ElementSet();

        int[] context = Guard.getGuard();

        EdgeIterator eit = res.newIterator();
        while (eit.hasNext()) {
            Edge e = eit.currentEdge();
            result.add(originalEdge(e));
            eit.advance();
            if (context == null) break;
        }
        return result;
    }

}
