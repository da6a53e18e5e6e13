package app.graph.cluster;

/** An element that a {@link NodeList} holds. */
interface Element3 {
}
