package app.view.input;

import app.binding.Node2;
import javax.annotation.Nonnull;

/**
 * Adds the snap results of a node whose bounds a handle changes: called for each move of the
 * gesture with the snapping context, the arguments that collect the results, the node and the
 * state of the reshape.
 */
public interface SnapVisitor {
    /**
     * Runs on every move of the gesture. It returns nothing, so its results reach the caller only
     * through args.
     */
    void visit(@Nonnull DrawContext context, @Nonnull SnapHost args,
               @Nonnull Node2 node, @Nonnull InputState3 state);
}
