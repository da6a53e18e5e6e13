/*
 * Declares the operations a router offers over its root Graph. Per-node EdgeRoute values are
 * measured from a Shape2, optionally with an ElementFactory, and stored as a measurement or a
 * position. Per-edge SpanProvider values are stored as an extent or an offset, or resolved from a
 * Shape2.
 */
package app.layout;

import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Shape2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface EdgeRouter {

    @Nonnull
    Graph getRoot();

    void setMeasurement(@Nonnull Node2 node, @Nonnull EdgeRoute route);

    void setPosition(@Nonnull Node2 node, @Nonnull EdgeRoute route);

    @Nonnull
    EdgeRoute measure(@Nonnull Node2 node, @Nonnull Shape2 shape);

    @Nonnull
    EdgeRoute measureWithSpec(@Nonnull Node2 node,
                              @Nonnull Shape2 shape,
                              @Nonnull ElementFactory factory);

    void setExtent(@Nonnull Edge source, @Nonnull SpanProvider persistence);

    void setOffset(@Nonnull Edge source, @Nonnull SpanProvider offset);

    @Nonnull
    SpanProvider resolveState(@Nonnull Edge edge, @Nonnull Shape2 shape);

    /**
     * path is the only argument in this interface allowed to be null; every other parameter and
     * return value is marked non-null.
     */
    @Nonnull
    SpanProvider resolveStateWithSpec(@Nonnull Edge edge, @Nonnull Shape2 shape, @Nonnull LabelFactory width, @Nullable PathValue path);

}
