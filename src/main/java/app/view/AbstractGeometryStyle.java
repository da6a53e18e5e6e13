/*
 * Turns each Component2 item into a canvas object. It asks a subclass for a Colour and a
 * ViewportLimiter and bundles them, with the enabled flag, into a StyleImpl registered in the
 * group under the item. StyleImpl computes bounds, visibility and painting for the item's path.
 * That path comes from a ShapeFactory2 lookup, or else runs from the head port through each child
 * point location to the tail port. wrapBrush, createGradient and createPattern store the item in
 * currentItem, and resolve, accepts and createNode read that field, so one of those three calls
 * must come first. Painting goes through StyleGroup, which holds one backdrop path and one
 * foreground painter per child point.
 */
package app.view;

import app.binding.Component2;
import app.binding.GraphNode;
import app.binding.ControlFlags;
import app.graph.style.node.ShapeFactory2;
import app.geometry.AffineMatrix;
import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.properties.DefaultValue;
import app.view.input.HitTester2;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class AbstractGeometryStyle implements ViewItemMarker, ViewportListener, Chain {

  /**
   * Copied into each StyleImpl as its active flag when createStyle runs, so a later change only
   * affects styles created afterwards.
   */
  private boolean enabled = true;

  @DefaultValue(
    booleanValue = true,
    type = DefaultValue.AttributeType.BOOLEAN_TYPE
  )
  public final boolean getEnabled() {
    return enabled;
  }

  @DefaultValue(
    booleanValue = true,
    type = DefaultValue.AttributeType.BOOLEAN_TYPE
  )
  public final void setEnabled(boolean value) {
    enabled = value;
  }

  /**
   * Creates the stroke to be used.
   * 
   * @param canvas the canvas object to get the stroke for
   * @param item the graph item to use.
   * @return the stroke to use for the given item
   */
  @Nullable
  protected abstract Colour createBackdrop(@Nonnull Canvas canvas, @Nonnull Component2 item);

  /**
   * Creates the fill to be used for the points of the item.
   * 
   * @param canvas the canvas object to get the fill for
   * @param item the graph item to use.
   * @return the fill to use for the given item
   * @see #createBackdrop(Canvas, Component2)
   */
  @Nullable
  protected abstract ViewportLimiter createFill(@Nonnull Canvas canvas, @Nonnull Component2 item);

  @Override
  public final CanvasObject createStyle(Viewport context, CanvasObjectGroup group, Object item) {
    Canvas canvas = context.getCanvas();
    if (item instanceof Component2) {
      ViewportLimiter fill = createFill(canvas, (Component2) item);
      Colour stroke = createBackdrop(canvas, (Component2) item);
      return group.addObject(item, new StyleImpl(fill, stroke, getEnabled()));
    }
    return null;
  }

  private static final class StyleImpl implements BrushFactory, Geometry2, Brush, Handler {

    private final ViewportLimiter fill;
    @Nullable
    private final Colour stroke;
    /**
     * Passed to StyleGroup as useOuterBounds, where it chooses view or model coordinates for the
     * per-point painters.
     */
    private boolean active;
    /**
     * Shared by all methods below; it is null when the last context given was not a Component2.
     */
    private Component2 currentItem;

    public StyleImpl(ViewportLimiter fill, Colour stroke, boolean active) {
      this.fill = fill;
      this.stroke = stroke;
      this.setActive(active);
    }

    @Nonnull
    @Override
    public final Bounds resolve(Viewport context) {
      Bounds bounds = Bounds.EMPTY;
      if (!hasValidBounds()) {
        return bounds;
      }

      double width = stroke != null ? stroke.getThickness() : 1.0;
      Path pathGeometry = StyleImpl.buildDefaultGeometry(currentItem);
      if (pathGeometry != null) {
        Bounds geometryBounds = pathGeometry.getBounds();
        bounds = geometryBounds.inflate(width / context.getZoom());
      }

      for (GraphNode pathPoint : currentItem.getChildren()) {
        AnchorLocation tag = pathPoint.getLocation();
        bounds = Bounds.unionPoint(bounds, new Point(tag));
      }
      return bounds.inflate(3 / context.getZoom());
    }

    @Override
    public final Brush wrapBrush(Object context) {
      currentItem = context instanceof Component2 ? (Component2) context : null;
      // Items without a head or tail get the shared empty renderer, so createNode is never reached
      // for them through this path.
      return hasValidBounds() ? this : EmptyRenderer.INSTANCE;
    }

    @Override
    public final boolean accepts(Viewport context, CanvasObject canvasObject) {
      // This overload performs no hit filtering and accepts every canvas object.
      return true;
    }

    @Override
    public final Geometry2 createGradient(Object context) {
      currentItem = context instanceof Component2 ? (Component2) context : null;
      return hasValidBounds() ? this : Geometry2.defaultResolver;
    }

    @Override
    public final Handler createPattern(Object context) {
      currentItem = context instanceof Component2 ? (Component2) context : null;
      return hasValidBounds() ? this : Handler.acceptNone;
    }

    @Override
    public final HitTester2 createTexture(Object context) {
      // Ignores the context and leaves currentItem untouched.
      return HitTester2.ALWAYS;
    }

    @Override
    public final Painter createNode(RenderContext context) {
      // A new group is built on every call; updateNode is the path that reuses an existing one.
      StyleGroup renderer = new StyleImpl.StyleGroup(this.isActive());
      return renderer.updateGroup(context, currentItem, stroke, fill);
    }

    @Nullable
    private static Path buildDefaultGeometry(Component2 edge) {
      ShapeFactory2 t = edge.lookup(ShapeFactory2.class);
      if (t != null) {
        return t.getPortModel();
      }
      Path generic = new Path(edge.getChildren().size() + 2);
      generic.moveTo(ControlFlags.getPortLocation(edge.getHead()));
      for (GraphNode node : edge.getChildren()) {
        generic.lineTo(new Point(node.getLocation()));
      }
      generic.lineTo(ControlFlags.getPortLocation(edge.getTail()));
      return generic;
    }

    @Override
    public final Painter updateNode(RenderContext context, Painter painter) {
      // Reuses the painter only when it is a StyleGroup from this class; any other painter is
      // replaced by a fresh one.
      if (painter instanceof StyleImpl.StyleGroup) {
        StyleImpl.StyleGroup renderer = (StyleImpl.StyleGroup) painter;
        return renderer.updateGroup(context, currentItem, stroke, fill);
      } else {
        return this.createNode(context);
      }
    }

    @Override
    public final boolean accepts(Viewport context, Bounds clip) {
      if (!hasValidBounds()) {
        return false;
      }

      Point toPoint = ControlFlags.getPortLocation(currentItem.getHead());
      if (clip.containsPoint(toPoint)) {
        return true;
      }

      Point fromPoint = ControlFlags.getPortLocation(currentItem.getTail());
      if (clip.containsPoint(fromPoint)) {
        return true;
      }

      double minX = Math.min(fromPoint.x, toPoint.x);
      double minY = Math.min(fromPoint.y, toPoint.y);
      double maxX = Math.max(fromPoint.x, toPoint.x);
      double maxY = Math.max(fromPoint.y, toPoint.y);
      for (GraphNode pathPoint : currentItem.getChildren()) {
        minX = Math.min(minX, pathPoint.getLocation().getX());
        maxX = Math.max(maxX, pathPoint.getLocation().getX());
        minY = Math.min(minY, pathPoint.getLocation().getY());
        maxY = Math.max(maxY, pathPoint.getLocation().getY());
      }
      if (stroke != null) {
        double strokeWidth = stroke.getThickness();
        minX -= strokeWidth;
        minY -= strokeWidth;
        maxX += strokeWidth;
        maxY += strokeWidth;
      }
      return clip.intersects(new Bounds(minX, minY, maxX - minX, maxY - minY));
    }

    private boolean hasValidBounds() {
      // Checked first by every method that dereferences currentItem.
      return currentItem != null &&
        currentItem.getHead() != null &&
        currentItem.getTail() != null;
    }

    private boolean isActive() {
      return active;
    }

    private void setActive(boolean value) {
      active = value;
    }

    /**
     * This class is responsible for painting the graphical representation of this style.
     */
    private static final class StyleGroup extends RenderGroup {

      /**
       * Together with lastStroke and lastTransform this caches the inputs of the last path
       * rebuild; lastTransform starts null, so the first update always rebuilds.
       */
      private Path lastGeometry;
      private Colour lastStroke;
      private AffineTransform lastTransform;
      private final boolean useOuterBounds;

      /**
       * Child 0 is the background group holding one ShapeRenderer for the path, and child 1 is the
       * foreground group of point painters; the two getters depend on this order.
       */
      public StyleGroup(boolean useOuterBounds) {
        RenderGroup bg = new RenderGroup();
        bg.getChildren().add(new ShapeRenderer(new Path2D.Double()));
        getChildren().add(bg);
        getChildren().add(new RenderGroup());
        this.useOuterBounds = useOuterBounds;
        lastGeometry = new Path();
      }

      /**
       * Rebuilds the backdrop path only when its inputs change, then syncs one foreground painter
       * per child point of the item.
       */
      public final Painter updateGroup(RenderContext context, Component2 item, Colour stroke, ViewportLimiter fill) {
        RenderGroup backdrop = getBackgroundGroup();
        AffineTransform viewTransform = context.getViewTransform();
        if (viewTransform != null) {
          backdrop.setTransform(viewTransform);
        }
        Path geometry = buildDefaultGeometry(item);

        ShapeRenderer paintResult = (ShapeRenderer) backdrop.getChildren().get(0);
        Path2D.Double generalPath = (Path2D.Double) paintResult.getShape();

        final AffineTransform affineTransform = context.getViewTransform();
        // The transform and geometry are compared with equals, but the stroke is compared by
        // identity, so an equal but different Colour instance still forces a rebuild.
        if (!affineTransform.equals(lastTransform) ||
          (geometry != null && !geometry.equals(lastGeometry)) ||
          (geometry == null && lastGeometry != null) ||
          lastStroke != stroke
          ) {
          if (geometry != null) {
            // The shared Path2D is reset and refilled in place, so the ShapeRenderer object itself
            // is kept across updates.
            generalPath.reset(); generalPath.append(geometry.createTransformed(AffineMatrix.fromAffineTransform(affineTransform)).toPath2D(), false);
            paintResult.setStrokeStyle(stroke);
            backdrop.getChildren().set(0, paintResult);
          } else {
            generalPath.reset();
          }
          lastGeometry = geometry;
          lastStroke = stroke;
          lastTransform = affineTransform;
        }
        context.getScale();

        RenderGroup foregroundGroup = getForegroundGroup();
        // The coordinate system chosen here must match the point conversion chosen for toSize
        // below.
        if (this.useOuterBounds) {
          foregroundGroup.setTransform(context.getViewTransform());
        } else {
          foregroundGroup.setTransform(context.getModelTransform());
        }

        List<Painter> boxes = foregroundGroup.getChildren();
        if (fill == null) {
          boxes.clear();
        } else {
          // Painters are matched to points by position: an existing painter is offered to
          // routeFrom and replaced only if a different one comes back, and a missing one is
          // created with route.
          int i = 0;
          Function<Point, Point> toSize = useOuterBounds ? context::toViewPoint : context::toModelPoint;
          for (GraphNode pathPoint : item.getChildren()) {
            Bounds itemBounds = computeItemBounds(pathPoint, toSize);
            int boxCount = boxes.size();
            if (i < boxCount) {
              Painter oldRenderer = boxes.get(i);
              Painter newRenderer = fill.routeFrom(context, oldRenderer, itemBounds, pathPoint);
              if (oldRenderer != newRenderer) {
                boxes.set(i, newRenderer);
              }
            } else {
              boxes.add(fill.route(context, itemBounds, pathPoint));
            }
            ++i;
          }

          // drop painters left over from points that no longer exist
          int itemCount = i;
          // With 5 painters and 3 points, this loop removes the last two.
          for (int j = boxes.size(); j > itemCount; j = boxes.size()) {
            boxes.remove(boxes.size() - 1);
          }
        }

        return this;
      }

      RenderGroup getForegroundGroup() {
        return (RenderGroup) this.getChildren().get(1);
      }

      RenderGroup getBackgroundGroup() {
        return (RenderGroup) this.getChildren().get(0);
      }

      @Nonnull
      private static Bounds computeItemBounds(@Nonnull GraphNode pathPoint, @Nonnull Function<Point, Point> toSize) {
        // Yields a zero-size box at the point's location, converted into the same space as the
        // foreground transform.
        Point center = toSize.apply(PointUtils.toPoint(pathPoint.getLocation()));
        return new Bounds(center.getX(), center.getY(), 0.0, 0.0);
      }
    }
  }
}
