package app.binding2;

/**
 * Attach and detach hooks keyed by TreeGraphBuilder; the listener in TraversalSource uses AdjacencyGraphBuilder
 * instead.
 */
interface Lifecycle {
    void onAttach(BindingConfig<TreeGraphBuilder> cfg);
    void onDetach(BindingConfig<TreeGraphBuilder> cfg);
}
