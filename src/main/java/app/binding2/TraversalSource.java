package app.binding2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A TraversalSource binds a set of items to a traverser and runs the traverser's callbacks for those items
 * when it is attached or detached.
 */
class TraversalSource<TDataItem> implements AttachListener {
    /**
     * Items to propagate.
     */
    Iterable<TDataItem> items;
    /**
     * Nullable: with no traverser, attach and detach do nothing.
     */
    final GraphTraverser<TDataItem> traverser;

    public TraversalSource(@Nonnull Iterable<TDataItem> items, @Nullable GraphTraverser<TDataItem> traverser) {

        this.items = items;
        this.traverser = traverser;
    }

    @Override
    public final void onAttach(@Nonnull BindingConfig<AdjacencyGraphBuilder> cfg) {
        if (traverser != null) {
            // Attach runs the backward callbacks. The argument order passes items as the layout
            // config key and a listener as the node, with a null item.
            traverser.runBackwardCallbacks(cfg, items, cfg.getListeners().forwardLocalListener(traverser), null);
        }
    }

    @Override
    public final void onDetach(@Nonnull BindingConfig<AdjacencyGraphBuilder> cfg) {
        if (traverser != null) {
            // Detach runs the forward callbacks with the items collection as the layout config
            // key.
            traverser.runForwardCallbacks(cfg, items, cfg.getListeners().localEdgeListener(traverser), cfg.getListeners().domainLocalListener(traverser));
        }
    }
}
