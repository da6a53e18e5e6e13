/*
 * Sizes, hit-tests and paints a node's text label, optionally inside an outline shape. Each
 * create* factory checks that the style is an EmptyNodeView, stores the style and binding in
 * shared fields, and returns this same instance in the requested role; otherwise it returns a
 * fallback object. measure computes a preferred size from the text lines, insets and outline
 * shape. createNode and updateNode build or refresh a LabelDrawable whose cached LabelStyle
 * decides between a full re-layout and a cheaper transform and line-spacing refresh. Because the
 * fields are shared, the latest create*, measure or lookup call decides which node later calls act
 * on.
 */
package app.graph.style.node;

import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.Lookup;
import app.geometry.AffineMatrix;
import app.geometry.Bounds;

import app.geometry.Insets;
import app.geometry.OrientedRect;
import app.geometry.OrientedRectUtils;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.geometry.SizeUtils;
import app.util.Attributes;
import app.util.ImageFilters;
import app.util.Regex;
import app.util.Strings;
import app.view.Alignment;
import app.view.Brush;
import app.view.Colour;
import app.view.Defaults;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.TextAlignment;
import app.view.TextTrimming;
import app.view.TextWrapping;
import app.view.Factory;
import app.view.Viewport;
import app.view.input.HitTester2;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single instance serves as brush, handle, hit tester, popup filter, handler and lookup, and
 * every one of those roles reads the same three fields below.
 */
public class ShapedLabelView implements VisualHandler, Geometry2, Handler,
        PopupFilter, HitTester2, Lookup, Brush {

    /**
     * Splits label text at LF or CRLF, so each piece is measured or wrapped as its own paragraph.
     */
    private static final Regex LINE_SPLITTER = new Regex("\r?\n");
    private static final double EXTRA_PAD = 1.0;
    /**
     * buildRoundedPath doubles this to get the arc diameter 10 for setRoundRect. buildOutline
     * passes it unchanged for LABEL_SHAPE round rectangles.
     */
    private static final double CORNER_RADIUS = 5.0;

    /**
     * Oriented extent copied from the binding by updateBounds; hit testing, bounds resolution,
     * layout and the paint transform all read it.
     */
    private OrientedRect bounds;
    private EmptyNodeView style;
    private Binding context;

    @Nonnull
    protected final OrientedRect getBounds() {
        return bounds;
    }

    protected final void setBounds(@Nonnull OrientedRect value) {
        bounds = value;
    }

    @Nonnull
    protected final EmptyNodeView getStyle() {
        return style;
    }

    protected final void setStyle(@Nonnull EmptyNodeView value) {
        style = value;
    }

    @Nonnull
    protected final Binding getContext() {
        return context;
    }

    protected final void setContext(@Nonnull Binding value) {
        context = value;
    }

    /**
     * Re-reads the binding's extent. Most factories and lookup call this before returning this, so
     * geometry matches the binding at that moment.
     */
    protected void updateBounds() {
        setBounds(context.getExtent());
    }

    /**
     * Stores state only when the style is an EmptyNodeView. Otherwise it returns
     * EmptyRenderer.INSTANCE and leaves the previous style, binding and bounds as they were.
     */
    @Attributes(required = true, nullable = false)
    @Override
    public Brush createEditor(Binding context, NodeView style) {
        EmptyNodeView node = style instanceof EmptyNodeView ? (EmptyNodeView) style : null;
        if (node != null) {
            setStyle(node);
            setContext(context);
            updateBounds();
            return this;
        } else {
            return EmptyRenderer.INSTANCE;
        }
    }

    @Attributes(required = true, nullable = false)
    @Override
    public Geometry2 createHandle(Binding context, NodeView style) {
        EmptyNodeView node = style instanceof EmptyNodeView ? (EmptyNodeView) style : null;
        if (node != null) {
            setStyle(node);
            setContext(context);
            updateBounds();
            return this;
        } else {
            return Geometry2.emptyResolver;
        }
    }

    @Attributes(required = true, nullable = false)
    @Override
    public HitTester2 createMove(Binding context, NodeView style) {
        EmptyNodeView node = style instanceof EmptyNodeView ? (EmptyNodeView) style : null;
        if (node != null) {
            setStyle(node);
            setContext(context);
            updateBounds();
            return this;
        } else {
            return HitTester2.ALWAYS;
        }
    }

    @Attributes(required = true, nullable = false)
    @Override
    public PopupFilter createResize(Binding context, NodeView style) {
        EmptyNodeView node = style instanceof EmptyNodeView ? (EmptyNodeView) style : null;
        if (node != null) {
            setStyle(node);
            setContext(context);
            updateBounds();
            return this;
        } else {
            return PopupFilter.NEVER;
        }
    }

    /**
     * Unlike the factories above, this does not refresh bounds. They keep whatever the previous
     * call set until lookup or another factory runs updateBounds.
     */
    @Attributes(required = true, nullable = false)
    @Override
    public Handler createDrag(Binding context, NodeView style) {
        EmptyNodeView node = style instanceof EmptyNodeView ? (EmptyNodeView) style : null;
        if (node != null) {
            setStyle(node);
            setContext(context);
            return this;
        } else {
            return Handler.acceptNone;
        }
    }

    /**
     * Like createDrag, this stores style and binding without refreshing bounds.
     */
    @Attributes(required = true, nullable = false)
    @Override
    public Lookup createSelect(Binding context, NodeView style) {
        EmptyNodeView node = style instanceof EmptyNodeView ? (EmptyNodeView) style : null;
        if (node != null) {
            setStyle(node);
            setContext(context);
            return this;
        } else {
            return Lookup.EMPTY;
        }
    }

    /**
     * Answers any type this instance implements, refreshing bounds first. For example,
     * lookup(HitTester2.class) returns this and lookup(String.class) returns null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <TLookup> TLookup lookup(Class<TLookup> lookupType) {
        if (lookupType.isInstance(this)) {
            updateBounds();
            return (TLookup) this;
        }
        return null;
    }

    /**
     * Tests the point against the oriented rectangle and passes the tool's scale through to the
     * containment check.
     */
    @Attributes(required = true, nullable = false)
    @Override
    public boolean accepts(ToolContext context, @Nonnull Point point) {
        return OrientedRectUtils.containsPoint(getBounds(), point, context.getScale());
    }

    @Attributes(required = true, nullable = false)
    @Override
    public boolean accepts(ToolContext context, @Nonnull Bounds bounds) {
        return bounds.intersectsLine(getBounds(), context.getScale());
    }

    @Nonnull
    @Attributes(required = true, nullable = false)
    @Override
    public Bounds resolve(Viewport context) {
        return OrientedRectUtils.getBounds(getBounds());
    }

    /**
     * Reads the binding's extent directly instead of the cached bounds, and uses a fixed 2.0
     * instead of a viewport scale.
     */
    @Attributes(required = true, nullable = false)
    @Override
    public boolean accepts(Viewport context, @Nonnull Bounds bounds) {
        return bounds.intersectsLine(this.context.getExtent(), 2.0);
    }

    /**
     * Unlike the factories, this casts without checking, so a style of any other type throws
     * ClassCastException before any field changes except the binding.
     */
    @Nonnull
    @Override
    public final SizeD measure(Binding context, NodeView style) {
        setContext(context);
        setStyle((EmptyNodeView) style);
        updateBounds();
        return measureLabel();
    }

    /**
     * Returns the style's vertical alignment. layoutLines places lines vertically with this value,
     * and LabelStyle caches it as its alignment.
     */
    @Nonnull
    protected Alignment getHAlign() {
        return style.getVerticalAlignment();
    }

    /**
     * Returns the style's horizontal alignment.
     */
    @Nonnull
    protected TextAlignment getVAlign() {
        return style.getHorizontalAlignment();
    }

    /**
     * Returns style.isClipped(). layoutLines sets a clip shape when this is true, and LabelStyle
     * receives it as clipText.
     */
    protected boolean isWrapped() {
        return style.isClipped();
    }

    /**
     * Returns style.isAutoSize(), which layoutText and updateNode pass to Helper.createTransform
     * as its flipped flag.
     */
    protected boolean isFixedWidth() {
        return style.isAutoSize();
    }

    /**
     * Returns style.isAntiAliased(). It goes to the text wrapper and measurer and becomes
     * LabelStyle's fractional-metrics flag.
     */
    protected boolean isClipped() {
        return style.isAntiAliased();
    }

    /**
     * Measures the text, scales it, adds insets, widens or heightens the result for pill and
     * hexagon ends, then clamps it to the style's min and max sizes and rounds up.
     */
    @Nonnull
    protected SizeD measureLabel() {
        double maxWidth = 0;
        double maxHeight = 0;
        // A non-null StringTable.getEntries() makes the end-clearance step run for every outline
        // shape, and for wide boxes it also adjusts the height.
        boolean hasMax = StringTable.getEntries() != null;

        boolean wrapping = style.getTextWrap() != TextWrapping.NO_WRAP;
        final SizeD maxSize = style.getMaxSize();
        double areaWidth = maxSize.width;
        final SizeD minSize = style.getPadding();
        Insets margin = style.getMargin();

        // When wrapping, getRotation() is a minimum inset on all four sides. For example,
        // margin.left 2 with rotation 4 gives left 4, while margin.left 6 stays 6.
        double pad1 = wrapping ? style.getRotation() : 0;
        double left = Math.max(margin.left, pad1);
        double top = Math.max(margin.top, pad1);
        double right = Math.max(margin.right, pad1);
        double bottom = Math.max(margin.bottom, pad1);

        // Text is measured in unscaled units; the size is then multiplied by scale and pad2 is
        // added once per axis.
        double pad2 = EmptyNodeView.getDefaultOffset();
        double scale = EmptyNodeView.getDefaultScale();
        String[] lines = LINE_SPLITTER.split(context.getName());

        SizeD textSize = null;

        // Wrapped measurement needs a finite maximum width. useWidth turns the outer width into
        // text units: areaWidth 100, left and right 4, pad2 2 and scale 1 give 90. A useWidth of
        // zero or less falls back to unwrapped measurement.
        if (wrapping && areaWidth < Double.POSITIVE_INFINITY) {
            double useWidth = (areaWidth - left - right - pad2) / scale;
            if (useWidth > 0) {
                textSize = TextWrapper.measureText(lines, style.getFont(),
                        style.isAntiAliased(), TextWrapping.WRAP, TextTrimming.NONE,
                        useWidth, Double.POSITIVE_INFINITY);
            }
        }

        if (textSize == null) {
            textSize = TextWrapper.measureText(lines, style.getFont(),
                    style.isAntiAliased(), TextWrapping.NO_WRAP, TextTrimming.NONE,
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        }

        maxWidth += textSize.width;
        maxHeight += textSize.height;

        // For example, text 40 by 12 with scale 1.5 and pad2 2 becomes 62 by 20.
        maxWidth = maxWidth * scale + pad2;
        maxHeight = maxHeight * scale + pad2;

        double finalWidth = maxWidth + (left + right);
        double finalHeight = maxHeight + (top + bottom);

        ShapeType shape = style.getOutlineShape();

        // pill and hexagon labels need extra room so the text clears their ends
        if (!wrapping || style.getFillShape() == FillShape.RECTANGLE) {
            // The default case falls through into the PILL and HEXAGON branch when hasMax is true,
            // so every shape then gets end clearance.
            switch (shape) {
                default:
                   if (!hasMax) {
                       break;
                   }
                case PILL:
                case HEXAGON:
                    // The box is the label size clamped between the style's minimum and maximum.
                    double boxWidth = Math.max(minSize.width, Math.min(areaWidth, finalWidth));
                    double boxHeight = Math.max(minSize.height, Math.min(maxSize.height, finalHeight));

                    // In a box at least as wide as tall, the ends are on the left and right. For a
                    // PILL with boxHeight 20 and min(top, bottom) 4, half is 10 and cornerInset
                    // gives 8, so half becomes 2. The width must then hold the text plus max(2,
                    // left) and max(2, right), plus 1.
                    if (boxWidth >= boxHeight) {
                        double half = boxHeight * 0.5;
                        half = half - cornerInset(shape, half, Math.min(top, bottom));
                        finalWidth = Math.max(boxWidth, maxWidth + Math.max(half, left) + Math.max(half, right)) + 1.0;
                        if (hasMax) {
                            half = boxWidth * 0.5;
                            half = half - cornerInset(shape, half, Math.min(left, right));
                            finalHeight = Math.max(boxHeight, maxHeight + Math.max(half, top) + Math.max(half, bottom)) + 1.0;
                        }
                    } else {
                        double half = boxWidth * 0.5;
                        half = half - cornerInset(shape, half, Math.min(left, right));
                        finalHeight = Math.max(boxHeight, maxHeight + Math.max(half, top) + Math.max(half, bottom)) + 1.0;
                    }
                    break;
            }
        }

        // The minimum is applied before the maximum, so if the minimum exceeds the maximum, the
        // maximum wins.
        if (finalWidth < minSize.width)
            finalWidth = minSize.width;

        if (finalHeight < minSize.height)
            finalHeight = minSize.height;

        if (finalWidth > maxSize.width)
            finalWidth = maxSize.width;

        if (finalHeight > maxSize.height)
            finalHeight = maxSize.height;

        // Each dimension is rounded up, for example 62.3 by 20 becomes 63 by 20.
        return ceilSize(new SizeD(finalWidth, finalHeight));
    }

    // Reach of a round end of radius half at the given inset; hexagons use the inset itself.
    private static double cornerInset(@Nonnull ShapeType shape, double half, double adjust) {
        if (shape ==  ShapeType.HEXAGON) {
            return adjust;
        }
        // For example, half 10 and adjust 4 give sqrt(100 − 36) = 8. Adjust 12 returns 10, and an
        // adjust of zero or less returns 0.
        if (adjust > 0) {
            if (adjust < half) {
                double width = half * half;
                double length = half - adjust;
                length = length * length;
                return Math.sqrt(width - length);
            } else {
                return half;
            }
        }
        return 0.0;
    }

    @Nonnull
    protected SizeD ceilSize(@Nonnull SizeD source) {
        return new SizeD(Math.ceil(source.width), Math.ceil(source.height));
    }

    /**
     * Snapshots the current style into a new drawable and fires a value event with a callback that
     * yields null when its flag is true and the value otherwise. It then lays the text out and
     * sets the transform.
     */
    @Override
    public Painter createNode(RenderContext context) {
        final LabelDrawable result = new LabelDrawable(this);
        Factory.fireValueEvent(context, result, (__, v, r) -> r ? null : v);
        layoutText(result, context);
        return result;
    }

    /**
     * Returns null for a RECTANGLE fill, and for LABEL_SHAPE when the outline shape is RECTANGLE.
     * Other shapes start at the negated insets with the extent's width and height, and
     * getRotation() is passed as the extra amount.
     */
    @Nullable
    protected Path buildOutline() {
        FillShape shapeType = style.getFillShape();
        if (shapeType == FillShape.RECTANGLE) {
            return null;
        }

        if (shapeType == FillShape.LABEL_SHAPE) {
            if (style.getOutlineShape() == ShapeType.RECTANGLE) {
                return null;
            }
        }

        double extra = style.getRotation();
        Insets margin = style.getMargin();
        double left = -Math.max(margin.left, extra);
        double top = -Math.max(margin.top, extra);
        OrientedRect bounds = context.getExtent();
        double width = bounds.getWidth();
        double height = bounds.getHeight();

        switch (shapeType) {
            case ROUND_RECTANGLE:
                // The plain round-rectangle fill uses radius 10, while the LABEL_SHAPE variant
                // below uses CORNER_RADIUS.
                return ShapeFactory.roundedRectangle(10, left, top, width, height, extra);
            case TRIANGLE:
                return ShapeFactory.halfRoundLeft(left, top, width, height, extra);
            case TRIANGLE2:
                return ShapeFactory.halfRoundRight(left, top, width, height, extra);
            case ELLIPSE:
                return ShapeFactory.ellipse(left, top, width, height, extra);
            case SHEARED_RECTANGLE:
                return ShapeFactory.cornerTabLeft(left, top, width, height, extra);
            case SHEARED_RECTANGLE2:
                return ShapeFactory.cornerTabRight(left, top, width, height, extra);
            case TRAPEZ:
                return ShapeFactory.bottomTab(left, top, width, height, extra);
            case TRAPEZ2:
                return ShapeFactory.topTab(left, top, width, height, extra);
            case PILL:
                return ShapeFactory.pillShape(left, top, width, height, extra);
            case  DIAMOND:
                return ShapeFactory.squareNotchShape(left, top, width, height, extra);
            case OCTAGON:
                return ShapeFactory.notchedRect(left, top, width, height, extra);
            case HEXAGON:
                return ShapeFactory.tabShape(left, top, width, height, extra);
            case HEXAGON2:
                return ShapeFactory.wideTabShape(left, top, width, height, extra);
            // The inner switch has no default. An outline shape other than these three falls
            // through to the outer default and returns null.
            case LABEL_SHAPE:
                switch (style.getOutlineShape()) {
                    case ROUND_RECTANGLE:
                        return ShapeFactory.roundedRectangle(CORNER_RADIUS, left, top, width, height, extra);
                    case PILL:
                        return ShapeFactory.pillShape(left, top, width, height, extra);
                    case HEXAGON:
                        return ShapeFactory.hexagonLabel(left, top, width, height, extra);
                }
            default:
                return null;
        }
    }

    /**
     * Lays lines out in local, unrotated coordinates of the bounds' width and height, then lets
     * Helper.createTransform map them onto the oriented bounds.
     */
    private void layoutText(LabelDrawable result, RenderContext context) {
        double width = getBounds().getWidth();
        double height = getBounds().getHeight();
        layoutLines(context, result, width, height);
        boolean flipped = isFixedWidth();
        result.setTransform(Helper.createTransform(context, getBounds(), flipped));
    }

    /**
     * Reuses the drawable when it is a LabelDrawable. updateFrom returns true when any cached
     * input changed, and it reapplies them, so only then is the full layout redone.
     */
    @Override
    public Painter updateNode(RenderContext context, Painter current) {
        LabelDrawable result = current instanceof LabelDrawable ? (LabelDrawable) current : null;
        if (result != null) {
            LabelStyle lastStyle = result.getStyle();
            if (lastStyle == null || lastStyle.updateFrom(getStyle(), this.context.getName(), new SizeD(getBounds().getWidth(), getBounds().getHeight()),
                    getHAlign(), isWrapped(), isClipped())) {
                // Records the zoom used for this layout, so the next relayoutLines compares
                // against it.
                lastStyle.lastScale = context.getZoom();
                layoutText(result, context);
                return result;
            }
            // With unchanged inputs, only the transform and the per-line alignment offsets are
            // refreshed.
            boolean flipped = isFixedWidth();
            result.setTransform(Helper.createTransform(context, getBounds(), flipped));
            result.relayoutLines(context.getZoom());
            return result;
        } else {
            return createNode(context);
        }
    }

    /**
     * Builds the outline shape, the text rectangle, the clip and the positioned lines in local
     * coordinates, stopping early whenever there is no room or nothing to draw.
     */
    private void layoutLines(RenderContext context, LabelDrawable drawable, double width, double height) {
        // Read the same way as hasMax in measureLabel.
        boolean adjust = StringTable.getEntries() != null;
        LabelStyle style = drawable.getStyle();

        // A negative size builds nothing, not even the outline.
        if (width < 0 || height < 0) {
            return;
        }

        // The background outline is built whenever there is a fill or a decoration, even if the
        // text is empty.
        if (style.fillPaint != null || this.style.getDecoration() != null) {
            buildRoundedPath(drawable, width, height);
        }

        // Without a text paint or text, only the outline is kept.
        if (style.textPaint == null || Strings.isEmpty(this.context.getName())) {
            return;
        }
        boolean wrapping = this.style.getTextWrap() != TextWrapping.NO_WRAP;
        double pad = wrapping ? this.style.getRotation() : 0;
        Insets margin = this.style.getMargin();
        double left = Math.max(margin.left, pad);
        double top = Math.max(margin.top, pad);
        double right = Math.max(margin.right, pad);
        double bottom = Math.max(margin.bottom, pad);

        // The text box is the size minus the insets. For example, width 100 with left 4 and right
        // 6 leaves 90.
        double textWidth = width - left - right;
        double textHeight = height - top - bottom;

        if (textWidth < 0 || textHeight < 0) {
            return;
        }

        ShapeType shape = this.style.getOutlineShape();

        // keep the text clear of the ends of pill and hexagon labels
        if (!wrapping || this.style.getFillShape() == FillShape.RECTANGLE) {
            // This mirrors measureLabel, but here the label size is fixed, so the text box shrinks
            // instead of the label growing.
            switch (shape) {
                default:
                    if (!adjust) {
                        break;
                    }
                case PILL:
                case HEXAGON:
                    // For a wide HEXAGON of height 20 with top and bottom 4, half is 10 − 4 = 6. A
                    // left of 4 shrinks textWidth by 2 and moves left to 6. The right side only
                    // shrinks the width.
                    if (width >= height) {
                        double half = height * 0.5;
                        half = half - cornerInset(shape, half, Math.min(top, bottom));
                        if (half > left) {
                            textWidth -= (half - left);
                            left = half;
                        }
                        if (half > right) {
                            textWidth -= (half - right);
                        }
                        if (textWidth < 0) {
                            return;
                        }
                        // Without adjust, wide labels stop here. Tall labels, and wide ones when
                        // adjust is set, go on to trim the top and bottom as well.
                        if (!adjust) {
                            break;
                        }
                    }
                    double half = width * 0.5;
                    half = half - cornerInset(shape, half, Math.min(left, right));
                    if (half > top) {
                        textHeight -= (half - top);
                        top = half;
                    }
                    if (half > bottom) {
                        textHeight -= (half - bottom);
                    }
                    if (textHeight < 0) {
                        return;
                    }
                    break;
            }
        }

        Alignment alignment = getHAlign();

        // This sets a rectangular clip on the text box, which is replaced below by the outline
        // when one is built.
        if (isWrapped()) {
            drawable.clipShape = new Rectangle2D.Double(left, top, textWidth, textHeight);
        }

        // Only wrapped text flows around an outline. It is then laid out by buildShapeLayout
        // instead of the plain wrapping below.
        Path path = wrapping ? buildOutline() : null;

        if (path != null) {
            if (isWrapped()) {
                // The outline is translated by (left, top) so the clip lines up with the text
                // origin.
                drawable.clipShape = path.toShape(new AffineMatrix(1, 0, 0, 1.0, left, top));
            }
            buildShapeLayout(drawable, left, top, textWidth, textHeight, path);
            if (!adjust) {
                return;
            }
        }

        // Otherwise this plain wrapping fits the lines into textWidth by textHeight, with y values
        // as line tops; paint adds the ascent.
        ArrayList<TextWrapper.TextLine> result = TextWrapper.wrapText(LINE_SPLITTER.split(this.context.getName()),
                this.style.getFont(), isClipped(), this.style.getTextWrap(), this.style.getTextTrimming(),
                textWidth, textHeight);

        for (int i = 0; i < result.size(); i += 1) {
            TextWrapper.TextLine line = result.get(i);
            if (adjust) {
                return;
            }
            double x = 0;
            // Every case breaks here, since adjust is false. With textWidth 90, line width 30 and
            // left 4, RIGHT gives x 64, CENTER gives 34, and any other alignment gives 4.
            switch (this.style.getHorizontalAlignment()) {
                default: x = left; if (!adjust) break;
                case RIGHT: x = left + textWidth - line.width; if (!adjust) break;
                case CENTER: x = left + 0.5 * (textWidth - line.width); if (!adjust) break;
            }

            double y = 0;
            // With top 4, textHeight 60 and two lines of height 12, CENTER gives y 22 and 34,
            // BOTTOM gives 40 and 52, and the default stacks the lines from 4.
            switch (alignment) {
                default: y = top + i * line.getLineHeight(); if (!adjust) break;
                case CENTER: y = top + 0.5 * (textHeight - result.size() * line.getLineHeight()) + i * line.getLineHeight(); if (!adjust) break;
                case BOTTOM:  y = top + textHeight - (result.size() - i) * line.getLineHeight(); if (!adjust) break;
            }

            line.x = x;
            line.y = y;
        }

        drawable.lines = result;
    }

    /**
     * Builds the filled or stroked outline in local coordinates from 0 to width and 0 to height.
     * It reuses the drawable's roundRect and pathBuffer, so repeated layouts allocate no new
     * shapes.
     */
    private void buildRoundedPath(LabelDrawable result, double width, double height) {
        boolean adjust = StringTable.getEntries() != null;
        ShapeType shapeType = style.getOutlineShape();
        switch (shapeType) {
            default:
                // Zero arcs give a plain rectangle.
                result.roundRect.setRoundRect(0, 0, width, height, 0, 0);
                result.outline = result.roundRect;
                if (!adjust) {
                    break;
                }
            case ROUND_RECTANGLE:
                // The arc diameter 10 is capped at the shorter side, so a small label cannot get
                // arcs larger than itself.
                double radius = CORNER_RADIUS * 2.0;
                radius = Math.min(radius, Math.min(width, height));
                result.roundRect.setRoundRect(0, 0, width, height, radius, radius);
                result.outline = result.roundRect;
                if (!adjust) {
                    break;
                }
            case PILL:
                // An arc equal to the shorter side gives fully round ends.
                radius = Math.min(width, height);
                result.roundRect.setRoundRect(0, 0, width, height, radius, radius);
                result.outline = result.roundRect;
                if (!adjust) {
                    break;
                }
            case HEXAGON:
                // Points of depth helper, half the shorter side, form the ends. For width 100 and
                // height 20 the path runs (10,0), (90,0), (100,10), (90,20), (10,20), (0,10) and
                // back. A square label gets a diamond.
                double size = Math.min(height, width);
                double helper = 0.5 * size;
                boolean vertical = height < width;
                boolean horizontal = width < height;
                Path2D.Double path = result.pathBuffer;
                // reset clears the previous layout's points before the buffer is reused.
                path.reset();
                path.moveTo(helper, 0);
                if (vertical) {
                    path.lineTo(width - helper, 0);
                }
                path.lineTo(width, helper);
                if (horizontal) {
                    path.lineTo(width, height - helper);
                }
                path.lineTo(width - helper, height);
                if (vertical) {
                    path.lineTo(helper, height);
                }
                path.lineTo(0, height - helper);
                if (horizontal) {
                    path.lineTo(0, helper);
                }
                path.lineTo(helper, 0);
                result.outline = path;
                break;
        }
    }

    /**
     * The measurer holds the text origin and settings, layoutAroundShape fills it with lines
     * fitted inside the outline within the given size, and those lines replace the drawable's.
     */
    private void buildShapeLayout(@Nonnull LabelDrawable result, double left, double top, double width,
                                  double height, @Nonnull Path outline) {
        TextMeasurer measurer = new TextMeasurer(left, top, style.getFont(), isClipped(), style.getHorizontalAlignment(), style.getTextTrimming(), style.getTextWrap());
        TextWrapper.layoutAroundShape(measurer, LINE_SPLITTER.split(context.getName()), new SizeD(width, height), outline);
        result.lines = measurer.getLines();
    }

    /**
     * Holds the cached style, the reusable shapes, the transform, the clip and the positioned
     * lines that paint draws.
     */
    private static final class LabelDrawable implements Painter {

        private final LabelStyle style;
        private final RoundRectangle2D.Double roundRect;
        private final Path2D.Double pathBuffer;

        private AffineTransform transform;
        private Shape outline;
        private Shape clipShape;
        private Shape border;
        private Path2D accent;

        private ArrayList<TextWrapper.TextLine> lines;

        /**
         * Snapshots the parent's current style, text, bounds size, alignment and flags, so later
         * updateFrom calls can detect changes.
         */
        LabelDrawable(ShapedLabelView parent) {
            style = new LabelStyle(parent.getStyle(), parent.getContext().getName(),
                    parent.getBounds().getSize(), parent.getHAlign(), parent.isWrapped(), parent.isClipped());
            roundRect = new RoundRectangle2D.Double();
            pathBuffer = new Path2D.Double();
        }

        /**
         * Draws on a copy of the graphics, disposed in finally, so the transform, clip and hints
         * never reach the caller's context. The fill comes before the stroke, and the text is
         * drawn last.
         */
        @Override
        public void paint(RenderContext context, Graphics2D graphics) {
            boolean hot = StringTable.getEntries() != null;
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.transform(transform);

                if (outline != null) {
                    if (style.fillPaint != null) {
                        g.setPaint(style.fillPaint);
                        g.fill(outline);
                    }
                    if (style.outline != null) {
                        style.outline.apply(g);
                        g.draw(outline);
                    }
                }

                if (border != null) {
                    new Colour(Defaults.BLACK).apply(g);
                    g.draw(border);
                }

                if (accent != null) {
                    new Colour(Defaults.BLACK).apply(g);
                    g.draw(accent);
                }

                if (style.textPaint != null && lines != null && lines.size() > 0) {

                    g.setPaint(style.textPaint);
                    g.setFont(style.font);

                    // The clip applies only to text, after the outline has been drawn.
                    if (style.clipped) {
                        g.clip(clipShape);
                    }

                    if (style.fractionalMetrics) {
                        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                    }

                    for (TextWrapper.TextLine t : lines) {
                        // y is the line top, so the baseline is y plus the ascent. spare shifts x
                        // to keep the alignment after zoom re-measuring.
                        g.drawString(t.text, (float) (t.x + t.spare), (float)t.y + t.ascent);
                        if (hot) {
                            break;
                        }
                    }
                }
            } finally {
                g.dispose();
            }
        }

        public LabelStyle getStyle() {
            return style;
        }

        public void setTransform(AffineTransform transform) {
            this.transform = transform;
        }

        /**
         * At a new zoom, each line is re-measured with a scaled FontRenderContext without
         * antialiasing or fractional metrics. spare then absorbs the width difference: a line of
         * width 50 measuring 48 gets spare 1 for CENTER and 2 for RIGHT. Other alignments break
         * without changing spare.
         */
        public void relayoutLines(double scale) {
            boolean hot = StringTable.getEntries() != null;
            if (lines != null) {
                if (style.changedScale(scale)) {
                    AffineTransform transform = AffineTransform.getScaleInstance(scale, scale);
                    FontRenderContext context = new FontRenderContext(transform, false, false);
                    for (TextWrapper.TextLine line: lines) {
                        double next = TextWrapper.measureWidth(line.text, style.font, context);
                        switch (style.lineAlign) {
                            default: if (!hot) break;
                            case CENTER: line.spare = 0.5 * (line.width - next); if (!hot) break;
                            case RIGHT: line.spare = line.width - next; if (!hot) break;
                        }
                        if (hot) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Caches every input the layout depends on, plus the paints derived from them, so updateFrom
     * can tell whether a full re-layout is needed.
     */
    private static final class LabelStyle {
        private String text;
        private Font font;
        private Paint textPaint;
        /**
         * The Source fields keep the style's original paints for identity comparison. textPaint
         * and fillPaint hold the copies adjusted for gradients.
         */
        private Paint textPaintSource;
        private Paint fillPaint;
        private Paint fillPaintSource;
        private Colour outline;
        private SizeD size = new SizeD();
        private boolean gradientAdjust;
        private TextAlignment lineAlign = TextAlignment.CENTER;
        private TextTrimming trimming = TextTrimming.NONE;
        private TextWrapping wrapping = TextWrapping.WRAP;
        private Insets margins = new Insets();
        private ShapeType shapeType = ShapeType.RECTANGLE;
        private FillShape shapeKind = FillShape.RECTANGLE;
        private Alignment alignment = Alignment.CENTER;
        /**
         * Holds the style's getRotation() value, which updateFrom compares.
         */
        private double scale;
        private boolean fractionalMetrics;
        private boolean clipped;
        /**
         * The zoom at the last layout or relayout, compared by changedScale.
         */
        public double lastScale;

        public LabelStyle(EmptyNodeView style, String text, @Nonnull SizeD size,
                          @Nonnull Alignment alignment, boolean clipText, boolean useFractionalMetrics) {
            applyFrom(text, size, style, alignment);
            applyFlags(style, clipText, useFractionalMetrics);
        }

        private void applyFrom(String text, @Nonnull SizeD size,
                EmptyNodeView style, @Nonnull Alignment alignment) {
            this.text = text;
            this.size = size;
            this.font = style.getFont();
            this.textPaintSource = style.getTextPaint();
            this.alignment = alignment;
            this.outline = style.getDecoration();
            this.fillPaintSource = style.getBackgroundPaint();

            // The bounds are in local coordinates, so gradients map onto the label's own area.
            Bounds bounds = new Bounds(0.0, 0.0, size.getWidth(), size.getHeight());

            gradientAdjust = style.isVisible();
            fillPaint = adjustPaint(gradientAdjust, fillPaintSource, bounds);
            textPaint = adjustPaint(gradientAdjust, textPaintSource, bounds);

            lineAlign = style.getHorizontalAlignment();
            trimming = style.getTextTrimming();
            wrapping = style.getTextWrap();
            margins = style.getMargin();
            shapeType = style.getOutlineShape();
            shapeKind = style.getFillShape();

            double extra = style.getRotation();
            scale = extra;
        }

        /**
         * Text, size, font and margins are compared by value, paints by identity, and enums by ==,
         * so a new but equal paint object still counts as a change. The decoration and flags are
         * reapplied either way, because they do not affect the layout.
         */
        boolean updateFrom(EmptyNodeView style, String text, @Nonnull SizeD size,
                           @Nonnull Alignment alignment, boolean clipText, boolean useFractionalMetrics) {
            if (this.text.equals(text) &&
                    this.size.equals(size) &&
                    this.font.equals(style.getFont()) &&
                    this.textPaintSource == style.getTextPaint() &&
                    this.fillPaintSource == style.getBackgroundPaint() &&
                    this.alignment == alignment &&
                    this.lineAlign == style.getHorizontalAlignment() &&
                    this.trimming == style.getTextTrimming() &&
                    this.wrapping == style.getTextWrap() &&
                    Insets.equalsInsets(this.margins, style.getMargin()) &&
                    this.shapeType == style.getOutlineShape() &&
                    this.shapeKind == style.getFillShape() && gradientAdjust == style.isVisible() &&
                    this.scale == style.getRotation()) {
                applyFlags(style, clipText, useFractionalMetrics);
                return false;
            } else {
                applyFrom(text, size, style, alignment);
                applyFlags(style, clipText, useFractionalMetrics);
                return true;
            }
        }

        private void applyFlags(EmptyNodeView style, boolean clipText, boolean useFractionalMetrics) {
            outline = style.getDecoration();
            this.clipped = clipText;
            fractionalMetrics = useFractionalMetrics;
        }

        /**
         * Only MultipleGradientPaint is transformed, and only when the flag is set. Any other
         * paint, including null, is returned as it is.
         */
        static Paint adjustPaint(boolean gradientAdjust, Paint paint, PointView node) {
            if (!gradientAdjust || !(paint instanceof MultipleGradientPaint)) {
                return paint;
            }

            return ImageFilters.transformGradient((MultipleGradientPaint) paint, node);
        }

        /**
         * Always records the new zoom. It returns true only for integer metrics with non-LEFT
         * alignment and a different zoom: for example, lastScale 1.0 becoming 2.0 with CENTER
         * gives true.
         */
        public boolean changedScale(double scale) {
            double before = lastScale;
            lastScale = scale;
            return !fractionalMetrics && lineAlign != TextAlignment.LEFT && before != scale;
        }
    }


}
