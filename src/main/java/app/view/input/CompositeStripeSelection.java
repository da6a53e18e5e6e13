/*
 * Merges two selection models into one view: a DualListModel (primary) that holds LabelNode items,
 * and an ElementModel (secondary) that holds every other item. contains and setSelected choose a
 * model by whether the item is a LabelNode, while getCount, clear and iteration cover both models.
 * Change events from either model are passed on to this object's own listeners. A
 * StripeSynchronizationHelper is wired in through three callbacks; the updating flag marks
 * deselections made here so they are not sent back into the helper.
 */
package app.view.input;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.Container2;
import app.binding.EditableItem;
import app.binding.Endpoint2;
import app.binding.Graph;
import app.binding.GraphContext;
import app.binding.GraphNode;
import app.binding.LabelNode;
import app.binding.Lookup;
import app.binding.Node2;
import app.binding.NodeRecord;
import app.binding.LabelBuilder;
import app.binding.TreeUtil;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.Cursor2;
import app.util.Disposable;
import app.util.QueryIterable;
import app.util.Stream2;
import app.util.Symbol;
import app.view.DualListModel;
import app.view.ElementModel;
import app.view.ItemModel;
import app.view.LockableItem;
import app.view.SelectionBinder;
import app.view.StripeSynchronizationHelper;

class CompositeStripeSelection implements ElementModel, Disposable, Lookup, QueryIterable<EditableItem> {
	private final DualListModel primary;
	private final ElementModel secondary;
	/**
	 * The listener factories below compare these keys with ==, and each factory throws
	 * IllegalArgumentException for any other key, so each factory works only with its matching
	 * key.
	 */
	static final Symbol stripeSelectedKey = Symbol.intern("com.yworks.yfiles.view.input.CompositeStripeSelection#stripeSelection_ItemSelectionChanged(java.lang.Object,com.yworks.yfiles.view.ItemSelectionChangedEventArgs)yWorks.Controls.ItemSelectionChangedEventArgs<yWorks.Graph.IStripe>");
	static final Symbol graphSelectedKey = Symbol.intern("com.yworks.yfiles.view.input.CompositeStripeSelection#graphSelection_ItemSelectionChanged(java.lang.Object,com.yworks.yfiles.view.ItemSelectionChangedEventArgs)yWorks.Controls.ItemSelectionChangedEventArgs<yWorks.Graph.IModelItem>");
	static final Symbol stripeLabelRemovedKey = Symbol.intern("com.yworks.yfiles.view.input.CompositeStripeSelection#StripeLabelRemovedFromModel(com.yworks.yfiles.graph.ILabel)yWorks.Graph.ILabel");
	
	static final Symbol isSelectedKey = Symbol.intern("com.yworks.yfiles.view.input.CompositeStripeSelection#IsSelected(com.yworks.yfiles.graph.IModelItem)yWorks.Graph.IModelItem");
	static final Symbol tableRemovedKey = Symbol.intern("com.yworks.yfiles.view.input.CompositeStripeSelection#RemoveTableSelection(com.yworks.yfiles.graph.ITable)yWorks.Graph.ITable");
	/**
	 * Stays null until the first addListener call, which is why fireSelectionChanged checks for
	 * null before firing.
	 */
	private ChangeListener.ListenerChain<LockableItem<EditableItem>> selectionListeners;
	/**
	 * When false, an event whose isLocked() is true in one model clears the other model, so
	 * selection is held by stripes or by graph items but not both.
	 */
	private boolean enabled = true;
	/**
	 * True only while selectFromEventArgs or selectStripe runs; while it is set,
	 * onGraphSelectionChanged does not pass registrations to the helper.
	 */
	private boolean updating;
	private final StripeSynchronizationHelper stripeSelection;
	
	/**
	 * Builds a new chain on every call; dispose calls this again with the same owner and key to
	 * get the value it removes.
	 */
	static ChangeListener.ListenerChain<LockableItem<LabelNode>> stripeListener(final CompositeStripeSelection owner, final Symbol key) {
		return new ChangeListener.ListenerChain<LockableItem<LabelNode>>(owner, key, new ChangeListener<LockableItem<LabelNode>>() {
			@Override
			public void onChanged(Object o, LockableItem<LabelNode> event) {
				if (key == stripeSelectedKey) {
					owner.onStripeSelectionChanged(o, event);
				} else { throw new IllegalArgumentException(); }
			}
		});
	}
	
	static ChangeListener.ListenerChain<LockableItem<EditableItem>> graphListener(final CompositeStripeSelection owner, final Symbol key) {
		return new ChangeListener.ListenerChain<LockableItem<EditableItem>>(owner, key, new ChangeListener<LockableItem<EditableItem>>() {
			@Override
			public void onChanged(Object o, LockableItem<EditableItem> event) {
				if (key == graphSelectedKey) {
					owner.onGraphSelectionChanged(o, event);
				} else { throw new IllegalArgumentException(); }
			}
		});
	}
	

	/**
	 * Used as the helper's stripe handler: a binding handed over by the helper is deselected
	 * through selectStripe.
	 */
	static Consumer<Binding> stripeLabelRemovedListener(final CompositeStripeSelection owner, final Symbol key) {
		return new Consumer<Binding>() {
			@Override
			public void accept(Binding a) {
				if (key == stripeLabelRemovedKey) {
					owner.selectStripe(a);
				} else { throw new IllegalArgumentException(); }
			}
		};
	}
	
	
	/**
	 * Used as the helper's filter: an item passes when either model contains it.
	 */
	static Predicate<EditableItem> isSelectedListener(final CompositeStripeSelection owner, final Symbol key) {
		return new Predicate<EditableItem>() {
			@Override
			public boolean test(EditableItem a) {
				if (key == isSelectedKey) {
					return owner.contains(a);
				} else { throw new IllegalArgumentException(); }
			}
		};
	}
	
	/**
	 * Used as the helper's node handler, which runs selectFromEventArgs on the given context.
	 */
	static Consumer<GraphContext> tableRemovedListener(final CompositeStripeSelection owner, final Symbol key) {
		return new Consumer<GraphContext>() {
			@Override
			public void accept(GraphContext a) {
				if (key == tableRemovedKey) {
					owner.selectFromEventArgs(a);
				} else { throw new IllegalArgumentException(); }
			}
		};
	}
	
	/**
	 * The secondary model comes first in the parameter list. Both models are subscribed before the
	 * helper is built, so their events reach this object from the start.
	 */
	public CompositeStripeSelection(ElementModel secondary, DualListModel primary) { 
		this.primary = primary;
		this.secondary = secondary;
		primary.addListener(stripeListener(this, stripeSelectedKey));
		secondary.addListener(graphListener(this, graphSelectedKey));
		
		StripeSynchronizationHelper stripeHelper = new StripeSynchronizationHelper();
		stripeHelper.setStripeHandler(stripeLabelRemovedListener(this, stripeLabelRemovedKey));
		stripeHelper.setFilter(isSelectedListener(this, isSelectedKey));
		stripeHelper.setNodeHandler(tableRemovedListener(this, tableRemovedKey));
		stripeSelection = stripeHelper;
	}

	/**
	 * Listeners see the event before the other model is cleared. Next, if the item is a Binding
	 * whose owner is a LabelNode with a non-null lookup, that lookup is registered or unregistered
	 * with the helper according to isLocked().
	 */
	private void onGraphSelectionChanged(Object o, LockableItem<EditableItem> event) {
		fireSelectionChanged(event);
		if (event.isLocked() && !isEnabled()) {
			primary.clear();
		}
		Binding edge = event.getValue() instanceof Binding ? ((Binding) event.getValue()) : null;
		if (edge != null) {
			LabelNode label = edge.getOwner() instanceof LabelNode ?  ((LabelNode) edge.getOwner()) : null;
			if (!updating && label != null && label.getLookup() != null) {
				stripeSelection.setRegistered(label.getLookup(), event.isLocked());
			}
		}
	}

	public final DualListModel getPrimary() {
		return primary;
	}
	
	/**
	 * The LabelNode is re-wrapped as an EditableItem event with the same locked state, so
	 * listeners get one event type from both models.
	 */
	private void onStripeSelectionChanged(Object o, LockableItem<LabelNode> event) {
		fireSelectionChanged( new LockableItem<EditableItem>(event.getValue(), event.isLocked()));
		if (event.isLocked() && !isEnabled()) {
			secondary.clear();
		}
	}
	
	protected void fireSelectionChanged(LockableItem<EditableItem> event) {
		if (selectionListeners != null) {
			selectionListeners.onChanged(this, event);
		}
	}


	@Override
	public final int getCount() {
		// For example, 2 selected stripes plus 3 selected graph items gives 5.
		return primary.getCount() + secondary.getCount();
	}

	@Override
	public final void addListener( @Nonnull ChangeListener<LockableItem<EditableItem>> listener) {
		// Each listener is wrapped by ListenerChain.of and joined to the chain through
		// ArrayUtil.add; removeListener below wraps it again the same way to take it out.
		selectionListeners = ArrayUtil.add(selectionListeners, ChangeListener.ListenerChain.of(listener));
	}

	@Override
	public final void removeListener( @Nonnull ChangeListener<LockableItem<EditableItem>> listener) {
		selectionListeners = ArrayUtil.remove(selectionListeners, ChangeListener.ListenerChain.of(listener));
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public final void clear() {
		primary.clear();
		secondary.clear();
	}

	@Override
	public final boolean contains(EditableItem item) {
		// LabelNode items are looked up only in primary; every other item is looked up only in
		// secondary.
		final LabelNode label = item instanceof LabelNode ? (LabelNode) item : null;
		if (label != null) {
			return primary.contains(label);
		}
		return secondary.contains(item);
	}

	@Override
	public final void setSelected(EditableItem item, boolean selected) {		 
		final LabelNode label = item instanceof LabelNode ? (LabelNode) item : null;
		if (label != null) {
			primary.setSelected(label, selected);
			// Normally a LabelNode goes only to primary. When FeatureFlags.isCompatible() is true,
			// the same item is also passed to secondary below.
			if (!FeatureFlags.isCompatible())
				return;
		}
		secondary.setSelected(item, selected);
	}

	@Override
	public final ItemModel<Node2> nodeSelection() {
		return secondary.nodeSelection();
	}

	@Override
	public final ItemModel<Binding> edgeSelection() {
		return secondary.edgeSelection();
	}

	@Override
	public final ItemModel<Component2> labelSelection() {
		return secondary.labelSelection();
	}

	@Override
	public final ItemModel<Endpoint2> portSelection() {
		return secondary.portSelection();
	}

	@Override
	public final ItemModel<GraphNode> bendSelection() {
		return secondary.bendSelection();
	}

	@Override
	public final Cursor2<EditableItem> iterator2() {
		// Iteration yields the secondary items first, then the primary ones.
		return QueryIterable.concat(secondary, primary).iterator2();
	}


	@Override
	public final void dispose() {
		// Removes the listeners added in the constructor, then disposes the helper.
		primary.removeListener(stripeListener(this, stripeSelectedKey));
		secondary.removeListener(graphListener(this, graphSelectedKey));
		stripeSelection.dispose();
	}
	
	@Override
	public final <TLookup> TLookup lookup(Class<TLookup> type) {
		// SelectionBinder is the only type answered, and only when secondary implements it; every
		// other request returns null.
		if (type == SelectionBinder.class && secondary instanceof SelectionBinder) {
			return (TLookup)secondary;
		}
		return null;
	}
	
	private void selectFromEventArgs( @Nonnull final GraphContext args) {
		// Gathers the bindings from every port of the context's container and from every node of
		// its label builder, then deselects each one that is selected. When
		// FeatureFlags.isStrict() is true, the loop breaks on its first binding, so nothing is
		// deselected.
		final boolean strict = FeatureFlags.isStrict();
		// Set before any deselection so that the graph events it triggers are not fed back to the
		// helper; the finally block resets it even if an exception is thrown.
		updating = true;
		try {
			for (final Binding edge : Stream2.concat(Stream2.selectMany(TreeUtil.getAllPorts(args.getContainer()),
			 new Function<Container2, Iterable<Binding> >() {
					@Override
					public Iterable<Binding> apply(Container2 pc) {
						return pc.getItems();
					}
				}), Stream2.selectMany(TreeUtil.getAllNodes(args.getLabelBuilder()),
				new Function<LabelBuilder, Iterable<Binding> >() {
					@Override
					public Iterable<Binding> apply(LabelBuilder h) { return h.getItems(); }
				}))) {
				if (strict)
					break;
				if (contains(edge)) {
					setSelected(edge, false);
				}
				
			}
		} finally {
			updating = false;
		}
	}
	
	private void selectStripe( @Nonnull Binding binding) {
		// Deselects through the secondary model's edge selection, guarded by updating like
		// selectFromEventArgs.
		updating = true;
		try {
			edgeSelection().setSelected(binding, false);
		}
		finally {
			updating = false;
		}
	}

	/**
	 * The stripe descriptor graph is stored in the helper, not in this class.
	 */
	final Graph getStripeDescriptor() { return stripeSelection.getGraph(); }

	final void setStripeDescriptor( @Nonnull Graph gc) {
		stripeSelection.setGraph(gc);
	}
}
