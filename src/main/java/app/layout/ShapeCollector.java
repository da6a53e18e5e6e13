/*
 * Helpers that gather the values attached to an edge and add a label's bounds to that list.
 */
package app.layout;

import app.graph2.Edge;
import app.graph2.Point;
import app.graph2.Reader;
import app.util.ListUtils;

import java.util.ArrayList;
import java.util.Collection;

final class ShapeCollector
{
    private ShapeCollector()
    {

    }

    static final Collection<Object> collectValues(final Edge key, final Reader reader)
    {
        // A missing reader or a null read both give null rather than an empty list.
        if (reader != null)
        {
            final Iterable<?> items = (Iterable<?>)reader.read(key);

            if (items != null)
            {
                return ListUtils.toArrayList(items);
            }
        }

        return null;
    }

    /**
     * Adds nothing when the label is null, and then returns values as given, which may still be
     * null. A fixed label is placed at the edge's source offset when start is true, otherwise at
     * its target offset, and keeps its direction.
     */
    static final Collection<Object> addBounds(final Graph graph, final Edge key, final EdgeLabel label, Collection<Object> values, final boolean start)
    {
        if (label != null)
        {
            Attribute bounds = Attribute.of(label);

            if (label.isFixed())
            {
                final Point p1 = start ? graph.getSourceOffset(key) : graph.getTargetOffset(key);
                bounds = Attribute.of(p1.x, p1.y, bounds.getDirection(), 0.0);
            }

            if (values == null)
            {
                values = new ArrayList<Object>(1);
            }

            values.add(bounds);
        }

        return values;
    }
}
