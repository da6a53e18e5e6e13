/*
 * Drop rule whose only real check is that the canvas's last pointer event matches the configured
 * InputState2, which starts as keyUp. The other checks return true, and apply enlarges the group
 * through Bounds.enlargeGroup.
 */
package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Bounds;
import app.binding.ControlFlags;
import app.binding.Node2;
import app.util.Errors;
import app.view.Canvas;

public class PopupPolicy implements DropRule {

  private InputState2 policy = InputState2.keyUp;

  @Nonnull
  public final InputState2 getPolicy() {
    return this.policy;
  }

  public final void setPolicy(@Nonnull InputState2 value) {
    // Nonnull is not enforced at runtime, so a null value is rejected here with the exception
    // built by Errors.nullNamed.
    if(value == null) {
      throw Errors.nullNamed("value");
    } else {
      this.policy = value;
    }
  }

  @Override
  public boolean canDrop(ToolContext context, Node2 label) {
    Canvas canvas = context.getCanvas();
    // Allows the drop only when a canvas with a last pointer event exists and the policy matches it.
    return canvas != null && canvas.getLastEventArgs() != null && this.policy.matches(canvas, canvas.getLastEventArgs());
  }

  @Override
  public boolean accepts(ToolContext context, Node2 label) {
    return true;
  }

  @Override
  public boolean canDrop(ToolContext context, Node2 label, Node2 containingOwner) {
    return true;
  }

  @Override
  public void apply(ToolContext context, Node2 label, Node2 realNodes) {
    // The graph is looked up from the context on every call.
    Bounds.enlargeGroup(ControlFlags.findGraph(context), context, label, realNodes);
  }
}
