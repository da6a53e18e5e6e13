/*
 * Value input mode that additionally carries an optional node link and an optional node.
 */
package app.view.input;

import app.binding.Node2;
import app.geometry.Point;
import app.view.Key;
import app.view.MouseButton;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ModelWithHitTest<T> extends ValueInputMode<T> {

  private final Node2 node;
  private final NodeLink hitTest;

  /**
   * Arguments land crosswise: the node argument becomes the hit-test link and the insets argument
   * becomes the node; both may be null.
   */
  public ModelWithHitTest(T value, @Nullable NodeLink node, @Nullable Node2 insets, @Nonnull ToolContext canvasContext, @Nonnull Point location, @Nonnull Key placement, @Nonnull MouseButton selection, int flags) {
    super(value, canvasContext, location, placement, selection, flags);
    hitTest = node;
    this.node = insets;
  }

  @Nullable
  public final Node2 getNode() {
    return node;
  }

  @Nullable
  public final NodeLink getHitTest() {
    return hitTest;
  }


}
