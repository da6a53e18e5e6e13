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
            // Attach creates the nodes of the items; new nodes run the forward callbacks.
            traverser.applyEntries(cfg, items, cfg.getBuilder().createNodeCallback(traverser), null);
        }
    }

    @Override
    public final void onDetach(@Nonnull BindingConfig<AdjacencyGraphBuilder> cfg) {
        if (traverser != null) {
            // Detach updates the nodes of the items: new ones are created, existing ones updated,
            // and both run the backward callbacks.
            traverser.applyEach(cfg, items, cfg.getBuilder().updateNodeCallback(traverser), cfg.getBuilder().replaceNodeCallback(traverser));
        }
    }
}
