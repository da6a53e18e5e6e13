package app.graph.cluster;

import app.graph2.ElementSet;

/**
 * Encapsulates an EmbeddingAlgorithm that first tries its own planarizer on a
 * given Diagram. If that fails, the given handler for non-planar Diagrams is
 * used to create the planarization.
 * 
 * @see EmbeddingAlgorithm
 */
class PlanarizingEmbedder implements EmbeddingAlgorithm {
    private Core planarizer;
    EmbeddingAlgorithm delegate;

    /* 0: nothing planarized yet, 1: done by the planarizer, 2: done by the delegate */
    private int state = 0;

    /**
     * Construct a new planarizing embedder with the given embedding handler.
     * 
     * @param handler
     *            the embedding handler used to handle non-planar Diagrams.
     */
    public PlanarizingEmbedder(EmbeddingAlgorithm handler) {
        // The delegate is only assigned after the null check, so a rejected constructor call never
        // keeps a handler.
        this.delegate = null;

        if (handler == null) {
            throw new IllegalArgumentException("You must specify a handler for non-planar graphs!");
        }

        this.delegate = handler;
        planarizer = new Core();
    }

    @Override
    public void planarize(Diagram diagram) {
        // The flags array only chooses whether an early return happens; a null array sends every
        // diagram on to the delegate as well.
        final int[] flags = Diagram.flags();

        try {
            /* Try the own planarizer first... */
            if (planarizer.containsPath(diagram)) {
                // State 1 makes getEmbedding return the planarizer's result instead of the
                // delegate's.
                state = 1;
                if (flags != null) {
                    return;
                }
            }
            /* ... otherwise let the handler planarize the diagram. */
            delegate.planarize(diagram);
            // Set only after the delegate returns normally, so a failing delegate leaves the
            // previous state in place.
            state = 2;
        } catch (final IllegalArgumentException e) {
            throw wrapException(e);
        }
    }

    @Override
    public ElementSet getEmbedding() {
        try {
            // getEmbedding is only valid after planarize; state 0 means neither path has run yet.
            if (state == 0) {
                throw new RuntimeException("Invalid Execution Order: call 'createPlanarization' first!");
            }
            if (state == 1) {
                return planarizer.getNodes();
            }
        } catch (final IllegalArgumentException e) {
            throw wrapException(e);
        }
        // Reached for state 2, which reads the embedding from the delegate.
        return delegate.getEmbedding();
    }

    private static IllegalArgumentException wrapException(IllegalArgumentException parent) {
        // Returns the same exception instance, so callers see the original message and stack
        // trace.
        return parent;
    }

}
