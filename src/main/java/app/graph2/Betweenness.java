/*
 * Computes betweenness centrality scores for the nodes, the edges, or both of a graph, using
 * Brandes's scheme. For each node taken as source, a first pass finds shortest paths and counts
 * them, and a second pass walks the reached nodes in reverse and pushes dependency values back to
 * their predecessors. Unweighted variants search breadth-first with a CircularBuffer. Weighted
 * variants run Dijkstra's method over an IndexedPriorityQueue2, share relax, updateDistance,
 * weightOf and checkFinite, and treat distances within EPSILON as equal. When directed is false,
 * incoming edges are walked too. Scores are added to the caller's maps and never reset.
 */
package app.graph2;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of algorithms to compute the betweenness centrality for weighted and unweighted graphs.
 */
final class Betweenness {


    /**
     * Private constructor: every entry point is static, so there are no instances to create.
     */
    private Betweenness(){
    }



    /**
     * Implementation of the betweenness centrality algorithm for unweighted graphs.
     *
     * @param graph the input graph
     * @param centrality node map to store the centrality index in
     * @param directed set to true to compute centrality for directed graphs
     */
    static final void unweightedCentrality(Graph graph, NodeMap centrality, boolean directed) {
        // With no edges, no node lies between two others, so the method returns before allocating
        // anything and the caller's map keeps its prior values.
        if (graph.edgeCount() == 0)
            return;

        int n = graph.nodeCount();
        // Per-source working state, refilled for every source. sigma counts shortest paths from
        // the source, dist holds breadth-first depth with -1 meaning not yet reached, pred lists
        // the neighbours one step closer to the source, and delta holds the source's dependency on
        // each node.
        NodeMap sigma = Factory.nodeDoubles(new double[n]);
        NodeMap dist = Factory.nodeInts(new int[n]);
        NodeMap pred = Factory.nodeObjects(new ArrayList[n]);
        NodeMap delta = Factory.nodeDoubles(new double[n]);
        // Nodes in the order they leave the queue, which is by nondecreasing depth; the
        // accumulation reads it back to front.
        ArrayList order;
        Edge edge;
        Node2 source, current, next;

        NodeIterator it, preds;

        // One full search and accumulation per source. The loop header has no update part, so
        // advance must stay the last statement of the body.
        for (it = graph.nodeIterator(); it.hasNext(); ) {
            source = it.current2();
            order = new ArrayList();

            // Resets every node for this source. Only the source starts with one path and depth 0;
            // all others start unreached with no paths.
            for (preds = graph.nodeIterator(); preds.hasNext(); ) {
                current = preds.current2();

                // A fresh list per node and source, so predecessors found from an earlier source
                // never carry over.
                pred.set(current, new ArrayList());
                delta.set(current, 0.0);

                if (current == source) {
                    sigma.set(current, 1.0);
                    dist.set(current, 0);
                } else {
                    sigma.set(current, 0.0);
                    dist.set(current, -1);
                }

                preds.advance();
            }

            // Each node is offered at most once per source, because the offer only happens while
            // dist is below zero and dist is set right after. At most n entries therefore pass
            // through q.
            CircularBuffer q = new CircularBuffer(n);
            q.offerLast(source);

            while (!q.isEmpty()) {
                current = (Node2) q.poll();
                // Dequeue order is by nondecreasing depth, which the reverse walk below relies on.
                order.add(current);
                for (edge = current.getHead(); edge != null; edge = edge.nextPrimary()) {
                    next = edge.getTarget();
                    // First time next is reached: its depth is fixed here at one more than
                    // current's and never changes again for this source.
                    if (dist.readInt(next) < 0) {
                        q.offerLast(next);
                        dist.set(next, dist.readInt(current) + 1);
                    }

                    // This also runs for a node found a moment ago, so it gets its first
                    // predecessor at once. A later edge from another node at current's depth adds
                    // further shortest paths, while edges to nodes at equal or smaller depth are
                    // ignored.
                    if (dist.readInt(next) == dist.readInt(current) + 1) {
                        // A sum above Double.MAX_VALUE means it rounded to infinity, so the path
                        // count is rejected instead of stored.
                        if (sigma.readDouble(next) + sigma.readDouble(current) > Double.MAX_VALUE) {
                            throw new ArithmeticException("Number of Paths between " + source + " and " + next + " overflows double");
                        }

                        // Paths to next grow by all paths to current. In a diamond s->a, s->b,
                        // a->t, b->t, sigma(t) gets 1 from a and 1 from b, ending at 2.
                        sigma.set(next, sigma.readDouble(next) + sigma.readDouble(current));
                        ArrayList preceding = (ArrayList) (pred.read(next));
                        preceding.add(current);
                        pred.set(next, preceding);
                    }
                }

                // In the undirected case, incoming edges are walked as well, with the edge's
                // source as the neighbour, so each edge can be used in either direction. The body
                // repeats the outgoing loop.
                if (!directed)
                    for (edge = current.getSecondHead(); edge != null; edge = edge.nextSecondary()) {
                        next = edge.getSource();
                        if (dist.readInt(next) < 0) {
                            q.offerLast(next);
                            dist.set(next, dist.readInt(current) + 1);
                        }

                        if (dist.readInt(next) == dist.readInt(current) + 1) {
                            if (sigma.readDouble(next) + sigma.readDouble(current) > Double.MAX_VALUE) {
                                throw new ArithmeticException("Number of Paths between " + source + " and " + next + " overflows double");
                            }

                            sigma.set(next, sigma.readDouble(next) + sigma.readDouble(current));
                            ArrayList preceding = (ArrayList) (pred.read(next));
                            preceding.add(current);
                            pred.set(next, preceding);
                        }
                    }
            }

            // acumulate dependencies
            while (!order.isEmpty()) {
                // Taking nodes from the end of order visits them by nonincreasing depth. Every
                // successor of current has therefore already added its share to delta(current)
                // before current passes its own value on.
                current = (Node2) order.remove(order.size() - 1);
                ArrayList precedings = (ArrayList) (pred.read(current));
                // Each predecessor v gains sigma(v)/sigma(current) * (1 + delta(current)). In the
                // diamond, t has delta 0 and sigma 2, so a and b each gain 1/2 * 1 = 0.5; then a
                // passes 1/1 * 1.5 = 1.5 to s. sigma(current) is at least 1 here, because only
                // reached nodes enter order.
                for (int i = precedings.size(); i != 0; --i) {
                    next = (Node2) precedings.get(i - 1);
                    double value = delta.readDouble(next) + (sigma.readDouble(next) * (1 + delta.readDouble(current))) / sigma.readDouble(current);
                    // An overflowed dependency is reported instead of stored.
                    if (value == Double.POSITIVE_INFINITY) {
                        throw new ArithmeticException("Centrality index of " + next + " too high");
                    }
                    delta.set(next, value);
                }

                // The source earns nothing from its own pass; every other node adds its
                // dependency, for example 0.5 each for a and b in the diamond. In the undirected
                // case each pair is reached from both ends, and no halving is done here.
                if (current != source) {
                    double newVal = centrality.readDouble(current) + delta.readDouble(current);
                    if (newVal == Double.POSITIVE_INFINITY) {
                        throw new ArithmeticException("Centrality index of " + current + " too high");
                    }
                    centrality.set(current, newVal);
                }
            }
            it.advance();
        }

        // Once every source is done, the four working maps are handed back to the graph.
        graph.disposeNodeMap(sigma);
        graph.disposeNodeMap(delta);
        graph.disposeNodeMap(pred);
        graph.disposeNodeMap(dist);
    }


    /**
     * Implementation of the betweenness centrality algorithm for weighted graphs.
     *
     * @param graph the input graph
     * @param centrality node map to store the centrality index in
     * @param weights the weights of the edges
     * @param directed set to true to compute centrality for directed graphs
     */
    static final void weightedCentrality(Graph graph,
                                         NodeMap centrality,
                                         Reader weights,
                                         boolean directed) {
        // Same early return as the unweighted variant: without edges the centrality map is left as
        // it was.
        if (graph.edgeCount() == 0)
            return;

        
        NodeIterator it, preds;
        int size;
        Node2 p, node, source;
        List preList;
        double curDist, minPath, info;

        int n = graph.nodeCount();
        // sigma and delta play the same roles as in the unweighted pass. dist holds the tentative
        // and then final distance, with Double.MAX_VALUE meaning unreached. pops marks settled
        // nodes, and the source, so that later edges into them are skipped.
        NodeMap sigma = Factory.nodeDoubles(new double[n]);
        NodeMap pred = Factory.nodeObjects(new ArrayList[n]);
        NodeMap delta = Factory.nodeDoubles(new double[n]);
        NodeMap dist = Factory.nodeDoubles(new double[n]);
        NodeMap pops = Factory.nodeBooleans(new boolean[n]);
        ArrayList order;
        Edge edge;

        // One queue serves every source; it is cleared before each pass.
        IndexedPriorityQueue2 heap = new IndexedPriorityQueue2(graph);

        for (it = graph.nodeIterator(); it.hasNext(); ) {
            source = it.current2();
            order = new ArrayList();

            // Resets all nodes to unreached, unsettled, with no paths and an empty predecessor
            // list.
            for (preds = graph.nodeIterator(); preds.hasNext(); ) {
                p = preds.current2();

                pred.set(p, new ArrayList());
                delta.set(p, 0.0);
                sigma.set(p, 0.0);
                dist.set(p, Double.MAX_VALUE);
                pops.set(p, false);

                preds.advance();
            }

            // The source never enters the heap. It is settled up front with distance 0 and one
            // path.
            dist.set(source, 0.0);
            sigma.set(source, 1.0);
            pops.set(source, true);

            heap.clear();

            // Seeds the heap from the source's outgoing edges, with the source node itself as the
            // predecessor. Two parallel edges of equal weight each add the source once, so the
            // target later sums sigma(source) twice and gets 2 paths.
            for (edge = source.getHead(); edge != null; edge = edge.nextPrimary()) {
                p = edge.getTarget();
                // weightOf lifts tiny weights to 1, and checkFinite then rejects a weight that is
                // positive infinity or NaN.
                info = weightOf(weights, edge);
                checkFinite(info, p);

                preList = (List) pred.read(p);
                relax(dist, heap, preList, p, info, source, EPSILON);
            }

            if (!directed) {
                for (edge = source.getSecondHead(); edge != null; edge = edge.nextSecondary()) {
                    p = edge.getSource();
                    info = weightOf(weights, edge);

                    checkFinite(info, p);

                    preList = (List) pred.read(p);
                    relax(dist, heap, preList, p, info, source, EPSILON);
                }
            }

            // The source is put first in order by hand, since the heap never holds it; it is read
            // last in the accumulation and has an empty predecessor list.
            order.add(source);

            while (!heap.isEmpty()) {
                // The accumulation relies on poll returning the smallest distance first, so that
                // each node is settled after all of its predecessors.
                p = heap.poll();
                double prinfo = dist.readDouble(p);
                order.add(p);

                pops.set(p, true);
                preList = (List) pred.read(p);

                // sigma is summed only now, when p is settled, because its predecessor list could
                // still be reset or grown until then. Each entry is a node polled earlier, or the
                // source, so its own sigma is already final.
                size = preList.size();
                while (size != 0) {
                    sigma.set(p, sigma.readDouble(p) + sigma.readDouble(preList.get(--size)));
                }

                // A path count that overflowed to infinity is rejected here.
                checkFinite(sigma.readDouble(p), p);

                for (edge = p.getHead(); edge != null; edge = edge.nextPrimary()) {
                    node = edge.getTarget();

                    // A settled node keeps its distance and predecessors, so an edge leading back
                    // to it from p adds nothing.
                    if (pops.readBoolean(node))
                        continue;

                    curDist = dist.readDouble(node);

                    // prinfo is p's final distance. An overflow is reported against p, not against
                    // the target node.
                    minPath = prinfo + weightOf(weights, edge);
                    checkFinite(minPath, p);

                    // Within EPSILON counts as a tie. With curDist 5.0, a minPath of 5.00003 adds
                    // p as another predecessor and keeps 5.0; 4.9 lowers the distance, moves node
                    // in the heap and leaves p as the only predecessor; 6.0 changes nothing.
                    if (Math.abs(minPath - curDist) < EPSILON) {
                        preList = (List) pred.read(node);
                        preList.add(p);
                    } else if (minPath < curDist) {
                        dist.set(node, minPath);
                        updateDistance(heap, node, minPath);

                        preList = (List) pred.read(node);
                        preList.clear();
                        preList.add(p);
                    }
                }

                // In the undirected case, incoming edges are relaxed too, with the edge's source
                // as the neighbour.
                if (!directed) {
                    for (edge = p.getSecondHead(); edge != null; edge = edge.nextSecondary()) {
                        node = edge.getSource();

                        if (pops.readBoolean(node))
                            continue;

                        curDist = dist.readDouble(node);

                        minPath = prinfo + weightOf(weights, edge);
                        checkFinite(minPath, p);

                        if (Math.abs(minPath - curDist) < EPSILON) {
                            preList = (List) pred.read(node);
                            preList.add(p);
                        } else if (minPath < curDist) {
                            dist.set(node, minPath);
                            updateDistance(heap, node, minPath);

                            preList = (List) pred.read(node);
                            preList.clear();
                            preList.add(p);
                        }
                    }
                }
            }

            // Reverse settlement order, so each node's delta is complete before it is pushed to
            // its predecessors.
            while (!order.isEmpty()) {
                node = (Node2) order.remove(order.size() - 1);
                preList = (List) pred.read(node);

                size = preList.size();
                while (size != 0) {
                    Node2 pl = (Node2) preList.get(--size);
                    // Same recurrence as the unweighted pass. With sigma(node) 2 and delta(node)
                    // 0, each predecessor with one path gains 1/2 * 1 = 0.5. Every node in order
                    // was settled with at least one predecessor, so sigma(node) is not zero.
                    info = delta.readDouble(pl) + sigma.readDouble(pl) * (1 + delta.readDouble(node)) / sigma.readDouble(node);
                    checkFinite(info, pl);
                    delta.set(pl, info);
                }

                // The source earns no score from its own pass; checkFinite guards the running
                // total against overflow.
                if (node != source) {
                    info = centrality.readDouble(node) + delta.readDouble(node);
                    checkFinite(info, node);
                    centrality.set(node, info);
                }
            }
            it.advance();
        }
    }


    /**
     * Implementation of the betweenness centrality algorithm for unweighted graphs which computes edge centrality.
     *
     * @param graph the input graph
     * @param edgeCentrality edge map to store the centrality index in
     * @param directed set to true to compute centrality for directed graphs
     */
    static final void unweightedEdgeCentrality(Graph graph, EdgeMap edgeCentrality, boolean directed) {
        // Without edges there is nothing to score, so edgeCentrality is left as it was.
        if (graph.edgeCount() == 0)
            return;

        int n = graph.nodeCount();

        NodeMap sigma = Factory.nodeDoubles(new double[n]);
        NodeMap dist = Factory.nodeInts(new int[n]);
        NodeMap pred = Factory.nodeObjects(new ArrayList[n]);
        // Each edge's share from the current source only, zeroed again for every source.
        // Predecessor lists hold edges here, so parallel edges are scored separately.
        EdgeMap edgeDelta = Factory.edgeDoubles(new double[graph.edgeCount()]);
        NodeMap delta = Factory.nodeDoubles(new double[n]);
        ArrayList order;
        Edge edge, pedge;
        Node2 source, current, next;

        NodeIterator it, preds;
        EdgeIterator eIt;

        for (it = graph.nodeIterator(); it.hasNext(); ) {
            source = it.current2();
            order = new ArrayList();

            // Clears the per-source edge shares before the search.
            for (eIt = graph.edgeIterator(); eIt.hasNext(); ) {
                edgeDelta.set(eIt.currentEdge(), 0.0);
                eIt.advance();
            }

            for (preds = graph.nodeIterator(); preds.hasNext(); ) {
                current = preds.current2();

                pred.set(current, new ArrayList());
                delta.set(current, 0.0);

                if (current == source) {
                    sigma.set(current, 1.0);
                    dist.set(current, 0);
                } else {
                    sigma.set(current, 0.0);
                    dist.set(current, -1);
                }

                preds.advance();
            }

            CircularBuffer q = new CircularBuffer(n);
            q.offerLast(source);

            while (!q.isEmpty()) {
                current = (Node2) q.poll();
                order.add(current);

                for (edge = current.getHead(); edge != null; edge = edge.nextPrimary()) {
                    next = edge.getTarget();
                    if (dist.readInt(next) < 0) {
                        q.offerLast(next);
                        dist.set(next, dist.readInt(current) + 1);
                    }

                    if (dist.readInt(next) == dist.readInt(current) + 1) {
                        if (sigma.readDouble(next) + sigma.readDouble(current) > Double.MAX_VALUE) {
                            throw new ArithmeticException("Number of Paths between " + source + " and " + next + " overflows double");
                        }

                        sigma.set(next, sigma.readDouble(next) + sigma.readDouble(current));
                        ArrayList preceding = (ArrayList) (pred.read(next));
                        // The edge is stored instead of the node, so the accumulation can credit
                        // that exact edge and reach the node through getOpposite.
                        preceding.add(edge);
                        pred.set(next, preceding);
                    }
                }

                if (!directed)
                    for (edge = current.getSecondHead(); edge != null; edge = edge.nextSecondary()) {
                        next = edge.getSource();
                        if (dist.readInt(next) < 0) {
                            q.offerLast(next);
                            dist.set(next, dist.readInt(current) + 1);
                        }

                        if (dist.readInt(next) == dist.readInt(current) + 1) {
                            if (sigma.readDouble(next) + sigma.readDouble(current) > Double.MAX_VALUE) {
                                throw new ArithmeticException("Number of Paths between " + source + " and " + next + " overflows double");
                            }

                            sigma.set(next, sigma.readDouble(next) + sigma.readDouble(current));
                            ArrayList preceding = (ArrayList) (pred.read(next));
                            preceding.add(edge);
                            pred.set(next, preceding);
                        }
                    }
            }

            // acumulate dependencies
            while (!order.isEmpty()) {
                // Reverse dequeue order: a node's delta already holds all of its successors'
                // shares when it is read here.
                current = (Node2) order.remove(order.size() - 1);
                ArrayList precedings = (ArrayList) (pred.read(current));
                for (int i = precedings.size() - 1; i >= 0; --i) {
                    pedge = (Edge) precedings.get(i);
                    // getOpposite gives the endpoint closer to the source, whichever direction the
                    // edge was walked in.
                    next = pedge.getOpposite(current);
                    // Node dependency, which carries the shares of paths running further through
                    // next.
                    delta.set(next, delta.readDouble(next) + sigma.readDouble(next) / sigma.readDouble(current) * (delta.readDouble(current) + 1.0));
                    // The edge's share equals what passed to next. In a diamond s->a, s->b, a->t,
                    // b->t seen from s, edges a->t and b->t each get 1/2 * (0 + 1) = 0.5, and s->a
                    // gets 1/1 * (0.5 + 1) = 1.5.
                    edgeDelta.set(pedge, sigma.readDouble(next) / sigma.readDouble(current) * (delta.readDouble(current) + 1.0));

                    // Unlike node scores, edge shares are added for every source, including edges
                    // that touch the source.
                    edgeCentrality.set(pedge, edgeCentrality.getDouble(pedge) + edgeDelta.getDouble(pedge));
                }
            }
            it.advance();
        }
    }


    /**
     * Implementation of the betweenness centrality algorithm for weighted graphs which computes edge centrality.
     *
     * @param graph the input graph
     * @param edgeCentrality edge map to store centrality index in
     * @param weights the weights of the edges
     * @param directed set to true to compute centrality for directed graphs
     */
    static final void weightedEdgeCentrality(Graph graph,
                                             EdgeMap edgeCentrality,
                                             Reader weights, boolean directed) {
        // Without edges there is nothing to score, so edgeCentrality is left as it was.
        if (graph.edgeCount() == 0)
            return;

        int n = graph.nodeCount();
        // Ties here fall within EPSILON, as in weightedCentrality.
        double ep = EPSILON;

        // sig counts paths. distp holds the tentative distance used while relaxing, and dist the
        // final distance written when a node is polled. fin marks settled nodes. delt is the
        // per-source dependency that feeds the edge scores, and edgde holds each edge's share for
        // this source.
        NodeMap sig = Factory.nodeDoubles(new double[n]);
        NodeMap dist = Factory.nodeDoubles(new double[n]);
        NodeMap pred = Factory.nodeObjects(new ArrayList[n]);
        NodeMap del = Factory.nodeDoubles(new double[n]);
        NodeMap distp = Factory.nodeDoubles(new double[n]);
        NodeMap fin = Factory.nodeBooleans(new boolean[n]);
        NodeMap delt = Factory.nodeDoubles(new double[n]);
        EdgeMap edgde = Factory.edgeDoubles(new double[graph.edgeCount()]);

        NodeIterator it, preds;
        EdgeIterator eIt;
        Node2 p, node, source;
        List preList;

        double valu, curDist, info;
        ArrayList order;
        Edge edge;

        // One queue serves every source; it is cleared before each pass.
        IndexedPriorityQueue2 srt = new IndexedPriorityQueue2(graph);

        for (it = graph.nodeIterator(); it.hasNext(); ) {
            source = it.current2();
            order = new ArrayList();

            // Clears the per-source edge shares.
            for (eIt = graph.edgeIterator(); eIt.hasNext(); ) {
                edgde.set(eIt.currentEdge(), 0.0);
                eIt.advance();
            }

            for (preds = graph.nodeIterator(); preds.hasNext(); ) {
                p = preds.current2();

                pred.set(p, new ArrayList());
                del.set(p, 0.0);
                delt.set(p, 0.0);

                // The source starts settled with distance 0 and one path; every other node starts
                // unreached and unsettled.
                if (p == source) {
                    sig.set(p, 1.0);
                    dist.set(p, 0.0);
                    fin.set(p, true);
                } else {
                    fin.set(p, false);
                    sig.set(p, 0.0);
                    dist.set(p, Double.MAX_VALUE);
                    distp.set(p, Double.MAX_VALUE);
                }

                preds.advance();
            }

            srt.clear();

            for (edge = source.getHead(); edge != null; edge = edge.nextPrimary()) {
                p = edge.getTarget();
                // A raw weight of positive infinity is rejected before weightOf applies its floor.
                info = weights.readDouble(edge);
                if (info == Double.POSITIVE_INFINITY) {
                    throw new ArithmeticException("Edge weight between " + source + " and " + p + " overflows double");
                }

                info = weightOf(weights, edge);
                preList = (List) pred.read(p);
                // Relaxes against the tentative distances, storing the edge itself as the
                // predecessor.
                relax(distp, srt, preList, p, info, edge, ep);
                pred.set(p, preList);
            }

            if (!directed) {
                for (edge = source.getSecondHead(); edge != null; edge = edge.nextSecondary()) {
                    p = edge.getSource();

                    info = weightOf(weights, edge);
                    preList = (List) pred.read(p);
                    relax(distp, srt, preList, p, info, edge, ep);
                    pred.set(p, preList);
                }
            }

            // The source is never in the queue, so it is placed first in order by hand.
            order.add(source);

            while (!srt.isEmpty()) {
                // Nodes come out by smallest tentative distance, and only then is that distance
                // copied into dist as final, so relaxation from p builds on a settled value.
                p = srt.poll();
                order.add(p);
                dist.set(p, distp.readDouble(p));

                fin.set(p, true);
                preList = (ArrayList) (pred.read(p));

                // the predecessor lists hold edges, so sum up sigma of the opposite nodes
                for (int i = preList.size() - 1; i >= 0; --i) {
                    sig.set(p, sig.readDouble(p) + sig.readDouble(((Edge) preList.get(i)).getOpposite(p)));
                }

                // A path count that overflowed to infinity is rejected.
                if (sig.readDouble(p) == Double.POSITIVE_INFINITY) {
                    throw new ArithmeticException("Number of Paths between " + source + " and " + p + " overflows double");
                }

                for (edge = p.getHead(); edge != null; edge = edge.nextPrimary()) {
                    node = edge.getTarget();
                    // A settled node keeps its distance and predecessor edges.
                    if (fin.readBoolean(node))
                        continue;

                    // Candidate distance through p. The target's tentative value is read before
                    // the overflow check, which reports against p.
                    valu = dist.readDouble(p) + weightOf(weights, edge);
                    curDist = distp.readDouble(node);
                    if (valu == Double.POSITIVE_INFINITY) {
                        throw new ArithmeticException("Distance between " + source + " and " + p + " overflows double");
                    }

                    // Within ep counts as a tie. With curDist 5.0, a candidate of 5.00003 adds the
                    // edge as another predecessor; 4.9 lowers distp, moves node in the queue and
                    // leaves only this edge; 6.0 changes nothing.
                    if (Math.abs(valu - curDist) < ep) {
                        preList = (ArrayList) (pred.read(node));
                        preList.add(edge);
                        pred.set(node, preList);
                    } else if (valu < curDist) {
                        distp.set(node, valu);
                        updateDistance(srt, node, distp.readDouble(node));

                        preList = (ArrayList) (pred.read(node));
                        preList.clear();
                        preList.add(edge);
                        pred.set(node, preList);
                    }
                }

                // In the undirected case, incoming edges are relaxed too, with the edge's source
                // as the neighbour.
                if (!directed) {
                    for (edge = p.getSecondHead(); edge != null; edge = edge.nextSecondary()) {
                        node = edge.getSource();
                        if (fin.readBoolean(node))
                            continue;

                        valu = dist.readDouble(p) + weightOf(weights, edge);
                        curDist = distp.readDouble(node);
                        if (valu == Double.POSITIVE_INFINITY) {
                            throw new ArithmeticException("Distance between " + source + " and " + p + " overflows double");
                        }

                        if (Math.abs(valu - curDist) < ep) {
                            preList = (ArrayList) (pred.read(node));
                            preList.add(edge);
                            pred.set(node, preList);
                        } else if (valu < curDist) {
                            distp.set(node, valu);
                            updateDistance(srt, node, distp.readDouble(node));

                            preList = (ArrayList) (pred.read(node));
                            preList.clear();
                            preList.add(edge);
                            pred.set(node, preList);
                        }
                    }
                }
            }

            // acumulate dependencies
            while (!order.isEmpty()) {
                // Reverse settlement order, so delt(node) is complete before it is passed on.
                node = (Node2) order.remove(order.size() - 1);
                preList = (ArrayList) (pred.read(node));

                for (int i = preList.size() - 1; i >= 0; --i) {
                    edge = (Edge) preList.get(i);
                    p = edge.getOpposite(node);
                    // p, the endpoint closer to the source, gains sig(p)/sig(node) * (delt(node) +
                    // 1); with sig(node) 2 and delt(node) 0, a predecessor with one path gains
                    // 0.5.
                    delt.set(p, delt.readDouble(p) + sig.readDouble(p) / sig.readDouble(node) * (delt.readDouble(node) + 1.0));
                    // The edge's share for this source is the same amount that just passed to p.
                    edgde.set(edge, sig.readDouble(p) / sig.readDouble(node) * (delt.readDouble(node) + 1.0));
                    // Adds this source's share to the running edge total.
                    edgeCentrality.set(edge, edgeCentrality.getDouble(edge) + edgde.getDouble(edge));
                }
            }
            it.advance();
        }
    }


    /**
     * Implementation of the betweenness centrality algorithm for unweighted graphs which computes vertex and edge centrality.
     *
     * @param graph the input graph
     * @param centrality node map to store the centrality index in
     * @param edgeCentrality edge map to store the centrality index in
     * @param directed set to true to compute centrality for directed graphs
     */
    static final void unweightedVertexEdgeCentrality(Graph graph,
                                                     NodeMap centrality,
                                                     EdgeMap edgeCentrality, boolean directed) {
        // Without edges, both caller maps are left as they were.
        if (graph.edgeCount() == 0)
            return;

        int n = graph.nodeCount();

        // sigma, dist and pred as in the other unweighted passes, with edges as predecessors.
        // delta feeds the vertex scores, vdel feeds the edge scores, and edgeDelta holds each
        // edge's share for the current source.
        NodeMap sigma = Factory.nodeDoubles(new double[n]);
        NodeMap dist = Factory.nodeInts(new int[n]);
        NodeMap pred = Factory.nodeObjects(new ArrayList[n]);
        NodeMap delta = Factory.nodeDoubles(new double[n]);
        EdgeMap edgeDelta = Factory.edgeDoubles(new double[graph.edgeCount()]);
        NodeMap vdel = Factory.nodeDoubles(new double[n]);

        ArrayList order;
        Edge edge, pedge;
        Node2 source, current, next;

        NodeIterator it, preds;
        EdgeIterator eIt;

        for (it = graph.nodeIterator(); it.hasNext(); ) {
            source = it.current2();
            order = new ArrayList();

            // Clears the per-source edge shares.
            for (eIt = graph.edgeIterator(); eIt.hasNext(); ) {
                edgeDelta.set(eIt.currentEdge(), 0.0);
                eIt.advance();
            }

            for (preds = graph.nodeIterator(); preds.hasNext(); ) {
                current = preds.current2();

                // Every dependency and predecessor list starts empty for the new source.
                pred.set(current, new ArrayList());
                delta.set(current, 0.0);
                vdel.set(current, 0.0);

                if (current == source) {
                    sigma.set(current, 1.0);
                    dist.set(current, 0);
                } else {
                    sigma.set(current, 0.0);
                    dist.set(current, -1);
                }

                preds.advance();
            }

            CircularBuffer q = new CircularBuffer(n);
            q.offerLast(source);

            while (!q.isEmpty()) {
                current = (Node2) q.poll();
                order.add(current);
                for (edge = current.getHead(); edge != null; edge = edge.nextPrimary()) {
                    next = edge.getTarget();
                    if (dist.readInt(next) < 0) {
                        q.offerLast(next);
                        dist.set(next, dist.readInt(current) + 1);
                    }

                    if (dist.readInt(next) == dist.readInt(current) + 1) {
                        if (sigma.readDouble(next) + sigma.readDouble(current) > Double.MAX_VALUE) {
                            throw new ArithmeticException("Number of Paths between " + source + " and " + next + " overflows double");
                        }

                        sigma.set(next, sigma.readDouble(next) + sigma.readDouble(current));
                        ArrayList preceding = (ArrayList) (pred.read(next));
                        // Storing the edge lets one backward pass credit both the edge and the
                        // node at its other end.
                        preceding.add(edge);
                        pred.set(next, preceding);
                    }
                }

                if (!directed)
                    for (edge = current.getSecondHead(); edge != null; edge = edge.nextSecondary()) {
                        next = edge.getSource();
                        if (dist.readInt(next) < 0) {
                            q.offerLast(next);
                            dist.set(next, dist.readInt(current) + 1);
                        }

                        if (dist.readInt(next) == dist.readInt(current) + 1) {
                            if (sigma.readDouble(next) + sigma.readDouble(current) > Double.MAX_VALUE) {
                                throw new ArithmeticException("Number of Paths between " + source + " and " + next + " overflows double");
                            }

                            sigma.set(next, sigma.readDouble(next) + sigma.readDouble(current));
                            ArrayList preceding = (ArrayList) (pred.read(next));
                            preceding.add(edge);
                            pred.set(next, preceding);
                        }
                    }
            }

            // acumulate dependencies
            while (!order.isEmpty()) {
                // Reverse dequeue order: all successors of current have finished before it is
                // read.
                current = (Node2) order.remove(order.size() - 1);
                ArrayList precedings = (ArrayList) (pred.read(current));
                for (int i = precedings.size() - 1; i >= 0; --i) {
                    pedge = (Edge) precedings.get(i);
                    // The endpoint one step closer to the source, in either walking direction.
                    next = pedge.getOpposite(current);
                    // Vertex dependency, in the same form as in unweightedCentrality, with an
                    // overflow guard.
                    double value = delta.readDouble(next) + (sigma.readDouble(next) * (1 + delta.readDouble(current))) / sigma.readDouble(current);
                    if (value == Double.POSITIVE_INFINITY) {
                        throw new ArithmeticException("Centrality index of " + next + " too high");
                    }
                    delta.set(next, value);

                    // Edge-side dependency, built from vdel in the same form.
                    vdel.set(next, vdel.readDouble(next) + (sigma.readDouble(next) / sigma.readDouble(current)) * (vdel.readDouble(current) + 1.));
                    // The edge's share for this source: sigma(next)/sigma(current) *
                    // (vdel(current) + 1). For current with 2 paths and vdel 0, each predecessor
                    // edge gets 0.5.
                    edgeDelta.set(pedge, (sigma.readDouble(next) / sigma.readDouble(current)) * (vdel.readDouble(current) + 1.));

                    // Edge shares are summed for every source, including edges touching it.
                    edgeCentrality.set(pedge, edgeCentrality.getDouble(pedge) + edgeDelta.getDouble(pedge));
                }

                // The source earns no vertex score from its own pass.
                if (current != source) {
                    double newVal = centrality.readDouble(current) + delta.readDouble(current);
                    if (newVal == Double.POSITIVE_INFINITY) {
                        throw new ArithmeticException("Centrality index of " + current + " too high");
                    }
                    centrality.set(current, newVal);
                }
            }
            it.advance();
        }
    }

    /**
     * Implementation of the betweenness centrality algorithm for weighted graphs which computes vertex and edge centrality.
     *
     * @param graph the input graph
     * @param centrality node map to store the centrality index in
     * @param edgeCentrality edge map to store centrality index in
     * @param weights the weights of the edges
     * @param directed set to true to compute centrality for directed graphs
     */
    static final void weightedVertexEdgeCentrality(Graph graph,
                                                   NodeMap centrality,
                                                   EdgeMap edgeCentrality,
                                                   Reader weights, boolean directed) {
        // Without edges, both caller maps are left as they were.
        if (graph.edgeCount() == 0)
            return;

        int n = graph.nodeCount();
        // Ties here fall within EPSILON, as in weightedEdgeCentrality.
        double ep = EPSILON;

        // sig counts paths, distp holds tentative and dist final distances, and fin marks settled
        // nodes. del is the vertex dependency, delt the edge-side dependency, and edgde each
        // edge's share for the current source.
        NodeMap sig = Factory.nodeDoubles(new double[n]);
        NodeMap dist = Factory.nodeDoubles(new double[n]);
        NodeMap pred = Factory.nodeObjects(new ArrayList[n]);
        NodeMap del = Factory.nodeDoubles(new double[n]);
        NodeMap distp = Factory.nodeDoubles(new double[n]);
        NodeMap fin = Factory.nodeBooleans(new boolean[n]);
        NodeMap delt = Factory.nodeDoubles(new double[n]);
        EdgeMap edgde = Factory.edgeDoubles(new double[graph.edgeCount()]);

        NodeIterator it, preds;
        Node2 p, node, source;
        List preList;

        double valu, curDist, info;
        ArrayList order;
        Edge edge;

        // One queue serves every source; it is cleared before each pass.
        IndexedPriorityQueue2 srt = new IndexedPriorityQueue2(graph);

        for (it = graph.nodeIterator(); it.hasNext(); ) {
            source = it.current2();
            order = new ArrayList();

            // Clears the per-source edge shares.
            for (EdgeIterator eit = graph.edgeIterator(); eit.hasNext(); ) {
                edgde.set(eit.currentEdge(), 0.0);
                eit.advance();
            }

            for (preds = graph.nodeIterator(); preds.hasNext(); ) {
                p = preds.current2();

                pred.set(p, new ArrayList());
                del.set(p, 0.0);
                delt.set(p, 0.0);

                // The source starts settled with distance 0 and one path; the others start
                // unreached.
                if (p == source) {
                    sig.set(p, 1.0);
                    dist.set(p, 0.0);
                    fin.set(p, true);
                } else {
                    fin.set(p, false);
                    sig.set(p, 0.0);
                    dist.set(p, Double.MAX_VALUE);
                    distp.set(p, Double.MAX_VALUE);
                }

                preds.advance();
            }

            srt.clear();

            for (edge = source.getHead(); edge != null; edge = edge.nextPrimary()) {
                p = edge.getTarget();
                // A raw weight of positive infinity is rejected before weightOf applies its floor.
                info = weights.readDouble(edge);
                if (info == Double.POSITIVE_INFINITY) {
                    throw new ArithmeticException("Edge weight between " + source + " and " + p + " overflows double");
                }

                info = weightOf(weights, edge);
                preList = (List) pred.read(p);
                // Relaxes against the tentative distances, with the edge itself as the
                // predecessor.
                relax(distp, srt, preList, p, info, edge, ep);
                pred.set(p, preList);
            }

            if (!directed) {
                for (edge = source.getSecondHead(); edge != null; edge = edge.nextSecondary()) {
                    p = edge.getSource();

                    info = weightOf(weights, edge);
                    preList = (List) pred.read(p);
                    relax(distp, srt, preList, p, info, edge, ep);
                    pred.set(p, preList);
                }
            }

            // The source is never queued, so it is placed first in order by hand.
            order.add(source);

            while (!srt.isEmpty()) {
                // A node's distance becomes final only when it leaves the queue.
                p = srt.poll();
                order.add(p);
                dist.set(p, distp.readDouble(p));

                fin.set(p, true);
                preList = (ArrayList) (pred.read(p));

                // the predecessor lists hold edges, so sum up sigma of the opposite nodes
                for (int i = preList.size() - 1; i >= 0; --i) {
                    sig.set(p, sig.readDouble(p) + sig.readDouble(((Edge) preList.get(i)).getOpposite(p)));
                }

                // A path count that overflowed to infinity is rejected.
                if (sig.readDouble(p) == Double.POSITIVE_INFINITY) {
                    throw new ArithmeticException("Number of Paths between " + source + " and " + p + " overflows double");
                }

                for (edge = p.getHead(); edge != null; edge = edge.nextPrimary()) {
                    node = edge.getTarget();
                    // A settled node keeps its distance and predecessor edges.
                    if (fin.readBoolean(node))
                        continue;

                    valu = dist.readDouble(p) + weightOf(weights, edge);
                    curDist = distp.readDouble(node);
                    if (valu == Double.POSITIVE_INFINITY) {
                        throw new ArithmeticException("Distance between " + source + " and " + p + " overflows double");
                    }

                    // Tie within ep: for a node at 5.0, a candidate of 5.00003 adds the edge, 4.9
                    // lowers the distance and leaves only this edge, and 6.0 changes nothing.
                    if (Math.abs(valu - curDist) < ep) {
                        preList = (ArrayList) (pred.read(node));
                        preList.add(edge);
                        pred.set(node, preList);
                    } else if (valu < curDist) {
                        distp.set(node, valu);
                        updateDistance(srt, node, distp.readDouble(node));

                        preList = (ArrayList) (pred.read(node));
                        preList.clear();
                        preList.add(edge);
                        pred.set(node, preList);
                    }
                }

                if (!directed) {
                    for (edge = p.getSecondHead(); edge != null; edge = edge.nextSecondary()) {
                        node = edge.getSource();
                        if (fin.readBoolean(node))
                            continue;

                        valu = dist.readDouble(p) + weightOf(weights, edge);
                        curDist = distp.readDouble(node);
                        if (valu == Double.POSITIVE_INFINITY) {
                            throw new ArithmeticException("Distance between " + source + " and " + p + " overflows double");
                        }

                        if (Math.abs(valu - curDist) < ep) {
                            preList = (ArrayList) (pred.read(node));
                            preList.add(edge);
                            pred.set(node, preList);
                        } else if (valu < curDist) {
                            distp.set(node, valu);
                            updateDistance(srt, node, distp.readDouble(node));

                            preList = (ArrayList) (pred.read(node));
                            preList.clear();
                            preList.add(edge);
                            pred.set(node, preList);
                        }
                    }
                }
            }

            // acumulate dependencies
            while (!order.isEmpty()) {
                // Reverse settlement order, so each node's dependencies are complete before they
                // are passed on.
                node = (Node2) order.remove(order.size() - 1);
                preList = (ArrayList) (pred.read(node));

                for (int i = preList.size() - 1; i >= 0; --i) {
                    edge = (Edge) preList.get(i);
                    p = edge.getOpposite(node);

                    // Vertex dependency, with an overflow guard, as in weightedCentrality.
                    valu = del.readDouble(p) + sig.readDouble(p) * (1 + del.readDouble(node)) / sig.readDouble(node);
                    if (valu == Double.POSITIVE_INFINITY) {
                        throw new ArithmeticException("Centrality index of " + p + " too high");
                    }
                    del.set(p, valu);

                    // Edge-side dependency, followed by the edge's share for this source, which is
                    // the same amount passed to p.
                    delt.set(p, delt.readDouble(p) + sig.readDouble(p) / sig.readDouble(node) * (delt.readDouble(node) + 1.0));
                    edgde.set(edge, sig.readDouble(p) / sig.readDouble(node) * (delt.readDouble(node) + 1.0));
                    edgeCentrality.set(edge, edgeCentrality.getDouble(edge) + edgde.getDouble(edge));
                }

                // The source earns no vertex score from its own pass.
                if (node != source) {
                    valu = centrality.readDouble(node) + del.readDouble(node);
                    if (valu == Double.POSITIVE_INFINITY) {
                        throw new ArithmeticException("Centrality index of " + node + " too high");
                    }
                    centrality.set(node, valu);
                }
            }
            it.advance();
        }

    }


    /**
     * Checks whether the given value is too large to be represented as double.
     *
     * @param value the value to check
     * @param element the element to print in a message
     */
    private static void checkFinite(double value, Object element) {
        // Positive infinity and NaN are both rejected; negative infinity passes this check.
        if (value == Double.POSITIVE_INFINITY || Double.isNaN(value)) {
            throw new ArithmeticException("Value of element '" + element + "' is too large.");
        }
    }


    /**
     * Relaxes a node to the given distance: within eps of its current distance the predecessor is
     * added to the node's list, below it the distance is lowered and the list holds only the
     * predecessor.
     */
    private static void relax(NodeMap dist, IndexedPriorityQueue2 queue, List preList, Node2 node, double distance, Object predecessor, double eps) {
        // The tie rule matches the inline relaxations. For a node at 5.0, a distance of 5.00003
        // only adds the predecessor, 4.9 lowers it and replaces the list, and 6.0 does nothing.
        // preList must be the node's own stored list, since it is changed in place.
        if (Math.abs(distance - dist.readDouble(node)) < eps) {
            preList.add(predecessor);
        } else if (distance < dist.readDouble(node)) {
            dist.set(node, distance);
            updateDistance(queue, node, distance);
            preList.clear();
            preList.add(predecessor);
        }
    }


    /**
     * Changes the distance in the queue, inserting the node if it is not contained yet.
     *
     * @param queue the queue to change the distance in
     * @param node the node to change the dist for
     * @param distance the new distance value
     */
    private static void updateDistance(IndexedPriorityQueue2 queue, Node2 node, double distance) {
        // Callers only reach this with a distance below the node's current one, so the update is
        // always a decrease; a node reached for the first time is inserted instead.
        if (queue.contains(node))
            queue.updateKey(node, distance);
        else
            queue.insert(node, distance);
    }


    /**
     * Returns the weight of the given edge. If the weight is smaller than EPSILON, 1 is returned instead.
     *
     * @param weights the edge weights
     * @param edge the edge to return the weights for
     * @return the edge weight
     */
    private static double weightOf(Reader weights, Edge edge) {
        double weight = weights.readDouble(edge);
        // Reader below EPSILON, including zero, negatives and negative infinity, count as 1. For
        // example, 0.00005 becomes 1 while 0.0001 is kept. This keeps every step positive, so the
        // Dijkstra passes settle every predecessor before its successors. NaN passes through
        // unchanged and is caught by checkFinite.
        return weight < EPSILON ? 1 : weight;
    }


    /**
     * Epsilon value (for doubles) to handle round-off problems.
     */
    final static double EPSILON = 1.0e-04;
}
