/*
 * Keeps the entries of an ItemCache in step with the items of an ItemModel selection. A
 * ListenerChain registered on the model routes each change to onSelectionChanged. That method
 * creates an entry when the change is locked, repaints the canvas, and drops the entry when the
 * manager is enabled. Swapping the model or toggling enabled walks the model's items:
 * addHighlights removes their entries and removeHighlights creates them through getOrCreate. The
 * constructor installs a FilterableSet, so a model is present from the start. Entries get their
 * painter from the item's ViewportListener lookup and are placed in the canvas highlight group.
 */
package app.view;

import java.util.Iterator;

import javax.annotation.Nullable;

import app.util.ChangeListener;
import app.util.Symbol;
import app.binding.Lookup;

/**
 * Keeps highlight indicators in sync with the items of a selection model.
 */
public class HighlightIndicatorManager<T extends Lookup> extends ItemCache<T>
{	
	/**
	 * On disable, walks the current model and removes the cache entry of its items.
	 */
	@Override
	protected void onDisable()
	{
		if (selectionModel != null)
		{
			addHighlights();
		}
	}

	/**
	 * On enable, creates cache entries for the current model's items.
	 */
	@Override protected void onEnable()
	{
		if (selectionModel != null)
		{
			removeHighlights();
		}
	}

	public HighlightIndicatorManager()
	{
		this.setSelectionModel(new FilterableSet());
	}

	/**
	 * A new chain is built on every call. It wraps one listener that only accepts the
	 * selectionChangedKey symbol; any other key makes each change throw IllegalArgumentException.
	 */
	static <T extends Lookup> ChangeListener.ListenerChain<LockableItem<T>> createListener(HighlightIndicatorManager<T> owner, Symbol analyzeErrors)
	{
		return new ChangeListener.ListenerChain<>(owner, analyzeErrors, new ChangeListener<LockableItem<T>>() {
			@Override
			public void onChanged(Object sender, LockableItem<T> args)
			{
				try {
					// The symbols are compared by reference, not with equals.
					if (analyzeErrors == selectionChangedKey)
					{
						owner.onSelectionChanged(sender, args);
						return;
					}
				} catch (IllegalArgumentException e) {
					// An IllegalArgumentException thrown by onSelectionChanged is rethrown
					// unchanged, so it is not confused with the one thrown below for a foreign
					// key.
					throw passThrough(e);
				}
				throw new IllegalArgumentException();
			}
			private static IllegalArgumentException passThrough(IllegalArgumentException e) {
				return e;
			}
		});
	}

	private ItemModel<T> selectionModel;

	@Nullable
	public final ItemModel<T> getSelectionModel()
	{
		return this.selectionModel;
	}

	/**
	 * Passing the current model is a no-op; null is allowed and simply detaches. The old model is
	 * unhooked and, if enabled, its items' entries are removed before the field changes. Then the
	 * new model is hooked and its items get entries.
	 */
	public final void setSelectionModel(@Nullable ItemModel<T> value)
	{
		if (this.selectionModel != value)
		{
			if (this.selectionModel != null)
			{
				this.selectionModel.removeListener(createListener(this, selectionChangedKey));
				if (this.isEnabled())
				{
					this.addHighlights();
				}
			}
			this.selectionModel = value;
			if (this.selectionModel != null)
			{
				this.selectionModel.addListener(createListener(this, selectionChangedKey));
				if (this.isEnabled())
				{
					this.removeHighlights();
				}
			}
		}
	}

	/**
	 * Every iterated item comes from the model itself, so the contains check passes and remove
	 * runs. Unless Canvas.isDeferredMode() is true, the loop returns after the first item.
	 */
	private void addHighlights()
	{
		boolean isImmediate = Canvas.isDeferredMode();
		if (this.selectionModel == null)
		{
			return;
		}

		Iterator iterator = this.selectionModel.iterator();
		while (iterator.hasNext())
		{
			Lookup event = (Lookup) iterator.next();
			if (this.selectionModel.contains((T) event))
			{
				remove((T) event);
			}
			if (!isImmediate) {
				return;
			}
		}
	}

	/**
	 * Creates or reuses an entry per model item; outside deferred mode only the first item is
	 * handled.
	 */
	private void removeHighlights()
	{
		boolean isImmediate = Canvas.isDeferredMode();

		if (this.selectionModel == null)
		{
			return;
		}

		Iterator iterator = this.selectionModel.iterator();
		while (iterator.hasNext())
		{
			Lookup event = (Lookup) iterator.next();
			this.getOrCreate((T) event);
			if (!isImmediate) {
				return;
			}
		}
	}

	/**
	 * The same symbol is passed when adding and removing the listener and is matched in
	 * createListener.
	 */
	static final Symbol selectionChangedKey = Symbol.intern("com.yworks.yfiles.view.HighlightIndicatorManager#selectionModel_ItemSelectionChanged(java.lang.Object,com.yworks.yfiles.view.ItemSelectionChangedEventArgs)yWorks.Controls.ItemSelectionChangedEventArgs<T>");

	/**
	 * Called whenever the selection model changes.
	 */
	private void onSelectionChanged(Object sender, LockableItem<T> ItemSelectionChangedEventArgs)
	{
		// Example: with deferred mode off, an enabled manager and a locked change, the entry is
		// created, the canvas is repainted and the same entry is then removed. With deferred mode
		// on, a locked change stops right after creation.
		boolean isImmediate = Canvas.isDeferredMode();
		if (ItemSelectionChangedEventArgs.isLocked())
		{
			this.getOrCreate(ItemSelectionChangedEventArgs.getValue());
			if (isImmediate)
			{
				return;
			}
		}

		Canvas canvas = this.getCanvas();
		if (canvas != null)
		{
			canvas.repaint();
		}

		// A disabled manager only repaints; the cache is left as it is.
		if (!this.isEnabled())
		{
			return;
		}

		this.remove(ItemSelectionChangedEventArgs.getValue());
	}
	
	/**
	 * This and the two item helpers do nothing while no model is set.
	 */
	public void clearSelection()
	{
		if (this.getSelectionModel() != null) {
			this.getSelectionModel().clear();
		}
	}

	public void selectItem(T item)
	{
		if (this.getSelectionModel() != null) {
			this.getSelectionModel().setSelected(item, true);
		}
	}

	public void deselectItem(T item)
	{
		if (this.getSelectionModel() != null) {
			this.getSelectionModel().setSelected(item, false);
		}
	}

	/**
	 * The painter is whatever the item's lookup yields for ViewportListener.
	 */
	@Override
	protected StyleProvider createPainter(final T item)
	{
		return item.lookup(ViewportListener.class);
	}

	/**
	 * Yields null when the manager is not attached to a canvas.
	 */
	@Override
	@Nullable
	protected CanvasObjectGroup createStyle(final T item)
	{
		Canvas canvas = this.getCanvas();
		return canvas != null ? canvas.getHighlightGroup() : null;
	}
}
