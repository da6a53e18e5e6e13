package app.graph.cluster;

/** A cell of the grid that {@link GridPlacer} puts a node in. */
class GridPoint {

    private final int column;
    private final int row;

    GridPoint(int column, int row) {
        this.column = column;
        this.row = row;
    }

    int getColumn() {
        return column;
    }

    int getRow() {
        return row;
    }
}
