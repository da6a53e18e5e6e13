package app.view;

import app.geometry.Point;
import app.util.Cursor2;
import app.util.QueryIterable;
import app.util.Views;
import app.view.input.ToolContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The canvas objects of a walk that are hit at a location: visible objects whose hit test
 * accepts the point and that the filter, if any, lets through. Each iteration walks anew.
 */
final class Contextual implements QueryIterable<CanvasObject>
{
  private final Point location;
  private final ToolContext context;
  private final QueryIterable<CanvasObject> source;
  @Nullable
  private final Predicate<CanvasObject> filter;

  Contextual(double x, double y, @Nonnull ToolContext context, @Nonnull QueryIterable<CanvasObject> source,
      @Nullable Predicate<CanvasObject> filter)
  {
    this.location = new Point(x, y);
    this.context = context;
    this.source = source;
    this.filter = filter;
  }

  @Override
  public Cursor2<CanvasObject> iterator2()
  {
    // Hits go into a fresh list on each call, so every iteration reflects the source as it is at
    // that moment.
    List<CanvasObject> hits = new ArrayList<>();
    for (CanvasObject item : source)
    {
      // Groups are never hit themselves, only the objects inside them, and an invisible object is
      // never a hit even where its hit test would accept the point.
      if (item instanceof CanvasObjectGroup || !item.isVisible())
      {
        continue;
      }
      if (filter != null && !filter.test(item))
      {
        continue;
      }
      // The layer builds the hit tester from the object's data on every test.
      if (item.getLayer().createTexture(item.getData()).accepts(context, location))
      {
        hits.add(item);
      }
    }
    return Views.asCursor(hits.iterator());
  }
}
