package app.layout;

import app.graph2.ElementSet;
import app.graph2.Graphs;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.Rectangle2;
import app.graph2.Connectivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layout stage for the connected components of a graph: the next layouter lays out each component
 * on its own, then the components are placed side by side, a spacing apart, in the stage's mode.
 * Component places can be snapped to a grid (horizontal and vertical grid distance and an offset of
 * the grid origin); with label awareness the label boxes count to a component's bounds.
 */
public class NodeStyleKey extends ChainLink
{
    /**
     * The default gap of 40 is used both between the components in a row and between rows.
     */
    private double spacing = 40;
    private double horizontalGrid;
    private double verticalGrid;
    private double offset;
    /**
     * On by default, so label boxes widen the component bounds unless this is turned off.
     */
    private boolean labelAware = true;
    private boolean sorting;

    public NodeStyleKey(@Nullable Layouter core)
    {
        super(core);
    }

    /** DIRECT, the only mode, is what {@link #layout} does; nothing else is kept. */
    public void setMode(@Nonnull NodeStyleMode mode)
    {
    }

    /** The distance between two components. */
    public void setSpacing(double spacing)
    {
        this.spacing = spacing;
    }

    /** The grid distance in both directions; 0 or less places the components off any grid. */
    public void setGridSpacing(double grid)
    {
        setHorizontalGrid(grid);
        setVerticalGrid(grid);
    }

    public void setHorizontalGrid(double grid)
    {
        this.horizontalGrid = grid;
    }

    public void setVerticalGrid(double grid)
    {
        this.verticalGrid = grid;
    }

    /** The offset of the grid origin from (0, 0), in both directions. */
    public void setOffset(double offset)
    {
        this.offset = offset;
    }

    public void setLabelAware(boolean labelAware)
    {
        this.labelAware = labelAware;
    }

    /** With sorting the components are placed largest (most nodes) first; off, in the order found. */
    public void setSorting(boolean sorting)
    {
        this.sorting = sorting;
    }

    /** The mode the components are placed in: DIRECT, the only one. */
    @Nonnull
    public NodeStyleMode getArrangement()
    {
        return NodeStyleMode.DIRECT;
    }

    /** Whether the mode packs the components compactly; DIRECT puts them side by side in rows. */
    public boolean isCompactArrangement(@Nonnull NodeStyleMode mode)
    {
        // With DIRECT as the only mode, this is always false.
        return mode != NodeStyleMode.DIRECT;
    }

    @Override
    public void layout(@Nonnull Graph graph)
    {
        // Groups are joined before sorting, so the sizes compared include the nodes inside each
        // group.
        NodeList2[] components = joinGroups(graph, Connectivity.partition(graph));
        if (sorting)
        {
            // This sorts descending by node count. Arrays.sort on objects is stable, so components
            // of equal size keep the order they were found in.
            java.util.Arrays.sort(components, (a, b) -> b.size() - a.size());
        }
        // With zero or one component there is nothing to place: the whole graph goes once to the
        // next layouter and is not moved.
        if (components.length < 2)
        {
            propagate(graph);
            return;
        }
        // Without a next layouter the components keep their current layouts and are only placed
        // side by side.
        if (getNext() != null)
        {
            for (NodeList2 component : components)
            {
                // Hiding every node outside the component lets the next layouter see this
                // component alone.
                NodeGroup hider = new NodeGroup(graph);
                Set<Node2> members = new HashSet<>();
                for (Node2 node : component.toNodeArray())
                {
                    members.add(node);
                }
                NodeList2 others = new NodeList2();
                for (Node2 node : graph.getNodeArray())
                {
                    if (!members.contains(node))
                    {
                        others.add(node);
                    }
                }
                hider.removeNodeList(others);
                // The finally block unhides the nodes even when the layouter throws, so the graph
                // is never left with nodes hidden.
                try
                {
                    propagate(graph);
                }
                finally
                {
                    hider.unhideAll();
                }
            }
        }
        arrange(graph, components);
    }

    /** A group node and the nodes inside it are one component, whether edges join them or not. */
    private static NodeList2[] joinGroups(Graph graph, NodeList2[] components)
    {
        // A trivial index has no grouping to join, so the partition stands as it is.
        if (CollisionIndex.isTrivial(graph))
        {
            return components;
        }
        CollisionIndex index = new CollisionIndex(graph);
        Map<Node2, NodeList2> part = new HashMap<>();
        for (NodeList2 component : components)
        {
            for (Node2 node : component.toNodeArray())
            {
                part.put(node, component);
            }
        }
        List<NodeList2> joined = new ArrayList<>(Arrays.asList(components));
        for (Node2 node : graph.getNodeArray())
        {
            NodeList2 inner = part.get(node);
            NodeList2 outer = index.getParent(node) != null ? part.get(index.getParent(node)) : null;
            // The inner component is merged into its parent's component. The map is updated per
            // member, so later nodes of the merged part find the outer list.
            if (outer != null && outer != inner)
            {
                for (Node2 member : inner.toNodeArray())
                {
                    outer.add(member);
                    part.put(member, outer);
                }
                // Removal is by identity, since the code relies on no equals for NodeList2.
                joined.removeIf(component -> component == inner);
            }
        }
        // The index is disposed before returning.
        index.dispose();
        return joined.toArray(new NodeList2[0]);
    }

    private void arrange(Graph graph, NodeList2[] components)
    {
        Rectangle2[] boxes = new Rectangle2[components.length];
        ElementSet[] edges = Graphs.componentEdges(graph, components);
        double area = 0;
        double widest = 0;
        for (int i = 0; i < components.length; i++)
        {
            boxes[i] = GraphUtils.collectBounds(graph, components[i].cursor(), edges[i].edges(), labelAware);
            // Spacing is counted into each box's area. For example, two 60 x 40 boxes with spacing
            // 40 give 2 * 100 * 80 = 16000, and the square root is about 126.5.
            area += (boxes[i].getWidth() + spacing) * (boxes[i].getHeight() + spacing);
            widest = Math.max(widest, boxes[i].getWidth());
        }
        // DIRECT: rows in the order found, each at most as wide as the square of the total area
        double rowLimit = Math.max(widest, Math.sqrt(area));
        double x = 0;
        double y = 0;
        double rowHeight = 0;
        for (int i = 0; i < components.length; i++)
        {
            Rectangle2 box = boxes[i];
            // The first component of a row never wraps. Since rowLimit is at least the widest box,
            // every component fits in a row of its own.
            if (x > 0 && x + box.getWidth() > rowLimit)
            {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            // Snapping only moves forward, so the spacing gap never shrinks.
            double targetX = snap(x, horizontalGrid);
            double targetY = snap(y, verticalGrid);
            // The nodes are moved by the gap between the snapped target and the box corner. The
            // box includes labels when label-aware, so the labels land on the target too.
            GraphUtils.translateNodes(graph, components[i].nodes(), targetX - box.getX(), targetY - box.getY());
            x = targetX + box.getWidth() + spacing;
            // The row height includes the vertical snap shift, so the next row clears the lowest
            // box.
            rowHeight = Math.max(rowHeight, targetY - y + box.getHeight());
        }
    }

    /** The first grid line at or after the value; the value itself without a grid. */
    private double snap(double value, double grid)
    {
        if (grid <= 0)
        {
            return value;
        }
        // For example, with offset 5, grid 20 and value 47: ceil(42 / 20) = 3, giving 5 + 60 = 65.
        return offset + Math.ceil((value - offset) / grid) * grid;
    }
}
