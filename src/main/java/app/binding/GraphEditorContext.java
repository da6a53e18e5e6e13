/*
 * Declares the view-side contract for a folding view over a master graph: listeners for node
 * creation, node removal and content-rect changes, the editing and grouping switches, the current
 * node, expanding and collapsing nodes, and mapping items between master and view. resolveNode
 * walks master-graph parents until getViewItem finds one in the view. The four shorter
 * createGroupNode overloads all forward to the four-argument form, filling the omitted arguments
 * with null.
 */
package app.binding;

import app.geometry.Bounds;
import app.graph.style.node.NodeStyle;
import app.util.ChangeListener;
import app.util.ContentRectEventArgs;
import app.util.ItemEvent;
import app.util.QueryIterable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface GraphEditorContext extends Lookup {
    void addNodeCreatedListener(@Nonnull ChangeListener<ItemEvent<Node2>> listener);

    void removeNodeCreatedListener(@Nonnull ChangeListener<ItemEvent<Node2>> listener);

    void addNodeRemovedListener(@Nonnull ChangeListener<ItemEvent<Node2>> listener);

    void removeNodeRemovedListener(@Nonnull ChangeListener<ItemEvent<Node2>> listener);

    void addContentRectListener(@Nonnull ChangeListener<ContentRectEventArgs> listener);

    void removeContentRectListener(@Nonnull ChangeListener<ContentRectEventArgs> listener);

    @Nonnull
    FoldingManager getManager();

    @Nonnull
    Graph getLayoutContext();

    boolean isEditingEnabled();

    void setEditingEnabled(boolean enabled);

    boolean isEditing();

    boolean isGroupingEnabled();

    void setGroupingEnabled(boolean enabled);

    @Nullable
    Node2 getCurrentNode();

    void setCurrentNode(@Nullable Node2 node);

    void expandNode(@Nonnull Node2 node);

    void collapseNode(@Nonnull Node2 node);

    boolean isExpanded(@Nonnull Node2 node);

    @Nullable
    <T extends EditableItem> T getMasterItem(@Nonnull T item);

    boolean isInView(@Nonnull EditableItem item);

    @Nonnull
    QueryIterable<Component2> getRelatedEdges(@Nonnull Component2 edge);

    @Nullable
    <T extends EditableItem> T getViewItem(@Nonnull T item);

    void refresh();

    /**
     * The master node that stands for the master node in this view: the node itself when the view
     * shows it, else its nearest ancestor that the view shows (the collapsed group it is folded
     * into); null when none is shown.
     */
    @Nullable
    default Node2 resolveNode(@Nonnull Node2 masterNode) {
        // Parents come from the manager's master graph, because the starting node need not be
        // present in the view.
        Graph master = getManager().getGraph();
        Node2 node = masterNode;
        // The loop ends either on a node that getViewItem maps or when getParent yields null.
        while (node != null && getViewItem(node) == null) {
            node = master.getParent(node);
        }
        return node;
    }

    @Nonnull
    default Node2 createGroupNode(@Nullable Node2 node, @Nullable Bounds bounds, @Nonnull NodeStyle style) {
        // The style is passed on unchanged and the tag is left null.
        return this.createGroupNode(node, bounds, style, null);
    }

    @Nonnull
    default Node2 createGroupNode(@Nullable Node2 node, @Nullable Bounds bounds) {
        // Both style and tag are passed as null; only the node and bounds come through.
        return this.createGroupNode(node, bounds, (NodeStyle) null, null);
    }

    @Nonnull
    default Node2 createGroupNode(@Nullable Node2 styleOwner) {
        // Only the first argument comes through, as the parent; bounds, style and tag are null.
        return this.createGroupNode(styleOwner, (Bounds) null, (NodeStyle) null, null);
    }

    @Nonnull
    default Node2 createGroupNode() {
        return this.createGroupNode((Node2) null, (Bounds) null, (NodeStyle) null, null);
    }

    /**
     * Every overload above ends in this call.
     */
    @Nonnull
    Node2 createGroupNode(@Nullable Node2 parent, @Nullable Bounds bounds, @Nonnull NodeStyle style, @Nullable Object tag);
}
