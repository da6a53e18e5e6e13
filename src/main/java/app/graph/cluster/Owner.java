package app.graph.cluster;

/** What an {@link AbstractNode} belongs to; no line reads its members. */
interface Owner {
}
