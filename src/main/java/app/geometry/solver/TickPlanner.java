/*
 * Plans candidate guide lines for a group of nodes within an anchored box. collectSegments
 * measures the group and, through computeBounds, the nodes outside it. It then pairs group members
 * with outside nodes and proposes the horizontal and vertical lines where the group's center would
 * align a member with an outside node, each weighted by distance to a reference point. The lines
 * are stretched across the outside nodes' extent plus margins and kept in a set ordered by
 * LabelPlacer.Segment.ORDER.
 */
package app.geometry.solver;

import app.graph2.ElementSet;
import app.graph2.NodeIterator;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Rectangle2;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.NodeBounds;

import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

class TickPlanner {
    /**
     * Collects horizontal and vertical candidate lines, one per distinct center offset between a node
     * of the group and a node outside it, that fall inside the box.
     */
    static final SortedSet collectSegments(Graph graph, LayoutNode node, LabelPlacer.AnchoredBox box, Point point, boolean x, double margin) {
        // The set is ordered by Segment.ORDER. A TreeSet keeps only one of any lines that
        // comparator treats as equal.
        SortedSet set = new TreeSet<>(LabelPlacer.Segment.ORDER);
        Rectangle2 bounds = GraphUtils.collectBounds(graph, node.getBinding(), new ElementSet().edges(), false);
        Rectangle2 otherBounds = TickPlanner.computeBounds(graph, node);
        HashSet<Double> seenOffsetsY = new HashSet<>();
        HashSet<Double> seenOffsetsX = new HashSet<>();
        // Lines extend past the outside nodes' extent on each side by the margin ratio times the
        // group's size, plus margin. An extent of 0 to 500, a group width of 100, a ratio of 0.1
        // and a margin of 5 give x from -15 to 515.
        double minX = otherBounds.getMinX() - graph.getMarginRatio() * bounds.getWidth() - margin;
        double maxX = otherBounds.getMaxX() + graph.getMarginRatio() * bounds.getWidth() + margin;
        String token = FieldNames.token();
        double minY = otherBounds.getMinY() - graph.getMarginRatio() * bounds.getHeight() - margin;
        double maxY = otherBounds.getMaxY() + graph.getMarginRatio() * bounds.getHeight() + margin;
        boolean placed = false;
        final NodeIterator members = node.getBinding();
    search:
        while (members.isValid()) {
            final Node2 member = members.current2();
            if (token != null) {
                return set;
            }
            final NodeIterator others = graph.nodes();
            while (others.isValid()) {
                final Node2 other = others.current2();
                final boolean inGroup = node.containsMember(other);
                if (token != null) {
                    if (inGroup) {
                        return set;
                    }
                    break search;
                }
                if (!inGroup) {
                    final double offsetY = graph.getCenterY(other) - graph.getCenterY(member);
                    // Offsets are compared as exact doubles and each one is tried only once, so a
                    // repeat from another pair is ignored and the first pair's weight stands.
                    if (seenOffsetsY.add(offsetY)) {
                        // The group's center is shifted by the offset: a group center y of 50, a
                        // member y of 40 and an other y of 100 give 110. That line is kept for a
                        // box spanning y 100 to 120 because both bounds are inclusive.
                        final double y = bounds.getCenterY() + offsetY;
                        if (y >= box.getY() && y <= box.getY() + box.getHeight()) {
                            int weight;
                            // With x set, horizontal lines are weighted by vertical distance from
                            // the point only; otherwise they are weighted by straight-line
                            // distance. The int cast truncates, so 12.9 becomes 12.
                            if (x) {
                                weight = (int)Math.abs(graph.getCenterY(other) - point.getY());
                                if (token != null) {
                                    weight = (int)Point.distance(graph.getCenter(other), point);
                                }
                            }
                            else {
                                weight = (int)Point.distance(graph.getCenter(other), point);
                            }
                            // Only horizontal lines set placed, so the fallback below depends on
                            // them alone.
                            placed = true;
                            set.add(new LabelPlacer.Segment(new Point(minX, y), new Point(maxX, y), weight));
                        }
                    }
                    final double offsetX = graph.getCenterX(other) - graph.getCenterX(member);
                    if (seenOffsetsX.add(offsetX)) {
                        final double lineX = bounds.getCenterX() + offsetX;
                        if (lineX >= box.getX() && lineX <= box.getX() + box.getWidth()) {
                            final int weight = (int)Point.distance(graph.getCenter(other), point);
                            set.add(new LabelPlacer.Segment(new Point(lineX, minY), new Point(lineX, maxY), weight));
                        }
                    }
                }
                others.next();
                if (token != null) {
                    break;
                }
            }
            members.next();
            if (token != null) {
                break;
            }
        }
        // With x set and no horizontal line inside the box, one line through the box anchor's y is
        // added, weighted by its vertical distance from the point.
        if (!placed && x) {
            final double anchorY = box.getAnchor().getY();
            final int weight = (int)Math.abs(anchorY - point.getY());
            set.add(new LabelPlacer.Segment(new Point(minX, anchorY), new Point(maxX, anchorY), weight));
        }
        return set;
    }
    
    /**
     * Computes the bounding box of every node outside the group. If all nodes are in the group,
     * the extremes are never updated: x and y stay at Double.MAX_VALUE, and width and height
     * overflow to negative infinity.
     */
    private static Rectangle2 computeBounds(final Graph graph, final LayoutNode layoutNode) {
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        final String token = FieldNames.token();
        double max = -1.7976931348623157E308;
        double max2 = -1.7976931348623157E308;
        final NodeIterator nodes = graph.nodes();
        while (nodes.isValid()) {
            final Node2 current = nodes.current2();
            if (!layoutNode.containsMember(current)) {
                final NodeBounds nodeBounds = graph.getNodeBounds(current);
                minX = Math.min(minX, nodeBounds.getX());
                minY = Math.min(minY, nodeBounds.getY());
                max = Math.max(max, nodeBounds.getX() + nodeBounds.getWidth());
                max2 = Math.max(max2, nodeBounds.getY() + nodeBounds.getHeight());
            }
            nodes.next();
            if (token != null) {
                break;
            }
        }
        return new Rectangle2(minX, minY, max - minX, max2 - minY);
    }
}
