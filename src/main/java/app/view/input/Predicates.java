/*
 * Builds InputFilter instances that decide whether a path hits something: a fixed answer, a zone
 * point, a node's outline, or an oriented rectangle, where the last three use a tolerance taken
 * from the context scale. The factories are the only way to create them, and each call returns a
 * new instance.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.OrientedRect;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.geometry.PointView;

final class Predicates {
  private Predicates () {
    ;
  }

  @Nonnull()
  static final InputFilter alwaysTrue () {
    return new Predicates.ConstantFilter(true);
  }

  @Nonnull()
  static final InputFilter alwaysFalse () {
    return new Predicates.ConstantFilter(false);
  }

  @Nonnull()
  static final InputFilter zoneFilter (
    @Nonnull()
    AnchorLocation zone
  ) {
    return new Predicates.ZoneFilter(zone);
  }

  @Nonnull()
  static final InputFilter nodeFilter (
    @Nonnull()
    PointView node
  ) {
    return new Predicates.NodeFilter(node);
  }

  @Nonnull()
  static final InputFilter itemFilter (
    @Nonnull()
    OrientedRect item
  ) {
    return new Predicates.ItemFilter(item);
  }

  /**
   * Answers the fixed value for both path and bounds queries and ignores every argument, so it can
   * serve as a PopupFilter too.
   */
  private static class ConstantFilter implements InputFilter, PopupFilter {
    public ConstantFilter (
      boolean value
    ) {
      this.value = value;
    }

    @Override()
    public final boolean accept (
      ToolContext context,
      Path path
    ) {
      return this.value;
    }

    @Override()
    public final boolean accepts (
      @Nonnull() ToolContext context,
      @Nonnull() Bounds bounds
    ) {
      return this.value;
    }

    /* Passed value. */
    private final boolean value;
  }

  private static class ZoneFilter implements InputFilter {
    public ZoneFilter (
      AnchorLocation zone2
    ) {
      this.zone = zone2;
    }

    @Override()
    public final boolean accept (
      ToolContext context,
      Path path
    ) {
      // The zone is turned into a point, and the path hits when it contains that point within the
      // scale-based tolerance.
      return path.containsPointWithin(PointUtils.toPoint(this.zone), context.getScale());
    }

    /* Passed zone. */
    private final AnchorLocation zone;
  }

  private static class NodeFilter implements InputFilter {
    public NodeFilter (
      PointView point
    ) {
      this.node = point;
    }

    @Override()
    public final boolean accept (
      ToolContext context,
      Path path
    ) {
      return path.intersectsPath(this.node, context.getScale());
    }

    /* Passed node. */
    private final PointView node;
  }

  private static class ItemFilter implements InputFilter {
    public ItemFilter (
      OrientedRect rect
    ) {
      this.item = rect;
    }

    @Override()
    public final boolean accept (
      ToolContext context,
      Path path
    ) {
      final Point topLeft = this.item.getTopLeft();
      final Point topRight = this.item.getTopRight();
      final Point bottomRight = this.item.getBottomRight();
      final Path outline = new Path();
      outline.moveTo(topLeft.x, topLeft.y);
      outline.lineTo(topRight.x, topRight.y);
      outline.lineTo(bottomRight.x, bottomRight.y);
      // The fourth corner is topLeft + bottomRight - topRight, which closes a parallelogram; e.g.
      // corners (0,0), (10,0) and (10,5) give (0,5).
      outline.lineTo(topLeft.x + bottomRight.x - topRight.x, topLeft.y + bottomRight.y - topRight.y);
      outline.close();
      return path.intersectsPath(outline, context.getScale());
    }

    /* Passed item. */
    private final OrientedRect item;
  }
}
