/*
 * Collects ordering constraints between arbitrary id objects as a small separate graph. Each
 * distinct id becomes one node, created on first use, and each before or after request becomes a
 * directed edge from the earlier id to the later one. Start and end requests set a boolean for the
 * node in a node map. The id map and node map are published as readers on that graph, and the
 * graph itself is published on the parent graph. reset withdraws all of this and makes further
 * calls throw.
 */
package layout.routing;

import app.graph2.Accessors;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeMap;

import java.util.HashMap;

class OrderConstraintFactory extends SequenceConstraintKeys implements EntryTable {

    /**
     * Becomes null on reset; checkNotDisposed relies on that to reject later calls.
     */
    private Graph factory;
    private Graph parent;
    /**
     * Maps each id to its node, matched by equals and hashCode.
     */
    private final HashMap idMap;
    /**
     * Per-node flag: true means move to start, false means move to end.
     */
    private final NodeMap handle;

    OrderConstraintFactory(final Graph parent) {

        this.parent = parent;
        this.factory = new Graph();

        idMap = new HashMap();

        // creating node map and initializing it
        handle = factory.createNodeMap();
        factory.setReader(ID2NODE_DP_KEY, Accessors.constant(idMap));
        factory.setReader(HEAD_TAIL_DP_KEY, handle);
        // A null parent is allowed; the graph is then reachable only through read.
        if (parent != null) {
            parent
                    .setReader(EmptyHolder.EMPTY_LIST, Accessors.constant(factory));
        }
    }

    // =============================================================
    // interface EntryTable

    @Override
    public Object read() {
        return factory;
    }

    @Override
    public void reset() {
        // Undoes the constructor's registrations. reset must be the last call, since it leaves
        // factory null.
        if (parent != null) {
            parent.removeReader(EmptyHolder.EMPTY_LIST);
            parent = null;
        }
        factory.removeReader(HEAD_TAIL_DP_KEY);
        factory.removeReader(ID2NODE_DP_KEY);
        factory.disposeNodeMap(handle);
        factory = null;
    }

    // =============================================================
    // implementation of OrderConstraintFactory

    private void checkNotDisposed() {
        if (factory == null) {
            throw new IllegalStateException("method called after disposal of " +
                    "factory");
        }
    }

    public void addBefore(final Object firstId, final Object secondId) {
        checkNotDisposed();
        if (firstId == null) {
            throw new IllegalArgumentException("reference == null");
        }
        if (secondId == null) {
            throw new IllegalArgumentException("before == null");
        }
        // The edge runs from secondId to firstId, placing secondId before firstId; putEntry builds
        // the same edge.
        factory.createEdge(resolve(secondId), resolve(firstId));
    }

    public void addAfter(final Object firstId, final Object secondId) {
        checkNotDisposed();
        if (firstId == null) {
            throw new IllegalArgumentException("reference == null");
        }
        if (secondId == null) {
            throw new IllegalArgumentException("after == null");
        }
        // The edge runs from firstId to secondId, placing secondId after firstId, the same as
        // addEntry.
        factory.createEdge(resolve(firstId), resolve(secondId));
    }

    public void moveToStart(final Object firstId) {
        checkNotDisposed();
        if (firstId == null) {
            throw new IllegalArgumentException("null");
        }
        // removeEntry sets the same true flag as this method, and containsEntry sets the same
        // false flag as moveToEnd.
        setConstraint(resolve(firstId), true);
    }

    public void moveToEnd(final Object firstId) {
        checkNotDisposed();
        if (firstId == null) {
            throw new IllegalArgumentException("null");
        }
        setConstraint(resolve(firstId), false);
    }

    @Override
    public void addEntry(final Object firstId, final Object secondId) {
        checkNotDisposed();
        if (firstId == null) {
            throw new IllegalArgumentException("referenceId == null");
        }
        if (secondId == null) {
            throw new IllegalArgumentException("afterId == null");
        }
        factory.createEdge(resolve(firstId), resolve(secondId));
    }

    @Override
    public void putEntry(final Object firstId, final Object secondId) {
        checkNotDisposed();
        if (firstId == null) {
            throw new IllegalArgumentException("referenceId == null");
        }
        if (secondId == null) {
            throw new IllegalArgumentException("beforeId == null");
        }
        factory.createEdge(resolve(secondId), resolve(firstId));
    }

    @Override
    public void removeEntry(final Object firstId) {
        checkNotDisposed();
        if (firstId == null) {
            throw new IllegalArgumentException("null");
        }
        setConstraint(resolve(firstId), true);
    }

    @Override
    public void containsEntry(final Object firstId) {
        checkNotDisposed();
        if (firstId == null) {
            throw new IllegalArgumentException("null");
        }
        setConstraint(resolve(firstId), false);
    }

    // =============================================================
    // helper methods

    private Node2 resolve(final Object id) {
        // An id not seen before gets a fresh node, so later calls with an equal id reach that same
        // node.
        Node2 handle = (Node2) idMap.get(id);
        if (handle == null) {
            handle = factory.createNode();
            idMap.put(id, handle);
        }
        return handle;
    }

    private void setConstraint(final Node2 handle, final boolean secondId) {
        this.handle.set(handle, secondId);
    }
}
