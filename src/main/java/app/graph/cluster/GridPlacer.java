/*
 * Gives each placed node a grid point derived from its four side counts, stores it in a NodeMap
 * and sets the node's size from it. place fills the map and must run before columnOf or rowOf;
 * commit disposes the map those lookups read.
 */
package app.graph.cluster;

import app.layout.Graph;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;

class GridPlacer implements EmbeddingHandler {
    private LayoutContext context;

    private NodeMap positions;

    private int cellSize;

    public GridPlacer(int size) {
        this.cellSize = size;
    }

    @Override
    public void place(LayoutContext ctx) {
        this.context = ctx;
        // The graph is cast to the layout Graph type for setSize.
        Graph network = (Graph) this.context.getGraph();
        this.positions = this.context.getGraph().createNodeMap();
        NodeIterator i = this.context.getGraph().nodes();

        while (i.hasCurrent()) {
            Node2 node = i.currentNode();
            if (this.context.isPlaced(node)) {
                int[] borders = this.context.getSideCounts(node);
                GridPoint location;
                // When no side count exceeds one the node sits at 0,0; otherwise each value is the
                // larger of two opposite counts less one. Example: counts 3, 2, 1, 4 give topLeft
                // 3 minus 1 = 2 and bottomRight 4 minus 1 = 3.
                if (borders[0] <= 1 && borders[1] <= 1 && borders[2] <= 1 && borders[3] <= 1) {
                    location = new GridPoint(0, 0);
                } else {
                    int bottomRight = borders[1] > borders[3] ? borders[1] : borders[3];
                    int topLeft = borders[0] > borders[2] ? borders[0] : borders[2];
                    if (bottomRight > 0) {
                        --bottomRight;
                    }

                    if (topLeft > 0) {
                        --topLeft;
                    }

                    location = new GridPoint(topLeft, bottomRight);
                }

                this.positions.set(node, location);
                // Each size value is the cell index times cellSize plus half a cell, in integer
                // division; with cellSize 10 a column of 2 gives 25.
                network.setSize(node, location.getColumn() * this.cellSize + this.cellSize / 2, location.getRow() * this.cellSize + this.cellSize / 2);
            }

            i.advance();
        }

    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean hasPosition(Node2 node) {
        return this.context.isPlaced(node);
    }

    @Override
    public int columnOf(Node2 node) {
        // Only meaningful for nodes for which hasPosition is true, since place stores points only
        // for placed nodes.
        return ((GridPoint) this.positions.get(node)).getColumn();
    }

    @Override
    public int rowOf(Node2 node) {
        return ((GridPoint) this.positions.get(node)).getRow();
    }

    @Override
    public boolean isAssigned(Node2 node) {
        return this.hasPosition(node);
    }

    @Override
    public double weight() {
        return 1.0D;
    }

    @Override
    public int arity() {
        return 1;
    }

    @Override
    public boolean isVertical() {
        return false;
    }

    @Override
    public int depthOf(Node2 node) {
        return 0;
    }

    @Override
    public int offsetOf(Node2 node) {
        return 0;
    }

    @Override
    public void commit() {
        this.context.getGraph().disposeNodeMap(this.positions);
    }
}
