/*
 * Checks SubsetLayout, which ranks nodes by their distance from the nodes marked in the
 * SUBSET_DATA_KEY map, and FilterApplier, which turns those ranks, or per-node bounds, into
 * factors and weights on a GraphView. calculate must run before the filter reads the ranks.
 * MAINLY_SUBSET reaches nodes near the subset, SUBSET ranks only the subset itself, and ALL is
 * refused.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.graph2.Factory;
import app.graph2.Node2;
import app.graph2.NodeMap;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class SubsetLayoutTest {

    @Test
    void filterWeighsTheNodesByTheirRankFromTheSubset() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] chain = new Node2[8];
        for (int i = 0; i < chain.length; i++) {
            chain[i] = g.createNode();
            if (i > 0) {
                g.createEdge(chain[i - 1], chain[i]);
            }
        }
        NodeMap subset = Factory.createSourceReadable();
        subset.set(chain[0], true);
        g.addDataProvider(Attribute.SUBSET_DATA_KEY, subset);
        SubsetLayout distances = new SubsetLayout(g, new Attribute());
        // On the chain 0-1-…-7 the rank is the number of edges from chain[0], so chain[2] gets
        // rank 2.
        distances.calculate(g, (byte) SubsetMode.MAINLY_SUBSET.getValue());
        GraphView view = new GraphView(g);

        new FilterApplier(distances).apply(null, view);

        assertEquals(0, distances.getDistance(chain[0]));
        assertEquals(2, distances.getDistance(chain[2]));
        // ranks of MAX_SUBSET_DISTANCE and more are not reached
        assertEquals(-1, distances.getDistance(chain[5]));
        // A node that is not reached reports -1 as its distance and false from isReached.
        assertFalse(distances.isReached(chain[5]));
        assertEquals(1.0, view.getNode(chain[0]).getFactor());
        // The expected values give factor 1 at rank 0 and 0.25 at rank 2, with the weight equal to
        // 1 minus the factor: 0.75 at rank 2, and 1.0 for the unreached node with factor 0.
        assertEquals(0.25, view.getNode(chain[2]).getFactor());
        assertEquals(0.75, view.getNode(chain[2]).getWeight());
        assertEquals(0.0, view.getNode(chain[5]).getFactor());
        assertEquals(1.0, view.getNode(chain[5]).getWeight());
    }

    @Test
    void subsetScopeMarksOnlyTheSubsetAndScopeAllIsRefused() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 a = g.createNode();
        Node2 b = g.createNode();
        g.createEdge(a, b);
        NodeMap subset = Factory.createSourceReadable();
        subset.set(a, true);
        g.addDataProvider(Attribute.SUBSET_DATA_KEY, subset);
        SubsetLayout distances = new SubsetLayout(g, new Attribute());

        distances.calculate(g, (byte) SubsetMode.SUBSET.getValue());
        // Under SUBSET only the marked node a gets rank 0, and its neighbour b stays at -1.
        assertEquals(0, distances.getDistance(a));
        assertEquals(-1, distances.getDistance(b));
        // Calculating with ALL raises IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> distances.calculate(g, (byte) SubsetMode.ALL.getValue()));
    }

    @Test
    void boundsOfTheNodesTakePrecedenceOverTheirDistance() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 a = g.createNode();
        Node2 b = g.createNode();
        g.createEdge(a, b);
        NodeMap subset = Factory.createSourceReadable();
        subset.set(a, true);
        g.addDataProvider(Attribute.SUBSET_DATA_KEY, subset);
        NodeMap upper = Factory.createSourceReadable();
        // The upper bound 2.0 lies above 1, so a's factor is expected as 1.0; b's 0.4 lies within
        // range and is kept as its factor.
        upper.set(a, 2.0);
        upper.set(b, 0.4);
        g.addDataProvider(Attribute.UPPER_BOUND_KEY, upper);
        SubsetLayout distances = new SubsetLayout(g, new Attribute());
        distances.calculate(g, (byte) SubsetMode.MAINLY_SUBSET.getValue());
        GraphView view = new GraphView(g);

        new FilterApplier(distances).apply(null, view);

        // factors are the upper bounds clamped to [0, 1]; without lower bounds the weight is 0
        assertEquals(1.0, view.getNode(a).getFactor());
        assertEquals(0.4, view.getNode(b).getFactor());
        assertEquals(0.0, view.getNode(b).getWeight());
    }
}
