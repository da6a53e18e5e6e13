package app.binding2;

import app.binding.Binding;
import app.binding.Graph;
import app.binding.Node2;
import app.binding.NodeProperties;
import app.geometry.Bounds;
import app.geometry.SizeD;
import app.util.ArrayUtil;
import app.util.ChangeListener;
import app.util.ChangeListener.ListenerChain;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates and updates the nodes of a nodes source: new nodes take the size and style of the node
 * properties given to it, and a data item that the filter accepts becomes a group node.
 */
public class NodesSourceBuilder<TDataItem> {
    private NodeProperties properties;
    private Predicate<TDataItem> filter;
    private ListenerChain<MappedItem<Binding, Object>> appearListeners;
    private ListenerChain<MappedItem<Binding, Object>> disappearListeners;
    private ListenerChain<MappedItem<Binding, Object>> changeListeners;

    /**
     * The node properties that new nodes take their size and style from; null uses the graph's.
     */
    @Nullable
    public final NodeProperties getProperties() {
        return properties;
    }

    public final void setProperties(@Nullable NodeProperties properties) {
        this.properties = properties;
    }

    /**
     * Accepts the data items whose nodes are group nodes; null makes no group node.
     */
    @Nullable
    public final Predicate<TDataItem> getFilter() {
        return filter;
    }

    public final void setFilter(@Nullable Predicate<TDataItem> filter) {
        this.filter = filter;
    }

    /**
     * Creates the node for the data item in the graph, as a child of the parent when there is one.
     */
    @Nonnull
    public Node2 nodeFor(@Nonnull Graph graph, @Nullable Node2 parent, @Nonnull TDataItem dataItem) {
        // One defaults object supplies both the size and the style, so the two always come from
        // the same properties.
        NodeProperties defaults = properties != null ? properties : graph.getNodeDefaults();
        SizeD size = defaults.getSize();
        // New nodes sit at the origin with the default size. Example: a default size of 30x20
        // gives bounds (0, 0, 30, 20).
        Bounds layout = new Bounds(0, 0, size.width, size.height);
        // The filter is tested once, when the node is made. Without a filter every node is a plain
        // child node.
        if (filter != null && filter.test(dataItem))
            return graph.createGroupNode(parent, layout, defaults.getStyleInstance(), dataItem);
        return graph.createChildNode(parent, layout, defaults.getStyleInstance(), dataItem);
    }

    /**
     * Moves an existing node of the data item under its current parent, leaving its former one.
     */
    public void unlinkLabel(@Nonnull Graph graph, @Nonnull Node2 node, @Nullable Node2 parent, @Nonnull TDataItem dataItem) {
        // Parents are compared by reference. setParent runs only when they differ, so a node
        // already under parent gets no change.
        if (graph.getParent(node) != parent)
            graph.setParent(node, parent);
    }

    public final void addAppearListener(@Nonnull ChangeListener<MappedItem<Binding, Object>> listener) {
        // Each add or remove puts the result of ArrayUtil in the field instead of editing it, and
        // the field starts as null.
        appearListeners = ArrayUtil.add(appearListeners, ListenerChain.of(listener));
    }

    public final void removeAppearListener(@Nonnull ChangeListener<MappedItem<Binding, Object>> listener) {
        appearListeners = ArrayUtil.remove(appearListeners, ListenerChain.of(listener));
    }

    public final void addDisappearListener(@Nonnull ChangeListener<MappedItem<Binding, Object>> listener) {
        disappearListeners = ArrayUtil.add(disappearListeners, ListenerChain.of(listener));
    }

    public final void removeDisappearListener(@Nonnull ChangeListener<MappedItem<Binding, Object>> listener) {
        disappearListeners = ArrayUtil.remove(disappearListeners, ListenerChain.of(listener));
    }

    public final void addChangeListener(@Nonnull ChangeListener<MappedItem<Binding, Object>> listener) {
        changeListeners = ArrayUtil.add(changeListeners, ListenerChain.of(listener));
    }

    public final void removeChangeListener(@Nonnull ChangeListener<MappedItem<Binding, Object>> listener) {
        changeListeners = ArrayUtil.remove(changeListeners, ListenerChain.of(listener));
    }
}
