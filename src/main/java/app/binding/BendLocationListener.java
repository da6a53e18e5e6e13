/*
 * Declares the callback for a bend that has moved, reporting the sender, the bend and its location
 * before the move. It also supplies a chain type that lets one field hold many such callbacks and
 * forward each call to all of them through its ArrayUtil base.
 */
package app.binding;

import app.geometry.Point;
import app.util.ArrayUtil;

import javax.annotation.Nonnull;

/**
 * Listener for the change of a bend's location; it receives the bend and its old location.
 */
public interface BendLocationListener {

  void onChanged(Object sender, GraphNode bend, @Nonnull Point oldLocation);

  final class ListenerChain extends ArrayUtil<ListenerChain, BendLocationListener> implements BendLocationListener {

    @Override
    public void onChanged(Object sender, GraphNode bend, @Nonnull Point oldLocation) {
      // Packs the three arguments into one array so the generic base can hand them to each member
      // through invoke.
      invokeAll(new Object[]{sender, bend, oldLocation});
    }

    @Override
    protected Object invoke(BendLocationListener action, Object... args) {
      // Arguments arrive in the order sender, bend, old location, as packed by onChanged.
      action.onChanged(args[0], (GraphNode) args[1], (Point) args[2]);
      return null;
    }

    @Override
    protected ListenerChain[] newChainArray(int size) {
      return new ListenerChain[size];
    }

    @Override
    protected BendLocationListener[] newListenerArray(int size) {
      return new BendLocationListener[size];
    }

    @Override
    protected ListenerChain wrap(ListenerChain[] chains) {
      return new ListenerChain(chains);
    }

    private ListenerChain(ListenerChain[] chains) {
      super(chains);
    }

    public ListenerChain(Object lock, Object monitor, BendLocationListener listener) {
      super(lock, monitor, listener);
    }

    public static ListenerChain of(BendLocationListener listener) {
      // A null listener, or one that already is a chain, is returned as it stands, so a chain is
      // never wrapped in another chain.
      if (listener instanceof ListenerChain || listener == null) {
        return (ListenerChain) listener;
      }
      // The plain listener is passed both as the lock argument and as the listener itself.
      return new ListenerChain(listener, null, listener);
    }
  }
}
