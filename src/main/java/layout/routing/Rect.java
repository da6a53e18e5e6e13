package layout.routing;

import app.graph2.Node2;
import app.graph2.Point;
import app.layout.ContextConfig;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * The box that the labels of one end label group (NodeLayout) take beside their node, an obstacle
 * that the end segments of the edges at that end keep clear of: the side of the node it stands on
 * (0 top, 1 right, 2 bottom, 3 left), its place relative to the node's top-left corner and the
 * point of the edge end it stands at.
 */
final class Rect {

    private final NodeLayout group;
    private final app.layout.Graph graph;
    private final double offset;
    private final double extent;
    private final double span;
    private final double width;

    Rect(@Nonnull NodeLayout group, @Nonnull app.layout.Graph graph) {
        this.group = group;
        this.graph = graph;
        // With no label boxes these seeds remain, and extent and width come out as negative
        // infinity.
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (Iterator it = group.getChildren(); it.hasNext();) {
            final ContextConfig box = (ContextConfig) it.next();
            minX = Math.min(minX, box.getX());
            maxX = Math.max(maxX, box.getX() + box.getWidth());
            minY = Math.min(minY, box.getY());
            maxY = Math.max(maxY, box.getY() + box.getHeight());
        }
        // the boxes stand relative to the node's center
        this.offset = minY + graph.getHeight(group.getNodeRef()) * 0.5;
        this.extent = maxY - minY;
        // The same shift on x, with half the node width.
        this.span = minX + graph.getWidth(group.getNodeRef()) * 0.5;
        this.width = maxX - minX;
    }

    Node2 getNode() {
        return group.getNodeRef();
    }

    int getSide() {
        // The mode is read as the side: 0 top, 1 right, 2 bottom, 3 left.
        return group.getMode();
    }

    /** The top of the box below the node's top. */
    double getOffset() {
        return offset;
    }

    /** The height of the box. */
    double getExtent() {
        return extent;
    }

    /** The left of the box right of the node's left. */
    double getSpan() {
        return span;
    }

    double getWidth() {
        return width;
    }

    /** The point of the edge end that the labels stand at. */
    @Nonnull
    Point getBox() {
        // Taken from the node's center at each call, while offset and span are fixed when the Rect
        // is built.
        final Point center = graph.getCenter(group.getNodeRef());
        return new Point(center.getX() + group.getAnchor().getX(), center.getY() + group.getAnchor().getY());
    }
}
