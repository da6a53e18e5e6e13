/*
 * Checks the initialize and finish pass of BondForceBuilder. A six-node cycle becomes one group
 * laid out by a RadialTreeLayout, and finish restores every node and edge. A bond whose WEIGHT
 * reads negative is back in the graph after finish, and a graph of two nodes yields no group.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class BondForceBuilderTest {

    @Test
    void takesAWholeCycleAsOneGroupAndPutsItBack() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] cycle = new Node2[6];
        for (int i = 0; i < cycle.length; i++) {
            cycle[i] = g.createNode();
            g.setSize(cycle[i], 10, 10);
            // Nodes 10 wide with centres 11 apart stand in a row with a gap of 1.
            g.setCenter(cycle[i], 11 * i, 0);
        }
        for (int i = 0; i < cycle.length; i++) {
            // Edge i joins node i to node i + 1, the last wrapping to node 0, closing a cycle of
            // six.
            g.createEdge(cycle[i], cycle[(i + 1) % cycle.length]);
        }
        BondForceBuilder stage = new BondForceBuilder(new Attribute(), null);

        stage.initialize(g);
        // initialize fills layouts with one entry for each group found; here there is one.
        assertEquals(1, stage.layouts.size());
        assertTrue(stage.layouts.get(0) instanceof RadialTreeLayout);
        // finish puts the removed nodes and edges back, so the counts match the cycle built.
        stage.finish();

        assertEquals(6, g.nodeCount());
        assertEquals(6, g.edgeCount());
    }

    @Test
    void putsTheBondsOfNegativeWeightBackIntoTheGraph() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] cycle = new Node2[6];
        for (int i = 0; i < cycle.length; i++) {
            cycle[i] = g.createNode();
            g.setSize(cycle[i], 10, 10);
            g.setCenter(cycle[i], 11 * i, 0);
        }
        Edge[] bonds = new Edge[cycle.length];
        for (int i = 0; i < cycle.length; i++) {
            bonds[i] = g.createEdge(cycle[i], cycle[(i + 1) % cycle.length]);
        }
        final Edge negative = bonds[2];
        g.addDataProvider(Attribute.WEIGHT, new DefaultReader() {
            @Override
            public double readDouble(Object key) {
                // Only bonds[2] reads weight -1; every other key reads 1.
                return key == negative ? -1 : 1;
            }
        });
        BondForceBuilder stage = new BondForceBuilder(new Attribute(), null);

        stage.initialize(g);
        stage.finish();

        assertEquals(6, g.edgeCount());
        // The negative bond itself is in the graph again.
        assertTrue(g.contains(negative));
    }

    @Test
    void findsNoGroupInAGraphSmallerThanTheLeastSize() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        g.createEdge(g.createNode(), g.createNode());
        BondForceBuilder stage = new BondForceBuilder(new Attribute(), null);

        stage.initialize(g);

        // One edge between two nodes gives no group and leaves both nodes in place.
        assertTrue(stage.layouts.isEmpty());
        assertEquals(2, g.nodeCount());
    }
}
