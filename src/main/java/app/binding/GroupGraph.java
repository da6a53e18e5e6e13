/*
 * Maintains a parent/child hierarchy over the nodes of a DefaultGraphContext as doubly linked
 * sibling lists under a synthetic root, with a null node standing for that root in the public
 * methods. attachNode, moveNode and detachNode all funnel into relinkNode, which splices sibling
 * pointers and updates the child counts and modification counters that the child iterators check.
 * Parent and group-flag changes fire listener chains and, when the graph supplies an UndoManager,
 * are recorded as undoable edits. Nested lookup classes wrap node handles so that dragging a group
 * carries its descendants and bends, and dragging a node can drop it into a new parent.
 */
package app.binding;

import app.graph.style.node.NodeStyle;
import app.geometry.AnchorLocation;
import app.geometry.Bounds;
import app.geometry.Geometry;
import app.geometry.Insets;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.ArrayUtil;
import app.util.CollectionUtils;
import app.util.ChangeListener;
import app.util.Cursor2;
import app.util.Errors;
import app.util.EventArgs;
import app.util.Holder;
import app.util.ListEnumerable;
import app.util.MapUtils;
import app.util.Marker;
import app.util.NullSafeSet;
import app.util.QueryIterable;
import app.util.Stream2;
import app.util.Views;
import app.view.Canvas;
import app.view.HighlightIndicatorManager;
import app.view.KindHolder;
import app.view.Key;
import app.view.PointLocator;
import app.view.VisualTemplates;
import app.view.input.AnchorProvider;
import app.view.input.ChildPolicy;
import app.view.input.DropRule;
import app.view.input.FigureHandle;
import app.view.input.GroupingSupport;
import app.view.input.HitTester;
import app.view.input.InputMode;
import app.view.input.ItemPositionProvider;
import app.view.input.KeyedComposite;
import app.view.input.DragHandler;
import app.view.input.NodeObserver;
import app.view.input.ToolContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
@Marker
public class GroupGraph {

    /**
     * Usage trackers keyed by node. acquireNodeRecord and retainNodeRecord create entries lazily,
     * and each entry is removed once both its usage count and its explicit count have dropped to
     * zero or below.
     */
    private final HashMap<Node2, NodeUsageTracker> nodeRecords;
    /**
     * Synthetic group node that holds the top level of the hierarchy; asNodeOrNull turns it into
     * null before it reaches listeners or getParent callers.
     */
    private final NodeStructure.LinkedNode root;
    /**
     * Nodes registered through addRootNode. getParent reports null for them whatever their links
     * say, the root's enumerators append them after the linked children, and the enumerators of
     * other nodes skip them.
     */
    private final ArrayList<Node2> rootNodes;
    /**
     * Uniform insets of 5.0, handed out by SpacingProvider for group nodes that have no
     * ItemPositionProvider of their own.
     */
    private final Insets spacing;

    /**
     * Both chains stay null until the first listener is registered, which is why the fire methods
     * test for null.
     */
    private ChangeListener.ListenerChain<GraphEvent> parentChangedListeners;
    private ChangeListener.ListenerChain<GraphEvent> nodeInsertedListeners;
    private final DefaultGraphContext graph;

    /**
     * The fields are initialised before the null check, and the root is created already flagged as
     * a group, so attachNode never has to flip the root's flag while the graph's existing
     * top-level nodes are linked in below.
     */
    GroupGraph(@Nonnull DefaultGraphContext graph) {
        rootNodes = new ArrayList<>();
        spacing = new Insets(5.0);
        nodeRecords = new HashMap<>();

        if (graph == null)
            throw Errors.nullNamed("graph");
        this.graph = graph;

        // The root node is always a group node
        root = new NodeStructure.LinkedNode(graph.rootKey);
        root.links = new NodeStructure.NodeLinks();
        root.links.group = true;

        // Each top-level node of the graph is appended under the root in the graph's order. A node
        // without links gets fresh non-group links; a node that already has links keeps them.
        if (graph.getRootNodes().size() > 0)
        {
            for (Node2 node : graph.getRootNodes())
                attachNode(root, (NodeStructure.LinkedNode) node, false, null);
        }
    }

    //region Events
    /**
     * Adds a listener that will get notified when the parent of a node changed.
     * @param listener The listener to register.
     */
    public final void addParentChangedListener(@Nonnull ChangeListener<GraphEvent> listener)
    {
        // The listener is wrapped with ListenerChain.of and combined with the current chain. Until
        // this first runs the field is null, and fireParentChanged then sends nothing.
        parentChangedListeners = ArrayUtil.add(parentChangedListeners, ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Removes a listener that was previously registered to receive notices about parent changes.
     * @param listener The listener to unregister.
     */
    public final void removeParentChangedListener(@Nonnull ChangeListener<GraphEvent> listener)
    {
        parentChangedListeners = ArrayUtil.remove(parentChangedListeners, ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Adds a listener that will get notified when the group state of a node changed.
     * @param listener The listener to register.
     */
    public final void addNodeInsertedListener(@Nonnull ChangeListener<GraphEvent> listener)
    {
        nodeInsertedListeners = ArrayUtil.add(nodeInsertedListeners, ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Removes a listener that was previously registered to receive notices about group state changes.
     * @param listener The listener to unregister.
     */
    public final void removeNodeInsertedListener(@Nonnull ChangeListener<GraphEvent> listener)
    {
        nodeInsertedListeners = ArrayUtil.remove(nodeInsertedListeners, ChangeListener.ListenerChain.of(listener));
    }

    /**
     * Sends the parent changed event to registered listeners.
     * @param node The node that was moved in the hierarchy.
     * @param oldParent The old parent.
     * @param newParent The new parent.
     */
    protected void fireParentChanged(Node2 node, Node2 oldParent, Node2 newParent)
    {
        // Listeners receive the node, the old parent and the node's current group flag, read
        // through isGroupNode. The node must therefore still be linked and in the graph when this
        // fires, or isGroupNode throws.
        if (parentChangedListeners != null)
            parentChangedListeners.onChanged(this, new GraphEvent(node, oldParent, isGroupNode(node)));
    }

    /**
     * Sends the node inserted event to registered listeners.
     * @param node The affected node.
     * @param parent The parent of the node.
     * @param group The group state that is reported.
     */
    protected void fireNodeInserted(Node2 node, Node2 parent, boolean group)
    {
        // The group value is whatever the caller passes; applyGroupFlag passes the flag as it was
        // before the change, so listeners can compare it with isGroupNode.
        if (nodeInsertedListeners != null)
            nodeInsertedListeners.onChanged(this, new GraphEvent(node, parent, group));
    }
    //endregion

    //region Node Linking

    // A null node stands for the root.
    private boolean isAttached(Node2 node)
    {
        // Null counts as attached because it stands for the root. Any other node must be in the
        // graph, be a LinkedNode and currently carry links.
        if      (node == null) return true;
        else if (!graph.containsItem((EditableItem)node)) return false;
        else if (!(node instanceof NodeStructure.LinkedNode)) return false;
        else if (((NodeStructure.LinkedNode) node).links == null) return false;
        else return true;
    }
    
    /**
     * Links a child under a parent that is already in the hierarchy, turning the parent into a
     * group first if needed. A child that already has links keeps them; otherwise it adopts the
     * supplied links, or gets fresh ones with the given group flag. The child is then inserted
     * before its own recorded nextSibling, which for fresh links is null, so a new node is
     * appended as the last child.
     */
    private void attachNode(
            NodeStructure.LinkedNode parent, 
            NodeStructure.LinkedNode child, 
            boolean group,
            NodeStructure.NodeLinks links) {
        
        if (parent.links == null)
            throw new IllegalStateException("Parent is not in hierarchy.");

        // Going through setGroupNode instead of applyGroupFlag validates the parent and records an
        // undo edit before the flag changes.
        if (!parent.links.group)
            setGroupNode(parent, true);

        if (child.links == null)
        {
            if (links != null) child.links = links;
            else {
                child.links = new NodeStructure.NodeLinks();
                child.links.group = group;
            }
        }

        // relinkNode unlinks the child from any previous parent before inserting it here.
        relinkNode(child, parent, child.links.nextSibling); // detaches child automatically.
    }

    /**
     * Removes a node from the hierarchy. Each child is appended, one at a time, to the end of the
     * node's parent's list and reported with a parent-changed event. The loop reads firstChild
     * again on every pass because relinkNode removes the child it just moved; once no children are
     * left, the node itself is unlinked.
     */
    private void detachNode(NodeStructure.LinkedNode node)  {
        
        NodeStructure.LinkedNode parent = node.links.parent;
        
        // A parent that is the root is reported to listeners as null.
        Node2 parentNode = asNodeOrNull(parent);

        do {
            if (node.links.firstChild != null) {
                NodeStructure.LinkedNode child = node.links.firstChild;
                relinkNode(child, parent, null);
                fireParentChanged(child, node, parentNode);
            }
            else {
                // Passing a null parent makes relinkNode unlink the node and return without
                // inserting it anywhere.
                relinkNode(node, null, null);
                break;
            }
        } while (true);

        if (node.links != null) {
            // The links object is bumped before it is dropped, because a NodeIterator keeps a
            // reference to it and compares modCount, so an iterator started on this node throws on
            // its next step.
            node.links.modCount++;
            node.links = null;
        }
    }

    /**
     * Maps the synthetic root to null and returns every other node unchanged, matching the public
     * convention that null means root.
     */
    private Node2 asNodeOrNull(NodeStructure.LinkedNode node)
    {
        return (node == root ? null : node);
    }
    
    /**
     * Moves a node under a new parent, where null means root, and inserts it before newSibling, or
     * at the end when newSibling is null. The call returns at once if the parent is unchanged, so
     * newSibling alone never reorders children. The new parent gets its group flag through
     * applyGroupFlag, without an undo record of its own.
     */
    private void moveNode(Node2 node, Node2 newParent, Node2 newSibling)
    {
        final NodeStructure.LinkedNode link = (NodeStructure.LinkedNode)node;
        final NodeStructure.LinkedNode link2 = (NodeStructure.LinkedNode)newParent;
        final NodeStructure.LinkedNode newPar = (newParent != null ? link2 : root);

        if (link.links.parent == newPar)
            return; //no change

        // Set the group to true on the parent if not already set.
        if (newPar.links.group == false)
            applyGroupFlag(newPar, true);

        // Check
        NodeStructure.LinkedNode p = newPar;
        // Walks up from the new parent to the root, whose parent link is null. Moving A under its
        // grandchild C visits C, then B, then A, and throws when it reaches A.
        while (p != null) {
            if (p == link)
                throw new IllegalStateException("Cannot make 'child' a descendant of itself!");

            p = p.links.parent;
        }

        // The old parent is read before relinkNode overwrites links.parent, so the event can
        // report it.
        NodeStructure.LinkedNode oldParent = link.links.parent;
        relinkNode(link, newPar, (NodeStructure.LinkedNode)newSibling);
        fireParentChanged(link, asNodeOrNull(oldParent), asNodeOrNull(newPar));
    }

    //endregion

    //region Relink Node
    private void relinkNode(
            NodeStructure.LinkedNode node,
            NodeStructure.LinkedNode newParent,
            NodeStructure.LinkedNode newNextNode
    ) {
        // Splices a node into newParent's child list before newNextNode, or at the end when
        // newNextNode is null. When the parent changes, the node is first removed from the old
        // parent's list, fixing its neighbours, first and last pointers, count and modCount. A
        // null newParent stops after the removal and leaves the node's own parent and sibling
        // fields as they were. The insertion step assumes the node is not already in newParent's
        // list, since it does not unlink the node first and always increments childCount.
        final NodeStructure.NodeLinks links = node.links;
        final NodeStructure.LinkedNode oldParent = links.parent;

        if (oldParent != newParent) {
            // Detach from old parent
            if (oldParent != null) {
                if (links.previousSibling != null)
                    links.previousSibling.links.nextSibling = links.nextSibling;
                else
                    oldParent.links.firstChild = links.nextSibling;

                if (links.nextSibling != null)
                    links.nextSibling.links.previousSibling = links.previousSibling;
                else
                    oldParent.links.lastChild = links.previousSibling;

                oldParent.links.childCount--;
                oldParent.links.modCount++;
            }

            if (newParent == null)
                return;

            links.parent = newParent;
        }

        // Link the node into the child list of the new parent
        if (newNextNode != null) {
            // prev is the node that will precede the inserted node. The prev != node guard keeps
            // the node from being linked to itself when it already sits directly before
            // newNextNode.
            NodeStructure.LinkedNode prev = newNextNode.links.previousSibling; // Either null or an child of the same parent.
            if (prev != null && prev != node)
                prev.links.nextSibling = node;

            links.previousSibling = prev;
            //noinspection ConstantConditions
            newNextNode.links.previousSibling = node;
            // Inserting before the current head, or into an empty list, makes the node the new
            // first child.
            if (newParent.links.firstChild == null || newParent.links.firstChild == newNextNode)
                newParent.links.firstChild = node;
            links.nextSibling = newNextNode;
        } else {
            // Appending: with children [A, B] and node C, B.nextSibling becomes C, lastChild
            // becomes C and C.previousSibling becomes B. With no children, C becomes both first
            // and last child.
            NodeStructure.LinkedNode last = newParent.links.lastChild;
            if (last == null) newParent.links.firstChild = node;
            else last.links.nextSibling = node;
            newParent.links.lastChild = node;
            links.previousSibling = last;
            links.nextSibling = null;
        }

        // The modCount bump on the new parent is what a NodeIterator started on that parent
        // detects.
        newParent.links.childCount++;
        newParent.links.modCount++;
    }
    //endregion

    //region Get Children
    public final ListEnumerable<Node2> getChildren(Node2 node)
    {
        // Only a non-null node is checked for membership, because null is the root. The returned
        // NodeChildren reads the links on every call, so it is a live view and not a snapshot.
        if (node == null || graph.containsItem((EditableItem)node))
            ; // Ok
        else
            throw Errors.invalidArgument("Node is not in this graph", "node");

        NodeStructure.LinkedNode link = (node == null ? root : (NodeStructure.LinkedNode)node);
        return new NodeChildren(this, link);
    }
    //endregion

    //region Get Child Count & Get Child & Iterate Children
    public final int getChildCount(Node2 node)
    {
        // Counts only linked children; unlike NodeChildren.size, the root's count here does not
        // include the rootNodes list.
        NodeStructure.LinkedNode link = (node == null ? root : (NodeStructure.LinkedNode)node);
        return link.links.childCount;
    }

    public final Node2 getChild(Node2 node, int index)
    {
        NodeStructure.LinkedNode link = (node == null ? root : (NodeStructure.LinkedNode)node);

        // Indexes cover the linked children only, from 0 to childCount - 1.
        if (!(index >= 0 && index < link.links.childCount))
            throw new IndexOutOfBoundsException();

        // Walk from the nearer end of the child list
        NodeStructure.LinkedNode child, current;
        // The walk starts from whichever end is nearer. With 10 children, index 7 starts at the
        // last child (index 9) and steps back twice, while index 5 is not above 10 / 2 and walks
        // forward five steps from the first child.
        if (index > link.links.childCount / 2)
        {
            int steps;
            child = link.links.lastChild;
            for (steps = (link.links.childCount - 1); index < steps; steps--)
            {
                current = child;
                child = current.links.previousSibling;
            }
        }
        else
        {
            int steps;
            child = link.links.firstChild;
            // The post-decrement makes the loop body run exactly index times.
            for (steps = index; steps-- > 0; )
            {
                current = child;
                child = current.links.nextSibling;
            }
        }

        return child;
    }

    /**
     * The iterator snapshots the start node's modCount and the rootNodes list now, so changes made
     * afterwards make it throw.
     */
    public final Cursor2<Node2> iterateChildren(Node2 node)
    {
        NodeStructure.LinkedNode link = (node == null ? root : (NodeStructure.LinkedNode)node);
        return new NodeIterator(link, this);
    }

    /**
     * Gets the parent of the specified node.
     * @param child The child node.
     * @return The parent or null if no parent or the parent is the root.
     */
    public Node2 getParent(Node2 child) {
        // Nodes in rootNodes report no parent before their links are examined, even if they are
        // linked under another node.
        if (rootNodes.contains(child)) {
            return null;
        }
        // Any other node must be a LinkedNode with links; a parent that is the root is returned as
        // null. Graph membership is not checked here.
        if (child instanceof NodeStructure.LinkedNode && ((NodeStructure.LinkedNode)child).links != null)
        {
            NodeStructure.LinkedNode n = (NodeStructure.LinkedNode)child;
            return asNodeOrNull(n.links.parent);
        }
        else {
            throw Errors.invalidArgument("Child node is not in this graph", "child");
        }
    }
    //endregion

    //region Set Group Node / Get Group Node
    /**
     * Determines whether the specified node is marked as group node.
     * The root node is always a group node.
     * @param node The node to test (can be null for the root).
     * @return True to indicate that this node is marked as group, false otherwise.
     */
    public boolean isGroupNode(Node2 node)
    {
        // For any other node to be answered, it must be a linked LinkedNode that is still in the
        // graph.
        if (node == null)
            return true; //this is where the root node kicks in.

        NodeStructure.LinkedNode link = node instanceof NodeStructure.LinkedNode ? (NodeStructure.LinkedNode)node : null;
        if (link != null && link.links != null && graph.containsItem((EditableItem)node))
            return link.links.group;
        else
            throw Errors.invalidArgument("Node is not in this graph", "node");
    }

    /**
     * Marks the specified node as group node or as non-group node.
     * @param node The node to change. (Can be null to set the root)
     * @param group True to mark this node as a group node.
     */
    public void setGroupNode(Node2 node, boolean group)
    {
        // The checks run in order: the root cannot be unset; the node must be attached; an
        // unchanged flag returns early, which is also where null with group true ends; a node with
        // children cannot be unset. Only then is the change recorded and applied, so the casts
        // below never see null.
        if (node == null && !group)
            throw new IllegalStateException("Cannot make the root a non-group node.");
        if (!isAttached(node))
            throw Errors.invalidArgument("Node not in this graph.", "node");
        if (isGroupNode(node) == group)
            return;
        if (!group && ((NodeStructure.LinkedNode)node).links.firstChild != null)
            throw new IllegalStateException("Cannot set the type of the node to non-group as long as it has children.");

        // Undo record
        UndoManager undo = getUndoManager();
        // The edit is recorded before the flag changes; SetGroupEdit flips it back and forth
        // through applyGroupFlag when undone or redone.
        if (undo != null)
            undo.addEdit(createSetGroupEdit(node, group));

        applyGroupFlag((NodeStructure.LinkedNode)node, group);
    }

    final Keyed createSetGroupEdit(Node2 node, boolean group)
    {
        NodeStructure.LinkedNode link = node instanceof NodeStructure.LinkedNode ? (NodeStructure.LinkedNode)node : null;
        if (link == null)
            throw Errors.invalidArgument("Node is in this graph", "node");

        return new SetGroupEdit(this, link, group);
    }
    
    /**
     * Sets the flag with no validation and no undo record, then reports the previous flag together
     * with the node's parent, null for top-level nodes. moveNode and both edits rely on it to
     * avoid recursive undo recording.
     */
    private void applyGroupFlag(NodeStructure.LinkedNode node, boolean group) {
        
        boolean oldGroup = node.links.group;
        node.links.group = group;
        fireNodeInserted(node, asNodeOrNull(node.links.parent), oldGroup);
    }

    //endregion

    //region Insert Node / Append Group Node
    final void insertNode(Node2 parent, Node2 node, NodeStructure.NodeLinks nodeInfo)
    {
        // Null means the root. A supplied nodeInfo is adopted only when the node has no links yet,
        // and its nextSibling then becomes the insertion point.
        NodeStructure.LinkedNode parentNode = (parent != null ? (NodeStructure.LinkedNode)parent : root);
        attachNode(parentNode, (NodeStructure.LinkedNode)node, false, nodeInfo);
    }
    
    final void appendGroupNode(Node2 parent, Node2 node, NodeStructure.NodeLinks nodeInfo)
    {
        NodeStructure.LinkedNode parentNode = (parent != null ? (NodeStructure.LinkedNode)parent : root);
        // Same as insertNode except that fresh links are created with the group flag set.
        attachNode(parentNode, (NodeStructure.LinkedNode)node, true, nodeInfo);
    }
    
    public final Graph getGraph()
    {
        return graph;
    }
    /**
     * Removes the specified node from the hierarchy. Its children are moved to the parent of the node.
     * @param node The node to delete.
     */
    final void deleteNode(Node2 node)
    {
        // Nodes that are not LinkedNodes or have no links are ignored.
        NodeStructure.LinkedNode link = (node instanceof NodeStructure.LinkedNode ? (NodeStructure.LinkedNode)node : null);
        if (link == null || link.links == null)
            return;

        // Move all children to the parent of the node.
        Node2 parent = asNodeOrNull(link.links.parent);
        // Children go through setParent one at a time, so each move is validated, recorded for
        // undo and reported. firstChild is read again on every pass because each move takes the
        // child out of this list, appending it to the grandparent's list.
        while(link.links.firstChild != null)
            setParent(link.links.firstChild, parent);

        // Remove the node from it's parent node.
        detachNode(link);
    }
    //endregion

    //region Move Node to Parent (Set Parent)


    /**
     * Gets the undo manager of the graph.
     * @return The undo manager or null if no undo manager is available.
     */
    final UndoManager getUndoManager()
    {
        // Null when the graph offers no UndoManager; callers then apply changes without recording
        // them.
        return graph.lookup(UndoManager.class);
    }

    /**
     * Moves a node under a new parent, where null means root, appending it as the last child.
     * getParent throws for an unlinked node before anything else happens, and an unchanged parent
     * returns before the attachment checks run.
     */
    public void setParent(Node2 node, @Nullable Node2 newParent) {
        if (node == null)
            throw Errors.invalidArgument("Cannot set parent of root node", "node");
        Node2 oldParent = getParent(node);

        if (oldParent == newParent)
            return;
        if (!isAttached(node))
            throw Errors.invalidArgument("Node not in this graph.", "node");
        if (!isAttached(newParent))
            throw Errors.invalidArgument("Parent not in this graph.", "parent");

        UndoManager undo = getUndoManager();
        if (undo != null) {
            //START COMPOUND HERE
            ArrayList keys = new ArrayList<>(2);
            if (newParent != null)
                keys.add(newParent);
            if (oldParent != null)
                keys.add(oldParent);
            // try-with-resources closes the compound edit even when moveNode throws, for example
            // when the new parent is a descendant of the node.
            try (Lifecycle lt = undo.beginEdit(
                    VisualTemplates.getLocalizedString("SetParent.UndoName"),
                    VisualTemplates.getLocalizedString("SetParent.RedoName"), keys, null)) {
                // The edit is built before the move on purpose: its constructor reads whether the
                // new parent is already a group and captures the node's current next sibling,
                // which undo needs to restore the old position.
                undo.addEdit(createSetParentEdit(node, oldParent, newParent));
                moveNode(node, newParent, null);
            }
            //END COMPOUND
        } else
            moveNode(node, newParent, null);
    }

    /**
     * SetParentEdit takes newParent before oldParent, the reverse of this method's parameters.
     */
    final Keyed createSetParentEdit(Node2 node, Node2 oldParent, Node2 newParent)
    {
        return new SetParentEdit(this, node, newParent, oldParent);
    }
    //endregion

    //region Simplified Layout Functions
    public Node2 addNode(
            @Nullable Node2 parent,
            @Nonnull Bounds bounds,
            @Nonnull NodeStyle style,
            @Nullable Object tag
    )
    {
        //first check that the parent is in this graph
        if (!isAttached(parent))
            throw Errors.invalidArgument("Parent not in this graph.", "parent");
        // Null style is rejected only after the parent check, so an unattached parent is reported
        // first.
        if (style == null)
            throw Errors.nullNamed("style");

        // Make the parent a group node if it is none yet
        if (parent != null && !isGroupNode(parent))
            setGroupNode(parent, true);

        // The parent was made a group through setGroupNode, so that change is undoable; the node
        // itself is created by the graph with the final argument true, while appendNode passes
        // false.
        return graph.createNode(bounds, style, tag, parent, true);
    }

    public Node2 appendNode(
            @Nullable Node2 parent,
            @Nonnull Bounds bounds,
            @Nonnull NodeStyle style,
            @Nullable Object tag
    )
    {
        //first check that the parent is in this graph
        if (!isAttached(parent))
            throw Errors.invalidArgument("Parent not in this graph.", "parent");
        if (style == null)
            throw Errors.nullNamed("style");

        // Make the parent a group node if it is none yet
        if (parent != null && !isGroupNode(parent))
            setGroupNode(parent, true);

        // Identical to addNode except for the false passed as the last argument to createNode.
        return graph.createNode(bounds, style, tag, parent, false);
        
    }
    //endregion

    boolean matchesLayoutKind(Node2 node, ToolContext context) {
        // No canvas, or no recorded event on it, means no match. Otherwise the event's modifiers,
        // masked with GROUP, must equal GROUP; an event with GROUP plus other modifiers still
        // passes.
        if (context.getCanvas() == null || context.getCanvas().getLastEventArgs() == null) return false;
        if (!Key.GROUP.equals(kindOf(context.getCanvas().getLastEventArgs()).and(Key.GROUP))) return false;
        return true;
    }

    @Nonnull
    private static Key kindOf(EventArgs evt)
    {
        // Events that are not KindHolders count as having no modifiers, so they never match GROUP.
        return (evt instanceof KindHolder ? ((KindHolder)evt).getModifiers() : Key.NONE);
    }

    final void addRootNode(Node2 node)
    {
        // Adding a node here changes how getParent and the child enumerators treat it; a
        // NodeIterator compares its snapshot of this list's size on every step.
        rootNodes.add(node);
    }
    final void removeRootNode(Node2 node)
    {
        rootNodes.remove(node);
    }

    // Acquires the usage record of the parent of the given node.
    @Nullable
    final NodeUsageTracker acquireNodeRecord(@Nonnull Node2 node)
    {
        // The record is keyed by the node's parent, not the node itself. A null node, or one whose
        // parent is the root or which is listed in rootNodes, yields null without touching any
        // count.
        if (node == null) return null;
        if ((node = getParent(node)) == null) return null;
        Holder<NodeUsageTracker> track = new Holder<>();
        // When the lookup finds no entry, a new tracker is created and stored; either way its
        // usage count then goes up by one, so each call should be paired with releaseRecord.
        if (!MapUtils.lookup(nodeRecords, node, track))
        {
            track.value = new NodeUsageTracker(node, this);
            nodeRecords.put(node, track.value);
        }
        track.value.setUsageCount(track.value.getUsageCount() + 1);
        return track.value;
    }

    final void releaseRecord(@Nonnull NodeUsageTracker track, @Nonnull Node2 node, boolean explicit)
    {
        // An explicit release calls releaseWith(false) and any other release calls release(). The
        // usage count then drops by one, and the record is removed only when that count and the
        // explicit count are both at or below zero; usage 1 and explicit 0 removes it, explicit 1
        // keeps it.
        if (explicit)
        {
            track.releaseWith(false);
        }
        else track.release();

        int c = decrementRefCount(track);
        if (c > 0 || track.getExplicitCount() > 0)
        {
            return;
        }
        nodeRecords.remove(track.getNode());
    }

    /**
     * Returns the new count, which can go below zero if releases outnumber acquisitions.
     */
    private static int decrementRefCount(NodeUsageTracker t)
    {
        int c;
        t.setUsageCount(c = t.getUsageCount() - 1);
        return c;
    }

    /**
     * Unlike acquireNodeRecord, this keys the record by the node itself and raises the explicit
     * count instead of the usage count.
     */
    final void retainNodeRecord(Node2 node)
    {
        Holder<NodeUsageTracker> track = new Holder<>();
        if (!MapUtils.lookup(nodeRecords, node, track))
        {
            track.value = new NodeUsageTracker(node, this);
            nodeRecords.put(node, track.value);
        }
        track.value.setExplicitCount(track.value.getExplicitCount() + 1);
    }

    /**
     * Unknown nodes are ignored. Otherwise the explicit count drops by one, and the entry is
     * removed once both counts are at or below zero.
     */
    final void releaseNodeRecord(Node2 node)
    {
        Holder<NodeUsageTracker> tracker = new Holder<>();
        if (!MapUtils.lookup(nodeRecords, node, tracker))
            return;

        int c = decrementGroupRefCount(tracker.value);
        if (c > 0 || tracker.value.getUsageCount() > 0)
        {
            return;
        }
        nodeRecords.remove(tracker.value.getNode());

    }

    private static int decrementGroupRefCount(NodeUsageTracker track)
    {
        int c;
        track.setExplicitCount(c = track.getExplicitCount() - 1);
        return c;
    }

    //region Edits
    private static final class SetGroupEdit extends NamedUndoableAction {
        /**
         * Undo applies the opposite flag and redo applies the requested one, both through
         * applyGroupFlag, so neither records new edits. Undo assumes the flag was the opposite
         * before, which holds because setGroupNode returns early when nothing would change.
         */
        private final GroupGraph owner;
        private final NodeStructure.LinkedNode child;
        private final boolean isGroup;

        /**
         * The undo and redo names are chosen by the direction of the change.
         */
        public SetGroupEdit(GroupGraph owner, NodeStructure.LinkedNode child, boolean isGroup) { super(
        VisualTemplates.getLocalizedString(isGroup ? "SetIsGroupNode.UndoName" : "SetIsNoGroupNode.UndoName"),
        VisualTemplates.getLocalizedString(isGroup ? "SetIsGroupNode.RedoName" : "SetIsNoGroupNode.RedoName"));
            this.owner = owner;
            this.child = child;
            this.isGroup = isGroup;
        }

        @Override
        public void invalidate() {
            owner.applyGroupFlag(child, !isGroup);
        }

        @Override
        public void refresh() {
            owner.applyGroupFlag(child, isGroup);
        }
    }

    private static final class SetParentEdit extends NamedUndoableAction {
        private final GroupGraph owner;
        private final Node2 child;
        private Node2 newParent;
        private Node2 oldParent;
        /**
         * Despite its name, this holds the child's next sibling at capture time, the node before
         * which undo reinserts the child.
         */
        private  Node2 previousSibling;
        private final boolean newParentIsGroup;

        public SetParentEdit(GroupGraph owner, Node2 child, Node2 newParent, Node2 oldParent){
            super(VisualTemplates.getLocalizedString("SetParent.UndoName"), VisualTemplates.getLocalizedString("SetParent.RedoName"));

            // Read before the move: setParent builds this edit before moveNode marks the new
            // parent as a group, so undo knows whether it has to clear that flag again.
            this.newParentIsGroup = owner.isGroupNode(newParent);
            this.owner = owner;
            this.child = child;
            this.newParent = newParent;
            this.oldParent = oldParent;
            captureSibling();
        }

        /**
         * Records where the child sits now; it stays unchanged for a node that is not a LinkedNode
         * or has no links.
         */
        public final void captureSibling()
        {
            NodeStructure.LinkedNode link = (child instanceof NodeStructure.LinkedNode ? (NodeStructure.LinkedNode)child : null);
            if (link != null && link.links != null)
                previousSibling = link.links.nextSibling;
        }

        /**
         * Moves the child back under oldParent before the captured sibling. If the new parent was
         * not a group before, its flag is cleared through setGroupNode, which requires it to have
         * no children left. A null newParent counts as a group, so the root is never unset here.
         */
        @Override
        public void invalidate() {
            //moves the node back to the old parent
            owner.moveNode(child, oldParent, previousSibling);
            if (newParentIsGroup)
                ; // Nothing changed.
            else {
                owner.setGroupNode(newParent, false);
            }

            // Cleared so that the next redo appends the child to newParent instead of using an
            // anchor from the old parent's list.
            previousSibling = null;
        }

        @Override
        public void refresh() {
            // After an undo the anchor is null, so the child is appended to newParent; the capture
            // afterwards records its new neighbour.
            owner.moveNode(child, newParent, previousSibling);
            captureSibling();
        }

        @Override
        public boolean isSameAs(Keyed edit) {
            // Returns false for every edit, so this edit is never treated as the same as another
            // one.
            return false;
        }

        @Override
        public boolean isLinkedTo(Keyed edit) {
            return false;
        }
    }
    //endregion

    //region Lookup Class
    static class GraphLookup extends LookupBase
    {
        /**
         * Stays null until attachOwner runs; while it is null, resolve simply defers to the base
         * lookup.
         */
        private GroupGraph owner;
        private SpacingProvider spaceProvider;
        
        public final void attachOwner(GroupGraph owner)
        {
            this.owner= owner;
            // The spacing provider is bound to the owner here so that group nodes can fall back to
            // the owner's insets.
            spaceProvider = new SpacingProvider(owner);
        }

        @Override
        public Object resolve(Object target, Class lookup)
        {
            // Targets are cast to Node2, so this lookup serves nodes only. FigureHandles are
            // wrapped in ScopedNode and DragHandlers in ScopedDelegate, but only when the base
            // supplies one. Group nodes always get a LayeredStyle anchor provider, even when the
            // base returns none, and group nodes without their own ItemPositionProvider get the
            // spacing provider. Checking whether a node is a group throws for nodes outside the
            // owner's graph.
            if (owner == null) return super.resolve(target, lookup);
            Node2 node = (Node2)target;
            if (lookup == FigureHandle.class)
            {
                Object obj = super.resolve(node, lookup);
                FigureHandle h = obj instanceof FigureHandle ? (FigureHandle)obj : null;
                if (h != null)
                    return new ScopedNode(node, h);
                else return null;
            }
            else if (lookup == DragHandler.class)
            {
                Object obj = super.resolve(node, lookup);
                return (obj instanceof DragHandler ? new ScopedDelegate(owner, node, (DragHandler)obj) : null);
            }
            else if (lookup == AnchorProvider.class && owner.isGroupNode(node))
            {
                Object obj = super.resolve(node, lookup);
                AnchorProvider p = obj instanceof AnchorProvider ? (AnchorProvider)obj : null;
                return new LayeredStyle(p, owner.graph);
            }
            else if (lookup == ItemPositionProvider.class)
            {
                Object obj = super.resolve(node, lookup);
                if (obj == null)
                    return owner.isGroupNode(node) ? spaceProvider : null;
                else
                    return obj;
            }
            else return super.resolve(node, lookup);
        }

        /**
         * True only when the context offers a GroupingSupport that is enabled; a null context
         * yields false.
         */
        private static boolean isGroupStyle(ToolContext context)
        {
            GroupingSupport grp = context != null ? context.lookup(GroupingSupport.class) : null;
            return (grp != null && grp.isEnabled());
        }

        // Moves the descendants of a group node and the bends of their edges together with the node.
        static class GroupMoveHandle implements FigureHandle, ToolContext
        {
            private final Graph graph;
            private final Node2 node;
            private final FigureHandle delegate;
            private final KeyedComposite<EditableItem> nodeHandles;
            private final KeyedComposite<GraphNode> bendHandles;
            /**
             * The context of the current gesture. It is non-null from attach until attachBounds or
             * transformBounds, and this handle passes itself to child handles as their context, so
             * lookups and scale go through it.
             */
            private ToolContext activeContext;
            /**
             * Non-null only while attach runs; addPendingBend drops bends at any other time.
             */
            private NullSafeSet<GraphNode> pendingBends;
            /**
             * The enclosing group's handle, found through the context. Bends this handle does not
             * move are handed to it so an outer group can still move them.
             */
            private GroupMoveHandle outerHandle;

            public GroupMoveHandle(Graph graph, Node2 node, FigureHandle delegate)
            {
                this.graph = graph;
                this.node = node;
                this.delegate = delegate;
                nodeHandles = new KeyedComposite<>();
                bendHandles = new KeyedComposite<>();
            }

            // Collects the handles of all descendants and the bends of their edges.
            private void collectHandles()
            {
                // Both composites are rebuilt on every attach. Only descendants with a
                // FigureHandle contribute; for them each incident edge is visited once, however
                // many of its endpoints are descendants, and its bends become candidates for
                // filterBends.
                bendHandles.clear();
                nodeHandles.clear();
                NullSafeSet<Component2> visitedEdges = new NullSafeSet<>();
                if (descendantsOf(graph, node).size() > 0)
                {
                    for (Object obj : descendantsOf(graph, node))
                    {
                        Node2 child = (Node2) obj;
                        FigureHandle handle = child.lookup(FigureHandle.class);
                        if (handle != null)
                        {
                            for (Component2 edge : graph.getEdgesAt((Endpoint) child, EdgeDirection.ALL))
                            {
                                if (!visitedEdges.contains(edge))
                                {
                                    visitedEdges.add(edge);
                                    for (Object bend : edge.getChildren())
                                        addPendingBend((GraphNode) bend);
                                }
                            }
                            nodeHandles.addDelegating(child, handle);
                        }
                    }
                }
                // The node's own handle is added last, after all descendants.
                nodeHandles.addDelegating(node, delegate);
            }

            // The children of node, their children, and so on, parents before their children.
            private static List<Node2> descendantsOf(Graph graph, Node2 node)
            {
                // Breadth-first walk over a growing list, where index -1 stands for the start
                // node. For N with children A and B, where A has child C: i = -1 adds A and B, i =
                // 0 adds C, and i = 1 and i = 2 add nothing, giving [A, B, C].
                List<Node2> result = new ArrayList<>();
                for (int i = -1; i < result.size(); i++)
                    for (Node2 child : graph.getChildren(i < 0 ? node : result.get(i)))
                        result.add(child);
                return result;
            }

            /**
             * A ChildPolicy on the node decides bend by bend; without one, a bend is moved only
             * when its location lies within the node's bounds at tolerance 0. Rejected bends go to
             * the outer handle when there is one and otherwise stay where they are.
             */
            private void filterBends(ToolContext context, Collection<GraphNode> bends)
            {
                if (bends.size() == 0)
                    return;
                ChildPolicy policy = node.lookup(ChildPolicy.class);
                if (policy != null)
                {
                    for (GraphNode bend : bends)
                    {
                        if (policy.shouldMove(context, bend))
                            bendHandles.addFromLookup(bend, bend);
                        else if (outerHandle != null)
                            outerHandle.addPendingBend(bend);
                    }
                    return;
                }
                Bounds bounds = Geometry.toRect(node.getPointView());
                for (GraphNode bend : bends)
                {
                    if (bounds.isNear(PointUtils.toPoint(bend.getLocation()), 0.0))
                        bendHandles.addFromLookup(bend, bend);
                    else if (outerHandle != null)
                        outerHandle.addPendingBend(bend);
                }
            }

            @Override
            public final AnchorLocation getLayout()
            {
                return delegate.getLayout();
            }

            /**
             * The order matters. pendingBends is created before collectHandles so bends can be
             * recorded, and node handles attach with this handle as their context, so a nested
             * group handle finds this one as its outer handle and can push bends into pendingBends
             * before filterBends runs. Bend handles then attach with the caller's context, and
             * pendingBends is cleared so later additions are ignored.
             */
            @Override
            public final void attach(ToolContext context)
            {
                GroupMoveHandle outer = context.lookup(GroupMoveHandle.class);
                activeContext = context;
                pendingBends = new NullSafeSet<>();
                outerHandle = outer;
                collectHandles();
                nodeHandles.attach(this);
                filterBends(context, pendingBends);
                bendHandles.attach(context);
                pendingBends = null;
            }

            @Override
            public final void updateBounds(ToolContext context, @Nonnull Point newPoint, @Nonnull Point delta)
            {
                // Node handles see this handle, or the active context if set, while bend handles
                // get the caller's context directly.
                nodeHandles.updateBounds(activeContext != null ? activeContext : this, newPoint, delta);
                bendHandles.updateBounds(context, newPoint, delta);
            }

            @Override
            public final void attachBounds(ToolContext context, @Nonnull Point endPoint)
            {
                // Both attachBounds and transformBounds end the gesture by clearing activeContext;
                // afterwards lookups return null and scale and zoom fall back to fixed values.
                nodeHandles.attachBounds(activeContext != null ? activeContext : this, endPoint);
                bendHandles.attachBounds(context, endPoint);
                activeContext = null;
            }

            @Override
            public final void transformBounds(ToolContext context, @Nonnull Point endPoint, @Nonnull Point delta)
            {
                nodeHandles.transformBounds(activeContext != null ? activeContext : this, endPoint, delta);
                bendHandles.transformBounds(context, endPoint, delta);
                activeContext = null;
            }

            @Override
            public final <L> L lookup(Class<L> lookupClass)
            {
                // Answers lookups for GroupMoveHandle with itself, which is how nested handles
                // find their outer handle; everything else goes to the active context, or yields
                // null between gestures.
                if (lookupClass == GroupMoveHandle.class) return (L)this;
                return activeContext != null ? activeContext.lookup(lookupClass) : null;
            }

            private void addPendingBend(GraphNode bend)
            {
                if (pendingBends != null)
                    pendingBends.add(bend);
            }

            @Override
            public final double getScale() {
                return activeContext != null ? activeContext.getScale() : 1.0;
            }

            @Override
            public final double getZoom() {
                return activeContext != null ? activeContext.getZoom() : 3.0;
            }

            @Override
            public final Canvas getCanvas() {
                return activeContext != null ? activeContext.getCanvas() : null;
            }

            @Override
            public final InputMode getState() {
                return activeContext != null ? activeContext.getState() : null;
            }
        }

        /**
         * Wraps a node's FigureHandle so a drag can also reparent the node. While dragging, a
         * DropTargetTracker shared across the canvas highlights the node under the mouse, and
         * groupSupport is told about each change of the pending parent. transformBounds decides
         * the final parent and applies it through the DropRule or Bounds.enlargeGroup, while
         * attachBounds only undoes the temporary state.
         */
        static class GroupAdapter implements FigureHandle
        {
            private final Graph graph;
            private final Node2 node;
            private final FigureHandle delegate;
            private final ScopedNode groupSupport;

            /**
             * The parent at attach time; the pending parent is reset to it whenever a drag stops
             * looking for a new parent.
             */
            private Node2 currentParent;
            /**
             * groupingEnabled is false when the context is already a DelegatingLookup, meaning
             * this adapter runs inside another adapter's delegate, so only the outermost adapter
             * reparents. insertingGroup records that groupSupport.attach has been called and a
             * detach is still owed.
             */
            private boolean groupingEnabled, insertingGroup;
            private DropRule rule;
            private DropTargetTracker dropTarget;
            /**
             * Starts equal to currentParent; setPendingParent notifies groupSupport only when this
             * value actually changes.
             */
            private Node2 pendingParent;

            public GroupAdapter(Graph graph, Node2 node, FigureHandle delegate, ScopedNode groupSupport)
            {
                this.graph = graph;
                this.node = node;
                this.delegate = delegate;
                this.groupSupport = groupSupport;
            }

            @Override
            public final AnchorLocation getLayout() {
                return delegate.getLayout();
            }

            @Override
            public final void attach(ToolContext context)
            {
                groupingEnabled = context.lookup(DelegatingLookup.class) == null;
                rule = context.lookup(DropRule.class);
                // Every adapter in the same gesture registers its node with the shared tracker;
                // selected candidates are those whose adapter has grouping enabled.
                dropTarget = DropTargetTracker.acquire(context, graph);
                if (dropTarget != null && rule != null)
                    dropTarget.addCandidate(rule, node, groupingEnabled);

                currentParent = graph.getParent(node);
                pendingParent = currentParent;
                boolean accepts = isGroupingAllowed(context);
                // groupSupport is attached only for nodes that have a parent and only when
                // grouping is allowed at the start.
                if (currentParent != null && accepts) {
                    insertingGroup = true;
                    groupSupport.attach(node);
                }
                else
                    insertingGroup = false;
                // Moving the pending parent to null, the root, notifies groupSupport when the node
                // currently has a parent.
                if (accepts)
                    setPendingParent(context,null);

                // Wrapping the context marks it so that nested adapters inside the delegate turn
                // their own grouping off.
                if (groupingEnabled)
                    delegate.attach(new DelegatingLookup(context));
                else
                    delegate.attach(context);
            }

            private void setPendingParent(ToolContext context, Node2 newParent)
            {
                if (newParent != pendingParent)
                {
                    pendingParent = newParent;
                    groupSupport.onParentChanged(context, node, newParent);
                }
            }

            private boolean isGroupingAllowed(ToolContext context)
            {
                // With a DropRule, grouping needs both accepts and canDrop for this node; without
                // one, groupSupport decides.
                if (!groupingEnabled) return false;

                if (rule != null)
                    return rule.accepts(context, node) && rule.canDrop(context, node);
                else return groupSupport.canHandle(context, node);
            }

            @Override
            public final void updateBounds(ToolContext context, @Nonnull Point newPoint, @Nonnull Point delta)
            {
                // While grouping is allowed, groupSupport is attached if still owed and the
                // pending parent follows the node under the last mouse position, or becomes null
                // when there is no tracker or canvas. Once grouping stops being allowed, the
                // adapter detaches, falls back to currentParent and clears the highlight. The
                // delegate is updated in both cases.
                boolean accept = isGroupingAllowed(context);
                if (accept)
                {
                    if (!insertingGroup && currentParent != null) {
                        insertingGroup = true;
                        groupSupport.attach(node);
                    }
                    if (dropTarget != null && context.getCanvas() != null)
                    {
                        Point mouse = context.getCanvas().getLastEventLocation();
                        Node2 parent = dropTarget.findDropTarget(context, mouse);
                        setPendingParent(context, parent);

                    } else
                        setPendingParent(context, null);

                    delegate.updateBounds(context, newPoint, delta);
                }
                else {
                    if (groupingEnabled) {
                        if (insertingGroup) {
                            insertingGroup = false;
                            groupSupport.detach(node);
                        }
                        setPendingParent(context, currentParent);

                        if (dropTarget != null)
                            dropTarget.clearHighlight(context);
                    }
                    delegate.updateBounds(context, newPoint, delta);
                }
            }

            @Override
            public final void attachBounds(ToolContext context, @Nonnull Point endPoint)
            {
                // The delegate ends first, then the temporary grouping state is undone:
                // groupSupport detached, pending parent reset, highlight cleared and the tracker's
                // registration removed. No reparenting happens on this path.
                delegate.attachBounds(context, endPoint);
                if (insertingGroup) {
                    groupSupport.detach(node);
                    insertingGroup = false;
                }

                setPendingParent(context, currentParent);

                if (dropTarget != null) {
                    dropTarget.clearHighlight(context);
                    dropTarget.release();
                    dropTarget = null;
                }
                rule = null;
            }

            @Override
            public final void transformBounds(ToolContext context, @Nonnull Point endPoint, @Nonnull Point delta)
            {
                // Candidates are the nodes in the current drag. If the current parent is one of
                // them, the node stays where it is; otherwise the method searches for a new parent
                // under the mouse.
                List<Node2> matches = null;
                if (dropTarget != null) {
                    matches = dropTarget.getCandidates();
                }
                // canceled makes the delegate end through attachBounds instead of transformBounds,
                // dropping its movement.
                boolean canceled = false;
                Node2 droppedNode = node;
                Graph targetGraph = graph;
                // A Graph found through the context replaces the adapter's graph as the one passed
                // to Bounds.enlargeGroup.
                Graph g = context.lookup(Graph.class);
                if (g != null)
                    targetGraph = g;

                boolean redirect = false;
                Node2 matchedParent = null;
                if (matches == null || !matches.contains(currentParent))
                {
                    // Hit testing prefers a NodeObserver from the context and falls back to a
                    // PointLocator; with neither, or without a canvas, nothing can be matched.
                    if (context.getCanvas() != null && isGroupingAllowed(context)) {
                        Cursor2<?> dropCandidates = null;
                        Point mouse = context.getCanvas().getLastEventLocation();
                        Object obj = context.lookup(NodeObserver.class);
                        NodeObserver hitTest = obj instanceof NodeObserver ? (NodeObserver) obj : null;
                        if (hitTest != null)
                            dropCandidates = CollectionUtils.cursorOf(hitTest.locate(context, mouse));

                        if (dropCandidates == null) {
                            PointLocator locator = context.lookup(PointLocator.class);
                            if (locator != null)
                                dropCandidates = CollectionUtils.cursorOf(locator.locate(mouse));
                        }

                        // sp lets nodes of another graph qualify when their master item belongs to
                        // the editor context's master graph.
                        GraphEditorContext sp = g != null ? g.lookup(GraphEditorContext.class) : null;  // Filter for node types.
                        if (dropCandidates != null) {
                            boolean isVirtualStyle = GraphLookup.isGroupStyle(context);
                            while (dropCandidates.moveNext()) {
                                Object hit = dropCandidates.current();
                                if (hit instanceof Node2) {
                                    Node2 n = (Node2) hit;
                                    // Nodes from another graph qualify only when group style is
                                    // on, or when their master node is in the master graph of the editor context. A
                                    // master-graph match cancels the move of the node itself.
                                    boolean isOwnNode = graph.containsItem(n);
                                    boolean virtualMatch = !isOwnNode && isVirtualStyle;
                                    boolean spacingMatch = !isOwnNode && sp != null && sp.getManager().getGraph().containsItem((EditableItem) sp.getMasterItem(n));
                                    // The first hit that is not the node itself, does not share a
                                    // common parent with it according to haveCommonParent, is not
                                    // being dragged and is allowed by the rule becomes the new
                                    // parent. A match found through the master graph also cancels
                                    // the delegate's move.
                                    if (n != node && (isOwnNode || virtualMatch || spacingMatch)
                                            && !app.binding.Bounds.wrap(graph).haveCommonParent(n, node)
                                            && (matches == null || !matches.contains(n))
                                            && (rule == null || rule.canDrop(context, node, n))) {
                                        redirect = true;
                                        matchedParent = n;
                                        if (spacingMatch)
                                            canceled = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // A node that had a parent and found no target is moved to the root instead,
                    // unless the rule forbids dropping it there, which cancels the move.
                    if (insertingGroup && !redirect)
                    {
                        if (rule != null && !rule.canDrop(context, droppedNode, null))
                            canceled = true;
                        else {
                            redirect = true;
                            matchedParent = null;
                        }
                    }
                }

                if (canceled) {
                    delegate.attachBounds(context, endPoint);
                }
                else {
                    delegate.transformBounds(context, endPoint, delta);
                }

                // The tracker is cleared and released before the drop is applied, so its highlight
                // and registration are gone whatever happens next.
                if (dropTarget != null) {
                    dropTarget.clearHighlight(context);
                    dropTarget.release();
                    dropTarget = null;
                }

                if (insertingGroup)
                    groupSupport.detach(node);

                //Reset old parent
                setPendingParent(context, currentParent);

                //Use dropped parent node as new parent
                if (redirect) {
                    // With a rule, the rule applies the drop; otherwise Bounds.enlargeGroup
                    // handles the node and its new parent, null meaning the root.
                    if (rule != null) {
                        rule.apply(context, droppedNode, matchedParent);
                    }
                    else
                        app.binding.Bounds.enlargeGroup(targetGraph, context, droppedNode, matchedParent);

                    // The pending parent already equals currentParent after the reset, so toggling
                    // through null is the only way to send groupSupport a notification for
                    // dropping onto the same parent.
                    if (matchedParent == currentParent)
                    {
                        setPendingParent(context, null);
                        setPendingParent(context, matchedParent);
                    }
                }

                insertingGroup = false;
                rule = null;
            }

            /**
             * Forwards every call to the wrapped context but answers a lookup for its own class
             * with itself; the presence of that answer is how GroupAdapter.attach detects nesting.
             */
            private static final class DelegatingLookup implements ToolContext
            {
                private final ToolContext delegate;

                public DelegatingLookup(ToolContext delegate)
                {
                    this.delegate = delegate;
                }

                @Override
                public final <L> L lookup(Class<L> lookupClass)
                {
                    if (lookupClass == DelegatingLookup.class) return (L)this;
                    return delegate.lookup(lookupClass);
                }

                @Override
                public final Canvas getCanvas() {
                    return delegate.getCanvas();
                }

                @Override
                public final double getScale() {
                    return delegate.getScale();
                }

                @Override
                public final double getZoom() {
                    return delegate.getZoom();
                }

                @Override
                public final InputMode getState() {
                    return delegate.getState();
                }

            }
        }

        /**
         * One tracker per canvas, found again through the canvas lookup so every adapter in a
         * gesture shares it. With exactly one registered candidate it checks that node and its
         * rule against each hit. With more candidates, candidate is null and a hit needs only one
         * selected candidate that the rule allows. lastX and lastY cache the last mouse position;
         * NaN never compares equal, so it forces a recomputation.
         */
        private static class DropTargetTracker
        {
            private Registration registration;
            private Registry registry;
            private Graph graph;
            private DropRule rule;
            private Node2 candidate;
            private final ArrayList<Node2> candidates = new ArrayList<>();
            private final ArrayList<Node2> selectedCandidates = new ArrayList<>();

            private double lastX, lastY;
            private Node2 highlightedParent;
            private boolean groupStyleEnabled;

            final void addCandidate(DropRule rule, Node2 node, boolean isSelected) {
                // Any new registration invalidates the cached position so the next findDropTarget
                // looks again.
                lastX = Double.NaN;
                lastY = Double.NaN;
                if  (this.candidate == null && this.rule == null) {
                    this.candidate = node;
                    this.rule = rule;
                }
                else {
                    // A second registration leaves single-candidate mode, but the first rule is
                    // kept and used to test the selected candidates.
                    this.candidate = null;

                }
                candidates.add(node);
                if (isSelected)
                    selectedCandidates.add(node);
            }

            final List<Node2> getCandidates()
            {
                return candidates;
            }

            /**
             * Returns the tracker already reachable from the canvas, or creates one and pushes its
             * registration into the canvas Registry when there is one. Without a canvas the result
             * is null; without a graph no new tracker is made. The group-style flag is refreshed
             * on every call.
             */
            static final DropTargetTracker acquire(ToolContext context, Graph graph)
            {
                DropTargetTracker tracker = null;
                if (context.getCanvas() != null)
                {
                    tracker = context.getCanvas().lookup(DropTargetTracker.class);
                    if (tracker != null) return tracker;
                    if (graph == null) return null;

                    tracker = new DropTargetTracker();
                    Registration reg = Registration.fromTypedValue(DropTargetTracker.class, tracker);
                    tracker.registration = reg;
                    tracker.graph = graph;

                    Registry r = context.getCanvas().lookup(Registry.class);
                    if (r != null) {
                        r.push(reg);
                        tracker.registry = r;
                    }
                }

                if (tracker != null)
                    tracker.groupStyleEnabled = GraphLookup.isGroupStyle(context);

                return tracker;
            }

            final void clearHighlight(ToolContext context)
            {
                // Deselects the highlighted node and resets the cached position so the next
                // findDropTarget runs the hit test again.
                if (highlightedParent != null)
                {
                    HighlightIndicatorManager<Node2> manager = context.lookup(HighlightIndicatorManager.class);
                    if (manager != null)
                        manager.deselectItem(highlightedParent);

                    highlightedParent = null;
                    lastX = Double.NaN;
                    lastY = Double.NaN;
                }
            }

            public final Node2 findDropTarget(ToolContext context, @Nonnull Point mouse)
            {
                // The hit test runs again only after the mouse has moved, and only with a canvas
                // and a HighlightIndicatorManager; otherwise the previous highlight is returned.
                if (!(lastX == mouse.x && lastY == mouse.y) && context.getCanvas() != null)
                {
                    HighlightIndicatorManager<Node2> manager = context.lookup(HighlightIndicatorManager.class);
                    if (manager != null)
                    {
                        Node2 hitNode = null;
                        boolean disabled = false;
                        NodeObserver tester = context.lookup(NodeObserver.class);
                        if (tester != null) {

                            GraphEditorContext sp = null;
                            {
                                Graph gr = context.getCanvas().lookup(Graph.class);
                                sp = gr != null ? gr.lookup(GraphEditorContext.class) : null;
                            }

                            // The cached position is updated while the probe point is built, so it
                            // is only updated when a NodeObserver is present.
                            Cursor2<?> hits = CollectionUtils.cursorOf(tester.locate(context, new Point(lastX = mouse.x, lastY = mouse.y)));
                            while (hits.moveNext())
                            {
                                Node2 n = (Node2)hits.current();
                                if (n == candidate)
                                    continue;

                                // Filter for valid types
                                if (!groupStyleEnabled && !graph.containsItem(n) &&
                                        !(sp != null && sp.getManager().getGraph().containsItem((EditableItem) sp.getMasterItem(n))))
                                    continue;
                                if (rule != null && candidate != null)
                                {
                                    // disabled records that the rule was consulted for a real
                                    // target, which suppresses the null-target checks further
                                    // down.
                                    disabled = true;
                                    if (!rule.canDrop(context, candidate, n))
                                        continue; // Skip this node as we cannot drop here
                                    hitNode = n;
                                    break;
                                }
                                else if (!candidates.contains(n)) // Don't drop onto nodes that are being dragged.
                                {
                                    // Accept the node if any selected candidate may be dropped onto it
                                    if (rule != null)
                                    {
                                        // In multi-candidate mode a hit is accepted if at least
                                        // one selected candidate may be dropped onto it.
                                        boolean valid = false;
                                        for (Node2 srcNode : selectedCandidates)
                                        {
                                            disabled = true;
                                            if (rule.canDrop(context, srcNode, n)) {
                                                valid = true;
                                                break;
                                            }
                                        }

                                        if (valid)
                                        {
                                            hitNode = n;
                                            break;
                                        }
                                    }
                                    else {
                                        hitNode = n;
                                        break;
                                    }
                                }
                            }
                        }

                        // The highlight moves only when the chosen node changes, so an unchanged
                        // target is not selected again.
                        if (hitNode != highlightedParent) {
                            if (highlightedParent != null)
                                manager.deselectItem(highlightedParent);
                            if (hitNode != null)
                                manager.selectItem(hitNode);
                            highlightedParent = hitNode;
                        }

                        // When no hit was tested against the rule, the rule is still asked about
                        // dropping with a null target, for the single candidate or for each
                        // selected one; the answers are not used here.
                        if (hitNode == null && !disabled && rule != null)
                        {

                            if (candidate != null)
                                rule.canDrop(context, candidate, null);
                            else {
                                for (Node2 n : selectedCandidates)
                                    rule.canDrop(context, n, null);
                            }
                        }
                    }
                }

                return highlightedParent;
            }

            /**
             * Removes the registration once; after that the canvas no longer supplies this tracker
             * to acquire.
             */
            public final void release()
            {
                if (registration != null && registry != null)
                {
                    registry.remove(registration);
                    registration = null;
                    registry = null;
                }
            }
            
        }

        private static class SpacingProvider implements ItemPositionProvider
        {
            private final GroupGraph owner;

            public SpacingProvider(GroupGraph owner)
            {
                this.owner = owner;
            }
            
            @Nonnull
            @Override
            public final Insets provide(Node2 node)
            {
                // Every node gets the same Insets object, the owner's spacing.
                return owner.spacing;
            }
        }
    }
    
    static class GraphOwnerLookup extends LookupBase
    {
        private GroupGraph owner;
        
        public final void setOwner(GroupGraph value) {
            owner = value;
        }

        @Override
        public Object resolve(Object target, Class lookup)
        {
            // Answers lookups for GroupGraph with the owner once setOwner has been called, and
            // defers everything else to the base.
            if (owner == null) return super.resolve(target, lookup);
            if (lookup == GroupGraph.class) return owner;
            else return super.resolve(target, lookup);
        }

    }

    /**
     * Live view of one node's children that reads the links on each call, so it reflects later
     * changes.
     */
    private static class NodeChildren implements ListEnumerable<Node2>, QueryIterable<Node2>
    {
        private GroupGraph owner;
        private final NodeStructure.LinkedNode node;

        public NodeChildren(GroupGraph owner, NodeStructure.LinkedNode node)
        {
            this.owner = owner;
            this.node = node;
        }

        @Override
        public final Cursor2<Node2> iterator2()
        {
            // For the root with registered root nodes, the linked children come first, with
            // nothing excluded, followed by the root nodes; every other node excludes root nodes
            // from its linked children.
            if (this.node == owner.root && owner.rootNodes.size() != 0)
                return Cursor2.concat(
                        new ChildIterator(node.links.firstChild, Collections.EMPTY_LIST),
                        CollectionUtils.<Node2>cursorOf(owner.rootNodes));
            else
                return new ChildIterator(node.links.firstChild, owner.rootNodes);
        }

        @Override
        public final int size()
        {
            // The root counts its linked children plus the root nodes. Other nodes subtract those
            // of their linked children that are also in rootNodes: 3 linked children, one of them
            // registered, gives 2.
            int c = node.links.childCount;
            if (node == owner.root)
            {
                return c + owner.rootNodes.size();
            }
            else {
                if (c == 0) return 0;
                if (owner.rootNodes.size() == 0) return c;
            }

            for (Node2 p : owner.rootNodes)
            {
                if (p instanceof NodeStructure.LinkedNode && ((NodeStructure.LinkedNode)p).links != null
                        && ((NodeStructure.LinkedNode)p).links.parent == node)
                    c--;
                if (c == 0)
                    return 0;
            }
            return c;
        }

        @Override
        public final Node2 getAt(int index)
        {
            // Access is linear: the view is walked from the start for index + 1 steps on each
            // call.
            if (index >= size()) throw Errors.illegalValue("i", Integer.valueOf(index), "Index is out of range.");
            Cursor2<Node2> cs = CollectionUtils.cursorOf((this));
            for (int i = 0; i <= index; i++)
            {
                cs.moveNext();
            }
            return cs.current();
        }

    }
    
    /**
     * Walks a sibling chain from its first node while skipping excluded nodes.
     */
    private static class ChildIterator implements Cursor2<Node2>, Iterator<Node2>
    {
        private final NodeStructure.LinkedNode firstChild;
        private NodeStructure.LinkedNode current;
        private Collection<Node2> excluded;
        /**
         * first marks that reset has already placed current on the first node that is not
         * excluded, so the first moveNext only reports whether such a node exists.
         */
        private boolean first, advanced;

        /**
         * hasNextCached holds the result of a moveNext done by hasNext or next, so calling hasNext
         * repeatedly advances only once.
         */
        private boolean hasNextCached;
        public ChildIterator(NodeStructure.LinkedNode firstChild, Collection<Node2> nodes)
        {
            this.firstChild = firstChild;
            excluded = nodes;
            reset();
        }

        @Override
        public final Node2 current()
        {
            return current;
        }

        @Override
        public final void dispose()
        {
            current = null;
        }

        @Override
        public final boolean moveNext()
        {
            if (first) {
                first = false;
                return current != null;
            }

            if (current == null)
                return false;

            // Advances to the next sibling that is not excluded; returns false once the chain
            // ends.
            return (current = skipExcluded(current.links.nextSibling)) != null;
        }

        private NodeStructure.LinkedNode skipExcluded(NodeStructure.LinkedNode n)
        {
            // Excluded siblings are skipped in a row until a node that is not excluded or the end
            // is reached.
            if ((n == null || excluded.size() == 0)) return n;
            while (n != null && excluded.contains(n))
            {
                n = n.links.nextSibling;
            }
            return n;
        }

        @Override
        public final void reset()
        {
            current = skipExcluded(firstChild);
            first = true;
        }

        //region Object Access
        public final Object currentObject()
        {
            return current;
        }
        //endregion

        //region Iterable
        @Override
        public Node2 next()
        {
            // Advances only if hasNext has not already done so, then clears the flag so the
            // following call advances again.
            if (!advanced) {
                advanced = true;
                hasNextCached = moveNext();
            }
            if (hasNextCached)
            {
                advanced = false;
                return current();
            } else throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext()
        {
            if (!advanced) {
                advanced = true;
                hasNextCached = moveNext();
            }
            return hasNextCached;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
        //endregion
    }

    /**
     * Snapshots the start node's links object, its modCount and the rootNodes set at construction,
     * and throws ConcurrentModificationException when the count or the list size differs on a
     * later step.
     */
    private static final class NodeIterator implements Cursor2<Node2>, Iterator<Node2>
    {
        private final NodeStructure.NodeLinks startInfo;
        private NodeStructure.LinkedNode current;
        private boolean first, startsAtRoot;
        private final int expectedCount;
        private final HashSet<Node2> excluded;
        private Cursor2<Node2> inner;
        private final GroupGraph owner;

        public NodeIterator(NodeStructure.LinkedNode startNode, GroupGraph owner)
        {
            this.owner = owner;
            startInfo = startNode.links;
            startsAtRoot = startNode == owner.root;
            expectedCount = startNode.links != null ? startNode.links.modCount : -1;
            first = true;
            // This snapshot is used both to skip root nodes among linked children and to detect
            // additions to or removals from rootNodes.
            excluded = Stream2.toHashSet(owner.rootNodes);
        }

        @Override
        public final void dispose()
        {
            // Returns to the start state; the inner cursor over root nodes is reset rather than
            // dropped.
            current = null;
            first = true;
            if (inner != null)
                inner.reset();
        }

        @Override
        public final boolean moveNext()
        {
            if (startInfo.modCount != expectedCount)
                throw new ConcurrentModificationException("The collection has been modified.");

            if (excluded.size() != owner.rootNodes.size())
                throw new ConcurrentModificationException("The collection has been modified.");

            // For the root with registered root nodes, the linked children are returned first,
            // without skipping, and then the root nodes through the inner cursor.
            if (startsAtRoot && excluded.size() != 0) {
                // Children of the root first, then the root nodes
                if (first)
                {
                    current = startInfo != null ? startInfo.firstChild : null;
                    first = false;
                    if (current != null) return true;
                } else if (current != null)
                {
                    NodeStructure.NodeLinks links = current.links;
                    current = links != null ? links.nextSibling : null;
                    if (current != null) return true;
                }

                // The cursor over root nodes is created lazily, the first time the linked children
                // run out.
                if (inner == null)
                    inner = CollectionUtils.cursorOf(owner.rootNodes);
                return inner.moveNext();
            }
            else {
                // Every other start node yields its linked children, skipping root nodes.
                if (first)
                {
                    current = skipExcluded(startInfo != null ? startInfo.firstChild : null);
                    first = false;
                    return current != null;
                }
                else {
                    // Stepping again after the end has been reported is an error in this branch.
                    if (current == null)
                        throw new IllegalStateException("The enumerator is past its end.");

                    NodeStructure.NodeLinks links = current.links;
                    current = links != null ? skipExcluded(links.nextSibling) : null;
                    return current != null;
                }
            }
        }

        private NodeStructure.LinkedNode skipExcluded(NodeStructure.LinkedNode n)
        {
            if ((n == null || excluded.size() == 0)) return n;
            while (n != null && excluded.contains(n))
            {
                n = n.links.nextSibling;
            }
            return n;
        }

        /**
         * Unlike dispose, this drops the inner cursor so a later walk starts the root nodes over.
         */
        @Override
        public final void reset()
        {
            current = null;
            inner = null;
            first = true;
        }

        //region Object Access
        public final Object currentObject()
        {
            return current();
        }

        @Override
        public final Node2 current()
        {
            // The linked child takes precedence; once the linked children are exhausted, the inner
            // cursor's current element is returned. Before the first step there is neither, and an
            // exception is thrown.
            if (current != null || inner != null)
                return current != null ? current : inner.current();
            else throw new IllegalStateException();
        }
        //endregion

        //region Iterable
        private boolean hasNextCalled, hasNextResult;
        /**
         * Same caching as ChildIterator: hasNext and next share a single moveNext per element.
         */
        @Override
        public Node2 next()
        {
            if (!hasNextCalled){
                hasNextCalled = true;
                hasNextResult = moveNext();
            }

            if (hasNextResult)
            {
                hasNextCalled = false;
                return current();
            } else throw new NoSuchElementException();
        }

        @Override
        public boolean hasNext()
        {
            if (!hasNextCalled){
                hasNextCalled = true;
                hasNextResult = moveNext();
            }
            return hasNextResult;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
        //endregion
    }
    //endregion
}
