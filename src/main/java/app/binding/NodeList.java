/*
 * Holds an ordered list of GraphNode items and exposes it for indexed reading and iteration, with
 * insert, remove and clear for changes.
 */
package app.binding;

import app.util.Attributes;

import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.Errors;
import app.util.ListEnumerable;
import app.util.Marker;
import app.util.QueryIterable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@Deprecated
@Marker
public class NodeList implements ListEnumerable<GraphNode>, QueryIterable<GraphNode> {
    private final List<GraphNode> items;

    public NodeList() {
        this(new ArrayList());
    }

    /**
     * The given list itself is kept, not copied, so changes made through either the list or this
     * object show in both. Null is refused with Errors.nullNamed.
     */
    public NodeList(@Nonnull List<GraphNode> bends) {
        if (bends == null) {
            throw Errors.nullNamed("bends");
        } else {
            items = bends;
        }
    }

    @Override
    public final GraphNode getAt(int index) {
        // Out-of-range indexes fail as List.get does.
        return items.get(index);
    }

    @Override
    public final int size() {
        return items.size();
    }

    @Override
    @Attributes(nullable = false, required = true)
    public final Cursor2<GraphNode> iterator2() {
        return CollectionUtils.cursorOf(items);
    }

    public final void insert(int index, GraphNode bend) {
        items.add(index, bend);
    }

    /**
     * Drops only the first equal element and does nothing if it is absent.
     */
    public final void remove(GraphNode bend) {
        items.remove(bend);
    }

    public final void clear() {
        items.clear();
    }
}
