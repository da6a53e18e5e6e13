/*
 * Draws a node as a rounded rectangle with a glossy highlight and an optional shadow. It also
 * answers outline, hit-test, marquee, visibility and lookup queries for that same shape. Each
 * create* factory that receives a ShadowStyle rebinds this one object to the given node and style,
 * drops the cached outline and returns itself; any other style gets a fixed fallback. Later
 * queries read the bound node's bounds and the style's fill, stroke, radius and enabled flag, so
 * they reflect the most recent binding. The nested renderer builds its shapes at the origin and
 * shifts them by the node position when painting.
 */
package app.graph.style.node;

import app.binding.Lookup;
import app.binding.Node2;
import app.geometry.AffineMatrix;
import app.geometry.Bounds;
import app.geometry.Geometry;

import app.geometry.Insets;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.geometry.SizeD;
import app.util.Obfuscation;
import app.view.Brush;
import app.view.Colour;
import app.view.EmptyRenderer;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.RenderGroup;
import app.view.ShapeRenderer;
import app.view.Viewport;
import app.view.input.HitTester2;
import app.view.input.ItemPositionProvider;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/// 带遮罩的节点样式
@Deprecated
public class GlassNodeStyle implements RenderState, Clipper, Geometry2, Handler, PopupFilter,
        HitTester2, Lookup, Brush {

    /**
     * Holds the ShadowStyle from the last successful create* call. It is null before any such
     * call, and every appearance getter below dereferences it.
     */
    @Nonnull
    protected final ShadowStyle getStyle() {
        return style;
    }
    /// 遮罩样式
    private ShadowStyle style;

    protected final void setStyle(@Nonnull ShadowStyle value) {
        style = value;
    }

    /**
     * The bound node; getCanvasBounds reads its point view, so layout and paint queries need a
     * prior create* call with a ShadowStyle.
     */
    @Nonnull
    protected final Node2 getContext() {
        return context;
    }
    /// 节点
    private Node2 context;

    protected final void setContext(@Nonnull Node2 value) {
        context = value;
    }

    @Override
    @Obfuscation(strip = false, exclude = true)
    public Brush createBrush(Node2 node, NodeStyle style) {
        // The instanceof test yields null for any non-ShadowStyle, including a null style, so the
        // else branch covers null as well.
        final ShadowStyle ss = style instanceof ShadowStyle ? (ShadowStyle) style : null;
        if (ss != null) {
            setStyle(ss);
            setContext(node);
            // The cached outline must be dropped here, or createOutline would keep returning the
            // path built for the previously bound node.
            invalidateShape();
            return this;
        } else {
            return EmptyRenderer.INSTANCE;
        }
    }

    @Obfuscation(strip = false, exclude = true)
    @Override
    public Geometry2 createGeometry(Node2 node, NodeStyle style) {
        final ShadowStyle ss = style instanceof ShadowStyle ? (ShadowStyle) style : null;
        if (ss != null) {
            setStyle(ss);
            setContext(node);
            invalidateShape();
            return this;
        } else {
            return Geometry2.emptyResolver;
        }
    }

    @Obfuscation(strip = false, exclude = true)
    @Override
    public HitTester2 createHitTester(Node2 node, NodeStyle style) {
        final ShadowStyle ss = style instanceof ShadowStyle ? (ShadowStyle) style : null;
        if (ss != null) {
            setStyle(ss);
            setContext(node);
            invalidateShape();
            return this;
        } else {
            return HitTester2.ALWAYS;
        }
    }

    @Obfuscation(strip = false, exclude = true)
    @Override
    public PopupFilter createPopupFilter(Node2 node, NodeStyle style) {
        final ShadowStyle ss = style instanceof ShadowStyle ? (ShadowStyle) style : null;
        if (ss != null) {
            setStyle(ss);
            setContext(node);
            invalidateShape();
            return this;
        } else {
            return PopupFilter.NEVER;
        }
    }

    @Obfuscation(strip = false, exclude = true)
    @Override
    public Handler createHandler(Node2 node, NodeStyle style) {
        final ShadowStyle ss = style instanceof ShadowStyle ? (ShadowStyle) style : null;
        if (ss != null) {
            // Like the renderer and geometry attach paths, this one drops the cached shape, so a
            // shape cached for an earlier node is not returned after rebinding.
            setStyle(ss);
            setContext(node);
            invalidateShape();
            return this;
        } else {
            return Handler.acceptNone;
        }
    }

    @Obfuscation(strip = false, exclude = true)
    @Override
    public Lookup createLookup(Node2 node, NodeStyle style) {
        final ShadowStyle ss = style instanceof ShadowStyle ? (ShadowStyle) style : null;
        if (ss != null) {
            setStyle(ss);
            setContext(node);
            invalidateShape();
            return this;
        } else {
            return Lookup.EMPTY;
        }
    }

    @Override
    public Clipper createClipper(Node2 node, NodeStyle style) {
        final ShadowStyle ss = style instanceof ShadowStyle ? (ShadowStyle) style : null;
        if (ss != null) {
            setStyle(ss);
            setContext(node);
            invalidateShape();
            return this;
        } else {
            return EmptyClipper.INSTANCE;
        }
    }

    @Obfuscation(strip = false, exclude = true)
    @Override
    public boolean accepts(ToolContext context, @Nonnull Bounds bounds) {
        // The marquee rule is full containment: the node is accepted only when the selection box
        // contains all of its bounds, so partial overlap is rejected.
        return bounds.contains(new Bounds(this.getCanvasBounds()));
    }


    /// 遮罩
    private static class GlassRenderer extends RenderGroup {
        /**
         * These fields keep the last build parameters, so updateGlass can tell a pure move from a
         * change that needs new shapes.
         */
        private Paint fillPaint;
        private Colour fill;
        private SizeD size;
        private double radius;
        private boolean hasShadow;
        private Point offset;
        /// 阴影
        private ShadowPainter shadowRenderer;
        /// 阴影
        private final ArrowSettings shadowCache;

        public GlassRenderer(
                final Paint fillPaint,
                final Colour fill,
                final PointView size,
                final double radius,
                final boolean hasShadow) {
            // The shadow group is created once per renderer and reused across rebuilds; drawShadow
            // refills its children.
            this.shadowCache = new ArrowSettings();
            this.fillPaint = fillPaint;
            this.fill = fill;
            // Only width and height are kept here; the position goes to offset, so moving the node
            // alone does not force a rebuild.
            this.size = new SizeD(size.getWidth(), size.getHeight());
            this.radius = radius;
            this.hasShadow = hasShadow;
            this.offset = new Point(size.getX(), size.getY());
            // The shapes are built at the origin; paint applies the offset.
            this.buildGlass(size, fillPaint, fill, radius, hasShadow);
        }

        public void updateGlass(final Paint fillPaint,
                                final Colour fill,
                                final PointView size,
                                final double radius,
                                final boolean hasShadow) {
            // This is the fast path. If only the position changed, the child shapes are kept and
            // only the paint offset moves; for example, moving a 100×40 node from (0,0) to (50,20)
            // just sets offset to (50,20). Paints are compared with equals, so an equal but
            // distinct Paint also skips the rebuild.
            if (this.radius == radius
                    && this.hasShadow == hasShadow
                    && Objects.equals(this.fillPaint, fillPaint)
                    && Objects.equals(this.fill, fill)
                    && this.size.getWidth() == size.getWidth()
                    && this.size.getHeight() == size.getHeight()) {
                this.offset = new Point(size.getX(), size.getY());
                return;
            }
            this.fill = fill;
            this.fillPaint = fillPaint;
            this.radius = radius;
            this.hasShadow = hasShadow;
            this.size = new SizeD(size.getWidth(), size.getHeight());
            // Children must be cleared before rebuilding, or the old shadow, body and highlight
            // would remain beneath the new ones.
            this.getChildren().clear();
            this.buildGlass(size, fillPaint, fill, radius, hasShadow);
            this.offset = new Point(size.getX(), size.getY());
        }

        private void buildGlass(final PointView size,
                                final Paint fillPaint,
                                final Colour fill,
                                final double radius,
                                final boolean hasShadow) {
            // Everything is laid out in local coordinates from (0,0); paint adds the node
            // position.
            final double x = 0;
            final double y = 0;
            final double w = size.getWidth();
            final double h = size.getHeight();
            final double rr = radius;
            final String[] marker = StringTable.getStrings();
            if (hasShadow) {
                // The shadow group is added as the first child, ahead of the body and the
                // highlight.
                this.drawShadow(this.shadowCache, x, y, w, h, rr);
                this.addChild(this.shadowCache);
                if (marker != null) {
                    this.shadowCache.getChildren().clear();
                }
            } else {
                this.shadowCache.getChildren().clear();
            }
            final Bounds r = new Bounds(x, y, w, h);
            final double rrr = rr * 2;
            // The highlight box is 65% of the width and 80% of the height, but at least the corner
            // diameter and never larger than the node. For w=100, h=40, radius=10: rrr=20, ww=65,
            // wh=32, wi=min(10, 32.5, 16)=10 and wii=min(7.5, 26, 12.8)=7.5.
            double ww = Math.min(w, Math.max(w * 0.65D, rrr));
            double wh = Math.min(h, Math
                    .max(h * 0.8D, rrr));
            double wi = Math.min(rr, Math
                    .min(ww * 0.5D, wh * 0.5D));
            double wii = Math.min(wi * 0.75D, Math
                    .min(ww * 0.4D, wh * 0.4D));
            // 高光区域的轮廓
            final Path p = new Path(12);
            // The path starts on the left edge, rounds the top-left corner, runs along the top and
            // rounds the top-right corner. It then sweeps through the centre down to the
            // bottom-left, giving a highlight over the upper-left part of the body.
            p.moveTo(x + wi - wii, y + wi);
            p.quadTo(x + wi - wii, y + wi - wii, x + wi, y + wi - wii);
            p.lineTo(x + ww - wi, y + wi - wii);
            p.quadTo(x + ww - wi + wii, y + wi - wii, x + ww - wi + wii, y + wi);
            p.quadTo(x + ww - wi + wii, y + wi + wii, x + ww * 0.5D + wii, y + wh * 0.5D + wii);
            p.quadTo(x + wi + wii, y + wh - wi + wii, x + wi, y + wh - wi + wii);
            p.quadTo(x + wi - wii, y + wh - wi + wii, x + wi - wii, y + wh - wi);
            p.lineTo(x + wi - wii, y + wi);
            // mh and mv are the squared shares of the inner highlight width and height, so they
            // sum to 1. With the numbers above, mx=50 and my=17, so mh≈0.896 and mv≈0.104. mz is
            // atan(mh/mv) in degrees, about 83.4°, and it is turned back into radians below.
            final double mx = ww - wii - wii;
            final double my = wh - wii - wii;
            final double ml = mx * mx + my * my;
            final double mh = mx * mx / ml;
            final double mv = my * my / ml;
            final double mz = Math.atan(mh / mv) * 360 / (2 * Math.PI);
            // The white fades from alpha 200 at the start to alpha 20 at 80% of the gradient. With
            // the default no-cycle mode, points past the end keep the last colour.
            final float[] dist = new float[] {0.0F, 0.8F};
            final Color[] colors =
                    new Color[] {new Color(255, 255, 255, 200), new Color(255, 255, 255, 20)};
            final double mmz = Math.toRadians(mz);
            final double mmc = Math.cos(mmz);
            final double mms = Math.sin(mmz);
            // The gradient runs from the origin to about (6.9, 29.7) for the example: cos and sin
            // of 83.4° add only about 0.1 and 1.0 to mv*ww≈6.8 and mh*wh≈28.7.
            final LinearGradientPaint lgp =
                    new LinearGradientPaint(0, 0, (float) (mmc + mv * ww), (float) (mms + mh * wh),
                            dist, colors);
            final Path2D p2D = p.toPath2D((AffineMatrix) null);
            final ShapeRenderer sr = new ShapeRenderer(p2D);
            sr.setFillPaint(lgp);
            // RoundRectangle2D takes arc width and height, so passing the diameter 2×radius makes
            // the visible corner radius equal the style's radius.
            final RoundRectangle2D.Double g =
                    new RoundRectangle2D.Double(0D, 0D, r.getWidth(), r
                            .getHeight(), rrr, rrr);
            final ShapeRenderer br = new ShapeRenderer(g);
            br.setFillPaint(fillPaint);
            br.setStrokeStyle(fill);
            // The body is added before the highlight, so the highlight is painted on top of it.
            this.getChildren().add(br);
            this.getChildren().add(sr);
        }

        ///#region 阴影

        private void drawShadow(final ArrowSettings group, final double x, final double y, final double w,
                final double h, final double rr) {
            final String[] marker = StringTable.getStrings();
            // A shadow painter is fetched from the shared helper only when none exists yet or its
            // radius no longer matches. Otherwise the existing painter only updates the group for
            // the new size.
            if (shadowRenderer == null || !shadowRenderer.matchesSize(rr)) {
                shadowRenderer = clipper.getIcon(rr);
                group.getChildren().clear();
                shadowRenderer.paintShadow(group, x, y, w, h);
                if (marker == null) {
                    return;
                }
            }
            shadowRenderer.updateShadow(group, x, y, w, h);
        }

        ///#endregion

        @Override
        public void paint(RenderContext context, Graphics2D ga) {
            // The transform is restored in finally, so the node offset cannot leak into painting
            // of later items, even if a child throws.
            final AffineTransform old = ga.getTransform();
            try {
                ga.translate(this.offset.getX(), this.offset.getY());
                super.paint(context, ga);
            } finally {
                ga.setTransform(old);
            }
        }
    }

    @Override
    public Painter createNode(RenderContext context) {
        // This needs a prior ShadowStyle binding. The style's enabled flag is passed as the shadow
        // switch.
        return new GlassRenderer(getFill(), getStroke(), getCanvasBounds(),
                getCornerRadius(), isClipping());
    }

    @Override
    public Painter updateNode(RenderContext context, Painter painter) {
        // A GlassRenderer is updated in place; any other painter, or null, is replaced by a fresh
        // one.
        final GlassRenderer gr = painter instanceof GlassRenderer ? (GlassRenderer) painter : null;
        if (gr != null) {
            gr.updateGlass(getFill(), getStroke(), getCanvasBounds(),
                    getCornerRadius(), isClipping());
            return gr;
        } else {
            return this.createNode(context);
        }
    }

    @Override
    @Nullable
    public Point intersectSegment(@Nonnull Point source, @Nonnull Point target) {
        return app.geometry.Geometry2.roundedRectHit(source, target, getCanvasBounds(),
                getCornerRadius());
    }

    @Override
    public boolean containsPoint(@Nonnull Point location) {
        return app.geometry.Geometry2.pointNearRect(location, getCanvasBounds(), getCornerRadius());
    }

    @Override
    public boolean accepts(ToolContext context, @Nonnull Point location) {
        // Unlike containsPoint, this test also passes the context's scale to the helper.
        return app.geometry.Geometry2.pointNearRectTolerance(location, getCanvasBounds(), getCornerRadius(), context.getScale());
    }

    /// 共享的阴影与裁剪辅助对象
    private static IconCache clipper = new IconCache();
    /// 缓存的外观
    private Path cachedShape;

    @Override
    public Path createOutline() {
        // The outline is built once per binding and reused until invalidateShape clears it. Each
        // create* call with a ShadowStyle and each self lookup clear it.
        if (this.cachedShape != null) {
            return this.cachedShape;
        } else {
            final PointView b = getCanvasBounds();
            return this.cachedShape = Path.createRoundRect(b.getX(), b.getY(), b.getWidth(), b
                    .getHeight(), getCornerRadius());
        }
    }


    /// 缓存的外观
    protected void invalidateShape() {
        this.cachedShape = null;
    }

    ///#region 圆角
    protected boolean isClipping() {
        // One flag drives both the shadow in the renderer and the padded bounds in the visibility
        // tests below.
        return style.isEnabled();
    }

    @Nullable
    protected Paint getFill() {
        return style.getFillPaint();
    }

    @Nullable
    protected Colour getStroke() {
        // The stroke colour is taken from the style's getClipPath value.
        return style.getClipPath();
    }

    protected double getCornerRadius() {
        // The corner radius is read from the style's shadow distance.
        return style.getShadowDistance();
    }

    ///#endregion

    ///#region 裁剪

    @Override
    public boolean accepts(Viewport viewport, @Nonnull Bounds area) {
        // With the flag on, the node bounds are padded by the shared helper first. A node just
        // outside the viewport still counts as visible when its padded area reaches in.
        if (this.isClipping()) {
            return area.intersects(clipper.padBounds(Geometry.toRect(this.getCanvasBounds())));
        } else {
            return area.intersects(new Bounds(this.getCanvasBounds()));
        }
    }

    @Nonnull
    @Override
    public Bounds resolve(Viewport viewport) {
        if (this.isClipping()) {
            return clipper.padBounds(Geometry.toRect(this.getCanvasBounds()));
        } else {
            return new Bounds(this.getCanvasBounds());
        }
    }

    @Nonnull
    public final PointView getCanvasBounds() {
        // This reads the bound node on every call and is not cached; the outline cache is the only
        // value that can go stale.
        return this.context.getPointView();
    }

    ///#endregion

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        //noinspection unchecked
        if (type == ItemPositionProvider.class) {
            // Each request builds a new adapter that captures the current style, so it keeps that
            // style even after this object is rebound.
            return (TLookup) new GlassNodeStyle.LookupAdapter(style);
        } else if (type.isInstance(this)) {
            // Returning this for any type it implements also clears the cached outline.
            this.invalidateShape();
            return (TLookup) this;
        } else {
            // Types this object neither provides nor implements give null.
            return null;
        }
    }

    private static class LookupAdapter implements ItemPositionProvider {

        LookupAdapter(final ShadowStyle style) {
            this.style = style;
        }

        private final ShadowStyle style;

        @Override
        @Nonnull
        public final Insets provide(Node2 context) {
            // Margins come straight from the captured style; the node argument is ignored.
            return style.getMargins();
        }
    }
}
