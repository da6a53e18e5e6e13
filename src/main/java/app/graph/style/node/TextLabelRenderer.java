/*
 * Draws an item's text inside a rectangle with a fill and an outline, and also measures, hit-tests
 * and bounds that rectangle. One renderer instance is reused: each create method binds a
 * LabelStyle view and its data into the theme, element and placement fields and returns itself
 * under the requested interface, so what it returns always works on the most recent binding.
 * Painting goes through TextShape, a Painter that createNode builds and updateNode reuses,
 * refreshing it only when text, placement, fill, outline, colour or font changed. Sizes come from
 * one JLabel shared by all instances, taken at its preferred size plus the theme's insets.
 */
package app.graph.style.node;

import app.geometry.Bounds;
import app.geometry.Insets;
import app.geometry.OrientedRect;
import app.geometry.OrientedRect2;
import app.geometry.OrientedRectUtils;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.binding.Binding;
import app.binding.ControlFlags;
import app.binding.Lookup;
import app.util.Attributes;
import app.util.ImageFilters;
import app.view.Brush;
import app.view.Colour;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.Viewport;
import app.view.input.HitTester2;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Renders the text of an item inside a rectangle with fill and outline.
 */
public class TextLabelRenderer implements VisualHandler, Geometry2, Handler, PopupFilter, HitTester2, Lookup, Brush {
    /**
     * The rectangle the label occupies, refreshed from the element's extent by updatePlacement;
     * hit tests, bounds and new painters read this cached value.
     */
    private OrientedRect placement;
    /**
     * Set by each successful bind and by measure; painting, measuring and paint resolution all
     * read it, so it must be set before any of them runs.
     */
    private LabelStyle theme;
    private Binding element;
    /**
     * Passed as the container to SwingUtilities.paintComponent when a TextShape paints its label.
     */
    private final JPanel hostPanel = new JPanel();
    /**
     * Static, so every renderer measures with this one label, and each measurement overwrites its
     * text, font and size.
     */
    private static final JLabel measureLabel = new HtmlLabel();

    protected final OrientedRect getPlacement() {
        return placement;
    }

    protected final void setPlacement(OrientedRect value) {
        placement = value;
    }

    protected final LabelStyle getTheme() {
        return theme;
    }

    protected final void setTheme(LabelStyle value) {
        theme = value;
    }

    protected final Binding getElement() {
        return element;
    }

    protected final void setElement(Binding value) {
        element = value;
    }

    /**
     * Reads the extent of the current element, so setElement must come first; being protected and
     * not final, a subclass can override how placement is derived.
     */
    protected void updatePlacement() {
        setPlacement(element.getExtent());
    }

    @Attributes(required = true, nullable = false)
    @Override
    public Brush createEditor(Binding data, NodeView node) {
        // Every bind method follows one pattern: it keeps the view, data and placement only when
        // the view is a LabelStyle, otherwise it returns a shared fallback and leaves the fields as
        // they were.
        final LabelStyle theme = node instanceof LabelStyle ? (LabelStyle) node : null;
        if (theme != null) {
            setTheme(theme);
            setElement(data);
            updatePlacement();
            return this;
        }
        // The renderer only draws for LabelStyle views; any other view gets a painter that draws
        // nothing.
        return EmptyRenderer.INSTANCE;
    }

    @Attributes(required = true, nullable = false)
    @Override
    public Geometry2 createHandle(Binding data, NodeView node) {
        final LabelStyle theme = node instanceof LabelStyle ? (LabelStyle) node : null;
        if (theme != null) {
            setTheme(theme);
            setElement(data);
            updatePlacement();
            return this;
        }
        return Geometry2.emptyResolver;
    }

    @Attributes(required = true, nullable = false)
    @Override
    public HitTester2 createMove(Binding data, NodeView node) {
        final LabelStyle theme = node instanceof LabelStyle ? (LabelStyle) node : null;
        if (theme != null) {
            setTheme(theme);
            setElement(data);
            updatePlacement();
            return this;
        }
        // Without a LabelStyle there is no placement to test, so every point counts as a hit.
        return HitTester2.ALWAYS;
    }

    @Attributes(required = true, nullable = false)
    @Override
    public PopupFilter createResize(Binding data, NodeView node) {
        final LabelStyle theme = node instanceof LabelStyle ? (LabelStyle) node : null;
        if (theme != null) {
            setTheme(theme);
            setElement(data);
            updatePlacement();
            return this;
        }
        return PopupFilter.ALWAYS;
    }

    @Attributes(required = true, nullable = false)
    @Override
    public Handler createDrag(Binding data, NodeView node) {
        final LabelStyle theme = node instanceof LabelStyle ? (LabelStyle) node : null;
        if (theme != null) {
            setTheme(theme);
            // Unlike the first four binds this one skips updatePlacement, so placement keeps
            // whatever the previous bind or lookup set.
            setElement(data);
            return this;
        }
        return Handler.acceptNone;
    }

    @Attributes(required = true, nullable = false)
    @Override
    public Lookup createSelect(Binding data, NodeView node) {
        final LabelStyle theme = node instanceof LabelStyle ? (LabelStyle) node : null;
        // Placement is left as it is here; lookup refreshes it before handing this renderer out.
        if (theme != null) {
            setTheme(theme);
            setElement(data);
            return this;
        }
        return Lookup.EMPTY;
    }

    @Override
    public boolean accepts(Viewport viewport, Bounds bounds) {
        // Uses the element's current extent rather than the cached placement, and passes a fixed
        // 2.0 where the ToolContext overload passes the context scale.
        return bounds.intersectsLine(element.getExtent(), 2.0);
    }

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        // Any type this renderer implements is answered with the renderer itself after refreshing
        // placement from the element; every other type gives null.
        if (type.isInstance(this)) {
            updatePlacement();
            return (TLookup) this;
        }
        return null;
    }

    @Override
    public boolean accepts(ToolContext context, Point point) {
        // Tests against the cached placement, so the result reflects the extent as of the last
        // bind, lookup or measure.
        return OrientedRectUtils.containsPoint(placement, point, context.getScale());
    }

    @Override
    public final SizeD measure(Binding label, NodeView style) {
        // Element first, then theme, then placement: updatePlacement needs the element, and
        // computeSize reads the theme's font and insets.
        setElement(label);
        // Unlike the bind methods this casts without a check, so a view that is not a LabelStyle throws
        // ClassCastException.
        setTheme((LabelStyle) style);
        updatePlacement();
        return computeSize();
    }

    @Override
    public Bounds resolve(Viewport viewport) {
        // Axis-aligned bounds of the placement, which may be rotated.
        return OrientedRectUtils.getBounds(placement);
    }

    @Override
    public boolean accepts(ToolContext context, Bounds bounds) {
        return bounds.intersectsLine(placement, context.getScale());
    }

    protected boolean isHtmlEnabled() {
        return theme.isHtmlEnabled();
    }


    /**
     * Computes the size needed to show the element's text.
     */
    protected SizeD computeSize() {
        // Override point for subclasses; by default the shared label's preferred size plus the
        // theme's insets.
        return measureText();
    }

    @Override
    public Painter createNode(final RenderContext context) {
        // theme.getColor() becomes the shape's outlineColor, which paintText uses as the text
        // paint; the new shape's label is empty until refreshLabel configures it.
        TextShape shape = new TextShape(theme.getFont(), element.getName(), new OrientedRect2(placement),
                theme.getFill(), theme.getOutline(), theme.getColor());

        shape.refreshLabel();

        return shape;
    }

    @Override
    public Painter updateNode(final RenderContext context, Painter visual) {
        // A painter of any other type is replaced by a fresh TextShape rather than adapted.
        if (visual instanceof TextShape) {
            TextShape shape = (TextShape) visual;
            // Check if anything has changed
            if (!shape.getText2().equals(element.getName())
                    || !shape.getPlacement().equals(placement)
                    || !Objects.equals(shape.getFillPaint(), theme.getFill())
                    || !Objects.equals(shape.getOutline(), theme.getOutline())
                    || !Objects.equals(shape.getOutlineColor(), theme.getColor())
                    || !Objects.equals(shape.getFont(), theme.getFont())
            ) {
                // All six properties are rewritten together whenever any one differs; setPlacement
                // must precede setFillPaint, which resolves the gradient against the shape's
                // current size, and refreshLabel comes last so the label sees the new text.
                shape.setText2(element.getName());
                shape.setFont(theme.getFont());
                shape.setPlacement(new OrientedRect2(placement));
                shape.setFillPaint(theme.getFill());
                shape.setOutline(theme.getOutline());
                shape.setOutlineColor(theme.getColor());
                shape.refreshLabel();
            }

            return visual;
        } else {
            return createNode(context);
        }
    }

    /**
     * Measures the element's text with the shared label and adds the theme's insets.
     */
    private SizeD measureText() {
        Binding data = getElement();
        JLabel label = measureLabel;

        // Measures with the shared static label, so the result depends only on the text and the
        // current theme, not on any painter's own label.
        configureLabel(label, data.getName());

        double width = label.getWidth();
        double height = label.getHeight();

        // Add Insets for Text Area to calculate total width and height
        Insets insets = theme.getInsets();

        // For example, text measuring 80 by 14 with insets of 4 on every side gives 88 by 22.
        width += insets.left + insets.right;
        height += insets.top + insets.bottom;

        return new SizeD(width, height);
    }

    protected void configureLabel(@Nonnull JLabel label, @Nonnull String text) {
        // Left and top alignment pin the text to the corner where paintText places the label's
        // origin.
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setVerticalAlignment(SwingConstants.TOP);

        // Clearing first makes the following setText a real change even when the text is the same
        // as before, so the label takes the text in again after the font change.
        label.setText("");
        label.setFont(theme.getFont());
        label.setText(text);

        label.setForeground(theme.getColor());
        final Dimension ps = label.getPreferredSize();
        // Sizing the label to its preferred size is what lets measureText read the measured size
        // through getWidth and getHeight.
        label.setSize(ps.width, ps.height);
    }


    /**
     * A {@link JLabel} that ignores {@link ClassCastException}s thrown for HTML text.
     */
    private static class HtmlLabel extends JLabel {

        @Override
        public void setText(String text) {
            // A ClassCastException is swallowed only when the label's text, read after the failed
            // call, starts with <html>; for any other text it is rethrown.
            try {
                super.setText(text);
            } catch (ClassCastException ex) {
                if (isHtml(getText()))
                    return;
                else
                    throw ex;
            }
        }


        @Override
        protected void paintComponent(Graphics g) {
            // A failure of that kind while painting HTML text leaves the label unpainted instead
            // of propagating.
            try {
                super.paintComponent(g);
            } catch (ClassCastException ex) {
                if (isHtml(getText()))
                    return;
                else
                    throw ex;
            }
        }


        @Override
        public JToolTip createToolTip() {
            // Tooltips of this label get the same HTML tolerance through HtmlToolTip.
            JToolTip ttip = new HtmlToolTip();
            ttip.setComponent(this);
            return ttip;
        }


        private static boolean isHtml(String text) {
            return HtmlToolTip.isHtml(text);
        }
    }

    /**
     * A {@link JToolTip} that ignores {@link ClassCastException}s thrown for HTML text.
     */
    private static class HtmlToolTip extends JToolTip {

        @Override
        public void setTipText(String tipText) {
            // Checks the text being set, not the tooltip's current text, before swallowing the
            // exception.
            try {
                super.setTipText(tipText);
            } catch (ClassCastException ex) {
                if (isHtml(tipText))
                    return;
                else
                    throw ex;
            }
        }


        @Override
        protected void paintComponent(Graphics g) {
            try {
                super.paintComponent(g);
            } catch (ClassCastException ex) {
                if (isHtml(getTipText()))
                    return;
                else
                    throw ex;
            }
        }


        static boolean isHtml(String textOrNull) {
            // length() > 5 keeps substring(0, 6) in range: "<HTML>Hi" gives true, while the
            // five-character "<html" or null gives false.
            return textOrNull!=null && textOrNull.length() > 5 && "<html>".equalsIgnoreCase(textOrNull.substring(0, 6));
        }
    }


    /**
     * Paints a {@link Rectangle2D} with fill, outline and text.
     */
    class TextShape implements Painter {

        private Font font;

        private String text;

        private OrientedRect placement;

        private Colour outline;

        /**
         * Used by paintText as the paint for the text; createNode passes theme.getColor() here.
         */
        private Color outlineColor;

        private Paint fillPaint;

        /**
         * fillPaint after resolvePaint, recomputed whenever the fill changes; paintFillAndOutline
         * fills with this value.
         */
        private Paint resolvedPaint;

        /**
         * Each shape owns this label, separate from the shared measuring label; refreshLabel
         * configures it and paintText draws it.
         */
        private JLabel label = new JLabel();

        /**
         * One rectangle reused for both the fill and the outline, so painting allocates none.
         */
        private final Rectangle2D.Double r;


        /**
         * Constructs a new text shape.
         *
         * @param font         font of the text
         * @param text         text to display
         * @param placement    placement of the shape
         * @param fillColor    fill of the shape
         * @param outline      outline of the shape
         * @param outlineColor color of the text
         */
        public TextShape(Font font, String text, OrientedRect placement, Paint fillColor,
                         Colour outline, Color outlineColor) {
            this.font = font;
            this.text = text;
            this.placement = placement;
            this.fillPaint = fillColor;

            // Must follow the fillPaint assignment, since resolvePaint reads fillPaint as well as
            // the renderer's theme.
            this.resolvedPaint = resolvePaint(new Bounds(0, 0, placement.getWidth(), placement.getHeight()));
            this.outline = outline;
            this.outlineColor = outlineColor;

            r = new Rectangle2D.Double();
        }


        /**
         * Checks equality.
         */
        public final boolean sameAs(TextShape p) {
            if (null == p)
                return false;

            if (this == p)
                return true;

            // Only font, text and outline colour take part; placement, fill and outline are
            // ignored, so two shapes at different places can be equal.
            return Objects.equals(p.font, font)
                    && Objects.equals(p.text, text)
                    && Objects.equals(p.outlineColor, outlineColor);
        }


        /**
         * Checks equality.
         */
        @Override
        public boolean equals(Object obj) {
            if (null == obj)
                return false;

            if (this == obj)
                return true;

            // An exact class match, so a subclass instance is never equal to a TextShape.
            if (obj.getClass() != TextShape.class)
                return false;

            return sameAs((TextShape) obj);
        }


        /**
         * Returns a hash code representation of this object.
         */
        @Override
        public int hashCode() {
            // Hashes the same three fields that sameAs compares, so equal shapes hash alike; since
            // * binds tighter than ^, this is ((fontHash*397) ^ textHash)*397 ^ colorHash, with 0
            // for each null field.
            return (
                    ((this.font != null ? this.font.hashCode() : 0) * 397)
                            ^ (this.text != null ? this.text.hashCode() : 0)
            ) * 397 ^ (this.outlineColor != null ? this.outlineColor.hashCode() : 0);
        }



        @Override
        public void paint(RenderContext context, Graphics2D g) {
            OrientedRect layout = placement;
            // The caller's transform is restored in finally, so a failure while painting cannot
            // leave g transformed.
            AffineTransform oldTransform = g.getTransform();
            try {

                double width = layout.getWidth();
                double height = layout.getHeight();

                // Moves the origin to the placement and aligns the axes with its orientation
                if (layout.getSin() == -1) {
                    // Shortcut for a sine of -1: with a cosine of 0 the general matrix below is
                    // the identity shifted by (anchorX, anchorY - height), so a plain translation
                    // gives the same result.
                    g.translate(layout.getAnchorX(), layout.getAnchorY() - height);
                } else {
                    double ca = layout.getCos();
                    double sa = layout.getSin();

                    // With HTML on and a positive sine, the axes stay readable: for cos 0 and sin
                    // 1 this matrix is the identity shifted by (anchorX - width, anchorY), where
                    // the general branch would turn the axes 180 degrees.
                    if (isHtmlEnabled() && sa > 0) {
                        AffineTransform rotation = new AffineTransform(sa, -ca, ca, sa,
                                layout.getAnchorX() - (sa) * width,
                                layout.getAnchorY() + (ca) * width);

                        g.transform(rotation);
                    } else {
                        // Maps local (0, 0) to (anchorX + cos*height, anchorY + sin*height), and
                        // the box is then drawn from there in local coordinates, width by height.
                        g.transform(new AffineTransform(-sa, ca, -ca, -sa, layout.getAnchorX() + (ca) * height, layout.getAnchorY() + (sa) * height));
                    }
                }

                paintAll(g, 0, 0, width, height);
            } finally {
                g.setTransform(oldTransform);
            }
        }


        /**
         * Paints the fill and outline of the shape and then draws the text on top.
         *
         * @param g      drawing context
         * @param x      x-coordinate of the top left corner
         * @param y      y-coordinate of the top left corner
         * @param width  width of the shape
         * @param height height of the shape
         */
        public void paintAll(Graphics2D g, double x, double y, double width, double height) {
            // Fill and outline go first so the text lands on top of them.
            paintFillAndOutline(g, x, y, width, height);
            paintText(g, x, y, width, height);
        }


        /**
         * Paints the fill and outline of the shape.
         *
         * @param g      drawing context
         * @param x      x-coordinate of the top left corner
         * @param y      y-coordinate of the top left corner
         * @param width  width of the shape
         * @param height height of the shape
         */
        public void paintFillAndOutline(Graphics2D g, double x, double y, double width, double height) {
            // Colour, paint and stroke are saved here and put back at the end, so the fill and
            // outline settings do not carry over into later painting.
            Color color = g.getColor();
            Paint op = g.getPaint();
            Stroke os = g.getStroke();

            // Paints the fill
            if (resolvedPaint != null) {
                // A null resolved paint skips the fill, leaving only the outline and the text.
                g.setPaint(resolvedPaint);
                r.setFrame(x, y, width, height);
                g.fill(r);
            }

            // Paints the outline
            Colour outline = getOutline();

            if (outline != null) {
                // The Colour object prepares g for the outline before the rectangle is drawn; a
                // null outline draws none.
                outline.apply(g);
                r.setFrame(x, y, width, height);
                g.draw(r);
            }

            // Restores the graphics context
            g.setStroke(os);
            g.setPaint(op);
            g.setColor(color);
        }


        private void paintText(Graphics2D g, double x, double y, double width, double height) {
            Insets insets = theme.getInsets();

            // Insets shrink the text area: a 100 by 30 shape with insets of 5 left and right and 3
            // top and bottom paints the label at (5, 3), 90 by 24.
            width -= (insets.left + insets.right);
            height -= (insets.top + insets.bottom);
            String text = this.text;

            if (text.length() > 0) {
                Color textColor = g.getColor();
                Font font = g.getFont();
                Stroke stroke = g.getStroke();
                RenderingHints.Key fm = RenderingHints.KEY_FRACTIONALMETRICS;
                // The current fractional-metrics hint is saved so it can be put back afterwards;
                // it is null when g has none set.
                Object antiAlias = g.getRenderingHints().get(fm);
                boolean antiAliasEnabled = theme.isFractionalMetrics();
                Paint fg = getOutlineColor();

                // The shape's text colour becomes g's paint; a null colour leaves g's paint as it
                // was.
                if (fg != null) {
                    g.setPaint(fg);
                }

                g.setFont(getFont());

                if (antiAliasEnabled) {
                    g.setRenderingHint(fm, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                }

                // Paints the text label, plain or HTML text

                x += insets.left;
                y += insets.top;

                // Draws this shape's own label through the host panel, truncating position and
                // size to whole pixels; the label paints with the font and colour that
                // refreshLabel gave it.
                SwingUtilities.paintComponent(g, label, hostPanel, (int) x, (int) y, (int) width, (int) height);


                g.setStroke(stroke);
                g.setFont(font);

                if (fg != null) {
                    // setColor also resets the paint, so this undoes the setPaint above.
                    g.setColor(textColor);
                }

                // Restores rendering hint
                if (antiAliasEnabled) {
                    // A hint that was absent has no value to put back, so the hints are replaced
                    // by a copy without that key.
                    if (antiAlias == null) {
                        RenderingHints hints = new RenderingHints((Map) g.getRenderingHints());
                        hints.remove(fm);
                        g.setRenderingHints(hints);
                    } else {
                        g.setRenderingHint(fm, antiAlias);
                    }
                }
            }
        }


        public void refreshLabel() {
            // Configures this shape's label from the renderer's current theme font and colour, not
            // from this shape's font and outlineColor fields, and sizes it to its preferred size.
            configureLabel(label, text);
        }


        public Font getFont() {
            return font;
        }


        public void setFont(Font font) {
            this.font = font;
        }


        public void setText2(String text) {
            this.text = text;
        }

        public void setOutlineColor(Color outlineColor) {
            this.outlineColor = outlineColor;
        }

        public String getText2() {
            return text;
        }

        public OrientedRect getPlacement() {
            return placement;
        }

        public void setPlacement(OrientedRect value) {
            this.placement = value;
        }

        public Colour getOutline() {
            return outline;
        }

        public void setOutline(Colour value) {
            outline = value;
        }

        public Paint getOutlineColor() {
            return outlineColor;
        }

        public Paint getFillPaint() {
            return fillPaint;
        }

        public void setFillPaint(Paint fillColor) {
            fillPaint = fillColor;
            // The resolved paint is recomputed at once from the current placement's width and
            // height.
            this.resolvedPaint = resolvePaint(new Bounds(0, 0, placement.getWidth(), placement.getHeight()));
        }

        private Paint resolvePaint(PointView pp) {
            // A gradient is mapped onto the box (0, 0, width, height), the local coordinates paint
            // draws in, only when the theme asks for it; every other paint is used as it is.
            if (theme.isGradientTransform() && fillPaint instanceof MultipleGradientPaint)
                return ImageFilters.transformGradient((MultipleGradientPaint) fillPaint, pp);
            else
                return fillPaint;
        }

        JLabel getLabel() {
            return label;
        }
    }
}
