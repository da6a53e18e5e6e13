/*
 * Defines the node kinds that the routing code builds and queries through NodeInfo. All of them
 * except DelegatingLabelNode extend AbstractNode. AbstractNode stores the parent, swimlane,
 * attached Node2, Branch handler and depth. It returns defaults, or throws
 * UnsupportedOperationException, for any query a kind does not override. Each kind reports its
 * role through getPlacement, either as a fixed LayoutFlags constant or decoded from a stored byte.
 * Kinds that collect edges keep them in a Guard list: findChild appends to it, getLabelInfo
 * returns its head, getWeight returns its size, and setResult removes an entry.
 */
package layout.routing;

import javax.annotation.Nonnull;
import app.graph2.Edge;
import app.graph2.Extent;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.layout.EdgeType;
import app.layout.NodeBounds;

class NodeFactory {

    /**
     * The class only holds the nested node types, and the private constructor keeps it from being
     * instantiated.
     */
    private NodeFactory() {
    }

    /**
     * The group passed in is stored as getSourceEdge(), not as a holder. getTargetEdge and getPortOfNode still
     * throw.
     */
    static class BusDummyNode extends AbstractNode {
        /**
         * This node has no edge list. findChild and setResult keep the throwing AbstractNode
         * versions, so getWeight stays 0 and getLabelInfo stays null.
         */
        BusDummyNode(Node2 group, LayoutNode swimlane) {
            super(null, swimlane);
            setNode(group);
        }

        @Nonnull
        @Override
        public LayoutFlags getPlacement() {
            return LayoutFlags.BUS_STRUCTURE_DUMMY;
        }
    }

    /**
     * Carries only an opaque value for getValue and a fixed TARGET_GROUP_NODE placement. It has no
     * parent and no edge list, and getSourceEdge is null unless setNode is called later.
     */
    static class TargetGroupNode extends AbstractNode {
        private Object value;

        TargetGroupNode(Object value, LayoutNode swimlane) {
            super(null, swimlane);
            this.value = value;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Nonnull
        @Override
        public LayoutFlags getPlacement() {
            return LayoutFlags.TARGET_GROUP_NODE;
        }
    }

    /**
     * Matches TargetGroupNode except for its placement constant, SOURCE_GROUP_NODE.
     */
    static class SourceGroupNode extends AbstractNode {
        private Object value;

        SourceGroupNode(Object value, LayoutNode swimlane) {
            super(null, swimlane);
            this.value = value;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Nonnull
        @Override
        public LayoutFlags getPlacement() {
            return LayoutFlags.SOURCE_GROUP_NODE;
        }
    }

    /**
     * Keeps its edges in a Guard that is created with the node, so getLabelInfo, findChild and
     * getWeight never meet a null list. Entries cannot be taken out, because setResult is
     * inherited and throws.
     */
    static class SameLayerCenterNode extends AbstractNode implements NodeInfo {
        private Guard edgeList = new Guard();
        private Edge center;

        SameLayerCenterNode(Edge edge, LayoutNode swimlane) {
            super(null, swimlane);
            center = edge;
        }

        @Nonnull
        @Override
        public LayoutFlags getPlacement() {
            return LayoutFlags.SAME_LAYER_CENTER_NODE;
        }

        @Override
        public ListNode getLabelInfo() {
            return edgeList.head();
        }

        @Override
        public ListNode findChild(Edge edge) {
            // Despite its name, findChild never searches. Each call appends the edge and returns
            // the new entry, so adding the same edge twice gives two entries and a weight of 2.
            return edgeList.addLast(edge);
        }

        @Override
        public int getWeight() {
            return edgeList.size();
        }

        @Override
        public Edge getPortOfNode() {
            return center;
        }
    }

    /**
     * getPortOfNode returns the loop edge and getTargetEdge returns the holder node, both as given
     * to the constructor. The edge field is package-visible, so other classes in the package can
     * set it directly.
     */
    static class TargetBackLoopProxy extends AbstractNode implements NodeInfo {
        ListNode edge;
        private Node2 holderNode;
        private Edge layer;

        TargetBackLoopProxy(Edge loopEdge, Node2 holder, LayoutNode swimlane) {
            super(null, swimlane);
            layer = loopEdge;
            holderNode = holder;
        }

        @Nonnull
        @Override
        public LayoutFlags getPlacement() {
            return LayoutFlags.TARGET_BACK_LOOP_PROXY;
        }

        @Override
        public ListNode getLabelInfo() {
            return edge;
        }

        /**
         * This proxy holds at most one edge. A second call throws, and getWeight is therefore
         * always 0 or 1.
         */
        @Override
        public ListNode findChild(Edge newEdge) {
            if (edge == null) {
                // The Guard exists only to wrap the edge. The proxy keeps the returned entry
                // rather than the list, and that entry is also what getLabelInfo returns.
                edge = (new Guard()).addLast(newEdge);
                return edge;
            }
            throw new UnsupportedOperationException();
        }

        @Override
        public int getWeight() {
            return (edge != null) ? 1 : 0;
        }

        @Override
        public Node2 getTargetEdge() {
            return holderNode;
        }

        @Override
        public Edge getPortOfNode() {
            return layer;
        }
    }

    /**
     * Same as TargetBackLoopProxy except that it reports SOURCE_BACK_LOOP_PROXY.
     */
    static class SourceBackLoopProxy extends AbstractNode implements NodeInfo {
        ListNode edge;
        private Node2 holderNode;
        private Edge layer;

        SourceBackLoopProxy(Edge loopEdge, Node2 holder, LayoutNode swimlane) {
            super(null, swimlane);
            layer = loopEdge;
            holderNode = holder;
        }

        @Nonnull
        @Override
        public LayoutFlags getPlacement() {
            return LayoutFlags.SOURCE_BACK_LOOP_PROXY;
        }

        @Override
        public ListNode getLabelInfo() {
            return edge;
        }

        /**
         * This proxy holds at most one edge. A second call throws, and getWeight is therefore
         * always 0 or 1.
         */
        @Override
        public ListNode findChild(Edge newEdge) {
            if (edge == null) {
                edge = (new Guard()).addLast(newEdge);
                return edge;
            }
            throw new UnsupportedOperationException();
        }

        @Override
        public int getWeight() {
            return (edge != null) ? 1 : 0;
        }

        @Override
        public Node2 getTargetEdge() {
            return holderNode;
        }

        @Override
        public Edge getPortOfNode() {
            return layer;
        }
    }

    /**
     * Records only a holder node and an edge. Because it has no edge list, findChild and setResult
     * throw and getWeight is 0.
     */
    static class SameLayerSideProxy extends AbstractNode implements NodeInfo {
        Node2 holderNode;
        Edge layer;

        SameLayerSideProxy(Node2 holder, Edge edge, LayoutNode swimlane) {
            super(null, swimlane);
            holderNode = holder;
            layer = edge;
        }

        @Nonnull
        @Override
        public LayoutFlags getPlacement() {
            return LayoutFlags.SAME_LAYER_SIDE_PROXY;
        }

        @Override
        public Node2 getTargetEdge() {
            return holderNode;
        }

        @Override
        public Edge getPortOfNode() {
            return layer;
        }
    }
    /**
     * sideFlags is both the layer type reported by getPlacement and the switch that picks the
     * bounds, so it must be a flag value that LayoutFlags.fromValue maps back.
     */
    static class BoundedProxyNode
            extends AbstractNode implements NodeInfo {
        byte sideFlags;
        /**
         * Null until the first findChild creates it, and set back to null by setResult once it
         * empties.
         */
        private Guard edgeList;

        BoundedProxyNode(LayoutNode swimlane, Node2 node, Branch handler, byte sideFlags, EdgeType rect) {

            super(null, swimlane);
            this.sideFlags = sideFlags;
            // The bounds are fixed here and never recomputed. rect is read only when sideFlags is
            // GROUP_BEGIN or GROUP_END, so for any other flag it may be anything.
            bounds = getBoundsFor(rect, sideFlags);
            // The node becomes getSourceEdge, and getTargetEdge returns the same value.
            setNode(node);
            // Setting the handler here lets getIndex work straight after construction.
            addHandler(handler);
        }


        private final EdgeType bounds;

        /**
         * Static and fed only its arguments, so it reads nothing from this instance. GROUP_BEGIN
         * keeps only the left of rect, in the second slot; GROUP_END keeps only the right of rect, in the
         * fourth; any other flag gives null bounds. With a left of 12 and GROUP_BEGIN the
         * result is (0, 12, 0, 0).
         */
        private static EdgeType getBoundsFor(EdgeType rect, byte sideFlags) {
            if (sideFlags == (byte) LayoutFlags.GROUP_BEGIN.getValue()) {
                return EdgeType.create(0.0D, rect.left, 0.0D, 0.0D);
            }
            return (sideFlags == (byte) LayoutFlags.GROUP_END.getValue()) ? EdgeType.create(0.0D, 0.0D, 0.0D, rect.right) : null;
        }

        @Nonnull
        @Override
        public LayoutFlags getPlacement() {
            return LayoutFlags.fromValue(sideFlags);
        }


        @Override
        public Node2 getTargetEdge() {
            // Follows setNode, so a later setNode also changes what getTargetEdge reports.
            return getSourceEdge();
        }

        @Override
        public ListNode getLabelInfo() {
            return (edgeList != null) ? edgeList.head() : null;
        }

        @Override
        public ListNode findChild(Edge edge) {
            if (edgeList == null) {
                edgeList = new Guard();
            }
            return edgeList.addLast(edge);
        }

        /**
         * Only valid after findChild has attached a list. The list is dropped once it empties, so
         * getLabelInfo and getWeight report null and 0 and the next findChild starts a fresh
         * list.
         */
        @Override
        public void setResult(ListNode entry) {
            edgeList.unlink(entry);

            if (edgeList.isEmpty())
                edgeList = null;
        }

        @Override
        public int getWeight() {
            return (edgeList != null) ? edgeList.size() : 0;
        }

        @Override
        public EdgeType getGroup() {
            // Null when sideFlags was neither GROUP_BEGIN nor GROUP_END. This differs from the
            // EdgeType.NONE that AbstractNode returns by default.
            return bounds;
        }
    }

    /**
     * Proxy for an edge at a group node. It holds that edge, the group node and an edge list built
     * on first use, and gets its NodeInfo methods through AbstractNode.
     */
    static class EdgeProxyAtGroup extends AbstractNode {
        /**
         * Package-visible and null until the first findChild.
         */
        Guard edgeList;
        private final Node2 holderNode;
        private final Edge layer;

        @Override
        public ListNode getLabelInfo() {
            return (edgeList != null) ? edgeList.head() : null;
        }

        @Override
        public ListNode findChild(Edge edge) {
            if (edgeList == null) {
                edgeList = new Guard();
            }
            return edgeList.addLast(edge);
        }

        @Override
        public void setResult(ListNode entry) {
            // Requires an earlier findChild, since edgeList is only created there. Once the list
            // empties it is dropped, so the next findChild starts a fresh Guard.
            edgeList.unlink(entry);

            if (edgeList.isEmpty())
                edgeList = null;
        }

        @Override
        public int getWeight() {
            return (edgeList != null) ? edgeList.size() : 0;
        }

        /**
         * Starts as PROXY_FOR_EDGE_AT_GROUP. getPlacement decodes this byte on every call.
         */
        private byte proxyType = (byte) LayoutFlags.PROXY_FOR_EDGE_AT_GROUP.
                getValue();

        /**
         * The same node serves as both holder and getSourceEdge(), so getTargetEdge and getSourceEdge() agree.
         */
        EdgeProxyAtGroup(LayoutNode swimlane, Node2 node, Branch handler, Edge edge) {
            super(null, swimlane);
            holderNode = node;
            layer = edge;
            // holderNode is final, so getTargetEdge keeps this node even if setNode later replaces
            // getSourceEdge. The two agree only until that happens.
            setNode(node);
            addHandler(handler);
        }

        /**
         * One-way switch: after this call getPlacement reports PROXY_FOR_CONTENT_EDGE_AT_GROUP,
         * and nothing resets it to the default type.
         */
        void setProxyContentEdge() {
            proxyType = (byte) LayoutFlags.PROXY_FOR_CONTENT_EDGE_AT_GROUP.getValue();
        }

        @Override
        public Edge getPortOfNode() {
            return layer;
        }

        @Override
        public Node2 getTargetEdge() {
            return holderNode;
        }

        @Nonnull
        @Override
        public LayoutFlags getPlacement() {
            return LayoutFlags.fromValue(proxyType);
        }
    }

    /**
     * A TypedNode of kind DISTANCE_NODE with no parent and the DEFAULT label. It adds left and
     * right offsets and an array of edges, all exposed as package-visible fields. The array is
     * stored as passed in, not copied.
     */
    static class DistanceNode extends NodeFactory.TypedNode
    {
        final Edge[] layers;
        final double rightOffset;
        final double leftOffset;

        DistanceNode(double leftOffset, double rightOffset, Edge[] layers, LayoutNode swimlane){
            super((byte)LayoutFlags.DISTANCE_NODE.getValue(), null,swimlane, null );
            this.layers = layers;
            this.rightOffset = rightOffset;
            this.leftOffset= leftOffset;
        }

    }

    /**
     * Wraps another node so that it reports LABEL placement, DEFAULT payload, a null parent and
     * the EdgeType.NONE group. Edges, weight, port, value and other identity queries are forwarded
     * to the wrapped node. findChild, setResult, addHandler and setIndex cast the wrapped node to
     * NodeInfo first, so it must also implement NodeInfo or those calls throw ClassCastException.
     * setNode and setMetrics always throw.
     */
    static final class DelegatingLabelNode implements NodeInfo {
        final NodeInfo2 wrapped;

        DelegatingLabelNode(NodeInfo2 source) {
            wrapped = source;
        }

        @Override
        public final Object getPayload() {
            return LayoutConstants.LayerInfo.DEFAULT;
        }

        @Override
        public final LayoutNode getRowInfo() {
            return wrapped.getRowInfo();
        }

        @Override
        public final NodeParent getBounds() {
            return null;
        }

        public final NodeInfo2 unwrap() {
            return wrapped;
        }

        @Override
        public final ListNode findChild(Edge edge) {
            return ((NodeInfo) wrapped).findChild(edge);
        }

        @Override
        public final void setResult(ListNode entry) {
            ((NodeInfo) wrapped).setResult(entry);
        }

        @Override
        public final EdgeType getGroup() {
            return EdgeType.NONE;
        }
        /**
         * Side extents cached by this wrapper, separate from any the wrapped node holds.
         * getSideInfoWith allocates the four slots on first use.
         */
        Extent[] bounds;


        @Override
        public final Extent getSideInfoWith(int side, NodeBounds support) {
            boolean debug = LayoutFlags.isTraceEnabled();
            if (bounds == null)
                bounds = new Extent[4];
            // Only a missing side is computed. A side filled earlier keeps its extent even if a
            // later call passes different support, and side must be 0 to 3 to index the array.
            if (bounds[side] == null)
            {
               labelBounds( side, support, debug);
            }
            return bounds[side];
        }

        // Unless the flag is set, filling one side also fills every later side.
        private void labelBounds(final int side, final NodeBounds support, final boolean debug) {
            switch (side) {
                case 0:
                    // With support 40 wide and 20 high, sides 0 to 3 get (0,40,0), (0,20,40),
                    // (0,40,20) and (0,20,0). Width and height alternate in the second slot, and
                    // sides 1 and 2 carry the other dimension in the third.
                    bounds[0] = new Extent(0.0D, support.getWidth(), 0.0D);
                    if (debug) {
                        return;
                    }
                    // falls through
                case 1:
                    bounds[1] = new Extent(0.0D, support
                            .getHeight(), support.getWidth());
                    if (debug) {
                        return;
                    }
                    // falls through
                case 2:
                    bounds[2] = new Extent(0.0D, support.getWidth(), support
                            .getHeight());
                    if (debug) {
                        return;
                    }
                    // falls through
                case 3:
                    bounds[3] = new Extent(0.0D, support
                            .getHeight(), 0.0D);
                    break;
            }
        }

        @Override
        public final Extent getSideInfo(int side) {
            // Returns only what getSideInfoWith has cached: null before the first such call, or
            // for a side not yet filled.
            if (bounds == null)
                return null;
            return bounds[side];
        }

        @Override
        public final Edge getPortOfNode() {
            return wrapped.getPortOfNode();
        }

        @Override
        public final ListNode getLabelInfo() {
            return wrapped.getLabelInfo();
        }

        @Override
        public final Object getValue() {
            return wrapped.getValue();
        }

        @Override
        public final Node2 getSourceEdge() {
            return wrapped.getSourceEdge();
        }

        @Override
        public final Node2 getOwnerEdge() {
            return wrapped.getOwnerEdge();
        }

        @Override
        public final Node2 getTargetEdge() {
            return wrapped.getTargetEdge();
        }

        @Override
        public final void setNode(Node2 group) {
            throw new UnsupportedOperationException("group cannot be set");
        }

        @Override
        public final EdgeSection getLayer() {
            return wrapped.getLayer();
        }

        @Override
        public final int getIndex() {
            return wrapped.getIndex();
        }

        @Override
        public final int getDepth() {
            return wrapped.getDepth();
        }

        @Nonnull
        @Override
        public final LayoutFlags getPlacement() {
            return LayoutFlags.LABEL;
        }

        @Override
        public final int getWeight() {
            return wrapped.getWeight();
        }

        @Override
        public final void addHandler(Branch branch) {
            ((NodeInfo) wrapped).addHandler(branch);
        }

        @Override
        public final void setIndex(int version) {
            ((NodeInfo) wrapped).setIndex(version);
        }

        @Override
        public final void setMetrics(LayoutNode swimlane) {
            throw new UnsupportedOperationException("swimlane cannot be set");
        }
    }

    /**
     * Holds one edge, a side byte and an edge list built on first use. SIDE_0 to SIDE_2 name the
     * values 0 to 2, but nothing here checks that setSide receives one of them.
     */
    static class RecursiveEdgeDummy extends AbstractNode {
        static final byte SIDE_0=0, SIDE_1 = 1, SIDE_2 = 2;

        private Edge getLayerOwner;
        private Guard edgeList;

        RecursiveEdgeDummy(Edge edge, LayoutNode swimlane) {
            super(null, swimlane);
            getLayerOwner = edge;
        }

        @Override
        public Edge getPortOfNode() {
            return getLayerOwner;
        }

        @Nonnull
        @Override
        public LayoutFlags getPlacement() {
            return LayoutFlags.RECURSIVE_EDGE_DUMMY;
        }

        public byte getSide()
        {
            return side;
        }
        public void setSide(byte side)
        {
            this.side = side;
        }
        /**
         * Defaults to 0, which equals SIDE_0.
         */
        private byte side;

        @Override
        public ListNode getLabelInfo() {
            return (edgeList != null) ? edgeList.head() : null;
        }

        @Override
        public ListNode findChild(Edge edge) {
            if (edgeList == null)
                edgeList = new Guard();
            return edgeList.addLast(edge);
        }

        /**
         * Tolerates a node with no list. Removing the last entry drops the list, so getEdgeList
         * and getLabelInfo return null again.
         */
        @Override
        public void setResult(ListNode entry) {
            if (edgeList != null) {
                edgeList.remove(entry);

                if (edgeList.isEmpty())
                    edgeList = null;
            }
        }

        @Override
        public int getWeight() {
            return (edgeList != null) ? edgeList.size() : 0;
        }

        /**
         * Returns the internal list itself, not a copy. It is null when no edge is held, so
         * callers must check for null.
         */
        public Guard getEdgeList()
        {
            return edgeList;
        }
    }

    /**
     * Stands for a bend on one edge and keeps no edges. getEdgeList always returns null, findChild
     * throws and getWeight is 0.
     */
    static class BendNode extends AbstractNode {
        private Edge layer;

        BendNode(Edge edge, LayoutNode swimlane) {
            super(null, swimlane);
            layer = edge;
        }

        @Override
        public Edge getPortOfNode() {
            return layer;
        }

        @Nonnull
        @Override
        public LayoutFlags getPlacement() {
            return LayoutFlags.BEND;
        }

        public Guard getEdgeList() {
            return null;
        }
    }

    /**
     * Same shape as SameLayerSideProxy, but reports SIDE_PROXY.
     */
    static class SideProxy extends AbstractNode implements NodeInfo {
        Node2 holderNode;
        Edge layer;


        SideProxy(Node2 holder, Edge edge, LayoutNode swimlane) {
            super(null, swimlane);
            holderNode = holder;
            layer = edge;
        }

        @Nonnull
        @Override
        public LayoutFlags getPlacement() {
            return LayoutFlags.SIDE_PROXY;
        }

        @Override
        public Node2 getTargetEdge() {
            return holderNode;
        }

        @Override
        public Edge getPortOfNode() {
            return layer;
        }
    }

    /**
     * The general node kind. It has a parent, a label that is never null, insets returned by
     * getGroup, an edge list built on first use and per-side extents computed on demand.
     */
    static class NormalNode
            extends AbstractNode
            implements NodeInfo {

        Guard edgeList;
        Extent[] bounds;
        final LayoutConstants.LayerInfo label;
        EdgeType size;

        NormalNode(NodeParent parent, LayoutNode swimlane, LayoutConstants.LayerInfo info, EdgeType insets) {
            super(parent, swimlane);

            // A null info falls back to DEFAULT, so getPayload never returns null.
            this.label = (info == null) ? LayoutConstants.LayerInfo.DEFAULT : info;
            size = insets;
        }

        @Override
        public Object getPayload() {
            return label;
        }

        @Nonnull
        @Override
        public LayoutFlags getPlacement() {
            return LayoutFlags.NORMAL;
        }

        @Override
        public ListNode getLabelInfo() {
            return (edgeList != null) ? edgeList.head() : null;
        }

        @Override
        public ListNode findChild(Edge edge) {
            if (edgeList == null)
                edgeList = new Guard();
            return edgeList.addLast(edge);
        }

        /**
         * Requires an earlier findChild. Unlike the proxies, this node keeps the list after it
         * empties, so getWeight then reads 0 from its size.
         */
        @Override
        public void setResult(ListNode entry) {
            edgeList.unlink(entry);
        }

        @Override
        public int getWeight() {
            return (edgeList != null) ? edgeList.size() : 0;
        }

        @Override
        public Extent getSideInfoWith(int side, NodeBounds metrics) {
            // This class reads isDebugEnabled, while DelegatingLabelNode reads isTraceEnabled, so
            // the two can behave differently under the same settings.
            final boolean debug = LayoutFlags.isDebugEnabled();

            if (bounds == null)
                bounds = new Extent[4];
            // A side already filled is never recomputed, and side must be 0 to 3.
            if (bounds[side] == null) {
                nodeBounds(side, metrics, debug);
            }

            return bounds[side];
        }

        // With the flag set, filling one side also fills every later side.
        private void nodeBounds(final int side, final NodeBounds support, final boolean debug) {
            switch (side) {
                case 0: {
                    // With the flag off, only the requested side is filled. For example, side 2
                    // with width 40 and height 20 sets only bounds[2] to (0,40,20) and leaves
                    // sides 0, 1 and 3 null.
                    bounds[0] = new Extent(0, support.getWidth(), 0);

                    if (!debug) {
                        return;
                    }
                    // falls through
                }
                case 1: {
                    bounds[1] = new Extent(0, support.getHeight(), support.getWidth());

                    if (!debug) {
                        return;
                    }
                    // falls through
                }

                case 2: {
                    bounds[2] = new Extent(0, support.getWidth(), support.getHeight());
                    if (!debug) {
                        return;
                    }
                    // falls through
                }
                case 3: {
                    bounds[3] = new Extent(0, support.getHeight(), 0);
                    break;
                }
            }
        }

        @Override
        public Extent getSideInfo(int side) {
            return (bounds == null) ? null : bounds[side];
        }

        @Override
        public EdgeType getGroup() {
            return size;
        }

        /**
         * Replaces the insets that getGroup returns. The given object is stored directly, without
         * a copy.
         */
        public void setGroup(EdgeType rect) {
            size = rect;
        }
    }

    /**
     * Its placement is decoded from a kind byte fixed at construction, so the byte must be a value
     * that LayoutFlags.fromValue recognises. DistanceNode builds on this class.
     */
    static class TypedNode
            extends AbstractNode
            implements NodeInfo {
        final byte kind;
        final LayoutConstants.LayerInfo label;

        /**
         * A null info falls back to the DEFAULT label, so getPayload never returns null.
         */
        TypedNode(byte kind, NodeParent parent, LayoutNode swimlane, LayoutConstants.LayerInfo info) {
            super(parent, swimlane);
            this.kind = kind;
            this.label = (info == null) ? LayoutConstants.LayerInfo.DEFAULT : info;
        }

        @Override
        public Object getPayload() {
            return label;
        }

        @Nonnull
        @Override
        public LayoutFlags getPlacement() {
            return LayoutFlags.fromValue(kind);
        }
    }

    /**
     * Shared base for the node kinds. By default it returns the DEFAULT payload, a null value,
     * layer, owner and label info, weight 0, the EdgeType.NONE group and null side info.
     * getPortOfNode, getTargetEdge, findChild, setResult and getSideInfoWith throw
     * UnsupportedOperationException unless a subclass overrides them.
     */
    abstract static class AbstractNode
            implements NodeInfo {
        /**
         * Set only by addHandler. getIndex reads through it, so on a node with no handler getIndex
         * throws NullPointerException.
         */
        Branch getLayoutInfo;
        /**
         * Written by setIndex and read by getDepth. Despite its name, setIndex does not change
         * what getIndex returns.
         */
        int depth;
        /**
         * Fixed at construction and returned by the final getBounds. Most kinds pass null here;
         * only NormalNode and TypedNode forward a caller's parent.
         */
        final NodeParent nodeHolder;
        /**
         * Replaced by setMetrics and returned by the final getRowInfo.
         */
        LayoutNode getLayerValue;
        Node2 node;

        AbstractNode(NodeParent parent, LayoutNode swimlane) {
            nodeHolder = parent;
            getLayerValue = swimlane;
        }

        @Override
        public Object getPayload() {
            return LayoutConstants.LayerInfo.DEFAULT;
        }

        @Override
        public final LayoutNode getRowInfo() {
            return getLayerValue;
        }

        @Override
        public final NodeParent getBounds() {
            return nodeHolder;
        }

        @Override
        public Edge getPortOfNode() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Node2 getTargetEdge() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getIndex() {
            // The index comes from the handler's weight, not from the value setIndex stores.
            return getLayoutInfo.getWeight();
        }

        @Override
        public Node2 getOwnerEdge() {
            return null;
        }

        @Override
        public int getDepth() {
            return depth;
        }

        @Nonnull
        @Override
        public abstract LayoutFlags getPlacement();

        @Override
        public void addHandler(Branch branch) {
            getLayoutInfo = branch;
        }

        @Override
        public void setIndex(int version) {
            depth = version;
        }

        @Override
        public EdgeSection getLayer() {
            return null;
        }

        @Override
        public Object getValue() {
            return null;
        }

        @Override
        public Node2 getSourceEdge() {
            return node;
        }

        @Override
        public void setNode(Node2 group) {
            node = group;
        }

        @Override
        public ListNode getLabelInfo() {
            return null;
        }

        @Override
        public ListNode findChild(Edge edge) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setResult(ListNode entry) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getWeight() {
            return 0;
        }

        @Override
        public Extent getSideInfo(int side) {
            return null;
        }

        @Override
        public Extent getSideInfoWith(int side, NodeBounds support) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setMetrics(LayoutNode swimlane) {
            // This is the only way to change the swimlane after construction. DelegatingLabelNode
            // refuses it.
            getLayerValue = swimlane;
        }

        @Override
        public EdgeType getGroup() {
            return EdgeType.NONE;
        }
    }
}
