package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Bounds;
import app.binding.ControlFlags;
import app.binding.Node2;
import app.util.Errors;
import app.view.Canvas;

public class PopupPolicy implements LabelPlacementStrategy {

  private InputState2 policy = InputState2.DEFAULT;

  @Nonnull
  public final InputState2 getPolicy() {
    return this.policy;
  }

  public final void setPolicy(@Nonnull InputState2 value) {
    // Rejects null explicitly even though the parameter is marked Nonnull, because that annotation
    // is not checked at run time.
    if(value == null) {
      throw Errors.nullArgument("value", "value cannot be null!");
    } else {
      this.policy = value;
    }
  }

  @Override
  public boolean accepts(ToolContext context, Node2 label) {
    Canvas canvas = context.getCanvas();
    // Accepts only when a canvas with a target object exists and the policy matches that target.
    return canvas != null && canvas.getTargetObject() != null && this.policy.matches(canvas, canvas.getTargetObject());
  }

  @Override
  public boolean test(ToolContext context, Node2 label) {
    return true;
  }

  @Override
  public boolean testOwner(ToolContext context, Node2 label, Node2 containingOwner) {
    return true;
  }

  @Override
  public void apply(ToolContext context, Node2 label, Node2 realNodes) {
    Bounds.update(ControlFlags.of(context), context, label, realNodes);
  }
}
