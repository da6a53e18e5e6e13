/*
 * Repositions an already laid-out graph in one of five modes chosen by setMode: mirroring across
 * the horizontal or vertical center line of the bounding box, translating, scaling about the box
 * center, or rotating about it. doLayout first runs the optional parent layouter. It then reads
 * the bounding box once and applies the mode to node centers, edge port offsets and bend points.
 * Static helpers do the rotation work: findBestAngle samples rotations of the convex hull of node
 * centers and edge points, and alignRotation applies the best one. fitToRect shrinks a graph and
 * recenters it in a rectangle, using a temporary Transform in scale mode.
 */
package app.layout;

import app.graph2.AffineTransform2;
import app.graph2.Bounds;
import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Geometry;
import app.graph2.Guard;
import app.graph2.MutablePoint;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.NodeProvider;
import app.graph2.PointPath;
import app.graph2.Rectangle2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Applies simple transformations like scaling, rotation, or translation to an
 * existing graph. It modifies node positions and edge points accordingly.
 */
public class Transform extends AbstractLayout implements LayoutAlgorithm {
    /**
     * Defaults to SCALE, which with the default factors of 1 maps every point to itself.
     */
    private TransformKind mode = TransformKind.SCALE;
    /**
     * In degrees; converted with Geometry.toRadians in rotateCells and used only in ROTATE mode
     * when fitToBounds is false.
     */
    private double rotationAngle = 0.0;

    /**
     * When true, SCALE also multiplies each node's width and height and its edge port offsets by
     * the factors; when false only positions move.
     */
    private boolean scaleRelative = false;
    private double scaleX = 1, scaleY = 1;
    private double translateX = 0, translateY = 0;
    private boolean fitToBounds = false;
    /**
     * Only the ratio matters, because findBestAngle compares extents by cross-multiplying with
     * these values; the default 1.41 by 1 asks for a shape about 1.41 times as wide as it is tall.
     * Read only in ROTATE mode with fitToBounds.
     */
    private double preferredWidth = 1.41, preferredHeight = 1;
    /**
     * Optional layouter that doLayout runs before transforming, so the transform acts on its
     * result; null skips that step.
     */
    private Layouter delegate;

    public Transform() {
        // Turns off the inherited orientation, placement, sequencing and layering steps and
        // registers InitialCommand as an added stage.
        setOrientationEnabled(false);
        setPlacementEnabled(false);
        setSequencingEnabled(false);
        setLayeringEnabled(false);
        addStage(new InitialCommand());
    }

    @Override
    public Layouter getParent() {
        return delegate;
    }

    @Override
    public void setParent(Layouter parent) {
        delegate = parent;
    }

    @Nonnull
    public TransformKind getMode() {
        return mode;
    }

    /**
     * Accepts the five listed kinds and throws IllegalArgumentException for any other constant; a
     * null argument fails in the switch with a NullPointerException.
     */
    public void setMode(@Nonnull TransformKind value) {
        switch (value) {
            case MIRROR_X_AXIS:
            case MIRROR_Y_AXIS:
            case ROTATE:
            case TRANSLATE:
            case SCALE:
                mode = value;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    public double getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(double value) {
        rotationAngle = value;
    }

    public boolean isFitToBounds() {
        return fitToBounds;
    }

    public void setFitToBounds(boolean value) {
        fitToBounds = value;
    }

    /**
     * Zero is allowed for either dimension; with both zero every candidate in findBestAngle scores
     * 0 and the first, 0 degrees, is kept.
     */
    public void setPreferredSize(double width, double height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }

        preferredWidth = width;
        preferredHeight = height;
    }

    public double getPreferredHeight() {
        return preferredHeight;
    }

    public void setPreferredHeight(double value) {
        if (value < 0) {
            throw new IllegalArgumentException("Preferred height should be non-negative: " + value);
        }
        preferredHeight = value;
    }

    public double getPreferredWidth() {
        return preferredWidth;
    }

    public void setPreferredWidth(double value) {
        if (value < 0) {
            throw new IllegalArgumentException();
        }
        preferredWidth = value;
    }

    public boolean isScaleRelative() {
        return scaleRelative;
    }

    public void setScaleRelative(boolean value) {
        scaleRelative = value;
    }

    /**
     * Factors must be strictly positive, so a scale can shrink or grow but never collapse or flip
     * the graph; flipping is what the MIRROR modes do.
     */
    public void setUniformScale(double value) {
        if (value <= 0) {
            throw new IllegalArgumentException();
        }

        scaleX = scaleY = value;
    }

    public void setScale(double scaleX, double scaleY) {
        if (scaleX <= 0 || scaleY <= 0) {
            throw new IllegalArgumentException();
        }

        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public double getScaleY() {
        return scaleY;
    }

    public void setScaleY(double value) {
        if (value <= 0) {
            throw new IllegalArgumentException("Scaling factor should be greater than zero: " + value);
        }
        scaleY = value;
    }

    public double getScaleX() {
        return scaleX;
    }

    public void setScaleX(double value) {
        if (value <= 0) {
            throw new IllegalArgumentException();
        }
        scaleX = value;
    }

    public double getTranslateX() {
        return translateX;
    }

    public void setTranslateX(double value) {
        translateX = value;
    }

    public double getTranslateY() {
        return translateY;
    }

    public void setTranslateY(double value) {
        translateY = value;
    }

    @Override
    public void doLayout(@Nonnull Graph graph) {
        // The parent layout runs first so its output, not the input positions, is what gets
        // transformed.
        if (getParent() != null) {
            getParent().layout(graph);
        }

        // Read once before any change; every mode below measures its center or mirror line from
        // this box, not from positions already moved.
        Bounds box = graph.getBoundingBox();

        // An empty extent on either axis leaves the graph untouched in every mode, translation
        // included.
        if (box.width <= 0 || box.height <= 0) {
            return;
        }

        switch (mode) {
            case MIRROR_X_AXIS: {
                Node2 n;
                EdgeIterator e;
                Point p;
                for (final NodeIterator i = graph.nodeIterator(); i.hasMore();) {
                    n = i.current2();
                    p = graph.getCenter(n);
                    // MIRROR_X_AXIS flips vertically: y becomes its reflection across the
                    // horizontal center line of the box, and x is kept.
                    graph.setCenter(n, mirrorPointY(p, box));
                    i.advance();
                }

                for (e = graph.edgeIterator(); e.hasMore(); e.advance()) {
                    Edge r = e.currentEdge();
                    p = graph.getSourceOffset(r);
                    // Port offsets are relative to their node, so flipping them only needs the
                    // sign of y changed, not a reflection about the box.
                    graph.setSourceOffset(r, new Point(p.getX(), -p.getY()));

                    p = graph.getTargetOffset(r);
                    graph.setTargetOffset(r, new Point(p.getX(), -p.getY()));

                    List ptList = new ArrayList();
                    for (NodeProvider i = graph.getBendPointList(r).pointCursor(); i.hasMore(); i.advance()) {
                        p = i.findNode();
                        ptList.add(mirrorPointY(p, box));
                    }
                    // Bends are rebuilt into a fresh list per edge and replace the old path as a
                    // whole.
                    graph.setBendPoints(r, new PointPath(ptList));
                }
                break;
            }
            case MIRROR_Y_AXIS: {
                Node2 n;
                for (final NodeIterator i = graph.nodeIterator(); i.hasMore();) {
                    n = i.current2();
                    Point p = graph.getCenter(n);
                    // MIRROR_Y_AXIS flips horizontally by the same scheme, reflecting x across the
                    // vertical center line and negating the x of each port offset.
                    graph.setCenter(n, mirrorPointX(p, box));
                    i.advance();
                }

                List ptList = new ArrayList();
                for (EdgeIterator e = graph.edgeIterator(); e.hasMore(); e.advance()) {
                    Edge r = e.currentEdge();
                    Point p = graph.getSourceOffset(r);
                    graph.setSourceOffset(r, new Point(-p.getX(), p.getY()));

                    p = graph.getTargetOffset(r);
                    graph.setTargetOffset(r, new Point(-p.getX(), p.getY()));

                    ptList.clear();
                    for (NodeProvider i = graph.getBendPointList(r).pointCursor(); i.hasMore(); i.advance()) {
                        p = i.findNode();
                        ptList.add(mirrorPointX(p, box));
                    }
                    graph.setBendPoints(r, new PointPath(ptList));
                }
                break;
            }
            case TRANSLATE: {
                // Moves by the configured offsets; the bounding box plays no part here beyond the
                // early exit above.
                GraphUtils.translateNodes(graph, graph.nodeIterator(), getTranslateX(), getTranslateY());
                break;
            }
            case SCALE: {
                AffineTransform2 t = new AffineTransform2();
                double cx = box.xPos + box.width / 2;
                double cy = box.yPos + box.height / 2;
                MutablePoint p = new MutablePoint();
                Node2 n;
                // Translating to the center, scaling, then translating back composes to p -> c + s
                // * (p - c) if the calls concatenate as java.awt.geom.AffineTransform does; with
                // cx 50 and scaleX 2, a node at x 70 moves to 90, while a node at the center stays
                // put.
                t.translate(cx, cy);
                t.scale(scaleX, scaleY);
                t.translate(-cx, -cy);
                for (final NodeIterator i = graph.nodeIterator(); i.hasMore(); i.advance()) {
                    n = i.current2();
                    p.set(graph.getCenterX(n), graph.getCenterY(n));
                    // Source and destination are the same MutablePoint, so the transform is
                    // applied in place and one object is reused for every node and bend.
                    t.transformPoint(p, p);

                    if (scaleRelative) {
                        graph.setSize(n, graph.getWidth(n) * scaleX, graph.getHeight(n) * scaleY);
                        // Walks the edges reachable through headCursor and checks both ends, so an
                        // edge whose source and target are both this node gets both offsets
                        // scaled.
                        for (EdgeIterator e = n.headCursor(); e.hasMore(); e.advance()) {
                            final Edge r = e.currentEdge();
                            final Node2 sn = r.getSource();
                            if (sn == n) {
                                Point s = graph.getSourceOffset(r);
                                graph.setSourceOffset(r, new Point(s.x * scaleX, s.y * scaleY));
                            }
                            if (r.getTarget() == n) {
                                Point s = graph.getTargetOffset(r);
                                graph.setTargetOffset(r, new Point(s.x * scaleX, s.y * scaleY));
                            }
                        }
                    }
                    graph.setCenter(n, p.getX(), p.getY());
                }

                List ptList = new ArrayList();
                for (EdgeIterator e = graph.edgeIterator(); e.hasMore(); e.advance()) {
                    Edge r = e.currentEdge();
                    ptList.clear();
                    // Bends go through the same transform as node centers, so edges keep their
                    // shape relative to the moved nodes.
                    for (NodeProvider i = graph.getBendPointList(r).pointCursor(); i.hasMore(); i.advance()) {
                        Point pt = i.findNode();
                        p.set(pt.getX(), pt.getY());
                        t.transformPoint(p, p);
                        ptList.add(new Point(p.getX(), p.getY()));
                    }
                    graph.setBendPoints(r, new PointPath(ptList));
                }
                break;
            }
            case ROTATE: {
                if (fitToBounds) {
                    // With fitToBounds the configured rotationAngle is ignored, and the angle is
                    // chosen from the preferred width to height ratio instead.
                    alignRotation(graph, preferredWidth, preferredHeight);
                }
                else {
                    rotateCells(graph, rotationAngle, box);
                }
                break;
            }
        }
    }

    /**
     * Rotates node centers and bend points about the center of the given box; port offsets and
     * node sizes stay as they are.
     */
    private static void rotateCells(Graph graph, double rotationAngle, Bounds box) {
        AffineTransform2 t = new AffineTransform2();
        double cx = box.xPos + box.width / 2;
        double cy = box.yPos + box.height / 2;
        MutablePoint p = new MutablePoint();
        Node2 n;
        t.translate(cx, cy);
        t.rotate(Geometry.toRadians(rotationAngle));
        t.translate(-cx, -cy);
        for (final NodeIterator i = graph.nodeIterator(); i.hasMore(); i.advance()) {
            n = i.current2();
            p.set(graph.getCenterX(n), graph.getCenterY(n));
            t.transformPoint(p, p);
            graph.setCenter(n, p.getX(), p.getY());
        }

        List ptList = new ArrayList();
        for (EdgeIterator e = graph.edgeIterator(); e.hasMore(); e.advance()) {
            Edge r = e.currentEdge();
            ptList.clear();
            for (NodeProvider i = graph.getBendPointList(r).pointCursor(); i.hasMore(); i.advance()) {
                Point pt = i.findNode();
                p.set(pt.getX(), pt.getY());
                t.transformPoint(p, p);
                ptList.add(new Point(p.getX(), p.getY()));
            }
            graph.setBendPoints(r, new PointPath(ptList));
        }
    }

    /**
     * Returns the chosen angle in degrees. The box is read from the graph after the angle is
     * found, so the rotation turns about the graph's current center.
     */
    public static final double alignRotation(@Nonnull Graph target, double w, double h) {
        double bestAngle = findBestAngle(target, w, h);
        rotateCells(target, bestAngle, target.getBoundingBox());
        return bestAngle;
    }

    // Tries angles in 10 degree steps and picks the one whose rotated extent best matches the w:h ratio.
    public static final double findBestAngle(@Nonnull Graph target, double w, double h) {
        // With zero or one node there is no shape to orient, so 0 is returned and alignRotation
        // rotates by nothing.
        if (target.nodeCount() > 1) {
            // The hull keeps only the outer points; the rotated extents of a point set equal those
            // of its convex hull, so fewer points give the same result.
            Guard hull = collectPoints(target);

            double bestDiff = Double.MAX_VALUE;
            double bestAngle = 0;
            // 36 candidates, 0 through 350; angles between the steps are never tried.
            for (double i = 0.0; i < 360.0; i += 10) {
                NodeSize nodeSize = projectExtent(hull, i);
                // Compares W/H with w/h by cross-multiplication, which avoids dividing by a zero
                // height; an extent of 141 by 100 against 1.41 by 1 gives |141 - 141| = 0, a
                // perfect match.
                double diff = Math.abs(nodeSize.getWidth() * h - w * nodeSize.getHeight());
                // Strict comparison keeps the smallest angle among ties, so of 0 and 180, which
                // give equal extents, 0 wins.
                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestAngle = i;
                }
            }
            return bestAngle;
        }
        else {
            return 0.0;
        }
    }

    /**
     * Shrinks the graph only when needed and then moves it into the rectangle; it never enlarges
     * it.
     */
    public static final void fitToRect(@Nonnull Graph target, double x, double y, double w, double h) {
        Rectangle2 rect = new Rectangle2(x, y, w, h);

        if (target.nodeCount() == 0) {
            return;
        }

        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (final NodeIterator i = target.nodeIterator(); i.hasMore(); i.advance()) {
            Node2 r = i.current2();
            if (target.getWidth(r) > w || target.getHeight(r) > h) {
                // A node larger than the rectangle on either axis cannot fit at any scale, so the
                // graph is left as it is.
                return;
            }
            minX = Math.min(minX, target.getCenterX(r));
            minY = Math.min(minY, target.getCenterY(r));
            maxX = Math.max(maxX, target.getCenterX(r));
            maxY = Math.max(maxY, target.getCenterY(r));
        }

        // Center of the node centers, which the factor loop below measures distances from.
        double acx = minX + (maxX - minX) / 2;
        double acy = minY + (maxY - minY) / 2;
        double halfW = w / 2;
        double halfH = h / 2;
        double sx = 1.0, sy = 1.0;
        double da, db;

        // Largest factors that keep every node inside half the target extent around the graph center.
        for (final NodeIterator i = target.nodeIterator(); i.hasMore(); i.advance()) {
            Node2 r = i.current2();
            da = halfW - target.getWidth(r) / 2;
            db = halfH - target.getHeight(r) / 2;
            // With w 100, a node of width 20 leaves da 40; if its center is 80 from acx, sx
            // becomes min(1, 40 / 80) = 0.5. For a node exactly at the center, a positive da
            // divided by zero gives infinity, which leaves the minimum unchanged.
            sx = Math.min(sx, da / Math.abs(acx - target.getCenterX(r)));
            sy = Math.min(sy, db / Math.abs(acy - target.getCenterY(r)));
        }
        // Factors start at 1, so the scaling pass runs only when some node would stick out.
        if (sx < 1.0 || sy < 1.0) {
            Transform scale = new Transform();
            scale.setMode(TransformKind.SCALE);
            // The fields are set directly on a fresh instance, which has no parent, so its
            // doLayout only scales, about the center of the current bounding box.
            scale.scaleX = sx;
            scale.scaleY = sy;
            scale.setScaleRelative(false);
            scale.doLayout(target);
        }
        // Bounds are taken again after the possible scaling, since that pass changed positions.
        Rectangle2 b0 = GraphUtils.collectBounds(target, target.nodeIterator(), target.edgeIterator(), false);
        // A graph already inside is not moved; otherwise it is shifted so its bounds center lands
        // on the rectangle center.
        if (!rect.contains(b0)) {
            GraphUtils.translateNodes(target,
                target.nodeIterator(),
                rect.getCenterX() - b0.getCenterX(),
                rect.getCenterY() - b0.getCenterY());
        }
    }

    /**
     * Shifts node centers and every bend point by the same amount; port offsets are relative to
     * nodes and need no change.
     */
    public static final void translateCells(@Nonnull Graph target, double tx, double ty) {
        for (final NodeIterator i = target.nodeIterator(); i.hasMore(); i.advance()) {
            Node2 r = i.current2();
            target.setCenter(r, target.getCenterX(r) + tx, target.getCenterY(r) + ty);
        }

        List ptList = new ArrayList();
        for (EdgeIterator e = target.edgeIterator(); e.hasMore(); e.advance()) {
            Edge r = e.currentEdge();
            ptList.clear();
            for (NodeProvider i = target.getBendPointList(r).pointCursor(); i.hasMore(); i.advance()) {
                Point pt = i.findNode();
                ptList.add(new Point(pt.x + tx, pt.y + ty));
            }
            target.setBendPoints(r, new PointPath(ptList));
        }
    }

    private static Point mirrorPointX(Point p, Bounds box) {
        // Reflects x across the vertical center line of the box: with xPos 10 and width 40 the
        // line is at 30, and x 20 becomes 20 + 40 - 20 = 40.
        return new Point(2 * box.xPos + box.width - p.x, p.y);
    }

    private static Point mirrorPointY(Point p, Bounds box) {
        return new Point(p.x, 2 * box.yPos + box.height - p.y);
    }

    /**
     * Gathers node centers from their bounds plus every point of each edge's point list, then
     * reduces them to the convex hull.
     */
    private static Guard collectPoints(Graph target) {
        Guard points = new Guard();
        for (final NodeIterator i = target.nodeIterator(); i.hasMore(); i.advance()) {
            NodeBounds b = target.getNodeBounds(i.current2());
            points.add(new Point(b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0));
        }
        for (EdgeIterator e = target.edgeIterator(); e.hasMore(); e.advance()) {
            PointList b = target.getPointList(e.currentEdge());
            for (int i = 0; i < b.getCount(); i++) {
                points.add(b.getPoint(i));
            }
        }

        return Geometry.convexHull(points);
    }

    /**
     * Rotates each point about the origin by angle degrees and returns the width and height of the
     * axis-aligned box around the results. Extents do not depend on the pivot, so rotating about
     * the origin gives the same size as rotating about the graph center.
     */
    private static NodeSize projectExtent(Guard points, double angle) {
        double alpha = Geometry.toRadians(angle);
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        for (final Cursor2 cursor = points.cursor(); cursor.hasMore(); cursor.advance()) {
            Point pt = (Point)cursor.current();
            double px = pt.getX() * Math.cos(alpha) - pt.getY() * Math.sin(alpha);
            double py = pt.getX() * Math.sin(alpha) + pt.getY() * Math.cos(alpha);
            if (px < minX) {
                minX = px;
            }
            if (py < minY) {
                minY = py;
            }
            if (px > maxX) {
                maxX = px;
            }
            if (py > maxY) {
                maxY = py;
            }
        }
        return new NodeSize(maxX - minX, maxY - minY);
    }

    /**
     * Runs the inherited propagation first. The port step after it runs only when
     * the graph is grouped (it fits the group nodes to their children again).
     */
    private static final class InitialCommand extends ChainLink {
        public InitialCommand() {
            // The cast selects the Layouter overload of the ChainLink constructor, with no
            // layouter passed.
            super((Layouter) null);
        }

        @Override
        public void layout(Graph graph) {
            super.propagate(graph);
            if (CollisionIndex.isGrouped(graph)) {
                // Built anew on each call for a grouped graph, again with no layouter.
                PortKeys ports = new PortKeys((Layouter) null);
                ports.layout(graph);
            }
        }
    }
}
