package app.view.input;

import javax.annotation.Nullable;

import app.binding.ControlFlags;
import app.binding.Graph;
import app.binding.Lookup;
import app.binding.StyleDescriptor;
import app.view.Canvas;
import app.view.Viewport;

/**
 * A Viewport that also exposes the current input mode. The static factories all delegate to
 * LookupFactory.
 */
public interface ToolContext extends Viewport
{

  ToolContext DEFAULT_CONTEXT = LookupFactory.defaultContext();

  @Nullable
  InputMode getState();

  /**
   * The radius in world units within which a pointer hits an item: the scale of this context.
   */
  default double getHitTestRadius()
  {
    return getScale();
  }

  default Graph createGraph()
  {
    return ControlFlags.findGraph(this);
  }

  default void initialize()
  {
    ControlFlags.refreshOwner(this);
  }

  /**
   * Makes context the context of the input mode that a state machine helper is attached to, or
   * clears it with null.
   */
  static void setCurrent(@Nullable ToolContext context)
  {
    LookupFactory.current = context;
  }

  /**
   * The context of the input mode whose state machine helper was attached last, or null.
   */
  @Nullable
  static ToolContext getCurrent()
  {
    return LookupFactory.current;
  }

  static ToolContext create(InputMode state)
  {
    // Passing null means no extra lookup.
    return createWithStyle(state, null);
  }

  static ToolContext createWithStyle(InputMode state, Lookup context)
  {
    return LookupFactory.withStyle(state, context);
  }

  static ToolContext createWithOptions(
    InputMode state,
    StyleDescriptor options)
  {
    return LookupFactory.withOptions(state, options);
  }

  static ToolContext createChildWithOptions(
    InputMode state,
    ToolContext context,
    StyleDescriptor options)
  {
    return LookupFactory.childWithOptions(state, context, options);
  }

  static ToolContext createChild(
    InputMode state,
    ToolContext context,
    Lookup lookup)
  {
    return LookupFactory.child(state, context, lookup);
  }

  static ToolContext createForOwner(Canvas owner, InputMode state)
  {
    return createForOwnerWithStyle(owner, state, null);
  }

  static ToolContext createDefaultForOwner(Canvas owner)
  {
    // Creates a context with no state and no lookup.
    return createForOwnerWithStyle(owner, null, null);
  }

  static ToolContext createForOwnerWithStyle(
    Canvas owner,
    InputMode state,
    Lookup context)
  {
    return LookupFactory.forOwner(owner, state, context);
  }

}
