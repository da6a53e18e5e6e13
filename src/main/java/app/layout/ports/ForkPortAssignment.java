/*
 * Assigns port offsets to the edges at one node as a layout step. apply sorts the node's edges
 * into north, south, east and west sets, places a port for each set member with placePorts, and
 * then copies each group leader's end point to the edges that follow it. If all four group and
 * constraint providers are absent and the fork style is not AT_NODE, a plain pass puts in-edges on
 * north and out-edges on south in edge order instead. Offsets are relative to the node center and
 * come from setLabelPosition, which spaces ports with computeSpacing and computeStep under the
 * ratio. Several steps also branch on a LayoutFlags switch that each method reads on entry.
 */
package app.layout.ports;

import app.layout.Compass;
import app.layout.PointList;
import app.layout.NodeBounds;
import app.layout.Graph;
import app.layout.EdgeLabel;
import app.layout.Keys;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Reader;
import app.graph2.ElementSet;
import app.graph2.Point;
import app.graph2.EdgeMap;
import app.graph2.Factory;
import A.A.A.C.I.LabelPosition;
import A.A.A.C.I.LabelSpacing;
import A.A.A.C.I.LayoutStep;
import A.A.A.C.I.Region;
import layout.routing.LayoutFlags;
import app.graph2.AttributeMap;
import app.graph2.EdgeIterator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Assigns port positions to the edges at a node. Incoming edges are put on
 * the north side and outgoing edges on the south side, unless a port
 * constraint places them on another side. Edges that share an edge group
 * reuse the port of the first edge of their group. Depending on the mode,
 * ports are either distributed along their side or all placed at the node
 * center.
 */
public class ForkPortAssignment implements LayoutStep {

    /**
     * Determines the policy for placing ports.
     */
    private byte mode;

    /**
     * Ratio between the gap at the ends of a side and the gap between two
     * neighboring ports.
     */
    private double ratio;

    /**
     * Pattern for forking.
     */
    private byte forkStyle =
            (byte) LabelPosition.OUTSIDE_NODE.getValue();

    /**
     * Child edges consulted for the edges on the north side.
     */
    private List<Object> primaryNodes;

    /**
     * Child edges consulted for the edges on the south side.
     */
    private List<Object> secondaryNodes;

    /**
     * Sets the mode to {@link LabelSpacing#CENTER} and the ratio to 1/2.
     */
    public ForkPortAssignment() {
        // The ratio 1 / 2. is a double literal. Writing 1 / 2 would be integer division and give
        // 0, which would put the outer ports on the side ends.
        this(LabelSpacing.CENTER, 1 / 2.);
    }

    /**
     * Sets the mode to the given value and the ratio to 1/2.
     */
    public ForkPortAssignment(@Nonnull LabelSpacing mode) {
        // Delegates to the full constructor, so the mode still goes through the check in setMode.
        this(mode, 1 / 2.);
    }

    /**
     * Sets the mode and ratio to the given values.
     */
    public ForkPortAssignment(@Nonnull LabelSpacing mode, double ratio) {
        // An unsupported mode or a negative ratio throws IllegalArgumentException here, so
        // construction fails.
        setMode(mode);
        setRatio(ratio);
    }

    /**
     * Assigns the ports of all edges at the given node. If edge groups, port
     * constraints or the fork style {@link LabelPosition#AT_NODE} are in use, the
     * edges are sorted onto the node sides first and grouped edges take the
     * port of the first edge of their group.
     */
    @Override
    public void apply(@Nonnull Graph graph, @Nonnull Node2 node) {
        // Each provider is null when the graph holds no data under that key. The null checks below
        // choose between the grouped path and the plain pass.
        Reader sourceGroups = graph.getDataProvider(Keys.SOURCE_GROUP_KEY);
        // The flag is read once and steers several loop exits below. When it is off, several loops
        // leave after their first edge.
        boolean guard = LayoutFlags.enabled();
        Reader sourceConstraints =
                graph.getDataProvider(Keys.SOURCE_PORT_CONSTRAINT_KEY);
        Reader targetGroups = graph.getDataProvider(Keys.TARGET_GROUP_KEY);
        Reader targetConstraints =
                graph.getDataProvider(Keys.TARGET_PORT_CONSTRAINT_KEY);
        try {

            // The grouped path runs if any provider exists or the fork style is AT_NODE. Only when
            // all four providers are null and the style differs does control skip straight to the
            // plain pass at the end.
            if (!(sourceGroups == null && sourceConstraints == null
                    && targetGroups == null && targetConstraints == null
                    && (byte) getForkStyle().getValue() != (byte) LabelPosition.AT_NODE
                            .getValue())) {

                // Marks edges that joined an existing group. routeNode skips them, so only leaders
                // and ungrouped edges reach a side set, and routeEdges gives the marked ones their
                // port later.
                EdgeMap grouped =
                        Factory.createSourceProperty();
                // Maps a group id to the set of that group's followers. The leader itself is kept
                // in the leader set, not in this one.
                AttributeMap sourceGroupMap =
                        Factory.createHashMapWritable();
                AttributeMap targetGroupMap =
                        Factory.createHashMapWritable();
                // A leader is the first edge met for its group id, in the node's edge order.
                ElementSet sourceLeaders = new ElementSet();
                ElementSet targetLeaders = new ElementSet();
                // These are filled by routeNode. Their iteration order becomes the port index
                // order in placePorts.
                ElementSet northEdges = new ElementSet();
                ElementSet southEdges = new ElementSet();
                ElementSet eastEdges = new ElementSet();
                ElementSet westEdges = new ElementSet();

                /*
                 * Incoming edges: the first edge of each target group leads
                 * the group, the other edges of the group follow it.
                 */
                Edge edge = node.firstInEdge();
                // groups and outgoing carry state into the next loop. When the in-edges run out,
                // edge holds the first out-edge and outgoing is false, so the next loop first
                // switches to the source providers.
                Reader groups;
                boolean outgoing;
                while (true) {
                    if (edge == null) {
                        groups = null;
                        edge = node.firstOutEdge();
                        outgoing = false;
                        break;
                    }
                    groups = targetGroups;
                    if (!guard) {
                        outgoing = true;
                        break;
                    }
                    // The first edge with a given target group id creates an empty follower set
                    // and becomes leader. Later edges with the same id join that set and are
                    // marked. Example: in-edges a, b, c with ids g, h, g make a and b leaders and
                    // put c in the set for g.
                    if (groups != null && targetGroups.get(edge) != null) {
                        if (targetGroupMap.get(targetGroups.get(edge)) != null) {
                            ((ElementSet) targetGroupMap
                                    .get(targetGroups.get(edge))).add(edge);
                            grouped.setBool(edge, true);
                        } else {
                            targetGroupMap.set(targetGroups.get(edge),
                                    new ElementSet());
                            targetLeaders.add(edge);
                        }
                    }
                    // Ungrouped edges and leaders are sorted onto a side by their target port
                    // constraint.
                    if (!grouped.getBool(edge))
                        routeNode(edge, node, targetConstraints, northEdges,
                                southEdges, eastEdges, westEdges);
                    edge = edge.nextInEdge();
                }

                /*
                 * Outgoing edges, grouped by source group.
                 */
                while (true) {
                    // When outgoing is false and edge is not null, the else branch first selects
                    // sourceGroups and sets outgoing. So each out-edge takes two passes of this
                    // loop, one to switch and one to process.
                    if (outgoing) {
                        // With the flag on, this mirrors the target grouping. The first out-edge
                        // of a source group leads it and later ones join its follower set.
                        if (groups != null && sourceGroups.get(edge) != null) {
                            if (sourceGroupMap.get(sourceGroups.get(edge)) != null) {
                                ((ElementSet) sourceGroupMap
                                        .get(sourceGroups.get(edge))).add(edge);
                                grouped.setBool(edge, true);
                                if (!guard) {
                                    sourceGroupMap.set(sourceGroups.get(edge),
                                            new ElementSet());
                                    sourceLeaders.add(edge);
                                }
                            } else {
                                sourceGroupMap.set(sourceGroups.get(edge),
                                        new ElementSet());
                                sourceLeaders.add(edge);
                            }
                        }
                        // Ungrouped out-edges and leaders are sorted by their source port
                        // constraint. Without one, routeNode puts them on the south side, since
                        // their source is this node.
                        if (!grouped.getBool(edge))
                            routeNode(edge, node, sourceConstraints,
                                    northEdges, southEdges, eastEdges,
                                    westEdges);
                        edge = edge.nextOutEdge();
                        if (!guard)
                            break;
                        outgoing = false;
                    } else if (edge != null) {
                        groups = sourceGroups;
                        outgoing = true;
                    } else
                        break;
                }

                placement: {
                    // The east set is reversed before any AT_NODE moves. Edges later appended from
                    // an eastward set therefore come after the reversed original east edges.
                    eastEdges.reverse();

                    // In AT_NODE style, an edge whose endpoint x equals the node center x is
                    // neither removed nor moved, so it keeps its north or south port.
                    if ((byte) getForkStyle().getValue() == (byte) LabelPosition.AT_NODE
                            .getValue()) {
                        /*
                         * Edges whose child lies before the node move to the
                         * west side, those whose child lies after it move to
                         * the east side.
                         */
                        if (northEdges.size() > 1) {
                            // Child entries from the primary list are keyed by edge, and every
                            // north edge needs an entry. A missing entry makes getX fail
                            // with a NullPointerException.
                            Map<Object, Region.Endpoint> children =
                                    new HashMap<Object, Region.Endpoint>();
                            Iterator<Object> it = getPrimaryNodes().iterator();
                            // complete stays true unless the flag is off. In that case the map is
                            // left partial and the north moves are skipped.
                            boolean complete = true;
                            while (it.hasNext()) {
                                Region.Endpoint child =
                                        (Region.Endpoint) it.next();
                                children.put(child.getEdge(), child);
                                if (!guard) {
                                    complete = false;
                                    break;
                                }
                            }
                            if (complete) {
                                // Edges bound east are collected here and appended to eastEdges
                                // only after the scan ends.
                                ElementSet eastward = new ElementSet();
                                EdgeIterator cursor = northEdges.edges();
                                int status;
                                while (true) {
                                    // At the end, status becomes 0 exactly when some edge moved
                                    // east, which is the condition for the append below. With
                                    // nothing eastward it is 1 and the append is skipped.
                                    if (!cursor.ok()) {
                                        status = eastward.isEmpty() ? 1 : 0;
                                        break;
                                    }
                                    Edge current = cursor.edge();
                                    Region.Endpoint child =
                                            children.get(current);
                                    double coordinate = child.getX();
                                    double nodeCoordinate =
                                            graph.getCenterX(node);
                                    // status is -1, 0 or 1 for left of, at, or right of the node
                                    // center. For example, an endpoint at x 40 against a center at
                                    // 50 gives -1 and moves the edge to the west set.
                                    status = coordinate < nodeCoordinate ? -1
                                            : coordinate == nodeCoordinate ? 0
                                                    : 1;
                                    if (!guard)
                                        break;
                                    if (status < 0) {
                                        northEdges.remove(current);
                                        // addFirst puts later-scanned north edges ahead of earlier
                                        // ones, so edges moved west from the north side end up in
                                        // reverse north order.
                                        westEdges.addFirst(current);
                                    } else if (child.getX() > graph
                                            .getCenterX(node)) {
                                        northEdges.remove(current);
                                        eastward.add(current);
                                    }
                                    cursor.next();
                                }
                                if (status == 0)
                                    eastEdges.addAll(eastward);
                            }
                        }
                        // The south side gets the same sorting from the secondary list. Here west
                        // edges are appended and eastward edges prepended, the mirror of the north
                        // ordering.
                        if (southEdges.size() > 1) {
                            Map<Object, Region.Endpoint> children =
                                    new HashMap<Object, Region.Endpoint>();
                            // Each item must be a Region.Endpoint because of the cast, and every
                            // south edge needs an entry keyed by its edge, or child is null at
                            // getX.
                            for (Object item : getSecondaryNodes()) {
                                Region.Endpoint child =
                                        (Region.Endpoint) item;
                                children.put(child.getEdge(), child);
                                // With the flag off, the whole placement block is left, so the
                                // grouped path places no ports and control moves on to the plain
                                // pass.
                                if (!guard)
                                    break placement;
                            }
                            ElementSet eastward = new ElementSet();
                            EdgeIterator cursor = southEdges.edges();
                            int status;
                            while (true) {
                                if (!cursor.ok()) {
                                    status = eastward.isEmpty() ? 1 : 0;
                                    break;
                                }
                                Edge current = cursor.edge();
                                Region.Endpoint child =
                                        children.get(current);
                                double coordinate = child.getX();
                                double nodeCoordinate = graph.getCenterX(node);
                                status = coordinate < nodeCoordinate ? -1
                                        : coordinate == nodeCoordinate ? 0 : 1;
                                if (!guard)
                                    break;
                                if (status < 0) {
                                    southEdges.remove(current);
                                    westEdges.add(current);
                                } else if (child.getX() > graph
                                        .getCenterX(node)) {
                                    southEdges.remove(current);
                                    eastward.addFirst(current);
                                }
                                cursor.next();
                            }
                            if (status == 0)
                                eastEdges.addAll(eastward);
                        }
                    }

                    // Ports are placed only after all moves, because each side's final count and
                    // order fix the spacing and index of its ports.
                    placePorts(graph, node, northEdges, (byte) Compass.NORTH.getValue());
                    placePorts(graph, node, southEdges, (byte) Compass.SOUTH.getValue());
                    placePorts(graph, node, eastEdges, (byte) Compass.EAST.getValue());
                    placePorts(graph, node, westEdges, (byte) Compass.WEST.getValue());
                    // Followers come last because routeEdges copies the leader end points that
                    // placePorts has just set. Calling it before the placePorts calls would copy
                    // stale points.
                    routeEdges(graph, sourceLeaders, sourceGroupMap, sourceGroups, node);
                    routeEdges(graph, targetLeaders, targetGroupMap, targetGroups, node);
                }
                // With the flag on, the grouped path ends here. Otherwise control falls through to
                // the plain pass below.
                if (guard)
                    return;
            }
        } catch (IllegalArgumentException jgaic) {
            // unwrap returns the same exception, so it propagates unchanged.
            throw unwrap(jgaic);
        }
        // Without grouping, ports follow the order of the edges.
        NodeBounds nb = graph.getNodeBounds(node);
        // One counter serves both loops. It is reset to 0 when the in-edges run out, so out-edge
        // indices start again from the first south slot.
        int index = 0;
        Edge inEdge = node.firstInEdge();
        while (true) {
            if (inEdge == null) {
                index = 0;
                break;
            }
            // In-edges take north ports, indexed in edge order among inDegree slots. Passing
            // source as false makes setLabelPosition write only the target offset.
            setLabelPosition(nb, graph.getPointList(inEdge),
                    (byte) Compass.NORTH.getValue(), index++, node.inDegree(),
                    false);
            inEdge = inEdge.nextInEdge();
            if (!guard)
                break;
        }
        Edge outEdge = node.firstOutEdge();
        while (outEdge != null) {
            // Out-edges take south ports among outDegree slots, and setLabelPosition writes their
            // source offset.
            setLabelPosition(nb, graph.getPointList(outEdge),
                    (byte) Compass.SOUTH.getValue(), index++, node.outDegree(),
                    true);
            outEdge = outEdge.nextOutEdge();
            if (!guard)
                break;
        }
    }

    /**
     * Sorts an edge onto a node side according to its port constraint, or
     * according to its direction if it has none.
     */
    private void routeNode(Edge edge, Node2 node,
            Reader pcs, ElementSet incoming, ElementSet outgoing,
            ElementSet east, ElementSet west) {
        boolean guard = LayoutFlags.enabled();
        EdgeLabel pc;
        try {
            // A null provider means no edge has a constraint. Otherwise the value for this edge is
            // read and cast to EdgeLabel.
            pc = (null != pcs) ? (EdgeLabel) pcs
                    .get(edge) : null;
        } catch (IllegalArgumentException jgaic) {
            throw unwrap(jgaic);
        }
        // Without a constraint, or with one that allows any side, direction decides. An edge whose
        // source is this node, a self-loop included, goes to the south set, and any other edge
        // goes to the north set.
        if (null == pc || pc.isAnySide()) {
            if (edge.getSource() == node) {
                outgoing.add(edge);
                if (guard)
                    return;
            }
            incoming.add(edge);
            if (guard)
                return;
        }
        // An edge with a strong constraint joins no side set, so placePorts gives it no port in
        // this call.
        if (pc.isStrong())
            return;
        // A weak constraint picks the set named by its side. With the flag on, each case returns
        // right after its add.
        switch (pc.getSide()) {
        case SOUTH:
            outgoing.add(edge);
            if (guard)
                return;
        case NORTH:
            incoming.add(edge);
            if (guard)
                return;
        case EAST:
            east.add(edge);
            if (guard)
                return;
        case WEST:
            west.add(edge);
            return;
        default:
            return;
        }
    }

    /**
     * Places the ports of the edges in the given group on the given side. On
     * the north and south side, a port constraint of the edge may choose
     * another side.
     */
    private void placePorts(Graph graph, Node2 node,
            ElementSet group, byte side) {
        boolean guard = LayoutFlags.enabled();
        if (!group.isEmpty()) {
            NodeBounds bounds = graph.getNodeBounds(node);
            // The index follows the group's iteration order, so the first edge in the set gets the
            // smallest offset along the side.
            int index = 0;
            EdgeIterator tce = group.edges();
            do {
                if (!tce.ok())
                    return;
                Edge edge = tce.edge();
                PointList pl = graph.getPointList(edge);
                boolean isOutgoing = edge.getSource() == node;
                if (side == (byte) Compass.NORTH.getValue()
                        || side == (byte) Compass.SOUTH.getValue()) {
                    // On north and south, the edge's own constraint for the end at this node can
                    // change the side while keeping this group's index and count. Example: in a
                    // north set of three where the second edge is constrained east, that edge gets
                    // the east-side slot for index 1 of 3.
                    EdgeLabel pc = isOutgoing
                            ? EdgeLabel.forSource(graph, edge)
                            : EdgeLabel.forTarget(graph, edge);
                    byte actualSide = pc != null
                            ? (byte) pc.getSide().getValue() : side;
                    setLabelPosition(bounds, pl, actualSide, index++,
                            group.size(), isOutgoing);
                    if (!guard)
                        setLabelPosition(bounds, pl, side, index++,
                                group.size(), isOutgoing);
                } else
                    setLabelPosition(bounds, pl, side, index++,
                            group.size(), isOutgoing);
                // The do-while repeats only while the flag is on. With it off, one edge is placed.
                tce.next();
            } while (guard);
        }
    }

    /**
     * Gives every edge of a group the port of the edge that leads the group.
     */
    private void routeEdges(Graph graph, ElementSet leaders,
            AttributeMap groupMap, Reader groups, Node2 node) {
        boolean guard = LayoutFlags.active();
        if (!leaders.isEmpty()) {
            EdgeIterator tce = leaders.edges();
            while (tce.ok()) {
                Edge leader = tce.edge();
                // The leader's group id finds the follower set built in apply. That set never
                // includes the leader itself.
                Object group = groupMap.get(groups.get(leader));
                boolean restart;
                do {
                    restart = false;
                    EdgeIterator ebi = ((ElementSet) group).edges();
                    while (ebi.ok()) {
                        Edge eb = ebi.edge();
                        // group is reused to hold the follower's source node, which decides
                        // whether the shared end is the source or the target.
                        group = eb.getSource();
                        if (guard) {
                            restart = true;
                            break;
                        }
                        // A follower leaving this node takes the leader's source point, and any
                        // other follower takes its target point.
                        if (group == node)
                            graph.setSourcePoint(eb, graph.getSourcePoint(leader));
                        else
                            graph.setTargetPoint(eb, graph.getTargetPoint(leader));
                        ebi.next();
                    }
                } while (restart);
                tce.next();
                if (guard)
                    return;
            }
        }
    }

    /**
     * Sets the port of an edge at the given index on the given side of the
     * node, or at the node center in {@link LabelSpacing#CENTER} mode.
     */
    private void setLabelPosition(NodeBounds bounds, PointList pl,
            byte pos, int index, int portCount,
            boolean source) {
        // Offsets are relative to the node center. x runs from -width/2 to width/2 and y from
        // -height/2 to height/2, so the north side lies at y = -height/2.
        double width = bounds.getWidth();
        boolean guard = LayoutFlags.active();
        double height = bounds.getHeight();
        // mode is stored as a byte and turned back into a LabelSpacing on each call. DISTRIBUTED
        // leaves the switch to compute a point, CENTER writes the origin, and any other value
        // places nothing.
        switch (LabelSpacing.fromValue(mode)) {
        case DISTRIBUTED:
            break;
        case CENTER:
            if (source) {
                // Point.ORIGIN as an offset puts the port at the node center.
                pl.setSourceOffset(Point.ORIGIN);
                if (!guard)
                    return;
            }
            pl.setTargetOffset(Point.ORIGIN);
            return;
        default:
            return;
        }
        Point pt;
        // pos is a Compass byte. In placePorts it may come from the side of a port constraint
        // rather than from the set's side.
        switch (Compass.fromValue(pos)) {
        case NORTH: {
            double spacing = computeSpacing(width, portCount);
            double step = computeStep(width, portCount, spacing);
            // For width 100, three ports and ratio 0.5, spacing is 16.67 and step is 33.33. That
            // gives x offsets of -33.33, 0 and 33.33 for indices 0 to 2.
            pt = new Point(spacing + index * step - width * 0.5,
                    -height * 0.5);
            if (!guard)
                break;
        }
        case SOUTH: {
            double spacing = computeSpacing(width, portCount);
            double step = computeStep(width, portCount, spacing);
            pt = new Point(spacing + index * step - width * 0.5,
                    height * 0.5);
            if (!guard)
                break;
        }
        case EAST: {
            // East and west spread ports along the height instead of the width, with x fixed at
            // the side.
            double spacing = computeSpacing(height, portCount);
            double step = computeStep(height, portCount, spacing);
            pt = new Point(width * 0.5,
                    spacing + index * step - height * 0.5);
            if (!guard)
                break;
        }
        case WEST: {
            double spacing = computeSpacing(height, portCount);
            double step = computeStep(height, portCount, spacing);
            pt = new Point(-width * 0.5,
                    spacing + index * step - height * 0.5);
            if (!guard)
                break;
        }
        default: {
            if (source) {
                double spacing = computeSpacing(width, portCount);
                double step = computeStep(width, portCount, spacing);
                pt = new Point(spacing + index * step - width * 0.5,
                        height * 0.5);
                if (!guard)
                    break;
            }
            double spacing = computeSpacing(width, portCount);
            double step = computeStep(width, portCount, spacing);
            pt = new Point(spacing + index * step - width * 0.5,
                    -height * 0.5);
        }
        }
        try {
            // A source end selects setSourceOffset. A target end reaches only setTargetOffset.
            if (source) {
                pl.setSourceOffset(pt);
                if (!guard)
                    return;
            }
            pl.setTargetOffset(pt);
        } catch (IllegalArgumentException jgaic) {
            throw unwrap(jgaic);
        }
    }

    /**
     * Returns the distance between the end of a side of the given length and
     * the first port, for the given number of ports.
     */
    protected double computeSpacing(double segment, int pathCount) {
        try {
            // For zero or one port, the gap is half the segment, so a single port sits in the
            // middle of its side.
            if (pathCount <= 1)
                return segment * 1 / 2.;
        } catch (IllegalArgumentException jgaic) {
            throw unwrap(jgaic);
        }
        double ratio = getRatio();
        // With n ports, n-1 gaps of size g plus two end gaps of ratio·g fill the segment. So g =
        // segment/(n-1+2·ratio) and the end gap is ratio·g; for segment 100, n 3 and ratio 0.5
        // these are 33.33 and 16.67. The divisor is at least 1, since n ≥ 2 and ratio is not
        // negative.
        return ratio * (segment / (pathCount - 1 + 2 * ratio));
    }

    /**
     * Returns the distance between two neighboring ports on a side of length
     * <var>d</var> whose first and last ports are <var>slack</var> away from
     * the ends.
     */
    protected double computeStep(double d, int pathLength,
            double slack) {
        try {
            // (d - 2·slack)/(n-1) recovers the inner gap from the end gap that computeSpacing
            // returned. For 100, 3 ports and slack 16.67 it gives 33.33. With one port or none the
            // step is 0, which avoids dividing by zero.
            return pathLength <= 1 ? 0D
                    : (d - 2 * slack)
                            / (pathLength - 1);
        } catch (IllegalArgumentException jgaic) {
            throw unwrap(jgaic);
        }
    }

    @Nonnull
    public LabelSpacing getMode() {
        // Converts the stored byte back into the enum on each call.
        return LabelSpacing.fromValue(mode);
    }

    /**
     * Sets the placement policy. {@link LabelSpacing#CENTER} places all ports
     * at the node center, {@link LabelSpacing#DISTRIBUTED} spreads them along
     * their side.
     */
    public void setMode(@Nonnull LabelSpacing mode) {
        boolean guard = LayoutFlags.enabled();
        try {
            // Only DISTRIBUTED and CENTER are stored. Any other value reaches the throw, with its
            // byte value in the message.
            switch (mode) {
            case DISTRIBUTED:
            case CENTER:
                this.mode = (byte) mode.getValue();
                if (guard)
                    return;
                break;
            default:
                break;
            }
            throw new IllegalArgumentException(
                    "Unknown mode: " + (byte) mode.getValue());
        } catch (IllegalArgumentException jgaic) {
            throw unwrap(jgaic);
        }
    }

    public double getRatio() {
        return ratio;
    }

    /**
     * Sets the ratio between the gap at the ends of a side and the gap
     * between two neighboring ports. It must not be negative.
     */
    public void setRatio(double ratio) {
        try {
            // NaN passes this check, since comparisons with NaN are false. A ratio of 0 is allowed
            // and puts the end ports on the corners.
            if (ratio < 0) {
                throw new IllegalArgumentException(
                        "Negative ratio: " + ratio);
            }
        } catch (IllegalArgumentException jgaic) {
            throw unwrap(jgaic);
        }
        this.ratio = ratio;
    }

    @Nonnull
    public LabelPosition getForkStyle() {
        return LabelPosition.fromValue(forkStyle);
    }

    /**
     * Sets the fork style.
     */
    public void setForkStyle(@Nonnull LabelPosition forkStyle) {
        boolean guard = LayoutFlags.active();
        try {
            // AT_NODE and OUTSIDE_NODE are the accepted styles, and others throw with their byte
            // value. OUTSIDE_NODE is the initial value of the field.
            switch (forkStyle) {
            case AT_NODE:
            case OUTSIDE_NODE:
                this.forkStyle = (byte) forkStyle
                        .getValue();
                if (!guard)
                    return;
                break;
            default:
                break;
            }
            throw new IllegalArgumentException(
                    "Unknown fork style: "
                            + (byte) forkStyle.getValue());
        } catch (IllegalArgumentException jgaic) {
            throw unwrap(jgaic);
        }
    }

    /**
     * Read only by apply in AT_NODE style when the north set holds more than one edge. Each item
     * is cast to Region.Endpoint and keyed by its edge.
     */
    List<Object> getPrimaryNodes() {
        return primaryNodes;
    }

    /**
     * The list reference is stored as given, so changes the caller makes to it later are visible
     * to apply.
     */
    public void setPrimaryNodes(List<Object> newNodes) {
        primaryNodes = newNodes;
    }

    List<Object> getSecondaryNodes() {
        return secondaryNodes;
    }

    /**
     * Used like the primary list, but for the south set.
     */
    public void setSecondaryNodes(List<Object> newNodes) {
        secondaryNodes = newNodes;
    }

    private static IllegalArgumentException unwrap(
            IllegalArgumentException exception) {
        // Returns its argument as is, so the catch blocks that call it rethrow the same exception
        // object.
        return exception;
    }
}
