package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Lookup;
import app.binding.StyleDescriptor;
import app.view.Canvas;

/**
 * Creates the tool contexts of ToolContext's static factories: a context of a canvas, or a child
 * context that asks its own lookup first and its parent context next.
 */
final class LookupFactory {

  // ToolContext.getCurrent/setCurrent
  @Nullable
  static ToolContext current;

  private LookupFactory() {
  }

  @Nonnull
  static ToolContext defaultContext() {
    return new BasicContext(null);
  }

  /**
   * A child of the mode's current context, or a context without a canvas when the mode has none.
   */
  @Nonnull
  static ToolContext withStyle(@Nullable InputMode state, @Nullable Lookup lookup) {
    // Without a mode there is no parent, so child builds a context with no canvas.
    return child(state, state != null ? state.getContext() : null, lookup);
  }

  @Nonnull
  static ToolContext withOptions(@Nullable InputMode state, @Nullable StyleDescriptor options) {
    return childWithOptions(state, state != null ? state.getContext() : null, options);
  }

  @Nonnull
  static ToolContext childWithOptions(@Nullable InputMode state, @Nullable ToolContext parent,
      @Nullable StyleDescriptor options) {
    // Without options this is a plain child that asks only its parent.
    if (options == null) {
      return child(state, parent, null);
    }
    // The one-element array lets the anonymous lookup reach the context it belongs to, which
    // exists only after the constructor returns. options.resolve gets that child itself.
    final ChildContext[] self = new ChildContext[1];
    self[0] = new ChildContext(state, parent, new Lookup() {
      @Override
      public <TLookup> TLookup lookup(@Nonnull Class<TLookup> type) {
        final Object value = options.resolve(self[0], type);
        // A resolved value of the wrong type counts as not found, so the child then asks its
        // parent.
        return type.isInstance(value) ? type.cast(value) : null;
      }
    });
    return self[0];
  }

  @Nonnull
  static ToolContext child(@Nullable InputMode state, @Nullable ToolContext parent, @Nullable Lookup lookup) {
    // With no parent there is nothing to defer to. A null lookup becomes Lookup.EMPTY, so lookups
    // on this context never meet a null lookup.
    if (parent == null) {
      return new BasicContext(null, state, lookup != null ? lookup : Lookup.EMPTY);
    }
    return new ChildContext(state, parent, lookup);
  }

  @Nonnull
  static ToolContext forOwner(@Nullable Canvas owner, @Nullable InputMode state, @Nullable Lookup lookup) {
    return new BasicContext(owner, state, lookup != null ? lookup : Lookup.EMPTY);
  }

  /**
   * A context that takes zoom, scale and canvas from its parent, asks its lookup first and its
   * parent next.
   */
  private static final class ChildContext implements ToolContext {
    private final InputMode state;
    private final ToolContext parent;
    private final Lookup lookup;

    ChildContext(@Nullable InputMode state, @Nonnull ToolContext parent, @Nullable Lookup lookup) {
      this.state = state;
      this.parent = parent;
      this.lookup = lookup;
    }

    @Override
    public InputMode getState() {
      return state;
    }

    @Override
    public double getZoom() {
      return parent.getZoom();
    }

    @Override
    public double getScale() {
      return parent.getScale();
    }

    @Override
    public Canvas getCanvas() {
      return parent.getCanvas();
    }

    @Override
    public <TLookup> TLookup lookup(@Nonnull Class<TLookup> type) {
      // A null lookup or a null result passes the question to the parent. The child's own lookup
      // always wins.
      final TLookup value = lookup != null ? lookup.lookup(type) : null;
      return value != null ? value : parent.lookup(type);
    }
  }
}
