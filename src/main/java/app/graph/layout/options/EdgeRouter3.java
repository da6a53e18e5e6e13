/*
 * Sizes a node by building a small helper graph with a root at the node's scaled center and
 * children for its neighbours, running a layout over it, and reserving slots for the resulting
 * bounding box. The size is capped by the node's span and stored back as the node's extent, the
 * same value getExtent later yields when this node is another node's neighbour.
 */
package app.graph.layout.options;

import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.NodeSize;
import app.layout.Graph;
import app.layout.LayeredGraphImpl;

/**
 * Slot assigner that lays out a node and its neighbours in a helper graph and
 * reserves slots for the resulting extent.
 */
class EdgeRouter3 extends SlotAssigner {
	private RoutingContext layouter;
	private Link context;

	public Link getContext() {
		return context;
	}

	public void setContext(Link context) {
		this.context = context;
	}

	@Override
	public void assignSlots(Node2 node, SlotTable xSlots, SlotTable ySlots, SlotTable[] slotArrays, RoutingContext layouter) {
		this.layouter = layouter;
		Graph dotGraph = new LayeredGraphImpl();
		Node2 root = dotGraph.createNode();
		NodeSize center = layouter.gridToPoint(layouter.getScaledCenter(node));
		dotGraph.setLocation(root, center.width, center.height);
		boolean lenient = AbstractLayouter.isLenient();
		applyComparator(layouter, node, null);
		Node2[] nodes = new NodeList2(node.primaryCursorView()).toNodeArray();
		// Outside lenient mode the break below stops the loop after the first neighbour, so only
		// one child is added.
		boolean keepLooping = lenient;
		for (int i = 0; i < nodes.length; i++) {
			Node2 neighbor = nodes[i];
			NodeSize size = layouter.getExtent(neighbor);
			// A neighbour with no stored extent falls back to its scaled center.
			if (size == null) {
				size = layouter.getScaledCenter(neighbor);
			}
			Node2 copy = dotGraph.createNode();
			NodeSize location = layouter.gridToPoint(size);
			dotGraph.setLocation(copy, location.width, location.height);
			dotGraph.createEdge(root, copy);
			if (!keepLooping) {
				break;
			}
		}
		Layout dotLayout = new Layout();
		// Uses the configured link as core layouter, or an orthogonal tree layouter when no
		// context is set.
		dotLayout.setCoreLayouter(context == null ? new OrthogonalTreeLayouter() : context);
		dotLayout.layout(dotGraph);
		NodeSize bbox = layouter.toGridPoint(dotGraph.getBoundingBox());
		int span = layouter.estimateSpan(node);
		// Each dimension is capped at one below the span: with span 5 and a box 8 high, height
		// becomes 4.
		int height = (int) Math.min(span - 1, bbox.height);
		int width = (int) Math.min(span - 1, bbox.width);
		spreadSlots(height, width, ySlots, xSlots, slotArrays);
		layouter.setExtent(node, new NodeSize(width, height));
	}

	@Override
	public void assignPoint(Node2 node, NodeSize size, RoutingContext layouter) {
		layouter.setRank(node, getSideCount());
	}

	@Override
	public int getSideCount() {
		return 6;
	}
}
