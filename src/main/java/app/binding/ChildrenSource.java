package app.binding;

import javax.annotation.Nonnull;

import app.view.input.Handle;
import app.view.input.HoverProviderFactory;
import app.view.input.ToolContext;
import app.util.QueryIterable;
import app.util.SingleValueBase;

/**
 Provides the {@link Handle} found in the look-up of an {@link Endpoint2}.
 */
class ChildrenSource implements HoverProviderFactory {
  @Nonnull
  private final Endpoint2 owner;

  public ChildrenSource(@Nonnull Endpoint2 owner) {
    this.owner = owner;
  }

  ///<summary>
  ///Returns a collection containing the handle of the owner, or an empty collection if it has none.
  ///</summary>
  @Override
  @SuppressWarnings("unchecked")
  public final Iterable<Handle> getHandles(ToolContext context) {
    // Looked up on every call, so the result follows the owner's current lookup. An empty
    // iterable, never null, is returned when no handle is found.
    Handle handle = owner.lookup(Handle.class);
    if (handle != null) {
      return new SingleValueBase<Handle>(handle);
    }

    return QueryIterable.EMPTY;
  }
}
