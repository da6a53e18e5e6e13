package layout.routing;

import app.graph2.GraphSnapshot;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.Sorting;
import app.layout.Graph;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The group support of the barycenter sequencer. In a layering whose nodes belong to groups (the
 * node data names a node's group node as its source) the nodes of one group stay together in
 * each layer: a group takes the place of the mean position of its nodes, and its nodes keep
 * their own order inside it. The layouter hands it to the sequencer under
 * {@link LayoutConstants#GROUP_ORDER_KEY}.
 */
class Probe {

    private final Lookup lookup;
    private final Graph graph;
    private final boolean ready;
    /** The mean position of each group in each layer, computed when a layer is laid out. */
    private Map<Object, Float>[] groupPositions;

    /**
     * ready is fixed here. A node that gets a group node after construction does not switch the
     * group support on.
     */
    Probe(@Nonnull Graph graph, @Nonnull Lookup lookup) {
        this.lookup = lookup;
        this.graph = graph;
        boolean grouped = false;
        for (Node2 n : graph.getNodeArray()) {
            final NodeInfo2 info = lookup.stateOf(n);
            if (info != null && info.getSourceEdge() != null) {
                grouped = true;
                break;
            }
        }
        this.ready = grouped;
    }

    /** True when some node of the layering belongs to a group. */
    boolean isReady() {
        return ready;
    }

    /** The group node of the group that the node belongs to; null for a node outside groups. */
    Node2 resolveTarget(@Nonnull Node2 node) {
        final NodeInfo2 info = lookup.stateOf(node);
        return info == null ? null : info.getSourceEdge();
    }

    /**
     * The layers that the group spans: the data of its member in its first layer and of its
     * member in its last layer; null for a group without members.
     */
    GroupInfo getEntry(@Nonnull Node2 group) {
        // Scans every node on each call, and isGrouped pays the same cost.
        NodeInfo2 first = null;
        NodeInfo2 last = null;
        for (Node2 n : graph.getNodeArray()) {
            final NodeInfo2 info = lookup.stateOf(n);
            if (info != null && info.getSourceEdge() == group) {
                // The comparisons are strict. On equal indexes the member met first in the node
                // array stays first or last.
                if (first == null || info.getIndex() < first.getIndex()) {
                    first = info;
                }
                if (last == null || info.getIndex() > last.getIndex()) {
                    last = info;
                }
            }
        }
        return first == null ? null : new GroupInfo(group, first, last);
    }

    /**
     * Opens the reading of the group spans, closed by {@link #finish()}; the spans are read from
     * the layers as they stand at each call.
     */
    void start() {
    }

    /** Closes the reading that {@link #start()} opened. */
    void finish() {
    }

    /** True when the node is a group node with members in the layers. */
    boolean isGrouped(@Nonnull Node2 node) {
        return getEntry(node) != null;
    }

    /** True when the node belongs to the given group (its own group node is the other one). */
    boolean isNeighbour(@Nonnull Node2 node, @Nonnull Node2 group) {
        return resolveTarget(node) == group;
    }

    /**
     * Brings the nodes of each group together in every layer, a group at its mean position of
     * the last layout of the layer or else at the place of its first node; with <code>write</code>
     * the positions of the nodes go into <code>order</code>.
     */
    void update(@Nonnull Guard[] layers, @Nonnull int[] order, boolean write) {
        // Without groups the layers stay as they are and order is not touched.
        if (!ready) {
            return;
        }
        for (int i = 0; i < layers.length; i++) {
            final Guard layer = layers[i];
            // a group sorts by its mean position of the last layout of this layer, else by the
            // position of its first node
            final Map<Object, Float> recorded = groupPositions != null && i < groupPositions.length
                    ? groupPositions[i] : null;
            final Map<Object, Float> place = new HashMap<>();
            final Map<Object, Integer> own = new HashMap<>();
            final Map<Object, Float> placeOf = new HashMap<>();
            int pos = 0;
            for (ListNode cell = layer.head(); cell != null; cell = cell.getPrev()) {
                // A node outside groups is its own key, so it moves as a one-node group.
                final Object group = key(resolveTarget((Node2) cell.getValue()), cell.getValue());
                final Float mean = recorded != null ? recorded.get(group) : null;
                // The first member met fixes the group's place, and later members take the same
                // place. Without recorded means, the layer A1 B A2 gives A place 0 and B place 1,
                // and sorts to A1 A2 B.
                place.putIfAbsent(group, mean != null ? mean : (float) pos);
                placeOf.put(cell.getValue(), place.get(group));
                // The current position breaks ties. It keeps members in their order and orders
                // groups with equal places.
                own.put(cell.getValue(), pos++);
            }
            layer.sort(new Comparator<Object>() {
                @Override
                public int compare(Object a, Object b) {
                    final int c = Float.compare(placeOf.get(a), placeOf.get(b));
                    return c != 0 ? c : Sorting.compareInts(own.get(a), own.get(b));
                }
            });
            // order is indexed by node index and needs room for every node index when write is
            // true.
            if (write) {
                pos = 0;
                for (ListNode cell = layer.head(); cell != null; cell = cell.getPrev()) {
                    order[((Node2) cell.getValue()).getIndex()] = pos++;
                }
            }
        }
    }

    /** A node outside any group is a group of its own. */
    private static Object key(Object group, Object node) {
        return group != null ? group : node;
    }

    /** Keeps the groups together in the layers of the layering, too. */
    void apply(@Nonnull EdgeSection layering) {
        if (!ready) {
            return;
        }
        final Guard[] layers = new Guard[layering.getLayerIndex()];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new Guard(layering.getNode(i).getPlacement().cursor());
        }
        // An empty array is enough, since with write false order is never touched.
        update(layers, new int[0], false);
        for (int i = 0; i < layers.length; i++) {
            // The sorted guards go back to their layers here. Without this the layering keeps its
            // old order.
            layering.getNode(i).addBlock(layers[i]);
        }
    }

    /** The largest group id in each layer. */
    void computeNodeOrder(@Nonnull Guard[] layers, @Nonnull int[] groupIds, @Nonnull int[] levelSizes) {
        // levelSizes needs at least layers.length entries. max starts at 0, so an empty layer or
        // only negative ids give 0.
        for (int i = 0; i < layers.length; i++) {
            int max = 0;
            for (ListNode cell = layers[i].head(); cell != null; cell = cell.getPrev()) {
                max = Math.max(max, groupIds[((Node2) cell.getValue()).getIndex()]);
            }
            levelSizes[i] = max;
        }
    }

    /**
     * Sorts a layer by the given positions with the groups kept together: a group sorts by the
     * mean position of its nodes, a node inside its group by its own position. The new positions
     * go into <code>order</code>.
     */
    @SuppressWarnings("unchecked")
    void layoutItem(@Nonnull Guard layer, int layerIndex, @Nonnull final float[] positions, @Nonnull int[] order,
            boolean downward, GraphSnapshot snapshot) {
        // Grows the array to hold layerIndex. Arrays.copyOf keeps the earlier layers and pads the
        // new ones with null.
        if (groupPositions == null || groupPositions.length <= layerIndex) {
            groupPositions = groupPositions == null ? new Map[layerIndex + 1]
                    : Arrays.copyOf(groupPositions, layerIndex + 1);
        }
        final Map<Object, Float> means = new HashMap<>();
        final Map<Object, Integer> counts = new HashMap<>();
        final Map<Object, Object> groups = new HashMap<>();
        for (ListNode cell = layer.head(); cell != null; cell = cell.getPrev()) {
            final Node2 node = (Node2) cell.getValue();
            final Object group = key(resolveTarget(node), node);
            groups.put(node, group);
            // At this point the map holds sums; the next loop divides them by the member counts.
            // Positions 2 and 5 in group A give a mean of 3.5.
            means.merge(group, positions[node.getIndex()], Float::sum);
            counts.merge(group, 1, Integer::sum);
        }
        for (Map.Entry<Object, Float> e : means.entrySet()) {
            e.setValue(e.getValue() / counts.get(e.getKey()));
        }
        // update reads these means to place the groups on its later passes over this layer.
        groupPositions[layerIndex] = means;
        layer.sort(new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                final int c = Float.compare(means.get(groups.get(a)), means.get(groups.get(b)));
                return c != 0 ? c : Float.compare(positions[((Node2) a).getIndex()], positions[((Node2) b).getIndex()]);
            }
        });
        int pos = 0;
        for (ListNode cell = layer.head(); cell != null; cell = cell.getPrev()) {
            order[((Node2) cell.getValue()).getIndex()] = pos++;
        }
    }

    /** Forgets the group positions of the layers from the given one on. */
    void invalidateFrom(int layerIndex) {
        if (groupPositions != null) {
            // A negative index clears from 0. An index at or past the length clears nothing.
            for (int i = Math.max(0, layerIndex); i < groupPositions.length; i++) {
                groupPositions[i] = null;
            }
        }
    }
}
