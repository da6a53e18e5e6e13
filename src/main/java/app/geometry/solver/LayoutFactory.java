package app.geometry.solver;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Key;
import app.graph2.PointPath;
import app.graph2.Rect;
import app.graph2.TypeKey;
import app.layout.Graph;

/**
 * Builds the pieces the fill-area layout runs with: the edge routing strategy for a routing
 * style and the orientation the layout works in.
 */
final class LayoutFactory {

	/**
	 * The keys under which the layout data EdgeRoutingStage binds its node sets, node data, area
	 * and edge paths; nothing in the first commit reads them.
	 */
	static final Key<Boolean> NODES = new Key<Boolean>(Boolean.class, LayoutFactory.class, "EdgeRoutingData", "NodesDpKey");
	static final Key<Boolean> TARGET_NODES = new Key<Boolean>(Boolean.class, LayoutFactory.class, "EdgeRoutingData", "TargetNodesDpKey");
	static final Key<Boolean> SELECTED_NODES = new Key<Boolean>(Boolean.class, LayoutFactory.class, "EdgeRoutingData", "SelectedNodesDpKey");
	static final Key<Object> NODE_DATA = new Key<Object>(Object.class, LayoutFactory.class, "EdgeRoutingData", "NodeDataDpKey");
	static final Key<Rect> PORT_CONSTRAINTS = new Key<Rect>(Rect.class, LayoutFactory.class, "EdgeRoutingData", "AreaDpKey");
	static final TypeKey<PointPath> SOURCE_BENDS = new TypeKey<PointPath>(PointPath.class, LayoutFactory.class, "EdgeRoutingData", "EdgePathDpKey");

	private LayoutFactory() {
	}

	/**
	 * The strategy that routes the edges in the given style (an EdgeRoutingStyle value): the
	 * path-search router for orthogonal and octilinear edges, straight lines, the organic router,
	 * or the automatic choice among them. Any other value leaves the edges as they are.
	 */
	static RouteStrategy createRouteStrategy(byte style) {
		if (style == (byte) EdgeRoutingStyle.ORTHOGONAL.getValue()
				|| style == (byte) EdgeRoutingStyle.OCTILINEAR.getValue()) {
			return new OrthogonalEdgeRouter2();
		}
		if (style == (byte) EdgeRoutingStyle.STRAIGHTLINE.getValue()) {
			return new AffectedEdgesListener();
		}
		if (style == (byte) EdgeRoutingStyle.ORGANIC.getValue()) {
			return new DefaultRouter();
		}
		if (style == (byte) EdgeRoutingStyle.AUTOMATIC.getValue()) {
			return new PathFinder();
		}
		return new NoOpRouter();
	}

	/**
	 * The orientation to work in (a ReadingDirection value). AUTO_DETECT takes the direction in
	 * which the edges mostly run, from their source to their target node: along the axis with the
	 * larger total distance, towards its sign. A graph whose edges run nowhere has no orientation.
	 * Every other value is kept.
	 */
	static byte computeOrientation(Graph graph, byte orientation) {
		if (orientation != (byte) ReadingDirection.AUTO_DETECT.getValue()) {
			return orientation;
		}
		double dx = 0;
		double dy = 0;
		double sumX = 0;
		double sumY = 0;
		for (EdgeIterator it = graph.edges(); it.ok(); it.next()) {
			Edge edge = it.edge();
			double ex = graph.getCenterX(edge.target()) - graph.getCenterX(edge.source());
			double ey = graph.getCenterY(edge.target()) - graph.getCenterY(edge.source());
			dx += ex;
			dy += ey;
			sumX += Math.abs(ex);
			sumY += Math.abs(ey);
		}
		if (sumX == 0 && sumY == 0) {
			return (byte) ReadingDirection.NONE.getValue();
		}
		if (sumY >= sumX) {
			return (byte) (dy >= 0 ? ReadingDirection.TOP_TO_BOTTOM : ReadingDirection.BOTTOM_TO_TOP).getValue();
		}
		return (byte) (dx >= 0 ? ReadingDirection.LEFT_TO_RIGHT : ReadingDirection.RIGHT_TO_LEFT).getValue();
	}
}
