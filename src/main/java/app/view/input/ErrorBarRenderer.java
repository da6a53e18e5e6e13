package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Point;
import app.binding.Component2;
import app.binding.EditableItem;
import app.util.ListEnumerable;
import app.util.Marker;
import app.util.Span;

/**
 * Places error bars between consecutive chain nodes of a component, in a vertical bar where both
 * nodes share an x position, a horizontal bar where both share a y position.
 */
public class ErrorBarRenderer implements MarqueePainter {
    /** Tolerance for comparing values for equality */
    private static final double TOLERANCE = 0.1;

@Deprecated
@Marker
    public static final ErrorBarRenderer INSTANCE = new ErrorBarRenderer();

    /** {@inheritDoc} */
@Override
    public void apply(@Nonnull DrawContext context, @Nonnull Layer layer, @Nonnull EditableItem component) {
        boolean enable = FeatureFlags.isCheckEnabled();
        // Only Component2 items have chain nodes, so any other editable item is ignored.
        Component2 comp = component instanceof Component2 ? ((Component2) component) : null;

        if (comp == null) {
            return;
        }

        final ListEnumerable<ChainNode> nodes = context.getChainNodes(comp);
        // Pairs each node with the one before it, so fewer than two nodes draws nothing; with n
        // nodes there are n - 1 pairs.
        for (int i = 1; i < nodes.size(); i++) {
            final ChainNode next = nodes.getAt(i - 1);
            final ChainNode node = nodes.getAt(i);
            final Point start = next.getBounds();
            final Point end = node.getBounds();

            if (context.isValidPair(start, end)) {
                drawBarPair(context, layer, start, end, next.isEndAligned() && node.isEndAligned(), next.isStartAligned()
                        && node.isStartAligned(), comp);
            }
            // When the check flag is on, only the first pair is ever considered.
            if (enable) {
                break;
            }
        }
    }

    /**
     * Draws a vertical and/or a horizontal bar between the specified guides.
     *
     * @param context     the error bar context
     * @param annotations the annotations
     * @param startGuide  the guide position of the start
     * @param endGuide    the guide position of the end
     * @param vertical    a flag indicating that a vertical bar is to be drawn
     * @param horizontal  a flag indicating that a horizontal bar is to be drawn
     * @param linked      the associated component
     */
    private void drawBarPair(
            @Nonnull DrawContext context,
            @Nonnull Layer annotations,
            @Nonnull Point startGuide,
            @Nonnull Point endGuide,
            boolean vertical,
            boolean horizontal,
            @Nonnull Component2 linked) {
        boolean enable = FeatureFlags.isCheckEnabled();

        // A vertical bar needs both nodes end-aligned and their x values within the tolerance.
        if (vertical && isClose(startGuide.x, endGuide.x)) {
            drawVerticalBar(context, annotations, linked, startGuide, endGuide);
            // With the check flag off, a pair that gets a vertical bar never also gets a
            // horizontal one.
            if (!enable) {
                return;
            }
        }
        if (horizontal && isClose(startGuide.y, endGuide.y)) {
            drawHorizontalBar(context, annotations, linked, startGuide, endGuide);
        }
    }

    /**
     * Checks if the specified values are close enough to be rendered.
     *
     * @param s the first guide position
     * @param e the second guide position
     * @return <code>true</code> if the two guides are close enough
     */
    private boolean isClose(double s, double e) {
        // The exact match lets identical values pass without a subtraction; for example 10.0 and
        // 10.05 differ by 0.05 and still count as close, while 10.0 and 10.1 do not, since the
        // limit is strict.
        if (s == e) {
            return true;
        }
        return Math.abs(e - s) < TOLERANCE;
    }

    /**
     * Renders the vertical bar between the two points.
     *
     * @param context     the error bar context
     * @param annotations the annotations
     * @param linked      the associated component
     * @param start       the start point
     * @param end         the end point
     */
@SuppressWarnings("ConstantConditions")
protected void drawVerticalBar(@Nonnull DrawContext context,
                                   @Nonnull Layer annotations,
                                   @Nonnull Component2 linked,
                                   @Nonnull Point start,
                                   @Nonnull Point end) {

        double whisker = context.getCapSize();
        double cw = context.getWhiskerSize();
        boolean horizontal = true;

        // The span is built with the flag true here and false in the horizontal case, so the two
        // bar kinds get different spans for the same component.
        Object span = Span.create(linked, horizontal);

        // The bar sits at the start x, which is within the tolerance of the end x, halfway between
        // the two y values; start y 10 and end y 30 give a center y of 20.
        Point center = new Point(start.x, (end.y + start.y) * 0.5);
        // The bar reaches past both points by the bar extent; with y values 10 and 30 and an
        // extent 5 it runs from 5 to 35, whichever point is lower.
        double top = Math.min(start.y, end.y) - context.getBarExtent();
        double btm = Math.max(start.y, end.y) + context.getBarExtent();
        // A cap size of zero still adds caps, both on the center line; only a negative size skips
        // them.
        if (whisker >= 0) {
            annotations.addSecond(new ResizableItem(center, Orientation.VERTICAL, GuideStyle.VERTICAL_RIGHT,
                    Candidate.fixedDistanceKey, new Point(center.x + whisker, center.y), top, btm, span, 0.4));
            annotations.addSecond(new ResizableItem(center, Orientation.VERTICAL, GuideStyle.VERTICAL_LEFT,
                    Candidate.fixedDistanceKey, new Point(center.x - whisker, center.y), top, btm, span, 0.4));
        }
        // Whiskers, unlike caps, need a strictly positive size.
        if (cw > 0) {
            annotations.addFirst(new ResizableItem(center, Orientation.VERTICAL, GuideStyle.VERTICAL_RIGHT,
                    Candidate.fixedDistanceKey, new Point(center.x + cw, center.y), top, btm, span, 0.4));
            annotations.addFirst(new ResizableItem(center, Orientation.VERTICAL, GuideStyle.VERTICAL_LEFT,
                    Candidate.fixedDistanceKey, new Point(center.x - cw, center.y), top, btm, span, 0.4));
        }
        // The center marker is always added, even when both caps and whiskers are skipped.
        annotations.addFirst(new BaseItem(Orientation.VERTICAL, GuideStyle.CENTER, Candidate.edgeSegmentKey,
                center, span, 0.2));
    }

    /**
     * Renders the horizontal bar between the two points.
     *
     * @param context     the error bar context
     * @param annotations the annotations
     * @param linked      the associated component
     * @param start       the start point
     * @param end         the end point
     */
@SuppressWarnings("ConstantConditions")
    protected void drawHorizontalBar(@Nonnull DrawContext context,
                                     @Nonnull Layer annotations,
                                     @Nonnull Component2 linked,
                                     @Nonnull Point start,
                                     @Nonnull Point end) {
        double whisker = context.getCapSize();
        double cw = context.getWhiskerSize();
        boolean vertical = false;

        Object span = Span.create(linked, vertical);

        // The y comes from the end point alone, which is within the tolerance of the start y.
        Point center = new Point((start.x + end.x) * 0.5, end.y);
        double left = Math.min(start.x, end.x) - context.getBarExtent();
        double right = Math.max(start.x, end.x) + context.getBarExtent();
        // Same threshold rules as the vertical bar: caps from zero upward, whiskers only above
        // zero.
        if (whisker >= 0) {
            annotations.addSecond(new ResizableItem(center, Orientation.HORIZONTAL, GuideStyle.HORIZONTAL_UP, Candidate.fixedDistanceKey,
                    new Point(center.x, center.y + whisker), left, right, span, 0.4));
            annotations.addSecond(new ResizableItem(center, Orientation.HORIZONTAL, GuideStyle.HORIZONTAL_DOWN, Candidate.fixedDistanceKey,
                    new Point(center.x, center.y - whisker), left, right, span, 0.4));
        }
        if (cw > 0) {
            annotations.addFirst(new ResizableItem(center, Orientation.HORIZONTAL, GuideStyle.HORIZONTAL_UP, Candidate.fixedDistanceKey,
                    new Point(center.x, center.y + cw), left, right, span, 0.4));
            annotations.addFirst(new ResizableItem(center, Orientation.HORIZONTAL, GuideStyle.HORIZONTAL_DOWN, Candidate.fixedDistanceKey,
                    new Point(center.x, center.y - cw), left, right, span, 0.4));
        }
        annotations.addFirst(new BaseItem(Orientation.HORIZONTAL, GuideStyle.CENTER, Candidate.edgeSegmentKey,
                center, span, 0.2));
    }
}
