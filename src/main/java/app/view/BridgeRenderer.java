/*
 * Inserts bridge shapes into paths wherever their line segments cross obstacle segments that were
 * collected earlier for the same render context. When a canvas is attached, a prepare handler
 * wraps each render context in a ViewportContext that carries a fresh BridgeData store.
 * renderBridges then records the lines and curves of every registered PathSource into that store,
 * clipped to the view. Later, bridgePath or bridgePathWithSettings looks the store up,
 * computeCrossings finds the distances along each edge where obstacles cross it, and
 * emitBridgeSegments merges nearby crossings before drawBridgeShape draws each bridge. A running
 * hash over the settings and every recorded coordinate is exposed through getStateHash so callers
 * can detect change.
 */
package app.view;

import app.geometry.Bounds;
import app.geometry.Path;
import app.geometry.PathVerb;
import app.geometry.Point;
import app.util.ChangeListener;
import app.util.Symbol;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

/**
 * Inserts bridges into paths where they cross other registered paths.
 */
public class BridgeRenderer {
    /** How to draw bridges */
    private Geometry settingsProvider;
    /** Which edges will have bridges */
    private BridgeMode bridgeMode = BridgeMode.HORIZONTAL_BRIDGES_VERTICAL;
    /**
     * Sources whose paths renderBridges records as obstacles, visited in insertion order; a source
     * added twice is collected twice.
     */
    private final ArrayList<PathSource> renderers = new ArrayList<>();
    /**
     * Below this zoom onPrepareContext attaches no BridgeData of its own and collects nothing.
     */
    private double minimumZoom = 0.3;
    private BridgeShape shape = BridgeShape.ARC;
    private double bridgeSize = 10;
    private double bridgeHeight = 5;
    private Direction direction = Direction.UP;
    @Nullable
    private Canvas graph;
    /**
     * Only when set does collectPathBridges record quadratic and cubic segments of collected
     * paths; the direct addQuadBridges and addCubicBridges calls record curves either way.
     */
    private boolean enabled;
    /**
     * Padding around the view used when clipping obstacles and edges; setBridgeSize recomputes it,
     * so a value set here lasts only until the next size change.
     */
    private double bridgeMargin = 7;

    public BridgeRenderer() {

        // The default provider reads shape, direction, size and height from this renderer on every
        // call, so later setter calls take effect without replacing the provider.
        settingsProvider = new RendererSettings(this);
    }

    @Nonnull
    public final Geometry getSettingsProvider() {
        return settingsProvider;
    }

    public final void setSettingsProvider(@Nonnull Geometry value) {
        settingsProvider = value;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    public final double getMinimumZoom() {
        return minimumZoom;
    }

    public final void setMinimumZoom(double value) {
        minimumZoom = value;
    }

    @Nonnull
    public final BridgeMode getBridgeMode() {
        return bridgeMode;
    }

    public final void setBridgeMode(@Nonnull BridgeMode value) {
        bridgeMode = value;
    }

    @Nullable
    public final Canvas getGraph() {
        return graph;
    }

    /**
     * The identity check avoids removing and re-adding listeners on the same canvas. The old
     * canvas is detached before the field changes so it no longer drives collection into this
     * renderer.
     */
    public final void setGraph(@Nullable Canvas value) {
        if (value == graph) {
            return;
        }

        if (graph != null) {
            uninstallListeners(graph);
        }

        graph = value;
        if (graph != null) {
            installListeners(graph);
        }
    }

    @Nonnull
    public final BridgeShape getShape() {
        return shape;
    }

    public final void setShape(@Nonnull BridgeShape value) {
        shape = value;
    }

    public final double getBridgeSize() {
        return bridgeSize;
    }

    public final void setBridgeSize(double value) {
        bridgeSize = value;
        // Margin follows the size: size 10 gives 2 + 10 / 2 = 7, the default; a negative size is
        // clamped by max so the margin falls to 2.
        bridgeMargin = 2 + max(0, value / 2);
    }

    public final double getBridgeMargin() {
        return bridgeMargin;
    }

    /**
     * Overwritten by the next setBridgeSize call, which derives the margin from the size again.
     */
    public final void setBridgeMargin(double value) {
        bridgeMargin = value;
    }

    public final double getBridgeHeight() {
        return bridgeHeight;
    }

    public final void setBridgeHeight(double value) {
        bridgeHeight = value;
    }

    @Nonnull
    public final Direction getDirection() {
        return direction;
    }

    public final void setDirection(@Nonnull Direction value) {
        direction = value;
    }

    /**
     * Removes the currently set graph.
     */
    public void clearGraph() {
        // Goes through setGraph so the prepare listener of the current canvas is removed.
        setGraph(null);
    }

    /**
     * Adds a source whose paths are registered as obstacles that other paths bridge over.
     */
    public void addRenderer(@Nonnull PathSource renderer) {
        // ArrayList.add does no duplicate check, so registering the same source twice makes
        // renderBridges collect its path twice.
        renderers.add(renderer);
    }

    /**
     * Removes a source whose paths are registered as obstacles that other paths bridge over.
     */
    public void removeRenderer(@Nonnull PathSource renderer) {
        // ArrayList.remove drops only the first equal entry; a source added twice stays registered
        // once.
        renderers.remove(renderer);
    }

    /**
     * Creates a bridged path from the given input path.
     */
    @Nonnull
    public final Path bridgePath(@Nonnull RenderContext context, @Nonnull Path path) {
        // Passing null makes bridgePathWithSettings fall back to the current settings provider.
        return bridgePathWithSettings(context, path, null);
    }

    /**
     * Creates a bridged path for the given path and settings.
     */
    @Nonnull
    public Path bridgePathWithSettings(@Nonnull RenderContext context, @Nonnull Path path, @Nullable Geometry settings) {
        boolean srcCancel = Canvas.isCancelled();
        // Without BridgeData in the context, or with no line, quad or cubic records in it, the
        // same input path object is returned, not a copy. Any one kind of record is enough to go
        // on.
        BridgeData data = context.lookup(BridgeData.class);
        if (data == null || data.lineCount == 0 && data.cubicCount == 0 && data.quadCount == 0) {
            return path;
        }

        // A null argument selects the renderer-wide provider, which by default mirrors this
        // renderer's own properties.
        if (settings == null) {
            settings = settingsProvider;
        }

        Bounds clipBounds = context.getViewBounds();
        // An empty view can contain no crossings, so the input path is returned as is.
        if (clipBounds.isEmpty()) {
            return path;
        }

        // The edge filter rectangle is the view grown by the margin on each side: a view at (0, 0)
        // of 100 by 50 with margin 7 gives (-7, -7) with span 114 and height 64.
        var spread = bridgeMargin;
        var paddedLeft = clipBounds.minX - spread;
        var paddedRight = clipBounds.minY - spread;
        var paddedSpan = clipBounds.width + spread + spread;
        var paddedHeight = clipBounds.height + spread + spread;

        // The output is built fresh; curves and moves are copied verbatim and only straight edges
        // can gain bridges.
        Path results = new Path();
        Path.PathIterator pathIterator = path.getPathIterator();

        // Six slots hold up to three points, the most any verb carries (a cubic).
        double[] buffer = new double[6];
        // Allocated lazily with 16 slots when the first edge touches the padded view.
        // computeCrossings grows only its own local reference, so every call here starts from this
        // array.
        double[] crossings = null;

        // start marks the current subpath origin for CLOSE; last is the pen position each edge
        // starts from.
        double startX = 0;
        double startY = 0;
        double lastX = 0;
        double lastY = 0;

        while (pathIterator.advance()) {
            PathVerb type = pathIterator.currentSegment(buffer);
            // cases fall through to the next one unless srcCancel is set
            switch (type) {
                case MOVE_TO: {
                    lastX = buffer[0];
                    lastY = buffer[1];
                    startX = lastX;
                    startY = lastY;

                    results.moveTo(startX, startY);
                    if (srcCancel) {
                        break;
                    }
                }

                case LINE_TO: {
                    var endX = buffer[0];
                    var endY = buffer[1];

                    // Edges that miss the padded view skip crossing detection. computeCrossings
                    // appends its bridges before the lineTo below, so the bridges sit between the
                    // previous point and the edge end, and the lineTo draws the rest of the edge.
                    if (new Bounds(paddedLeft, paddedRight, paddedSpan, paddedHeight).intersectsSegment(new Point(lastX, lastY), new Point(endX, endY))) {
                        if (crossings == null) {
                            crossings = new double[0x10];
                        }

                        computeCrossings(results, lastX, lastY, endX, endY, settings, context, data, crossings);
                    }

                    lastX = endX;
                    lastY = endY;
                    results.lineTo(lastX, lastY);
                    if (srcCancel) {
                        break;
                    }
                }

                // Quadratic curves are copied unchanged; only straight edges receive bridges.
                case QUAD_TO: {
                    lastX = buffer[2];
                    lastY = buffer[3];

                    results.quadTo(buffer[0], buffer[1], lastX, lastY);
                    if (srcCancel) {
                        break;
                    }
                }

                // Cubic curves, like quadratic ones, are copied without bridges.
                case CUBIC_TO: {
                    lastX = buffer[4];
                    lastY = buffer[5];

                    results.cubicTo(buffer[0], buffer[1], buffer[2], buffer[3], lastX, lastY);
                    if (srcCancel) {
                        break;
                    }
                }

                case CLOSE: {
                    // The implicit closing edge is handled like a LINE_TO from the last point back
                    // to the subpath start.
                    if (new Bounds(paddedLeft, paddedRight, paddedSpan, paddedHeight).intersectsSegment(new Point(lastX, lastY), new Point(startX, startY))) {
                        if (crossings == null) {
                            crossings = new double[0x10];
                        }

                        computeCrossings(results, lastX, lastY, startX, startY, settings, context, data, crossings);
                    }

                    lastX = startX;
                    lastY = startY;

                    // An explicit lineTo to the start before close makes any bridges on the
                    // closing edge end at the start point.
                    results.lineTo(lastX, lastY);
                    results.close();
                    if (srcCancel) {
                        break;
                    }
                }

                default:
                    throw new IllegalStateException("Unexpected path type: " + type);
            }

            if (!srcCancel) {
                break;
            }
        }

        return results;
    }

    /**
     * Fills the BridgeData attached to the context with obstacle records from every registered
     * source; onPrepareContext calls it right after attaching a fresh store.
     */
    protected void renderBridges(@Nonnull RenderContext context) {
        boolean wasInterrupted = Canvas.isCancelledFast();
        BridgeData data = context.lookup(BridgeData.class);
        if (data == null) {
            return;
        }

        data.lineCount = 0;

        // The hash is seeded from the settings so that changing mode, shape, direction, size or
        // height changes getStateHash even when no segment changes. Each value is folded in by
        // multiplying the running hash by 0x18d and XOR-ing the value's code or raw bits.
        long hash = 0x18d * ~(long)bridgeMode.code() ^ shape.code();
        hash = (hash * 0x18d) ^ direction.code();
        hash = (hash * 0x18d) ^ doubleBits(bridgeSize);
        hash = (hash * 0x18d) ^ doubleBits(bridgeHeight);

        data.hash = hash;
        // Sources see the view grown by the margin. recordLineSegment inflates these bounds once
        // more by the margin, so with margin 7 a line is kept if it touches the view grown by 14
        // on each side.
        Bounds expandedClip = context.getViewBounds().inflate(bridgeMargin);
        RenderContext innerContext = new BridgeLookupContext(context, expandedClip);

        for (PathSource renderer : renderers) {
            // The local shape hides the shape field only inside this loop.
            Path shape = renderer.getPath(innerContext);
            if (shape != null && !shape.isEmpty()) {
                collectPathBridges(innerContext, shape, data);
            }

            // The cancellation flag is read once before the loop; when it was already set,
            // collection stops after the first source.
            if (wasInterrupted) {
                break;
            }
        }
    }

    /**
     * Registers the given path as an obstacle that other paths bridge over.
     */
    public void collectBridges(@Nonnull RenderContext context, @Nonnull Path path) {
        // Outside a context prepared by onPrepareContext there is no BridgeData and the call does
        // nothing.
        BridgeData data = context.lookup(BridgeData.class);
        if (data != null) {
            collectPathBridges(context, path, data);

        }
    }

    /**
     * Registers a line segment as an obstacle that other paths bridge over.
     */
    public void addSegmentBridges(@Nonnull RenderContext context, @Nonnull Point start, @Nonnull Point end) {
        // Records one straight obstacle directly; it still passes through the clip and orientation
        // filters of recordLineSegment.
        BridgeData data = context.lookup(BridgeData.class);
        if (data != null) {
            recordLineSegment(context, start.x, start.y, end.x, end.y, data);

        }
    }

    /**
     * Registers a quadratic curve segment as an obstacle that other paths bridge over.
     */
    public void addQuadBridges(@Nonnull RenderContext context, @Nonnull Point start, @Nonnull Point control, @Nonnull Point end) {
        // Records a quadratic obstacle regardless of the enabled flag, unlike curves found by
        // collectPathBridges.
        BridgeData data = context.lookup(BridgeData.class);
        if (data != null) {
            recordQuadSegment(context, start.x, start.y, control.x, control.y, end.x, end.y, data);

        }
    }

    /**
     * Registers a cubic curve segment as an obstacle that other paths bridge over.
     */
    public void addCubicBridges(@Nonnull RenderContext context, @Nonnull Point start, @Nonnull Point cp1, @Nonnull Point cp2, @Nonnull Point end) {
        // Records a cubic obstacle regardless of the enabled flag; it is kept only if it touches
        // the view grown by 5.
        BridgeData data = context.lookup(BridgeData.class);
        if (data != null) {
            recordCubicSegment(context, start.x, start.y, cp1.x, cp1.y, cp2.x, cp2.y, end.x, end.y, data);

        }
    }

    /**
     * Walks a path and records its straight edges, its closing edges and, when enabled, its curves
     * into the given store, tracking the pen and the subpath start the same way
     * bridgePathWithSettings does.
     */
    private void collectPathBridges(@Nonnull RenderContext context, @Nonnull Path path, @Nonnull BridgeData data) {
        final Path.PathIterator pathIterator = path.getPathIterator();
        double[] buffer = new double[6];
        boolean srcCancel = Canvas.isCancelled();

        double startX = 0;
        double startY = 0;
        double lastX = 0;
        double lastY = 0;

        while (pathIterator.advance()) {
            PathVerb type = pathIterator.currentSegment(buffer);
            // cases fall through to the next one unless srcCancel is set
            switch (type) {
                case MOVE_TO: {
                    lastX = buffer[0];
                    lastY = buffer[1];
                    startX = lastX;
                    startY = lastY;
                    if (srcCancel) {
                        break;
                    }
                }

                case LINE_TO: {
                    var endX = buffer[0];
                    var endY = buffer[1];
                    // Each straight edge goes through recordLineSegment, which may drop it by clip
                    // or orientation.
                    recordLineSegment(context, lastX, lastY, endX, endY, data);
                    lastX = endX;
                    lastY = endY;
                    if (srcCancel) {
                        break;
                    }
                }

                case QUAD_TO: {
                    if (enabled) {
                        var quadX1 = buffer[0];
                        var quadY1 = buffer[1];
                        var quadX2 = buffer[2];
                        var quadY2 = buffer[3];
                        recordQuadSegment(context, lastX, lastY, quadX1, quadY1, quadX2, quadY2, data);
                        lastX = quadX2;
                        lastY = quadY2;
                        if (srcCancel) {
                            break;
                        }
                    }

                    // Whether or not the curve was recorded, the pen moves to the curve's end
                    // point so the next edge starts there.
                    lastX = buffer[2];
                    lastY = buffer[3];
                    if (srcCancel) {
                        break;
                    }
                }

                case CUBIC_TO: {
                    if (enabled) {
                        var cubicX1 = buffer[0];
                        var cubicY1 = buffer[1];
                        var cubicX2 = buffer[2];
                        var cubicY2 = buffer[3];
                        var cubicX3 = buffer[4];
                        var cubicY3 = buffer[5];
                        recordCubicSegment(context, lastX, lastY, cubicX1, cubicY1, cubicX2, cubicY2, cubicX3, cubicY3, data);
                        lastX = cubicX3;
                        lastY = cubicY3;
                        if (srcCancel) {
                            break;
                        }
                    }

                    lastX = buffer[4];
                    lastY = buffer[5];
                    if (srcCancel) {
                        break;
                    }
                }

                case CLOSE: {
                    // The closing edge from the last point back to the subpath start is recorded
                    // like any other line.
                    recordLineSegment(context, lastX, lastY, startX, startY, data);
                    lastX = startX;
                    lastY = startY;
                    if (srcCancel) {
                        break;
                    }
                }

                default: {
                    throw new IllegalStateException("Unexpected path type: " + type);
                }
            }

            if (!srcCancel) {
                break;
            }
        }
    }

    /**
     * Stores a cubic as a 12-double record: its control-point box (minX, minY, maxX, maxY)
     * followed by start, two controls and end. The control points enclose the curve, so the box is
     * enough for quick rejection in computeCrossings.
     */
    private void recordCubicSegment(RenderContext context, double startX, double startY, double ctrl1X, double ctrl1Y, double ctrl2X, double ctrl2Y, double endX, double endY, @Nonnull BridgeData data) {
        Path path = new Path(8);
        path.moveTo(startX, startY);
        path.cubicTo(ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, endX, endY);

        // A temporary path tests the real curve against the view grown by 5; curves outside it are
        // not recorded and do not change the hash.
        if (!path.intersectsRect(context.getViewBounds().inflate(5.))) {
            return;
        }

        double[] coords = data.cubicCoords;
        var count = data.cubicCount;
        var accumulatedHash = data.hash;

        // Grows when fewer than 13 free slots remain, to the larger of count + 12 and twice the
        // length: length 128 with count 120 becomes 256.
        if (coords.length <= count + 12) {

            double[] resized = new double[max(count + 0xc, coords.length * 2)];
            System.arraycopy(coords, 0, resized, 0, count);
            coords = resized;

        }

        var minX = min(min(startX, endX), min(ctrl1X, ctrl2X));
        var maxX = max(max(startX, endX), max(ctrl1X, ctrl2X));
        var minY = min(min(startY, endY), min(ctrl1Y, ctrl2Y));
        var maxY = max(max(startY, endY), max(ctrl1Y, ctrl2Y));

        var insertIdx = count;
        coords[insertIdx++] = minX;
        coords[insertIdx++] = minY;
        coords[insertIdx++] = maxX;
        coords[insertIdx++] = maxY;
        coords[insertIdx++] = startX;
        coords[insertIdx++] = startY;
        coords[insertIdx++] = ctrl1X;
        coords[insertIdx++] = ctrl1Y;
        coords[insertIdx++] = ctrl2X;
        coords[insertIdx++] = ctrl2Y;
        coords[insertIdx++] = endX;
        coords[insertIdx++] = endY;

        // Only the eight point coordinates enter the hash; the box is derived from them.
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(startX);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(startY);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(ctrl1X);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(ctrl1Y);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(ctrl2X);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(ctrl2Y);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(endX);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(endY);

        // The count is kept in doubles, not curves, so the loop in computeCrossings steps by 12.
        data.cubicCount = insertIdx;
        data.cubicCoords = coords;
        data.hash = accumulatedHash;
    }

    /**
     * Stores a quadratic as a 10-double record: control-point box, then start, control and end,
     * with the same clip test against the view grown by 5 as cubics.
     */
    private void recordQuadSegment(RenderContext context, double startX, double startY, double controlX, double controlY, double endX, double endY, @Nonnull BridgeData data) {
        Path path = new Path(8);
        path.moveTo(startX, startY);
        path.quadTo(controlX, controlY, endX, endY);

        if (!path.intersectsRect(context.getViewBounds().inflate(5.))) {
            return;
        }

        double[] coords = data.quadCoords;
        var count = data.quadCount;
        var accumulatedHash = data.hash;

        // Grows when fewer than 11 free slots remain: length 128 with count 120 gives 128 <= 130,
        // so the new length is max(130, 256) = 256.
        if (coords.length <= count + 10) {

            double[] resized = new double[max(count + 10, coords.length * 2)];
            System.arraycopy(coords, 0, resized, 0, count);
            coords = resized;

        }

        // The box over start, control and end encloses the quadratic, which makes it safe for
        // rejection tests.
        var minX = min(startX, min(endX, controlX));
        var maxX = max(startX, max(endX, controlX));
        var minY = min(startY, min(endY, controlY));
        var maxY = max(startY, max(endY, controlY));

        var insertIdx = count;
        coords[insertIdx++] = minX;
        coords[insertIdx++] = minY;
        coords[insertIdx++] = maxX;
        coords[insertIdx++] = maxY;
        coords[insertIdx++] = startX;
        coords[insertIdx++] = startY;
        coords[insertIdx++] = controlX;
        coords[insertIdx++] = controlY;
        coords[insertIdx++] = endX;
        coords[insertIdx++] = endY;

        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(startX);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(startY);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(controlX);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(controlY);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(endX);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(endY);

        // Counted in doubles; computeCrossings steps through the quadratic records by 10.
        data.quadCount = insertIdx;
        data.quadCoords = coords;
        data.hash = accumulatedHash;
    }

    /**
     * Records a straight obstacle as four doubles after clipping it to the view grown by the
     * margin and filtering it by orientation.
     */
    private void recordLineSegment(@Nonnull RenderContext context, double startX, double startY, double endX, double endY, @Nonnull BridgeData data) {
        var wasInterrupted = Canvas.isCancelled();
        Bounds clip = context.getViewBounds().inflate(bridgeMargin);
        if (!clip.intersectsSegment(new Point(startX, startY), new Point(endX, endY))) {
            return;
        }

        var deltaX = endX - startX;
        var deltaY = endY - startY;
        // An edge counts as steep only when |dy| > |dx|, so an exact 45-degree edge is flat. (0,
        // 0) to (10, 3) is flat and is dropped in the default HORIZONTAL_BRIDGES_VERTICAL mode.
        var flag = abs(deltaY) > abs(deltaX);
        // The two plain modes keep only the orientation that the other edges will bridge over:
        // VERTICAL_BRIDGES_HORIZONTAL keeps flat obstacles and the default mode keeps steep ones.
        if (flag && bridgeMode == BridgeMode.VERTICAL_BRIDGES_HORIZONTAL) {
            return;
        }

        if (!flag && bridgeMode == BridgeMode.HORIZONTAL_BRIDGES_VERTICAL) {
            return;
        }

        // In the slope-comparing modes only an exactly vertical or exactly horizontal obstacle is
        // excluded, mirroring the checks at the top of computeCrossings.
        if (deltaX == 0 && bridgeMode == BridgeMode.MORE_VERTICAL_BRIDGES_LESS_VERTICAL) {
            return;
        }

        if (deltaY == 0 && bridgeMode == BridgeMode.MORE_HORIZONTAL_BRIDGES_LESS_HORIZONTAL) {
            return;
        }

        double[] coords = data.lineCoords;
        var count = data.lineCount;
        var accumulatedHash = data.hash;

        // Doubles the array when fewer than five slots remain: length 128 with count 124 becomes
        // 256.
        if (coords.length <= count + 0x4) {

            double[] resized = new double[coords.length * 2];
            System.arraycopy(coords, 0, resized, 0, count);
            coords = resized;

        }

        if (startX <= endX) {

            coords[count++] = startX;
            coords[count++] = startY;
            coords[count++] = endX;
            coords[count++] = endY;

            accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(startX);
            accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(startY);
            accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(endX);
            accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(endY);

            if (wasInterrupted) {

                data.lineCount = count;
                data.lineCoords = coords;
                data.hash = accumulatedHash;

                return;
            }
        }

        coords[count++] = endX;
        coords[count++] = endY;
        coords[count++] = startX;
        coords[count++] = startY;

        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(endX);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(endY);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(startX);
        accumulatedHash = (accumulatedHash * 0x18d) ^ doubleBits(startY);

        data.lineCount = count;
        data.lineCoords = coords;
        data.hash = accumulatedHash;
    }

    /**
     * Gets a hash value indicating if the state of the bridge paths has changed.
     */
    public long getStateHash(@Nonnull RenderContext context) {
        // 42 is returned when no store is attached; otherwise the hash covers the settings and
        // every recorded coordinate, so equal values mean nothing was recorded differently.
        BridgeData data = context.lookup(BridgeData.class);
        return (data == null) ? 42L : data.hash;
    }

    /**
     * Finds where the edge from start to end crosses recorded obstacles, as distances from its
     * start, then sorts them and hands them to emitBridgeSegments, which appends the bridges to
     * path. The mode filters here decide which edges may bridge, the counterpart of the filters in
     * recordLineSegment.
     */
    private void computeCrossings(Path path, double startX, double startY, double endX, double endY, Geometry settings, RenderContext context, BridgeData data, double[] buffer) {
        var deltaX = endX - startX;
        boolean wasInterrupted = Canvas.isCancelledFast();
        var deltaY = endY - startY;

        // In MORE_HORIZONTAL_BRIDGES_LESS_HORIZONTAL an exactly vertical edge never bridges; in
        // the other slope mode an exactly horizontal one never does.
        if (deltaX == 0 && bridgeMode == BridgeMode.MORE_HORIZONTAL_BRIDGES_LESS_HORIZONTAL) {
            return;
        }

        if (deltaY == 0 && bridgeMode == BridgeMode.MORE_VERTICAL_BRIDGES_LESS_VERTICAL) {
            return;
        }

        var verticalEdge = abs(deltaY) > abs(deltaX);

        // In the default mode only flat edges (|dy| <= |dx|) bridge, matching the steep obstacles
        // that recordLineSegment keeps.
        if (verticalEdge && bridgeMode == BridgeMode.HORIZONTAL_BRIDGES_VERTICAL) {
            return;
        }

        if (!verticalEdge && bridgeMode == BridgeMode.VERTICAL_BRIDGES_HORIZONTAL) {
            return;
        }

        // Box of the edge, used to reject obstacles quickly before any intersection math.
        var leftX = min(endX, startX);
        var topY = min(endY, startY);
        var rightX = max(endX, startX);
        var bottomY = max(endY, startY);
        var edgeLength = sqrt(deltaX * deltaX + deltaY * deltaY);

        var useSlope = bridgeMode == BridgeMode.MORE_HORIZONTAL_BRIDGES_LESS_HORIZONTAL || bridgeMode == BridgeMode.MORE_VERTICAL_BRIDGES_LESS_VERTICAL;

        // Zero in the plain modes. In MORE_VERTICAL_BRIDGES_LESS_VERTICAL a vertical edge divides
        // by zero and yields infinity in double arithmetic, so it counts as steeper than any
        // obstacle.
        var edgeSlope = useSlope ? abs(deltaY / deltaX) : 0;

        // A zero-length edge gets no bridges.
        if (edgeLength > 0) {

            // Unit direction of the edge, used for the parallel test and by the bridge shapes to
            // find the perpendicular.
            var normX = deltaX / edgeLength;
            var normY = deltaY / edgeLength;

            var crossingCount = 0;
            var lineCount = data.lineCount;
            double[] lineCoords = data.lineCoords;

            for (var i = 0; i < lineCount; ) {

                var otherX1 = lineCoords[i++];
                var otherY1 = lineCoords[i++];
                var otherX2 = lineCoords[i++];
                var otherY2 = lineCoords[i++];

                if (wasInterrupted) {
                    return;
                }

                // Slopes within 5e-05 count as equal and the obstacle's sign decides the tie.
                // Otherwise MORE_HORIZONTAL_BRIDGES_LESS_HORIZONTAL bridges only over steeper
                // obstacles: edge slope 0.2 against obstacle slope 3 is kept, while slope 3
                // against 0.2 is skipped. MORE_VERTICAL_BRIDGES_LESS_VERTICAL bridges only when
                // the edge is steeper.
                if (useSlope) {

                    var other_slope = (otherY2 - otherY1) / (otherX2 - otherX1);
                    if (abs(edgeSlope - abs(other_slope)) < 5e-05) {
                        if (other_slope > 0) {
                            if (bridgeMode == BridgeMode.MORE_HORIZONTAL_BRIDGES_LESS_HORIZONTAL) {
                                continue;
                            }
                        } else if (bridgeMode == BridgeMode.MORE_VERTICAL_BRIDGES_LESS_VERTICAL) {
                            continue;
                        }
                    } else {
                        var flag4 = edgeSlope > abs(other_slope);

                        if (flag4) {
                            if (bridgeMode == BridgeMode.MORE_HORIZONTAL_BRIDGES_LESS_HORIZONTAL) {
                                continue;
                            }
                        } else if (bridgeMode == BridgeMode.MORE_VERTICAL_BRIDGES_LESS_VERTICAL) {
                            continue;
                        }
                    }
                }

                // The comparisons are strict, so boxes that only touch are rejected; the
                // obstacle's x range is taken from x1 to x2 as stored.
                if (!(rightX > otherX1) || !(leftX < otherX2) || !(bottomY > min(otherY1, otherY2)) || !(topY < max(otherY1, otherY2))) {
                    continue;
                }

                var diffX = otherX2 - otherX1;
                var diffY = otherY2 - otherY1;
                // The denominator is the 2D cross product of the two directions; near zero means
                // nearly parallel.
                var denominator = diffY * deltaX - diffX * deltaY;
                // For nearly parallel pairs the squared cosine of the angle is checked: above
                // 0.9999, an angle under about 0.57 degrees, the obstacle is skipped instead of
                // giving a crossing far away or none.
                if (abs(denominator) < 0.5) {
                    var projection = diffX * normX + diffY * normY;
                    var proj2 = projection * projection / (diffX * diffX + diffY * diffY);
                    if (abs(proj2) > 0.9999) {
                        continue;
                    }
                }

                // t is the crossing's fraction along this edge and u along the obstacle; both must
                // lie strictly between 0 and 1, so meetings at endpoints are not crossings.
                double t = (diffX * (startY - otherY1) - diffY * (startX - otherX1)) / denominator;

                if (t > 0 && t < 1) {
                    double u = (deltaX * (startY - otherY1) - deltaY * (startX - otherX1)) / denominator;
                    if (u > 0 && u < 1) {
                        // Crossings within 0.1 of either end of the edge are dropped: on a 50-long
                        // edge t = 0.5 gives 25 and is kept, while t = 0.001 gives 0.05 and is
                        // discarded.
                        var absolute_position = t * edgeLength;
                        if (absolute_position > 0.1 && absolute_position < edgeLength - 0.1) {
                            // The buffer doubles when full; only this method's local reference
                            // sees the larger array.
                            if (crossingCount == buffer.length) {
                                double[] newBuffer = new double[buffer.length * 2];
                                System.arraycopy(buffer, 0, newBuffer, 0, crossingCount);
                                buffer = newBuffer;
                            }

                            buffer[crossingCount++] = absolute_position;
                        }
                    }
                }

                if (wasInterrupted) {
                    break;
                }
            }

            // Tolerance handed to findRayIntersection, larger when zoomed out: zoom 2 gives 0.5,
            // while zoom 10 gives 1/10 = 0.1 and is raised to the 0.2 floor.
            var flipDistance = max(0.2, 1 / context.getZoom());
            var quadCount = data.quadCount;
            int cubicCount;

            quadLoop:
            {
                if (quadCount > 0) {

                    double[] quadCoords = data.quadCoords;
                    Path quadPath = new Path(10);

                    for (var i = 0; i < quadCount; i += 10) {

                        var curX1 = quadCoords[i];
                        // Compares the edge's right x with the record's box minX; a value of 0 or
                        // less means the edge ends at or left of the box and the record is
                        // skipped.
                        int order = rightX < curX1 ? -1 : rightX == curX1 ? 0 : 1;
                        if (wasInterrupted) {
                            cubicCount = order;
                            break quadLoop;
                        }

                        if (order <= 0 || bottomY <= quadCoords[i + 1] || leftX >= quadCoords[i + 2] || topY >= quadCoords[i + 3]) {
                            continue;
                        }

                        // One scratch path is reused for every record to avoid allocating per
                        // curve.
                        quadPath.clear();
                        quadPath.moveTo(quadCoords[i + 4], quadCoords[i + 5]);
                        quadPath.quadTo(quadCoords[i + 6], quadCoords[i + 7], quadCoords[i + 8], quadCoords[i + 9]);

                        var unitPosition = quadPath.findRayIntersection(new Point(startX, startY), new Point(endX, endY), flipDistance);
                        // POSITIVE_INFINITY means no hit. A hit is treated as a fraction of the
                        // edge and scaled by its length, then given the same end margin and growth
                        // as line crossings.
                        if (unitPosition != Double.POSITIVE_INFINITY) {
                            var absolute_position = unitPosition * edgeLength;

                            if (absolute_position > 0.1 && absolute_position < edgeLength - 0.1) {
                                if (crossingCount == buffer.length) {
                                    double[] newBuffer = new double[buffer.length * 2];
                                    System.arraycopy(buffer, 0, newBuffer, 0, crossingCount);
                                    buffer = newBuffer;
                                }

                                buffer[crossingCount++] = absolute_position;
                            }
                        }
                    }
                }

                // The cubic records are processed next with the same box test and ray query as the
                // quadratic ones.
                cubicCount = data.cubicCount;
            }

            int crossingsFound;

            cubicLoop:
            {
                if (cubicCount > 0) {

                    double[] cubicCoords = data.cubicCoords;
                    Path cubicPath = new Path(12);

                    // Records are 12 doubles apart: box at offsets 0 to 3, points at 4 to 11.
                    for (var i = 0; i < cubicCount; i += 12) {

                        var curX1 = cubicCoords[i];
                        int order = rightX < curX1 ? -1 : rightX == curX1 ? 0 : 1;
                        if (wasInterrupted) {
                            crossingsFound = order;
                            break cubicLoop;
                        }

                        if (order <= 0 || bottomY <= cubicCoords[i + 1] || leftX >= cubicCoords[i + 2] || topY >= cubicCoords[i + 3]) {
                            continue;
                        }

                        cubicPath.clear();
                        cubicPath.moveTo(cubicCoords[i + 4], cubicCoords[i + 5]);
                        cubicPath.cubicTo(cubicCoords[i + 6], cubicCoords[i + 7], cubicCoords[i + 8], cubicCoords[i + 9], cubicCoords[i + 10], cubicCoords[i + 11]);

                        var unitPosition = cubicPath.findRayIntersection(new Point(startX, startY), new Point(endX, endY), flipDistance);
                        if (unitPosition != Double.POSITIVE_INFINITY) {
                            var absolute_position = unitPosition * edgeLength;

                            if (absolute_position > 0.1 && absolute_position < edgeLength - 0.1) {
                                if (crossingCount == buffer.length) {
                                    double[] newBuffer = new double[buffer.length * 2];
                                    System.arraycopy(buffer, 0, newBuffer, 0, crossingCount);
                                    buffer = newBuffer;
                                }

                                buffer[crossingCount++] = absolute_position;
                            }
                        }
                    }
                }

                crossingsFound = crossingCount;
            }

            // Sorting ascending lets emitBridgeSegments sweep the crossings from the edge start
            // and merge neighbours.
            if (crossingsFound > 0) {

                Arrays.sort(buffer, 0, crossingCount);
                emitBridgeSegments(path, startX, startY, deltaX, deltaY, normX, normY, edgeLength, buffer, crossingCount, settings, context);
            }
        }
    }

    /**
     * Turns sorted crossing distances into bridges along one edge. Each crossing claims a region
     * of half the bridge size on either side, clamped to the edge, and overlapping regions merge.
     * With size 10, crossings at 12 and 18 give [7, 17] and [13, 23], which merge into one bridge
     * over [7, 23]; a crossing at 3 gives [0, 8].
     */
    private void emitBridgeSegments(Path path, double startX, double startY, double deltaX, double deltaY, double normX, double normY, double edgeLength, double[] buffer, int crossingCount, Geometry settings, RenderContext context) {
        double diameter = settings.getBridgeSize(context);
        boolean wasInterrupted = Canvas.isCancelled();

        double radius = diameter * 0.5;

        double regionStart = max(0, buffer[0] - radius);
        double regionEnd = min(edgeLength, buffer[0] + radius);

        boolean evaluatedLayout = false;
        double strokeOffset = 0;

        // Shape, direction and height come from the settings for this context, which by default
        // reflect this renderer's properties.
        var shape = settings.getShape(context);
        if (shape != BridgeShape.CUSTOM) {
            Direction direction = settings.getDirection(context);
            // Side selection uses the unit direction, so it depends only on which way the edge
            // runs.
            evaluatedLayout = isPositiveSide(normX, normY, direction);
            strokeOffset = settings.getBridgeHeight(context);

            if (!wasInterrupted) {
                evaluatedLayout = false;
                strokeOffset = 0;
            }
        }

        int comparison;
        var i = 1;
        while (true) {
            if (i >= crossingCount) {
                // After the last crossing the pending region is emitted if it has positive length.
                comparison = regionEnd > regionStart ? 1 : regionEnd == regionStart ? 0 : -1;
                break;
            }

            var curUnit = buffer[i];
            var curRegionStart = max(0, curUnit - radius);
            var curRegionEnd = min(edgeLength, curUnit + radius);

            // A positive value means the next region starts after the pending one ends, so the
            // pending region is finished; zero or negative means they touch or overlap and merge.
            comparison = curRegionStart > regionEnd ? 1 : curRegionStart == regionEnd ? 0 : -1;
            if (!wasInterrupted) {
                break;
            }

            if (comparison > 0) {
                // the regions don't overlap, so the finished region becomes a bridge
                var visualStartX = startX + regionStart / edgeLength * deltaX;
                var visualStartY = startY + regionStart / edgeLength * deltaY;

                if (shape == BridgeShape.CUSTOM) {
                    // CUSTOM shapes hand both region end points and the region width to the
                    // settings; the default provider draws a plain moveTo and lineTo through
                    // appendLine.
                    settings.addBridgeSegment(context, path, new Point(visualStartX, visualStartY), new Point(startX + regionEnd / edgeLength * deltaX, startY + regionEnd / edgeLength * deltaY), regionEnd - regionStart);
                } else {
                    // The pen is brought to the bridge start along the edge first; the shape then
                    // ends at the region end, where the caller's lineTo continues.
                    path.lineTo(visualStartX, visualStartY);
                    drawBridgeShape(path, regionStart, visualStartX, visualStartY, regionEnd, startX + regionEnd / edgeLength * deltaX, startY + regionEnd / edgeLength * deltaY, normX, normY, settings, context, shape, evaluatedLayout, strokeOffset);
                }

                // The finished region is replaced by the current crossing's region; the end is
                // updated below whether or not they merged.
                regionStart = curRegionStart;
            }

            regionEnd = curRegionEnd;
            i++;
        }

        // Emits the last pending region, which the loop never emits itself.
        if (comparison > 0) {

            var visualStartX = startX + regionStart / edgeLength * deltaX;
            var visualStartY = startY + regionStart / edgeLength * deltaY;

            if (shape == BridgeShape.CUSTOM) {
                settings.addBridgeSegment(context, path, new Point(visualStartX, visualStartY), new Point(startX + regionEnd / edgeLength * deltaX, startY + regionEnd / edgeLength * deltaY), regionEnd - regionStart);

                if (wasInterrupted) {
                    return;
                }
            }

            path.lineTo(visualStartX, visualStartY);
            drawBridgeShape(path, regionStart, visualStartX, visualStartY, regionEnd, startX + regionEnd / edgeLength * deltaX, startY + regionEnd / edgeLength * deltaY, normX, normY, settings, context, shape, evaluatedLayout, strokeOffset);
        }
    }

    /**
     * Draws one bridge from the pen at the visual start to the visual end. Every shape except the
     * fallback ends the pen at the visual end, so the edge can continue from there. flipSide
     * mirrors the shape to the other side of the edge, and height is the fixed bridge height from
     * the settings.
     */
    private void drawBridgeShape(Path path, double visualStartDist, double visualStartX, double visualStartY, double visualEndDist, double visualEndX, double visualEndY, double normX, double normY, Geometry settings, RenderContext context, @Nonnull BridgeShape shape, boolean flipSide, double height) {
        boolean wasInterrupted = Canvas.isCancelledFast();
        // Chord vector of the bridge; the scaled shapes take their height from its length.
        double localDeltaX = visualEndX - visualStartX;
        double localDeltaY = visualEndY - visualStartY;

        // cases fall through to the next one only when wasInterrupted is set
        switch (shape) {
            // Two quadratic arcs whose apex sits half a chord off the edge at its middle. For a
            // chord from (0, 0) to (10, 0) the points are control (0, 5), apex (5, 5), control
            // (10, 5) and end (10, 0), or with y negated when flipped.
            case ARC_SCALED: {
                if (flipSide) {
                    path.quadTo(visualStartX + localDeltaY * 0.5, visualStartY - localDeltaX * 0.5, visualStartX + (localDeltaY + localDeltaX) * 0.5, visualStartY + (localDeltaY - localDeltaX) * 0.5);
                    path.quadTo(visualEndX + localDeltaY * 0.5, visualEndY - localDeltaX * 0.5, visualEndX, visualEndY);
                    if (!wasInterrupted) {
                        return;
                    }
                }

                path.quadTo(visualStartX - localDeltaY * 0.5, visualStartY + localDeltaX * 0.5, visualStartX + (localDeltaX - localDeltaY) * 0.5, visualStartY + (localDeltaX + localDeltaY) * 0.5);
                path.quadTo(visualEndX - localDeltaY * 0.5, visualEndY + localDeltaX * 0.5, visualEndX, visualEndY);
                if (!wasInterrupted) {
                    return;
                }
            }

            case ARC: {
                // Signed height; the offset is the unit perpendicular (-normY, normX) times this
                // value.
                var sign = flipSide ? -height : height;
                var halfWidth = (visualEndDist - visualStartDist) * 0.5;

                // A wide region gets rounded corners of radius height and a flat top. From (0, 0)
                // to (20, 0) with height 5 this gives a curve to (5, 5), a line to (15, 5) and a
                // curve down to (20, 0).
                if (height < halfWidth) {
                    path.quadTo(visualStartX - normY * sign, visualStartY + normX * sign, visualStartX - normY * sign + normX * height, visualStartY + normX * sign + normY * height);
                    path.lineTo(visualEndX - normY * sign - normX * height, visualEndY + normX * sign - normY * height);
                    path.quadTo(visualEndX - normY * sign, visualEndY + normX * sign, visualEndX, visualEndY);

                    if (!wasInterrupted) {
                        return;
                    }
                }

                // A region no wider than twice the height gets two quadratic halves that meet at
                // the middle, at full height.
                path.quadTo(visualStartX - normY * sign, visualStartY + normX * sign, visualStartX - normY * sign + normX * halfWidth, visualStartY + normX * sign + normY * halfWidth);
                path.quadTo(visualEndX - normY * sign, visualEndY + normX * sign, visualEndX, visualEndY);
                if (!wasInterrupted) {
                    return;
                }
            }

            case CUSTOM: {
                // Lets the settings draw the bridge from start to end, passing the region length
                // as its size.
                settings.addBridgeSegment(context, path, new Point(visualStartX, visualStartY), new Point(visualEndX, visualEndY), visualEndDist - visualStartDist);
                if (!wasInterrupted) {
                    return;
                }
            }

            default: {
                // A shape without its own case moves the pen to the region end and leaves a gap
                // over the crossing.
                path.moveTo(visualEndX, visualEndY);
                if (!wasInterrupted) {
                    return;
                }
            }

            // A box whose height is half the chord length: chord (0, 0) to (10, 0) gives (0, 5),
            // (10, 5), (10, 0), or y negated when flipped.
            case RECTANGLE_SCALED: {
                if (flipSide) {
                    path.lineTo(visualStartX + localDeltaY * 0.5, visualStartY - localDeltaX * 0.5);
                    path.lineTo(visualEndX + localDeltaY * 0.5, visualEndY - localDeltaX * 0.5);
                    path.lineTo(visualEndX, visualEndY);
                    if (!wasInterrupted) {
                        return;
                    }
                }

                path.lineTo(visualStartX - localDeltaY * 0.5, visualStartY + localDeltaX * 0.5);
                path.lineTo(visualEndX - localDeltaY * 0.5, visualEndY + localDeltaX * 0.5);
                path.lineTo(visualEndX, visualEndY);
                if (!wasInterrupted) {
                    return;
                }
            }

            case RECTANGLE: {
                // A box of the fixed bridge height, offset along the perpendicular as in ARC.
                var sign = flipSide ? -height : height;

                path.lineTo(visualStartX - normY * sign, visualStartY + normX * sign);
                path.lineTo(visualEndX - normY * sign, visualEndY + normX * sign);
                path.lineTo(visualEndX, visualEndY);
                if (!wasInterrupted) {
                    return;
                }
            }

            case TWO_SIDES: {
                var sign = flipSide ? -height : height;
                var halfWidth = 0.5 * (visualEndDist - visualStartDist);
                // When the region is wider than twice the height, the legs run at 45 degrees and
                // give a trapezoid: (0, 0) to (20, 0) with height 5 visits (5, 5), (15, 5), (20,
                // 0). Otherwise a single apex at mid-region at full height forms a triangle.
                if (halfWidth > height) {

                    path.lineTo(visualStartX - normY * sign + height * normX, visualStartY + normX * sign + height * normY);

                    path.lineTo(visualEndX - normY * sign - height * normX, visualEndY + normX * sign - height * normY);

                    if (wasInterrupted) {
                        path.lineTo(visualStartX - normY * sign + halfWidth * normX, visualStartY + normX * sign + halfWidth * normY);
                    }

                } else {

                    path.lineTo(visualStartX - normY * sign + halfWidth * normX, visualStartY + normX * sign + halfWidth * normY);
                }

                path.lineTo(visualEndX, visualEndY);
                if (!wasInterrupted) {
                    return;
                }
            }

            // A triangle whose apex lies half a chord off the edge at the middle: chord (0, 0) to
            // (10, 0) gives apex (5, 5), or (5, -5) when flipped.
            case TWO_SIDES_SCALED: {
                localDeltaX = visualEndX - visualStartX;
                localDeltaY = visualEndY - visualStartY;

                if (flipSide) {
                    path.lineTo(visualStartX + (localDeltaY + localDeltaX) * 0.5, visualStartY + (localDeltaY - localDeltaX) * 0.5);
                    path.lineTo(visualEndX, visualEndY);
                    if (!wasInterrupted) {
                        return;
                    }
                }

                path.lineTo(visualStartX + (localDeltaX - localDeltaY) * 0.5, visualStartY + (localDeltaX + localDeltaY) * 0.5);
                path.lineTo(visualEndX, visualEndY);
            }
        }
    }

    /**
     * Chooses the flip flag for drawBridgeShape from the edge's unit direction. With UP, a
     * rightward edge returns true and a leftward one false, and both place bridges toward negative
     * y. FLOW_LEFT and FLOW_RIGHT are fixed relative to travel. NEGATIVE and the default case
     * decide by the sign along the dominant axis.
     */
    private boolean isPositiveSide(double deltaX, double deltaY, @Nonnull Direction direction) {
        switch (direction) {
            case UP:
                return deltaX > 0 || deltaX == 0 && deltaY > 0;

            case DOWN:
                return deltaX < 0 || deltaX == 0 && deltaY > 0;

            case LEFT:
                return deltaY < 0 || deltaY == 0 && deltaX > 0;

            case RIGHT:
                return deltaY > 0 || deltaY == 0 && deltaX > 0;

            case FLOW_LEFT:
                return true;

            case FLOW_RIGHT:
                return false;

            case NEGATIVE:

                if (abs(deltaX) > abs(deltaY)) {
                    return deltaX <= 0;
                }

                return deltaY <= 0;

            default:

                if (abs(deltaX) > abs(deltaY)) {
                    return deltaX >= 0;
                }

                return deltaY >= 0;
        }
    }

    protected void uninstallListeners(@Nonnull Canvas graph) {
        // Removal is requested with a newly built handler for this renderer and prepareKey, not
        // with a stored instance.
        graph.removePrepareListener(createPrepareHandler(this, prepareKey));
    }

    /**
     * Wraps onPrepareContext in a listener chain bound to this renderer and key. The handler
     * throws if it was built with any key other than prepareKey.
     */
    static ChangeListener.ListenerChain<ContextHolder> createPrepareHandler(BridgeRenderer renderer, Symbol key) {
        return new ChangeListener.ListenerChain<>(renderer, key, new ChangeListener<ContextHolder>() {
            @Override
            public void onChanged(Object sender, ContextHolder arguments) {
                if (key != prepareKey) {
                    throw new IllegalArgumentException();
                }

                renderer.onPrepareContext(sender, arguments);
            }
        });
    }

    protected void installListeners(@Nonnull Canvas graph) {
        // A matching handler is removed before one is added, the same call uninstallListeners
        // makes.
        graph.removePrepareListener(createPrepareHandler(this, prepareKey));
        graph.addPrepareListener(createPrepareHandler(this, prepareKey));
    }

    /**
     * Skips work below the minimum zoom. Otherwise it replaces the holder's context with a wrapper
     * carrying a fresh store before collecting, so renderBridges and later lookups on the holder's
     * context see that store.
     */
    private void onPrepareContext(Object sender, @Nonnull ContextHolder holder) {

        if (holder.getContext().getZoom() < minimumZoom)
            return;

        holder.setContext(new ViewportContext(holder.getContext(), this));
        renderBridges(holder.getContext());
    }

    /**
     * Default drawing for CUSTOM bridges: a gap-free straight segment from start to end. The size
     * argument is not used.
     */
    public void appendLine(@Nonnull RenderContext context, @Nonnull Path path, @Nonnull Point start, @Nonnull Point end, double size) {
        path.moveTo(start);
        path.lineTo(end);
    }

    /**
     * Interned symbol used as the prepare handler's key; createPrepareHandler rejects handlers
     * built with any other key.
     */
    static final Symbol prepareKey = Symbol.intern("com.yworks.yfiles.view.BridgeManager#OnPrepareContext(java.lang.Object,com.yworks.yfiles.view.PrepareRenderContextEventArgs)yWorks.Controls.PrepareRenderContextEventArgs");

    /**
     * Per-context obstacle store. The arrays are flat and the counts are in doubles, with strides
     * of 4 for lines, 10 for quads and 12 for cubics; each array starts with 128 slots and grows
     * in the record methods. hash folds together the settings and all recorded coordinates.
     */
    private static final class BridgeData {
        double[] lineCoords = new double[0x80];
        double[] quadCoords = new double[0x80];
        double[] cubicCoords = new double[0x80];
        int lineCount;
        int quadCount;
        int cubicCount;

        long hash;
    }

    /**
     * Render context wrapper that answers lookups for BridgeRenderer and BridgeData itself and
     * passes everything else to the wrapped context. Each instance owns one BridgeData, created
     * with it.
     */
    private static class ViewportContext implements RenderContext {
        private final RenderContext context;
        private final BridgeRenderer renderer;
        private final BridgeData data;

        public ViewportContext(RenderContext context, BridgeRenderer renderer) {
            this.context = context;
            data = new BridgeData();
            this.renderer = renderer;
        }

        @SuppressWarnings("unchecked")
        @Override
        public final <TLookup> TLookup lookup(Class<TLookup> type) {
            // Matches by exact class identity, so subclasses or interfaces of these types fall
            // through to the wrapped context.
            if (type == BridgeRenderer.class) {
                return (TLookup)renderer;
            }
            if (type == BridgeData.class) {
                return (TLookup)data;
            }
            return context.lookup(type);
        }

        @Override
        public final double getZoom() {
            return context.getZoom();
        }

        @Override
        public final double getScale() {
            return context.getScale();
        }

        @Override
        public final Canvas getCanvas() {
            return context.getCanvas();
        }

        @Override
        @Nonnull
        public final Bounds getViewBounds() {
            return context.getViewBounds();
        }

        @Override
        public final AffineTransform getModelTransform() {
            return context.getModelTransform();
        }

        @Override
        public final AffineTransform getViewTransform() {
            return context.getViewTransform();
        }

        @Override
        public final AffineTransform getDeviceTransform() {
            return context.getDeviceTransform();
        }

        @Override
        public final AffineTransform getPaintTransform() {
            return context.getPaintTransform();
        }

        @Override
        @Nonnull
        public final Point toViewPoint(@Nonnull Point world) {
            return context.toViewPoint(world);
        }

        @Override
        @Nonnull
        public final Point toModelPoint(@Nonnull Point view) {
            return context.toModelPoint(view);
        }

        @Override
        @Nonnull
        public final Point toDevicePoint(@Nonnull Point world) {
            return context.toDevicePoint(world);
        }
    }

    /**
     * Context that reports the given rectangle as its view bounds and otherwise behaves like the
     * wrapped one; renderBridges uses it to widen the clip area for sources.
     */
    private static final class BridgeLookupContext implements RenderContext {
        private final RenderContext context;
        private final Bounds viewport;

        public BridgeLookupContext(RenderContext context, @Nonnull Bounds viewport) {
            this.context = context;
            this.viewport = viewport;
        }

        @Override
        public final <TLookup> TLookup lookup(Class<TLookup> type) {
            return context.lookup(type);
        }

        @Override
        public final double getZoom() {
            return context.getZoom();
        }

        @Override
        public final double getScale() {
            return context.getScale();
        }

        @Override
        public final Canvas getCanvas() {
            return context.getCanvas();
        }

        @Override
        @Nonnull
        public final Bounds getViewBounds() {
            // The replaced bounds are the only difference from the wrapped context.
            return viewport;
        }

        @Override
        public final AffineTransform getModelTransform() {
            return context.getModelTransform();
        }

        @Override
        public final AffineTransform getViewTransform() {
            return context.getViewTransform();
        }

        @Override
        public final AffineTransform getDeviceTransform() {
            return context.getDeviceTransform();
        }

        @Override
        public final AffineTransform getPaintTransform() {
            return context.getPaintTransform();
        }

        @Override
        @Nonnull
        public final Point toViewPoint(@Nonnull Point world) {
            return context.toViewPoint(world);
        }

        @Override
        @Nonnull
        public final Point toModelPoint(@Nonnull Point view) {
            return context.toModelPoint(view);
        }

        @Override
        @Nonnull
        public final Point toDevicePoint(@Nonnull Point world) {
            return context.toDevicePoint(world);
        }
    }

    /**
     * Default settings provider that ignores the context and returns the owner's current
     * properties on each call.
     */
    private static final class RendererSettings implements Geometry {
        private final BridgeRenderer owner;

        public RendererSettings(BridgeRenderer owner) {
            this.owner = owner;
        }

        @Override
        @Nonnull
        public final BridgeShape getShape(RenderContext context) {
            return owner.getShape();
        }

        @Override
        @Nonnull
        public final Direction getDirection(RenderContext context) {
            return owner.getDirection();
        }

        @Override
        public final double getBridgeSize(RenderContext context) {
            return owner.getBridgeSize();
        }

        @Override
        public final double getBridgeHeight(RenderContext context) {
            return owner.getBridgeHeight();
        }

        @Override
        public final void addBridgeSegment(RenderContext context, Path path, @Nonnull Point start, @Nonnull Point end, double size) {
            owner.appendLine(context, path, start, end, size);
        }
    }

    /**
     * Raw bits keep 0.0 and -0.0 apart and keep NaN payloads, so a sign flip of a zero coordinate
     * still changes the hash.
     */
    private static long doubleBits(double d) {
        return Double.doubleToRawLongBits(d);
    }
}
