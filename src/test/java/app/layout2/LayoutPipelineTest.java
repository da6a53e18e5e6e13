/*
 * Checks three parts of LayoutPipeline. A full run spreads a crowded random tree so no two nodes'
 * circles meet, also with setDirty(true). DefaultValueApplier gives edges without a positive
 * preferred length the minimum distance. CostEstimator reports a run finished only once both the
 * mean and the largest node move are below its thresholds.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class LayoutPipelineTest {

    @Test
    void spreadsCrowdedNodesApartAndWritesTheirCentersBackAlsoInBatchesOnTheQueueExecutor() {
        assertSpread(new LayoutPipeline());
        LayoutPipeline pipeline = new LayoutPipeline();
        pipeline.setDirty(true);
        assertSpread(pipeline);
    }

    private static void assertSpread(LayoutPipeline pipeline) {
        // a random tree of 30 nodes crowded into a 100 x 100 square
        LayeredGraphImpl g = new LayeredGraphImpl();
        // Seed 1 makes the tree and the start centers the same on every run.
        java.util.Random random = new java.util.Random(1);
        Node2[] nodes = new Node2[30];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = g.createNode();
            g.setSize(nodes[i], 30, 30);
            g.setCenter(nodes[i], random.nextInt(100), random.nextInt(100));
            if (i > 0) {
                // Linking each node to a random earlier one keeps the 30 nodes one connected tree.
                g.createEdge(nodes[random.nextInt(i)], nodes[i]);
            }
        }

        pipeline.layout(g);

        // the default stages module allows no overlap: no two node circles (radius 15 * sqrt 2) meet
        for (int i = 0; i < nodes.length; i++) {
            for (int j = i + 1; j < nodes.length; j++) {
                double d = Math.hypot(g.getCenterX(nodes[i]) - g.getCenterX(nodes[j]), g.getCenterY(nodes[i]) - g.getCenterY(nodes[j]));
                // Two circles of radius 15 * sqrt(2), about 21.21, meet below a center distance of
                // about 42.43.
                assertTrue(d > 30 * Math.sqrt(2) - 1e-6, "nodes " + i + " and " + j + " overlap: " + d);
            }
        }
    }

    @Test
    void edgesWithoutAPositivePreferredLengthGetTheMinimumDistance() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 a = g.createNode();
        Node2 b = g.createNode();
        Edge preferred = g.createEdge(a, b);
        Edge zero = g.createEdge(b, a);
        // This is a self-loop on a, which the provider below reads as -1.
        Edge plain = g.createEdge(a, a);
        g.addDataProvider(LayoutPipeline.NO_VALUE, new DefaultReader() {
            @Override
            public double readDouble(Object e) {
                return e == preferred ? 3.5 : e == zero ? 0 : -1;
            }
        });
        LayoutPipeline settings = new LayoutPipeline(false);
        settings.setMinDistance(80);
        GraphView view = new GraphView(g);

        new DefaultValueApplier(settings).apply(new LayoutContext(view, settings, true, false), view);

        // A positive value is kept as it is; 0 and -1 both fall back to the 80 set as the minimum
        // distance.
        assertEquals(3.5, view.getEdge(preferred).getValue());
        assertEquals(80, view.getEdge(zero).getValue());
        assertEquals(80, view.getEdge(plain).getValue());
    }

    @Test
    void stopCriterionEndsOnceTheMovesFallBelowBothThresholds() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 a = g.createNode();
        Node2 b = g.createNode();
        GraphView view = new GraphView(g);
        LayoutContext ctx = new LayoutContext(view, new LayoutPipeline(false));
        CostEstimator criterion = new CostEstimator();

        // before the first move every node counts as moving fully
        assertTrue(!criterion.isTerminal(ctx));
        view.getNode(a).setDistance(0.01);
        view.getNode(b).setDistance(0.03);
        // mean 0.02 is below alpha 0.03, but the largest move 0.03 is not below beta 0.02
        assertTrue(!criterion.isTerminal(ctx));
        view.getNode(b).setDistance(0.01);
        // Now the mean and the largest move are both 0.01, below alpha 0.03 and beta 0.02.
        assertTrue(criterion.isTerminal(ctx));
        // Once the run is terminal, the estimate reads 1.0.
        assertEquals(1.0, criterion.estimate(ctx));
        ctx.release();
    }
}
