/*
 * Renders a small circular handle at an anchor location. PaintedShape holds one ShapeState, which
 * serves as factory, bounds provider, brush and handler at once. createStyle adds the anchor to a
 * CanvasObjectGroup with that state as its factory. Each factory lookup copies the given anchor
 * into the shared center and returns the state itself, so the center reflects the most recent
 * lookup. Bounds come from resolve, and updateNode either reuses a group holding one ellipse
 * renderer or builds a new one.
 */
package app.view;

import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.GeoPoint;
import app.geometry.Geometry;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.properties.DefaultValue;
import app.view.input.HitTester2;

import java.awt.Paint;
import java.awt.geom.Ellipse2D;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Renders a small circular handle at the location of an anchor.
 */
public class PaintedShape implements ViewItemMarker
{
  /**
   * One state is shared by every canvas object this instance adds. The setters below write into it
   * directly, so all of those objects change together.
   */
  private final ShapeState state;
  private final AnchorLocation source;

  private static class ShapeState implements BrushFactory, Geometry2, Brush, Handler
  {
    /**
     * Center of the handle in world coordinates. wrapBrush, createGradient and createPattern
     * overwrite it in place.
     */
    private final GeoPoint center;

    @Nullable
    public Paint paint = Defaults.BLACK;

    @Nullable
    public Colour stroke = Colour.preset08();

    public boolean visible = true;

    /**
     * Edge length of the handle in view units. When visible is set, the handle keeps this size on
     * screen; otherwise resolve divides it by the zoom.
     */
    private static final double HANDLE_SIZE = 6f;

    /**
     * Scratch stroke that applyStyle fills and returns, so each call overwrites what the previous
     * call returned.
     */
    private Colour tempStroke;

    public ShapeState()
    {
      tempStroke = new Colour();
      center = new GeoPoint(0.0, 0.0);
    }

    @Override
    @Nonnull
    public final Bounds resolve(Viewport viewport)
    {
      // Maps the center to view coordinates, takes the four corners at plus and minus half the
      // size, maps each back to world coordinates and unions them. For example, size 6 at zoom 2
      // gives a 3 by 3 world box around the center.
      if (visible)
      {
        final Point a = viewport.getCanvas()
                           .toViewCoordinates(PointUtils.toPoint(this.center));

        final double f = HANDLE_SIZE / 2;

        // Bounds enclosing the four corners of the handle
        return Bounds.unionPoint(Bounds.unionPoint(Bounds.unionPoint(Bounds.unionPoint(Bounds.EMPTY,
                                                                                        viewport.getCanvas()
                                                                                          .toWorldCoordinates(Point.subtract(a,
                                                                                                                   new Point(f,
                                                                                                                                    f)))),
                                                   viewport.getCanvas()
                                                     .toWorldCoordinates(Point.add(a,
                                                                         new Point(-f,
                                                                                         f)))),
                                 viewport.getCanvas()
                                   .toWorldCoordinates(Point.add(a,
                                                   new Point(f,
                                                                   -f)))),
                           viewport.getCanvas()
                             .toWorldCoordinates(Point.add(a,
                                             new Point(f,
                                                             f))));

      }
      else
      {
        // Builds the same box directly in world units. At zoom 2, f is 0.5, so a center at (10,
        // 10) gives x and y of 8.5 and a width and height of 3.
        final double f = 1.0 / viewport.getZoom();

        return new Bounds(center.getX() - HANDLE_SIZE / 2 * f,
                                  center.getY() - HANDLE_SIZE / 2 * f,
                                  HANDLE_SIZE * f,
                                  HANDLE_SIZE * f);

      }
    }

    @Override
    public final Painter createNode(RenderContext rc)
    {
      // Builds the structure that updateNode expects: a group holding one ShapeRenderer over an
      // Ellipse2D.Double. updateNode then sets the frame and the styles.
      Ellipse2D.Double shape = new Ellipse2D.Double();
      final ShapeRenderer node = new ShapeRenderer(shape);
      final RenderGroup group = new RenderGroup();
      group.addChild(node);

      return updateNode(rc,
                        group);
    }

    @Override
    public final Painter updateNode(RenderContext context,
                                        Painter node)
    {
      boolean compatMode = Canvas.isCompatMode();

      // A node is reused only if it is a RenderGroup with exactly one child, that child is a
      // ShapeRenderer, and its shape is an Ellipse2D.Double. Anything else, including null, falls
      // through to createNode.
      final RenderGroup group = node instanceof RenderGroup
          && ((RenderGroup) node).getChildren()
                                 .size() == 1 ? (RenderGroup) node : null;

      final Painter p = group != null ? group.getChildren()
                                                 .get(0)
                   : null;

      final ShapeRenderer rvv = p instanceof ShapeRenderer ? (ShapeRenderer) p
          : null;

      final Ellipse2D.Double shape = rvv != null && rvv.getShape() instanceof Ellipse2D.Double
          ? (Ellipse2D.Double) rvv.getShape() : null;

      if (shape != null)
      {
        // The RenderContext is passed as the Viewport, so these bounds are in world coordinates
        // for the current zoom.
        final Bounds bounds = this.resolve(context);

        // In compatibility mode the ellipse is framed in view coordinates under the view
        // transform, with the stroke unscaled. Otherwise the transform is cleared, the ellipse
        // uses the world bounds and the stroke is scaled to the zoom, as in the hidden branch.
        if (this.visible)
        {
          group.setTransform(context.getViewTransform());

          final Point a = context.getCanvas()
                                 .toViewCoordinates(Geometry.center(bounds));

          final double f = HANDLE_SIZE / 2d;

          shape.setFrame(a.getX() - f,
                         a.getY() - f,
                         HANDLE_SIZE,
                         HANDLE_SIZE);

          rvv.setStrokeStyle(this.stroke);

          if (!compatMode)
          {
            group.setTransform(null);

            shape.setFrame(bounds.getX(),
                           bounds.getY(),
                           bounds.getWidth(),
                           bounds.getHeight());

            rvv.setStrokeStyle(applyStyle(context,
                                          stroke));

          }
        }
        else
        {
          group.setTransform(null);

          shape.setFrame(bounds.getX(),
                         bounds.getY(),
                         bounds.getWidth(),
                         bounds.getHeight());

          rvv.setStrokeStyle(applyStyle(context,
                                        stroke));

        }

        rvv.setFillPaint(this.paint);

        return group;
      }

      // This is reached only when node lacked the expected structure. createNode calls back here
      // with a fresh group that matches, so the recursion ends after one step.
      return createNode(context);
    }

    @Override
    public final boolean accepts(Viewport space,
                                     @Nonnull
                                     Bounds bounds)
    {
      // The handle counts as in view when its resolved bounds intersect the given bounds.
      return resolve(space).intersects(bounds);
    }

    @Override
    public final Brush wrapBrush(final Object context)
    {
      // The data must be an AnchorLocation, or the cast throws. The returned brush renders at this
      // anchor until the next lookup moves the center.
      final AnchorLocation l = (AnchorLocation) context;

      PointUtils.setLocation(this.center,
                               l);

      return this;
    }

    @Override
    public final boolean accepts(Viewport viewport,
                                     CanvasObject item)
    {
      return true;
    }

    @Override
    public final Geometry2 createGradient(final Object n)
    {
      final AnchorLocation l = (AnchorLocation) n;
      PointUtils.setLocation(this.center,
                               l);
      return this;
    }

    @Override
    public final Handler createPattern(final Object node)
    {
      final AnchorLocation l = (AnchorLocation) node;
      PointUtils.setLocation(this.center,
                               l);
      return this;
    }

    @Override
    public final HitTester2 createTexture(final Object node)
    {
      // Hit testing ignores the handle's bounds and returns the shared ALWAYS tester.
      return HitTester2.ALWAYS;
    }

    // Copies the stroke with its thickness scaled to the zoom level
    private Colour applyStyle(RenderContext rc,
                                      Colour strokeStyle)
    {
      // A null stroke stays null, so no stroke is drawn.
      if (strokeStyle == null)
        return null;

      tempStroke.setDashStyle(strokeStyle.getDashStyle());
      tempStroke.setCap(strokeStyle.getCap());
      tempStroke.setJoin(strokeStyle.getJoin());
      tempStroke.setMiterLimit(strokeStyle.getMiterLimit());
      tempStroke.setPaint(strokeStyle.getPaint());
      // Dividing by the zoom keeps the on-screen width when the handle is drawn in world
      // coordinates: thickness 2 at zoom 4 becomes 0.5.
      tempStroke.setThickness(strokeStyle.getThickness()
                                       * 1.0 / rc.getZoom());
      return tempStroke;
    }
  }

  public PaintedShape(@Nonnull
  final AnchorLocation node)
  {
    // Each instance owns a fresh state, so styling one handle does not affect another.
    this.state = new ShapeState();
    this.source = node;
  }

  /**
   * Returns the stroke of the handle
   *
   * @return
   */
  @Nullable
  public final Colour getStroke()
  {
    return this.state.stroke;
  }

  public final void setStroke(@Nullable
  Colour strokeStyle)
  {
    this.state.stroke = strokeStyle;
  }

  /**
   * Returns the fill paint of the handle
   *
   * @return
   */
  @Nullable
  public final Paint getPaint()
  {
    return this.state.paint;
  }

  public final void setPaint(@Nullable
  Paint paint)
  {
    this.state.paint = paint;
  }

  @DefaultValue(booleanValue = true,
                                      type = DefaultValue.AttributeType.BOOLEAN_TYPE)
  public final boolean isVisible()
  {
    return this.state.visible;
  }

  @DefaultValue(booleanValue = true,
                                      type = DefaultValue.AttributeType.BOOLEAN_TYPE)
  public final void setVisible(final boolean value)
  {
    this.state.visible = value;
  }

  /**
   * Returns the location at which the handle is rendered.
   *
   * @return
   */
  @Nullable
  protected AnchorLocation resolveSource(@Nullable
  Object context)
  {
    // Ignores the context and returns the anchor given to the constructor. An override that
    // returns null makes createStyle add nothing.
    return this.source;
  }

  /**
   * Creates a canvas object that renders the handle at the resolved location,
   * or null if there is none.
   */
  @Override
  public final CanvasObject createStyle(Viewport viewport,
                                                 CanvasObjectGroup scene,
                                                 Object context)
  {
    final AnchorLocation l = this.resolveSource(context);

    // The anchor becomes the object's data, which the state's lookups cast back to AnchorLocation.
    if (l != null)
      return scene.addObject(l,
                               state);

    return null;
  }
}
