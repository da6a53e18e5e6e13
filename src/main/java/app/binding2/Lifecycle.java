package app.binding2;

/**
 * Attach and detach hooks keyed by GraphBuilder; the listener in TraversalSource uses AdjacencyGraphBuilder
 * instead.
 */
interface Lifecycle {
    void onAttach(BindingConfig<GraphBuilder> cfg);
    void onDetach(BindingConfig<GraphBuilder> cfg);
}
