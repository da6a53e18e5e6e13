/*
 * Prepares a graph whose nodes are partly placed by a Layout for edge routing, runs a LayoutRouter
 * over it and writes the results back into the node layouts. route fixes the order of steps. It
 * gives up with null when no node is laid out, collects laid-out nodes that have no laid-out
 * parent, and splices temporary routing nodes between a marked node's parent and that parent's
 * unmarked children. It then stores a priority per node, builds the RoutingContext and applies it,
 * and finally hands the routing nodes' edges back to their parents and deletes those nodes. The
 * routedEdges list carries the routing nodes from routeSegments to commitEdges, and many loops
 * read AbstractLayouter's strict or lenient switch, which decides whether they walk every element
 * or stop after the first.
 */
package app.graph.layout.options;

import app.layout.Graph;
import app.graph2.Edge;
import app.graph2.EntryStore;
import app.graph2.Graphs;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Node2;
import app.graph2.Factory;
import app.graph2.Reader;

import java.util.HashSet;

class EdgeRouter2 {

    /**
     * Least value of countUnlinked, which must also equal the node's degree, for assignPriorities
     * to give priority 2 or 5.
     */
    private static final int BEND_THRESHOLD = 4;

    /**
     * Routing nodes made by routeSegments, each with the original parent as its only predecessor;
     * commitEdges reads them to undo the splice.
     */
    private final NodeList2 routedEdges = new NodeList2();

    /**
     * Holds the per-node layouts: a node counts as laid out when it has one here, and applyRoute
     * writes new specs and labels into them.
     */
    private final Layout graph;

    EdgeRouter2(Layout layout) {
        graph = layout;
    }

    /**
     * The maps are filled in order: routeSegments flags routing nodes in portMap, and
     * assignPriorities reads those flags while writing priorities into bendMap, before the context
     * is built from both. commitEdges runs last, after applyRoute has worked on the spliced graph,
     * and when no node is laid out the graph is left as it was.
     */
    RoutingContext route(Graph g) {
        if (!anyLaidOut(g)) {
            return null;
        }
        NodeList2 edges = collectEdges(g);

        NodeMap portMap = Factory.createSourceReadable();
        routeSegments(g, portMap);

        NodeMap bendMap = Factory.createSourceReadable();
        assignPriorities(g, bendMap, portMap);

        LayoutRouter router = new LayoutRouter();
        RoutingContext context = router.createContext(g, edges,
                portMap, bendMap, graph);

        applyRoute(g, context);
        commitEdges(g);
        return context;
    }

    /**
     * A null context, as route returns when nothing is laid out, is accepted and ignored.
     */
    void finishRoute(RoutingContext context, Graph g) {
        if (context != null) {
            context.clearPending();
        }
    }

    private boolean isLaidOut(Node2 node) {
        return graph.getNodeLayout(node) != null;
    }

    /**
     * Outside strict mode this is true at the first laid-out node, and false for an empty graph or
     * one with none; in strict mode the first node alone decides.
     */
    private boolean anyLaidOut(app.graph2.Graph g) {
        boolean strict = AbstractLayouter.isStrictMode();
        NodeIterator nodes = g.nodes();
        boolean result;
        while (nodes.hasNext()) {
            result = isLaidOut(nodes.current2());
            if (strict)
                return result;

            if (result)
                return true;

            nodes.advance();
            if (strict)
                return result;
        }
        return false;
    }

    /**
     * Collects the laid-out nodes whose parent is not laid out, in reverse
     * breadth-first order.
     */
    private NodeList2 collectEdges(Graph g) {
        // Starts from the graph's source node; the walk adds every neighbor it has not met yet to
        // the queue, so the visited list contains each reached node once.
        NodeList2 result = new NodeList2();
        boolean strict = AbstractLayouter.isStrictMode();
        Node2 root = Graphs.findSource(g);
        NodeList2 visited = new NodeList2();
        NodeList2 queue = new NodeList2(root);
        HashSet seen = new HashSet();
        seen.add(root);
        // continueLoop copies the strict switch; in strict mode the walk ends after the first
        // visited node without reversing, and the filter below stops after the first entry.
        boolean continueLoop = strict;
        while (true) {
            if (!queue.isEmpty()) {
                Node2 current = queue.head2();
                visited.add(current);
                NodeIterator nb = current.neighbors();
                while (nb.hasNext()) {
                    Node2 n = nb.current2();
                    if (seen.add(n)) {
                        queue.add(n);
                    }
                    nb.advance();
                }
                if (continueLoop)
                    break;
                if (!continueLoop) {
                    continue;
                }
            }
            // Reached once the queue is empty; reversing puts the deepest level first, so the
            // result lists nodes before those nearer the source.
            visited.reverse();
            break;
        }
        NodeIterator visitedIter = visited.nodes();
        while (visitedIter.hasNext()) {
            Node2 node = visitedIter.current2();
            // Only the first predecessor is taken as the parent. Example: laid-out C under
            // unplaced B is kept, laid-out D under laid-out C is not, and a laid-out node without
            // in-edges is always kept.
            Node2 parent = node.inDegree() == 0 ? null : node.predecessors()
                    .current2();
            if (isLaidOut(node)
                    && (parent == null || !isLaidOut(parent))) {
                result.add(node);
            }
            visitedIter.advance();
            if (continueLoop)
                break;
        }
        return result;
    }

    /**
     * Records the routing type of every laid-out node not yet handled by the
     * context and updates its layout accordingly.
     */
    private void applyRoute(Graph g, RoutingContext context) {
        EntryStore store = null;
        boolean strict = AbstractLayouter.isStrictMode();
        // store is set only when the constraint provider is also an EntryStore; without one, specs
        // are still derived but no index is written back.
        Reader constraints = g.getDataProvider(Spec.PORT_CONSTRAINT_KEY);
        boolean flagA1 = strict;
        if (constraints instanceof EntryStore)
            store = (EntryStore) constraints;

        NodeIterator nodes = g.nodes();
        // The outer loop rereads hasNext from the node iterator on each pass, so the neighbour
        // search below may reuse that variable; outside strict mode each node is handled once.
        while (true) {
            boolean hasNext = nodes.hasNext();
            inner: while (true) {
                if (hasNext) {
                    Node2 node = nodes.current2();
                    if (!context.isLaidOut(node) && isLaidOut(node)) {
                        int index = context.getIndex(node);
                        Spec.Pair pair = constraints == null ? null
                                : (Spec.Pair) constraints.read(node);
                        // A stored constraint of 3 survives only for indices 0 and 1. Example:
                        // stored 3 with index 1 writes 3 and derives with constrained true; stored
                        // 3 with index 2 writes 2 and derives with false.
                        boolean constrained = pair != null
                                && pair.value == 3
                                && (index == 1 || index == 0);
                        if (store != null) {
                            store.put(node,
                                    new Spec.Pair(
                                            constrained ? 3
                                                    : index));
                        }
                        Spec.NodeLayout nl = graph.getNodeLayout(node);
                        // Index 4 gets a label as wide as the larger spacing (spacings 10 and 20
                        // give 20), anchored to the first neighbour the context has laid out, or
                        // left unanchored if there is none. Outside strict mode the node's own
                        // layout spec is left as it is.
                        if (index == 4) {
                            Label label = new Label();
                            label.setWidth(Math.max(nl.getSpec().getSpacingX(),
                                    nl.getSpec().getSpacingY()));
                            nl.setLabel(label);

                            Node2 target = null;
                            NodeIterator it = node.neighbors();
                            while (it.hasNext()) {
                                Node2 candidate = it.current2();

                                hasNext = context.isLaidOut(candidate);
                                if (flagA1) {
                                    continue inner;
                                }

                                if (hasNext) {
                                    target = candidate;
                                    break;
                                }
                                it.advance();
                            }

                            if (target != null) {
                                label.setAnchor(new Spec()
                                        .derive(target,
                                                context.getIndex(
                                                        target),
                                                constrained));
                            }
                            if (flagA1)
                                nl.setLayout(nl.getSpec().derive(node, index,
                                        constrained));
                        } else {
                            nl.setLayout(nl.getSpec().derive(node, index,
                                    constrained));
                        }
                    }
                    nodes.advance();
                    if (!flagA1)
                        break;
                }
                return;
            }
        }
    }

    /**
     * Moves the outgoing edges of every routing node back to its parent and
     * removes the routing node.
     */
    private void commitEdges(Graph g) {
        boolean lenient = AbstractLayouter.isLenient();
        if (!routedEdges.isEmpty()) {
            NodeIterator iter = routedEdges.nodes();
            while (iter.hasNext()) {
                Node2 routed = iter.current2();
                // The only in-edge of a routing node is the one routeSegments made from the
                // original parent, so the first predecessor is that parent.
                Node2 originalSource = routed.predecessors().current2();

                Edge out = routed.firstOutEdge();
                while (true) {
                    if (out != null) {
                        // next is read before reconnecting, because afterwards the edge starts at
                        // originalSource instead of the routing node.
                        Edge next = out.nextOutEdge();
                        g.reconnect(out, originalSource,
                                out.target());
                        out = next;
                        if (!lenient)
                            break;
                        if (lenient) {
                            continue;
                        }
                    }
                    // Lenient mode moves every out-edge before the routing node is removed, and
                    // then goes on to the next one.
                    g.removeNode(routed);
                    iter.advance();
                    break;
                }
                if (!lenient)
                    return;
            }
        }
    }

    /**
     * Roots count as unmarked, and so does every node when there is no marker provider.
     */
    private static boolean isMarked(Node2 node, Reader markers) {
        if (markers != null && node.inDegree() != 0) {
            return markers.readBoolean(node);
        }
        return false;
    }

    /**
     * For every marked node, moves the unmarked children of its parent below a
     * new routing node attached to that parent.
     */
    private void routeSegments(Graph g, NodeMap portMap) {
        boolean lenient = AbstractLayouter.isLenient();
        Reader markers = g.getDataProvider(Label.MARKER_KEY);
        if (markers == null) {
            return;
        }
        HashSet set = new HashSet();
        NodeIterator iter = g.nodes();
        while (iter.hasNext()) {
            Node2 node = iter.current2();
            // set stops a sibling group from being split twice: the first marked child of a parent
            // handles all of that parent's children and records the marked ones, so their own turn
            // is skipped.
            if (isMarked(node, markers) && set.add(node)) {
                Node2 source = node.predecessors().current2();
                Node2 routingNode = g.createNode();
                g.setSize(routingNode, 1.0, 1.0);
                Edge out = source.firstOutEdge();
                while (true) {
                    int count;
                    if (out != null) {
                        Edge next = out.nextOutEdge();
                        Node2 child = out.target();
                        // Example in lenient mode: parent P has marked A and C and unmarked B and
                        // D. B and D move under the new routing node R, A and C enter set, and P
                        // ends with children A, C and R.
                        count = markers.readBoolean(child) ? 1 : 0;
                        if (lenient) {
                            if (count == 0) {
                                g.reconnect(out, routingNode,
                                        child);
                                if (!lenient) {
                                    set.add(child);
                                }
                            } else {
                                set.add(child);
                            }
                            out = next;
                            if (lenient) {
                                continue;
                            }
                            count = routingNode.degree();
                        }
                    } else {
                        count = routingNode.degree();
                    }

                    // The parent edge is made only after the scan, so the walk over the parent's
                    // out-edges never meets it. Here routingNode.degree() is the number of moved
                    // children, and a routing node that took none is removed again.
                    if (count > 0) {
                        g.createEdge(source, routingNode);
                        routedEdges.add(routingNode);
                        portMap.setBoolean(routingNode, true);
                        if (lenient)
                            break;
                    }
                    g.removeNode(routingNode);
                    break;
                }
            }
            iter.advance();
            if (!lenient)
                break;
        }
    }

    /**
     * Counts the neighbours whose own degree is zero. A node without edges gives 0 at once, and
     * outside lenient mode the first neighbour's degree is returned instead.
     */
    final static int countUnlinked(Node2 node) {
        boolean lenient = AbstractLayouter.isLenient();
        if (node.degree() == 0) {
            return 0;
        }
        int count = 0;
        NodeIterator neighbors = node.neighbors();
        int result;
        while (neighbors.hasNext()) {
            result = neighbors.current2().degree();
            if (!lenient) {
                return result;
            }
            if (result == 0) {
                count++;
            }
            neighbors.advance();
            if (!lenient) {
                break;
            }
        }
        result = count;
        return result;
    }

    /**
     * Assigns a routing priority to every node of the graph.
     * 
     * <ol>
     * <li>1: a neighbor is a marked node.</li>
     * <li>3: the node has degree one.</li>
     * <li>5 or 2: at least {@link #BEND_THRESHOLD} neighbors, all of them
     * unlinked; 5 if the node is a routing node.</li>
     * <li>4: the node is a routing node.</li>
     * <li>0: none of the above.</li>
     * </ol>
     */
    private void assignPriorities(Graph g, NodeMap priorities, Reader portMap) {
        Reader markers = g.getDataProvider(Label.MARKER_KEY);

        boolean lenient = AbstractLayouter.isLenient();
        NodeIterator iter = g.nodes();
        boolean flag = lenient;
        // In lenient mode each break assign stops at the first rule that fits, so the listed order
        // is a precedence: a degree-one node next to a marked node gets 1, not 3. The values land
        // in the bendMap that route passes in.
        while (iter.hasNext()) {
            Node2 node = iter.current2();
            assign: {
                if (hasMarkedSegment(node, markers)) {
                    priorities.setInt(node, 1);
                    if (flag)
                        break assign;
                }
                if (node.degree() == 1) {
                    priorities.setInt(node, 3);
                    if (flag)
                        break assign;
                }
                int count = countUnlinked(node);
                if (count == node.degree() && count >= BEND_THRESHOLD) {
                    if (portMap.readBoolean(node)) {
                        priorities.setInt(node, 5);
                        if (flag)
                            break assign;
                    }
                    priorities.setInt(node, 2);
                    if (flag)
                        break assign;
                }
                if (portMap.readBoolean(node)) {
                    priorities.setInt(node, 4);
                    if (!flag)
                        priorities.setInt(node, 0);
                } else {
                    priorities.setInt(node, 0);
                }
            }
            iter.advance();
            if (!flag)
                break;
        }
    }

    /**
     * True when any neighbour is marked and false without a marker provider; outside lenient mode
     * only the first neighbour is checked.
     */
    private static boolean hasMarkedSegment(Node2 node, Reader markers) {
        boolean lenient = AbstractLayouter.isLenient();
        if (markers == null) {
            return false;
        }
        NodeIterator it = node.neighbors();
        boolean result;
        while (it.hasNext()) {
            result = isMarked(it.current2(), markers);
            if (!lenient) {
                return result;
            }
            if (result) {
                return true;
            }
            it.advance();
            if (!lenient) {
                break;
            }
        }
        result = false;
        return result;
    }

}
