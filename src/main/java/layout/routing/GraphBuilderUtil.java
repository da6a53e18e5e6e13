/*
 * Keeps a store graph attached to an app.layout.Graph and maps caller keys to store nodes.
 * createStore builds the store with an id-to-node map under ID2NODE_DP_KEY and a readable under
 * HEAD_TAIL_DP_KEY, then registers it on the layout graph under EmptyHolder.EMPTY_LIST, where
 * getStore finds it again. buildMatching takes keys from objKeys and finds their store nodes. It
 * resolves the keys that map points them to through resolveNode, can redirect edges and copies the
 * HEAD_TAIL value onto the resolved node, then removes the old node. What it creates or deletes is
 * logged in a NodeMappingState for the caller.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.GraphSnapshot;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Accessors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for the store graph that is kept as an attribute of a app.layout.Graph.
 */
class GraphBuilderUtil {

    /**
     * Result of buildMatching: store nodes it created, store nodes and edges it removed, and the
     * objKeys entries whose node was replaced; changedNodes holds those keys, not nodes.
     */
    static class NodeMappingState {
        final NodeList2 createdNodes = new NodeList2();
        final NodeList2 removedNodes = new NodeList2();
        final ArrayList changedNodes = new ArrayList();
        final ElementSet removedEdges = new ElementSet();
    }

    private GraphBuilderUtil() {
    }

    /**
     * Returns the store registered by createStore, or null when the layout graph has no reader
     * under EMPTY_LIST or the value read is not a Graph.
     */
    static final Graph getStore(app.layout.Graph graph) {
        Reader reader = graph.getReader(EmptyHolder.EMPTY_LIST);
        if (reader != null) {
            Object obj = reader.read(graph);
            if (obj instanceof Graph) {
                return (Graph) obj;
            }
        }
        return null;
    }

    /**
     * Both readers are constants, so the HashMap created here is the same instance that
     * buildMatching later reads and edits as its id-to-node map.
     */
    static final Graph createStore(app.layout.Graph graph) {
        HashMap constant_map = new HashMap();
        Graph store = new Graph();
        store.addReader(SequenceConstraintKeys.ID2NODE_DP_KEY, Accessors.constant(constant_map));
        store.addReader(SequenceConstraintKeys.HEAD_TAIL_DP_KEY, Factory.createSourceReadable());
        // Registering the store as a constant is what lets getStore hand back this exact instance.
        graph.addReader(EmptyHolder.EMPTY_LIST, Accessors.constant(store));
        return store;
    }

    /**
     * Returns the node already mapped to objKey. Otherwise, or when LayoutFlags.isCancelled() is
     * true, it creates a node through createNodeFor and appends it to nodeList, which
     * buildMatching passes as state.createdNodes.
     */
    static final Node2 resolveNode(Graph graph, Map<Object, Object> map, GraphSnapshot snap, Object objKey, NodeList2 nodeList) {
        boolean cancelled = LayoutFlags.isCancelled();
        Node2 node;
        if (map.get(objKey) != null) {
            node = (Node2) map.get(objKey);
            if (!cancelled) {
                return node;
            }
        }
        node = createNodeFor(graph, objKey, map, snap);
        nodeList.add(node);
        return node;
    }

    /**
     * Records the new node both ways: obj to node in map, and node to obj in snap when a snap is
     * given, so edge ends can later be traced back to their key.
     */
    static final Node2 createNodeFor(Graph graph, Object obj, Map<Object, Object> map, GraphSnapshot snap) {
        Node2 node = graph.createNode();
        map.put(obj, node);
        if (snap != null) {
            snap.put(node, obj);
        }
        return node;
    }

    /**
     * Returns null when graph is null or either store reader yields null. Example: objKeys [a],
     * nodeMap {a: n1}, map {a: b}, with n1 having no edges: b resolves to a new node n2, n1's
     * HEAD_TAIL value is copied to n2, n1 is removed and a is dropped from nodeMap, leaving
     * createdNodes [n2], removedNodes [n1], changedNodes [a].
     */
    static final NodeMappingState buildMatching(Graph graph, ArrayList objKeys, HashMap map) {
        boolean aborted = LayoutFlags.isAborted();
        if (graph == null) {
            return null;
        }
        Map nodeMap = (Map) graph.getReader(SequenceConstraintKeys.ID2NODE_DP_KEY).read(graph);
        NodeMap sourceToTarget = (NodeMap) graph.getReader(SequenceConstraintKeys.HEAD_TAIL_DP_KEY);
        if (nodeMap != null && sourceToTarget != null) {
            NodeMappingState state = new NodeMappingState();
            // snap maps store nodes back to keys, so the node at the other end of an edge can be
            // looked up in map.
            GraphSnapshot snap = new GraphSnapshot(objKeys.size());
            int i = 0;
            Object id = null;
            Node2 node = null;
            Node2 foundNode = null;
            // non-zero while the key at index i still has to be processed
            int pending;
            // Loads the first key for the second loop. When isAborted() was true, it first walks
            // all keys, putting found nodes into snap, then restarts at index 0 with nothing
            // pending. An empty objKeys leaves pending at 0, so an empty state is returned.
            while (true) {
                if (i < objKeys.size()) {
                    id = objKeys.get(i);
                    node = (Node2) nodeMap.get(id);
                    foundNode = node;
                    if (!aborted) {
                        pending = 1;
                        break;
                    }
                    if (foundNode != null) {
                        snap.put(node, id);
                    }
                    i++;
                    if (aborted) {
                        continue;
                    }
                }
                i = 0;
                pending = 0;
                break;
            }
            // pending 1 means id and node hold the key at index i. With pending 0 the next key is
            // loaded, and once none is left the state is returned. Unless isAborted() was true,
            // that return is reached right after the first key's pass.
            while (true) {
                if (pending != 0) {
                    // Keys without a store node change nothing and are not recorded.
                    if (foundNode != null) {
                        Object fromKey = map.get(id);
                        Node2 from;
                        // from is the store node for the key that map gives id. Without such a
                        // key, it stays the old node only in the aborted case.
                        if (fromKey == null) {
                            from = node;
                            if (!aborted) {
                                from = resolveNode(graph, nodeMap, snap, fromKey, state.createdNodes);
                            }
                        } else {
                            from = resolveNode(graph, nodeMap, snap, fromKey, state.createdNodes);
                        }
                        // The edges are copied into sets before any edge is added or removed, so
                        // the loops below iterate a fixed snapshot.
                        ElementSet backwardEdges = new ElementSet(node.backwardCursorFrom((Edge) null));
                        ElementSet forwardEdges = new ElementSet(node.forwardCursorFrom((Edge) null));
                        EdgeIterator edgeTailIter = backwardEdges.newIterator();
                        Object lastKey;
                        // With the abort flag, each edge's target is traced through snap and map
                        // to its replacement node to. An edge from->to is added unless it would
                        // repeat the current edge, form a self-loop, or already exist per
                        // findPrimaryEntry. Without the flag the loop stops at the first edge,
                        // leaving that edge's mapped key in lastKey.
                        while (true) {
                            if (edgeTailIter.hasNext()) {
                                Edge tailEdge = edgeTailIter.currentEdge();
                                Object toKey = map.get(snap.get(tailEdge.getTarget()));
                                lastKey = toKey;
                                if (!aborted) {
                                    break;
                                }
                                Node2 to;
                                if (lastKey == null) {
                                    to = tailEdge.getTarget();
                                    if (!aborted) {
                                        to = resolveNode(graph, nodeMap, snap, toKey, state.createdNodes);
                                    }
                                } else {
                                    to = resolveNode(graph, nodeMap, snap, toKey, state.createdNodes);
                                }
                                if ((tailEdge.getSource() != from || tailEdge.getTarget() != to)
                                        && from != to && from.findPrimaryEntry(to) == null) {
                                    graph.addEdge(from, to);
                                }
                                edgeTailIter.advance();
                                if (aborted) {
                                    continue;
                                }
                            }
                            EdgeIterator edgeHeadIter = forwardEdges.newIterator();
                            // Same treatment for the forwardCursorFrom edges, connecting each
                            // mapped source to from. A finished pass sets lastKey to fromKey, so
                            // the removal below then depends on id having a mapping in map.
                            while (true) {
                                if (edgeHeadIter.hasNext()) {
                                    Edge headEdge = edgeHeadIter.currentEdge();
                                    Object fromKey2 = map.get(snap.get(headEdge.getSource()));
                                    lastKey = fromKey2;
                                    if (!aborted) {
                                        break;
                                    }
                                    Node2 from2;
                                    if (lastKey == null) {
                                        from2 = headEdge.getSource();
                                        if (!aborted) {
                                            from2 = resolveNode(graph, nodeMap, snap, fromKey2, state.createdNodes);
                                        }
                                    } else {
                                        from2 = resolveNode(graph, nodeMap, snap, fromKey2, state.createdNodes);
                                    }
                                    if ((headEdge.getSource() != from2 || headEdge.getTarget() != from)
                                            && from2 != from && from2.findPrimaryEntry(from) == null) {
                                        graph.addEdge(from2, from);
                                    }
                                    edgeHeadIter.advance();
                                    if (aborted) {
                                        continue;
                                    }
                                }
                                lastKey = fromKey;
                                break;
                            }
                            break;
                        }
                        // A null lastKey leaves the old node and id in place and does not mark id
                        // as changed.
                        if (lastKey != null) {
                            // Copies the old node's HEAD_TAIL value to its replacement before the
                            // old node is deleted.
                            sourceToTarget.set(from, sourceToTarget.read(node));
                            EdgeIterator nodeEdges = node.headCursor();
                            // Each edge is logged before it is removed. Without the abort flag,
                            // only the first headCursor edge is removed here.
                            while (true) {
                                if (nodeEdges.hasNext()) {
                                    Edge edge = nodeEdges.currentEdge();
                                    state.removedEdges.add(edge);
                                    graph.removeEdge(edge);
                                    nodeEdges.advance();
                                    if (!aborted) {
                                        break;
                                    }
                                    if (aborted) {
                                        continue;
                                    }
                                }
                                state.removedNodes.add(node);
                                graph.removeNode(node);
                                // Dropping id keeps nodeMap from pointing at the deleted node.
                                nodeMap.remove(id);
                                break;
                            }
                            state.changedNodes.add(id);
                        }
                    }
                    i++;
                    if (aborted) {
                        pending = 0;
                        continue;
                    }
                } else if (i < objKeys.size()) {
                    id = objKeys.get(i);
                    node = (Node2) nodeMap.get(id);
                    foundNode = node;
                    pending = 1;
                    continue;
                }
                return state;
            }
        }
        return null;
    }
}
