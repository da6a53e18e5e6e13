package app.graph.cluster;

/** The offsets of an edge's port from the corner of its node's side, by compass side. */
class SideOffsets {

    final double north;
    final double east;
    final double south;
    final double west;

    /**
     * The parameters go clockwise from north: north, east, south, west.
     */
    SideOffsets(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }
}
