/*
 * Creates the objects a layout needs: a bare element, node shapes, values for shapes, and guards
 * for edge routes. place is a second name for createNode and passes its arguments through
 * unchanged.
 */
package app.layout;

import app.graph2.Guard;
import app.graph2.NodeSize;
import app.graph2.Shape2;

import javax.annotation.Nonnull;

public interface ElementFactory
{
    @Nonnull Object create();
    @Nonnull Shape2 createNode(@Nonnull NodeSize pos, @Nonnull NodeBounds size, @Nonnull Object element);
    @Nonnull Object createValue(@Nonnull Shape2 bounds, @Nonnull NodeBounds pos);
    @Nonnull Guard createShape(@Nonnull EdgeRoute reference, @Nonnull NodeBounds pos);

    /** Same as {@link #createNode}. */
    @Nonnull default Shape2 place(@Nonnull NodeSize pos, @Nonnull NodeBounds size, @Nonnull Object element) {
        return createNode(pos, size, element);
    }
}
