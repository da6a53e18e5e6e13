package app.binding;

import app.geometry.PointView;
import app.graph.style.node.NodeStyle;
import app.util.Contract;

import javax.annotation.Nonnull;

/**
 * Both accessors are declared non-null, so implementations must never return null.
 */
@Contract(nullable = false, required = true, deprecated = false)
public interface Node2 extends Endpoint, ItemCollectionProvider
{
    @Nonnull
    PointView getPointView();
    @Nonnull
    NodeStyle getNodeStyle();
}
