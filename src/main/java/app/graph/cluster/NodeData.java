package app.graph.cluster;

/** The element that a {@link LinkNode} of a two-sided chain holds; no line reads its members. */
interface NodeData {
}
