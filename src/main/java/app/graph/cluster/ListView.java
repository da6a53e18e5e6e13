package app.graph.cluster;

/**
 * A read-only view of the edges of a face ({@link PathCandidate#view()}).
 */
interface ListView {
}
