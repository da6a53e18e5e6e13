package layout.routing;

import app.graph2.Node2;
import app.layout.CollisionIndex;
import app.layout.Graph;

import javax.annotation.Nonnull;

/**
 * Prepares a group node inside a tabular group for an incremental layout, marking what it holds
 * ({@link TabularGroupSupport#computeReplacements}); the caller of the layout hands it in.
 */
interface RenderNode {
    /**
     * The marker records what the group node holds, for computeReplacements to act on.
     */
    void prepare(@Nonnull Node2 group, @Nonnull Graph graph, @Nonnull CollisionIndex groups,
                 @Nonnull LayoutConstants.Marker marker);
}
