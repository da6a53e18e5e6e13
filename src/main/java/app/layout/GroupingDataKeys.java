package app.layout;

import app.graph2.Key;
import app.graph2.NodeSize;
import app.graph2.NodeSpacing;

import javax.annotation.Nonnull;

/**
 * The keys under which a layout graph describes its grouping: each node's id, the id of its parent
 * group node, whether a node is a group node, and the insets and minimum sizes of group nodes.
 */
public final class GroupingDataKeys
{
    /**
     * No instances; the class only holds the keys.
     */
    private GroupingDataKeys()
    {
    }

    /**
     * A node's parent id under PARENT_NODE_ID_KEY is the id its parent group node holds under this
     * key.
     */
    @Nonnull
    public static final Key<Object> NODE_ID_KEY =
        new Key<>(Object.class, GroupingDataKeys.class, "Grouping", "NodeIdDpKey");

    @Nonnull
    public static final Key<Object> PARENT_NODE_ID_KEY =
        new Key<>(Object.class, GroupingDataKeys.class, "Grouping", "ParentNodeIdDpKey");

    @Nonnull
    public static final Key<Boolean> GROUP_KEY =
        new Key<>(Boolean.class, GroupingDataKeys.class, "Grouping", "GroupDpKey");

    @Nonnull
    public static final Key<NodeSpacing> GROUP_NODE_INSETS_KEY =
        new Key<>(NodeSpacing.class, GroupingDataKeys.class, "Grouping", "GroupNodeInsetsDpKey");

    @Nonnull
    public static final Key<NodeSize> MINIMUM_NODE_SIZE_KEY =
        new Key<>(NodeSize.class, GroupingDataKeys.class, "Grouping", "MinimumNodeSizeDpKey");
}
