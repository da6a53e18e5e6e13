package app.graph.cluster;

import app.graph2.ElementSet;

/**
 * Makes a {@link Diagram} planar: it embeds the diagram's graph and reports the edges that it
 * left out of the embedding.
 */
interface EmbeddingAlgorithm {

    /**
     * Embeds the diagram's graph; the edges it left out are then read through getEmbedding.
     */
    void planarize(Diagram diagram);

    /** The edges that the last {@link #planarize(Diagram)} left out of the embedding. */
    ElementSet getEmbedding();
}
