/*
 * Lays out a node's children in two groups relative to the node and reroutes their edges through
 * two temporary nodes. layoutChildren and PartitionEdgeRouter.place both split the out-edges with
 * secondHalfChildren and firstHalfChildren. Those use the PLACER_KEY flag when the graph provides
 * it and otherwise cut the edge list in half. layoutChildren aligns each group to different sides
 * of the parent's bounds, depending on the orientation byte. The router's place inserts one dummy
 * node per group, carrying that group's Link, and moves the group's edges onto it; finish must
 * follow place to move the edges back and delete the dummies.
 */
package app.graph.layout.options;

import app.graph2.TypeKey;
import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Reader;
import app.layout.Graph;
import app.layout.NodeBounds;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PartitionLayouter extends AbstractLayouter {

    /**
     * Per-node Boolean read from the graph's data provider; true puts a child into the group
     * returned by secondHalfChildren, false into the one from firstHalfChildren.
     */
    @Nonnull
    public static final TypeKey<Boolean> PLACER_KEY =
      new TypeKey<>(
        Boolean.class,
        PartitionLayouter.class,
        "DelegatingNodePlacer",
        "PrimaryNodesDpKey"
      );
    private final Link firstLink;
    private final Link secondLink;
    /**
     * Holds an Orientation3 code; layoutChildren compares it to the HORIZONTAL code to choose the
     * alignment.
     */
    private byte orientation;

    public PartitionLayouter(
      @Nonnull Region region,
      @Nullable Link firstLink,
      @Nullable Link secondLink) {

        super(region);
        this.firstLink = firstLink;
        this.secondLink = secondLink;
    }

    @Override
    @Nullable
    public EdgeRouter createChildLayout(
      @Nonnull Layout layout,
      @Nonnull Graph graph,
      @Nonnull Node2 node) {

        // A new router is made for each node and shares this layouter, so it can read the Links
        // and the group split.
        return new PartitionEdgeRouter(this, graph, node);
    }

    @Override
    public void doLayout(
      @Nonnull Node2 node,
      @Nonnull AttributeMap edgePart) {
    }

    @Override
    @Nonnull
    public Layout.LayoutNode layoutChildren(
      @Nonnull Reader nodes, 
      @Nonnull Reader layouts,
      @Nonnull Graph graph,
      @Nonnull Node2 node,
      @Nonnull Direction direction) {
        double l;
        double r;
        double m;
        double t;
        double c;
        double b;
        
        // A leaf keeps the layout already read from nodes, and the fields below are left
        // untouched.
        if (node.outDegree() == 0) {
            return (Layout.LayoutNode) nodes.read(node);            
        }
        this.secondaryData = nodes;
        this.primaryData = layouts;
        this.graph = graph;
        this.placements = new ArrayList<>();
        
        // The parent's secondary placement supplies the edges and centers that every child box is
        // aligned to.
        Box parent = createSecondaryPlacement(node);
        Layout.LayoutNode.NodeBounds pb = parent.getBounds();
        l = pb.getLeft();
        r = pb.getRight();
        m = pb.getCenterX();
        t = pb.getTop();
        c = pb.getCenterY();
        b = pb.getBottom();
        // first takes the secondHalfChildren result and last the firstHalfChildren one. With five
        // children and no PLACER_KEY data, first holds the first two targets in edge order and
        // last holds the other three in reverse edge order.
        NodeList2 first = secondHalfChildren(node, graph);
        NodeList2 last = firstHalfChildren(node, graph);
        // place the children of the first group
        for (int i = 0 ; i < first.size() ; ++i) {
            Node2 child = (Node2) first.get(i);
            Box box = createPrimaryPlacement(child);
            Box sb = createSecondaryPlacement(child);
            // Horizontal: the offset puts the child's secondary left edge on the parent's left,
            // and y puts its bottom on the parent's bottom; otherwise right edges and top edges
            // are matched. For example, parent left 10 and child left 4 give an offset of 6, which
            // is applied to the primary box.
            if (orientation == (byte) Orientation3.HORIZONTAL.getValue()) {
                box.setOffset(-sb.getLeft() + l);
                box.setY(-sb.getBottom() + b);
            } else {
                box.setOffset(-sb.getRight() + r);
                box.setY(-sb.getTop() + t);
            }
            parent.add(box);
            
        }
        
        // place the children of the second group
        for (int i = 0 ; i < last.size() ; ++i) {
            Node2 child = (Node2) last.get(i);
            Box box = createPrimaryPlacement(child);
            Box sb = createSecondaryPlacement(child);
            // The second group is centered instead: horizontal matches center x and bottom,
            // otherwise right edge and center y.
            if (orientation == (byte) Orientation3.HORIZONTAL.getValue()) {
                box.setOffset(-sb.getCenterX() + m);
                box.setY(-sb.getBottom() + b);
            } else {
                box.setOffset(-sb.getRight() + r);
                box.setY(-sb.getCenterY() + c);
            }
            parent.add(box);
        }
        parent.prepare();
        return parent.getLayoutNode();
    }
    
    @Nonnull
    protected NodeList2 firstHalfChildren(
      @Nonnull Node2 parent,
      @Nonnull Graph graph) {

        NodeList2 result = new NodeList2();
        Reader key = graph.getDataProvider(PartitionLayouter.PLACER_KEY);
        if (key == null) {
            // Takes the last ceil(n/2) edges, walking backwards from lastOutEdge, so the result is
            // in reverse edge order; for n = 5, half is 2 and len is 3.
            int half = parent.outDegree() / 2;
            int len = parent.outDegree() - half;
            int i = 0;
            Edge next;
            for (next = parent.lastOutEdge();
                 next != null && i < len;
                 next = next.prevOutEdge(), ++i) {
                result.add(next.getTarget());
            }
        } else {
            // With the provider, every child whose flag reads false is collected, so group sizes
            // follow the data and may be unequal or empty.
            for (EdgeIterator it = parent.outEdges((Edge) null);
                 it.hasNext();
                 it.advance()) {
                Edge edge = it.currentEdge();
                try {
                    if (!key.readBoolean(edge.getTarget())) {
                        result.add(edge.getTarget());
                    }
                } catch (IllegalStateException ise) {
                    throw ise;
                }
            }
        }
        return result;
    }
    
    @Nonnull
    protected NodeList2 secondHalfChildren(
      @Nonnull Node2 parent,
      @Nonnull Graph graph) {

        NodeList2 result = new NodeList2();
        Reader key = graph.getDataProvider(PartitionLayouter.PLACER_KEY);
        if (key == null) {
            // Takes the first floor(n/2) edges in forward order; with n = 1, h is 0 and this group
            // is empty, so the lone child goes to firstHalfChildren.
            int h = parent.outDegree() / 2;
            int i = 0;
            for (Edge next = parent.firstOutEdge();
                 next != null && i < h;
                 next = next.getNext(), ++i) {
                result.add(next.getTarget());
            }
        } else {
            for (EdgeIterator it = parent.outEdges((Edge) null);
                 it.hasNext();
                 it.advance()) {
                Edge edge = it.currentEdge();
                try {
                    // Children flagged true land here; since each flag reads either true or false,
                    // every child ends up in exactly one of the two groups.
                    if (key.readBoolean(edge.getTarget())) {
                        result.add(edge.getTarget());
                    }
                } catch (IllegalStateException ise) {
                    throw ise;
                }
            }
        }
        return result;
    }
    
    @Nonnull
    @Override
    protected Direction directionOf(Node2 node) {
        // Always throws, so any caller that asks this layouter for a per-node direction or
        // placement fails.
        throw new IllegalStateException("Should not reach");
    }
    
    @Override
    protected Box placeNode(Node2 node, @Nonnull Direction from) {
        throw new IllegalStateException("Should not reach");
    }

    @Deprecated
    @Nonnull
    Orientation3 getOrientation() {
        return Orientation3.fromValue(orientation);
    }

    @Deprecated
    void setOrientation(@Nonnull Orientation3 value) {
        // Only HORIZONTAL and VERTICAL are stored; any other value throws before the field
        // changes.
        switch (value) {
        case HORIZONTAL :
        case VERTICAL :
            orientation = (byte) value.getValue();
            break;
        default: throw new IllegalArgumentException();
        }
    }

    @Nullable
    public Link getSecondLink() {
        return secondLink;
    }

    @Nullable
    public Link getFirstLink() {
        return firstLink;
    }

    private static class PartitionEdgeRouter implements EdgeRouter {

        /**
         * upperRow and lowerRow stay null until place runs; finish dereferences them, so it must
         * only follow place.
         */
        private Graph   context;
        private Node2    node;
        private Node2   upperRow;
        private Node2   lowerRow;
        private final PartitionLayouter owner;
        
        PartitionEdgeRouter(
          PartitionLayouter owner, Graph context, Node2 node) {
        	
            this.owner = owner;
            this.context = context;
            this.node = node;
        }
        
        /**
         * Creates two dummy nodes with the geometry of the node and moves the
         * edges of the two child groups onto them.
         */
        @Override
        public void place(
          AttributeMap linkAttrMap,
          AttributeMap labelPosAttrMap,
          AttributeMap labelAttrMap) {
            Node2 source;
            // Each dummy copies the node's position and size, so the edges that leave it start
            // from the node's geometry.
            NodeBounds nb = context.getNodeBounds(node);
            upperRow = context.createNode();
            NodeBounds nb1 = context.getNodeBounds(upperRow);
            nb1.setLocation(nb.getX(), nb.getY());
            nb1.setSize(nb.getWidth(), nb.getHeight());
            // The upper dummy takes firstLink and the lower one secondLink, while both inherit the
            // node's label position and label entries.
            linkAttrMap.put(upperRow, owner.firstLink);
            labelPosAttrMap.put(upperRow, labelPosAttrMap.get(node));
            labelAttrMap.put(upperRow, labelAttrMap.get(node));
            lowerRow    = context.createNode();
            NodeBounds nb2 = context.getNodeBounds(lowerRow);
            nb2.setLocation(nb.getX(), nb.getY());
            nb2.setSize(nb.getWidth(), nb.getHeight());
            linkAttrMap.put(lowerRow, owner.secondLink);
            labelPosAttrMap.put(lowerRow, labelPosAttrMap.get(node));
            labelAttrMap.put(lowerRow, labelAttrMap.get(node));
            // The split is computed before the dummy edges are created at the end; creating them
            // first would add the dummies to the node's out-edges and so to the groups.
            NodeList2 first = owner.secondHalfChildren(node, context);
            NodeList2 last = owner.firstHalfChildren(node, context);
            Edge kept;
            for (NodeIterator it = first.nodeIterator();
                 it.hasNext();
                 it.advance()) {
                 source = it.node();
                // edgeTo finds the node's edge to this child, and changeEdge keeps its target
                // while making the dummy its source.
                kept = node.edgeTo(source);
                context.changeEdge(kept, upperRow, kept.getTarget());
            }
            for (NodeIterator it = last.nodeIterator();
                 it.hasNext();
                 it.advance()) {
                 source = it.node();
                kept = node.edgeTo(source);
                context.changeEdge(kept, lowerRow, kept.getTarget());
            }
            // Links the node to each dummy, so the node still reaches each group through its
            // dummy.
            context.createEdge(node, upperRow);
            context.createEdge(node, lowerRow);
        }

        @Override
        public void finish() {
            Edge next;
            // rewire before removing the dummy 
            for (Edge kept = upperRow.firstOutEdge();
                 kept != null;
                 kept = next) {
                // next is read before changeEdge moves kept to node, since afterwards kept would
                // continue along node's edge list rather than the dummy's.
                next = kept.getNext();
                context.changeEdge(kept, node, kept.getTarget());
            }
            context.removeNode(upperRow);
            for (Edge kept = lowerRow.firstOutEdge();
                 kept != null;
                 kept = next) {
                next = kept.getNext();
                context.changeEdge(kept, node, kept.getTarget());
            }
            context.removeNode(lowerRow);
        }
        
    }


}
