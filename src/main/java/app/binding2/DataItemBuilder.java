package app.binding2;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.DefaultBuilderContext;
import app.binding.Graph;
import app.binding.GraphNode;
import app.binding.ItemEventListener;
import app.binding.NodeStyleProperties;
import app.binding.Node2;
import app.binding.StyleRules;
import app.binding.ControlFlags;
import app.geometry.Point;
import app.graph.style.node.FillStyle;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;
import app.util.Stream2;
import app.util.Symbol;

import java.util.Arrays;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Template class for the creation and configuration of items hooked to a {@link Graph}
 * based on a data item.
 * @param <TDataItem> the type of the data item
 */
public class DataItemBuilder<TDataItem> {
	/**
	 * Null until first read through getContext, which creates a default on demand.
	 */
	@Nullable
	private NodeStyleProperties context;

	private final LabelOwnerBuilder<TDataItem> labelHelper;

	/**
	 * These three keys are compared by identity in createListener, so callers must pass these
	 * exact constants.
	 */
	final static Symbol labelAddedKey = Symbol
		.intern("com.yworks.yfiles.graph.builder.EdgeCreator#OnLabelAdded(com.yworks.yfiles.graph.IGraph,com.yworks.yfiles.graph.ILabel,java.lang.Object)yWorks.Graph.IGraphyWorks.Graph.ILabelobject");

	final static Symbol labelUpdatedKey = Symbol
		.intern("com.yworks.yfiles.graph.builder.EdgeCreator#OnLabelUpdated(com.yworks.yfiles.graph.IGraph,com.yworks.yfiles.graph.ILabel,java.lang.Object)yWorks.Graph.IGraphyWorks.Graph.ILabelobject");

	final static Symbol labelRemovedKey = Symbol
		.intern("com.yworks.yfiles.graph.builder.EdgeCreator#OnLabelRemoved(com.yworks.yfiles.graph.IGraph,com.yworks.yfiles.graph.ILabel,java.lang.Object)yWorks.Graph.IGraphyWorks.Graph.ILabelobject");

	/**
	 * Builds a listener that routes a label event to the matching fire method; any key other than
	 * the three label keys makes accept throw IllegalArgumentException.
	 */
	static <TDataItem> ItemEventListener<Graph, Binding, Object> createListener(final DataItemBuilder<TDataItem> builder,
		Symbol key) {
		return new ItemEventListener<Graph, Binding, Object>() {

			@Override
			public void accept(Graph graph, Binding graphElement, Object dataItem) {
				if (key == labelRemovedKey) {
					builder.fireLabelRemoved(graph, graphElement, dataItem);
				} else if (key == labelUpdatedKey) {
					builder.fireLabelUpdated(graph, graphElement, dataItem);
				} else if (key == labelAddedKey) {
					builder.fireLabelAdded(graph, graphElement, dataItem);
				} else {
					throw new IllegalArgumentException();
				}
			}
		};
	}

	private Function<TDataItem, Object> valueProvider;

	private Function<TDataItem, Iterable<Point>> labelsProvider;

	private Function<TDataItem, FillStyle> styleProvider;

	private ListenerChain<MappedItem<Component2, TDataItem>> itemCreatedHandlers;

	private ListenerChain<MappedItem<Component2, TDataItem>> itemConfiguredHandlers;

	private ListenerChain<MappedItem<Binding, Object>> labelAddedHandlers;

	private ListenerChain<MappedItem<Binding, Object>> labelUpdatedHandlers;

	private ListenerChain<MappedItem<Binding, Object>> labelRemovedHandlers;

	public DataItemBuilder() {
		// The default value provider is the identity, so a created item carries its data item as
		// value unless replaced.
		setValueProvider(new Function<TDataItem, Object>() {
			@Override
			public Object apply(TDataItem dataItem) {
				return dataItem;
			}
		});
		// The supplier reads getContext on each call, so label rules follow a later setContext and
		// the context is created lazily.
		labelHelper = new LabelOwnerBuilder<>(createListener(this, labelAddedKey),
			createListener(this, labelUpdatedKey), createListener(this, labelRemovedKey), new Supplier<StyleRules>() {
			@Override
			public StyleRules get() {
				return getContext().getLabels();
			}
		});
	}

	/**
	 * Returns the value provider activated during {@link #createGraphItem(Graph,Node2,Node2,Object)}
	 */
	@Nullable
	public final Function<TDataItem, Object> getValueProvider() {
		return valueProvider;
	}

	/**
	 * Activates a function to be called for each item to create as part of
	 * {@link #createGraphItem(Graph,Node2,Node2,Object)}
	 * @param value the new value provider
	 */
	public final void setValueProvider(@Nullable Function<TDataItem, Object> value) {
		valueProvider = value;
	}

	/**
	 * Returns the mapping for the relative label locations
	 */
	@Nullable
	public final Function<TDataItem, Iterable<Point>> getLabelsProvider() {
		return labelsProvider;
	}

	/**
	 * Activates a function to be called for each item to create as part of
	 * {@link #createGraphItem(Graph,Node2,Node2,Object)}
	 * @param value the new label location provider
	 */
	public final void setLabelsProvider(@Nullable Function<TDataItem, Iterable<Point>> value) {
		labelsProvider = value;
	}

	/**
	 * Returns the style provider of this instance used to determine the rendering style for
	 * each created item.
	 */
	@Nullable
	public final Function<TDataItem, FillStyle> getStyleProvider() {
		return styleProvider;
	}

	/**
	 * Set the style provider invoked to dynamically determine the style for each edge.
	 * @param value the new value
	 */
	public final void setStyleProvider(@Nullable Function<TDataItem, FillStyle> value) {
		styleProvider = value;
	}

	/**
	 * Return, or lazily create a partial context interface binding base interfaces to each other.
	 */
	@Nonnull
	public final NodeStyleProperties getContext() {
		if (this.context != null) {
			return context;
		}
		context = new DefaultBuilderContext();
		return context;
	}

	/**
	 * Sets, or resets, the partial context interface binding base interfaces of this item
	 * to the given value.
	 */
	public final void setContext(@Nonnull NodeStyleProperties context) {
		this.context = context;
	}

	/**
	 * @see #createGraphItem(Graph, Node2, Node2, Object)
	 */
	@Nullable
	protected FillStyle lookupStyle(@Nonnull TDataItem dataItem) {
		return LabelItems.applyOrNull(getStyleProvider(), dataItem);
	}

	/**
	 * @see #createGraphItem(Graph, Node2, Node2, Object)
	 */
	@Nullable
	protected Object lookupValue(@Nonnull TDataItem dataItem) {
		return LabelItems.applyOrNull(getValueProvider(), dataItem);
	}

	/**
	 * @see #createGraphItem(Graph, Node2, Node2, Object)
	 */
	@Nullable
	protected Iterable<Point> lookupLabels(@Nonnull TDataItem dataItem) {
		return LabelItems.applyOrNull(getLabelsProvider(), dataItem);
	}

	/**
	 * Create a new item based on this template.
	 * This method will consult the style provider (if any) and use the return or the {@code DefaultStyle} configured at the {@link #getContext() context} of this instance.
	 * If a {@code valueProvider} is present, we get the actual value for a {@code dataItem} and use it to attach a value to the created graph item.
	 * Finally, this method will configure the labels and fire a {@link #addItemCreatedHandler(ChangeListener) creation event}.
	 * @param graph the graph to use for creation
	 * @param dataItem the data item that should be represented by the new item
	 * @param owner the source port of the edge
	 * @param target the target port of the edge
	 */
	@Nonnull
	public Component2 createGraphItem(final @Nonnull Graph graph, @Nonnull Node2 owner,
		@Nonnull Node2 target, final @Nonnull TDataItem dataItem) {
		// Order matters: style and value are needed to create the item, labels need the item, and
		// the creation event fires last so handlers see a fully configured item.
		FillStyle settings = resolveStyle(dataItem);
		final Object value = lookupValue(dataItem);
		final Component2 item = newGraphItem(graph, owner, target, settings, value);
		Iterable<Point> labelsLocations = lookupLabels(dataItem);
		// A null provider result leaves the item without points; addBends is not called.
		if (labelsLocations != null) {
			ControlFlags.addBends(graph, item, labelsLocations);
		}
		labelHelper.applyAdded(graph, item, dataItem);
		fireItemCreated(graph, item, dataItem);
		return item;
	}

	@Nonnull
	protected Component2 newGraphItem(final @Nonnull Graph graph, @Nonnull Node2 owner,
		@Nonnull Node2 target,
		@Nonnull FillStyle settings, @Nullable Object value) {
		return graph.createEdge(owner, target, settings, value);
	}

	/**
	 * A null from the style provider falls back to the context default style.
	 */
	private FillStyle resolveStyle(TDataItem dataItem) {
		FillStyle style = lookupStyle(dataItem);
		if (style == null) {
			style = getContext().getDefaultStyle();
		}
		return style;
	}

	/**
	 * Fires a {@link #addItemConfiguredHandler(ChangeListener) configuration event} for the given item.
	 * @param graph the graph that contains the edge
	 * @param item the item to update
	 * @param dataItem the data item that should be represented by the item
	 */
	public void updateItem(final @Nonnull Graph graph, @Nonnull Component2 item,
		final @Nonnull TDataItem dataItem) {
		fireItemConfigured(graph, item, dataItem);
	}

	/**
	 * Updates the {@link #getValue(Graph, Component2, Object) value} of an edge.
	 * @param graph the graph that contains the edge
	 * @param edge the edge to update
	 * @param dataItem the data item that models the edge
	 */
	public final void updateValue(final @Nonnull Graph graph, @Nonnull Component2 edge,
		final @Nonnull TDataItem dataItem) {
		final Object value = getValue(graph, edge, dataItem);
		// Identity comparison, so an equal but distinct value object is still written.
		if (value != edge.getValue()) {
			edge.setValue(value);
		}
	}

	/**
	 * Updates the {@link #getStyle(Graph, Component2, Object) style} of an edge.
	 * @param graph the graph that contains the edge
	 * @param edge the edge to update
	 * @param dataItem the data item that models the edge
	 */
	public final void updateStyle(final @Nonnull Graph graph, @Nonnull Component2 edge,
		final @Nonnull TDataItem dataItem) {
		FillStyle settings = getStyle(graph, edge, dataItem);
		// Identity comparison, so setStyle is called only when a different instance is returned.
		if (settings != edge.getSettings()) {
			graph.setEdgeStyle(edge, settings);
		}
	}

	/**
	 * Updates the {@link #getLabels(Graph, Component2, Object) labels} of an edge.
	 * @param graph the graph that contains the edge
	 * @param edge the edge to update
	 * @param dataItem the data item that models the edge
	 */
	public final void updateLabels(final @Nonnull Graph graph, @Nonnull Component2 edge,
		@Nonnull TDataItem dataItem) {
		// When the tag is null the loop below stops after the first label without moving or
		// removing any, and all new locations are appended after the existing ones.
		String type = LabelBuilderBase.getToken();
		GraphNode[] existingLabels = null;
		Iterable<Point> labels = getLabels(graph, edge, dataItem);
		Point[] labelsArray = labels != null ? Stream2.toArray(Point.class, labels) : null;

		// Null and empty results are treated alike: all points are cleared.
		if (labelsArray != null && (labelsArray.length != 0)) {
			int i = 0;
			existingLabels = Stream2.toArray(GraphNode.class, edge.getChildren());
			// Existing labels are reused in order: the first n get the new locations, any beyond
			// the new count are removed. For 2 existing and 3 new, both are moved and the third
			// location is appended.
			loop: for (GraphNode label : existingLabels) {
				if (type == null) {
					break loop;
				}
				if (i < labelsArray.length) {
					graph.setNodeLocation(label, labelsArray[i]);
					if (type == null) {
						graph.removeItem(label);
					}
				} else {
					graph.removeItem(label);
				}
				i++;
				if (type == null) {
					break loop;
				}
			}

			// Only the locations not taken by existing labels are added.
			if (i < labelsArray.length) {
				ControlFlags.addBends(graph, edge,
					Arrays.asList(labelsArray).subList(i, labelsArray.length));
			}
		} else {
			ControlFlags.removeAllBends(graph, edge);
			return;
		}
	}

	/**
	 * Retrieves the labels of an item to update via {@link #updateLabels(Graph, Component2, Object)}.
	 * The default implementation consults the {@link #getLabelsProvider() labels provider}, if present.
	 * @param graph the graph that contains the item
	 * @param edge the item to update
	 * @param dataItem the data item that models the item
	 */
	@Nullable
	protected Iterable<Point> getLabels(final @Nonnull Graph graph,
		@Nonnull Component2 edge, @Nonnull TDataItem dataItem) {
		return lookupLabels(dataItem);
	}

	/**
	 * Retrieves the value of an item to update via {@link #updateValue(Graph, Component2, Object)}.
	 * The default implementation consults the {@link #getValueProvider() value provider}, if present.
	 * @param graph the graph that contains the item
	 * @param edge the item to update
	 * @param dataItem the data item that models the item
	 */
	@Nullable
	protected Object getValue(final @Nonnull Graph graph, @Nonnull Component2 edge,
		@Nonnull TDataItem dataItem) {
		return lookupValue(dataItem);
	}

	/**
	 * Retrieves the style of an item to update via {@link #updateStyle(Graph, Component2, Object)}.
	 * The default implementation consults the {@link #getStyleProvider() style provider}, if present,
	 * and otherwise keeps the current style of the item.
	 * @param graph the graph that contains the item
	 * @param edge the item to update
	 * @param dataItem the data item that models the item
	 */
	@Nonnull
	protected FillStyle getStyle(final @Nonnull Graph graph, @Nonnull Component2 edge,
		final @Nonnull TDataItem dataItem) {
		FillStyle style = lookupStyle(dataItem);
		if (style == null) {
			// With no provider result, the current style is kept, so updateStyle then makes no
			// change.
			style = edge.getSettings();
		}
		return style;
	}

	/**
	 * Returns a {@link LabelBuilder} for the items of this template, without a text mapping.
	 */
	@Nonnull
	public final ItemBinder<TDataItem> createLabelBuilder() {
		return createLabelBuilder(null);
	}

	/**
	 * Returns a {@link LabelBuilder} for the items of this template.
	 * @param textMapping the mapping from the data item of the owner to the label text, or {@code null}
	 */
	@Nonnull
	public final ItemBinder<TDataItem> createLabelBuilder(
		@Nullable Function<TDataItem, String> textMapping) {
		return labelHelper.createLabel(textMapping);
	}

	/**
	 * Returns a {@link Guard} that creates labels for a collection of data items
	 * taken from the data item of this item template.
	 * @param textMapping the mapping from the data item of the owner to a collection of data items for the children
	 */
	@Nonnull
	public final <TLabelDataItem> MappingCache<TLabelDataItem> createLabelsBuilder(
		@Nonnull Function<TDataItem, ? extends Iterable<TLabelDataItem>> textMapping) {
		return createLabelsBuilder(textMapping, null);
	}

	/**
	 * Returns a {@link Guard} that creates labels for a collection of data items
	 * taken from the data item of this item template.
	 * Optionally, pre-configured {@link DataFunction} can be supplied for the created labels.
	 * @param textMapping the mapping from the data item of the owner to a collection of data items for the children
	 * @param labelOptions optional template label customization options.
	 */
	@Nonnull
	public final <TLabelDataItem> MappingCache<TLabelDataItem> createLabelsBuilder(
		@Nonnull Function<TDataItem, ? extends Iterable<TLabelDataItem>> textMapping,
		@Nullable DataFunction<TLabelDataItem> labelOptions) {
		// The method reference adapts the function to the parameter type the helper expects.
		return labelHelper.<TLabelDataItem> addLabels(textMapping::apply, labelOptions);
	}

	/**
	 * Binds an existing {@code Guard} to the collection of label data items taken from
	 * the data item of this item template.
	 * @param textMapping the mapping from the data item of the owner to a collection of data items for the children
	 * @param binding the guard to bind
	 */
	public final <TLabelDataItem> void bindLabels(
		@Nonnull Function<TDataItem, ? extends Iterable<TLabelDataItem>> textMapping,
		@Nonnull MappingCache<TLabelDataItem> binding) {
		labelHelper.addLabelsTo(textMapping::apply, binding);
	}

	/**
	 * Reapplies the label builders of this template to a particular item.
	 * @param graph the graph that contains the item
	 * @param item the item to update
	 * @param dataItem the data item that models the item
	 */
	public void applyLabels(@Nonnull Graph graph, @Nonnull Component2 item,
		@Nonnull TDataItem dataItem) {
		labelHelper.applyAll(graph, item, dataItem);
	}

	/**
	 * The label fire methods are reached only through the listeners built in the constructor; with
	 * no handlers registered nothing is fired.
	 */
	private void fireLabelAdded(final @Nonnull Graph graph, @Nonnull Binding child,
		@Nonnull Object dataItem) {
		if (labelAddedHandlers != null) {
			labelAddedHandlers.onChanged(this, new MappedItem<>(graph, child, dataItem));
		}
	}

	private void fireLabelUpdated(final @Nonnull Graph graph, @Nonnull Binding child,
		@Nonnull Object dataItem) {
		if (labelUpdatedHandlers != null) {
			labelUpdatedHandlers.onChanged(this, new MappedItem<>(graph, child, dataItem));
		}
	}

	private void fireLabelRemoved(final @Nonnull Graph graph, @Nonnull Binding child,
		@Nonnull Object dataItem) {
		if (labelRemovedHandlers != null) {
			labelRemovedHandlers.onChanged(this, new MappedItem<>(graph, child, dataItem));
		}
	}

	protected void fireItemCreated(final @Nonnull Graph graph,
		@Nonnull Component2 component2, final @Nonnull TDataItem dataItem) {
		if (itemCreatedHandlers != null) {
			itemCreatedHandlers.onChanged(this, new MappedItem<>(graph, component2, dataItem));
		}
	}

	protected void fireItemConfigured(final @Nonnull Graph graph,
		@Nonnull Component2 component2, final @Nonnull TDataItem dataItem) {
		if (itemConfiguredHandlers != null) {
			itemConfiguredHandlers.onChanged(this, new MappedItem<>(graph, component2, dataItem));
		}
	}

	/**
	 * Adds an event handler that will be invoked for items that are created.
	 * @param value the listener
	 */
	public final void addItemCreatedHandler(@Nonnull ChangeListener<MappedItem<Component2, TDataItem>> value) {
		// Handlers are combined into a new chain and the field is replaced, never changed in
		// place.
		itemCreatedHandlers = ArrayUtil.add(itemCreatedHandlers, ListenerChain.of(value));
	}

	/**
	 * Removes an event handler that will be invoked for items that are created.
	 * @param value the listener
	 */
	public final void removeItemCreatedHandler(@Nonnull ChangeListener<MappedItem<Component2, TDataItem>> value) {
		// Removal relies on ListenerChain.of producing a chain that ArrayUtil.remove treats as
		// matching the one added for the same listener.
		itemCreatedHandlers = ArrayUtil.remove(itemCreatedHandlers, ListenerChain.of(value));
	}

	/**
	 * Adds an event handler that will be invoked for items during a configuration event.
	 * @param value the listener
	 */
	public final void addItemConfiguredHandler(@Nonnull ChangeListener<MappedItem<Component2, TDataItem>> value) {
		itemConfiguredHandlers = ArrayUtil.add(itemConfiguredHandlers, ListenerChain.of(value));
	}

	/**
	 * Removes an event handler that will be invoked for items during a configuration event.
	 * @param value the listener
	 */
	public final void removeItemConfiguredHandler(@Nonnull ChangeListener<MappedItem<Component2, TDataItem>> value) {
		itemConfiguredHandlers = ArrayUtil.remove(itemConfiguredHandlers, ListenerChain.of(value));
	}

	final void addLabelAddedHandler(@Nonnull ChangeListener<MappedItem<Binding, Object>> value) {
		labelAddedHandlers = ArrayUtil.add(labelAddedHandlers, ListenerChain.of(value));
	}

	final void removeLabelAddedHandler(@Nonnull ChangeListener<MappedItem<Binding, Object>> value) {
		labelAddedHandlers = ArrayUtil.remove(labelAddedHandlers, ListenerChain.of(value));
	}

	final void addLabelUpdatedHandler(@Nonnull ChangeListener<MappedItem<Binding, Object>> value) {
		labelUpdatedHandlers = ArrayUtil.add(labelUpdatedHandlers, ListenerChain.of(value));
	}

	final void removeLabelUpdatedHandler(@Nonnull ChangeListener<MappedItem<Binding, Object>> value) {
		labelUpdatedHandlers = ArrayUtil.remove(labelUpdatedHandlers, ListenerChain.of(value));
	}

	final void addLabelRemovedHandler(@Nonnull ChangeListener<MappedItem<Binding, Object>> value) {
		labelRemovedHandlers = ArrayUtil.add(labelRemovedHandlers, ListenerChain.of(value));
	}

	final void removeLabelRemovedHandler(@Nonnull ChangeListener<MappedItem<Binding, Object>> value) {
		labelRemovedHandlers = ArrayUtil.remove(labelRemovedHandlers, ListenerChain.of(value));
	}
}
