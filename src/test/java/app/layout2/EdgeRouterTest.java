/*
 * Checks that routing with a partition grid fits the column sizes to where the nodes already are,
 * instead of moving the nodes into the columns.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.layout.Analysis;
import app.layout.LayeredGraphImpl;
import org.junit.jupiter.api.Test;

class EdgeRouterTest {

    @Test
    void fitsTheColumnsAroundTheNodesInsteadOfMovingThem() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        // One row and two columns; a goes in column 0 and b in column 1.
        Analysis grid = new Analysis(1, 2);
        Node2 a = g.createNode();
        g.setSize(a, 30, 20);
        g.setCenter(a, 25, 10);
        Node2 b = g.createNode();
        g.setSize(b, 30, 20);
        g.setCenter(b, 115, 10);
        g.addDataProvider(Analysis.partitionGridKey, new DefaultReader() {
            @Override
            public Object read(Object o) {
                return grid;
            }
        });
        g.addDataProvider(Analysis.partitionCellIdKey, new DefaultReader() {
            @Override
            public Object read(Object n) {
                return grid.selectByIndex(0, n == a ? 0 : 1);
            }
        });

        EdgeRouter.route(g, false, null, null);

        // b's center 115 minus half its width 15 gives its left x of 100, so b was not moved.
        assertEquals(100, g.getX(b), 1e-9);
        assertEquals(40, grid.getColumn(1).getWeight(), 1e-9);
        assertEquals(90, grid.getColumn(1).getComputedWidth(), 1e-9);
    }
}
