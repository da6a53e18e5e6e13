/*
 * Declares the per-role factories a node style's view state provides: each takes the node and its
 * NodeStyle and returns the object that plays that role. Labels implements every method by
 * returning itself for a PathStyle and a role-specific empty or fallback object otherwise.
 */
package app.graph.style.node;

import app.binding.Lookup;
import app.binding.Node2;
import app.util.Attributes;
import app.view.Brush;
import app.view.input.HitTester2;
import app.view.Geometry2;
import app.view.Handler;
import app.view.input.PopupFilter;

import javax.annotation.Nonnull;

public interface RenderState {

    /**
     * Unlike the methods below, this one carries no Attributes annotation.
     */
    public @Nonnull
    Clipper createClipper(
        @Nonnull final Node2 node,
        @Nonnull final NodeStyle data
    );

    public @Nonnull @Attributes(nullable = false, required = true)
    Brush createBrush(
        @Nonnull final Node2 node,
        @Nonnull final NodeStyle data
    );


    public @Nonnull @Attributes(nullable = false, required = true)
    Geometry2 createGeometry(
        @Nonnull final Node2 node,
        @Nonnull final NodeStyle data
    );


    public @Nonnull @Attributes(nullable = false, required = true)
    Handler createHandler(
        @Nonnull final Node2 node,
        @Nonnull final NodeStyle data
    );


    public @Nonnull @Attributes(nullable = false, required = true)
    HitTester2 createHitTester(
        @Nonnull final Node2 node,
        @Nonnull final NodeStyle data
    );


    public @Nonnull @Attributes(nullable = false, required = true)
    PopupFilter createPopupFilter(
        @Nonnull final Node2 node,
        @Nonnull final NodeStyle data
    );


    /**
     * Labels returns itself here without recomputing its matrices; its lookup does that when
     * asked.
     */
    public @Nonnull @Attributes(nullable = false, required = true)
    Lookup createLookup(
        @Nonnull final Node2 node,
        @Nonnull final NodeStyle data
    );


}
