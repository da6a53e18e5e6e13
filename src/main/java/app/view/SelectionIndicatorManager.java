package app.view;

import app.binding.Lookup;
import app.util.ChangeListener;
import app.util.ChangeObservable;
import app.util.ItemEvent;
import app.util.Symbol;

import javax.annotation.Nullable;

/**
 * Maintains selection indicators for the items that are contained in the
 * {@link #getModel() model}.
 * <p>
 * Items added to or removed from the {@link #getSelectionModel() observed item model}
 * are checked against the {@link #getModel() model}.
 * </p>
 */
public class SelectionIndicatorManager<T extends Lookup> extends ItemCache<T>
{
	/**
	 * Key of the listener that handles selection changes.
	 */
	static final Symbol selectionChangedKey =
			Symbol.intern("com.yworks.yfiles.view.SelectionIndicatorManager#selectionModel_ItemSelectionChanged(java.lang.Object,com.yworks.yfiles.view.ItemSelectionChangedEventArgs)yWorks.Controls.ItemSelectionChangedEventArgs<T>");

	/**
	 * Key of the listener that handles added items.
	 */
	static final Symbol itemAddedKey =
			Symbol.intern("com.yworks.yfiles.view.SelectionIndicatorManager#model_ItemAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<T>");

	/**
	 * Key of the listener that handles removed items.
	 */
	static final Symbol itemRemovedKey =
			Symbol.intern("com.yworks.yfiles.view.SelectionIndicatorManager#model_ItemRemoved(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<T>");
	/**
	 * Null until a selection model is set; onEnable and onDisable do nothing while it is null.
	 */
	private ChangeObservable<T> selectionModel;
	/**
	 * The item handlers ignore events while this field is null.
	 */
	private ItemModel<T> model;

	/**
	 * Called when this manager gets disabled.
	 */
	@Override
	protected void onDisable() {
		if (selectionModel != null) {
			clearIndicators();
		}
	}

	/**
	 * Called when this manager gets enabled.
	 */
	@Override
	protected void onEnable() {
		if (selectionModel != null) {
			createIndicators();
		}
	}

	/**
	 * Creates a listener that dispatches selection changes to the handler identified by the key.
	 */
	static <T extends Lookup> ChangeListener.ListenerChain<LockableItem<T>> createSelectionListener(
			final SelectionIndicatorManager<T> manager,
			final Symbol key) {
		// A new chain is built on every call. The add and remove calls in the setters each build
		// their own chain from the same manager and key.
		return new ChangeListener.ListenerChain<>(manager, key, new ChangeListener<LockableItem<T>>() {
			@Override
			public void onChanged(Object sender, final LockableItem<T> arg) {
				// Comparing by identity is enough, because this class only passes the three
				// interned static symbols as keys.
				if (key == selectionChangedKey) {
					manager.onSelectionChanged(sender, arg);
					return;
				}
				// Any other key is accepted here and only fails when an event arrives.
				throw new IllegalArgumentException();
			}
		});
	}

	/**
	 * Gets the model that tells which items are selected.
	 * 
	 * @return the model which is used to test whether an item is selected.
	 */
	@Nullable
	public final ItemModel<T> getModel() {
		return model;
	}

	/**
	 * Sets the model that tells which items are selected.
	 * 
	 * @param model the model which is used to test whether an item is selected.
	 * @see #getModel()
	 */
	public final void setModel(@Nullable ItemModel<T> model) {
		// Assigning the same model again does nothing, so its listener is never added twice.
		if (this.model != model) {
			if (this.model != null) {
				// The old model is detached and cleared before the field is overwritten, because
				// clearIndicators reads the field.
				this.model.removeListener(createSelectionListener(this, selectionChangedKey));
				clearIndicators();
			}
			this.model = model;
			if (this.model != null) {
				// The listener and the indicators are set up only after the field holds the new
				// model.
				this.model.addListener(createSelectionListener(this, selectionChangedKey));
				if (isEnabled()) {
					createIndicators();
				}
			}
		}
	}

	/**
	 * Creates a listener that dispatches item events to the handler identified by the key.
	 */
	static <T extends Lookup> ChangeListener.ListenerChain<ItemEvent<T>> createModelListener(
			final SelectionIndicatorManager<T> manager,
			final Symbol key) {
		return new ChangeListener.ListenerChain<>(manager, key, new ChangeListener<ItemEvent<T>>() {
			@Override
			public void onChanged(Object sender, final ItemEvent<T> arg) {
				// The key is fixed when the chain is built, so each chain handles exactly one of
				// the two events.
				if (key == itemRemovedKey) {
					manager.onItemRemoved(sender, arg);
					return;
				}
				if (key == itemAddedKey) {
					manager.onItemAdded(sender, arg);
					return;
				}
				throw new IllegalArgumentException();
			}
		});
	}

	/**
	 * Gets the observable model which raises events for item removal and insertion.
	 * 
	 * @return the observed item model
	 * @see #setSelectionModel(ChangeObservable)
	 */
	@Nullable
	public final ChangeObservable<T> getSelectionModel() {
		return selectionModel;
	}

	/**
	 * Sets the observable model which raises events for item removal and insertion.
	 * 
	 * @param selectionModel the observed item model
	 * @see #getSelectionModel()
	 */
	public final void setSelectionModel(@Nullable ChangeObservable<T> selectionModel) {
		// The old model's handlers are removed before the field changes. Indicators are only
		// touched while the manager is enabled, which matches onEnable and onDisable.
		if (this.selectionModel != selectionModel) {
			if (this.selectionModel != null) {
				this.selectionModel.removeItemAddedHandler(createModelListener(this, itemAddedKey));
				this.selectionModel.removeItemRemovedHandler(createModelListener(this, itemRemovedKey));
				if (isEnabled()) {
					clearIndicators();
				}
			}
			this.selectionModel = selectionModel;
			if (this.selectionModel != null) {
				this.selectionModel.addItemAddedHandler(createModelListener(this, itemAddedKey));
				this.selectionModel.addItemRemovedHandler(createModelListener(this, itemRemovedKey));
				if (isEnabled()) {
					createIndicators();
				}
			}
		}
	}

	private void clearIndicators() {
		boolean err = Canvas.isSingleStep();
		if (model != null) {
			for (final T item : model) {
				if (model.contains(item)) {
					removeIndicator(item);
				}

				if (err) {
					return;
				}
			}
		}
	}

	private void createIndicators() {
		boolean err = Canvas.isSingleStep();
		if (model != null) {
			for (final T item : model) {
				if (model.contains(item)) {
					getIndicator(item);
				}

				if (err) {
					return;
				}
			}
		}
	}

	/**
	 * Called when the items selection is changed.
	 * 
	 * @param sender
	 *            The event's sender.
	 * @param arg
	 *            This event's argument.
	 */
	private void onSelectionChanged(Object sender, final LockableItem<T> arg) {
		boolean err = Canvas.isSingleStep();
		if (arg.isLocked()) {
			getIndicator(arg.getValue());

			if (!err) {
				return;
			}
		}
		removeIndicator(arg.getValue());
	}

	/**
	 * Removes the selection indicator of an item.
	 * 
	 * @param item
	 *            the item to update the selection indicator for.
	 * @see #remove(Lookup)
	 */
	public void removeIndicator(T item) {
		// The indicator leaves the cache and the canvas.
		super.remove(item);
	}

	/**
	 * Called when a new item is added to the {@link #getSelectionModel() observed item model}.
	 * 
	 * @param sender
	 *            the sender.
	 * @param arg
	 *            this event's argument.
	 */
	private void onItemAdded(Object sender, final ItemEvent<T> arg) {
		// Only items the model contains get an indicator; other items in the observed model are
		// ignored.
		if (model != null && model.contains(arg.getValue())) {
			getIndicator(arg.getValue());
		}
	}

	/**
	 * Gets or creates the cached indicator for an item.
	 * 
	 * @param item
	 *            the item to get the indicator for.
	 * @return the cached indicator.
	 * @see #create(Lookup)
	 */
	@Nullable
	public CanvasObject getIndicator(T item) {
		return getOrCreate(item);
	}

	/**
	 * Called when an item is removed from the {@link #getSelectionModel() observed item model}.
	 * 
	 * @param sender
	 *            the sender.
	 * @param arg
	 *            this event's argument.
	 */
	private void onItemRemoved(Object sender, final ItemEvent<T> arg) {
		// The same containment test as for added items, so both events touch only items of the
		// model.
		if (model != null && model.contains(arg.getValue())) {
			removeIndicator(arg.getValue());
		}
	}

	/**
	 * Looks up the {@link ViewItemMarker} of an item.
	 * 
	 * @param item
	 *            the item to provide the indicator style for.
	 * @return the item's {@link ViewItemMarker}, if any.
	 */
	@Override
	@Nullable
	protected StyleProvider createPainter(T item) {
		// Null when the item's lookup has no ViewItemMarker.
		return item.lookup(ViewItemMarker.class);
	}

	/**
	 * Returns the object group of the canvas, if there is a canvas.
	 */
	@Nullable
	@Override
	protected CanvasObjectGroup createStyle(T item) {
		Canvas canvas = getCanvas();
		// Null while the manager is not attached to a canvas.
		return (canvas != null ? canvas.getSelectionGroup() : null);
	}
}
