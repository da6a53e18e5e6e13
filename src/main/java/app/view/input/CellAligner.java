/*
 * Removes bend nodes of edges from a graph, optionally collapsing a run of adjacent bends into
 * one. removeMatching deletes each matching node, calling the optional callbacks before and after
 * the removal. removeMatchingGrouped buckets matching nodes by owning edge and lets
 * splitContiguous split them into runs of consecutive bend indices; splitContiguous also calls
 * flags.prepare for that edge. Each run is then either deleted outright, or widened by
 * balanceGroup so that relocateGroup can move its first bend and delete the rest. Segment
 * orientations come from ItemFlags by index.
 */
package app.view.input;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.GraphNode;
import app.binding.Lifecycle;
import app.binding.UndoManager;
import app.geometry.AnchorLocation;
import app.geometry.Geometry;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.ListEnumerable;
import app.util.ListUtils;
import app.util.Stream2;
import app.view.LegacyStrings;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Helpers that remove graph nodes, merging contiguous nodes of the same edge where possible.
 */
class CellAligner {
    /**
     * Grows the run in place with neighbouring bends before relocation. A single bend gets a
     * forward extension followed by one backward step if the forward step worked. Failing that, an
     * interior bend takes both neighbours; otherwise two backward steps are tried.
     */
    private static void balanceGroup(ArrayList<GraphNode> group, ItemFlags flags) {
        Component2 edge = group.get(0).getOwner();
        int min = ControlFlags.indexOfBendInEdge(group.get(0));
        int max = ControlFlags.indexOfBendInEdge(Stream2.last(group));

        // A single node is widened by a neighbour on one or both sides.
        if (group.size() == 1) {
            // An edge whose only bend is this one is left as is; relocateGroup would return early
            // for it anyway.
            if (edge.getChildren().size() == 1)
                return;

            if (extendGroupForward(edge, group, flags)) {
                extendGroupBackward(edge, group, flags);
                return;
            }

            // Interior means not the first or last bend: with 5 bends and min = 2, bends 1 and 3
            // are added, giving the run 1..3.
            if (min > 0 && min < edge.getChildren().size() - 1) {
                group.add(0, edge.getChildren().getAt(min - 1));
                group.add(edge.getChildren().getAt(min + 1));
                return;
            }

            extendGroupBackward(edge, group, flags);
            extendGroupBackward(edge, group, flags);
            return;
        }

        // For a longer run, one backward step is added only when the orientation at index min
        // matches the one at max + 1. For example, run 2..3 compares orientations 2 and 4.
        if (flags.getOrientation(edge, min) == flags.getOrientation(edge, max + 1)) {
            extendGroupBackward(edge, group, flags);
        }
    }

    /**
     * Adds at most one neighbouring bend, bend firstIndex - 1 or bend lastIndex + 1, and returns
     * whether one was added; candidates outside the bend list are ignored. Backward mode accepts
     * any in-range candidate. Forward mode keeps a candidate only when hasAlternatingSide at the
     * tested index equals its value at firstIndex.
     */
    private static boolean extendGroup(Component2 edge, ArrayList<GraphNode> group,
                                   boolean forward, ItemFlags flags) {

        ListEnumerable segments = edge.getChildren();
        GraphNode first = group.get(0);
        GraphNode last = group.get(group.size() - 1);
        int firstIndex = ControlFlags.indexOfBendInEdge(first);
        int lastIndex = ControlFlags.indexOfBendInEdge(last);

        // When extending forward, only neighbours on the same side as the first node are taken.
        boolean preferAlternating;
        GraphNode before = null;
        GraphNode after = null;
        if (forward) {
            preferAlternating = hasAlternatingSide(edge, firstIndex, flags);
        } else
            preferAlternating = false;

        if (firstIndex > 0 && (!forward || hasAlternatingSide(edge, firstIndex - 1, flags) == preferAlternating)) {
            before = (GraphNode) segments.getAt(firstIndex - 1);
        }

        if (lastIndex < edge.getChildren().size() - 1 && (!forward || hasAlternatingSide(edge, firstIndex + 1, flags) == preferAlternating)) {
            after = (GraphNode) segments.getAt(lastIndex + 1);
        }

        if (before == null && after == null)
            return false;

        if (before == null) {
            group.add(after);
            return true;
        }
        if (after == null) {
            group.add(0, before);
            return true;
        }

        // Both neighbours exist: take the closer one.
        if (PointUtils.distance(before.getLocation(), first.getLocation()) < PointUtils.distance(after.getLocation(), last.getLocation())) {
            group.add(0, before);
            return true;
        }

        group.add(after);
        return true;
    }

    private static boolean extendGroupBackward(Component2 edge, ArrayList<GraphNode> group, ItemFlags flags) {
        return extendGroup(edge, group, false, flags);
    }

    private static boolean extendGroupForward(Component2 edge, ArrayList<GraphNode> group, ItemFlags flags) {
        return extendGroup(edge, group, true, flags);
    }

    /**
     * Compares the corner at index with the corners before and after it. Index -1 and index size
     * resolve to the head and tail port locations through cornerPointAt. Which coordinates are
     * compared depends on whether the orientation at index is HORIZONTAL.
     */
    private static boolean hasAlternatingSide(Component2 edge, int index, ItemFlags flags) {
        AnchorLocation middle = cornerPointAt(index, edge);
        AnchorLocation previous = cornerPointAt(index - 1, edge);
        AnchorLocation next = cornerPointAt(index + 1, edge);
        if (flags.getOrientation(edge, index) == LineOrientation.HORIZONTAL)
            return (next.getY() > middle.getY()) != (previous.getX() > middle.getX());
        else
            return (next.getX() > middle.getX()) == (previous.getY() > middle.getY());
    }

    /**
     * Skips null entries, nodes the graph no longer contains, and nodes failing the predicate.
     * Each callback is optional and is invoked only when non-null: removing before removeItem and
     * removed after it.
     */
    static final void removeMatching(Graph graph, Iterable<GraphNode> items, Predicate<EditableItem> predicate, Consumer<EditableItem> removing, Consumer<EditableItem> removed) {
        for (GraphNode node : Stream2.toList(items)) {
            if (node != null && graph.containsItem(node) && predicate.test(node)) {
                if (removing != null)
                    removing.accept(node);

                graph.removeItem(node);

                if (removed != null)
                    removed.accept(node);
            }
        }
    }

    /**
     * Groups use a HashMap keyed by edge, so the order in which edges are processed is
     * unspecified. Within one edge, runs are handled in ascending bend order.
     */
    static final void removeMatchingGrouped(Graph graph, Iterable<GraphNode> items, Predicate<EditableItem> predicate, Consumer<EditableItem> removing, Consumer<EditableItem> removed, ItemFlags flags) {
        HashMap<Component2, ArrayList<GraphNode>> selected = new HashMap<>();
        for (GraphNode node : items) {
            if (graph.containsItem(node) && predicate.test(node)) {
                Component2 edge = node.getOwner();
                if (!selected.containsKey(edge))
                    selected.put(edge, new ArrayList<GraphNode>());

                selected.get(edge).add(node);
            }
        }

        for (Map.Entry<Component2, ArrayList<GraphNode>> entry : selected.entrySet()) {
            Iterable<GraphNode> list = entry.getValue();
            for (ArrayList<GraphNode> group : splitContiguous(list, graph, entry.getKey(), flags)) {
                // Drop nodes that no longer belong to an edge
                for (GraphNode node : group.toArray(new GraphNode[group.size()])) {
                    if (node.getOwner() == null)
                        group.remove(node);
                }

                // Skipping empty runs matters because every helper below reads group.get(0).
                if (group.size() == 0)
                    continue;

                // Groups touching a non-orthogonal segment and full spans are removed directly,
                // all others are merged into their first node
                if (touchesNonOrthogonal(group, flags))
                    removeMatching(graph, new ArrayList<>(group), predicate, removing, removed);
                else if (isFullSpan(group, flags)) {
                    // A full span removes every child of the edge that passes the predicate, not
                    // only the nodes in this run.
                    removeMatching(graph, Stream2.toList(group.get(0).getOwner().getChildren()), predicate, removing, removed);
                } else {
                    balanceGroup(group, flags);

                    CellAligner.relocateGroup(graph, group, predicate, flags, removing, removed);
                    // Bends of this edge were moved or removed since splitContiguous prepared the
                    // flags, so the edge is marked for a fresh prepare.
                    flags.invalidate(entry.getKey());
                }
            }
        }
    }

    /**
     * Maps a bend index to a point. Indices inside the bend list give that bend's location,
     * negative indices give the head port location, and indices at or past the end give the tail
     * port location. For example, with 3 bends, index -1 is the head port and index 3 is the tail
     * port.
     */
    private static final AnchorLocation cornerPointAt(int index, Component2 edge) {
        if (index >= 0 && index < edge.getChildren().size())
            return edge.getChildren().getAt(index).getLocation();
        else if (index < 0)
            return ControlFlags.getPortLocation(edge.getHead());
        else
            return ControlFlags.getPortLocation(edge.getTail());
    }

    /**
     * Returns false whenever head and tail ports have different owners. Otherwise it returns true
     * for edges with at most 4 bends, or when the run covers all bends but at most one: with 6
     * bends, a run of 5 qualifies and a run of 4 does not.
     */
    private static final boolean isFullSpan(ArrayList<GraphNode> group, ItemFlags flags) {
        Component2 edge = group.get(0).getOwner();
        if (edge.getHead().getOwner() != edge.getTail().getOwner())
            return false;

        return edge.getChildren().size() <= 4 || group.size() >= edge.getChildren().size() - 1;
    }

    /**
     * start and end are the corners just outside the run. The optional undo edit wraps only the
     * move of the first bend and is closed with onStop before the other nodes are removed.
     */
    private static final void relocateGroup(Graph graph, ArrayList<GraphNode> group, Predicate<EditableItem> predicate, ItemFlags flags, Consumer<EditableItem> removing, Consumer<EditableItem> removed) {
        GraphNode first = group.get(0);
        GraphNode last = Stream2.last(group);
        Component2 edge = first.getOwner();
        ListEnumerable items = edge.getChildren();
        int firstIndex = ControlFlags.indexOfBendInEdge(first);
        int lastIndex = ControlFlags.indexOfBendInEdge(last);
        AnchorLocation start = CellAligner.cornerPointAt(firstIndex - 1, edge);
        AnchorLocation end = CellAligner.cornerPointAt(lastIndex + 1, edge);
        boolean horizontal = (flags.getOrientation(edge, firstIndex) == LineOrientation.HORIZONTAL);
        if (edge.getChildren().size() == 1)
            return;

// Update undo manager
        Lifecycle undoable = null;
        UndoManager undoManager = graph.lookup(UndoManager.class);
        if (undoManager != null) {
            ArrayList<Object> state = new ArrayList<Object>();
            state.add(first);
            undoable = undoManager.beginEdit(
                    LegacyStrings.convert("Move.UndoName"),
                    LegacyStrings.convert("Move.RedoName"),
                    state, null);
        }

// Move the first node so that it replaces the whole group.
        if (group.size() == items.size() && items.size() % 2 == 0) {
            // useStart and horizontal both true, or both false, give (start.x, end.y); a mismatch
            // gives (end.x, start.y).
            boolean useStart = (PointUtils.distance(start, first.getLocation()) < PointUtils.distance(end, Stream2.last(group).getLocation()));
            if (useStart == horizontal)
                graph.setNodeLocation(first, new Point(start.getX(), end.getY()));
            else
                graph.setNodeLocation(first, new Point(end.getX(), start.getY()));
        } else if (horizontal)
            graph.setNodeLocation(first, new Point(last.getLocation().getX(), first.getLocation().getY()));
        else
            graph.setNodeLocation(first, new Point(first.getLocation().getX(), last.getLocation().getY()));

        if (undoable != null) {
            undoable.onStop();
        }

        // Starting at 1 keeps the relocated first bend; every removal is again gated by
        // containsItem and the predicate.
        for (int i = 1; i < group.size(); i++) {
            // The remaining nodes of the group are removed.
            GraphNode node = group.get(i);
            if (graph.containsItem(node) && predicate.test(node)) {
                if (removing != null)
                    removing.accept(node);

                graph.removeItem(node);

                if (removed != null)
                    removed.accept(node);
            }
        }
    }

    /**
     * Sorts by bend index and opens a new run whenever an index is not the previous one plus one.
     * Indices 1,2,4,5,6 give [1,2] and [4,5,6]; a repeated index starts its own run.
     */
    private static Iterable<ArrayList<GraphNode>> splitContiguous(Iterable<GraphNode> seq, Graph graph, Component2 edge, ItemFlags flags) {
        ArrayList<ArrayList<GraphNode>> groups = new ArrayList<ArrayList<GraphNode>>();
        int last = -2;

        ArrayList<GraphNode> list = ListUtils.toArrayList(seq);
        list.sort(Comparator.comparingInt(ControlFlags::indexOfBendInEdge));
        Cursor2 cursor;

        // Prepares the flags for this edge before any orientation is read for its runs.
        flags.prepare(graph, edge);

        cursor = CollectionUtils.cursorOf(list);
        ArrayList<GraphNode> group = null;
        while (cursor.moveNext()) {
            GraphNode node = (GraphNode) cursor.current();
            int index = ControlFlags.indexOfBendInEdge(node);
            if (index == last + 1 && group != null) {
                group.add(node);
            } else {
                group = new ArrayList<GraphNode>();
                groups.add(group);
                group.add(node);
            }

            last = index;
        }

        return groups;
    }

    /**
     * Checks the orientation at the first bend's index and at one past the last bend's index.
     */
    private static boolean touchesNonOrthogonal(ArrayList<GraphNode> group, ItemFlags flags) {
        Component2 edge = group.get(0).getOwner();
        return flags.getOrientation(edge, ControlFlags.indexOfBendInEdge(group.get(0))) == LineOrientation.NON_ORTHOGONAL
                || flags.getOrientation(edge, ControlFlags.indexOfBendInEdge(group.get(group.size() - 1)) + 1) == LineOrientation.NON_ORTHOGONAL;
    }
}
