/*
 * Declares a node as an endpoint and item-collection provider that also exposes a non-null point
 * view and node style.
 */
package app.binding;

import app.util.Attributes;

import app.geometry.PointView;
import app.graph.style.node.NodeStyle;

import javax.annotation.Nonnull;

@Attributes(nullable = false, required = true, deprecated = false)
public interface Node2 extends Endpoint, ItemCollectionProvider
{
    @Nonnull
    PointView getPointView();
    @Nonnull
    NodeStyle getNodeStyle();
}
