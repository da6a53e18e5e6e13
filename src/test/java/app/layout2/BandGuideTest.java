/*
 * Checks that a BandGuide listener on a LayoutPipeline keeps each node inside the column its
 * partition cell names and leaves no helper nodes behind. A one-row, two-column grid and a cell
 * for each node arrive through the partition grid and cell id providers. Six nodes alternate
 * between the two columns and are chained by edges.
 */
package app.layout2;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.layout.Analysis;
import app.layout.Connector;
import app.layout.LayeredGraphImpl;
import app.layout.Port;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

class BandGuideTest {

    @Test
    void keepsEachNodeInTheColumnOfItsCellAndSizesTheColumnsToThem() {
        LayeredGraphImpl g = new LayeredGraphImpl();
        final Analysis grid = new Analysis();
        grid.addRow();
        grid.addColumn();
        grid.addColumn();
        final Map<Object, Connector> cells = new HashMap<>();
        Node2[] nodes = new Node2[6];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = g.createNode();
            g.setSize(nodes[i], 20, 20);
            // the nodes of column 1 start left of those of column 0
            g.setCenter(nodes[i], i % 2 == 0 ? 200 + i * 10 : i * 10, i * 15);
            // Even nodes go to column 0 with centres at x 200, 220 and 240; odd nodes go to column
            // 1 at x 10, 30 and 50.
            cells.put(nodes[i], grid.selectByIndex(0, i % 2));
            if (i > 0) {
                g.createEdge(nodes[i - 1], nodes[i]);
            }
        }
        g.addDataProvider(Analysis.partitionGridKey, new DefaultReader() {
            @Override
            public Object read(Object key) {
                // Every key reads the same grid.
                return grid;
            }
        });
        g.addDataProvider(Analysis.partitionCellIdKey, new DefaultReader() {
            @Override
            public Object read(Object key) {
                return cells.get(key);
            }
        });
        LayoutPipeline pipeline = new LayoutPipeline(false);
        pipeline.addListener(new BandGuide(false));

        pipeline.layout(g);

        // After layout the node count equals the six nodes created.
        assertTrue(g.getNodeCount() == nodes.length, "band helper nodes left in the graph");
        for (int i = 0; i < nodes.length; i++) {
            Port column = grid.getColumn(i % 2);
            double x = g.getCenterX(nodes[i]);
            // A column spans from getWeight to getEnd; each node's centre must fall inside that
            // span.
            assertTrue(x >= column.getWeight() && x <= column.getEnd(),
                    "node " + i + " at " + x + " outside column " + column.getWeight() + ".." + column.getEnd());
        }
    }
}
