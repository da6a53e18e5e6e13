/*
 * Turns a suggested label rectangle into a free node label parameter for the node that owns the
 * label. placeLabel checks that the owner is a Node2 and the model a FreeNodeLabelModel. It then
 * resizes the suggestion to the label's preferred size around its center, and placeOnNode picks
 * one reference coordinate per axis with chooseCoordinate. placeWithOffset describes that
 * reference point twice: as a ratio plus offset relative to the node box, and as a ratio inside
 * the rotated label. It passes both, with the label angle, to the model.
 */
package app.graph.labels;

import app.binding.Binding;
import app.binding.ItemCollectionProvider;
import app.binding.Node2;
import app.geometry.OrientedRect2;
import app.util.Attributes;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.OrientedRect;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;
import app.geometry.SizeD;
import app.util.Errors;
import app.util.MutableDouble;

import javax.annotation.Nonnull;

/**
 * 
 * A helper class for creating parameters for finding optimal label placements on nodes.
 *
 */
@Attributes(nullable = false, required = true, deprecated = false)
class FreeNodeLabelPlacer implements LabelPlacer {
    private static final double EPSILON = 0.0001;
    
    @Override
    public final Appearance placeLabel(Binding item, LabelModel model, OrientedRect suggestedBounds) {
        // Any owner other than a Node2, null included, ends in the invalid-argument error reported
        // for "label".
        ItemCollectionProvider owner = item.getOwner();
        Node2 node = owner instanceof Node2 ? (Node2) owner : null;
        if (node == null) {
            throw Errors.invalidArgument("The owner needs to be a node.", "label");
        }

        FreeNodeLabelModel freeNodeLabelModel = model instanceof FreeNodeLabelModel ? (FreeNodeLabelModel) model : null;
        if (freeNodeLabelModel == null) {
            throw Errors.invalidArgument("The label model must be a FreeNodeLabelModel", "model");
        }

        // The label box keeps the suggestion's orientation and center but takes the preferred
        // size, so the suggestion decides only position and rotation, never size.
        return placeOnNode(freeNodeLabelModel, Geometry.toRect(node.getPointView()), createTransformedBox(suggestedBounds, item.getPreferredSize()));
    }

    @Nonnull
    static final Appearance placeOnNode(FreeNodeLabelModel model, @Nonnull Bounds nodeBounds, OrientedRect targetBounds) {
        // The reference point is chosen on the axis-aligned hull of the possibly rotated label
        // box, one axis at a time; the x and y choices never influence each other.
        Bounds targetBoundsBox = OrientedRectUtils.getBounds(targetBounds);
        double x = chooseCoordinate(nodeBounds.minX,
                nodeBounds.minX + nodeBounds.width,
                targetBoundsBox.minX,
                targetBoundsBox.minX + targetBoundsBox.width);
        double y = chooseCoordinate(nodeBounds.minY,
                nodeBounds.minY + nodeBounds.height,
                targetBoundsBox.minY,
                targetBoundsBox.minY + targetBoundsBox.height);
        return placeWithOffset(model, nodeBounds, targetBounds, new Point(x, y));
    }

    @Nonnull
    static final Appearance placeWithOffset(FreeNodeLabelModel model,
                                                                @Nonnull Bounds nodeBounds,
                                                                OrientedRect labelBounds,
                                                                @Nonnull Point offset) {
        // Calculate point coordinates
        Point[] cornerPoints = getCornerPoints(offset, nodeBounds);
        Point localPoint = toLocalPoint(offset, labelBounds);

        // The angle is derived from the orientation's cos and sin rather than read from a stored
        // value; for cos 1 and sin 0 it is atan2(1, -0), which is pi/2.
        double angle = Math.atan2(labelBounds.getCos(), -labelBounds.getSin());

        // The corner pair gives the node ratio and node offset, and localPoint gives the ratio
        // inside the label; the label-side offset is ORIGIN because both sides already describe
        // the same point.
        return model.createAngledParameter(cornerPoints[0], cornerPoints[1], localPoint, Point.ORIGIN, angle);
    }

    /**
     * Snaps to the node's min edge, then its max edge, then its center, when a label edge lies
     * within 1e-4 of one of them. Otherwise it uses the label center, or the label's near edge
     * when the whole label is outside. Example: node 0..100 and label 120..140 give 120. Binding
     * 90..130 gives 110.
     */
    private static double chooseCoordinate(double coord0, double coord1, double label0, double label1) {
        double clamped;
        double suggestion;
        // A match on either label edge counts, so a label that ends exactly at the node's left
        // border (label1 equals coord0) snaps to coord0 just like one that starts there.
        if (!(Math.abs(label0 - coord0) < 1.0E-4D) && !(Math.abs(label1 - coord0) < 1.0E-4D)) {
            if (!(Math.abs(label0 - coord1) < 1.0E-4D) && !(Math.abs(label1 - coord1) < 1.0E-4D)) {
                suggestion = (coord0 + coord1) / 2.0D;
                if (!(Math.abs(label0 - suggestion) < 1.0E-4D) && !(Math.abs(label1 - suggestion) < 1.0E-4D)) {
                    suggestion = (label0 + label1) / 2.0D;
                    if (suggestion > coord1) {
                        clamped = label0 > coord1 ? label0 : suggestion;
                    } else if (suggestion < coord0) {
                        clamped = label1 < coord0 ? label1 : suggestion;
                    } else {
                        clamped = suggestion;
                    }

                    suggestion = clamped;
                } else {
                    // Same value as the node center tested just above, so the snap lands exactly
                    // on the center.
                    suggestion = (coord0 + coord1) / 2.0D;
                }
            } else {
                suggestion = coord1;
            }
        } else {
            suggestion = coord0;
        }

        return suggestion;
    }

    @Nonnull
    private static Point toLocalPoint(@Nonnull Point point, OrientedRect orientedRect) {
        Point bottomRight = OrientedRectUtils.getBottomRight(orientedRect);
        Point result;
        double a;
        double b;
        // With cos near zero, each coordinate is normalized between two corners instead: x runs
        // from the anchor to the corner one width away along (-sin, cos), and y runs from the
        // bottom-right corner to the anchor.
        if (Math.abs(orientedRect.getCos()) < 1.0E-4D) {
            a = point.x;
            Point corner = projectedCorner(orientedRect);
            b = corner.x;
            double x = normalize(a, orientedRect.getAnchorX(), b);
            double y = normalize(point.y, bottomRight.y, orientedRect.getAnchorY());
            result = new Point(x, y);
        } else {
            a = orientedRect.getCos();
            b = orientedRect.getSin();
            double xDiff = point.x - bottomRight.x;
            double yDiff = point.y - bottomRight.y;
            // Rotates the offset from the bottom-right corner into the label axes and divides by
            // the size. Example: cos 1, sin 0, width 40, height 20, bottom-right (100, 50), point
            // (80, 40) give xDiff -20 and yDiff -10, so the result is (-10 / 40, 20 / 20) =
            // (-0.25, 1).
            result = new Point((-b * xDiff + a * yDiff) / orientedRect.getWidth(), (-a * xDiff - b * yDiff) / orientedRect.getHeight());
        }

        return result;
    }

    private static double normalize(double value, double min, double max) {
        // Equal min and max give a zero divisor, so by IEEE arithmetic the ratio becomes infinite
        // or NaN rather than throwing.
        return (value - min) / (max - min);
    }

    private static Point[] getCornerPoints(@Nonnull Point point, @Nonnull Bounds rect) {
        Point point2 = Point.subtract(point, Geometry.topLeft(rect));
        MutableDouble x0 = new MutableDouble();
        MutableDouble y0 = new MutableDouble();
        MutableDouble x1 = new MutableDouble();
        MutableDouble y1 = new MutableDouble();
        clipAxis(point2.x, rect.width, x0, x1);
        clipAxis(point2.y, rect.height, y0, y1);
        return new Point[]{new Point(x0.value, y0.value), new Point(x1.value, y1.value)};
    }

    /**
     * Splits one axis into a ratio within 0..1 and an offset beyond the node. For length 100:
     * coordinate 25 gives ratio 0.25 and offset 0, 130 gives ratio 1 and offset 30, and -10 gives
     * ratio 0 and offset -10.
     */
    private static void clipAxis(double coordinate, double length, MutableDouble min, MutableDouble max) {
        if (coordinate < 0.0D) {
            min.value = 0.0D;
            max.value = coordinate;
            return;
        }

        if (coordinate > length) {
            min.value = 1.0D;
            max.value = coordinate - length;
            return;
        }

        // Reached only for 0 <= coordinate <= length; with length 0 and coordinate 0 this is 0/0,
        // which is NaN.
        min.value = coordinate / length;
        max.value = 0.0D;
    }

    @Nonnull
    private static Point projectedCorner(OrientedRect orientedRect) {
        double dist = orientedRect.getWidth();
        // Moves the anchor by the width along (-sin, cos); toLocalPoint uses its x as the far end
        // of the x ratio.
        return new Point(orientedRect.getAnchorX() - orientedRect.getSin() * dist, orientedRect.getAnchorY() + orientedRect.getCos() * dist);
    }

    private static OrientedRect2 createTransformedBox(OrientedRect bounds, @Nonnull SizeD size) {
        OrientedRect2 rect = new OrientedRect2(bounds);
        rect.setWidth(size.width);
        rect.setHeight(size.height);
        // Re-centering after the two size setters keeps the suggested center, whichever point of
        // the box those setters leave fixed.
        OrientedRectUtils.setCenter(rect, OrientedRectUtils.getCenter(bounds));
        return rect;
    }
}
