/*
 * Holds the settings of one binding setup: a builder of type TBuilder, the graph context,
 * item-to-node and item-to-cell functions, enabled and visible checks, listener factories, and
 * three callbacks for items that appear, disappear or change. The two register methods subscribe
 * forwarding handlers to a NodesSourceBuilder or a DataItemBuilder. Each also queues a Runnable
 * that unsubscribes those same handler instances. runPending replays the queued removals and
 * resets the bookkeeping, so registration and cleanup pair up over the configuration's lifetime.
 * The accessors do no validation, and every field that has a setter stays null until it is set.
 */
package app.binding2;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.Graph;
import app.binding.ItemEventListener;
import app.binding.Node2;
import app.util.ChangeListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

class BindingConfig<TBuilder> {

  private TBuilder builder;

  /**
   * Invoked by the registered handlers with the event's binding and data item. It is read through
   * its getter when the event fires, so replacing it after registration redirects handlers that
   * are already subscribed, and it must be non-null by then.
   */
  private BiConsumer<Binding,Object> onAppear;
  private BiConsumer<Binding,Object> onDisappear;
  private BiConsumer<Binding,Object> onChange;

  private Graph context;

  private Function<Object,Node2> dataFunction;
  private Function<Object,Component2> cellFunction;

  private Function<Object,Boolean> enabledCheck;
  private Function<Object,Boolean> visibleCheck;

  private ItemEventListener<Object,Object,Consumer<Node2>> eventSource;

  private ItemEventListener<Object,Component2,Object> contentFactory;

  private ItemEventListener<Object,Component2,Object> attachFactory;

  private ItemEventListener<Object,Component2,Object> detachFactory;

  private ItemEventListener<Object,Component2,Object> changeFactory;

  /**
   * Builders that are already subscribed, compared by equals and hashCode. It guards both register
   * methods, so a repeated call for the same builder adds no second set of handlers.
   */
  private HashSet<Object> registeredSet;
  /**
   * Unsubscribe actions, one per registered builder, kept in registration order and consumed by
   * runPending.
   */
  private ArrayList<Runnable> pendingTasks;


  public BindingConfig() {
    this.registeredSet = new HashSet<Object>();
    this.pendingTasks = new ArrayList<Runnable>();
  }


  public final TBuilder getBuilder() {
    return builder;
  }

  public final void setBuilder(TBuilder builder) {
    this.builder = builder;
  }

  public final BiConsumer<Binding, Object> getOnAppear() {
    return onAppear;
  }

  public final void setOnAppear(BiConsumer<Binding, Object> onAppear) {
    this.onAppear = onAppear;
  }

  public final BiConsumer<Binding, Object> getOnDisappear() {
    return onDisappear;
  }

  public final void setOnDisappear(BiConsumer<Binding, Object> onDisappear) {
    this.onDisappear = onDisappear;
  }

  public final BiConsumer<Binding, Object> getOnChange() {
    return onChange;
  }

  public final void setOnChange(BiConsumer<Binding, Object> onChange) {
    this.onChange = onChange;
  }

  public final Graph getContext() {
    return context;
  }

  public final void setContext(Graph context) {
    this.context = context;
  }

  public final Function<Object, Node2> getDataFunction() {
    return dataFunction;
  }

  public final void setDataFunction(Function<Object, Node2> dataFunction) {
    this.dataFunction = dataFunction;
  }

  public final Function<Object, Component2> getCellFunction() {
    return cellFunction;
  }

  public final void setCellFunction(Function<Object, Component2> cellFunction) {
    this.cellFunction = cellFunction;
  }

  public final Function<Object, Boolean> getEnabledCheck() {
    return enabledCheck;
  }

  public final void setEnabledCheck(Function<Object, Boolean> enabledCheck) {
    this.enabledCheck = enabledCheck;
  }

  public final Function<Object, Boolean> getVisibleCheck() {
    return visibleCheck;
  }

  public final void setVisibleCheck(Function<Object, Boolean> visibleCheck) {
    this.visibleCheck = visibleCheck;
  }

  public final ItemEventListener<Object, Object, Consumer<Node2>> getEventSource() {
    return eventSource;
  }

  public final void setEventSource(ItemEventListener<Object, Object, Consumer<Node2>> eventSource) {
    this.eventSource = eventSource;
  }

  public final ItemEventListener<Object, Component2, Object> getContentFactory() {
    return contentFactory;
  }

  public final void setContentFactory(ItemEventListener<Object, Component2, Object> contentFactory) {
    this.contentFactory = contentFactory;
  }

  public final ItemEventListener<Object, Component2, Object> getAttachFactory() {
    return attachFactory;
  }

  public final void setAttachFactory(ItemEventListener<Object, Component2, Object> attachFactory) {
    this.attachFactory = attachFactory;
  }

  public final ItemEventListener<Object, Component2, Object> getDetachFactory() {
    return detachFactory;
  }

  public final void setDetachFactory(ItemEventListener<Object, Component2, Object> detachFactory) {
    this.detachFactory = detachFactory;
  }

  public final ItemEventListener<Object, Component2, Object> getChangeFactory() {
    return changeFactory;
  }

  public final void setChangeFactory(ItemEventListener<Object, Component2, Object> changeFactory) {
    this.changeFactory = changeFactory;
  }


  public final <TItem> void registerItemListeners(final NodesSourceBuilder<TItem> direction) {
    // add returns false for a builder already in the set, which makes this call a no-op for that
    // builder until runPending clears the set.
    if (registeredSet.add(direction)) {
      final ChangeListener<MappedItem<Binding,Object>> appearListener = new ChangeListener<MappedItem<Binding, Object>>() {
        @Override
        public void onChanged(Object sender, MappedItem<Binding, Object> e) {
          getOnAppear().accept(e.getValue(),e.getDataItem());
        }
      };
      final ChangeListener<MappedItem<Binding,Object>> disappearListener = new ChangeListener<MappedItem<Binding, Object>>() {
        @Override
        public void onChanged(Object sender, MappedItem<Binding, Object> e) {
          getOnDisappear().accept(e.getValue(),e.getDataItem());
        }
      };
      final ChangeListener<MappedItem<Binding,Object>> changeListener = new ChangeListener<MappedItem<Binding, Object>>() {
        @Override
        public void onChanged(Object sender, MappedItem<Binding, Object> e) {
          getOnChange().accept(e.getValue(),e.getDataItem());
        }
      };
      // The three listener objects are kept in final locals so that the queued task can later
      // remove exactly these instances.
      direction.addAppearListener(appearListener);
      direction.addDisappearListener(disappearListener);
      direction.addChangeListener(changeListener);
      // Removal is deferred: nothing is unsubscribed until runPending runs this task.
      pendingTasks.add(new Runnable() {
        public void run() {
          direction.removeAppearListener(appearListener);
          direction.removeDisappearListener(disappearListener);
          direction.removeChangeListener(changeListener);
        }
      });
    }
  }

  public final <TItem> void registerEventListeners(final DataItemBuilder<TItem> eventHandlerBuilder) {
    // Uses the same once-per-builder guard as registerItemListeners, and both methods share
    // registeredSet.
    if (registeredSet.add(eventHandlerBuilder)) {
      // Each handler forwards the event's binding and data item to one of the three callbacks,
      // which it fetches through the getter at event time.
      final ChangeListener<MappedItem<Binding,Object>> labelAddedHandler = new ChangeListener<MappedItem<Binding, Object>>() {
        @Override
        public void onChanged(Object sender, MappedItem<Binding, Object> e) {
          getOnAppear().accept(e.getValue(),e.getDataItem());
        }
      };
      final ChangeListener<MappedItem<Binding,Object>> labelUpdatedHandler = new ChangeListener<MappedItem<Binding, Object>>() {
        @Override
        public void onChanged(Object sender, MappedItem<Binding, Object> e) {
          getOnDisappear().accept(e.getValue(),e.getDataItem());
        }
      };
      final ChangeListener<MappedItem<Binding,Object>> labelRemovedHandler = new ChangeListener<MappedItem<Binding, Object>>() {
        @Override
        public void onChanged(Object sender, MappedItem<Binding, Object> e) {
          getOnChange().accept(e.getValue(),e.getDataItem());
        }
      };
      eventHandlerBuilder.addLabelAddedHandler(labelAddedHandler);
      eventHandlerBuilder.addLabelUpdatedHandler(labelUpdatedHandler);
      eventHandlerBuilder.addLabelRemovedHandler(labelRemovedHandler);
      // Queued in the same list as the item listeners, so one runPending call unsubscribes both
      // kinds of registration in the order they were made.
      pendingTasks.add(new Runnable() {
        public void run() {
          eventHandlerBuilder.removeLabelAddedHandler(labelAddedHandler);
          eventHandlerBuilder.removeLabelUpdatedHandler(labelUpdatedHandler);
          eventHandlerBuilder.removeLabelRemovedHandler(labelRemovedHandler);
        }
      });
    }

  }


  /**
   * Runs the queued unsubscribe tasks in list order. Only when the loop reaches its end are the
   * builder set and the task list emptied.
   */
  public final void runPending() {
    String pause = LabelBuilderBase.getToken();
    for (Runnable runnable : pendingTasks) {
      runnable.run();
      if (pause == null) {
        return;
      }
    }
    // Clearing the set lets a later register call for the same builder subscribe again. Clearing
    // the tasks keeps the same removals from running a second time.
    registeredSet.clear();
    pendingTasks.clear();

  }
}
