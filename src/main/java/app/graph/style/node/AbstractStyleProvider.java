/*
 * Routes all per-item view requests of a style provider through one shared binder object. Each
 * create or resolve call on the binder stores the item and the owning provider in the binder's
 * fields and returns the binder itself. The geometry, hit-test, painting, handler, popup and
 * lookup calls that follow are then forwarded to the owner's protected methods with that stored
 * item. Because this state is shared, a view obtained earlier answers for whichever item was
 * passed most recently. Subclasses supply painting and bounds, and the hit tests derive from the
 * bounds by default.
 */
package app.graph.style.node;

import app.binding.Endpoint2;
import app.binding.Lookup;
import app.geometry.Bounds;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointView;
import app.view.Brush;
import app.view.Geometry2;
import app.view.Handler;
import app.view.Painter;
import app.view.RenderContext;
import app.view.Viewport;
import app.view.input.HitTester2;
import app.view.input.InputFilter;
import app.view.input.PopupFilter;
import app.view.input.ToolContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for style providers. A single binder object hands out the per-item views and forwards
 * their calls to the abstract and overridable methods of this class.
 */
public abstract class AbstractStyleProvider implements ShapeHolder, Cloneable {

  /**
   * Created once per instance in the constructor and handed out by getShape and lookupInstance; it
   * holds no item until one of its create or resolve methods has been called.
   */
  private final StyleProviderBinder binder;

  protected AbstractStyleProvider() {
    this.binder = new StyleProviderBinder();
  }

  @Override
  public final Tool getShape() {
    return this.binder;
  }

  @Nullable
  protected abstract Painter resolveStyle(@Nonnull RenderContext context, @Nonnull Endpoint2 item);

  @Nullable
  protected Painter resolveStyleFrom(@Nonnull RenderContext oldStyle, @Nonnull Painter ctx, @Nonnull Endpoint2 item) {
    return this.resolveStyle(oldStyle, item);
  }

  @Nonnull
  protected abstract Bounds resolveBounds(@Nonnull Viewport context, @Nonnull Endpoint2 item);

  protected boolean matchesBounds(@Nonnull Viewport ctx, @Nonnull Bounds rect, @Nonnull Endpoint2 item) {
    return this.resolveBounds(ctx, item).intersects(rect);
  }

  protected boolean matchesPoint(@Nonnull ToolContext context, @Nonnull Point point, @Nonnull Endpoint2 item) {
    // Widens the item's bounds by the context scale before testing the point as a zero-radius
    // circle, so hits just outside the edge still count.
    return this.resolveBounds(context, item).inflate(context.getScale()).intersectsCircle(point, 0.0D);
  }

  protected boolean matchesArea(@Nonnull ToolContext context, @Nonnull Bounds rect, @Nonnull Endpoint2 item) {
    return this.resolveBounds(context, item).intersects(rect);
  }

  protected boolean matchesPorts(@Nonnull ToolContext context, @Nonnull Path poly, @Nonnull Endpoint2 item) {
    // Hands the item's bounds to the path's own intersection test, together with the context
    // scale.
    return poly.intersectsPath((PointView)this.resolveBounds(context, item), context.getScale());
  }

  @Nullable
  protected Object lookupInstance(@Nonnull Endpoint2 value, @Nonnull Class type) {
    // Answers with the binder only when it implements the requested type, which is one of the
    // eight interfaces it declares; anything else yields null, and subclasses may widen this by
    // overriding.
    if (type.isInstance(this.binder)) {
      return this.binder;
    } else {
      return null;
    }
  }

  @Override
  public AbstractStyleProvider clone() {
    try {
      // Object.clone makes a shallow copy, so the copy shares the same binder instance with the
      // original.
      return (AbstractStyleProvider)super.clone();
    } catch (CloneNotSupportedException e) {
      // Object.clone throws this only for classes that do not implement Cloneable, and this class
      // does.
      throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
    }
  }

  /**
   * Acts as every per-item view at once: each factory method rebinds context and owner, and the
   * remaining methods forward to the owner with the stored item.
   */
  private static final class StyleProviderBinder implements Tool, Brush, Geometry2, Handler, HitTester2, PopupFilter, InputFilter, Lookup {
    private Endpoint2 context;
    private AbstractStyleProvider owner;

    @Override
    public final Geometry2 createGeometry(Endpoint2 ctx, ShapeHolder owner) {
      this.context = ctx;
      // The cast requires owner to be an AbstractStyleProvider; any other ShapeHolder raises
      // ClassCastException.
      this.owner = (AbstractStyleProvider)owner;
      return this;
    }

    @Override
    public final HitTester2 createHitTester(Endpoint2 ctx, ShapeHolder owner) {
      this.context = ctx;
      this.owner = (AbstractStyleProvider)owner;
      return this;
    }

    @Override
    @Nonnull
    public final Bounds resolve(Viewport ctx) {
      return this.owner.resolveBounds(ctx, this.context);
    }

    @Override
    public final boolean accepts(Viewport ctx, @Nonnull Bounds rect) {
      return this.owner.matchesBounds(ctx, rect, this.context);
    }

    @Override
    public final boolean accepts(ToolContext context, @Nonnull Point point) {
      return this.owner.matchesPoint(context, point, this.context);
    }

    @Override
    public final boolean accepts(ToolContext context, @Nonnull Bounds rect) {
      return this.owner.matchesArea(context, rect, this.context);
    }

    @Override
    public final boolean accept(ToolContext context, Path poly) {
      return this.owner.matchesPorts(context, poly, this.context);
    }

    @Override
    public final Handler createHandler(Endpoint2 ctx, ShapeHolder owner) {
      this.context = ctx;
      this.owner = (AbstractStyleProvider)owner;
      return this;
    }

    @Override
    public final Brush createBrush(Endpoint2 ctx, ShapeHolder owner) {
      this.context = ctx;
      this.owner = (AbstractStyleProvider)owner;
      return this;
    }

    @Override
    public final PopupFilter createPopupFilter(Endpoint2 ctx, ShapeHolder owner) {
      this.context = ctx;
      this.owner = (AbstractStyleProvider)owner;
      return this;
    }

    @Override
    public final Painter createNode(RenderContext canvas) {
      return this.owner.resolveStyle(canvas, this.context);
    }

    @Override
    public final Painter updateNode(RenderContext oldStyle, Painter ctx) {
      return this.owner.resolveStyleFrom(oldStyle, ctx, this.context);
    }

    @Override
    public final <TLookup> TLookup lookup(Class<TLookup> type) {
      Object result = this.owner.lookupInstance(this.context, type);
      // falls back to this binder as input filter when the owner provides none
      return (TLookup)(result == null && type == InputFilter.class ? this : result);
    }

    @Override
    public final Lookup resolve(Endpoint2 ctx, ShapeHolder owner) {
      this.context = ctx;
      this.owner = (AbstractStyleProvider)owner;
      return this;
    }
  }
}
