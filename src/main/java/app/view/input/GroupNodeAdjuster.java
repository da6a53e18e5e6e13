/*
 * Handles three editor commands for the graph behind this tool: group selection, ungroup selection
 * and adjust group node size. The constructors register the three commands; applyDragState answers
 * whether each can run by setting the parameter's can-execute and handled flags, and
 * applyHoverState performs the matching action. Each command needs the active flag plus one
 * switch: adjustOnRemove for grouping, adjustOnInsert for resizing and adjustOnLayout for
 * ungrouping. Grouping builds a node around the selected nodes, lets a ShapeCallback from the
 * context adjust its corners, enlarges it and notifies the listeners added through addListener.
 * Resizing wraps its bounds updates in one undo edit when the graph offers an UndoManager.
 */
package app.view.input;

import app.view.VisualTemplates;
import app.util.Attributes;
import app.properties.DefaultValue;

import java.util.ArrayList;
import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.ControlFlags;
import app.binding.EditableItem;
import app.binding.Graph;
import app.binding.Lifecycle;
import app.binding.Node2;
import app.binding.UndoManager;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.PanelNodeStyle;
import app.graph.style.node.ShapeNodeStyle3;
import app.graph.style.node.WrappingBlock;
import app.graph.style.node.ShadowStyle;
import app.geometry.Bounds;
import app.geometry.GeoPoint;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.PointView;
import app.util.ArrayUtil;
import app.util.CollectionUtils;
import app.util.ChangeListener;
import app.util.ItemEvent;
import app.util.ListUtils;
import app.util.Stream2;
import app.view.ElementModel;

/**
 * Input tool that groups, ungroups and adjusts the size of group nodes.
 */
class GroupNodeAdjuster extends AbstractTool
{
    /**
     * Passed to resolveHandles as its fourth argument when the size-adjust command resolves its
     * targets; setBusy writes only when the value changes.
     */
    private boolean busy;

    /**
     * Chain of listeners told about each node made by createGroupFromSelection; it stays null
     * until the first addListener, and fireNodeChanged does nothing while it is null.
     */
    private ChangeListener.ListenerChain<ItemEvent<Node2>> listeners2;

    /**
     * Gates grouping: both the can-execute check and the action for GROUP_SELECTION need this
     * together with active.
     */
    private boolean adjustOnRemove = true;
    /**
     * Gates ADJUST_GROUP_NODE_SIZE in the same way, in both the check and the action.
     */
    private boolean adjustOnInsert = true;
    /**
     * Gates UNGROUP_SELECTION in both the check and the action.
     */
    private boolean adjustOnLayout = true;
    /**
     * Starts false, so none of this tool's commands can execute until setActive(true) is called.
     */
    private boolean active;

    /**
     * Every constructor registers the same three commands, so the tool answers them whichever base
     * setup is used.
     */
    public GroupNodeAdjuster()
    {
        registerEventTypes();
    }

    public GroupNodeAdjuster(@Nonnull Graph graph)
    {
        super(graph);

        registerEventTypes();
    }

    public GroupNodeAdjuster(@Nonnull ElementModel controller, @Nonnull Graph graph)
    {
        super(controller, graph);

        registerEventTypes();
    }

    /**
     * These three keys are the ones applyDragState and applyHoverState compare the incoming
     * command against.
     */
    private void registerEventTypes()
    {
        // Commands handled by this tool
        addListener(ContextUtil.UNGROUP_SELECTION);
        addListener(ContextUtil.GROUP_SELECTION);
        addListener(ContextUtil.ADJUST_GROUP_NODE_SIZE);
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    final boolean isBusy()
    {
        return busy;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    final void setBusy(boolean value)
    {
        if (busy != value)
        {
            busy = value;
        }
    }

    /**
     * When the tool is selectable and its style allows grouping, or it has no style, each known
     * command sets can-execute and marks the parameter handled. Otherwise only can-execute is set
     * to false, and handled is left as it was.
     */
    @Override
    public void applyDragState(Object dragHandler, SnapResult param)
    {
        final boolean single = FeatureFlags.isSingleIteration();

        if (isSelectable() && (getStyle() == null || getStyle().isGroupingEnabled()))
        {

            if (param.getCommand() == ContextUtil.UNGROUP_SELECTION)
            {
                // Checks if the selection can be ungrouped
                boolean ret = getGraph() != null && isActive() && isAdjustOnLayout()
                        && getSelection().nodeSelection().getCount() > 0;
                check:
                {
                    if (ret)
                    {
                        // Valid only if some selected node has a parent
                        ret = false;

                        for (Node2 node : getSelection().nodeSelection())
                        {

                            if (single)
                            {
                                break check;
                            }

                            // A single parented node is enough to allow ungrouping, so the loop
                            // stops at the first match.
                            if (getGraph().getParent(node) != null)
                            {
                                ret = true;

                                if (!single)
                                {
                                    break;
                                }
                            }
                        }
                    }
                    param.setCanExecute(ret);
                    param.setHandled(true);
                }
                if (!single)
                {
                    return;
                }
            }
            // Grouping needs only a non-empty node selection, while ungrouping also needs a graph
            // and at least one parented node.
            if (param.getCommand() == ContextUtil.GROUP_SELECTION)
            {
                // Checks if the selection can be grouped
                boolean ret = isAdjustOnRemove() && isActive() && getSelection().nodeSelection().getCount() > 0;
                param.setCanExecute(ret);
                param.setHandled(true);

                if (!single)
                {
                    return;
                }
            }
            if (param.getCommand() == ContextUtil.ADJUST_GROUP_NODE_SIZE)
            {
                // Checks if there are group nodes to adjust
                Iterable<Node2> hit = resolveHandles(param.getArgument(), getSelection(), getLayer(), isBusy(), false);

                // The targets are resolved before the gates are checked, but whether they are
                // empty is tested only when the gates pass. An empty result makes the command
                // unavailable.
                boolean ret = isAdjustOnInsert() && isActive();

                if (ret)
                {
                    ret = hit.iterator().hasNext();
                }
                param.setCanExecute(ret);
                param.setHandled(true);
            }
        }
        else
        {
            param.setCanExecute(false);
        }
    }

    /**
     * Carries out the command named by the event's target. It uses the same gates as
     * applyDragState but skips its style check, and it does nothing unless the tool is selectable.
     */
    @Override
    public void applyHoverState(Object dragHandler, SnapEvent param)
    {
        final boolean single = FeatureFlags.isEarlyExit();

        if (!isSelectable())
        {
            return;
        }

        if (param.getTarget() == ContextUtil.GROUP_SELECTION)
        {
            if (isAdjustOnRemove() && isActive())
            {
                // The returned node is not used here; listeners learn of it through
                // fireNodeChanged inside the call.
                createGroupFromSelection();
                if (single)
                {
                    return;
                }
            }
            else
            {
                return;
            }
        }

        if (param.getTarget() == ContextUtil.ADJUST_GROUP_NODE_SIZE)
        {
            if (isAdjustOnInsert() && isActive())
            {
                // The event payload and the current selection decide which nodes are resized,
                // resolved the same way as in the can-execute check.
                adjustGroupNodes(resolveHandles(param.getPayload(), getSelection(), getLayer(), isBusy(), false));
                if (single)
                {
                    return;
                }
            }
            else
            {
                return;
            }
        }

        if (param.getTarget() == ContextUtil.UNGROUP_SELECTION)
        {
            // Ungroups the selection
            if (isAdjustOnLayout() && isActive())
            {
                detachChildren();
            }
        }

    }

    /**
     * Detaches each editable selected node from its parent.
     */
    public void detachChildren()
    {
        final boolean single = FeatureFlags.isSingleIteration();

        if (getGraph() != null)
        {
            // Iterates over a copy of the selection
            for (Node2 node : ListUtils.toArrayList(getSelection().nodeSelection()))
            {
                // The cast assumes each selected node is an editable item. Nodes the graph does
                // not contain, or that have no parent, are skipped, so a top-level node stays as
                // it is.
                if (getGraph().containsItem((EditableItem) node) && getGraph().getParent(node) != null)
                {
                    // Sets the parent to null
                    getGraph().setParent(node, null);
                }
                if (single)
                {
                    return;
                }
            }
        }
    }

    /**
     * Creates a new group node from the current editor selection.
     */
    @Nullable
    public Node2 createGroupFromSelection()
    {
        // Only Node2 items are kept from the selection view, so any other selected items are left
        // out of the group.
        ArrayList<Node2> presentCells = ListUtils.toArrayList(Stream2.ofType(Node2.class, getSelectionView()));

        // With an empty selection, createGroupNode returns a default group node with no children.
        Node2 newNode = createGroupNode(getGraph(), presentCells);

        ToolContext context = getContext();
        // If a ShapeCallback is found, each corner is checked with its own policy: the top-left
        // toward smaller coordinates and the bottom-right toward greater ones.
        MoveConstraint state = context.lookup(ShapeCallback.class);

        if (state != null)
        {
            PointView pt = newNode.getPointView();
            GeoPoint min = new GeoPoint(pt);
            // max is the far corner, built by adding the size to the location.
            GeoPoint max = new GeoPoint(pt.getX() + pt.getWidth(), pt.getY() + pt.getHeight());

            boolean constrainedMin = state.isSatisfied(context, newNode, min, SnappingPolicy.TO_SMALLER,
                    SnappingPolicy.TO_SMALLER);

            boolean constrainedMax = state.isSatisfied(context, newNode, max, SnappingPolicy.TO_GREATER,
                    SnappingPolicy.TO_GREATER);

            // The layout is rebuilt from the two corners when either check reports true. For
            // example, min (0,0) and max (120,80) give bounds at (0,0) of size 120×80.
            if (constrainedMin | constrainedMax)
            {
                getGraph().setNodeLayout(newNode, new Bounds(min.getX(), min.getY(), max.getX() - min.getX(),
                        max.getY() - min.getY()));
            }
        }

        // Enlargement runs after the corner adjustment so it works on the final layout, and
        // listeners are notified only after that.
        app.binding.Bounds.wrap(getGraph()).enlargeGroupNode(context, newNode, true);
        fireNodeChanged(newNode);

        return newNode;
    }

    /**
     * Creates a group node for the given children, with bounds that enclose them.
     */
    private Node2 createGroupNode(Graph gc, Iterable<Node2> nodes)
    {
        ArrayList<Node2> children = ListUtils.toArrayList(nodes);

        if (children.size() == 0)
        {
            // Creates a default group node if no children exists
            return gc.createGroupNode(null, null, null, null);
        }

        // The children's common ancestor is passed to createGroupNode, together with starting
        // bounds from computeGroupBounds padded for the default group style.
        Node2 templateGroup = app.binding.Bounds.wrap(gc).commonAncestorOf(children);

        // Default style of the graph
        NodeStyle nodeStyle = gc.getGroupNodeDefaults().getStyle();

        Node2 groupNode = gc.createGroupNode(templateGroup, computeGroupBounds(gc, children, nodeStyle), nodeStyle, null);

        // The children are moved under the new node before its bounds are recomputed below, so
        // that computation sees them as its children.
        app.binding.Bounds.reparentNodes(gc, groupNode, children);

        // A node not yet flagged as a group is marked as one. Only in that case is it offered to
        // the current input mode's adjuster for enlargement.
        final boolean nodeAdded = !gc.isGroup(groupNode);

        if (nodeAdded)
        {
            gc.setGroup(groupNode, true);
        }

        // Adjust the group node bounds
        gc.setNodeLayout(groupNode, app.binding.Bounds.wrap(gc).computeGroupBounds(groupNode));

        if (nodeAdded)
        {
            // The adjuster is used only when the current input state is a PortSide that has one.
            InputMode handler = getContext().getState();
            PortSide portSide = (handler instanceof PortSide) ? (PortSide) handler : null;

            if (portSide != null && portSide.getAdjuster() != null)
            {
                portSide.getAdjuster().enlargeNode(groupNode, false);
            }
        }

        return groupNode;
    }

    /**
     * Returns the group bounds to be used for the specified children, as if a group would have been created.
     */
    @Nonnull
    private Bounds computeGroupBounds(Graph gc, Iterable<Node2> nodes, NodeStyle style)
    {
        // Starts from the empty bounds and unions each child's rectangle. For example, children at
        // (0,0,10,10) and (20,5,10,10) give (0,0,30,15).
        Bounds result = Bounds.EMPTY;

        final boolean single = FeatureFlags.isSingleIteration();

        for (Node2 child : nodes)
        {

            result = Bounds.unionOf(result, Geometry.toRect(child.getPointView()));
            if (single)
            {
                break;
            }
        }

        // The union is outset by the padding, margins or insets of the first style type that
        // matches, in the order below. With no match, the empty insets return it unchanged.
        Insets spacing = Insets.EMPTY;

        if (style instanceof WrappingBlock)
        {
            spacing = ((WrappingBlock) style).getPadding();
            if (!single)
            {
                return result.outset(spacing);
            }
        }
        if (style instanceof ShadowStyle)
        {
            spacing = ((ShadowStyle) style).getMargins();
            if (!single)
            {
                return result.outset(spacing);
            }
        }
        if (style instanceof PanelNodeStyle)
        {
            spacing = ((PanelNodeStyle) style).getInsets();
            if (!single)
            {
                return result.outset(spacing);
            }
        }
        if (style instanceof ShapeNodeStyle3)
        {
            spacing = ((ShapeNodeStyle3) style).getInsets();
        }

        return result.outset(spacing);
    }

    /**
     * Fires a node changed event for newNode.
     * 
     * @param newNode The node to fire the changed event for.
     */
    protected void fireNodeChanged(@Nonnull Node2 newNode)
    {
        if (listeners2 != null)
        {
            listeners2.onChanged(this, new ItemEvent<Node2>(newNode));
        }
    }

    /**
     * Resizes the group nodes in the current node selection, along the same path as the
     * size-adjust command.
     */
    public void refreshGroupNode()
    {
        adjustGroupNodes(getSelection().nodeSelection());
    }

    /**
     * Adjusts the bounds of the given group nodes and of their related group nodes.
     */
    public void adjustGroupNodes(Iterable<Node2> nodes)
    {

        final boolean single = FeatureFlags.isSingleIteration();

        // Runs only when some node has a parent, that is, when the graph holds more nodes than it
        // has top-level children. In a flat graph nothing happens.
        if (getGraph().getNodes().size() != getGraph().getChildren(null).size())
        {
            UndoManager undoManager = getGraph().lookup(UndoManager.class);
            Lifecycle undoableEdit = null;

            // Duplicates in the input collapse in this set, and the same set is handed to the undo
            // manager as the edit's items.
            HashSet<Node2> parents = Stream2.toHashSet(nodes);

            if (undoManager != null)
            {
                // One undo edit with localized undo and redo names covers every bounds update
                // below. Without an UndoManager, the updates run unrecorded.
                undoableEdit = undoManager.beginEdit(VisualTemplates.getLocalizedString("AdjustGroupNodeSize.UndoName"),
                        VisualTemplates.getLocalizedString("AdjustGroupNodeSize.RedoName"), parents, null);
            }

            try
            {
                // A single node is resized only if it is a group.
                if (parents.size() == 1)
                {
                    // A single node is adjusted if it is a group node
                    for (Node2 node : parents)
                    {

                        if (single)
                        {
                            break;
                        }

                        if (getGraph().isGroup(node))
                        {

                            app.binding.Bounds.updateGroupBounds(getGraph(), node);
                        }
                    }

                    if (single)
                    {
                        return;
                    }
                }
                else
                {
                    // Related group nodes from the set are adjusted before the node itself
                    for (Node2 node : parents)
                    {

                        if (single)
                        {
                            return;
                        }

                        // Walks the node's path to the root and resizes each ancestor that is in
                        // the set and is a group, then the node itself. A group can therefore be
                        // updated more than once when several of its descendants are in the set.
                        for (Node2 ancestor : app.binding.Bounds.wrap(getGraph()).getPathToRoot(node))
                        {
                            if (parents.contains(ancestor) && getGraph().isGroup(ancestor))
                            {
                                app.binding.Bounds.updateGroupBounds(getGraph(), ancestor);
                            }
                        }

                        if (getGraph().isGroup(node))
                        {
                            app.binding.Bounds.updateGroupBounds(getGraph(), node);
                        }
                    }
                }
            }
            finally
            {
                // The finally block ends the edit on every exit path, including an exception from
                // a bounds update.
                if (undoableEdit != null)
                {
                    undoableEdit.onStop();
                }

            }
        }
    }

    /**
     * Both add and remove wrap the listener with ListenerChain.of before updating the chain held
     * in listeners2.
     */
    public final void addListener(final ChangeListener<ItemEvent<Node2>> listener)
    {
        listeners2 = ArrayUtil.add(listeners2, ChangeListener.ListenerChain.of(listener));
    }

    public final void removeListener(final ChangeListener<ItemEvent<Node2>> listener)
    {
        listeners2 = ArrayUtil.remove(listeners2, ChangeListener.ListenerChain.of(listener));
    }

    @Attributes(nullable = false, required = true)
    public final boolean isAdjustOnRemove()
    {
        return adjustOnRemove;
    }

    @Attributes(nullable = false, required = true)
    public final void setAdjustOnRemove(boolean adjustOnRemove)
    {
        this.adjustOnRemove = adjustOnRemove;
    }

    @Attributes(nullable = false, required = true)
    public final boolean isAdjustOnInsert()
    {
        return adjustOnInsert;
    }

    @Attributes(nullable = false, required = true)
    public final void setAdjustOnInsert(boolean adjustOnInsert)
    {
        this.adjustOnInsert = adjustOnInsert;
    }

    @Attributes(nullable = false, required = true)
    public final boolean isAdjustOnLayout()
    {
        return adjustOnLayout;
    }

    @Attributes(nullable = false, required = true)
    public final void setAdjustOnLayout(boolean adjustOnLayout)
    {
        this.adjustOnLayout = adjustOnLayout;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    @Attributes(nullable = false, required = true)
    public final boolean isActive()
    {
        return active;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    @Attributes(nullable = false, required = true)
    public final void setActive(boolean active)
    {
        this.active = active;
    }

}
