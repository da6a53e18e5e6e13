/*
 * Static helpers that look up a service of a given type in a render context and forward an event
 * to it. When the lookup returns null, or the node passed in is null, the call does nothing.
 */
package app.view;

import app.util.Marker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
@Marker
public final class Factory {
  private Factory() {}

  public static  final void fireValueEvent(@Nonnull RenderContext context,
                                           @Nonnull Painter node,
                                           @Nonnull Renderable value) {
    final NodeAcceptor acceptor = context.lookup(NodeAcceptor.class);
    if (acceptor != null) {
      acceptor.accept(node, value);
    }
  }

  /**
   * A null node returns before the context is consulted, so no lookup happens.
   */
  public static  final void fireNodeEvent(@Nonnull RenderContext context, @Nullable Painter node) {
    if (node == null) {
      return;
    }
    final ChangeListener listener = context.lookup(ChangeListener.class);
    if (listener != null) {
      listener.notifyChanged(context, node);
    }
  }

  /**
   * Looks up the same ChangeListener as fireNodeEvent but calls accept with the value instead of
   * notifyChanged.
   */
  public static final void fireNodeValueEvent(@Nonnull RenderContext context,
                                              @Nullable Painter node,
                                              @Nonnull Renderable value) {
    if (node == null) {
      return;
    }
    final ChangeListener listener = context.lookup(ChangeListener.class);
    if (listener != null) {
      listener.accept(node, value);
    }
  }

}
