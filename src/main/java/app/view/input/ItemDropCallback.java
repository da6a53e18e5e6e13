package app.view.input;

import javax.annotation.Nonnull;

import app.binding.GraphNode;
import app.geometry.Point;

/**
 * Handles a drop of an item on a graph node.
 */
public interface ItemDropCallback {

    /**
     * Handles a drop of an item on the specified node.
     *
     * @param context the current context.
     * @param dropContext the context in which this drop takes place.
     * @param location the drop location.
     * @param targetNode the node on which the item is dropped.
     */
    void invoke(@Nonnull DrawContext context, @Nonnull SnapHost dropContext, @Nonnull Point location, @Nonnull GraphNode targetNode);
}
