/*
 * Joins neighbouring edge targets around selected port nodes when a matching face allows it. A
 * node is selected when the node map flags it, it has port data, and exactly one of its edges is
 * on one side. collectTriples starts at an anchor edge from the crossing minimizer and walks once
 * around each selected node. It stores a (node, previous target, next target) triple for
 * consecutive matching edges. buildPaths then reads those triples from last to first and creates
 * an edge between the two targets when both sides reach the same face at the wanted level. Only
 * collectTriples fills the triples list and nothing here clears it, so it must run before
 * buildPaths, and a second run appends to the earlier triples.
 */
package app.graph.cluster;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Reader;

import java.util.ArrayList;

class EdgePairCollector {
    /**
     * Boolean flag per node; only nodes that read true are scanned by collectTriples.
     */
    private NodeMap nodeMap;
    /**
     * Triple objects in the order collectTriples found them; buildPaths reads them back to front.
     */
    private ArrayList triples;
    /**
     * Supplies the anchor edges for the walk and the per-edge levels that buildPaths reads, and it
     * stores level 0 for each edge created.
     */
    private CrossingMinimizer crossings;
    /**
     * buildPaths writes true here for every existing edge between a triple's two targets and for
     * every edge it creates.
     */
    private EdgeMap edgeMap;

    public EdgePairCollector(NodeMap nodeMap, CrossingMinimizer crossings, EdgeMap edgeMap) {
        this.nodeMap = nodeMap;
        this.crossings = crossings;
        this.edgeMap = edgeMap;
        this.triples = new ArrayList();
    }

    /**
     * Only appends to the triples list; nodes without port data, without the node-map flag, or
     * with no usable anchor add nothing.
     */
    public void collectTriples(Diagram diagram) {
        Reader ports = diagram.getGraph().getDataProvider(LayoutOptions.PORT_KEY);
        int[] flags = Diagram.flags();
        NodeIterator nodes = diagram.getGraph().nodes();

        while (true) {
            boolean proceed = nodes.hasNext();
            scan:
            while (true) {
                if (proceed) {
                    Node2 node = nodes.current2();
                    if (this.nodeMap.readBoolean(node)) {
                        EdgeIterator iter = node.outEdges((Edge) null);
                        if (ports.read(node) != null) {
                            // sides[0] == 1 means exactly one edge is not reversed and sides[1] ==
                            // 1 means exactly one is; when both hold, the right-hand case wins and
                            // the anchor is the first incoming edge. Example: edges {not reversed,
                            // reversed, reversed} give {1, 2}, so only hasLeft holds and the
                            // anchor is the first outgoing edge.
                            int[] sides = this.countSides(node, diagram);
                            boolean hasLeft = sides[0] == 1;
                            boolean hasRight = sides[1] == 1;
                            Edge incoming = null;
                            if (hasRight) {
                                incoming = this.crossings.getFirstIncoming(node);
                            } else if (hasLeft) {
                                incoming = this.crossings.getFirstOutgoing(node);
                            }

                            // With neither count equal to one, or no anchor edge returned, this
                            // node yields no triples.
                            if (incoming != null) {
                                // move the iterator onto the anchor edge
                                Edge start;
                                // However this loop exits, start ends up as the anchor edge.
                                while (true) {
                                    if (iter.hasNext()) {
                                        start = iter.currentEdge();
                                        if (flags == null) {
                                            break;
                                        }

                                        if (start != incoming) {
                                            iter.rewind();
                                            if (flags != null) {
                                                continue;
                                            }
                                        }
                                    }

                                    start = incoming;
                                    break;
                                }

                                // The walk begins with the anchor's target as the previous target,
                                // so the first triple pairs it with the first matching edge after
                                // the anchor.
                                Node2 prev = start.getTarget();
                                iter.rewind();

                                // walk once around the node and record consecutive matching targets
                                do {
                                    // Getting back to the anchor edge ends the walk for this node.
                                    if (iter.currentEdge() == incoming) {
                                        break;
                                    }

                                    Edge current = iter.currentEdge();
                                    Node2 curr = prev;
                                    proceed = !diagram.isReversed(current);
                                    if (flags == null) {
                                        continue scan;
                                    }

                                    // Non-reversed edges match when exactly one edge is reversed,
                                    // and reversed edges match when exactly one is not; when both
                                    // counts are one, either kind matches. Example: anchor target
                                    // X, then matching edges to Y and Z, give (node, X, Y) and
                                    // (node, Y, Z).
                                    if (proceed && hasRight || diagram.isReversed(current) && hasLeft) {
                                        prev = current.getTarget();
                                        // prev has already moved on here, so when a target lies
                                        // outside the graph its triple is dropped, but the next
                                        // triple still starts from that target.
                                        if (diagram.getGraph().contains(curr) && diagram.getGraph().contains(prev)) {
                                            this.triples.add(new Triple(node, curr, prev));
                                        }
                                    }

                                    iter.rewind();
                                } while (flags != null);
                            }
                        }
                    }

                    nodes.advance();
                    if (flags != null) {
                        break;
                    }
                }

                return;
            }
        }
    }

    /**
     * Index 0 counts the edges of the input leaving the node and index 1 the twins (the input
     * edges entering it). Example: three edges with one leaving give {1, 2}.
     */
    private int[] countSides(Node2 node, Diagram diagram) {
        int[] counts = new int[2];
        int[] flags = Diagram.flags();
        EdgeIterator iterator = node.outEdges((Edge) null);

        while (iterator.hasNext()) {
            if (!diagram.isReversed(iterator.currentEdge())) {
                ++counts[0];
                if (flags == null) {
                    ++counts[1];
                }
            } else {
                ++counts[1];
            }

            iterator.advance();
            if (flags == null) {
                break;
            }
        }

        return counts;
    }

    /**
     * Returns only the edges it created; with an empty triples list the returned set is empty.
     */
    public ElementSet buildPaths(Diagram diagram) {
        ElementSet result = new ElementSet();
        int[] flags = Diagram.flags();
        Graph graph = diagram.getGraph();
        int i = this.triples.size() - 1;

        while (true) {
            int cursor = i;
            scan:
            while (true) {
                if (cursor >= 0) {
                    Triple triple = (Triple) this.triples.get(i);
                    Node2 a = triple.second();
                    Node2 b = triple.third();
                    // When the two targets are already joined, the edge is only marked in edgeMap
                    // and nothing is created.
                    Edge edge = a.findEntry(b);
                    if (edge == null) {
                        Edge left = null;
                        Edge leftPartner = null;
                        int score = 0;
                        // The centre node's counts choose the wanted level: level 2 when exactly
                        // one of its edges is reversed, level 1 otherwise.
                        int[] sides = this.countSides(triple.first(), diagram);
                        boolean preferRight = sides[1] == 1;
                        EdgeIterator entries = a.outEdges((Edge) null);

                        while (entries.hasNext()) {
                            Edge current = entries.currentEdge();
                            cursor = this.crossings.getLevel(current);
                            if (flags == null) {
                                continue scan;
                            }

                            // score counts every matching edge at a, and left keeps the last one;
                            // leftPartner is the reverse of the edge the iterator holds after
                            // removeCurrent, and it is later passed to insertEdge.
                            if (cursor == 2 && preferRight || this.crossings.getLevel(current) == 1 && !preferRight) {
                                left = current;
                                entries.removeCurrent();
                                leftPartner = diagram.getReverse(entries.currentEdge());
                                entries.rewind();
                                ++score;
                            }

                            entries.advance();
                            if (flags == null) {
                                break;
                            }
                        }

                        Edge right = null;
                        EdgeIterator exits = b.outEdges((Edge) null);

                        while (exits.hasNext()) {
                            Edge current = exits.currentEdge();
                            cursor = this.crossings.getLevel(current);
                            if (flags == null) {
                                continue scan;
                            }

                            // The same level test runs at b; right keeps the last match and each
                            // match adds to the same score.
                            if (cursor == 2 && preferRight || this.crossings.getLevel(current) == 1 && !preferRight) {
                                right = current;
                                ++score;
                            }

                            exits.advance();
                            if (flags == null) {
                                break;
                            }
                        }

                        if (right != null && left != null) {
                            PathCandidate rightPath = diagram.getFace(diagram.getReverse(right));
                            PathCandidate leftPath = diagram.getFace(left);
                            // Both ends are found and the score is 2, so there is exactly one
                            // match at each target; left and the reverse of right must also bound
                            // the same face. Example: one level-2 edge at a and one at b on a
                            // shared face give a new edge a to b, while a second match at either
                            // end blocks it.
                            if (score == 2 && leftPath == rightPath) {
                                Edge merged = graph.createEdge(a, b);
                                this.edgeMap.set(merged, true);
                                result.add(merged);
                                // The new edge gets level 0 and its edgeMap mark before it is
                                // inserted into the face between leftPartner and the reverse of
                                // right.
                                this.crossings.setLevel(merged, 0);
                                // insertEdge registers the edge with the embedding: it gives it its twin.
                                diagram.insertEdge(leftPath, merged, leftPartner, diagram.getReverse(right));
                            }
                        }

                        if (flags == null) {
                            this.edgeMap.set(edge, true);
                        }
                    } else {
                        this.edgeMap.set(edge, true);
                    }

                    --i;
                    if (flags != null) {
                        break;
                    }
                }

                return result;
            }
        }
    }

    /**
     * Holds a centre node and two of its edge targets that were found one after the other around
     * it; the fields are not changed after construction.
     */
    static class Triple {
        private Node2 first;
        private Node2 second;
        private Node2 third;

        Triple(Node2 a, Node2 b, Node2 c) {
            this.first = a;
            this.second = b;
            this.third = c;
        }

        public Node2 first() {
            return this.first;
        }

        public Node2 second() {
            return this.second;
        }

        public Node2 third() {
            return this.third;
        }
    }
}
