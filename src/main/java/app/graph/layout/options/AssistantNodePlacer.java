package app.graph.layout.options;

import app.graph2.TypeKey;
import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Placement;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.Graph;
import app.layout.NodeBounds;

import java.util.ArrayList;
import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Places the children of a root. Children whose target node reads true under assistantKey are
 * assistants and go to the Binding; the rest go to childPlacer.
 */
public class AssistantNodePlacer extends AbstractLayouter {
    @Nonnull
    public static final TypeKey<Boolean> assistantKey = new TypeKey<Boolean>(Boolean.class, AssistantNodePlacer.class, "AssistantNodePlacer", "AssistantNodeDpKey");

    private Link childPlacer;
    private Binding assistant;


    public AssistantNodePlacer() {
        this(Region.IDENTITY);
    }

    public AssistantNodePlacer(@Nonnull final Region nodeConnectionRouter) {
        super(nodeConnectionRouter);

        // Both placers share the router passed in, so assistants and other children connect the
        // same way.
        assistant = new Binding(nodeConnectionRouter);
        childPlacer = new TreeEdgeRouter2(nodeConnectionRouter, Alignment.CENTER);

        ((TreeEdgeRouter2) childPlacer).setReversed(true);
        ((TreeEdgeRouter2) childPlacer).setRootAlignment(Alignment.MEDIAN);
    }


    /**
     * Unused here because all placement is handed to the assistant placer; reaching it means the
     * delegation broke.
     */
    @Nonnull
    @Override
    protected Direction directionOf(final Node2 v) {
        throw new IllegalStateException("Should not be called");
    }

    @Override
    public void doLayout(@Nonnull final Node2 root, @Nonnull final AttributeMap dp) {
        final Graph graph = (Graph) root.getGraph();
        // Find the first child edge that does not lead to an assistant
        Edge cell = findFirstUnfilteredCell(graph, root);

        // Alternate mode is on only when at least one non-assistant child exists; with only
        // assistants, or no children, it is off.
        if (cell != null) {
            if (cell != root.lastOutEdge()) {
                graph.changeEdge(cell, cell.source(),
                    cell.source().lastOutEdge(),
                    cell.getTargetNode(), null, Placement.AFTER, Placement.BEFORE);
            }
            assistant.setAlternate(true);
        } else {
            assistant.setAlternate(false);
        }

        assistant.doLayout(root, dp);
    }

    @Nullable
    @Override
    public EdgeRouter createChildLayout(@Nonnull final Layout algorithm, @Nonnull final Graph layoutGraph, @Nonnull final Node2 root) {
        // empty children?
        if (root.getSize() == 0) {
            return null;
        }
        return new AssistantPlacement(this, layoutGraph, root);
    }

    @Override
    public double getSpacing() {
        return super.getSpacing();
    }

    @Override
    public void setSpacing(final double dist) {
        // The assistant placer keeps its own distances, so spacing changes must be forwarded or
        // the two would drift apart.
        super.setSpacing(dist);
        assistant.setDistances(dist);
    }

    @Nonnull
    @Override
    public Layout.LayoutNode layoutChildren(@Nonnull final Reader secondary,
                                            @Nonnull final Reader primary, @Nonnull final Graph layoutGraph,
                                            @Nonnull final Node2 root,
                                            @Nonnull final Direction drawingDirection) {
        // No children: shortcut
        if (root.getSize() == 0) {
            return (Layout.LayoutNode) secondary.read(root);
        }

        this.secondaryData = secondary;
        this.primaryData = primary;
        this.graph = layoutGraph;
        this.placements = new ArrayList<>();

        // Find the first child edge that does not lead to an assistant
        Edge cell = findFirstUnfilteredCell(layoutGraph, root);

        if (cell != null) {
            if (cell != root.lastOutEdge()) {
                layoutGraph.changeEdge(cell, cell.source(),
                    cell.source().lastOutEdge(),
                    cell.getTargetNode(), null, Placement.AFTER, Placement.BEFORE);
            }
            assistant.setAlternate(true);
        } else {
            assistant.setAlternate(false);
        }

        return assistant.layoutChildren(secondary, primary, layoutGraph, root,
                drawingDirection);
    }

    /**
     * Returns the first child edge whose target is not an assistant. Without the assistantKey
     * attribute every child counts as non-assistant, so the head is returned. Returns null when
     * there are no children or all are assistants.
     */
    private static Edge findFirstUnfilteredCell(final Graph graph, final Node2 root) {
        final Reader dpFilter = graph.getDataProvider(assistantKey);
        Edge cell = root.getHead();

        while (cell != null) {
            if (dpFilter == null || !dpFilter.readBoolean(cell.getTargetNode())) {
                return cell;
            }

            cell = cell.getNext();
        }

        return null;
    }

    @Override
    protected Box placeNode(final Node2 v,
                            @Nonnull final Direction drawingDirection) {
        // not needed
        throw new IllegalStateException("Should not be called");
    }

    @Nonnull
    public Link getChildPlacer() {
        return childPlacer;
    }

    public void setChildPlacer(@Nonnull final Link childPlacer) {
        // The annotation is not enforced at runtime, so null is still rejected here.
        if (childPlacer == null) {
            throw new IllegalArgumentException("Child node placer must not be null!");
        }

        if (childPlacer instanceof RootedTreeLayout) {
            throw new IllegalArgumentException(
                    "CompactNodePlacer is not supported as child node placer of assistant placer.");
        }

        this.childPlacer = childPlacer;
    }

    @Nullable
    @Override
    public Comparator<Object> createOrderComparator() {

        // fetch separate comparator for assistants from assistant placer
        final Comparator<Object> assistantComparator = assistant.comparator();
        // fetch separate comparator for other children from their placer
        final Comparator<Object> mainComparator = (childPlacer instanceof BoundOrdering) ? ((BoundOrdering) childPlacer)
                .comparator() : null;

        return combineComparators(assistantComparator, mainComparator);
    }

    /**
     * Returns a new comparator that can be used for sorting edges from the root
     * node that's the assistant parent to a node.
     * <p/>
     * Edges that point to assistant nodes are sorted using the
     * firstComparator. Edges that point to non-assistant nodes are sorted using
     * the second comparator. If the edges point to different types of nodes
     * (one to assistant, the other to non-assistant) an assistant node is
     * sorted before a non-assistant node.
     *
     * @param firstComparator  Used for comparing edges that point to a assistant node.
     * @param secondComparator Used for comparing edges that point to a non-assistant node.
     * @return A new comparator that can be used to sort edges from an assistant parent.
     */
    @Nonnull
    public static final Comparator<Object> combineComparators(@Nullable final Comparator<Object> firstComparator,
                                                              @Nullable final Comparator<Object> secondComparator) {
        return new CombinedComparator(firstComparator, secondComparator);
    }

    /**
     * A comparator that combines two child ordering comparators based on whether
     * the edge points to an assistant node or not. Edges that point to an assistant
     * node always come first. If both edges have the same assistant status, the
     * result of the first or second comparator as appropriate is returned.
     */
    private static final class CombinedComparator implements
            Comparator<Object> {
        private final Comparator<Object> firstComparator;
        private final Comparator<Object> secondComparator;

        public CombinedComparator(final Comparator<Object> firstComparator,
                                  final Comparator<Object> secondComparator) {
            this.firstComparator = firstComparator;
            this.secondComparator = secondComparator;
        }

        @Override
        public final int compare(final Object o1, final Object o2) {
            // Both arguments must be edges, or the casts throw.
            final Edge cell1 = (Edge) o1;
            final Edge cell2 = (Edge) o2;
            // The flag is read from the first edge's graph only, so both edges must belong to the
            // same graph.
            final Reader dpFilter = cell1.getGraph().getDataProvider(assistantKey);
            final boolean assistant1 = dpFilter != null
                    && dpFilter.readBoolean(cell1.getTargetNode());
            final boolean assistant2 = dpFilter != null
                    && dpFilter.readBoolean(cell2.getTargetNode());

            if (assistant1 != assistant2) {
                // the assistant node comes first, the main node second
                return (assistant1) ? -1 : 1;
            } else if (assistant1 && assistant2) {
                return (firstComparator != null) ? firstComparator.compare(o1,
                        o2) : 0;
            } else {
                return (secondComparator != null) ? secondComparator.compare(o1,
                        o2) : 0;
            }
        }
    }

    /**
     * A comparator that ignores the order.
     */
    private final static class ZeroComparator implements Comparator<Object> {
        @Override
        public final int compare(final Object o1, final Object o2) {
            return 0;
        }
    }

    /**
     * Temporarily moves the non-assistant children under a dummy node so childPlacer can lay them
     * out. finish() moves them back.
     */
    private static class AssistantPlacement implements EdgeRouter {
        final ConnectionRouter scratch;
        private final Graph graph;
        private final Node2 node;
        private Edge pendingCell;
        private final AssistantNodePlacer owner;


        AssistantPlacement(final AssistantNodePlacer owner, final Graph graph, final Node2 root) {
            this.owner = owner;
            scratch = new ConnectionRouter();
            this.graph = graph;
            node = root;
        }


        @Override
        public void place(final AttributeMap attributes, final AttributeMap paths, final AttributeMap dps) {
            // Add a dummy node and move all non-assistant children of the
            // node to it
            final Node2 assistantParent = graph.createNode();
            final NodeBounds assistantParentBounds = graph.getNodeBounds(assistantParent);
            assistantParentBounds.setSize(1.0, 1.0);
            assistantParentBounds.setLocation(0.0, 0.0);
            paths.set(assistantParent, scratch);

            final Reader dpFilter = graph.getDataProvider(assistantKey);

            // Sort the children locally and add the assistant dummy node as
            // the parent of these nodes
            if (node.getSize() > 0) {
                // The node's comparator moves to the dummy, which now owns the non-assistant
                // children.
                final Comparator<Object> comp = (Comparator<Object>) dps.get(node);
                // clear order before moving child edges
                dps.set(node, new ZeroComparator());
                // order children at dummy instead
                dps.set(assistantParent, comp);

                // sort children if necessary
                if (comp != null) {
                    final ElementSet edges = new ElementSet();
                    Edge cell = node.getHead();

                    while (cell != null) {
                        if (dpFilter == null
                                || !dpFilter.readBoolean(cell.getTargetNode())) {
                            edges.add(cell);
                        }

                        cell = cell.getNext();
                    }
                    // Sorting before re-attaching means the edges arrive at the dummy in
                    // comparator order.
                    edges.sort(comp);
                    EdgeIterator it = edges.newIterator();

                    while (it.hasNext()) {
                        graph.changeEdge(it.currentEdge(),
                                assistantParent, it.currentEdge().getTargetNode());
                        it.advance();
                    }

                    // finally the node itself needs to be sorted
                    node.sortPrimary(comp);
                } else {
                    Edge cell = node.getHead();

                    while (cell != null) {
                        // The next edge is read first so the walk over the node's children
                        // survives the move to the dummy.
                        Edge next = cell.getNext();

                        if (dpFilter == null
                                || !dpFilter.readBoolean(cell.getTargetNode())) {
                            graph.changeEdge(cell, assistantParent, cell.getTargetNode());
                        }

                        cell = next;
                    }
                }
            }

            // Connects node and dummy only when the dummy received children. Otherwise the dummy
            // is marked placed at once and finish() does nothing.
            if (assistantParent.getSize() > 0) {
                pendingCell = graph.createEdge(node, assistantParent);
            } else {
                graph.removeNode(assistantParent);
            }

            // Children under the dummy are laid out by childPlacer, not by this placer.
            attributes.set(assistantParent, owner.childPlacer);
        }

        @Override
        public void finish() {
            if (pendingCell == null) {
                return;
            }

            final Node2 assistantParent = pendingCell.getTargetNode();
            Point sourceOffset = graph.getSourceOffset(pendingCell);
            Guard currentPoints = graph.getBendPointChain(pendingCell);
            // Each moved edge's route starts with the node-to-dummy bends, then passes the dummy's
            // center, then follows its own bends.
            currentPoints.add(graph.getCenter(assistantParent));
            Edge cell = assistantParent.getHead();

            // Move the children back from the dummy node to the node
            while (cell != null) {
                Edge next = cell.getNext();
                graph.changeEdge(cell, node, cell.getTargetNode());
                // Each edge gets its own copy, so the shared prefix is not changed by later edges.
                Guard newPoints = new Guard(currentPoints);
                newPoints.addAll(graph.getBendPointChain(cell));
                graph.setBendPoints(cell, newPoints);
                graph.setSourceOffset(cell, sourceOffset);
                cell = next;
            }

            // The dummy is marked placed only after all its children have been moved back to the
            // node.
            graph.removeNode(assistantParent);
        }
    }
}
