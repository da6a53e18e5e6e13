/*
 * Walks a PathFinder's canvas object tree depth first through getFirst, getNext and getParent. It
 * enters visible groups and climbs back out when a group has no more items. paintTree prepares the
 * objects that need it and paints the stored painters of those in view. collectShape instead
 * builds new painters for visible items in view and gathers them into one RenderGroup. Culling,
 * hit testing and painter creation all go through the item's BrushFactory with the item's data.
 */
package app.view;

import app.geometry.Bounds;
import app.geometry.Point;
import app.util.QueryIterable;
import app.view.input.ToolContext;

import java.awt.Graphics2D;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Walks a PathFinder depth first. getStart gives a group's first item, getParent the item
 * after it, and getHandle the containing group.
 */
class TreePainter
{
  private final PathFinder root;

  TreePainter(PathFinder root)
  {
    this.root = root;
  }

  /**
   * Walks the tree, updates the objects that need it and paints those in
   * view. Returns whether the tree was marked as modified.
   */
  public final boolean paintTree(RenderContext context,
                                 Graphics2D canvas)
  {
    CanvasObjectGroup group = this.root.getRoot();

    CanvasObject item = group.getFirst();

    boolean compatMode = Canvas.isCompatMode();

    final CanvasObjectGroup parent = group;

    boolean dirtyFrame = false;

    // The modified flag is read and cleared before the walk, so anything marked during the walk is
    // reported by the next call.
    boolean result = this.root.modified;

    this.root.modified = false;

    while (true)
    {
      boolean ls;

      visit:
      {
        if (item instanceof CanvasObjectGroup)
        {
          ls = item.isVisible();

          if (!compatMode)
            break visit;

          // A visible group is prepared first if it is dirty, then entered at its first item.
          if (ls)
          {
            if (item.isDirty())
              this.root.prepare(context,
                                item,
                                true);

            group = (CanvasObjectGroup) item;
            item = group.getFirst();

            if (compatMode)
              continue;
          }
        }

        // Once a group has no more items, the walk climbs to the parent and continues with the
        // item after the finished group. Reaching the starting group or a null parent ends the
        // walk, after pending work is released.
        climb:
        while (item == null)
        {
          CanvasObject finished = group;

          if (group == parent)
          {
            this.root.releasePending();
            return result;
          }

          group = group.getParent();

          if (group == null)
          {
            this.root.releasePending();
            return result;
          }

          item = finished.getNext();

          do
          {
            if (!(item instanceof CanvasObjectGroup))
              continue climb;

            dirtyFrame = true;
          }
          while (!compatMode);

          break;
        }

        ls = dirtyFrame;
      }

      if (ls)
      {
        dirtyFrame = false;

        if (compatMode)
          continue;
      }

      // The item is tested against the view bounds through its factory's handler.
      boolean inView = acceptsBounds(item,
                                     context.getViewBounds(),
                                     context);

      final BrushFactory activeStyle = item.getLayer();

      group = item.getParent();

      final CanvasObject candidateItem = item;

      // The next link is read before the item is prepared.
      item = item.getNext();

      // An item is prepared if it is visible, dirty or accepted by its factory. The dirty flag is
      // cleared only for items in view, so dirty items off screen stay dirty for a later frame.
      if (candidateItem.isVisible()
          || candidateItem.isDirty()
          || ((activeStyle != null) && (activeStyle.accepts(context,
                                                            candidateItem))))
      {
        if (inView)
          candidateItem.setDirty(false);

        this.root.prepare(context,
                          candidateItem,
                          inView);
      }

      if (inView)
      {
        // Only items in view are painted, using the painter the PathFinder holds for them; a null
        // painter paints nothing.
        final Painter t = this.root.getNodeOf(candidateItem);

        if (t != null)
          t.paint(context,
                  canvas);
      }
    }
  }

  /**
   * Collects painters for the visible objects in view into one group.
   */
  public final Painter collectShape(RenderContext context)
  {
    boolean compatMode = Canvas.isCompatMode();

    RenderGroup result = new RenderGroup();

    // A hidden root yields an empty group.
    if (root.getRoot()
            .isVisible())
    {
      CanvasObjectGroup group = root.getRoot();
      CanvasObject item = group.getFirst();
      final CanvasObjectGroup parent = group;

      boolean dirtyFrame = false;

      while (true)
      {
        boolean ls;

        visit:
        {
          if (item instanceof CanvasObjectGroup)
          {
            ls = item.isVisible();

            if (!compatMode)
              break visit;

            if (ls)
            {
              group = (CanvasObjectGroup) item;
              item = group.getFirst();

              if (compatMode)
                continue;
            }
          }

          climb:
          while (item == null)
          {
            CanvasObject finished = group;

            if (group == parent)
              return result;

            group = group.getParent();

            item = finished.getNext();

            do
            {
              if (!(item instanceof CanvasObjectGroup))
                continue climb;

              dirtyFrame = true;
            }
            while (!compatMode);

            break;
          }

          ls = dirtyFrame;
        }

        if (ls)
        {
          dirtyFrame = false;

          if (compatMode)
            continue;
        }

        if ((item.isVisible()) && (acceptsBounds(item,
                                                 context.getViewBounds(),
                                                 context)))
        {
          // A new painter is built for each item through renderNode rather than reusing the stored
          // one.
          final Painter t = renderNode(context,
                                       item);

          if (t != null)
            result.getChildren()
                  .add(t);
        }

        group = item.getParent();
        item = item.getNext();

        if (!compatMode)
          return result;
      }
    }

    return result;
  }

  public final QueryIterable<CanvasObject> createIterator(@Nonnull
                                                          final Point point,
                                                          ToolContext context,
                                                          CanvasObjectGroup branch,
                                                          @Nullable
                                                          final Predicate<CanvasObject> filter)
  {
    // Iterates the branch in descending order from the point's coordinates; the filter may be
    // null.
    return new Contextual(point.x,
                          point.y,
                          context,
                          root.descendingIterator(branch),
                          filter);
  }

  /**
   * Creates a painter for the given object, or null if its style provides no
   * brush.
   */
  public Painter renderNode(RenderContext context,
                                CanvasObject item)
  {
    final BrushFactory style = item.getLayer();
    // The brush comes from the item's data, and a null brush yields no painter.
    final Brush template = style.wrapBrush(item.getData());

    if (template != null)
      return template.createNode(context);

    return null;
  }

  public boolean hitTest(CanvasObject item,
                         @Nonnull
                         final Point location,
                         ToolContext context)
  {
    // The handler from createTexture is used without a null check.
    return item.getLayer()
               .createTexture(item.getData())
               .accepts(context,
                        location);
  }

  public boolean acceptsBounds(CanvasObject item,
                                      @Nonnull
                                      final Bounds bounds,
                                      Viewport viewport)
  {
    return item.getLayer()
               .createPattern(item.getData())
               .accepts(viewport,
                        bounds);
  }

  public final Painter renderOf(CanvasObject candidate)
  {
    // Returns the painter the PathFinder holds for the object, without creating one.
    return root.getNodeOf(candidate);
  }
}
