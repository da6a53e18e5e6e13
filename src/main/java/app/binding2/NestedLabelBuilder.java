/*
 * Builds a tree of nodes one level at a time from nested data. Each level pairs a node builder
 * with a DataItemBuilder that creates the connecting item between a parent node and each child
 * node. Child levels are registered with a function that yields a parent item's children.
 * fireAdded and fireUpdated run the registered handlers for one parent node and item, and these
 * handlers apply the child level's items and link each child node to that parent. Child levels
 * read node properties and item context from the parent level through suppliers unless they
 * override them.
 */
package app.binding2;

import app.util.Stream2;
import app.binding.Graph;
import app.binding.ItemEventListener;
import app.binding.Node2;
import app.binding.Component2;
import app.binding.NodeProperties;
import app.binding.NodeStyleProperties;
import app.binding.EdgeDirection;
import app.diagram.ports.location.Overlay;
import app.graph.style.node.ShapeHolder;

import java.util.ArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NestedLabelBuilder<TDataItem> extends LabelBuilderBase<TDataItem> {
    /**
     * There is one handler per registered child level, in registration order. The two lists grow
     * together, so index i in both lists belongs to the same child level.
     */
    private final ArrayList<ItemEventListener<BindingConfig<TreeGraphBuilder>, Node2, Object>> childAddHandlers = new ArrayList<ItemEventListener<BindingConfig<TreeGraphBuilder>, Node2, Object>>();
    private final ArrayList<ItemEventListener<BindingConfig<TreeGraphBuilder>, Node2, Object>> childUpdateHandlers = new ArrayList<ItemEventListener<BindingConfig<TreeGraphBuilder>, Node2, Object>>();
    private DataItemBuilder<TDataItem> labelCreator;

    public NestedLabelBuilder(@Nonnull NodesSourceBuilder<TDataItem> builder, @Nonnull DataItemBuilder<TDataItem> labelCreator) {
        this(builder, labelCreator, (DataFunction) null);
    }

    public NestedLabelBuilder(@Nonnull NodesSourceBuilder<TDataItem> builder, @Nonnull DataItemBuilder<TDataItem> labelCreator, @Nullable DataFunction<TDataItem> filter) {
        super(builder, filter);
        this.setLabelCreator(labelCreator);
    }

    @Nonnull
    public final DataItemBuilder<TDataItem> getLabelCreator() {
        return this.labelCreator;
    }

    public final void setLabelCreator(@Nonnull DataItemBuilder<TDataItem> labelCreator) {
        this.labelCreator = labelCreator;
    }

    @Nonnull
    public final <TChildDataItem> NestedLabelBuilder<TChildDataItem> addChildBuilder(@Nonnull Function<TDataItem, ? extends Iterable<TChildDataItem>> function) {
        return this.createChildBuilder(function, (DataFunction) null);
    }

    @Nonnull
    public final <TChildDataItem> NestedLabelBuilder<TChildDataItem> createChildBuilder(@Nonnull final Function<TDataItem, ? extends Iterable<TChildDataItem>> function, @Nullable DataFunction<TChildDataItem> filter) {
        NodesSourceBuilder<TChildDataItem> builder = new NodesSourceBuilder<TChildDataItem>();
        // The supplier reads this level's properties on every call, so the child follows later
        // changes here until it sets its own values.
        builder.setProperties(new DelegatingLabelStyle(new Supplier<NodeProperties>() {
            public NodeProperties get() {
                return NestedLabelBuilder.this.getNodeBuilder().getProperties();
            }
        }));
        DataItemBuilder labelBuilder = new DataItemBuilder<>();
        labelBuilder.setContext(new DelegatingStyle(new Supplier<NodeStyleProperties>() {
            public NodeStyleProperties get() {
                return NestedLabelBuilder.this.getLabelCreator().getContext();
            }
        }));
        // The child starts with no child levels of its own; callers add them on the returned
        // builder.
        NestedLabelBuilder child = new NestedLabelBuilder<>(builder, labelBuilder, filter);
        this.registerChildBuilder(function, child);
        return child;
    }

    public final <TChildDataItem> void registerChildBuilder(@Nonnull Function<TDataItem, ? extends Iterable<TChildDataItem>> childFunction, @Nonnull final NestedLabelBuilder<TChildDataItem> childBuilder) {
        this.childAddHandlers.add(new ItemEventListener<BindingConfig<TreeGraphBuilder>, Node2, Object>() {
            public void accept(BindingConfig<TreeGraphBuilder> config, Node2 node, Object item) {
                // The cast to TDataItem is not checked at run time, so an item of another type
                // only shows up as a failure where the child function uses it.
                NestedLabelBuilder.dispatchAdded(childFunction::apply, childBuilder, config, node, (TDataItem) item);
            }
        });
        this.childUpdateHandlers.add(new ItemEventListener<BindingConfig<TreeGraphBuilder>, Node2, Object>() {
            public void accept(BindingConfig<TreeGraphBuilder> config, Node2 node, Object item) {
                NestedLabelBuilder.dispatchUpdated(childFunction::apply, childBuilder, config, node, (TDataItem) item);
            }
        });
    }

    private static <TChildDataItem, TDataItem> void dispatchAdded(Function<TDataItem, Iterable<TChildDataItem>> function, NestedLabelBuilder<TChildDataItem> child, BindingConfig<TreeGraphBuilder> builder, final Node2 node, final TDataItem item) {
        Iterable iterable = function.apply(item);
        // A null child sequence skips the level entirely, including the listener registration.
        if (iterable != null) {
            final Graph guide = builder.getContext();
            final DataItemBuilder childItemBuilder = child.getLabelCreator();
            builder.registerEventListeners(childItemBuilder);
            final ItemEventListener outer = builder.getBuilder().createNodeListener(child);
            // For each child node created, the level's node listener runs first. Then an item from
            // the parent node to the child node is created and passed to the content factory.
            child.applyEntries(builder, iterable, new ItemEventListener<Object, Node2, Object>() {
                public void accept(Object key, Node2 childNode, Object childItem) {
                    outer.accept(key, childNode, childItem);
                    Component2 edge = childItemBuilder.createGraphItem(guide, node, childNode, childItem);
                    builder.getContentFactory().accept(null, edge, childItem);
                }
            }, (ItemEventListener) null);
        }
    }

    private static <TChildDataItem, TDataItem> void dispatchUpdated(Function<TDataItem, Iterable<TChildDataItem>> function, NestedLabelBuilder<TChildDataItem> child, BindingConfig<TreeGraphBuilder> builder, final Node2 node, final TDataItem item) {
        Iterable iterable = function.apply(item);
        if (iterable != null) {
            final Graph guide = builder.getContext();
            final DataItemBuilder childItemBuilder = child.getLabelCreator();
            builder.registerEventListeners(childItemBuilder);
            // Two listeners come from the builder: the first is for children that have no node
            // yet, the second for children already bound to a node.
            final ItemEventListener added = builder.getBuilder().createKeyedNodeListener(child);
            final ItemEventListener removed = builder.getBuilder().createUpdateNodeListener(child);
            child.applyEach(builder, iterable, new ItemEventListener<Object, Node2, Object>() {
                public void accept(Object key, Node2 childNode, Object childItem) {
                    added.accept(key, childNode, childItem);
                    Component2 edge = childItemBuilder.createGraphItem(guide, node, childNode, childItem);
                    builder.getChangeFactory().accept(null, edge, childItem);
                }
            }, new ItemEventListener<Object, Node2, Object>() {
                public void accept(Object key, Node2 childNode, Object childItem) {
                    removed.accept(key, childNode, childItem);
                    String s = LabelBuilderBase.getToken();
                    // The child's first incoming edge is taken as its link to the parent, so that
                    // edge is reused instead of a second one being created.
                    Component2 edge = Stream2.firstOrNull(guide.getEdgesAt(childNode, EdgeDirection.INCOMING));
                    String str = s;
                    if (edge != null) {
                        // Example: a child moved from parent A to parent B still has an incoming
                        // edge whose head is owned by A. That edge is reconnected to a new port on
                        // B, passing its current tail along, before its data is refreshed.
                        if (edge.getHead().getOwner() != node) {
                            guide.reconnectEdge(edge, guide.createPort(node, (Overlay) null, (ShapeHolder) null, null), edge.getTail());
                        }
                        childItemBuilder.updateItem(guide, edge, childItem);
                        builder.getAttachFactory().accept(null, edge, childItem);
                        if (str != null) {
                            return;
                        }
                    }
                    // A child with no incoming edge gets a new edge from the parent node, reported
                    // through the change factory just like a new child.
                    Component2 newEdge = childItemBuilder.createGraphItem(guide, node, childNode, childItem);
                    builder.getChangeFactory().accept(null, newEdge, childItem);
                }
            });
        }
    }

    final void fireAdded(BindingConfig<TreeGraphBuilder> config, Node2 node, Object item) {
        String s = LabelBuilderBase.getToken();
        // Child handlers run in registration order for the same parent node and item.
        for (ItemEventListener handler : this.childAddHandlers) {
            handler.accept(config, node, item);
            if (s == null) {
                return;
            }
        }
    }

    final void fireUpdated(BindingConfig<TreeGraphBuilder> config, Node2 node, Object item) {
        String s = LabelBuilderBase.getToken();
        // The update pass mirrors fireAdded but uses the handlers that reuse or reconnect the
        // links of existing children.
        for (ItemEventListener handler : this.childUpdateHandlers) {
            handler.accept(config, node, item);
            if (s == null) {
                return;
            }
        }
    }
}
