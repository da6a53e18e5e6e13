/*
 * Decorator for a DragListener that forwards each call to the wrapped listener and then calls an
 * empty hook that subclasses can override. It keeps currentBounds, the last point it passed on:
 * set from the wrapped layout on attach and from the subclass's computeBounds on each
 * updateBounds, then reused by transformBounds. Before attach, transformBounds forwards a default
 * Point.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.geometry.PointUtils;

public abstract class WrappingHandler<TWrapped extends DragListener> implements DragListener
{

  private final TWrapped wrapped;

  private Point currentBounds = new Point();

  protected WrappingHandler(@Nonnull TWrapped wrapped)
  {
    this.wrapped = wrapped;
  }

  @Nonnull
  protected final TWrapped getWrapped()
  {
    return wrapped;
  }

  @Nonnull
  @Override
  public AnchorLocation getLayout()
  {
    return wrapped.getLayout();
  }

  @Override
  public final void attach(ToolContext owner)
  {
    wrapped.attach(owner);
    // Read after wrapped.attach, so it is the layout as it stands once the wrapped listener is
    // attached.
    currentBounds = PointUtils.toPoint(wrapped.getLayout());
    this.onAttached(owner, currentBounds);
  }

  @Override
  public final void updateBounds(ToolContext owner, @Nonnull Point newBounds, @Nonnull Point oldBounds)
  {
    // The subclass result replaces oldBounds for the wrapped listener and becomes currentBounds;
    // newBounds passes through unchanged.
    Point transformedBounds = this.computeBounds(owner, newBounds, oldBounds);
    wrapped.updateBounds(owner, newBounds, transformedBounds);
    currentBounds = transformedBounds;
    this.onBoundsChanged(owner, newBounds, currentBounds);
  }

  @Nonnull
  protected abstract Point computeBounds(
    @Nonnull ToolContext owner,
    @Nonnull Point newBounds,
    @Nonnull Point oldBounds);

  @Override
  public final void attachBounds(ToolContext owner, @Nonnull Point bounds)
  {
    wrapped.attachBounds(owner, bounds);
    this.onUpdate(owner, bounds);
  }

  protected void onBoundsChanged(
    @Nonnull ToolContext owner,
    @Nonnull Point newBounds,
    @Nonnull Point oldBounds)
  {
  }

  protected void onAttached(@Nonnull ToolContext owner, @Nonnull Point bounds)
  {
  }

  protected void onUpdate(@Nonnull ToolContext owner, @Nonnull Point p)
  {
  }

  protected void onTransform(
    @Nonnull ToolContext owner,
    @Nonnull Point originalPoint,
    @Nonnull Point transformedPoint)
  {
  }

  @Override
  public final void transformBounds(
    ToolContext owner,
    @Nonnull Point originalPoint,
    @Nonnull Point transformedPoint)
  {
    // The transformedPoint argument is not forwarded; currentBounds from the last attach or
    // updateBounds goes to both the wrapped listener and the hook.
    wrapped.transformBounds(owner, originalPoint, currentBounds);
    this.onTransform(owner, originalPoint, currentBounds);
  }

}
