/*
 * Lets callers record node placement constraints and node priorities, with nothing applied until
 * configure runs. Each place call appends a ConstraintApplier. configure replays these in
 * insertion order onto the PathBuilder it gets from an Anchor. If priorities were set, it then
 * sorts the output graph's nodes by priority and connects the nodes of each priority group to the
 * nodes of the group just before it. Priority settings live in one lazily created CapacityMap that
 * the setter methods write into.
 */
package layout.routing;

import app.binding.Node2;
import app.binding.KeyValueAccess;
import app.graph2.Graph;
import app.graph2.Sorting;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.util.Stream2;
import app.util.Errors;
import app.util.Marker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects ordering constraints and node priorities, then in configure turns both into one context
 * bound under Anchor.layerConstraintsMementoKey.
 */
public class OrderingConstraints extends Bindings {

    /**
     * Deferred constraint: it can be recorded before any PathBuilder exists and is replayed by
     * configure.
     */
    private interface ConstraintApplier {
        void apply(PathBuilder builder);
    }

    /**
     * Shared by placeBelow and placeAbove: upperNode is the node meant to sit higher, so
     * placeAbove swaps its arguments to fit.
     */
    private static class BelowAboveConstraint implements ConstraintApplier {

        private Node2 upperNode;
        private Node2 lowerNode;
        private int offset;
        private int index;

        public BelowAboveConstraint(@Nonnull Node2 upperNode, @Nonnull Node2 lowerNode, int offset, int index) {
            this.upperNode = upperNode;
            this.lowerNode = lowerNode;
            this.offset = offset;
            this.index = index;
        }

        @Override
        public final void apply(@Nonnull PathBuilder builder) {
            // offset and index pass through unchanged; the shorter overloads supply offset 1 and
            // index 0.
            builder.connectWithIndexAndOffset(upperNode, lowerNode, offset, index);
        }
    }

    private static class SameLayerConstraint implements ConstraintApplier {

        private final Node2 node;
        private final Node2 partnerNode;

        public SameLayerConstraint(@Nonnull Node2 node, @Nonnull Node2 partnerNode) {
            this.node = node;
            this.partnerNode = partnerNode;
        }

        @Override
        public final void apply(@Nonnull PathBuilder builder) {
            builder.linkNodes(node, partnerNode);
        }
    }

    private static class NodeFirstConstraint implements ConstraintApplier {

        private final Node2 node;

        public NodeFirstConstraint(@Nonnull Node2 node) {
            this.node = node;
        }

        @Override
        public final void apply(@Nonnull PathBuilder builder) {
            builder.addNode(node);
        }
    }

    private static class NodeLastConstraint implements ConstraintApplier {

        private final Node2 node;

        public NodeLastConstraint(@Nonnull Node2 node) {
            this.node = node;
        }

        @Override
        public final void apply(@Nonnull PathBuilder builder) {
            builder.findNode(node);
        }
    }

    /**
     * Kept in call order and replayed in that order.
     */
    private final ArrayList<ConstraintApplier> constraints = new ArrayList<ConstraintApplier>();
    /**
     * Created lazily by getNodePriorities. While null, configure skips the priority pass, and with
     * no constraints either it binds nothing.
     */
    private CapacityMap<Node2, Comparable> nodePriorities;

    public final void placeBelow(@Nonnull Node2 referenceNode, @Nonnull Node2 belowNode, int offset) {
        this.placeBelow(referenceNode, belowNode, offset, 0);
    }

    public final void placeBelow(@Nonnull Node2 referenceNode, @Nonnull Node2 belowNode) {
        this.placeBelow(referenceNode, belowNode, 1, 0);
    }

    public final void placeBelow(@Nonnull Node2 referenceNode, @Nonnull Node2 belowNode, int offset, int index) {
        if (referenceNode == null) {
            throw Errors.nullNamed("referenceNode");
        } else if (belowNode == null) {
            throw Errors.nullNamed("belowNode");
        } else {
            this.constraints.add(new BelowAboveConstraint(referenceNode, belowNode, offset, index));
        }
    }

    public final void placeAbove(@Nonnull Node2 referenceNode, @Nonnull Node2 aboveNode, int offset) {
        this.placeAbove(referenceNode, aboveNode, offset, 0);
    }

    public final void placeAbove(@Nonnull Node2 referenceNode, @Nonnull Node2 aboveNode) {
        this.placeAbove(referenceNode, aboveNode, 1, 0);
    }

    /**
     * Arguments are swapped so aboveNode becomes the upper node and referenceNode the lower one.
     */
    public final void placeAbove(@Nonnull Node2 referenceNode, @Nonnull Node2 aboveNode, int offset, int index) {
        if (referenceNode == null) {
            throw Errors.nullNamed("referenceNode");
        } else if (aboveNode == null) {
            throw Errors.nullNamed("aboveNode");
        } else {
            this.constraints.add(new BelowAboveConstraint(aboveNode, referenceNode, offset, index));
        }
    }

    public final void placeInSameLayer(@Nonnull Node2 referenceNode, @Nonnull Node2 sameLayerNode) {
        if (referenceNode == null) {
            throw Errors.nullNamed("referenceNode");
        } else if (sameLayerNode == null) {
            throw Errors.nullNamed("sameLayerNode");
        } else {
            this.constraints.add(new SameLayerConstraint(referenceNode, sameLayerNode));
        }
    }

    public final void placeFirstInLayer(@Nonnull Node2 node) {
        if (node == null) {
            throw Errors.nullNamed("node");
        } else {
            this.constraints.add(new NodeFirstConstraint(node));
        }
    }

    public final void placeLastInLayer(@Nonnull Node2 node) {
        if (node == null) {
            throw Errors.nullNamed("node");
        } else {
            this.constraints.add(new NodeLastConstraint(node));
        }
    }

    /**
     * Clears only the constraints; the priority map and its settings stay.
     */
    public final void clearConstraints() {
        this.constraints.clear();
    }

    /**
     * Never returns null: a missing map is created on demand. So each priority setter below leaves
     * a map in place, which makes configure run the priority pass.
     */
    @Nonnull
    public final CapacityMap<Node2, Comparable> getNodePriorities() {
        if (this.nodePriorities != null) {
            return this.nodePriorities;
        } else {
            this.nodePriorities = new CapacityMap<Node2, Comparable>(Comparable.class);
            return this.nodePriorities;
        }
    }

    /**
     * Replaces the map outright; later priority setter calls write into this instance.
     */
    public final void setNodePriorities(@Nonnull CapacityMap<Node2, Comparable> value) {
        this.nodePriorities = value;
    }

    /**
     * The unchecked cast only widens the wildcard so the function can be stored; results are used
     * just as Comparable.
     */
    public final void setPriorityFunction(@Nullable Function<Node2, ? extends Comparable> value) {
        this.getNodePriorities().setFunction((Function<Node2, Comparable>) value);
    }

    public final void setPriorityAccess(@Nonnull KeyValueAccess<Node2, ? extends Comparable> value) {
        this.getNodePriorities().setMapper((KeyValueAccess<Node2, Comparable>) value);
    }

    public final void setDefaultPriority(@Nullable Comparable value) {
        this.getNodePriorities().setValue(value);
    }

    public final void setPriorityMap(@Nullable Map<Node2, ? extends Comparable> value) {
        this.getNodePriorities().setMap((Map<Node2, Comparable>) value);
    }

    @Deprecated
    @Marker
    @Override
    protected void configure(Output output, Layouter layouter, NodeCopier copier) {
        boolean cancelled = LayoutFlags.isCancelled();
        if (this.constraints.size() == 0 && this.nodePriorities == null) {
            return;
        }

        // An Anchor layouter is reused so its own PathBuilder receives the constraints; otherwise
        // a fresh Anchor supplies one.
        Anchor layerer = layouter instanceof Anchor ? (Anchor) layouter : new Anchor();
        PathBuilder pb = layerer.getLabelLayout((Graph) null);
        // When the cancel flag is set, only the first constraint is applied.
        for (ConstraintApplier ca : this.constraints) {
            ca.apply(pb);
            if (cancelled) {
                break;
            }
        }

        app.binding.Graph graph = output.getGraph();
        int nodeCount = graph.getNodes().size();
        // Nodes are sorted ascending by priority, and NodeValueComparator puts null priorities
        // last.
        if (this.nodePriorities != null && nodeCount > 0) {
            KeyValueAccess<Node2, Comparable> nodePrios = this.nodePriorities.toMapper();
            Node2[] sortedNodes = Stream2.toArray(Node2.class, graph.getNodes());
            Sorting.sortArrayWith(sortedNodes, new NodeValueComparator(nodePrios));

            ArrayList<Node2> previousGroup = new ArrayList<Node2>();
            ArrayList<Node2> currentGroup = new ArrayList<Node2>();
            int i = 0;
            Comparable prio_last = null;

            // Stops at the first null priority, since only nulls follow it. Example with A=1, B=1,
            // C=2, D=3: A and B share a group, C gets connectNodes(A, C) and connectNodes(B, C),
            // and D gets only connectNodes(C, D). Order between groups is therefore carried along
            // the chain, and equal priorities are not linked.
            while (i < nodeCount) {
                Node2 node = sortedNodes[i];
                Comparable prio = nodePrios.get(node);
                if (cancelled) {
                    // Returning here skips the bind at the end, so no context is stored.
                    return;
                } else if (prio == null) {
                    break;
                }

                // a higher priority starts a new group; every node of the group before precedes it
                if (prio_last != null && prio.compareTo(prio_last) > 0) {
                    // Swapping reuses the cleared list as the new current group, so only the group
                    // just before is kept for connecting.
                    ArrayList<Node2> recycled = previousGroup;
                    recycled.clear();
                    previousGroup = currentGroup;
                    currentGroup = recycled;
                }

                prio_last = prio;
                currentGroup.add(node);
                if (previousGroup.size() > 0) {
                    Iterator lst = previousGroup.iterator();

                    while (lst.hasNext()) {
                        Node2 last = (Node2) lst.next();
                        pb.connectNodes(last, node);
                        if (cancelled) {
                            break;
                        }
                    }
                }

                if (cancelled) {
                    break;
                }

                ++i;
            }
        }

        // Reached with an empty constraint list too, as long as a priority map exists.
        this.bindValue(output, Anchor.layerConstraintsMementoKey, pb.createContext());
    }

    /**
     * Orders by the looked-up value. Null values sort after every non-null one, and two nulls
     * compare equal. A non-Node2 argument is looked up as null.
     */
    private static class NodeValueComparator implements Comparator<Object> {

        private final KeyValueAccess<Node2, Comparable> function;

        public NodeValueComparator(@Nonnull KeyValueAccess<Node2, Comparable> function) {
            this.function = function;
        }

        @Override
        public final int compare(Object objA, Object objB) {
            Node2 nodeA = objA instanceof Node2 ? (Node2) objA : null;
            Node2 nodeB = objB instanceof Node2 ? (Node2) objB : null;
            Comparable valA = this.function.get(nodeA);
            Comparable valB = this.function.get(nodeB);
            if (valA == null && valB == null) {
                return 0;
            } else if (valA == null) {
                return 1;
            } else {
                return valB == null ? -1 : valA.compareTo(valB);
            }
        }
    }
}
