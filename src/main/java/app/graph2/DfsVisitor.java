package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base visitor for depth-first traversal.
 */
public class DfsVisitor {

    /** Edges already traversed; only used when {@link #reuse} is off. */
    private EdgeMap visited;
    /** Discovery counter, passed to {@link #onEnter}. */
    private int depth;
    /** Finish counter, passed to {@link #onLeave}. */
    private int order;
    private boolean recurse;
    private boolean reuse;
    private boolean aborted;

    /**
     * Visit state of each node during a walk; null outside a walk.
     */
    @Nullable
    protected NodeMap state;

    /**
     * State of a node that has not been reached yet.
     */
    @Nonnull
    protected static final Object NONE = null;

    /**
     * State of a node whose traversal has started but not finished.
     */
    @Nonnull
    protected static final Object IN_PROGRESS = new Object();

    /**
     * State of a node whose traversal has finished.
     */
    @Nonnull
    protected static final Object DONE = new Object();

    /**
     * Edge-list stage of the current frame, shared with {@link #resolveNext}.
     * 0 = not started, 1 = first edge list only, 2 = first edge list then second,
     * 3 = second edge list.
     */
    private final byte[] flags = new byte[1];

    /**
     * Creates a visitor with default settings.
     */
    public DfsVisitor() {
        // By default both edge lists are followed and every component is visited.
        reuse = false;
        recurse = true;
        aborted = false;
    }

    /**
     * When enabled, only the edges of a node's first edge list are followed, each towards
     * its target, and no visited-edge map is used.
     *
     * <p>When disabled, both edge lists of a node are followed towards the opposite node
     * and every edge is traversed only once.
     */
    public void setReuse(boolean value) {
        reuse = value;
    }

    /**
     * Controls whether traversal should restart across all connected components.
     *
     * <p>When enabled, remaining components are also collected.
     * When disabled, only the component reachable from the initial node is traversed.
     */
    public void setRecurse(boolean value) {
        recurse = value;
    }

    /**
     * Runs depth-first traversal from the graph's first node; does nothing for an empty graph.
     */
    public void collectDistinct(@Nonnull Graph graph) {
        if (graph.nodeCount() == 0) {
            return;
        }
        walkFrom(graph, graph.firstNode());
    }

    /**
     * Runs depth-first traversal from a specific node.
     */
    public void walkFrom(@Nonnull Graph graph, @Nullable Node2 start) {
        if (start == null) {
            return;
        }
        state = graph.createNodeMap();
        if (!reuse) {
            visited = graph.createEdgeMap();
        }
        depth = 0;
        order = 0;
        aborted = false;
        // The stack starts with room for the node count plus 3, capped at 60, and grows on push;
        // for 10 nodes it starts at 13 slots.
        int size = Math.min(60, graph.nodeCount() + 3);
        NodeStack stack = new NodeStack(size);
        try {
            visit(stack, start);
            if (recurse) {
                NodeIterator items = graph.nodes();
                // A stop request also ends the scan for further roots, not just the current walk.
                while (items.ok() && !aborted) {
                    Node2 current = items.node();
                    // Nodes not yet reached have a null state, which is what NONE holds.
                    if (state.get(current) == null) {
                        onNewRoot(current);
                        visit(stack, current);
                    }
                    items.next();
                }
            }
        } finally {
            // The maps are released even if a callback throws, and the state is cleared so it is
            // null outside a walk.
            graph.disposeNodeMap(state); state = null;
            // The edge map exists only when reuse was off at the start of the walk.
            if (!reuse) { graph.disposeEdgeMap(visited); visited = null; }
        }
    }

    /**
     * Returns the next edge of a node frame and updates its edge-list stage in {@code stateHolder[0]}.
     */
    private Edge resolveNext(Node2 info, Edge previous, byte[] stateHolder) {
        switch (stateHolder[0]) {
            case 0: {
                if (reuse) {
                    stateHolder[0] = 1;
                    return info.firstOutEdge();
                }
                // With reuse off the first edge list is tried first; if it is empty the frame
                // jumps straight to stage 3 so stage 2 is never entered with a null previous edge.
                Edge replay = info.firstOutEdge();
                if (replay == null) {
                    Edge indexed = info.firstInEdge();
                    stateHolder[0] = 3;
                    return indexed;
                }
                stateHolder[0] = 2;
                return replay;
            }
            case 1: {
                return previous.nextOutEdge();
            }
            case 2: {
                // When the first list runs out, stage 2 switches to the second list and moves to
                // stage 3, so the same edges are not listed again.
                Edge after = previous.nextOutEdge();
                if (after == null) {
                    after = info.firstInEdge();
                    stateHolder[0] = 3;
                }
                return after;
            }
            case 3: {
                return previous.nextInEdge();
            }
            // Only stages 0 to 3 are ever stored.
            default: throw new RuntimeException();
        }
    }

    /**
     * Starts traversal at one root and expands through incident edge sets in stages.
     */
    private void visit(NodeStack stack, Node2 head) {
        // Each root starts its first frame at stage 0, whatever a previous root left in the shared
        // flags.
        flags[0] = 0;
        Node2 current = head;
        state.set(current, IN_PROGRESS);
        onEnter(current, ++depth);
        Edge link = resolveNext(current, null, flags);
        stack.push(current, link, flags[0], depth);
        while (!stack.isEmpty() && !aborted) {
            Edge item = stack.peekItem();
            // The stage byte is restored from the frame because resolveNext reads and writes the
            // shared flags array, which a deeper frame may have changed.
            flags[0] = stack.peekState();
            while (item != null) {
                // With reuse off, an edge seen from both endpoints is skipped the second time, so
                // each edge yields one onEdge call per walk.
                if (!reuse && visited.getBool(item)) {
                    item = resolveNext(current, item, flags);
                    stack.replaceTop(item, flags[0]);
                    continue;
                }
                if (!reuse) { visited.setBool(item, true); }
                // With reuse on only the first edge list is walked, so each edge is followed
                // towards its target; otherwise the far endpoint is taken whichever list the edge
                // came from.
                Node2 other = reuse ? item.target() : item.opposite(current);
                if (state.get(other) == null) {
                    onEdge(item, other, true);
                    state.set(other, IN_PROGRESS);
                    current = other;
                    onEnter(current, ++depth);
                    // A new frame starts at stage 0 so resolveNext begins with the child's first
                    // edge list.
                    flags[0] = 0;
                    link = resolveNext(current, null, flags);
                    stack.push(current, link, flags[0], depth);
                    item = link;
                    continue;
                }
                onEdge(item, other, false);
                item = resolveNext(current, item, flags);
                stack.replaceTop(item, flags[0]);
            }
            // The depth stored at push is the node's discovery number, not its current stack
            // height.
            onLeave(current, stack.peekDepth(), ++order);
            state.set(current, DONE);
            stack.pop();
            // The root frame has been popped; no parent remains to resume.
            if (stack.isEmpty()) { break; }
            // The parent's cursor still holds the edge that led to the finished child, so it is
            // reported here and then advanced past.
            onLink(item = stack.peekItem(), current);
            current = stack.peekNode();
            flags[0] = stack.peekState();
            // Advancing from the edge that led to the child resumes the parent where it left off
            // instead of rescanning its edge lists.
            item = resolveNext(current, item, flags);
            stack.replaceTop(item, flags[0]);
        }
    }

    /**
     * Called when a node is first discovered.
     */
    protected void onEnter(@Nonnull Node2 node, int depth) {}

    /**
     * Called when a node finishes traversal, with its discovery number and finish number.
     */
    protected void onLeave(@Nonnull Node2 node, int depth, int order) {}

    /**
     * Called for each inspected edge.
     *
     * @param edge the inspected edge
     * @param next the opposite endpoint candidate
     * @param candidate true when the endpoint was not reached before and traversal continues through this edge
     */
    protected void onEdge(@Nonnull Edge edge, @Nonnull Node2 next, boolean candidate) {}

    /**
     * Called after a child subtree has recursively returned to its parent frame.
     */
    protected void onLink(@Nonnull Edge via, @Nonnull Node2 child) {}

    /**
     * Called before traversal restarts at a node not reached so far.
     */
    protected void onNewRoot(@Nonnull Node2 node) {}

    /**
     * Requests traversal shutdown.
     */
    protected void stop() {
        aborted = true;
    }

    /**
     * Small explicit stack used by the DFS engine.
     */
    static final class NodeStack {
        Node2[] nodes;
        Edge[] items;
        byte[] states;
        int[] depths;
        int top;

        /**
         * Creates a stack for at least the requested size.
         */
        NodeStack(int size) {
            top = -1;
            depths = new int[size];
            items = new Edge[size];
            states = new byte[size];
            nodes = new Node2[size];
        }

        /**
         * Tests whether the stack holds no frame.
         */
        final boolean isEmpty() {
            return top < 0;
        }

        /**
         * Removes the current top frame.
         */
        final void pop() {
            --top;
        }

        /**
         * Returns the node of the current frame.
         */
        final Node2 peekNode() {
            return nodes[top];
        }

        /**
         * Returns the next candidate edge of the current frame.
         */
        final Edge peekItem() {
            return items[top];
        }

        /**
         * Returns the traversal phase of the current frame.
         */
        final byte peekState() {
            return states[top];
        }

        /**
         * Returns the depth of the current frame.
         */
        final int peekDepth() {
            return depths[top];
        }

        /**
         * Pushes a frame and grows the stack when needed.
         */
        final int push(Node2 node, Edge item, byte state, int depth) {
            if (++top == nodes.length) {
                // Capacity doubles from the overflowing index: a full 13-slot stack grows to 28
                // slots.
                int size = (top + 1) << 1;
                Node2[] newNodes;
                System.arraycopy(nodes, 0,
                    newNodes = new Node2[size], 0,
                    nodes.length);
                nodes = newNodes;
                Edge[] newItems;
                System.arraycopy(items, 0,
                    newItems = new Edge[size], 0,
                    items.length);
                items = newItems;
                int[] newDepths;
                System.arraycopy(depths, 0,
                    newDepths = new int[size], 0,
                    depths.length);
                depths = newDepths;
                byte[] newStates;
                System.arraycopy(states, 0,
                    newStates = new byte[size], 0,
                    states.length);
                states = newStates;
            }
            nodes[top] = node;
            items[top] = item;
            states[top] = state;
            depths[top] = depth;
            // The depth passed in is returned unchanged.
            return depth;
        }

        /**
         * Replaces the current edge cursor with the next one in the active traversal stage.
         *
         * @param edge next edge cursor
         * @param state traversal stage
         */
        final void replaceTop(Edge edge, byte state) {
            items[top] = edge;
            states[top] = state;
        }
    }
}
