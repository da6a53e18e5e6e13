/*
 * Read-only collection view over every item of a graph (nodes, edges, ports, labels and bends)
 * that turns the graph's per-kind added and removed events into its own item events. The
 * constructor registers ten listener chains on the graph, each built by a bind method with its
 * key. Each chain forwards to notifyItemAdded or notifyItemRemoved, which rewrap the event value
 * and fire the handlers registered through the add…Handler methods. Iteration, size and
 * containment read the graph at call time, and every mutating method throws. dispose unregisters
 * from the graph and clears the graph reference, so it must be the last call.
 */
package app.view;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.GraphEvent;
import app.binding.GraphNode;
import app.binding.ItemBinding;
import app.binding.EdgeEventArgs;
import app.binding.Node2;
import app.binding.PortEvent;
import app.binding.TypedEntry;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;
import app.util.ChangeObservable;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.CursorCollection;
import app.util.Disposable;
import app.util.ItemEvent;
import app.util.Symbol;

import javax.annotation.Nonnull;

class Labels implements ChangeObservable<EditableItem>, Disposable, CursorCollection<EditableItem> {
  /**
   * Set by the constructor and nulled by dispose; the null check there makes a second dispose do
   * nothing.
   */
  private Graph graph;

  /**
   * One key per event kind. Each bind method compares its key by identity (==) against one of
   * these constants, so callers must pass these exact interned instances and not an equal Symbol
   * built elsewhere.
   */
  static final Symbol nodeAddedKey =
      Symbol.intern(
          "com.yworks.yfiles.view.GraphItemsObservableCollection#OnItemAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.INode>");
  static final Symbol nodeRemovedKey =
      Symbol.intern(
          "com.yworks.yfiles.view.GraphItemsObservableCollection#OnItemRemoved(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Graph.NodeEventArgs");
  static final Symbol edgeAddedKey =
      Symbol.intern(
          "com.yworks.yfiles.view.GraphItemsObservableCollection#OnItemAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.IEdge>");
  static final Symbol edgeRemovedKey =
      Symbol.intern(
          "com.yworks.yfiles.view.GraphItemsObservableCollection#OnItemRemoved(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Graph.EdgeEventArgs");
  static final Symbol labelAddedKey =
      Symbol.intern(
          "com.yworks.yfiles.view.GraphItemsObservableCollection#OnItemAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.ILabel>");
  static final Symbol labelRemovedKey =
      Symbol.intern(
          "com.yworks.yfiles.view.GraphItemsObservableCollection#OnItemRemoved(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Graph.LabelEventArgs");
  static final Symbol bendAddedKey =
      Symbol.intern(
          "com.yworks.yfiles.view.GraphItemsObservableCollection#OnItemAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.IBend>");
  static final Symbol bendRemovedKey =
      Symbol.intern(
          "com.yworks.yfiles.view.GraphItemsObservableCollection#OnItemRemoved(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Graph.BendEventArgs");
  static final Symbol portAddedKey =
      Symbol.intern(
          "com.yworks.yfiles.view.GraphItemsObservableCollection#OnItemAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.IPort>");
  static final Symbol portRemovedKey =
      Symbol.intern(
          "com.yworks.yfiles.view.GraphItemsObservableCollection#OnItemRemoved(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Graph.PortEventArgs");

  /**
   * Null until the first added handler is registered; notifyItemAdded checks for null before
   * firing.
   */
  private ListenerChain<ItemEvent<EditableItem>> itemAddedListeners;

  /**
   * The relay fires only when built with nodeAddedKey. Any other key makes it throw
   * IllegalArgumentException on the first event, so pairing a bind method with the wrong key fails
   * at delivery time, not at registration.
   */
  static ListenerChain<ItemEvent<Node2>> bindNodeAdded(Labels labels, Symbol key) {
    return new ListenerChain<>(labels, key, new ChangeListener<ItemEvent<Node2>>() {
      @Override
      public void onChanged(Object sender, ItemEvent<Node2> args) {
        if (key == nodeAddedKey) {
          labels.notifyItemAdded(sender, args);
          return;
        }

        throw new IllegalArgumentException();
      }
    });
  }

  /**
   * Relays node removals to notifyItemRemoved and accepts only nodeRemovedKey.
   */
  static ListenerChain<GraphEvent> bindNodeRemoved(Labels labels, Symbol key) {
    return new ListenerChain<>(labels, key, new ChangeListener<GraphEvent>() {
      @Override
      public void onChanged(Object sender, GraphEvent args) {
        if (key == nodeRemovedKey) {
          labels.notifyItemRemoved(sender, args);
          return;
        }

        throw new IllegalArgumentException();
      }
    });
  }

  /**
   * Relays edge creations to notifyItemAdded and accepts only edgeAddedKey.
   */
  static ListenerChain<ItemEvent<Component2>> bindEdgeAdded(Labels labels, Symbol key) {
    return new ListenerChain<>(labels, key, new ChangeListener<ItemEvent<Component2>>() {
      @Override
      public void onChanged(Object sender, ItemEvent<Component2> args) {
        if (key == edgeAddedKey) {
          labels.notifyItemAdded(sender, args);
          return;
        }

        throw new IllegalArgumentException();
      }
    });
  }

  /**
   * Relays edge removals to notifyItemRemoved and accepts only edgeRemovedKey.
   */
  static ListenerChain<EdgeEventArgs> bindEdgeRemoved(Labels labels, Symbol key) {
    return new ListenerChain<>(labels, key, new ChangeListener<EdgeEventArgs>() {
      @Override
      public void onChanged(Object sender, EdgeEventArgs args) {
        if (key == edgeRemovedKey) {
          labels.notifyItemRemoved(sender, args);
          return;
        }

        throw new IllegalArgumentException();
      }
    });
  }

  /**
   * Relays label additions, whose values are Binding items, and accepts only labelAddedKey.
   */
  static ListenerChain<ItemEvent<Binding>> bindLabelAdded(Labels labels, Symbol key) {
    return new ListenerChain<>(labels, key, new ChangeListener<ItemEvent<Binding>>() {
      @Override
      public void onChanged(Object sender, ItemEvent<Binding> args) {
        if (key == labelAddedKey) {
          labels.notifyItemAdded(sender, args);
          return;
        }

        throw new IllegalArgumentException();
      }
    });
  }

  /**
   * Relays label removals and accepts only labelRemovedKey.
   */
  static ListenerChain<TypedEntry> bindLabelRemoved(Labels labels, Symbol key) {
    return new ListenerChain<>(labels, key, new ChangeListener<TypedEntry>() {
      @Override
      public void onChanged(Object sender, TypedEntry args) {
        if (key == labelRemovedKey) {
          labels.notifyItemRemoved(sender, args);
          return;
        }

        throw new IllegalArgumentException();
      }
    });
  }

  /**
   * Relays bend additions, whose values are GraphNode items, and accepts only bendAddedKey.
   */
  static ListenerChain<ItemEvent<GraphNode>> bindBendAdded(Labels labels, Symbol key) {
    return new ListenerChain<>(labels, key, new ChangeListener<ItemEvent<GraphNode>>() {
      @Override
      public void onChanged(Object sender, ItemEvent<GraphNode> args) {
        if (key == bendAddedKey) {
          labels.notifyItemAdded(sender, args);
          return;
        }

        throw new IllegalArgumentException();
      }
    });
  }

  /**
   * Relays bend removals and accepts only bendRemovedKey.
   */
  static ListenerChain<ItemBinding> bindBendRemoved(Labels labels, Symbol key) {
    return new ListenerChain<>(labels, key, new ChangeListener<ItemBinding>() {
      @Override
      public void onChanged(Object sender, ItemBinding args) {
        if (key == bendRemovedKey) {
          labels.notifyItemRemoved(sender, args);
          return;
        }

        throw new IllegalArgumentException();
      }
    });
  }

  /**
   * Relays port additions, whose values are Endpoint2 items, and accepts only portAddedKey.
   */
  static ListenerChain<ItemEvent<Endpoint2>> bindPortAdded(Labels labels, Symbol key) {
    return new ListenerChain<>(labels, key, new ChangeListener<ItemEvent<Endpoint2>>() {
      @Override
      public void onChanged(Object sender, ItemEvent<Endpoint2> args) {
        if (key == portAddedKey) {
          labels.notifyItemAdded(sender, args);
          return;
        }

        throw new IllegalArgumentException();
      }
    });
  }

  /**
   * Relays port removals and accepts only portRemovedKey.
   */
  static ListenerChain<PortEvent> bindPortRemoved(Labels labels, Symbol key) {
    return new ListenerChain<>(labels, key, new ChangeListener<PortEvent>() {
      @Override
      public void onChanged(Object sender, PortEvent args) {
        if (key == portRemovedKey) {
          labels.notifyItemRemoved(sender, args);
          return;
        }

        throw new IllegalArgumentException();
      }
    });
  }

  /**
   * Null until the first removed handler is registered; notifyItemRemoved checks for null before
   * firing.
   */
  private ListenerChain<ItemEvent<EditableItem>> itemRemovedListeners;

  /**
   * Filled and emptied only through addItemChangedHandler and removeItemChangedHandler.
   */
  private ListenerChain<ItemEvent<EditableItem>> itemUpdatedListeners;

  /**
   * Each registration hands the graph a chain that refers back to this view, so the view keeps
   * receiving events until dispose removes them.
   */
  public Labels(@Nonnull Graph graph) {
    this.graph = graph;

    graph.addNodeCreatedListener(bindNodeAdded(this, nodeAddedKey));
    graph.addNodeRemovedListener(bindNodeRemoved(this, nodeRemovedKey));
    graph.addEdgeCreatedListener(bindEdgeAdded(this, edgeAddedKey));
    graph.addEdgeRemovedListener(bindEdgeRemoved(this, edgeRemovedKey));
    graph.addLabelAddedListener(bindLabelAdded(this, labelAddedKey));
    graph.addLabelRemovedListener(bindLabelRemoved(this, labelRemovedKey));
    graph.addBendAddedListener(bindBendAdded(this, bendAddedKey));
    graph.addBendRemovedListener(bindBendRemoved(this, bendRemovedKey));
    graph.addPortAddedListener(bindPortAdded(this, portAddedKey));
    graph.addPortRemovedListener(bindPortRemoved(this, portRemovedKey));
  }

  /**
   * The graph's sender is ignored. Handlers get this collection as sender and a new ItemEvent that
   * carries only getValue(), so any extra data on the graph's event subtype is not passed on.
   */
  private <T extends EditableItem> void notifyItemRemoved(Object sender, ItemEvent<T> args) {
    if (itemRemovedListeners != null) {
      itemRemovedListeners.onChanged(this, new ItemEvent<>(args.getValue()));
    }
  }

  /**
   * Works the same way for additions. With no added handlers registered, the graph event is
   * dropped.
   */
  private <T extends EditableItem> void notifyItemAdded(Object sender, ItemEvent<T> args) {
    if (itemAddedListeners != null) {
      itemAddedListeners.onChanged(this, new ItemEvent<>(args.getValue()));
    }
  }

  /**
   * Builds the cursor from ControlFlags.getAllItems(graph) at call time, so it shows the graph's
   * content as of this call.
   */
  @Override
  public final Cursor2<EditableItem> iterator2() {
    return CollectionUtils.cursorOf(ControlFlags.getAllItems(graph));
  }

  /**
   * The view is read-only: add, clear, copyTo and remove all throw IllegalStateException whatever
   * their argument.
   */
  @Override
  public final boolean add(EditableItem item) {
    throw new IllegalStateException("This method is not supported.");
  }

  @Override
  public final void clear() {
    throw new IllegalStateException("This method is not supported.");
  }

  /**
   * Delegates to the graph; no local copy of the items is kept.
   */
  public final boolean containsItem(EditableItem item) {
    return graph.containsItem(item);
  }

  public final void copyTo(EditableItem[] items, int index) {
    throw new IllegalStateException("This method is not supported.");
  }

  public final boolean remove(Object item) {
    throw new IllegalStateException("This method is not supported.");
  }

  @Override
  public final int size() {
    // Four set sizes are read directly, while bends are counted by walking a cursor, so the cost
    // grows with the number of bends. For example, 3 nodes, 2 edges, 4 keys, 1 field and 5 bends
    // give 15 (keys are the ports, fields the labels).
    int labelscount = graph.getNodes().size()
                          + graph.getEdges().size()
                          + graph.getPorts().size()
                          + graph.getLabels().size();

    int bendCount = ControlFlags.getAllBends(graph).toList().size();

    return bendCount + labelscount;
  }

  /**
   * Always false, which matches the throwing mutators.
   */
  public final boolean isEditable() {
    return false;
  }

  /**
   * Each add or remove replaces the field with the result of ArrayUtil on the current chain and a
   * chain wrapping l. The same pattern is used for the removed and changed handlers.
   */
  @Override
  public final void addItemAddedHandler(@Nonnull ChangeListener<ItemEvent<EditableItem>> l) {
    itemAddedListeners = ArrayUtil.add(itemAddedListeners, ListenerChain.of(l));
  }

  @Override
  public final void removeItemAddedHandler(@Nonnull ChangeListener<ItemEvent<EditableItem>> l) {
    itemAddedListeners = ArrayUtil.remove(itemAddedListeners, ListenerChain.of(l));
  }

  @Override
  public final void addItemRemovedHandler(@Nonnull ChangeListener<ItemEvent<EditableItem>> l) {
    itemRemovedListeners = ArrayUtil.add(itemRemovedListeners, ListenerChain.of(l));
  }

  @Override
  public final void removeItemRemovedHandler(@Nonnull ChangeListener<ItemEvent<EditableItem>> l) {
    itemRemovedListeners = ArrayUtil.remove(itemRemovedListeners, ListenerChain.of(l));
  }

  @Override
  public final void addItemChangedHandler(@Nonnull ChangeListener<ItemEvent<EditableItem>> l) {
    itemUpdatedListeners = ArrayUtil.add(itemUpdatedListeners, ListenerChain.of(l));
  }

  @Override
  public final void removeItemChangedHandler(@Nonnull ChangeListener<ItemEvent<EditableItem>> l) {
    itemUpdatedListeners = ArrayUtil.remove(itemUpdatedListeners, ListenerChain.of(l));
  }

  /**
   * Removes the ten graph listeners using chains built afresh with the same keys, then nulls graph
   * so that a repeated call skips the block.
   */
  @Override
  public final void dispose() {
    if (graph != null) {
      graph.removeNodeCreatedListener(bindNodeAdded(this, nodeAddedKey));
      graph.removeNodeRemovedListener(bindNodeRemoved(this, nodeRemovedKey));
      graph.removeEdgeCreatedListener(bindEdgeAdded(this, edgeAddedKey));
      graph.removeEdgeRemovedListener(bindEdgeRemoved(this, edgeRemovedKey));
      graph.removeLabelAddedListener(bindLabelAdded(this, labelAddedKey));
      graph.removeLabelRemovedListener(bindLabelRemoved(this, labelRemovedKey));
      graph.removeBendAddedListener(bindBendAdded(this, bendAddedKey));
      graph.removeBendRemovedListener(bindBendRemoved(this, bendRemovedKey));
      graph.removePortAddedListener(bindPortAdded(this, portAddedKey));
      graph.removePortRemovedListener(bindPortRemoved(this, portRemovedKey));

      graph = null;
    }
  }

  /**
   * Objects that are not EditableItem instances, including null, return false without touching the
   * graph.
   */
  @Override
  public boolean contains(Object o) {
    return (o instanceof EditableItem) && containsItem((EditableItem) o);
  }
}
