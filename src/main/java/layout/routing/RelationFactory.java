/*
 * Records requested node and edge operations as EdgeAnnotation entries instead of applying them.
 * The entries sit in one attribute map, grouped per target object in a Guard list. The constructor
 * registers a constant reader returning that map on the owner graph under Keys.NOOP_LISTENER, and
 * createContext hands the map out. reset removes the reader and drops the map, after which every
 * recording method throws IllegalStateException through checkNotDisposed.
 */
package layout.routing;

import app.graph2.AttributeMap;
import app.graph2.Factory;
import app.graph2.Graph;
import app.graph2.Guard;
import app.graph2.Accessors;

class RelationFactory implements PathBuilder {

    public RelationFactory(Graph owner) {
        scope = owner;
        map = Factory.createHashMapWritable();

        // A null owner is allowed; the map is then reachable only through createContext.
        if (scope != null) {
            scope.addReader(Keys.NOOP_LISTENER, Accessors.constant((Object) map));
        }
    }

    @Override
    public Object createContext() {
        return map;
    }

    @Override
    public void reset() {
        if (scope != null) {
            scope.removeReader(Keys.NOOP_LISTENER);
            scope = null;
        }

        map = null;
    }

    private void checkNotDisposed() {
        if (map == null) {
            throw new IllegalStateException("method called after disposal of factory");
        }
    }

    @Override
    public Ranked connectNodes(Object contextNode, Object targetNode) {
        checkNotDisposed();
        // Kind 1 with a count of 1; the annotation is filed under targetNode and also returned to
        // the caller.
        EdgeAnnotation da = new EdgeAnnotation((byte) 1, contextNode, 1);
        register(targetNode, da);
        return da;
    }

    @Override
    public Ranked connectWithIndexAndOffset(Object contextNode, Object targetNode, int tailNumber, int headNumber) {
        checkNotDisposed();
        EdgeAnnotation da = new EdgeAnnotation((byte) 1, contextNode, tailNumber, headNumber);
        register(targetNode, da);
        return da;
    }

    @Override
    public Ranked disconnectNodes(Object context, Object target) {
        checkNotDisposed();
        // Kind -1 mirrors connectNodes with the same count of 1.
        EdgeAnnotation da = new EdgeAnnotation((byte) -1, context, 1);
        register(target, da);
        return da;
    }

    @Override
    public Ranked disconnectWithIndexAndOffset(Object context, Object target, int headNumber, int tailNumber) {
        checkNotDisposed();
        EdgeAnnotation da = new EdgeAnnotation((byte) -1, context, headNumber, tailNumber);
        register(target, da);
        return da;
    }

    @Override
    public Ranked linkNodes(Object contextNode, Object context) {
        checkNotDisposed();
        EdgeAnnotation da = new EdgeAnnotation((byte) 0, contextNode, 0);
        register(context, da);
        return da;
    }

    @Override
    public Ranked addNode(Object contextNode) {
        checkNotDisposed();
        // addNode and findNode record kinds 2 and -2 with no context object and a count of 0.
        EdgeAnnotation da = new EdgeAnnotation((byte) 2, null, 0);
        register(contextNode, da);
        return da;
    }

    @Override
    public Ranked findNode(Object contextNode) {
        checkNotDisposed();
        EdgeAnnotation da = new EdgeAnnotation((byte) -2, null, 0);
        register(contextNode, da);
        return da;
    }

    @Override
    public void removeNode(Object contextNode) {
        checkNotDisposed();
        // Sets the node's recorded list to null, so the next register call for it starts a fresh
        // Guard.
        map.put(contextNode, null);
    }

    /**
     * The per-object list is created on first use. Repeated calls are not merged; each one appends
     * a new annotation.
     */
    private void register(Object n, EdgeAnnotation da) {
        Guard list = (Guard) map.get(n);

        if (list == null) {
            list = new Guard();
            map.put(n, list);
        }

        list.add(da);
    }

    private Graph scope;

    private AttributeMap map;

}
