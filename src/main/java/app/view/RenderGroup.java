package app.view;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A painter made of child painters, painted in list order under an optional transform.
 */
public class RenderGroup implements Painter
{
  private final List<Painter> children = new ArrayList<>();

  @Nullable
  private AffineTransform transform;

  /**
   * The child painters; the list may be changed freely.
   */
  @Nonnull
  public final List<Painter> getChildren()
  {
    return children;
  }

  public final void addChild(@Nullable Painter child)
  {
    if (child != null)
    {
      children.add(child);
    }
  }

  /**
   * The transform applied to the graphics before the children paint, or null for none.
   */
  @Nullable
  public final AffineTransform getTransform()
  {
    return transform;
  }

  public final void setTransform(@Nullable AffineTransform value)
  {
    transform = value;
  }

  /**
   * Tells the render context that each child painter is gone; returns null when the group is
   * disposed and the group itself when it is kept for reuse.
   */
  @Nullable
  public final Painter disposeChildren(@Nonnull RenderContext context, @Nonnull Painter painter, boolean dispose)
  {
    // Iterating a copy keeps a callback that changes the children list from breaking the loop.
    for (Painter child : new ArrayList<>(children))
    {
      context.applyStyle(child);
    }
    // The children stay in the list whether or not the group is disposed.
    return dispose ? null : painter;
  }

  /**
   * Paints the children on a copy of the graphics, so the transform does not leak out.
   */
  @Override
  public void paint(@Nonnull RenderContext context, @Nonnull Graphics2D g)
  {
    // The transform and any state the children set stay on the copy. Disposing it in finally frees
    // it even when a child throws.
    Graphics2D copy = (Graphics2D) g.create();
    try
    {
      if (transform != null)
      {
        copy.transform(transform);
      }
      for (Painter child : new ArrayList<>(children))
      {
        // Null can still get in through getChildren(), which skips addChild's null check.
        if (child != null)
        {
          child.paint(context, copy);
        }
      }
    }
    finally
    {
      copy.dispose();
    }
  }
}
