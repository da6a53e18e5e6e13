/*
 * Paints a node as an image scaled to fit its layout rectangle without distortion, and answers
 * visibility, hit tests, outline and edge clipping from the source's clip path, the fitted image
 * box or the whole layout rectangle. Each factory stores the style source and node in shared
 * fields and returns this same instance, so the latest binding serves every role. computeBounds is
 * the common step from which the painter, the outline and most tests take the fitted box. Whether
 * that box matters follows isFitToImage, which asks the source whether it is loaded.
 */
package app.graph.style.node;

import app.view.input.PopupFilter;
import app.view.input.HitTester2;
import app.view.input.ToolContext;
import app.view.RenderContext;
import app.view.EmptyRenderer;
import app.view.Brush;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Viewport;
import app.binding.Lookup;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.util.Attributes;

import java.awt.Image;

import javax.annotation.Nonnull;

public class ImageShape implements RenderState, Clipper, Geometry2, Handler, PopupFilter, HitTester2, Lookup, Brush {
    /**
     * Style supplying the image, its loaded flag and the optional clip path; null until a factory
     * binds it.
     */
    private ImageSource source;
    private app.binding.Node2 canvas;

    protected final ImageSource getSource() {return source;}

    protected final void setSource(ImageSource value) {this.source = value;}

    protected final app.binding.Node2 getCanvas() {return canvas;}

    protected final void setCanvas(app.binding.Node2 p) {this.canvas = p;}

    /**
     * Empty hook run after binding by the brush, geometry, hit tester, popup and clipper factories
     * and by lookup, but not by createHandler or createLookup.
     */
    protected void onAttached() {}

    @Override
    @Attributes(nullable = false, required = true)
    public Brush createBrush(app.binding.Node2 node, NodeStyle renderNode) {
        ImageSource imageSource = renderNode instanceof ImageSource ? (ImageSource) renderNode : null;
        if (imageSource != null) {
            setSource(imageSource);
            setCanvas(node);
            onAttached();
            return this;
        }
        return EmptyRenderer.INSTANCE;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Geometry2 createGeometry(app.binding.Node2 node, NodeStyle renderNode) {
        ImageSource imageSource = renderNode instanceof ImageSource ? (ImageSource) renderNode : null;
        if (imageSource != null) {
            setSource(imageSource);
            setCanvas(node);
            onAttached();
            return this;
        }
        return Geometry2.emptyResolver;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public HitTester2 createHitTester(app.binding.Node2 node, NodeStyle renderNode) {
        ImageSource imageSource = renderNode instanceof ImageSource ? (ImageSource) renderNode : null;
        if (imageSource != null) {
            setSource(imageSource);
            setCanvas(node);
            onAttached();
            return this;
        }
        return HitTester2.ALWAYS;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public PopupFilter createPopupFilter(app.binding.Node2 node, NodeStyle renderNode) {
        ImageSource imageSource = renderNode instanceof ImageSource ? (ImageSource) renderNode : null;
        if (imageSource != null) {
            setSource(imageSource);
            setCanvas(node);
            onAttached();
            return this;
        }
        return PopupFilter.NEVER;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Handler createHandler(app.binding.Node2 node, NodeStyle renderNode) {
        ImageSource imageSource = renderNode instanceof ImageSource ? (ImageSource) renderNode : null;
        if (imageSource != null) {
            setSource(imageSource);
            setCanvas(node);
            return this;
        }
        return Handler.acceptNone;
    }

    @Override
    @Attributes(nullable = false, required = true)
    public Lookup createLookup(app.binding.Node2 node, NodeStyle renderNode) {
        ImageSource imageSource = renderNode instanceof ImageSource ? (ImageSource) renderNode : null;
        if (imageSource != null) {
            setSource(imageSource);
            setCanvas(node);
            return this;
        }
        return Lookup.EMPTY;
    }

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        if (type.isInstance(this)) {
            onAttached();
            return (TLookup) this;
        }
        return null;
    }


    /**
     * Visibility uses the whole layout rectangle, not the fitted image, so the answer does not
     * depend on whether the image has loaded.
     */
    @Override
    @Attributes(nullable = false, required = true)
    public boolean accepts(Viewport viewport, Bounds area) {
        return area.intersects(new app.geometry.Bounds(getViewport()));
    }


    @Override
    @Attributes(nullable = false, required = true)
    public Bounds resolve(Viewport viewport) {
        return computeBounds(getImage());
    }

    @Override
    public Clipper createClipper(app.binding.Node2 node, NodeStyle renderNode) {
        ImageSource imageSource = renderNode instanceof ImageSource ? (ImageSource) renderNode : null;
        if (imageSource != null) {
            setSource(imageSource);
            setCanvas(node);
            onAttached();
            return this;
        }
        return EmptyClipper.INSTANCE;
    }

    /**
     * Three cases: start outside the fitted box returns a copy of start; start and end both inside
     * returns null, as no border is crossed; otherwise the box clips the segment.
     */
    private app.geometry.Point clipSegment(app.geometry.Point start, app.geometry.Point end) {
        app.geometry.Bounds clip = computeBounds(getImage());
        if (!Geometry.containsPoint(clip, start)) {
            return start.clone();
        } else if (Geometry.containsPoint(clip, end)) {
            return null;
        } else {
            return clip.clipSegment(start, end);
        }
    }


    /**
     * Requires the canvas to be bound; every layout-based computation goes through here.
     */
    public final app.geometry.PointView getViewport() {
        return canvas.getPointView();
    }

    protected Image getImage() {
        return source.getImage();
    }

    /**
     * Draws the image at the size of the fitted box, with its top-left corner as the source
     * rectangle.
     */
    @Override
    public app.view.Painter createNode(RenderContext cell) {
        java.awt.Image image = getImage();
        ImagePainter table = new ImagePainter(image);
        app.geometry.Bounds bounds = computeBounds(image);
        table.setTargetSize(Geometry.sizeOf(bounds));
        table.setSourceRect(Geometry.topLeft(bounds));
        return table;
    }

    /**
     * Reuses an ImagePainter by swapping in the current image and its fitted box; any other
     * painter is replaced with a new one.
     */
    @Override
    public app.view.Painter updateNode(RenderContext cell, app.view.Painter painter) {
        ImagePainter table = painter instanceof ImagePainter ? (ImagePainter) painter : null;
        if (table != null) {
            java.awt.Image image = getImage();
            table.setImage(image);
            app.geometry.Bounds bounds = computeBounds(image);
            table.setTargetSize(Geometry.sizeOf(bounds));
            table.setSourceRect(Geometry.topLeft(bounds));
            return table;
        }
        return createNode(cell);
    }

    @Override
    public boolean accepts(ToolContext context, app.geometry.Point point) {
        // The layout rectangle inflated by the scale is the outer limit; nothing beyond it hits.
        if (!Geometry.toRect(getViewport()).inflate(context.getScale()).containsPoint(point)) {
            return false;
        }
        app.geometry.Bounds bounds = computeBounds(getImage());
        // A clip path fitted to the image box decides alone when present. Without one, a loaded
        // image limits hits to its inflated box and an unloaded one accepts the whole layout.
        app.geometry.Path path = Helper.fitToBounds(source.getClipPath(), bounds);
        if (path != null) {
            return path.containsPointWithin(point, context.getScale()) || path.isNear(point, context.getScale());
        }
        if (isFitToImage()) {
            return bounds.inflate(context.getScale()).containsPoint(point);
        }
        return true;
    }

    @Override
    public boolean accepts(ToolContext context, app.geometry.Bounds area) {
        // Anything missing the layout rectangle fails first.
        if (!area.intersects(new app.geometry.Bounds(getViewport()))) {
            return false;
        }
        app.geometry.Path path = source.getClipPath();
        // Without a clip path, a loaded image accepts when the area holds both getPoint and
        // getNegated of the layout, else by overlap with the fitted box; an unloaded image
        // accepts.
        if (path == null) {
            if (isFitToImage()) {
                app.geometry.PointView point = getViewport();
                if (area.containsPoint(point.getPoint()) && area.containsPoint(point.getNegated())) {
                    return true;
                }
                return area.intersects(computeBounds(getImage()));
            }
            return true;
        }
        // With a clip path, an area enclosing both corners of the fitted box accepts outright;
        // otherwise the closed fitted path is tested, with the plain fitted path as fallback.
        app.geometry.Bounds imageBounds = computeBounds(getImage());
        if (Geometry.containsPoint(area, Geometry.topLeft(imageBounds)) && Geometry.containsPoint(area, Geometry.bottomRight(imageBounds))) {
            return true;
        }
        app.geometry.Path clipped = Helper.fitClosedToBounds(path, imageBounds);
        if (clipped != null) {
            return clipped.intersectsPath(area, context.getScale());
        }
        return Helper.fitToBounds(path, imageBounds).intersectsPath(area, context.getScale());
    }

    /**
     * Without a clip path this falls back to clipSegment. With one, the fitted path gives a ray
     * parameter t at tolerance 1 and the point is interpolated from start toward end: start (0,
     * 0), end (10, 0), t = 0.4 gives (4, 0). An infinite t means no crossing and returns null.
     */
    @Override
    public app.geometry.Point intersectSegment(app.geometry.Point start, app.geometry.Point end) {
        app.geometry.Path path = source.getClipPath();
        if (path == null) {
            return clipSegment(start, end);
        }
        app.geometry.Path pathInBounds = Helper.fitToBounds(path, computeBounds(getImage()));
        if (pathInBounds != null) {
            double t = pathInBounds.findRayIntersection(start, end, 1.0d);
            if (t < Double.POSITIVE_INFINITY) {
                double x = start.x + (end.x - start.x) * t;
                double y = start.y + (end.y - start.y) * t;
                return new app.geometry.Point(x, y);
            }
            return null;
        }
        return clipSegment(start, end);
    }

    /**
     * Same cascade as the point hit test but without scale inflation: layout rectangle, then the
     * closed fitted clip path at tolerance 1, then the fitted box for loaded images, else true.
     */
    @Override
    public boolean containsPoint(app.geometry.Point point) {
        if (!Geometry.containsPoint(Geometry.toRect(getViewport()), point)) {
            return false;
        }
        app.geometry.Path path = source.getClipPath();
        if (path != null) {
            app.geometry.Bounds bounds = computeBounds(getImage());
            app.geometry.Path inner = Helper.fitClosedToBounds(path, bounds);
            if (inner != null) {
                return inner.containsPointWithin(point, 1.0);
            }
            if (isFitToImage()) {
                return bounds.containsPoint(point);
            }
            return true;
        }
        if (isFitToImage()) {
            return computeBounds(getImage()).containsPoint(point);
        }
        return true;
    }

    /**
     * Prefers the clip path fitted to the image box; otherwise a rectangle path around that box.
     */
    @Override
    public app.geometry.Path createOutline() {
        app.geometry.Bounds bounds = computeBounds(getImage());
        app.geometry.Path path = Helper.fitToBounds(source.getClipPath(), bounds);
        if (path != null) {
            return path;
        }
        app.geometry.Path rect = new app.geometry.Path(4);
        rect.appendRectangle(bounds, false);
        return rect;
    }


    protected boolean isFitToImage() {
        return source.isLoaded();
    }

    /**
     * Scales the image by the smaller of the width and height ratios so it fits inside the layout
     * with its aspect ratio kept, and centres it with Bounds.fromCenter on area.getFloored().
     * Example: layout 200 x 100, image 50 x 50 gives scale min(4, 2) = 2 and a 100 x 100 box. An
     * unloaded source, or an image reporting a non-positive size such as the -1 AWT returns while
     * dimensions are unknown, yields the layout rectangle itself.
     */
    protected Bounds computeBounds(@Nonnull Image image) {
        app.geometry.Bounds area = Geometry.toRect(getViewport());
        app.geometry.SizeD imageSize = isFitToImage() ? new app.geometry.SizeD(image.getWidth(null), image.getHeight(null)) : app.geometry.SizeD.ZERO;
        if (imageSize.width > 0.0 && imageSize.height > 0.0) {
            app.geometry.SizeD available = area.getSize();
            double scale = Math.min(available.width / imageSize.width, available.height / imageSize.height);
            app.geometry.SizeD fitted = new app.geometry.SizeD(imageSize.width * scale, imageSize.height * scale);
            return app.geometry.Bounds.fromCenter(area.getFloored(), fitted);
        }
        return area;
    }
}
