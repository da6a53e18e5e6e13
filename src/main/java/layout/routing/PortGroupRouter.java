package layout.routing;

import app.graph2.Reader;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Point;
import app.graph2.Factory;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.EdgeLabel2;
import app.layout.Graph;
import app.layout.Keys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Handles port groups: edges that share a port group at a node are given
 * the same port side at that node.
 */
class PortGroupRouter {

    /** Key of the map from grouped source ends to their group's representative edge. */
    static final Object sourceKey =
        "PortGroupHelper.SOURCE_PORT_GROUP_MASTER_EDGE_DPKEY";

    /** Key of the map from grouped target ends to their group's representative edge. */
    static final Object targetKey =
        "PortGroupHelper.TARGET_PORT_GROUP_MASTER_EDGE_DPKEY";

    /** The graph whose readers this router manipulates. */
    private final Graph graph;

    /** Source port-group reader captured at construction. */
    private final Reader sourcePortGroup;

    /** Target port-group reader captured at construction. */
    private final Reader targetPortGroup;

    /** Edge groups per node, filled by {@link #collectPortGroups(Lookup)}. */
    private final NodeMap routing;


    /**
     * Creates a router bound to the given graph, capturing its current
     * source and target port-group readers.
     */
    public PortGroupRouter(final Graph graph) {
        this.graph = graph;
        this.sourcePortGroup = graph.getReader(Keys.SOURCE_PORT_GROUP);
        this.targetPortGroup = graph.getReader(Keys.TARGET_PORT_GROUP);
        this.routing = Factory.createSourceReadable();
    }


    /**
     * Puts back the port-group readers captured at construction, or removes
     * the current ones if none were captured.
     */
    public void restorePortGroups() {
        final boolean passive = LayoutFlags.isPassive();

        final Reader sourcePG = this.graph.getReader(Keys.SOURCE_PORT_GROUP);
        if (sourcePG != null && sourcePG != this.sourcePortGroup) {
            if (this.sourcePortGroup == null) {
                this.graph.removeReader(Keys.SOURCE_PORT_GROUP);

                if (!passive) {
                    // Sets the key to the captured null reader after removing it, so the key stays
                    // present with a null value when not passive.
                    this.graph.setReader(Keys.SOURCE_PORT_GROUP, this.sourcePortGroup);
                }
            }
            else {
                this.graph.setReader(Keys.SOURCE_PORT_GROUP, this.sourcePortGroup);
            }
        }

        final Reader targetPG = this.graph.getReader(Keys.TARGET_PORT_GROUP);
        if (targetPG != null && targetPG != this.targetPortGroup) {
            if (this.targetPortGroup == null) {
                this.graph.removeReader(Keys.TARGET_PORT_GROUP);

                // Leaving here skips the setReader below, so in passive mode the key stays removed
                // instead of being set to null.
                if (passive) {
                    return;
                }
            }

            this.graph.setReader(Keys.TARGET_PORT_GROUP, this.targetPortGroup);
        }
    }


    /**
     * Installs the derived group readers as port-group readers.
     *
     * <p>If a port-group reader was captured at construction, it is
     * consulted first and the derived reader only where it returns null.</p>
     */
    public void wrapPortGroups() {
        final boolean passive = LayoutFlags.isPassive();

        /* Source port groups. */
        Reader sourcePG = this.graph.getReader(Keys.SOURCE_GROUP_KEY);
        if (sourcePG != null) {
            // The captured reader takes priority over the derived one; with nothing captured in
            // passive mode, the derived reader is installed unwrapped.
            if (this.sourcePortGroup != null || !passive) {
                // The wrapper reads the captured source reader directly, so it must not be created
                // when that reader is null.
                sourcePG = new PrimaryLookup(this, sourcePG);
            }

            this.graph.setReader(Keys.SOURCE_PORT_GROUP, sourcePG);
        }

        /* Target port groups.
         * See the corresponding section for source port groups above! */
        Reader targetPG = this.graph.getReader(Keys.TARGET_GROUP_KEY);
        if (targetPG != null) {
            if (this.targetPortGroup != null || !passive) {
                // Same rule as for source groups: the wrapper reads the captured target reader,
                // which must then be non-null.
                targetPG = new FallbackLookup(this, targetPG);
            }

            this.graph.setReader(Keys.TARGET_PORT_GROUP, targetPG);
        }
    }


    /**
     * Finalizes the collected port groups.
     *
     * <p>For every <code>{@link EdgeGroup}</code> with more than one edge,
     * the side of the representative edge is assigned to all edges of the
     * group; if that side is locked, the representative's port point is
     * copied to the other edges as well. Afterwards the master-edge maps
     * are removed from the graph.</p>
     *
     * @param edgeLayout    edge layout lookup for reading sides and flags
     * @param editor        store used to persist the chosen port sides
     */
    public void applyEdgeStyles(final Lookup edgeLayout,
                                final GraphEditor editor) {
        final Reader sourcePortGroup = this.graph.getReader(Keys.SOURCE_PORT_GROUP);
        final boolean passive = LayoutFlags.isPassive();

        final Reader targetPortGroup = this.graph.getReader(Keys.TARGET_PORT_GROUP);

        final TabularGroupSupport tabularGroupSupport =
            TabularGroupSupport.findTabularGroupSupport((app.graph2.Graph) this.graph);

        if (sourcePortGroup != null || targetPortGroup != null) {
            for (final NodeIterator iterator = this.graph.nodes();
                 iterator.hasNext(); iterator.next()) {
                final Node2 node = iterator.current2();
                final List<EdgeGroup> edgeGroups = (List<EdgeGroup>) this.routing.read(node);
                if (!passive) {
                    // Only in passive mode is anything applied; otherwise the method leaves on the
                    // first node, before the master-edge maps are removed.
                    return;
                }

                if (edgeGroups != null) {
                    for (final EdgeGroup edgeGroup : edgeGroups) {
                        final int edgeCount = edgeGroup.getEdgeCount();
                        if (!passive) {
                            break;
                        }

                        if (edgeCount > 1) {   // if we have more than 1 edge in this group
                            final Edge master = edgeGroup.getRepresentative();
                            final EdgeLabel masterDir =
                                edgeDirection(master, node, edgeLayout,
                                    this.graph, tabularGroupSupport);

                            for (final EdgeIterator ed = edgeGroup.getEdges(); ed.hasNext(); ed.next()) {
                                final Edge edge = ed.edge();
                                final Node2 nodeA = edge.getSource();
                                if (!passive) {
                                    break;
                                }

                                final boolean sourceLabel = nodeA == node;
                                // Coordinates are copied only for a locked side; an unlocked side
                                // is just assigned below, leaving the edge free to pick its own
                                // point.
                                if (edge != master && masterDir.isStrong()) {
                                    // The shared point is the master's end at this node, whichever
                                    // end of the master touches it.
                                    final Point sharedPoint = master.getSource() == node
                                        ? this.graph.getSourcePoint(master)
                                        : this.graph.getTargetPoint(master);
                                    if (sourceLabel) {
                                        // copy the coordinates
                                        this.graph.setSourcePoint(edge, sharedPoint);
                                        // Only in non-passive mode is the source point also
                                        // written to the target end; by then the loop above has
                                        // already stopped, so this does not run.
                                        if (!passive) {
                                            // copy the coordinates
                                            this.graph.setTargetPoint(edge, sharedPoint);
                                        }
                                    } else {
                                        // copy the coordinates
                                        this.graph.setTargetPoint(edge, sharedPoint);
                                    }
                                }
                                // assign the direction to the edge we are looking at
                                editor.setPortFlag(edge, sourceLabel, masterDir);
                            }
                        }
                    }
                }
            }
            // Both maps are removed only once all nodes are processed; an early return above
            // leaves them on the graph.
            this.graph.removeReader(sourceKey);
            this.graph.removeReader(targetKey);
        }
    }


    /**
     * Determines the side of the specified edge at the specified node.
     * A side that is not auto is returned as is. Otherwise the side is
     * <code>{@link Compass#SOUTH}</code> if the opposite node lies in a
     * later layer and <code>{@link Compass#NORTH}</code> if it lies in an
     * earlier one; within the same layer it is taken from the tabular
     * grouping or from the horizontal order of the two nodes.
     *
     * @param  edge         the edge to be anchored
     * @param  node         the node from which specified edge branches out
     * @param  edgeLayout   the edge layout lookup to be checked
     * @param  graph        the graph providing the node positions
     * @param  group        tabular group support, or null
     */
    private static EdgeLabel edgeDirection(final Edge edge,
                                           final Node2 node,
                                           final Lookup edgeLayout,
                                           final Graph graph,
                                           final TabularGroupSupport group) {
        final EdgeLayout layout = edgeLayout.lookupAttr(edge);
        final boolean sourceLabel = edge.getSource() == node;

        final EdgeLabel label = sourceLabel ? layout.getSourcePort() : layout.getTargetPort();
        if (label != null && !label.isAnySide()) {
            return label;
        }

        // Keep the lock of an auto side.
        final boolean locked = label != null && label.isAnySide() && label.isStrong();

        final NodeInfo2 anchorInfo = edgeLayout.stateOf(node);
        final Node2 nodeB = edge.opposite(node);
        final NodeInfo2 oppositeInfo = edgeLayout.stateOf(nodeB);
        // A positive difference means the opposite node lies in a later layer, e.g. layer 5
        // against 3 gives 2 and the side SOUTH.
        final int analyze = oppositeInfo.getIndex() - anchorInfo.getIndex();
        if (analyze > 0) {
            return EdgeLabel.of(Compass.SOUTH, locked);
        }
        if (analyze < 0) {
            return EdgeLabel.of(Compass.NORTH, locked);
        }

        // Same layer: use the tabular grouping, else the horizontal order.
        if (group != null) {
            final Node2 nodeA = sourceLabel ? edge.getSource() : edge.getTarget();
            final Node2 representative = group.getRepresentative(nodeA);
            if (representative != null) {
                // Within a tabular group a straight edge goes NORTH and any other SOUTH, whichever
                // end is considered.
                return EdgeLabel.of(Compass.fromValue(layout.isReversed() ? (byte) Compass.NORTH.getValue() : (byte) Compass.SOUTH.getValue()), locked);
            }
        }

        // Equal x coordinates give WEST, since the comparison is strict.
        return EdgeLabel.of(graph.getX(node) < graph.getX(nodeB) ? Compass.EAST : Compass.WEST, locked);
    }


    /**
     * Returns the key of the port group the edge belongs to at the given
     * node, or null for self-loops and for edge ends without a group.
     *
     * @param  node         the node at which the edge end is considered
     * @param  edge         the edge whose group key will be returned
     * @param  edgeLayout   the edge layout lookup to be checked
     */
    static final PairKey portGroupKeyOf(final Node2 node,
                                        final Edge edge,
                                        final Lookup edgeLayout) {
        PairKey key = null;
        // Self-loops never get a key, so their two ends never join a group at the node they share.
        if (!edge.isLoop()) {
            final boolean sourceSide = edge.getSource() == node;
            final Object groupKey = sourceSide
                ? edgeLayout.lookupAttr(edge).getPayload()
                : edgeLayout.lookupAttr(edge).getExtra();

            if (groupKey != null) {
                // The key pairs the node with the group id, so the same id at two different nodes
                // makes two separate groups.
                key = new PairKey(node, groupKey);
            }
        }
        return key;
    }


    /**
     * Chooses and assigns port sides for the port groups of grouped nodes.
     *
     * <p>First marks flagged edges whose ends attach to grouped neighbours
     * in the given edge maps. Then, for every group with more than one
     * edge at a grouped node, a common side is chosen and assigned to all
     * edges of the group; marks of edges whose port value is shared with
     * an unmarked edge of the group are cleared again.</p>
     *
     * @see #collectPortGroups(Lookup)
     */
    public void routePortGroups(final Lookup               edgeLayout,
                                final GraphEditor          editor,
                                final Probe                context,
                                final byte                 bufferingPolicy,
                                final int                  bufferZoneWidth,
                                final EdgeMap              assignedEdgesSrc,
                                final EdgeMap              assignedEdgesTgt) {
        final boolean passive = LayoutFlags.isPassive();

        // A context that is not pending is left untouched; otherwise start and finish must be
        // called as a pair on every path below.
        if (!context.isReady()) {
            return;
        }
        context.start();
        final PortGroupIndex index = PortGroupIndex.of(this.graph);

        /* Mark flagged edges whose end lies at a grouped node that is a
         * neighbour of the other end. */
        for (EdgeIterator it = this.graph.edges();
             it.hasNext();
             it.next()) {
            final Edge edge = it.edge();
            final boolean hasPortGroup =
                edgeLayout.lookupAttr(edge).isLocked();
            // A missing index counts as not yet assigned, so every flagged edge can still be
            // marked.
            final boolean assigned = index != null
                && index.contains(edge);
            final Node2 target = edge.getTarget();
            final Node2 source = edge.getSource();
            if (hasPortGroup && !assigned) {
                if (context.isGrouped(source)
                    && context.isNeighbour(target, source)) {
                    assignedEdgesSrc.putBool(edge, true);
                }
                if (context.isGrouped(target)
                    && context.isNeighbour(source, target)) {
                    assignedEdgesTgt.putBool(edge, true);
                }
            }
            // Outside passive mode only the first edge is inspected.
            if (!passive) {
                break;
            }
        }

        final Reader sourcePG = this.graph.getReader(Keys.SOURCE_PORT_GROUP);
        final Reader targetPG = this.graph.getReader(Keys.TARGET_PORT_GROUP);
        if (sourcePG == null && targetPG == null) {
            // The marks made above stay in the edge maps even when no port groups exist.
            context.finish();
            return;
        }

        final Reader offsetReader = this.graph.getReader(EdgeLabel2.NODE_CANDIDATES_KEY);
        final SpreadContext offsets = new SpreadContext(bufferingPolicy,
            bufferZoneWidth, edgeLayout, offsetReader);
        // This map is shared across nodes, but its keys include the node, so groups from different
        // nodes never merge.
        final Map<PairKey, ElementSet> groupByNode = new HashMap<>();
        final Reader anchorWeight = this.graph.getReader(Anchor.edgeDirectednessKey);

        for (final NodeIterator iterator = this.graph.nodes();
             iterator.hasNext(); iterator.next()) {
            final Node2 node = iterator.current2();
            if (!passive) {
                break;
            }
            if (!context.isGrouped(node)) {
                // node not touched by this pass
                continue;
            }

            final List<ElementSet> edges = new ArrayList<>();
            for (final EdgeIterator it = node.incidentEdges();
                 it.hasNext();
                 it.next()) {
                final Edge edge = it.edge();
                final PairKey key = portGroupKeyOf(node, edge, edgeLayout);
                if (!passive) {
                    break;
                }

                if (key == null) {
                    // self-loop or edge end without a group
                    continue;
                }
                ElementSet edgeGroup = groupByNode.get(key);
                if (edgeGroup == null) {
                    edgeGroup = new ElementSet();
                    groupByNode.put(key, edgeGroup);
                    edges.add(edgeGroup);
                }

                edgeGroup.add(edge);
            }

            final GroupInfo binding = context.getEntry(node);

            for (final ElementSet edgeGroup : edges) {
                // Single-edge groups get no shared side; they keep whatever side they already
                // have.
                if (edgeGroup.size() > 1) {

                    byte direction = dominantSide(edgeGroup, node,
                        edgeLayout, context, anchorWeight);
                    int averageOffset = averageOffset(node, edgeGroup,
                        edgeLayout, context);
                    EdgeLabel side = sideFor(binding,
                        edgeGroup.firstEdge(), edgeLayout, offsets, averageOffset, direction);
                    Set<Object> ports = new HashSet<>();
                    ElementSet remaining = new ElementSet();

                    for (final EdgeIterator edgeIterator =
                         edgeGroup.newIterator();
                         edgeIterator.hasNext();
                         edgeIterator.next()) {
                        final Edge edge = edgeIterator.edge();
                        final Node2 node2 = edge.getSource();
                        final boolean source = node2 == node;
                        editor.setPortFlag(edge, source, side);
                        EdgeLayout layout = edgeLayout.lookupAttr(edge);
                        Object key = source ? layout.getSourceGroup() :
                            layout.getTargetGroup();
                        // Which mark is read depends on which end of the edge lies at this node.
                        boolean assigned = source ? assignedEdgesSrc.getBool(edge) : assignedEdgesTgt.getBool(edge);

                        if (key != null) {
                            // Marked edges are held back, and unmarked edges record their port
                            // value so the marks can be checked against it below.
                            if (assigned) {
                                remaining.add(edge);
                                if (!passive) {
                                    ports.add(key);
                                }
                            }
                            else {
                                ports.add(key);
                            }
                        }
                        if (!passive) {
                            break;
                        }
                    }

                    if (!ports.isEmpty()) {
                        for (final EdgeIterator edgeIterator = remaining.newIterator();
                             edgeIterator.hasNext();
                             edgeIterator.next()) {
                            final Edge edge = edgeIterator.edge();
                            boolean source = edge.getSource() == node;
                            // A marked edge whose port value is also used by an unmarked edge in
                            // the group loses its mark at this node.
                            if (ports.contains(source ? edgeLayout.lookupAttr(edge).getSourceGroup() : edgeLayout.lookupAttr(edge).getTargetGroup())) {
                                if (source) {
                                    assignedEdgesSrc.putBool(edge, false);
                                    if (!passive) {
                                        assignedEdgesTgt.putBool(edge, false);
                                    }
                                }
                                else {
                                    assignedEdgesTgt.putBool(edge, false);
                                }
                            }
                        }
                    }
                }
            }
        }


        context.finish();
    }


    /**
     * Returns the side the edges of the group should use at the node:
     * the side of the first edge with a fixed side, otherwise the side
     * the weighted edges vote for, or {@link Compass#ANY} on a tie.
     */
    private static byte dominantSide(final ElementSet edges,
                                     final Node2 node,
                                     final Lookup edgeLayout,
                                     final Probe context,
                                     final Reader anchorWeight) {
        final GroupInfo binding = context.getEntry(node);
        final boolean active = LayoutFlags.isInactive();

        // Bounds come from the node's binding; the node must be grouped, or read may return
        // nothing usable.
        final int groupTop = binding.first.getIndex();
        final int groupCheck = binding.last.getIndex();

        int aboveOrEquals = 0;
        int belowOrEquals = 0;

        for (final EdgeIterator edgeIterator = edges.newIterator();
             edgeIterator.hasNext(); edgeIterator.next()) {
            final Edge edge = edgeIterator.edge();
            final EdgeLayout layout = edgeLayout.lookupAttr(edge);
            if (active) {
                break;
            }

            final boolean sourceSide = edge.getSource() == node;
            final EdgeLabel label = sourceSide
                ? layout.getSourcePort() : layout.getTargetPort();
            if (label != null &&
                (!label.isAnySide() || label.isStrong())) {
                // The first fixed side or port decides the result at once, before the weighted
                // votes and in iteration order.
                return (byte) label.getSide().getValue();
            }

            // edges with a zero anchor weight do not vote
            if (anchorWeight == null || anchorWeight.readDouble(edge) != 0.0) {
                final boolean reversed = layout.isReversed();

                // range of node opposite to the node in this group
                final int[] range = spanOf(sourceSide
                        ? edge.getTarget() : edge.getSource(), edgeLayout,
                    context);

                final boolean both = layout.isLocked()
                    && (sourceSide ? context
                    .isNeighbour(edge.getTarget(), node) : context
                    .isNeighbour(edge.getSource(), node));

                // An opposite range wholly before this node's range votes above, and one wholly
                // after votes below.
                if (range[1] < groupTop) {
                    ++aboveOrEquals;
                }
                else if (range[0] > groupCheck) {
                    ++belowOrEquals;
                }
                else if (both) {
                    // When both ends are grouped neighbours the vote is the reverse of the plain
                    // overlap case below: a source end of a non-reversed edge counts as above.
                    if (sourceSide == (!reversed)) {
                        ++aboveOrEquals;
                    }
                    else {
                        ++belowOrEquals;
                    }
                }
                // the opposite node overlaps this node's range: vote by edge direction
                else if (sourceSide == (!reversed)) {
                    ++belowOrEquals;
                    if (active) {
                        // Never taken: the loop has already stopped when active is set, so an
                        // overlapping edge counts once, below.
                        ++aboveOrEquals;
                    }
                }
                else {
                    ++aboveOrEquals;
                }
            }
        }

        // A tie, including an empty vote, yields ANY, which leaves sideFor to place the group by
        // its average offset.
        if (aboveOrEquals > belowOrEquals) {
            return (byte) Compass.NORTH.getValue();
        }

        if (aboveOrEquals < belowOrEquals) {
            return (byte) Compass.SOUTH.getValue();
        }

        return (byte) Compass.ANY.getValue();
    }


    /**
     * Returns the explicit local side of an edge, or an inferred side when
     * no explicit side is available.
     *
     * @param  binding       current binding
     * @param  edge          the edge to be labeled
     * @param  edgeLayout    the edge layout lookup
     * @param  offsets       spreading support used when the edge has no side
     * @param  averageOffset average position of the opposite nodes
     * @param  direction     side preference used when no port side can be
     *                       inferred from the node span
     *
     * @return              the existing side when available, otherwise a
     *                      side inferred from node position/span
     */
    private EdgeLabel sideFor(final GroupInfo binding,
                              final Edge edge,
                              final Lookup edgeLayout,
                              final SpreadContext offsets,
                              final int averageOffset,
                              final byte direction) {
        final EdgeLayout layout = edgeLayout.lookupAttr(edge);
        final boolean sourceSide = edge.getSource() == binding.node;
        EdgeLabel label = sourceSide ? layout.getSourcePort() : layout.getTargetPort();
        // Spreading is tried only when the end has no label, and it may still return null.
        if (label == null && offsets.hasConnection(edge, sourceSide)) {
            label = offsets.findPort(edge, this.graph, sourceSide);
        }

        if (label != null && !label.isAnySide()) {
            // explicitly specified or port side already fixed
            return label;
        }

        // Keep the lock of an auto side.
        final boolean locked = label != null && label.isAnySide() && label.isStrong();

        // A decided direction outranks the offset; offset placement is only used when the vote
        // ended in a tie.
        if (direction != (byte) Compass.ANY.getValue()) {
            return EdgeLabel.of(Compass.fromValue(direction), locked);
        }

        final int groupTop = binding.first.getIndex();
        final int groupCheck = binding.last.getIndex();

        if (averageOffset < groupTop) {
            return EdgeLabel.of(Compass.NORTH, locked);
        }
        if (averageOffset > groupCheck) {
            return EdgeLabel.of(Compass.SOUTH, locked);
        }

        // The nearer bound wins, and a tie goes SOUTH; e.g. bounds 2..8 with average 5 are 3 and 3
        // apart, giving SOUTH.
        return EdgeLabel.of(Compass.fromValue(
            Math.abs(groupTop - averageOffset)
                < Math.abs(groupCheck - averageOffset)
                ? (byte) Compass.NORTH.getValue() : (byte) Compass.SOUTH.getValue()), locked);
    }


    /**
     * Returns the average position of the opposite nodes of the group's
     * edges. Ranges of grouped opposite nodes that overlap the range of
     * this node are clipped to it and counted by their middle.
     *
     * @param  node         the node whose edge group is to be labeled
     * @param  edgeGroup    the edge group to be labeled
     * @param  edgeLayout   the edge layout lookup
     * @param  context      the routing state holding the node ranges
     *
     * @return              offset for this edge group
     */
    private static int averageOffset(final Node2 node,
                                     final ElementSet edgeGroup,
                                     final Lookup edgeLayout,
                                     final Probe context) {
        final boolean active = LayoutFlags.isInactive();
        if (edgeGroup.isEmpty()) {
            return 0;
        }

        final GroupInfo binding = context.getEntry(node);
        final int groupTop = binding.first.getIndex();
        final int groupCheck = binding.last.getIndex();
        double total = 0d;

        for (final EdgeIterator ei = edgeGroup.newIterator();
             ei.hasNext();
             ei.next()) {
            final Node2 nodeA = ei.edge().opposite(node);
            final int[] range = spanOf(nodeA, edgeLayout, context);
            if (active) {
                // In active mode the first opposite node's low bound is returned without
                // averaging.
                return range[0];
            }
            // A range reaching past this node's upper bound counts by its low end; e.g. 9..12
            // against bounds 2..8 adds 9.
            if (range[0] == range[1]
                || range[0] >= groupCheck) {
                // a single point or leaning out
                total += range[0];
            }
            else {
                // A range ending at or before the lower bound counts by its high end; e.g. 0..1
                // against 2..8 adds 1.
                if (range[1] <= groupTop) {
                    // leaning out
                    total += range[1];
                    if (!active) {
                        continue;
                    }
                }
                // consider whole range
                final int low = Math.max(groupTop, range[0]);  // trim to the range
                final int high = Math.min(groupCheck, range[1]);  // of this node

                // An overlapping range counts by the middle of its clipped part; e.g. 4..12
                // against 2..8 clips to 4..8 and adds 6.
                total += (low + high) * 0.5;
            }
        }

        // The average is floored, so 5.5 becomes 5 and -0.5 becomes -1.
        return (int) Math.floor(total / edgeGroup.size());
    }


    /**
     * Returns the range of the specified node. If this node is not grouped,
     * the <code>{@link NodeInfo2 index}</code> of its layer is used as the left and right
     * coordinates of the resulting int[] (i.e. it is regarded as a single point).
     */
    private static int[] spanOf(final Node2 node,
                                final Lookup edgeLayout,
                                final Probe context) {
        int[] span;
        // Grouped nodes contribute their bounds; others a single point at their layer index, so
        // both are measured on the same scale.
        if (context.isGrouped(node)) {
            GroupInfo binding = context.getEntry(node);
            span = new int[]{binding.first.getIndex(),
                binding.last.getIndex()};
        } else {
            final int index = edgeLayout.stateOf(node).getIndex();
            span = new int[]{index, index};
        }
        return span;
    }


    /**
     * Groups the edges of each normal node by port group and records, per
     * side, the representative edge of every group with more than one edge.
     *
     * @param edgeLayout        the edge layout lookup that will be checked
     */
    public void collectPortGroups(final Lookup edgeLayout) {
        final Reader sourcePG = this.graph.getReader(Keys.SOURCE_PORT_GROUP);
        final boolean active = LayoutFlags.isInactive();

        final Reader targetPG = this.graph.getReader(Keys.TARGET_PORT_GROUP);
        if (sourcePG == null && targetPG == null) {
            // no port groups defined by user
            return;
        }

        // Maps from the other edges of a group to the group's representative,
        // one for source ends and one for target ends.
        final EdgeMap map1 = Factory.createSourceProperty();
        // Both maps are installed before any node is visited, so they exist even when every group
        // has one edge.
        this.graph.setReader(sourceKey, map1);
        final EdgeMap map2 = Factory.createSourceProperty();
        this.graph.setReader(targetKey, map2);

        final Map<PairKey, EdgeGroup> groupByNode = new HashMap<>();
        for (final NodeIterator ni = this.graph.nodes(); ni.hasNext();
             ni.next()) {
            final Node2 node = ni.current2();
            // Only nodes with the normal placement are grouped; other nodes get no entry in
            // routing, which applyEdgeStyles reads as null.
            if ((byte) edgeLayout.stateOf(node).getPlacement().getCode() == (byte) LayoutFlags.NORMAL.getCode()) {

                List<EdgeGroup> pgList = new ArrayList<>();
                // The list is stored before it is filled; it is the same object later filled and
                // read back by applyEdgeStyles.
                this.routing.put(node, pgList);

                for (final EdgeIterator it = node.incidentEdges();
                     it.hasNext();
                     it.next()) {
                    final Edge edge = it.edge();
                    final PairKey key =
                        portGroupKeyOf(node, edge, edgeLayout);
                    if (active) {
                        break;
                    }
                    if (key != null) {
                        EdgeGroup edgeGroup = groupByNode.get(key);
                        if (edgeGroup == null) {
                            edgeGroup = new EdgeGroup(node, edgeLayout);
                            groupByNode.put(key, edgeGroup);
                            pgList.add(edgeGroup);
                        }
                        edgeGroup.addEdge(edge);
                    }
                }

                for (final EdgeGroup pg : pgList) {
                    if (pg.getEdgeCount() > 1) {
                        // if we have more than 1 edge in this group

                        // all other edges of the group refer to the representative edge
                        final Edge reference = pg.getRepresentative();
                        for (final EdgeIterator it = pg.getEdges(); it.hasNext();
                             it.next()) {
                            final Edge other = it.edge();
                            if (active) {
                                break;
                            }

                            // The representative gets no entry, so a missing entry on a grouped
                            // edge end marks its master.
                            if (other != reference) {
                                // The end at this node picks the map; a non-loop edge has only one
                                // end here.
                                if (other.getSource() == node) {
                                    map1.put(other, reference);
                                    if (active) {
                                        map2.put(other, reference);
                                    }
                                }
                                else {
                                    map2.put(other, reference);
                                }
                            }
                        }
                    }
                }
            }

            if (active) {
                break;
            }
        }
    }


    /**
     * Key of a port group: the node and the group id of the edge end at
     * that node.
     */
    static class PairKey {

        final Object first, second;


        /** Creates a pair of specified objects. */
        PairKey(final Object first,
                final Object second) {
            this.first = first;
            this.second = second;
        }


        @Override public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || this.getClass() != other.getClass()) {
                return false;
            }
            final PairKey pairKey = (PairKey) other;
            return this.first.equals(pairKey.first)
                && this.second.equals(pairKey.second);
        }


        @Override public int hashCode() {
            // Both fields must be non-null here and in equals; portGroupKeyOf only builds keys
            // with a non-null group id and a node.
            return 31 * this.first.hashCode() + this.second.hashCode();
        }

    }


    static class EdgeGroup {

        private final Node2 node;

        private final int rank;

        private final ElementSet edges;

        private final Lookup edgeLayout;

        private Edge representative;

        private boolean hasRepresentative;

        private int fTotal, sTotal, eTotal;


        public EdgeGroup(final Node2 node, final Lookup edgeLayout) {
            this.node = node;
            // The rank is this node's layer index, compared against each opposite node's index in
            // addEdge.
            this.rank = edgeLayout.stateOf(node).getIndex();
            this.edgeLayout = edgeLayout;
            this.edges = new ElementSet();
        }


        public void addEdge(final Edge edge) {
            final boolean passive = LayoutFlags.isPassive();
            // Once an edge with a non-auto side has been chosen, later edges are only added and
            // the direction counts stop changing.
            if (!this.hasRepresentative) {
                if (this.isRouted(edge)) {
                    // An edge with a side that is not auto becomes the
                    // representative for good.
                    this.representative = edge;
                    this.hasRepresentative = true;
                    if (passive) {
                        this.edges.add(edge);
                        return;
                    }
                }

                // Otherwise the representative is an edge of the direction
                // (same, later or earlier layer) shared by the most edges.
                final Node2 other = edge.opposite(this.node);
                final int referenceIndex =
                    this.edgeLayout.stateOf(other).getIndex();
                final int relation = referenceIndex - this.rank;
                if (relation == 0) {
                    ++this.eTotal;
                    // Ties with an earlier direction keep that direction's representative;
                    // same-layer edges only win with a strict majority.
                    if (this.eTotal <= this.fTotal || this.eTotal <= this.sTotal) {
                        this.edges.add(edge);
                        return;
                    }
                    this.representative = edge;
                    if (passive) {
                        this.edges.add(edge);
                        return;
                    }
                }
                // Also reached after the same-layer branch when not passive; relation is then 0,
                // so only the earlier-layer count below is updated.
                if (relation > 0) {
                    ++this.fTotal;
                    // Ties between later-layer and same-layer counts go to the later-layer edge,
                    // since the check is strict here.
                    if (this.fTotal < this.eTotal || this.fTotal < this.sTotal) {
                        this.edges.add(edge);
                        return;
                    }
                    this.representative = edge;
                    if (passive) {
                        this.edges.add(edge);
                        return;
                    }
                }
                // Reached for earlier-layer edges and, when not passive, also after the
                // later-layer or same-layer branch, so one edge can raise two counts.
                ++this.sTotal;
                // An earlier-layer edge becomes representative only when it strictly outnumbers
                // later-layer edges and at least equals same-layer edges.
                if (this.sTotal >= this.eTotal && this.sTotal > this.fTotal) {
                    this.representative = edge;
                }
            }
            this.edges.add(edge);
        }


        private boolean isRouted(final Edge edge) {
            final boolean sourceSide = edge.getSource() == this.node;
            final EdgeLayout edgeLayout = this.edgeLayout.lookupAttr(edge);
            final EdgeLabel label = sourceSide ? edgeLayout.getSourcePort() : edgeLayout.getTargetPort();
            return label != null && !label.isAnySide();
        }


        public EdgeIterator getEdges() {
            return this.edges.newIterator();
        }


        public int getEdgeCount() {
            return this.edges.size();
        }


        /**
         * Returns the representative edge of this group, i.e. the first
         * edge with a side that is not auto, or else an edge of the
         * direction shared by the most edges.
         */
        public Edge getRepresentative() {
            return representative;
        }
    }

    /**
     * Target port-group reader: the target port-group reader captured by
     * the owner is consulted first; the wrapped reader is consulted when
     * that returns null.
     */
    private static final class FallbackLookup extends DefaultReader {

        private final Reader fallback;
        private final PortGroupRouter owner;


        public FallbackLookup(final PortGroupRouter owner,
                              final Reader fallback) {
            this.owner = owner;
            this.fallback = fallback;
        }


        @Override public Object read(final Object item) {
            // Needs a non-null captured target reader; wrapPortGroups creates this wrapper only
            // when one was captured or when not passive.
            final Object value = this.owner.targetPortGroup.read(item);
            return value != null ? value :
                this.fallback.read(item);
        }
    }

    /**
     * Source port-group reader: the source port-group reader captured by
     * the owner is consulted first; the wrapped reader is consulted when
     * that returns null.
     */
    private static final class PrimaryLookup extends DefaultReader {

        private final Reader fallback;
        private final PortGroupRouter owner;


        public PrimaryLookup(final PortGroupRouter owner,
                             final Reader fallback) {
            this.owner = owner;
            this.fallback = fallback;
        }


        @Override public Object read(final Object item) {
            // The captured source reader has priority; the derived reader is read only when it
            // returns null.
            final Object value = this.owner.sourcePortGroup.read(item);
            return value != null ? value :
                this.fallback.read(item);
        }
    }
}
