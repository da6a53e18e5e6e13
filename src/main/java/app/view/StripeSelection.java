/*
 * Tracks a selection made of two kinds of items, stripes (Container2) and rows (LabelBuilder),
 * each kept in its own FilterableSet and exposed together through a composite ChangeObservable.
 * Changes go from setSelected into setStripeSelected or setRowSelected. Those update the set,
 * register or unregister the item's lookup context with the synchronization helper on a real state
 * change, and may clear the other kind. The composite's add and remove events become LockableItem
 * notifications for listeners. The left flag allows stripes and rows together, and the right flag
 * allows items from several contexts at once.
 */
package app.view;

import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;
import app.util.ChangeObservable;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.ItemEvent;
import app.util.ListUtils;
import app.util.Marker;
import app.util.QueryIterable;
import app.util.Symbol;
import app.binding.Container2;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.LabelNode;
import app.binding.LabelBuilder;
import app.binding.TreeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Keeps the selected stripes of tables.
 */
public class StripeSelection implements DualListModel, QueryIterable<LabelNode> {
	/**
	 * Backs the left flag; while false, every change to a stripe clears all rows and every change
	 * to a row clears all stripes. It starts false, so by default only one kind stays selected.
	 */
	private boolean notifying;
	/**
	 * Backs the right flag; while false, selecting an item first deselects selected items whose
	 * lookup context differs, keeping the selection within one context.
	 */
	private boolean selectable = true;
	@Nonnull
	private final FilterableSet<Container2> stripes;
	@Nonnull
	private final FilterableSet<LabelBuilder> rows;
	/**
	 * Its size is the count, and its add and remove events drive the outgoing notifications.
	 */
	@Nonnull
	private final ChangeObservable<LabelNode> selection;
	/**
	 * Receives register and unregister calls for lookup contexts and calls back into this
	 * selection through the handlers installed in the constructor.
	 */
	@Nonnull
	private final StripeSynchronizationHelper changeDispatcher;

	@Override
	public final boolean isLeftEnabled() {
		return this.notifying;
	}

	@Override
	public final void setLeftEnabled(boolean value) {
		this.notifying = value;
	}

	@Override
	public final boolean isRightEnabled() {
		return this.selectable;
	}

	@Override
	public final void setRightEnabled(boolean value) {
		this.selectable = value;
	}

	/**
	 * Builds a listener bound to a symbol: ITEM_ADDED forwards to fireItemAdded and ITEM_REMOVED
	 * to fireItemRemoved, while any other symbol makes every event throw IllegalArgumentException.
	 * Symbols are compared by reference, so only the interned constants match.
	 */
	static ListenerChain<ItemEvent<LabelNode>>
	createItemAddedListener(StripeSelection owner, Symbol symbol) {
		return new ListenerChain<>(owner, symbol, new ChangeListener<ItemEvent<LabelNode>>() {
			@Override
			public void onChanged(Object sender, ItemEvent<LabelNode> event) {
				try {

					if (symbol == StripeSelection.ITEM_REMOVED) {
						owner.fireItemRemoved(sender, event);
						return;
					}
				} catch (IllegalArgumentException e) {
					throw passThrough(e);
				}

				try {

					if (symbol == StripeSelection.ITEM_ADDED) {
						owner.fireItemAdded(sender, event);
						return;
					}
				} catch (IllegalArgumentException e) {
					throw passThrough(e);
				}

				throw new IllegalArgumentException();
			}

			// Returns its argument unchanged, so each catch block rethrows the same exception
			// object.
			private IllegalArgumentException passThrough(IllegalArgumentException e) {
				return e;
			}
		});
	}

	/**
	 * The next three factories follow the same pattern: only their own symbol (STRIPE_REMOVED,
	 * IS_SELECTED, REMOVE_TABLE_SELECTION) dispatches to the matching private method, and any
	 * other symbol throws IllegalArgumentException on each call.
	 */
	static Consumer<LabelNode>
	createStripeRemovedHandler(StripeSelection owner, Symbol symbol) {
		return new Consumer<LabelNode>() {
			@Override
			public void accept(LabelNode value) {
				try {

					if (symbol == StripeSelection.STRIPE_REMOVED) {
						owner.deselectItem(value);
						return;
					}
				} catch (IllegalArgumentException e) {
					throw passThrough(e);
				}

				throw new IllegalArgumentException();
			}

			private IllegalArgumentException passThrough(IllegalArgumentException e) {
				return e;
			}
		};
	}

	static Predicate<EditableItem>
	createIsSelectedPredicate(StripeSelection owner, Symbol symbol) {
		return new Predicate<EditableItem>() {
			@Override
			public boolean test(EditableItem value) {
				try {

					if (symbol == StripeSelection.IS_SELECTED) {
						return owner.isSelectedItem(value);
					}
				} catch (IllegalArgumentException e) {
					throw passThrough(e);
				}

				throw new IllegalArgumentException();
			}

			private IllegalArgumentException passThrough(IllegalArgumentException e) {
				return e;
			}
		};
	}

	static Consumer<GraphContext>
	createRemoveTableSelectionHandler(StripeSelection owner, Symbol symbol) {
		return new Consumer<GraphContext>() {
			@Override
			public void accept(GraphContext value) {
				try {

					if (symbol == StripeSelection.REMOVE_TABLE_SELECTION) {
						owner.removeTableSelection(value);
						return;
					}
				} catch (IllegalArgumentException e) {
					throw passThrough(e);
				}

				throw new IllegalArgumentException();
			}

			private IllegalArgumentException passThrough(IllegalArgumentException e) {
				return e;
			}
		};
	}

	/**
	 * Initializes a new instance of the Stripe Selection class.
	 */
	public StripeSelection() {
		// Both sets are created before the composite because the composite wraps their item
		// collections directly.
		stripes = new FilterableSet<>();
		rows = new FilterableSet<>();
		selection = ChangeObservable.create(
				Container2.class,
				LabelBuilder.class,
				stripes.getItems(),
				rows.getItems());

		// The same factory serves both events; the symbol passed decides which fire method each
		// handler calls.
		selection.addItemAddedHandler(StripeSelection.createItemAddedListener(this, StripeSelection.ITEM_ADDED));
		selection.addItemRemovedHandler(StripeSelection.createItemAddedListener(this, StripeSelection.ITEM_REMOVED));

		// Wires the helper back into this object: removed stripes are deselected, selection tests
		// go through isSelectedItem, and table removal clears that context's items.
		StripeSynchronizationHelper helper = new StripeSynchronizationHelper();
		helper.setItemHandler(StripeSelection.createStripeRemovedHandler(this, StripeSelection.STRIPE_REMOVED));
		helper.setFilter(StripeSelection.createIsSelectedPredicate(this, StripeSelection.IS_SELECTED));
		helper.setNodeHandler(StripeSelection.createRemoveTableSelectionHandler(this, StripeSelection.REMOVE_TABLE_SELECTION));
		changeDispatcher = helper;
	}

	/**
	 * Interned key that the factory methods read only by identity. Static fields are initialized
	 * when the class loads, before any constructor runs, so their position after the constructor
	 * does not matter.
	 */
	static final Symbol IS_SELECTED = Symbol.intern("com.yworks.yfiles.view.StripeSelection#IsSelectedInternal(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.IModelItem");

	/**
	 * Any item that is not a LabelNode counts as unselected; a LabelNode is checked against the
	 * stripe or row set through contains.
	 */
	private boolean isSelectedItem(@Nonnull EditableItem value) {
		LabelNode node = value instanceof LabelNode ? (LabelNode) value : null;
		return node != null && contains(node);
	}

	static final Symbol REMOVE_TABLE_SELECTION = Symbol.intern("com.yworks.yfiles.view.StripeSelection#RemoveTableSelection(com.yworks.yfiles.graph.ITable)yWorks.Graph.ITable");

	/**
	 * Walks all ports of the context's container, then all nodes of its label builder. Whichever
	 * of them is selected is deselected through the same setters used elsewhere, so unregistering
	 * and cross-clearing happen as for a normal deselect.
	 */
	private void removeTableSelection(@Nonnull GraphContext context) {
		boolean guard = Canvas.isGuardEnabled();
		Iterator items = TreeUtil.getAllPorts(context.getContainer()).iterator();
		while (items.hasNext()) {
			Container2 item = (Container2) items.next();
			if (!guard) {
				return;
			}
			if (isStripeSelected(item)){
				setStripeSelected(item, false);
			}
		}

		Iterator rowIterator = TreeUtil
				.getAllNodes(context.getLabelBuilder())
				.iterator();
		while (rowIterator.hasNext()) {
			LabelBuilder row = (LabelBuilder) rowIterator.next();
			if (isRowSelected(row)){
				setRowSelected(row, false);
			}
			if (!guard) {
				return;
			}
		}
	}

	static final Symbol STRIPE_REMOVED = Symbol.intern("com.yworks.yfiles.view.StripeSelection#StripeRemovedFromModel(com.yworks.yfiles.graph.IStripe)yWorks.Graph.IStripe");

	/**
	 * Writes to the sets directly, bypassing setStripeSelected and setRowSelected, so no
	 * unregister call or cross-clearing happens on this path.
	 */
	private void deselectItem(LabelNode value) {
		// Values that are not Container2 are cast to LabelBuilder. Any other type throws
		// ClassCastException.
		if (value instanceof Container2) {
			stripes.setSelected((Container2) value, false);
			if (Canvas.isGuardEnabled()) {
				return;
			}
		}

		rows.setSelected((LabelBuilder) value, false);
	}

	static final Symbol ITEM_REMOVED = Symbol.intern("com.yworks.yfiles.view.StripeSelection#selectionComposite_ItemRemoved(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.IStripe>");

	/**
	 * Wraps the removed item with false so listeners can tell a removal from an addition, which
	 * fireItemAdded marks with true; the sender is not used.
	 */
	private void fireItemRemoved(Object sender, @Nonnull ItemEvent<LabelNode> event) {
		fireSelectionChanged(new LockableItem<>(event.getValue(), false));
	}

	static final Symbol ITEM_ADDED = Symbol.intern("com.yworks.yfiles.view.StripeSelection#selectionComposite_ItemAdded(java.lang.Object,com.yworks.yfiles.utils.ItemEventArgs)yWorks.Utils.ItemEventArgs<yWorks.Graph.IStripe>");

	private void fireItemAdded(Object sender, @Nonnull ItemEvent<LabelNode> event) {
		fireSelectionChanged(new LockableItem<>(event.getValue(), true));
	}

	/**
	 * Triggers the selection changed event.
	 * @param e the event args
	 */
	protected void fireSelectionChanged(@Nonnull LockableItem<LabelNode> e) {
		// With no listener added, the chain is null and the event is dropped.
		if (selectionListener != null) {
			selectionListener.onChanged(this, e);
		}
	}

		/**
		 * Null until the first addListener, then reassigned by ArrayUtil.add and ArrayUtil.remove
		 * on each change.
		 */
		private ListenerChain<LockableItem<LabelNode>> selectionListener;

	@Override
	public final ItemModel<Container2> getLeftList() {
		return stripes;
	}

	@Override
	public final ItemModel<LabelBuilder> getRightList() {
		return rows;
	}

	@Override
	public final Cursor2<LabelNode> iterator2() {
			return CollectionUtils.cursorOf(selection);
	}

	private boolean isStripeSelected(Container2 value) {
		return stripes.contains(value);
	}

	private boolean isRowSelected(LabelBuilder value) {
		return rows.contains(value);
	}

	@Override
	public final boolean contains(@Nonnull LabelNode value) {
		Container2 stripe = value instanceof Container2 ? (Container2) value : null;
		if (stripe != null) {
			return isStripeSelected(stripe);
		}

		LabelBuilder row = value instanceof LabelBuilder ? (LabelBuilder) value : null;
		if (row != null) {
			return isRowSelected(row);
		}

		return false;
	}

	/**
	 * Reads the old state before changing the set, so the helper is told only on a real change:
	 * selecting an already selected stripe updates the set but skips setRegistered. When the left
	 * flag is off, rows are cleared afterward on both select and deselect.
	 */
	private void setStripeSelected(Container2 value, boolean shouldSelect) {
		boolean flag = isStripeSelected(value);
		stripes.setSelected(value, shouldSelect);

		if (flag != shouldSelect) {
			changeDispatcher.setRegistered(value.getLookup(), shouldSelect);
		}

		if (!isLeftEnabled()) {
			clearRows();
		}
	}

	/**
	 * Mirror of setStripeSelected for rows. With the left flag off it clears every stripe, so
	 * selecting a row while stripe S is selected leaves only the row.
	 */
	private void setRowSelected(LabelBuilder value, boolean shouldSelect) {
		boolean flag = isRowSelected(value);
		rows.setSelected(value, shouldSelect);

		if (flag != shouldSelect) {
			changeDispatcher.setRegistered(value.getLookup(), shouldSelect);
		}

		if (!isLeftEnabled()) {
			clearStripes();
		}
	}

	/**
	 * Unregisters each selected stripe's context so the helper is told before the set is emptied;
	 * clearRows does the same for rows.
	 */
	private void clearStripes() {
		boolean guard = Canvas.isGuardSet();
		for (Container2 item : stripes) {
			if (guard) {
				break;
			}
			if (isStripeSelected(item)) {
				changeDispatcher.setRegistered(item.getLookup(), false);
			}
		}

		stripes.clear();
	}

	private void clearRows() {
		boolean guard = Canvas.isGuardEnabled();
		for (LabelBuilder row : rows) {
			if (!guard) {
				break;
			}
			if (isRowSelected(row)) {
				changeDispatcher.setRegistered(row.getLookup(), false);
			}
		}

		rows.clear();
	}

	@Override
	public final void setSelected(@Nonnull LabelNode item, boolean selected) {
		boolean guard = Canvas.isGuardSet();
		LabelNode checked = item;
		// without multi-table selection, items of another context are deselected first
		if (selected) {
			if (!isRightEnabled()) {
				ArrayList<LabelNode> old = ListUtils.toArrayList(selection);
				GraphContext current = item.getLookup();
				for (LabelNode i : old) {
					if (guard) {
						checked = i;
						break;
					}
					if (i.getLookup() != current) {
						Container2 stripe = i instanceof Container2 ? (Container2) i : null;
						if (stripe != null) {
							setStripeSelected(stripe, false);
						} else {
							LabelBuilder row = i instanceof LabelBuilder ? (LabelBuilder) i : null;
							if (row != null) {
								setRowSelected(row, false);
							}
						}
					}
				}
			}
		}

		Container2 stripe = checked instanceof Container2 ? (Container2) item : null;
		if (stripe != null) {
			setStripeSelected(stripe, selected);
			if (!guard) {
				return;
			}
		}

		LabelBuilder row = item instanceof LabelBuilder ? (LabelBuilder) item : null;
		if (row != null) {
			setRowSelected(row, selected);
		}
	}

	@Override
	public final int getCount() {
		return selection.size();
	}

		/**
		 * Exposes the helper's graph; applyChangeSet below replaces it.
		 */
		final Graph getChangeSet() {
			return changeDispatcher.getGraph();
		}

		@Deprecated
	@Marker
		public final void applyChangeSet(Graph value) {
			changeDispatcher.setGraph(value);
		}

	/**
	 * Adds an event listener.
	 * @param listener the listener
	 */
	@Override
	public final void addListener(@Nonnull ChangeListener<LockableItem<LabelNode>> listener) {
		// Wraps the listener with ListenerChain.of and appends it; removeListener below wraps the
		// same way before removing.
		selectionListener = ArrayUtil.add(selectionListener, ListenerChain.of(listener));
	}

	/**
	 * Removes an event listener.
	 * @param listener the listener
	 */
	@Override
	public final void removeListener(@Nonnull ChangeListener<LockableItem<LabelNode>> listener) {
		selectionListener = ArrayUtil.remove(selectionListener, ListenerChain.of(listener));
	}

	@Override
	public final void clear() {
		// Stripes are cleared before rows; each step unregisters the selected items' contexts
		// before emptying its set.
		clearStripes();
		clearRows();
	}

}
