/*
 * Holds one path: a start node plus lazy sequences of the vertices and edges along it.
 */
package app.flow;

import app.binding.Component2;
import app.binding.Node2;

import javax.annotation.Nonnull;

public final class Path {
    private Node2 start;
    private LazySequence<Node2> pathVertices;
    private LazySequence<Component2> pathEdges;

    /**
     * Package-private, so only app.flow code creates paths. The setters are private and called
     * only here, so the values cannot change after construction.
     */
    Path(Node2 start, LazySequence<Node2> pathVertices, LazySequence<Component2> pathEdges) {
        setStart(start);
        setPathVertices(pathVertices);
        setPathEdges(pathEdges);
    }

    @Nonnull
    public final Node2 getStart() {
        return start;
    }
    private final void setStart(@Nonnull Node2 value) {
        start = value;
    }

    @Nonnull
    public final LazySequence<Node2> getPathVertices() {
        return pathVertices;
    }
    private final void setPathVertices(@Nonnull LazySequence<Node2> value) {
        pathVertices = value;
    }

    @Nonnull
    public final LazySequence<Component2> getPathEdges() {
        return pathEdges;
    }
    private final void setPathEdges(@Nonnull LazySequence<Component2> value) {
        pathEdges = value;
    }
}
