/*
 * Finds rings and returns each as a PathSet of kind 1 holding its nodes in walk order and its
 * edges. For each node type value, it first gives a temporary degree-1 neighbour to every node
 * whose degree differs from the value assignAll stored in a node map. It then walks out from each
 * degree-3 node, either through degree-2 nodes over 0.0-valued edges or through nodes of in- and
 * out-degree 1 over nonzero edges, until the walk comes back to its start. When every node has
 * degree 2, it instead walks the graph once from its first node. The temporary neighbours are
 * removed at the end of each type pass, and the NodeGroup is flushed and the node map disposed
 * after the last pass.
 */
package app.graph2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Only minSize is kept between calls; all other state is local to collectValues.
 */
class RingFinder
    extends GraphWalker {
    public int getMinSize() {
        return minSize;
    }

    /**
     * No range check is made; the value bounds the graph's node count, its edge count and each
     * ring's node count alike.
     */
    public void setMinSize(int minSize) {
        this.minSize = minSize;
    }

    @Override
    List<Object> collectValues(Graph graph) {
        // The loops below branch on whether this array is null; the comments describe the path
        // taken when it is non-null.
        int[] guard = Guard.getGuard();
        ArrayList<Object> list = new ArrayList<Object>();
        // A ring of minSize nodes needs at least minSize nodes and minSize edges, so smaller
        // graphs return an empty list at once.
        if (graph.nodeCount() < minSize || graph.edgeCount() < minSize) {
            return list;
        }
        // indices is filled by assignAll before any dummy node exists and is disposed only at the
        // end, so every type pass compares against the same stored values.
        NodeMap indices = graph.createNodeMap();
        assignAll(graph, indices);
        // forEachMatching receives the NodeGroup, whose pending changes are flushed only after all
        // type passes.
        NodeGroup blocker = new NodeGroup(graph);
        forEachMatching(graph, blocker);
        Reader flags = graph.getReader(Substructures.EDGE_DIRECTEDNESS_DPKEY);
        // With a single type value no Bucket is built and removeUnmatched is skipped.
        List types = collectDistinct(graph);
        Bucket map = null;
        if (types.size() > 1) {
            Reader typeHandler = graph.getReader(Substructures.NODE_TYPE_DPKEY);
            map = new Bucket(graph, typeHandler);
        }
        Iterator iterator = types.iterator();
        Bucket activeMap;
        typeLoop:
        while (true) {
            typeBody:
            {
                if (iterator.hasNext()) {
                    Object type = iterator.next();
                    activeMap = map;
                    if (guard != null) {
                        if (activeMap != null) {
                            map.removeUnmatched(type);
                        }
                        // selected and both checkWeights flags are recomputed for each type value
                        // after removeUnmatched. Element 0 makes every walk run in 0.0 mode, and
                        // element 1 forces the degree-3 scan even when every node has degree 2.
                        ElementSet selected = new ElementSet();
                        boolean[] result = checkWeights(graph, flags, selected);
                        boolean hasSignedWeight = result[0];
                        boolean hasZero = result[1];
                        NodeList2 saved = new NodeList2();
                        // allNodes is taken before any dummy is created, so the dummies added
                        // below are never compared against indices or given dummies of their own.
                        Node2[] allNodes = graph.getNodeArray();
                        int index = 0;
                        // index advances by one per node, and each step ends in a break back here
                        // that reloads position and limit before the next comparison.
                        while (true) {
                            int position = index;
                            int limit = allNodes.length;
                            while (true) {
                                if (position < limit) {
                                    // Nodes whose degree differs from the stored value get a temporary neighbour.
                                    Node2 node = allNodes[index];
                                    position = node.degree();
                                    limit = indices.readInt(node);
                                    if (guard == null) {
                                        continue;
                                    }
                                    if (position != limit) {
                                        Node2 dummy = graph.createNode();
                                        // The dummy edge runs from node to dummy and raises node's
                                        // degree by one. Example: a node now of degree 2 whose
                                        // stored value is 3 becomes degree 3, so it joins triZData
                                        // as a scan start and 0.0-mode walks stop at it.
                                        graph.createEdge(node, dummy);
                                        saved.add(dummy);
                                    }
                                    index++;
                                    if (guard != null) {
                                        break;
                                    }
                                }
                                // triZData collects every node of degree exactly 3, dummies
                                // counted, so nodes of degree 4 or more are never scan starts.
                                NodeList2 triZData = new NodeList2();
                                // allTriValent stays true only if every node has degree 2, and any
                                // dummy, having degree 1, makes it false; when it stays true,
                                // degree and gate are reloaded with the node count and minSize for
                                // the single-ring test.
                                boolean allTriValent = true;
                                NodeIterator nodes = graph.nodes();
                                int degree = 0;
                                int gate = 0;
                                boolean scanTriNodes;
                                while (true) {
                                    if (nodes.ok()) {
                                        Node2 node = nodes.node();
                                        degree = node.degree();
                                        gate = 2;
                                        if (guard == null) {
                                            scanTriNodes = false;
                                            break;
                                        }
                                        if (degree != gate) {
                                            allTriValent = false;
                                        }
                                        if (node.degree() == 3) {
                                            triZData.add(node);
                                        }
                                        nodes.next();
                                        if (guard != null) {
                                            continue;
                                        }
                                    }
                                    if (allTriValent) {
                                        degree = graph.nodeCount();
                                        gate = minSize;
                                        scanTriNodes = false;
                                    } else {
                                        scanTriNodes = true;
                                    }
                                    break;
                                }
                                NodeIterator cursor;
                                boolean hasMore = false;
                                boolean removing;
                                scan:
                                while (true) {
                                    if (scanTriNodes) {
                                        // Walk from each degree-3 node along its chains until the walk returns to it.
                                        cursor = triZData.iterator4();
                                        triLoop:
                                        while (cursor.ok()) {
                                            Node2 start = cursor.node();
                                            Edge[] edges = new ElementSet(start.headCursor()).toEdgeArray();
                                            hasMore = false;
                                            if (guard != null) {
                                                int edgeIndex = 0;
                                                edgeLoop:
                                                while (true) {
                                                    int current = edgeIndex;
                                                    int count = edges.length;
                                                    edgeCheck:
                                                    while (current < count) {
                                                        Edge first = edges[edgeIndex];
                                                        degree = edgeIndex;
                                                        gate = 2;
                                                        if (guard == null) {
                                                            scanTriNodes = false;
                                                            continue scan;
                                                        }
                                                        // Only the first two edges of the node are tried.
                                                        if (degree == gate) {
                                                            // A cycle that leaves and re-enters a degree-3 start
                                                            // uses two of its three edges, so at least one of
                                                            // edges 0 and 1 lies on it.
                                                            break;
                                                        }
                                                        // fromSource only selects the far end of first; the
                                                        // walk itself checks node degrees and never which
                                                        // way an edge points.
                                                        boolean fromSource = first.source() == start;
                                                        NodeList2 path = new NodeList2(start);
                                                        ElementSet ringEdges = new ElementSet(first);
                                                        boolean closed = false;
                                                        Node2 previous = start;
                                                        Edge link = first;
                                                        Node2 nextNode = fromSource ? first.target() : first.source();
                                                        // The mode is fixed by the first edge. With a signed
                                                        // weight, or a 0.0 value on first, the walk follows
                                                        // only degree-2 nodes over 0.0-valued edges, or over
                                                        // any edge when flags is null. Otherwise it follows
                                                        // only nodes of in- and out-degree 1 over nonzero
                                                        // edges.
                                                        boolean undirected = hasSignedWeight || flags.readDouble(first) == 0.0;
                                                        while (true) {
                                                            walk:
                                                            {
                                                                extend:
                                                                {
                                                                    if (undirected) {
                                                                        current = nextNode.degree();
                                                                        count = 2;
                                                                        if (guard == null) {
                                                                            continue edgeCheck;
                                                                        }
                                                                        if (current == count) {
                                                                            break extend;
                                                                        }
                                                                    }
                                                                    // Example: in 0.0 mode, a nextNode of degree 3 ends
                                                                    // the walk here unclosed; in the other mode, a node
                                                                    // with two incoming edges does the same.
                                                                    if (undirected || nextNode.inDegree() != 1 || nextNode.outDegree() != 1) {
                                                                        break walk;
                                                                    }
                                                                }
                                                                path.add(nextNode);
                                                                EdgeIterator around = nextNode.headCursor();
                                                                Edge following = around.edge();
                                                                // The onward edge is whichever of nextNode's first
                                                                // two edges is not link, compared by identity.
                                                                if (following == link) {
                                                                    around.next();
                                                                    following = around.edge();
                                                                }
                                                                Node2 after = following.opposite(nextNode);
                                                                // after != previous rejects an edge parallel to
                                                                // link, so two nodes joined by two edges are not
                                                                // walked back and forth; the other two tests keep
                                                                // the onward edge in the same mode as first.
                                                                if (after != previous && (undirected || flags.readDouble(following) != 0.0)
                                                                    && (!undirected || flags == null || flags.readDouble(following) == 0.0)) {
                                                                    ringEdges.add(following);
                                                                    // following was added just before, so on closing
                                                                    // ringEdges holds exactly as many edges as path
                                                                    // holds nodes.
                                                                    if (after == start) {
                                                                        closed = true;
                                                                        if (guard != null) {
                                                                            break walk;
                                                                        }
                                                                    }
                                                                    previous = nextNode;
                                                                    nextNode = after;
                                                                    link = following;
                                                                    if (guard != null) {
                                                                        continue;
                                                                    }
                                                                }
                                                            }
                                                            // A walk that stops unclosed, or closes with fewer
                                                            // than minSize nodes, records nothing, and the next
                                                            // edge index is tried. Example: with minSize 3, a
                                                            // ring through start and two other nodes gives a
                                                            // path of size 3 and is kept.
                                                            if (closed && path.size() >= minSize) {
                                                                PathSet ring = new PathSet((byte) 1, path, ringEdges);
                                                                // collectUnseen receives its own HashSet copy of the
                                                                // ring edges before the ring is added to list.
                                                                collectUnseen(start, ring, new HashSet(ringEdges));
                                                                list.add(ring);
                                                                if (guard != null) {
                                                                    // Once a ring is recorded the scan moves to the next
                                                                    // degree-3 node without trying start's other edge,
                                                                    // so each start yields at most one ring.
                                                                    break;
                                                                }
                                                            }
                                                            edgeIndex++;
                                                            if (guard == null) {
                                                                break;
                                                            }
                                                            continue edgeLoop;
                                                        }
                                                        break;
                                                    }
                                                    cursor.next();
                                                    if (guard == null) {
                                                        break;
                                                    }
                                                    continue triLoop;
                                                }
                                                break;
                                            }
                                            removing = true;
                                            break scan;
                                        }
                                        // Runs once after all degree-3 starts; together with the
                                        // calls in the other branch, each type pass calls
                                        // removeAll exactly once.
                                        removeAll(graph, selected);
                                    } else {
                                        // Here degree and gate hold the node count and minSize. An
                                        // all-degree-2 graph smaller than minSize, or one where
                                        // checkWeights set element 1, falls back to the degree-3
                                        // scan; with no node of degree 3 that scan finds nothing
                                        // and only calls removeAll.
                                        if (degree < gate || hasZero) {
                                            scanTriNodes = true;
                                            continue;
                                        }
                                        boolean single = false;
                                        check:
                                        {
                                            if (!hasSignedWeight) {
                                                // Every node needs both an incoming and an outgoing edge.
                                                int balanced = 1;
                                                NodeIterator all = graph.nodes();
                                                while (true) {
                                                    int state;
                                                    probe:
                                                    {
                                                        if (all.ok()) {
                                                            Node2 node = all.node();
                                                            state = node.inDegree();
                                                            if (guard != null) {
                                                                // The first node lacking an incoming or an outgoing
                                                                // edge ends the probe with state 0, so no ring is
                                                                // recorded; removeAll is called here because the
                                                                // single-ring branch is then skipped.
                                                                if (state == 0 || node.outDegree() == 0) {
                                                                    balanced = 0;
                                                                    removeAll(graph, selected);
                                                                    if (guard != null) {
                                                                        state = balanced;
                                                                        break probe;
                                                                    }
                                                                }
                                                                all.next();
                                                                if (guard != null) {
                                                                    continue;
                                                                }
                                                                state = balanced;
                                                            }
                                                        } else {
                                                            state = balanced;
                                                        }
                                                    }
                                                    if (state != 0) {
                                                        single = true;
                                                    }
                                                    if (guard == null) {
                                                        break;
                                                    }
                                                    break check;
                                                }
                                            }
                                            // Reached only when checkWeights set element 0, in
                                            // which case direction is not checked at all.
                                            single = true;
                                        }
                                        if (single) {
                                            // Every node has degree 2: walk once around from the first node.
                                            removeAll(graph, selected);
                                            NodeList2 path = new NodeList2();
                                            ElementSet boundedEdges = new ElementSet();
                                            // The walk starts at graph.firstNode() over its first
                                            // edge and stops on coming back to start; the ring
                                            // holds the nodes and edges met on the way.
                                            Node2 start = graph.firstNode();
                                            Edge link = start.headCursor().edge();
                                            path.add(start);
                                            boundedEdges.add(link);
                                            Node2 candidate = link.source();
                                            Node2 boundNode2 = start;
                                            ringWalk:
                                            while (true) {
                                                // toWalk tells whether start is link's source, so
                                                // target is always the other end of link.
                                                boolean toWalk = candidate == boundNode2;
                                                Node2 walk = start;
                                                Node2 target = toWalk ? link.target() : link.source();
                                                while (true) {
                                                    if (target != start) {
                                                        path.add(target);
                                                        EdgeIterator adjacent = target.headCursor();
                                                        Edge lazy = adjacent.edge();
                                                        candidate = lazy.opposite(target);
                                                        boundNode2 = walk;
                                                        if (guard == null) {
                                                            break;
                                                        }
                                                        // The onward edge is chosen by node, not by edge: if
                                                        // target's first edge leads back to walk, the node
                                                        // just left, the second edge is taken instead.
                                                        if (candidate == boundNode2) {
                                                            adjacent.next();
                                                            lazy = adjacent.edge();
                                                        }
                                                        boundedEdges.add(lazy);
                                                        Node2 boundCandidate = lazy.opposite(target);
                                                        walk = target;
                                                        target = boundCandidate;
                                                        if (guard != null) {
                                                            continue;
                                                        }
                                                    }
                                                    list.add(new PathSet((byte) 1, path, boundedEdges));
                                                    break ringWalk;
                                                }
                                            }
                                        }
                                    }
                                    // Both branches end here, and cursor is set to this pass's
                                    // dummies for the removal loop below.
                                    cursor = saved.iterator4();
                                    removing = false;
                                    break;
                                }
                                // The temporary neighbours are removed again.
                                while (true) {
                                    // The loop alternates between reading cursor.ok() into hasMore
                                    // and handing that dummy to graph.removeNode, then moves on to
                                    // the next type value once none is left.
                                    if (removing) {
                                        if (hasMore) {
                                            // Every node in saved is passed to graph.removeNode
                                            // before the next type value is processed.
                                            graph.removeNode(cursor.node());
                                            cursor.next();
                                            if (guard == null) {
                                                continue typeLoop;
                                            }
                                            if (guard != null) {
                                                removing = false;
                                                continue;
                                            }
                                        }
                                        if (guard == null) {
                                            break typeBody;
                                        }
                                        continue typeLoop;
                                    }
                                    hasMore = cursor.ok();
                                    removing = true;
                                }
                            }
                        }
                    }
                    break;
                }
            }
            activeMap = map;
            break;
        }
        // The Bucket is cleared once after the last type value, not between values.
        if (activeMap != null) {
            map.clear();
        }
        blocker.flushPending();
        // indices is disposed only here, after every type pass has used it.
        graph.disposeNodeMap(indices);
        return list;
    }

    /**
     * The default minimum node count for a ring, and the minimum node and edge count for the
     * graph.
     */
    private int minSize = 3;
}
