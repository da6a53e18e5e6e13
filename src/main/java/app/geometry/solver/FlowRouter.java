/*
 * A chain link that repairs routes whose current source or target differs from the endpoint
 * recorded in the bindings map. For each such edge it keeps the route points lying inside the old
 * end node and trims the route at the replaced end. It then sets a port override through
 * routeStore and marks the edge in temporary data providers under the source and target group and
 * port-group keys. Each provider layers over any provider already registered under its key, and
 * releaseBindings must be called afterwards to restore or remove them.
 */
package app.geometry.solver;

import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.DefaultReader;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Guard;
import app.graph2.Rect;
import app.layout.Attribute;
import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Keys;
import app.layout.Layouter;

import java.util.ArrayList;
import java.util.Iterator;

class FlowRouter extends ChainLink {

    private final EdgeRouter routeStore;
    private final EdgeMap bindings;
    /**
     * Created lazily by createBinding; holds the providers installed during layout until
     * releaseBindings; null when none are pending.
     */
    private ArrayList pendingBindings;

    FlowRouter(Layouter upstream, EdgeRouter routeStore, EdgeMap relocator) {
        super(upstream);
        this.routeStore = routeStore;
        this.bindings = relocator;
    }

    @Override
    public void layout(Graph graph) {
        ElementSet edgesToRelocate = new ElementSet();
        String reason = FieldNames.abortReason();
        EdgeIterator it = graph.edges();
        String reason1 = reason;
        while (it.hasMore()) {
            Edge e = it.currentEdge();
            EdgeBendCleaner.EdgeRoutePair pair = (EdgeBendCleaner.EdgeRoutePair) bindings.get(e);

            if (reason1 != null) {
                return;
            }

            // only edges whose source or target was replaced need their route adjusted
            if (pair != null && (pair.sourceEndpoint != e.source() || pair.targetEndpoint != e.target())) {
                // Shared points are read before clearPairs trims the route, because afterwards the
                // points inside the old end node are gone.
                if (pair.sourceEndpoint != e.source()) {
                    pair.sourceBends = findSharedPoints(graph, e, pair.sourceEndpoint, true);
                }

                if (pair.targetEndpoint != e.target()) {
                    pair.targetBends = findSharedPoints(graph, e, pair.targetEndpoint, false);
                }

                clearPairs(graph, e, pair.sourceEndpoint != e.source(), pair.targetEndpoint != e.target());
                edgesToRelocate.add(e);
            }

            it.advance();
            if (reason1 != null) {
                break;
            }
        }

        RouteBinding relocatedPointBinding;
        RouteBinding portPointBinding;
        RouteBinding targetChainBinding;
        RouteBinding sourceChainBinding;
        EdgeIterator it1;
        // Providers are created only when at least one edge changed, so an unaffected graph gets
        // no extra data providers.
        if (!edgesToRelocate.isEmpty()) {
            relocatedPointBinding = createBinding(graph, Keys.SOURCE_GROUP_KEY);
            portPointBinding = createBinding(graph, Keys.SOURCE_PORT_GROUP);
            targetChainBinding = createBinding(graph, Keys.TARGET_GROUP_KEY);
            sourceChainBinding = createBinding(graph, Keys.TARGET_PORT_GROUP);
            it1 = edgesToRelocate.newIterator();

            while (it1.hasMore()) {
                Edge e = it1.currentEdge();
                EdgeBendCleaner.EdgeRoutePair pair = (EdgeBendCleaner.EdgeRoutePair) bindings.get(e);
                if (reason1 != null) {
                    return;
                }

                if (pair.sourceEndpoint != e.source()) {
                    (routeStore.getNodeInfo(e)).setStartOverride(createPortPoint(graph, e, true));
                    // A fresh non-null marker is stored so that RouteBinding.read reports this
                    // edge ahead of any original provider's answer.
                    relocatedPointBinding.put(e, new Object());
                    portPointBinding.put(e, new Object());
                }

                if (pair.targetEndpoint != e.target()) {
                    (routeStore.getNodeInfo(e)).setEndOverride(createPortPoint(graph, e, false));
                    targetChainBinding.put(e, new Object());
                    sourceChainBinding.put(e, new Object());
                }

                it1.advance();
                if (reason1 != null) {
                    break;
                }
            }
        }

        propagate(graph);
    }

    /**
     * If both ends changed, the whole path is reset. If only the source changed, the route is
     * trimmed between the old source bounds and a zero-size box at the target point. The target
     * case mirrors this. On the normal path only the first matching case runs.
     */
    private static void clearPairs(Graph graph, Edge edge, boolean source, boolean target) {
        String reason = FieldNames.abortReason();
        if (source && target) {
            GraphUtils.resetPath(graph, edge, false);
            if (reason == null) {
                return;
            }
        }

        Point p;
        if (source) {
            p = graph.getTargetPoint(edge);
            Rect r = new Rect(p.getX(), p.getY(), 0.0D, 0.0D);
            addRouteSegment(graph, edge, graph.getBounds(edge.source()), r);
            if (reason == null) {
                return;
            }
        }

        if (target) {
            p = graph.getSourcePoint(edge);
            addRouteSegment(graph, edge, new Rect(p.getX(), p.getY(), 0.0D, 0.0D), graph.getBounds(edge.target()));
        }

    }

    /**
     * An empty trim result leaves the existing route untouched.
     */
    private static void addRouteSegment(Graph graph, Edge edge, Rect from, Rect to) {
        PointPath route = GraphUtils.trimRoute(graph.getRoute(edge), from, to);
        if (route.size() > 0) {
            graph.setRoute(edge, route);
        }

    }

    /**
     * Registers the new provider under key, replacing the current one, and remembers it so
     * releaseBindings can undo the change.
     */
    private RouteBinding createBinding(Graph graph, Object key) {
        if (pendingBindings == null) {
            pendingBindings = new ArrayList();
        }

        RouteBinding binding = new RouteBinding(graph, key);
        graph.addDataProvider(key, binding);
        pendingBindings.add(binding);
        return binding;
    }

    /**
     * The side is derived from where the current end point lies on the end node's bounds; the
     * override's coordinates are the end's offset, not the absolute point.
     */
    private Attribute createPortPoint(Graph graph, Edge edge, boolean source) {
        Point point = source ? graph.getSourcePoint(edge) : graph.getTargetPoint(edge);
        int side = Box2.sideOf(graph.getBounds(source ? edge.source() : edge.target()), point);
        Point p2 = source ? graph.getSourceOffset(edge) : graph.getTargetOffset(edge);
        return Attribute.of(p2.getX(), p2.getY(), Box2.sideFromIndex(side), 0.0D);
    }

    /**
     * Commits providers in creation order, then drops the list so a second call does nothing.
     */
    void releaseBindings() {
        String reason = FieldNames.abortReason();
        if (pendingBindings != null) {
            Iterator it = pendingBindings.iterator();

            while (it.hasNext()) {
                RouteBinding binding = (RouteBinding) it.next();
                binding.commit();
                if (reason != null) {
                    return;
                }

                if (reason != null) {
                    break;
                }
            }

            pendingBindings = null;
        }
    }

    /**
     * The chain is reversed for the target end so that it always starts at the end being examined.
     * Collection stops at the first point outside the end node's bounds, so a route leaving at
     * once yields null. Points are stored relative to element, e.g. (110,60) with element at
     * (100,50) gives (10,10).
     */
    private Guard findSharedPoints(Graph graph, Edge edge, Node2 element, boolean source) {
        String reason = FieldNames.abortReason();
        Rect obstacle = graph.getBounds(source ? edge.source() : edge.target());
        Guard chain = graph.getRouteChain(edge);
        if (!source) {
            chain.reverse();
        }

        Guard result = null;
        double x0 = graph.getX(element);
        double y0 = graph.getY(element);
        Iterator points = chain.iterator();

        // collects the leading route points that lie inside the end node, relative to the given element
        while (points.hasNext()) {
            Point p = (Point) points.next();
            if (!isInside(obstacle, p)) {
                break;
            }

            if (result == null) {
                result = new Guard();
            }

            result.add(new Point(p.getX() - x0, p.getY() - y0));
            if (reason != null) {
                break;
            }
        }

        return result;
    }

    private static boolean isInside(Rect r, Point point) {
        // Bounds are inclusive on all four edges.
        return point.x >= r.minX && point.x - r.minX <= r.width && point.y >= r.minY && point.y - r.minY <= r.height;
    }

    /**
     * A provider layered over the one registered at construction: edges stored through put answer
     * from the local map, and others fall through to the original. Without an original, only the
     * local map answers.
     */
    private static class RouteBinding extends DefaultReader {
        private Graph graph;
        private Object key;
        private Reader binding;
        private EdgeMap delegate;

        RouteBinding(Graph graph, Object key) {
            this.graph = graph;
            this.key = key;
            this.binding = graph.getDataProvider(key);
            this.delegate = Factory.createSourceProperty();
        }

        /**
         * Restores the original provider if there was one, otherwise removes the key entirely.
         */
        void commit() {
            String reason = FieldNames.abortReason();
            if (this.binding != null) {
                this.graph.addDataProvider(this.key, this.binding);
                if (reason == null) {
                    return;
                }
            }

            this.graph.removeDataProvider(this.key);
        }

        @Override
        public Object read(Object source) {
            Object val;
            if (binding != null) {
                val = this.delegate.get(source);
                if (val != null) {
                    return val;
                } else {
                    return this.binding.read(source);
                }
            } else {
                return this.delegate.get(source);
            }
        }

        public void put(Object key, Object value) {
            this.delegate.set(key, value);
        }
    }
}
