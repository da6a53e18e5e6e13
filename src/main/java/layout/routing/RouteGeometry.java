package layout.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.EdgeLabel;
import app.layout.EdgeType;
import app.layout.Graph;

/**
 * Shared geometry helpers for edge routing: offsets of the end points of a
 * node's edges and range checks between neighbouring nodes.
 */
class RouteGeometry {

    private static final double DEFAULT_SPACING = 10.0;

    /**
     * Returns the minimum or maximum x-coordinate of the end points of the
     * edges on the specified side of the node.
     * 
     * @param node
     *            the node to compute routing offsets for
     * @param graph
     *            the routed graph
     * @param up
     *            {@code true} to get the data for the upper side
     * @param edgeData
     *            edge bends and label positions
     * @param intersect
     *            {@code true} to take the minimum, {@code false} to take the
     *            maximum
     */
    static final double computeOffset(Node2 node, Graph graph, boolean up, Lookup edgeData, boolean intersect){
        // Starts at 0, so the result is never above 0 when intersecting and never below 0
        // otherwise; with end point x values 5 and 12 the maximum is 12 but the minimum is 0.
        double offset = 0;
        
        // Go through the label information of the node and take the end
        // points of the edges on the requested side.
        boolean check = LayoutFlags.checkEnabled();
        // Stays null unless the flag is off, in which case the loop stops at the first label entry
        // and its iterator is used below.
        EdgeIterator edges = null;
        for (ListNode edgeStack = edgeData.stateOf(node).getLabelInfo(); edgeStack != null; edgeStack = edgeStack.getPrev()){
            Edge edge = (Edge)edgeStack.getValue();
            // The opposite is the target of the edge; when it equals this node, the node is the
            // target and the target point stands for this end.
            Node2 opposite = edge.getTarget();
            if (check){
                Point bend = null;
                if (opposite != node)
                    // Get the first bend point.
                    bend = graph.getSourcePoint(edge);
                else
                    // Get the last bend point.
                    bend = graph.getTargetPoint(edge);
                EdgeLabel label = null;
                EdgeLayout layout = edgeData.lookupAttr(edge);
                if (opposite != node)
                    label = layout.getSourcePort();
                else
                    label = layout.getTargetPort();
                boolean labeled = false;
                // A label counts only when it sits on the source or target side; otherwise the
                // sign of the bend's y value decides the side.
                if (label != null && (label.isNorth() || label.isSouth())){
                    labeled = true;
                }
                // An edge counts for the upper side if its label sits on the source side, or,
                // without such a label, if its bend has a negative y value.
                if (labeled && (label.isNorth() && up || label.isSouth() && !up) || !labeled && (bend.getY() < 0) == up){
                    // minimum when intersecting, maximum otherwise
                    offset = intersect ? Math.min(offset, bend.getX()) : Math.max(offset, bend.getX());
                }
            }
            else {
                // With the flag off, the edges to scan come from the opposite node of the first
                // label entry rather than from this node.
                edges = opposite.outEdges((Edge) null);
                break;
            }
        }
        // Falls back to the out edges for the upper side and to the opposite edges for the lower
        // side when no iterator was taken from the labels.
        if (edges == null)
            edges = up ? node.inEdges((Edge) null) : node.outEdges((Edge) null);
        while (edges.hasNext()){
            // Get the first or last bend point.
            double position = up ? graph.getTargetPoint(edges.edge()).getX() : graph.getSourcePoint(edges.edge()).getX();
            offset = intersect ? Math.min(offset, position) : Math.max(offset, position);
            edges.advance();
            // With the flag off only the first edge is taken into account.
            if (!check) break;
        }
        return offset;
    }
    
    /**
     * Returns whether two nodes conflict. This is the case, if both nodes
     * have a label or count as normal nodes and their ranges do not
     * intersect.
     * 
     * @param graph
     *            the routed graph
     * @param edgeData
     *            edge bends and label positions
     * @param layoutLabels
     *            {@code true} to also count normal nodes
     * @param options
     *            the layout options being used
     */
    final static boolean isPairConflicting(Graph graph, Lookup edgeData, Node2 n1, Node2 n2, boolean layoutLabels, LayoutOptions2 options){
        // A missing neighbour never conflicts.
        if (n1 == null || n2 == null)
            return false;
        
        Reader nodeLabels = options.getReader();
        
        // A node counts when the reader gives it a label, or, if layoutLabels is set, when its
        // placement is normal.
        boolean n1_normal_node = nodeLabels != null && nodeLabels.read(n1) != null || layoutLabels && isNormalNode(n1, edgeData);
        boolean n2_normal_node = nodeLabels != null && nodeLabels.read(n2) != null || layoutLabels && isNormalNode(n2, edgeData);

        // Both nodes must count and their widened ranges must be apart for a conflict.
        if (n1_normal_node && n2_normal_node && !intersectsRange(graph, edgeData, n1, n2, options)){
            return true;
        }
        else return false;
    }
    
    /**
     * Returns whether the range of node n1, widened by its margins and the
     * separation, intersects the range of node n2 including its margins.
     * 
     * @param graph
     *            the routed graph
     * @param edgeData
     *            edge bends and label positions         
     * @param n1
     *            first node
     * @param n2
     *            second node
     * @param options
     *            the layout options being used
     */
    private static boolean intersectsRange(Graph graph, Lookup edgeData, Node2 n1, Node2 n2, LayoutOptions2 options){
        if (n1 == null || n2 == null)
            return false;
        
        double separation = computeSeparation(n1, n2, edgeData, options);
        
        EdgeType metrics1 = getNodeLayout(n1, edgeData);
        EdgeType metrics2 = getNodeLayout(n2, edgeData);
        
        // Only n1 is widened by the separation, so the test asks whether n2 lies within the
        // separation of n1.
        double closer1 = graph.getX(n1) - metrics1.left - separation;
        double closer2 = graph.getX(n2) - metrics2.left;
        double further1 = graph.getX(n1) + graph.getWidth(n1) + metrics1.right + separation;
        double further2 = graph.getX(n2) + graph.getWidth(n2) + metrics2.right;
        
        // Ranges are half open: with n1 spanning 0 to 30 after widening and n2 starting at 30,
        // they do not intersect.
        if (closer1 <= closer2 && closer2 < further1 || closer2 <= closer1 &&  closer1 < further2)
            return true;
        else return false;

    }

    /**
     * Returns the layout metrics for the specified node.
     * 
     * @param n
     *            the node
     * @param edgeData
     *            edge bends and label positions
     */
    private static EdgeType getNodeLayout(Node2 n, Lookup edgeData){
        // The lookup entry for a node must be a NodeInfo, or the cast fails.
        return ((NodeInfo)edgeData.stateOf(n)).getGroup();
    }

    /**
     * Returns the spacing that is used between two nodes. If at least one of
     * the nodes is a normal node, the spacing of the normal nodes is used,
     * otherwise the spacing of the options.
     * 
     * @param n1
     *            first node
     * @param n2
     *            second node
     * @param edgeData
     *            edge bends and label positions
     * @param options
     *            the layout options
     * @return the minimum distance
     */
    private static double computeSeparation(Node2 n1, Node2 n2, Lookup edgeData, LayoutOptions2 options){
        
        NodeInfo2 info1 = edgeData.stateOf(n1);
        NodeInfo2 info2 = edgeData.stateOf(n2);

        // Only the low byte of each placement code is compared.
        if ((byte)info1.getPlacement().getCode() == (byte)(LayoutFlags.NORMAL).getCode() && (byte)info2.getPlacement().getCode() == (byte)(LayoutFlags.NORMAL).getCode()){
            // When both nodes are normal the larger spacing applies, for example 10 and 14 give
            // 14.
            return Math.max(spacingOf(info1.getBounds()), spacingOf(info2.getBounds()));
        }
        else if ((byte)info1.getPlacement().getCode() == (byte)(LayoutFlags.NORMAL).getCode()){
            return spacingOf(info1.getBounds());
        }
        else if ((byte)info2.getPlacement().getCode() == (byte)(LayoutFlags.NORMAL).getCode()){
            return spacingOf(info2.getBounds());
        }
        else if (options == null){
            // Without options, two nodes that are not normal get no separation.
            return 0;
        }
        else return options.getSpacing();
    }

    /**
     * Returns whether the temporary information say that the node is a normal node
     * or not. 
     * 
     * @param n
     *            the node
     * @param edgeData
     *            edge bends and label positions
     */
    private static boolean isNormalNode(Node2 n, Lookup edgeData) {
        NodeInfo2 info = edgeData.stateOf(n);
        // A node without an entry in the lookup is not normal.
        return info != null && (byte)info.getPlacement().getCode() == (byte)LayoutFlags.NORMAL.getCode();
    }

    private static double spacingOf(NodeParent bound) {
        // A node without bounds uses the default spacing of 10.
        return bound == null ? DEFAULT_SPACING : bound.getMinDistance();
    }
}
