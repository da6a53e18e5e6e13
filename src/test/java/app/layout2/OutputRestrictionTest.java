/*
 * Checks the cages of OutputRestriction. The cage is applied to a LayoutPipeline and to the graph,
 * the pipeline lays the graph out, and restore then undoes the cage's setup. Nodes must end inside
 * an ellipse or a rectangle given by its corner and size. Cages and aspect ratios of zero or
 * negative size are rejected.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.Node2;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class OutputRestrictionTest {

    @Test
    void ellipticalCageKeepsTheLaidOutNodesInsideTheEllipse() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2[] nodes = new Node2[5];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = g.createNode();
            g.setSize(nodes[i], 10, 10);
            // The nodes start near (500, 500), far outside the cage, so the layout has to move
            // them in.
            g.setCenter(nodes[i], 500 + i * 3, 500 + i * 2);
        }
        for (int i = 1; i < nodes.length; i++) {
            g.createEdge(nodes[i - 1], nodes[i]);
        }
        LayoutPipeline pipeline = new LayoutPipeline();
        // The arguments act as corner x, corner y, width and height: the check below uses the
        // center (100, 50) and the half-axes 100 and 50.
        OutputRestriction cage = OutputRestriction.ellipticalCage(0, 0, 200, 100);
        // Both apply calls come before the layout and restore comes after it; the last assert
        // expects restore to leave no final or late stages in the pipeline.
        cage.apply(pipeline);
        cage.apply(pipeline, g);

        pipeline.layout(g);
        cage.restore(pipeline, g);

        for (Node2 n : nodes) {
            // Dividing by the half-axes turns the ellipse into the unit circle, so a center inside
            // gives dx squared plus dy squared of at most 1; for example, (150, 50) gives 0.25.
            double dx = (g.getCenterX(n) - 100) / 100;
            double dy = (g.getCenterY(n) - 50) / 50;
            assertTrue(dx * dx + dy * dy <= 1 + 1e-9, "outside the ellipse: " + g.getCenter(n));
        }
        assertTrue(pipeline.getFinalStages().isEmpty() && pipeline.getLateStages().isEmpty());
    }

    @Test
    void rectangularCageFitsANodeAsWideAsTheCageThatSitsOnTheCenterLine() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        Node2 wide = g.createNode();
        // A width of 100 equals the cage width of 100, which is the tight case this test is about.
        g.setSize(wide, 100, 10);
        g.setCenter(wide, 0, 0);
        Node2 top = g.createNode();
        g.setSize(top, 10, 10);
        // top and bottom start 300 above and 300 below the origin, outside the cage.
        g.setCenter(top, 0, -300);
        Node2 bottom = g.createNode();
        g.setSize(bottom, 10, 10);
        g.setCenter(bottom, 0, 300);
        g.createEdge(top, wide);
        g.createEdge(wide, bottom);
        LayoutPipeline pipeline = new LayoutPipeline();
        OutputRestriction cage = OutputRestriction.rectangularCage(0, 0, 100, 100);
        cage.apply(pipeline);
        cage.apply(pipeline, g);

        pipeline.layout(g);
        cage.restore(pipeline, g);

        for (Node2 n : new Node2[] {wide, top, bottom}) {
            assertTrue(g.getCenterX(n) >= 0 && g.getCenterX(n) <= 100
                    && g.getCenterY(n) >= 0 && g.getCenterY(n) <= 100, "outside the cage: " + g.getCenter(n));
        }
    }

    @Test
    void cagesOfNoSizeAreRefused() {
        // A zero width, a negative radius and a zero aspect ratio each raise
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> OutputRestriction.rectangularCage(0, 0, 0, 10));
        assertThrows(IllegalArgumentException.class, () -> OutputRestriction.circularCage(0, 0, -1));
        assertThrows(IllegalArgumentException.class, () -> OutputRestriction.aspectRatio(0));
    }
}
