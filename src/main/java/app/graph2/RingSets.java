/*
 * For each scanned node, collectCandidates sorts the chosen edges by their opposite node and maps
 * one key edge of every group of two or more to that group in an EdgeMap. findRingSets turns the
 * map into an array with one entry per group. buildCandidates returns the map itself, choosing key
 * edges with chooseRoot. A NodeMap shared across all nodes holds the groups under construction and
 * is reset after each node.
 */
package app.graph2;

import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility methods for grouping edges that connect the same two nodes.
 */
public final class RingSets {
    private RingSets() {
    }

    /**
     * Scans every node; the array is empty when no two nodes are joined by two or more of the
     * chosen edges.
     */
    public static final @Nonnull
    ElementSet[] findRingSets(@Nonnull Graph g, boolean directed) {
        return findRingSets(g, directed, (Node2) null);
    }

    /**
     * With a prototype only that node is scanned, and in directed mode its backward and forward
     * edges are grouped in two separate addGroups calls.
     */
    public static final @Nonnull
    ElementSet[] findRingSets(@Nonnull Graph g, boolean directed, @Nullable Node2 prototype) {
        return extractSets(g, collectCandidates(g, prototype, directed, false));
    }

    /**
     * Maps a representative edge of every group of edges connecting the same two nodes to that group; returns
     * {@code null} if there is no such group.
     */
    static final EdgeMap buildCandidates(Graph g, boolean directed) {
        return collectCandidates(g, null, directed, true);
    }

    /**
     * Returns null instead of an empty map when no node produced a group; extractSets turns that
     * null into an empty array.
     */
    private static EdgeMap collectCandidates(Graph g, Node2 prototype, boolean directed, boolean coincidences) {
        NodeMap assignments = g.createNodeMap();
        int[] guard = Guard.getGuard();
        EdgeMap output = Factory.createSourceProperty();
        boolean operative = false;
        NodeIterator nodes = (prototype == null) ? g.nodes() : new NodeList2(prototype).iterator4();
        boolean found;
        while (true) {
            if (nodes.ok()) {
                Node2 n = nodes.node();
                found = directed;
                if (guard == null) {
                    break;
                }
                // In directed mode only the edges from backwardCursorFrom(null) are grouped;
                // otherwise collectNeighbours adds the non-loop forward edges to them. The
                // coincidences flag arrives in addGroups as its directed parameter.
                operative |= addGroups(n, found ? new ElementSet(n.backwardCursorFrom((Edge) null)) : collectNeighbours(n), coincidences, assignments, output);
                if ((prototype != null) && directed) {
                    operative |= addGroups(n, new ElementSet(n.forwardCursorFrom((Edge) null)), coincidences, assignments, output);
                }
                nodes.next();
                if (guard != null) {
                    continue;
                }
            }
            // addGroups resets every entry it sets to null, so the map is already empty when it is
            // disposed.
            g.disposeNodeMap(assignments);
            found = operative;
            break;
        }
        return found ? output : null;
    }

    private static boolean addGroups(Node2 n, ElementSet st, boolean directed, NodeMap assignments, EdgeMap result) {
        boolean operative = false;
        int[] guard = Guard.getGuard();
        NodeList2 nl = new NodeList2();
        EdgeIterator edges = st.newIterator();
        // Collect the edges per opposite node.
        while (edges.ok()) {
            Edge edge = edges.edge();
            Node2 m = edge.opposite(n);
            // Example: edges e1 and e2 to m and e3 to k give m the set {e1, e2} and k the set
            // {e3}, and nl lists m and k once each in first-seen order.
            if (assignments.read(m) == null) {
                assignments.set(m, new ElementSet(edge));
                nl.add(m);
                if (guard == null) {
                    ((ElementSet) assignments.read(m)).add(edge);
                }
            } else {
                ((ElementSet) assignments.read(m)).add(edge);
            }
            edges.next();
            if (guard == null) {
                break;
            }
        }
        NodeIterator items = nl.iterator4();
        while (items.ok()) {
            Node2 v = items.node();
            final ElementSet fc = (ElementSet) assignments.read(v);
            // Only sets of two or more edges are stored, so {e1, e2} is kept and {e3} is dropped;
            // the key is fc.first() unless the directed flag selects chooseRoot.
            if (fc != null && fc.size() > 1) {
                result.set(directed ? chooseRoot(fc) : fc.first(), fc);
                operative = true;
            }
            // Every opposite node's entry, dropped singletons included, is reset to null, so the
            // next node's call starts from an empty assignments map.
            assignments.set(v, null);
            items.next();
            if (guard == null) {
                break;
            }
        }
        return operative;
    }

    /**
     * Counts the members whose source equals that of fc.first(), walking from head() along
     * getPrev(). If those are at least half, head2() is returned; otherwise the first differing
     * member is passed to fc.unlink and its result returned. Example: with three edges of which
     * one shares the source, 3 - 1 = 2 > 1 gives the unlink case; with two sharing, 1 <= 2 gives
     * head2.
     */
    private static Edge chooseRoot(ElementSet fc) {
        Edge c = fc.first();
        int[] guard = Guard.getGuard();
        int n = 0;
        ListNode firstNegative = null;
        ListNode e = fc.head();
        Object root;
        // Count the edges sharing the source of the first edge and remember the first one that does not.
        while (true) {
            if (e != null) {
                root = ((Edge) e.getValue()).source();
                if (guard == null) {
                    break;
                }
                count:
                {
                    if (root == c.source()) {
                        n++;
                        if (guard != null) {
                            break count;
                        }
                    }
                    if (firstNegative == null) {
                        firstNegative = e;
                    }
                }
                e = e.getPrev();
                if (guard != null) {
                    continue;
                }
            }
            if (fc.size() - n <= n) {
                return fc.head2();
            }
            root = fc.unlink(firstNegative);
            break;
        }
        return (Edge) root;
    }

    /**
     * Forward edges are added only when they are not self-loops, so a self-loop can enter st only
     * through the backward cursor.
     */
    private static ElementSet collectNeighbours(Node2 v) {
        ElementSet st = new ElementSet(v.backwardCursorFrom((Edge) null));
        int[] guard = Guard.getGuard();
        EdgeIterator edges = v.forwardCursorFrom((Edge) null);
        while (edges.ok()) {
            Edge e = edges.edge();
            if (!e.isSelfLoop()) {
                st.add(e);
            }
            edges.next();
            if (guard == null) {
                break;
            }
        }
        return st;
    }

    /**
     * Marking every member of a found group as visited means that a second group over the same
     * edges, such as the two endpoints of an undirected pair both produce, is skipped whatever its
     * key edge.
     */
    private static ElementSet[] extractSets(Graph g, EdgeMap assignments) {
        int[] guard = Guard.getGuard();
        if (assignments == null) {
            return new ElementSet[]{};
        }
        Guard groups = new Guard();
        HashSet visited = new HashSet<>();
        EdgeIterator ei = g.edges();
        while (ei.ok()) {
            Edge e = ei.edge();
            if (visited.add(e)) {
                ElementSet fc = (ElementSet) assignments.read(e);
                if (fc != null) {
                    visited.addAll(fc);
                    groups.add(fc);
                }
            }
            ei.next();
            if (guard == null) {
                break;
            }
        }
        // groups gathers one ElementSet per recorded group and is copied into a typed array of its
        // size.
        return (ElementSet[]) groups.toArray(new ElementSet[groups.size()]);
    }
}
