/*
 * Builds a marquee selection in two phases. It first unions the labels' bounds relative to
 * relativeTo into one rectangle, then adds to selectedCells each child of relativeTo in the graph
 * found from the context that lies inside it. It then walks every entry of selectedCells, follows
 * each of its edges, and adds to selectedNodes every edge child whose location lies in that
 * rectangle. Both sets belong to the caller and are only added to.
 */
package app.view.input;

import java.util.HashSet;
import java.util.Iterator;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.EdgeDirection;
import app.binding.Graph;
import app.binding.GraphNode;
import app.binding.LabelNode;
import app.binding.Node2;
import app.binding.TreeUtil;
import app.geometry.Accumulator;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.PointView;

/**
 * Identifies elements that match user selection conditions.
 */
class SelectionCollector
{
    /**
     * Adds to {@code selectedCells} the cells lying inside the union of the
     * bounds of the given labels, then adds to {@code selectedNodes} the child
     * nodes of those cells' edges that lie inside the same region.
     */
    static final void collectSelection(
        final ToolContext ctx,
        final Iterable<LabelNode> selectionList,
        final HashSet<Node2> selectedCells,
        final HashSet<GraphNode> selectedNodes,
        final Node2 relativeTo)
    {
        // Starts from Bounds.EMPTY and grows by each label's bounds, taken relative to relativeTo
        // so they share the coordinate space of its children.
        final Accumulator union = new Accumulator(Bounds.EMPTY);
        final boolean abort = FeatureFlags.isDisabled();

        FOR:
        {
            for (final LabelNode selected : selectionList)
            {
                if (abort)
                    break FOR;

                Geometry.union(union, union, TreeUtil.getBoundsRelativeTo(selected, relativeTo, ctx));
            }
        }

        final Bounds marquee = Geometry.toRect(union);

        final Graph graph = ControlFlags.findGraph(ctx);

        // Reused: during the scan it holds whether the current child is a group; in the edge phase
        // it holds whether iterator1 has another cell.
        boolean includeChildren = false;
        Iterator<Node2> iterator1;
        // true once iterator1 has been checked for a further element
        boolean checked;

        SCAN:
        {
            if (graph != null)
            {
                iterator1 = graph.getChildren(relativeTo)
                                              .iterator();

                while (iterator1.hasNext())
                {
                    final Node2 entry = iterator1.next();
                    final PointView nodeBounds = entry.getPointView();

                    includeChildren = graph.isGroup(entry);

                    if (abort)
                    {
                        checked = true;
                        break SCAN;
                    }

                    // A group counts only if its top-left and bottom-right both fall inside the
                    // marquee grown by EPSILON; other nodes need just their center inside. With
                    // marquee (0,0)-(10,10), a group spanning (2,2)-(12,8) is rejected, while a
                    // plain node with that span, center (7,5), is added.
                    if (includeChildren ? marquee.inflate(EPSILON).containsPoint(Geometry.topLeft(nodeBounds))
                        && marquee.inflate(EPSILON).containsPoint(Geometry.bottomRight(nodeBounds))
                        : marquee.inflate(EPSILON).containsPoint(Geometry.center(nodeBounds)))
                        selectedCells.add(entry);
                }
            }

            // Without a graph nothing is added to either set.
            if (graph == null)
                return;

            // The edge phase walks all of selectedCells, including any cells the caller placed
            // there before this call.
            iterator1 = selectedCells.iterator();
            checked = false;
        }

        // Acts as a state machine: with checked false, the next pass tests iterator1 for another
        // cell; with checked true, includeChildren tells whether that cell exists and should have
        // its edges processed.
        CELLS:
        while (true)
        {
            Iterator<?> nextSource;

            ADVANCE:
            {
                if (checked)
                {
                    if (includeChildren)
                    {
                        // Takes the next cell and gathers its edges in every direction.
                        final Iterator<Component2> iterator2 = graph.getEdgesAt(iterator1.next(),
                            EdgeDirection.ALL).iterator();

                        EDGES:
                        while (true)
                        {
                            boolean hasNext = iterator2.hasNext();

                            COMPONENTS:
                            while (hasNext)
                            {
                                final Component2 cell = iterator2.next();
                                final Iterator<GraphNode> iterator3 = cell.getChildren().iterator();

                                nextSource = iterator3;

                                if (abort)
                                    break ADVANCE;

                                while (iterator3.hasNext())
                                {
                                    final GraphNode node = iterator3.next();
                                    // Edge children are tested by location only, against the
                                    // marquee without the EPSILON margin.
                                    hasNext = Geometry.containsPosition(marquee, node.getLocation());

                                    if (abort)
                                        continue COMPONENTS;

                                    if (hasNext)
                                        selectedNodes.add(node);

                                    if (abort)
                                        break;
                                }

                                if (abort)
                                    break;

                                // Jumps back to reread iterator2.hasNext(), since hasNext was
                                // overwritten with the last containment result.
                                continue EDGES;
                            }

                            if (abort)
                                break;

                            // All edges of this cell are done; clearing checked makes the next
                            // pass test iterator1 again.
                            checked = false;
                            continue CELLS;
                        }
                    }

                    // No cells remain, so collection ends.
                    break;
                }

                nextSource = iterator1;
            }

            // Records whether the source has another element, so the next pass either processes
            // that cell or ends.
            includeChildren = nextSource.hasNext();
            checked = true;
        }
    }

    // Tolerance for the containment tests.
    private static final double EPSILON = 0.001;
}
