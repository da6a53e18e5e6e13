/*
 * Places all children of a node in one row, separated by horizontalSpacing, and lifts the node
 * verticalSpacing above the highest child. doLayout marks every child with the NORTH direction
 * code. layoutChildren packs the children, centers the node over them, and sets each child's port
 * span and anchor on a line between the two. createChildLayout supplies no edge router.
 */
package app.graph.layout.options;

import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.Extent;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Reader;
import app.layout.Graph;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SpacedPlacer implements BoundOrdering {
	
	/**
	 * Both spacings default to 30.0, and the setters reject negative values with
	 * IllegalArgumentException.
	 */
	private double horizontalSpacing = 30.0;
	private double verticalSpacing   = 30.0;

    /**
     * Gets the vertical distance between the node and its children.
     *
     * @return Returns the distance.
     */
    public double getVerticalSpacing() {
        return verticalSpacing;
    }

    /**
     * Sets the vertical distance between the node and its children.
     */
    public void setVerticalSpacing(double spacing) {
        if (spacing < 0) {
            throw new IllegalArgumentException();
        }
        this.verticalSpacing = spacing;
    }

    /**
     * Gets the horizontal spacing.
     *
     * @return Returns the distance.
     */
    public double getHorizontalSpacing() {
        return horizontalSpacing;
    }

    /**
     * Sets the horizontal spacing.
     */
    public void setHorizontalSpacing(double spacing) {
        if (spacing < 0) {
            throw new IllegalArgumentException();
        }
        this.horizontalSpacing = spacing;
    }
	@Override
	public void doLayout(@Nonnull Node2 node, @Nonnull AttributeMap sideMap) {
		for (Edge next=node.firstOutEdge();
			 next != null;
			 next = next.getNext()) {

			// Stores the direction as a byte code, not as the Direction constant.
			sideMap.put(next.getTarget(), (byte) Direction.NORTH.getValue());
		}
	}

	@Nonnull
	public Comparator<Object> newComparator() {
		return new NodeComparator();
	}

	@Override
	@Nonnull
	public Layout.LayoutNode layoutChildren(
		@Nonnull Reader nodes, 
		@Nonnull Reader children,
		@Nonnull Graph graph,
		@Nonnull Node2 node, @Nonnull Direction direction) {
		
        final Layout.LayoutNode layout = (Layout.LayoutNode) nodes.read(node);

        // A leaf returns its existing layout untouched.
        if (node.outDegree() == 0) {
            return layout;
        }
        
        final Extent extentPrev = new Extent(0.0);
        final Extent extent     = new Extent(0.0);
        final double spacing  = horizontalSpacing;
        

        // place the children side by side and collect their extents
        double top    = Double.MAX_VALUE;
        double left   = Double.MAX_VALUE;
        double right  = -Double.MAX_VALUE;
        for (Edge in = node.firstOutEdge();
        	 in != null;
        	 in = in.getNext() ) {
        	
            final Node2 child = in.getTarget();
            graph.setBendPoints(in, new Guard());
            final Layout.LayoutNode childLayout = (Layout.LayoutNode) children.read(child);
            
            childLayout.setPosition(0.0, childLayout.getExtent(2).distanceTo(extentPrev));
            
            // Widens the child's extent by spacing on each side; the new x is the negated smaller
            // of its distance to the accumulated extent and the child's gap past extent.max(),
            // less spacing.
            Extent ext = childLayout.getExtent(3).copy(false, false);
            ext = Layout.widen(ext, spacing, spacing);
            double distance = extent.distanceTo(ext);
            childLayout.setPosition(
            	-(Math.min(distance, childLayout.getX() - extent.max()) - spacing), 0.0
            );

            // Grows the accumulated extent by this child, so the next child is packed against it.
            extent.expandTo(childLayout.getExtent(1));
            extent.expandTo(new Extent(-Double.MAX_VALUE, 20.0, childLayout.getX()));
            top = Math.min(top, childLayout.getTop());
            Layout.LayoutNode.NodeBounds ne = childLayout.getBounds();
            left  = Math.min(left, ne.getLeft());
            right = Math.max(right, ne.getCenterX());
        }
        // find the center of the set of children
        Edge kept = Layout.findEdge(layout.getChildren(), graph);
        final double cx;
        if (kept != null) {
            cx = graph.getCenterX(kept.getTarget());
        } else {
            cx = 0.5 * (left + right);
        }

        double cx1 = graph.getCenterX(node);
        double ly = layout.getBottom();
        // Shifts the node by cx − cx1 horizontally and puts its bottom verticalSpacing above the
        // highest child: with top 200, bottom 100 and spacing 30, the y argument is 70.
        layout.setPosition(cx - cx1, top - ly - verticalSpacing);
        double movedY = ly + (top - ly - verticalSpacing);
        
        // now assign and align the ports of the row
        final double yp = top - verticalSpacing * 0.5;
        for (Edge edge=node.firstOutEdge();
        	 edge != null;
        	 edge = edge.getNext()) {

            final Layout.LayoutNode childLayout = (Layout.LayoutNode) children.read(edge.getTarget());
            childLayout.setPortSpan(childLayout.getX(), childLayout.getTop(), childLayout.getX(), yp);
            childLayout.setAnchor(childLayout.getX(), yp);
            // Sets the span and anchor again from the edge's source x, shifted by the same cx −
            // cx1 as the node.
            childLayout.setPortSpan(childLayout.getX(), childLayout.getTop(), graph.getSourcePoint(edge).x + cx - cx1, yp);
            childLayout.setAnchor(graph.getSourcePoint(edge).x + cx - cx1, yp);
            childLayout.setStyle(graph.getPadding((Object) edge));
            layout.addChild(childLayout);
        }
        
        if (node.outDegree() <= 0) {
        	return layout;
        }
        // EAST, WEST and SOUTH add anchors and then call arrangePorts; any other direction returns
        // before ports are arranged.
        switch (direction) {
		case EAST:
			layout.setAnchor(layout.getX(), layout.getBottom() - getHorizontalSpacing());
			layout.setAnchor(layout.getRight(), layout.getTop());
			break;
		case WEST:
			layout.setAnchor(layout.getX(), layout.getBottom() - getHorizontalSpacing());
			layout.setAnchor(layout.getLeft(), layout.getTop());
			break;
		case SOUTH:
			layout.setAnchor(layout.getX(), layout.getBottom() - getHorizontalSpacing());
			layout.setAnchor(layout.getLeft() - getHorizontalSpacing(), layout.getTop());
			layout.setAnchor(layout.getX(), layout.getY());
			break;
		default:
			return layout;
		}
        layout.arrangePorts();
		return layout;
	}

	@Override
	@Nullable
	public EdgeRouter createChildLayout(
		@Nonnull Layout layout,
		@Nonnull Graph graph, @Nonnull Node2 node) {

		// Returns null: this placer creates no edge router for its children.
		return null;
	}
	
    @Nonnull
	@Override
	public Comparator<Object> comparator() {
		// Each call returns a new NodeComparator.
		return newComparator();
	}


}
