/*
 * Keeps, per attribute, a list of the buckets registered for it and compares each list's size
 * against the items of an EdgeLabel2. Each item names an attribute through getPoint and a capacity
 * through getIndex. addEdge and removeEdge maintain the map, and findUnderfilled, findSatisfied
 * and hasCapacity read it against the items.
 */
package A.A.A.C.L.penalty;

import app.graph2.SlotNode;
import app.layout.Attribute;
import app.layout.EdgeLabel2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks the buckets registered per attribute.
 */
class ConnectionIndex {
    /**
     * Buckets per attribute.
     */
    private final HashMap nodeEdges;

    /**
     * Items with attribute and capacity.
     */
    private EdgeLabel2 connections;

    /**
     * The source may be null, in which case both find methods return an empty list.
     */
    ConnectionIndex(EdgeLabel2 source) {
        connections = source;
        nodeEdges = new HashMap();
    }

    /**
     * Returns the list held in the map, so changes to it change the index; the result is null when
     * no bucket was ever added for the attribute.
     */
    ArrayList edgesFor(Attribute attribute) {
        return (ArrayList) nodeEdges.get(attribute);
    }


    /**
     * An attribute with no list is always listed. Otherwise it is listed while its capacity
     * exceeds its bucket count: capacity 3 with 2 buckets gives 3 > 2, so the attribute is
     * included.
     */
    List<Object> findUnderfilled() {
        final SlotNode[] buffers = SearchStage.getSharedBuffers();

        ArrayList result = new ArrayList();

        if (connections != null) {
            Iterator iterator = connections.iterator();

            while (iterator.hasNext()) {
                EdgeLabel2.Item item = (EdgeLabel2.Item) iterator.next();
                ArrayList edges = edgesFor(item.getPoint());

                if (buffers != null)
                    return edges;

                if (edges == null || item.getIndex() > edges.size())
                    result.add(item.getPoint());

                if (buffers != null)
                    break;
            }
        }

        return result;
    }

    /**
     * Lists the attributes whose bucket count has reached or passed the capacity; capacity 2 with
     * 2 buckets qualifies, and an attribute with no list never does.
     */
    List<Object> findSatisfied() {
        final SlotNode[] buffers = SearchStage.getSharedBuffers();
        ArrayList result = new ArrayList();

        if (connections != null) {
            Iterator iterator = connections.iterator();

            while (iterator.hasNext()) {
                EdgeLabel2.Item item = (EdgeLabel2.Item) iterator.next();
                ArrayList edges = edgesFor(item.getPoint());

                if (buffers != null)
                    return edges;

                if (edges != null && item.getIndex() <= edges.size())
                    result.add(item.getPoint());

                if (buffers != null)
                    break;
            }
        }

        return result;
    }

    /**
     * Removes one occurrence only. The possibly empty list stays in the map, so hasCapacity still
     * treats the attribute as known.
     */
    void removeEdge(Bucket bucket, Attribute attribute) {
        if (nodeEdges.containsKey(attribute)) {
            edgesFor(attribute).remove(bucket);
        }
    }

    /**
     * The same bucket can be added twice, and it then counts twice.
     */
    void addEdge(Bucket bucket, Attribute attribute) {
        if (!nodeEdges.containsKey(attribute)) {
            nodeEdges.put(attribute, new ArrayList());
        }

        edgesFor(attribute).add(bucket);
    }

    /**
     * Uses the first item whose point is the same object as the attribute. An attribute never
     * added, or with no matching item, reports capacity.
     */
    boolean hasCapacity(Attribute attribute) {
        final SlotNode[] buffers = SearchStage.getSharedBuffers();

        if (nodeEdges.containsKey(attribute)) {
            Iterator iterator = connections.iterator();

            while (iterator.hasNext()) {
                EdgeLabel2.Item item = (EdgeLabel2.Item) iterator.next();

                if (item.getPoint() == attribute)
                    return item.getIndex() > edgesFor(attribute).size();

                if (buffers != null)
                    break;
            }
        }

        return true;
    }
}
