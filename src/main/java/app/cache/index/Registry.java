package app.cache.index;

import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.EdgeRoute;
import app.layout.Graph;
import app.layout.SpanProvider;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Holds an ordered list of graphs and sends every element lookup to the fallback.
 */
public class Registry implements ElementFactory {

    private ArrayList entries;
    private ElementFactory fallback;

    /** Creates a new empty registry */
    Registry() {
        // An empty registry uses a fallback whose lookups all return null.
        this(new ArrayList(0),new NullRegistry());
    }

    /** Creates a registry over the given entries with a fallback guide */
    Registry(ArrayList entries, ElementFactory owner){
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
    public NodeInfo getNodeInfo(Edge spline) {
        // Lookups are never answered from the entries, only from the fallback.
        return fallback.getNodeInfo(spline);
    }

    /** Retrieve the node information from the fallback guide */
    @Override
    public Slot getSlot(Node2 node) {
        return fallback.getSlot(node);
    }

    /** Retrieve the route handler from the fallback guide */
    @Override
    public PayloadSupplier getPayloadSupplier(EdgeRoute slot) {
        return fallback.getPayloadSupplier(slot);
    }

    /** Retrieve the span binding from the fallback guide */
    @Override
    public Binding getBinding(SpanProvider slot) {
        return fallback.getBinding(slot);
    }

    /**
     * An ElementFactory that finds nothing, so an empty registry answers every lookup with null rather than
     * throwing.
     */
    private static final class NullRegistry implements ElementFactory {

        public NullRegistry() {}

        @Override
        public final Slot getSlot(Node2 node) {
            return null;
        }

        @Override
        public final NodeInfo getNodeInfo(Edge spline) {
            return null;
        }

        @Override
        public final PayloadSupplier getPayloadSupplier(EdgeRoute slot) {
            return null;
        }

        @Override
        public final Binding getBinding(SpanProvider slot) {
            return null;
        }

    }

}
