/*
 * Non-instantiable helper that folds the geometry of edited items into one bounds value and stores
 * it as a rectangle on a FillAreaLayout.
 */
package app.geometry.solver;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Node2;
import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.OrientedRectUtils;
import app.geometry.PointUtils;
import app.util.ListEnumerable;

import java.util.Iterator;

import javax.annotation.Nonnull;

public final class BoundsCollector
{
    private BoundsCollector()
    {
    }

    /** Sets the layout's bounds to the union of the node layouts, edge paths and label boxes of the items. */
    public static final void collect(@Nonnull FillAreaLayout layout, @Nonnull Iterable<EditableItem> iterable)
    {
        // Starting from Bounds.EMPTY, each contribution is merged in with unionOf, so an empty
        // iterable stores the empty bounds converted by toRectangle.
        Bounds bounds = Bounds.EMPTY;
        String token = FieldNames.token();
        Iterator<EditableItem> iterator = iterable.iterator();
        while (iterator.hasNext())
        {
            EditableItem item = iterator.next();
            if (token != null)
                return;
            Node2 node;
            // The type checks are independent, so an item that is both a node and a label binding
            // contributes both its node box and its label box.
            if (item instanceof Node2)
                node = (Node2)item;
            else
                node = null;
            if (node != null)
                bounds = Bounds.unionOf(bounds, Geometry.toRect(node.getPointView()));
            Component2 edge;
            if (item instanceof Component2)
                edge = (Component2)item;
            else
                edge = null;
            Binding binding;
            if (edge != null)
            {
                ListEnumerable path = ControlFlags.getEdgePath(edge);
                // Each consecutive pair of path points adds a Bounds built from the two points, so
                // three points give two segments and a path of fewer than two points adds nothing.
                for (int i = 0; i < path.size() - 1;)
                {
                    bounds = Bounds.unionOf(bounds, new Bounds(PointUtils.toPoint((AnchorLocation)path.getAt(i)), PointUtils.toPoint((AnchorLocation)path.getAt(i + 1))));
                    ++i;
                    if (token != null)
                        break;
                }
            }
            if (item instanceof Binding)
                binding = (Binding)item;
            else
                binding = null;
            if (binding != null)
                bounds = Bounds.unionOf(bounds, OrientedRectUtils.getBounds(ControlFlags.getLabelPosition(binding)));
            if (token != null)
                break;
        }
        layout.setBounds(bounds.toRectangle());
    }
}
