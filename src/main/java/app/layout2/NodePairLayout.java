/*
 * Groups the graph's nodes by a value found on their edge to toNode (primary) or to fromNode
 * (secondary), and queues a ValueGroup per key. The constructor builds both groupings and keeps
 * one only if some non-NOT_FOUND key repeats in either. chooseBestPairs then picks which grouping
 * feeds pending, and changed records whether grouping took place.
 */
package app.layout2;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

abstract class NodePairLayout extends BaseLayout {
    static final double OVERLAP_RATIO = 0.33;
    protected final Attribute context;
    protected final Graph layoutGraph;
    protected final Node2 toNode;
    protected final Node2 fromNode;
    /**
     * Grouping by edges to fromNode; null when no filters exist or neither grouping had a repeated
     * key.
     */
    ArrayList secondaryPairs;
    /**
     * Grouping by edges to toNode, with the same null cases as secondaryPairs.
     */
    ArrayList primaryPairs;


    NodePairLayout(Node2 fromNode, Node2 toNode, NodeList2 nodes, Graph g, Attribute ctx) {
        super(nodes, g);
        this.layoutGraph = g;
        this.fromNode = fromNode;
        this.toNode = toNode;
        context = ctx;
        buildPairs();
        // changed is true whenever buildPairs created either list.
        changed = primaryPairs != null || secondaryPairs != null;
    } // end of <init>


    private void buildPairs() {
        // Without filters both lists stay null, so the constructor leaves changed false.
        if (!hasFilters()) {
            return;
        }
        // The non-short-circuit | makes both groupings run, so both lists are filled before either
        // is judged.
        if (!(collectPairs(true) | collectPairs(false))) {
            secondaryPairs = primaryPairs = null;
            return;
        }
        // May still return null when each grouping has only one key, in which case nothing is
        // queued.
        ArrayList source = chooseBestPairs();
        if (source != null) {
            for (int i = 0; i < source.size(); i++) {
                EdgeGroup data = (EdgeGroup)source.get(i);
                Object key = data.getOwner();
                ValueGroup record = new ValueGroup(key);
                pending.add(record);
                EdgeIterator iter = data.getEdges();
                while (iter.hasNext()) {
                    Edge e = iter.currentEdge();
                    // The far end from the reference node, so each record holds the grouped nodes
                    // themselves.
                    Node2 end = e.otherEnd(data.getRefNode());
                    record.add(end);
                    iter.advance();
                }
            }
        }
    } // end of buildPairs()


    private ArrayList chooseBestPairs() {
        // A grouping needs more than one key to count; when both qualify, the one with more keys
        // other than NOT_FOUND wins.
        if (primaryPairs.size() > 1 && secondaryPairs.size() > 1) {
            // Ties in the count of non-NOT_FOUND keys go to secondaryPairs.
            return countUnmatched(primaryPairs) > countUnmatched(secondaryPairs) ? primaryPairs : secondaryPairs;
        } else {
            if (primaryPairs.size() > 1) return primaryPairs;
            if (secondaryPairs.size() > 1) return secondaryPairs;
        }
        return null;
    }  // end of chooseBestPairs()


    private int countUnmatched(ArrayList pairs) {
        int counter = 0;
        Iterator iter = pairs.iterator();
        while (iter.hasNext()) {
            EdgeGroup pair = (EdgeGroup)iter.next();
            boolean accKey = NOT_FOUND.equals(pair.getOwner());
            if (!accKey) {
                counter++;
            }
        }  // end of while(iter.hasNext())
        return counter;
    }  // end of countUnmatched()


    private boolean collectPairs(boolean map) {
        boolean flag = false;
        final HashMap index = new HashMap();
        // Assigns the chosen field as a side effect, so calling this replaces that list.
        ArrayList source = map ? (primaryPairs = new ArrayList()) : (secondaryPairs = new ArrayList());
        NodeIterator nodes = this.graph.iterator4();
        while (nodes.hasNext()) {
            Node2 node = nodes.node();
            Edge e = node.findEntry(map ? toNode : fromNode);
            Object key = pairKey(node, map);
            // The first node with a key starts a group. For example, keys x, x, y give groups
            // x:[eA, eB] and y:[eC], and the repeated x sets flag.
            if (!index.containsKey(key)) {
                EdgeGroup data = new EdgeGroup(key, map ? toNode : fromNode);
                data.addEdge(e);
                index.put(key, data);
                source.add(data);
            } else {
                ((EdgeGroup)index.get(key)).addEdge(e);
                // A repeated key other than NOT_FOUND marks this grouping as useful.
                if (key != NOT_FOUND) flag = true;
            }
            nodes.advance();
        }
        return flag;
    } // end of collectPairs()


    private Object pairKey(Node2 srcNode, boolean acc) {
        final Node2 thisNode = acc ? toNode : fromNode;
        Edge e1 = srcNode.findEntry(thisNode);
        // The boolean passed to findValue tells whether the reference node is the edge's source.
        return findValue(e1, e1.getSource() == thisNode);
    }  // end of pairKey()
}
