/*
 * Declares the callback for a change of a node's layout and a chain type that merges several such
 * callbacks into one listener. A chain's onChanged packs sender, node and old layout into one
 * array and hands it to the inherited invokeAll, while invoke unpacks that array again for a
 * single member listener. The array factories and wrap let the base class build chain and listener
 * arrays of the right type and make a new chain from several chains.
 */
package app.binding;

import app.geometry.Bounds;
import app.util.ArrayUtil;

import javax.annotation.Nonnull;

/**
 * Listener for the change of a node's layout; it receives the node and its old layout.
 */
public interface NodeLayoutListener {

  void onChanged(Object sender, Node2 node, @Nonnull Bounds oldLayout);

  final class ListenerChain extends ArrayUtil<ListenerChain, NodeLayoutListener> implements NodeLayoutListener {

    @Override
    public void onChanged(Object sender, Node2 node, @Nonnull Bounds oldLayout) {
      invokeAll(new Object[]{sender, node, oldLayout});
    }

    @Override
    protected Object invoke(NodeLayoutListener action, Object... args) {
      // Arguments arrive in the order sender, node, old layout, as packed by onChanged.
      action.onChanged(args[0], (Node2) args[1], (Bounds) args[2]);
      return null;
    }

    @Override
    protected ListenerChain[] newChainArray(int size) {
      return new ListenerChain[size];
    }

    @Override
    protected NodeLayoutListener[] newListenerArray(int size) {
      return new NodeLayoutListener[size];
    }

    @Override
    protected ListenerChain wrap(ListenerChain[] chains) {
      return new ListenerChain(chains);
    }

    private ListenerChain(ListenerChain[] chains) {
      super(chains);
    }

    public ListenerChain(Object lock, Object monitor, NodeLayoutListener listener) {
      super(lock, monitor, listener);
    }

    /**
     * A null or an existing chain is returned as it is, so wrapping never nests chains; any other
     * listener gets a new chain that uses itself as lock, has no monitor and holds that listener
     * alone.
     */
    public static ListenerChain of(NodeLayoutListener listener) {
      if (listener instanceof ListenerChain || listener == null) {
        return (ListenerChain) listener;
      }
      return new ListenerChain(listener, null, listener);
    }
  }
}
