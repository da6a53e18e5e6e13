package app.cache.index;

import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.EdgeRoute;
import app.layout.Graph;
import app.layout.SpanProvider;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Holds an ordered list of graphs and sends every Guide lookup to the fallback.
 */
public class Registry implements Guide {

    private ArrayList entries;
    private Guide fallback;

    /** Creates a new empty registry */
    Registry() {
        // An empty registry uses a fallback whose lookups all return null.
        this(new ArrayList(0),new NullRegistry());
    }

    /** Creates a registry over the given entries with a fallback guide */
    Registry(ArrayList entries, Guide owner){
        this.entries = entries;
        this.fallback = owner;
    }

    /**
     * Retrieve number of elements in view
     *
     * @return The number of elements in the registry
     */
    public int size() {
        return entries.size();
    }

    /**
     * Retrieve element at index
     *
     * @param index The specified index
     *
     * @return The element specified
     */
    public @Nonnull
    Graph getEntry(int index) {
        try {
            return (Graph) entries.get(index);
        } catch (IndexOutOfBoundsException thrown) {
            // The exception is rethrown with the list size added; an index of 3 on two entries
            // reports "Index: 3, Size: 2".
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + entries.size());
        }
    }

    // GUIDE METHODS

    /** Retrieve the edge information from the fallback guide */
    @Override
    public PathFinder getEdgeInfo(Edge spline) {
        // Lookups are never answered from the entries, only from the fallback.
        return fallback.getEdgeInfo(spline);
    }

    /** Retrieve the node information from the fallback guide */
    @Override
    public Slot getNodeInfo(Node2 node) {
        return fallback.getNodeInfo(node);
    }

    /** Retrieve the route handler from the fallback guide */
    @Override
    public LabelBuilder getHandler(EdgeRoute slot) {
        return fallback.getHandler(slot);
    }

    /** Retrieve the span binding from the fallback guide */
    @Override
    public Binding getSlot(SpanProvider slot) {
        return fallback.getSlot(slot);
    }

    /**
     * A Guide that finds nothing, so an empty registry answers every lookup with null rather than
     * throwing.
     */
    private static final class NullRegistry implements Guide {

        public NullRegistry() {}

        @Override
        public final Slot getNodeInfo(Node2 node) {
            return null;
        }

        @Override
        public final PathFinder getEdgeInfo(Edge spline) {
            return null;
        }

        @Override
        public final LabelBuilder getHandler(EdgeRoute slot) {
            return null;
        }

        @Override
        public final Binding getSlot(SpanProvider slot) {
            return null;
        }

    }

}
