/*
 * Finds chains of nodes in a graph. It first removes, through a NodeGroup, nodes of degree above
 * two and nodes flagged by the ignore reader. It then cuts edges between nodes of different type,
 * and cuts one edge of each degree-2 node whose two edges disagree on the directedness value. Next
 * it computes components once per node type value, and in each component of at least minSize nodes
 * it walks from one degree-1 end to the other, so each walk becomes a PathSet of kind 0 holding
 * the visited nodes and crossed edges. Afterwards the NodeGroup is flushed, removeAll is run with
 * the edge set that checkWeights filled, and collectUnseen is called at both ends of every chain.
 */
package app.graph2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Extends GraphWalker by supplying collectValues; minSize is the only state kept between calls.
 */
class FusedRingFinder
    extends GraphWalker {
    public int getMinSize() {
        return minSize;
    }

    /**
     * No range check is made; with a value of 1 or less the component size test never rejects a
     * non-empty component, and only the two-end search filters.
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
        // A graph with fewer nodes than minSize cannot contain a component of minSize nodes, so an
        // empty list is returned before any group or map is built.
        if (graph.nodeCount() < minSize) {
            return list;
        }
        Reader ignores = graph.getReader(Substructures.IGNORE_NODE_DPKEY);
        NodeList2 hides = new NodeList2();
        NodeIterator all = graph.nodes();
        while (all.ok()) {
            Node2 node = all.node();
            // A missing ignore reader flags no node, so then only the degree test selects nodes.
            if (node.degree() > 2 || (ignores != null && ignores.readBoolean(node))) {
                hides.add(node);
            }
            all.next();
            if (guard == null) {
                break;
            }
        }
        NodeGroup maker = new NodeGroup(graph);
        // The later degree tests rely on these nodes being gone, so the components scanned contain
        // no node that had degree above two.
        maker.removeNodeList(hides);
        Reader typer = graph.getReader(Substructures.NODE_TYPE_DPKEY);
        // Without a node type reader no edge is cut by type; differsOn would return false for
        // every edge anyway.
        if (typer != null) {
            EdgeIterator other = graph.edges();
            do {
                if (!other.ok()) {
                    break;
                }
                Edge e = other.edge();
                // Edges whose endpoints carry different type values are deleted through the
                // NodeGroup, so the chain walk does not cross between types.
                if (differsOn(e, typer)) {
                    maker.deleteEdge(e);
                }
                other.next();
            } while (guard != null);
        }
        Reader flags = graph.getReader(Substructures.EDGE_DIRECTEDNESS_DPKEY);
        ElementSet selected = new ElementSet();
        // checkWeights fills selected and returns flags; only element 0 is read here, and selected
        // is handed to removeAll after the scan.
        boolean[] checks = checkWeights(graph, flags, selected);
        boolean hasSignedWeight = checks[0];
        // This pass runs only when checkWeights reports no signed weight, and it compares the two
        // edges of every degree-2 node.
        if (!hasSignedWeight) {
            NodeIterator nodes = graph.nodes();
            do {
                if (!nodes.ok()) {
                    break;
                }
                Node2 node = nodes.node();
                if (node.degree() == 2) {
                    EdgeIterator edges = node.headCursor();
                    // weight is true for any directedness value other than 0.0, negative values
                    // included.
                    boolean weight = flags.readDouble(edges.edge()) != 0.0;
                    edges.next();
                    Edge rest = edges.edge();
                    // A degree-2 node whose edges differ in weight, or whose weighted edges do not pass through it
                    // in one direction, cuts the chain here.
                    if (weight != (flags.readDouble(rest) != 0.0)
                        || (weight && (node.outDegree() != 1 || node.inDegree() != 1))) {
                        // Only the second edge from headCursor is deleted, so the node keeps its
                        // first edge and is left as a possible chain end. Example: first edge 0.0
                        // and second 1.0 differ, so the second goes; two 1.0 edges on a node with
                        // in-degree 2 and out-degree 0 also lose the second.
                        maker.deleteEdge(rest);
                    }
                }
                nodes.next();
            } while (guard != null);
        }
        // A Bucket is built only when collectDistinct yields two or more type values; with one
        // value, removeUnmatched is never called.
        List types = collectDistinct(graph);
        Bucket map = null;
        if (types.size() > 1) {
            map = new Bucket(graph, typer);
        }
        Iterator iterator = types.iterator();
        Bucket activeMap;
        typeLoop:
        while (true) {
            typeBody:
            {
                if (iterator.hasNext()) {
                    Object element = iterator.next();
                    activeMap = map;
                    if (guard != null) {
                        if (activeMap != null) {
                            map.removeUnmatched(element);
                        }
                        // The partition is recomputed for each type value after removeUnmatched,
                        // so each pass sees the graph as the Bucket leaves it for that value.
                        NodeList2[] parts = Connectivity.partition(graph);
                        int index = 0;
                        while (true) {
                            // position and limit are reused as the operands of each comparison
                            // below: first index against parts.length, then part size against
                            // minSize, node degree against 1, and node degree against 2.
                            int position = index;
                            int limit = parts.length;
                            partLoop:
                            while (true) {
                                if (position < limit) {
                                    NodeList2 part = parts[index];
                                    position = part.size();
                                    limit = minSize;
                                    if (guard == null) {
                                        continue;
                                    }
                                    if (position >= limit) {
                                        // A chain has two end nodes of degree 1.
                                        Node2 terminal = null;
                                        // The search stops at the second degree-1 node; a
                                        // component with fewer than two, such as a cycle of
                                        // degree-2 nodes, yields no chain.
                                        Node2 terminal2 = null;
                                        NodeIterator traveller = part.iterator4();
                                        while (traveller.ok()) {
                                            Node2 step = traveller.node();
                                            position = step.degree();
                                            limit = 1;
                                            if (guard == null) {
                                                continue partLoop;
                                            }
                                            if (position == limit) {
                                                if (terminal != null) {
                                                    terminal2 = step;
                                                    break;
                                                }
                                                terminal = step;
                                                if (guard == null) {
                                                    terminal2 = step;
                                                    break;
                                                }
                                            }
                                            traveller.next();
                                        }
                                        // Example: for a component a-b-c with a and c of degree 1,
                                        // if a is met first then terminal is a, terminal2 is c,
                                        // and the walk starts at a.
                                        if (terminal != null && terminal2 != null) {
                                            NodeList2 path = new NodeList2();
                                            ElementSet boundedEdges = new ElementSet();
                                            path.add(terminal);
                                            Node2 previous = terminal;
                                            // The walk starts over the first edge of terminal, and
                                            // since terminal has degree 1 that is its only edge.
                                            Edge link = terminal.headCursor().edge();
                                            chain:
                                            while (true) {
                                                // Each pass of the chain loop takes link as the edge
                                                // to cross; link becomes null when the node just
                                                // reached has a degree other than 2, which ends the
                                                // walk and records the PathSet.
                                                Edge current = link;
                                                step:
                                                while (true) {
                                                    if (current != null) {
                                                        // The crossed edge and the node beyond it are
                                                        // appended together, so path always holds one node
                                                        // more than boundedEdges.
                                                        boundedEdges.add(link);
                                                        Node2 node = link.opposite(previous);
                                                        path.add(node);
                                                        previous = node;
                                                        position = node.degree();
                                                        limit = 2;
                                                        if (guard == null) {
                                                            continue partLoop;
                                                        }
                                                        pick:
                                                        {
                                                            if (position == limit) {
                                                                // Continue over the other edge of the degree-2 node.
                                                                EdgeIterator neighbours = node.headCursor();
                                                                while (true) {
                                                                    advance:
                                                                    {
                                                                        if (neighbours.ok()) {
                                                                            Edge distractor = neighbours.edge();
                                                                            current = link;
                                                                            if (guard == null) {
                                                                                continue step;
                                                                            }
                                                                            // The other edge is found by identity against the
                                                                            // edge just crossed; once it is found, control
                                                                            // leaves through break pick, so link = null is
                                                                            // skipped and the walk goes on.
                                                                            if (current != distractor) {
                                                                                link = distractor;
                                                                                if (guard != null) {
                                                                                    break advance;
                                                                                }
                                                                            }
                                                                            neighbours.next();
                                                                            if (guard != null) {
                                                                                continue;
                                                                            }
                                                                        }
                                                                    }
                                                                    if (guard == null) {
                                                                        break;
                                                                    }
                                                                    break pick;
                                                                }
                                                            }
                                                            // Reached when the new node's degree is not 2, which
                                                            // in these components is the far degree-1 end.
                                                            link = null;
                                                        }
                                                        if (guard != null) {
                                                            break;
                                                        }
                                                    }
                                                    // Chains are recorded with kind 0, while RingFinder
                                                    // records rings with kind 1.
                                                    list.add(new PathSet((byte) 0, path, boundedEdges));
                                                    break chain;
                                                }
                                            }
                                        }
                                    }
                                    index++;
                                    if (guard != null) {
                                        break;
                                    }
                                }
                                if (guard == null) {
                                    break typeBody;
                                }
                                continue typeLoop;
                            }
                        }
                    }
                    break;
                }
            }
            activeMap = map;
            break;
        }
        // The Bucket is cleared only if one was built, and the NodeGroup is flushed before
        // removeAll and collectUnseen run.
        if (activeMap != null) {
            map.clear();
        }
        maker.flushPending();
        removeAll(graph, selected);
        for (Object o : list) {
            PathSet chain = (PathSet) o;
            // A fresh HashSet of the chain's boundary edges is shared by the two collectUnseen
            // calls, one from each end of the path.
            HashSet boundaries = new HashSet<>(chain.getBoundaryEdges());
            collectUnseen(chain.getNodes().first(), chain, boundaries);
            collectUnseen(chain.getNodes().last(), chain, boundaries);
            if (guard == null) {
                break;
            }
        }
        return list;
    }

    /**
     * Returns true when the endpoint type values differ, with null treated as a value of its own:
     * null and null match, null and A differ, and A and A match through equals.
     */
    private static boolean differsOn(Edge e, Reader typer) {
        if ((null == typer)) {
            return false;
        }
        Object x = typer.read(e.source());
        Object y = typer.read(e.target());
        return null == x && null != y || null != x && !x.equals(y);
    }

    /**
     * The default minimum node count, used both for the whole graph and for each component.
     */
    private int minSize = 3;
}
