package app.view.input;

import javax.annotation.Nonnull;

import app.binding.EditableItem;
import app.binding.Node2;
import app.geometry.Point;
import app.geometry.PointView;

/**
 * Adds the snap lines of a node that does not move to the node lines of the snapping context: a
 * horizontal line at its top, center and bottom and a vertical one at its left, center and right
 * side, each reaching past the node by the context's {@link DrawContext#getBarExtent() extent}.
 * Items that are not nodes add nothing. The class keeps no state, so the shared INSTANCE serves
 * every node.
 */
public class SnapGuideRenderer implements MarqueePainter {

  public static final SnapGuideRenderer INSTANCE = new SnapGuideRenderer();

  @Override
  public void apply(@Nonnull DrawContext context, @Nonnull Layer view, @Nonnull EditableItem itemDefinition) {
    if (!(itemDefinition instanceof Node2)) {
      return;
    }
    final Node2 node = (Node2) itemDefinition;
    final PointView box = node.getPointView();
    final double extent = context.getBarExtent();
    final double left = box.getX();
    final double top = box.getY();
    final double right = left + box.getWidth();
    final double bottom = top + box.getHeight();
    // With x 10, y 20, width 100, height 40: right is 110, bottom 60, centerX 60, centerY 40.
    final double centerX = (left + right) * 0.5;
    final double centerY = (top + bottom) * 0.5;

    // With extent 5, the horizontal lines at y 20, 40 and 60 span x from 5 to 115. The vertical
    // lines at x 10, 60 and 110 span y from 15 to 65.
    addHorizontal(view, GuideStyle.TOP, new Point(centerX, top), left - extent, right + extent, node);
    addHorizontal(view, GuideStyle.CENTER, new Point(centerX, centerY), left - extent, right + extent, node);
    addHorizontal(view, GuideStyle.BOTTOM, new Point(centerX, bottom), left - extent, right + extent, node);
    addVertical(view, GuideStyle.LEFT, new Point(left, centerY), top - extent, bottom + extent, node);
    // The center is added in both orientations, with the same point and GuideStyle.CENTER.
    addVertical(view, GuideStyle.CENTER, new Point(centerX, centerY), top - extent, bottom + extent, node);
    addVertical(view, GuideStyle.RIGHT, new Point(right, centerY), top - extent, bottom + extent, node);
  }

  private static void addHorizontal(Layer view, GuideStyle side, Point location, double from, double to, Node2 node) {
    view.addFirst(new BaseItem(Orientation.HORIZONTAL, side, Candidate.fixedLineKey, location, from, to, node, 0.5));
  }

  private static void addVertical(Layer view, GuideStyle side, Point location, double from, double to, Node2 node) {
    view.addFirst(new BaseItem(Orientation.VERTICAL, side, Candidate.fixedLineKey, location, from, to, node, 0.5));
  }
}
