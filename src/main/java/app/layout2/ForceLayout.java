package app.layout2;

import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.layout.Graph;
import app.layout.GraphUtils;

/**
 * Layout that arranges the nodes in rows of a grid, spaced by their distances
 * from the center. The direction alternates from row to row.
 */
class ForceLayout extends AbstractGraphCopier {
	
	private double spacing = 5.0;

	private double density = 1.0;
	
	public double getSpacing() {
		return spacing;
	}
	
	public void setSpacing(double spacing) {
		this.spacing = spacing;
	}
	
	public double getDensity() {
		return density;
	}
	
	public void setDensity(double density) {
		this.density = density;
	}
	
	@Override
	protected void prepare(Graph graph) {
        computeLayout(graph);
        GraphUtils.resetPaths(graph, true);
	}
	
	private void computeLayout(Graph graph) {
		// Row count grows with the square root of the node count; higher density means fewer,
		// longer rows. Example: 10 nodes at density 1 give rowCount = ceil(3.16) = 4 rows and rowSize =
		// ceil(10/4) = 3 nodes per row, so the last row holds only one.
		int rowCount = (int)Math.ceil(Math.sqrt(graph.nodeCount() / density));
		int rowSize = (int)Math.ceil((double)graph.nodeCount() / rowCount);
		
		// Largest distance from the center per row, used as that row's height.
		double[] rowHeights = new double[rowCount];
		NodeIterator nodeIt = graph.nodes();
		NodeMap radii = Factory.nodeDoubles(new double[graph.nodeCount()]);

		for (int i = 0; i < rowCount; i++) {
			double maxRadius = 0;
			
			for (int j = 0; j < rowSize && nodeIt.isValid(); j++) {
				double r = GeometryUtil.distanceFromCenter(graph, nodeIt.node());
				radii.set(nodeIt.node(), r);
				maxRadius = Math.max(maxRadius, r);
				nodeIt.advance();
			}
			
			rowHeights[i] = maxRadius;
		}
		
		nodeIt.reset();
		
		// The first node of each row keeps the X where the previous row ended, so rows snake back
		// and forth.
		double X = radii.readDouble(nodeIt.node()) * 0.5;
		double Y1 = 0;
		
		boolean forward = true;
		
		for (int i = 0; i < rowCount; i++) {
			Y1 += rowHeights[i] * 0.5;
			double lastRadius = 0;
			
			for (int j = 0; j < rowSize && nodeIt.isValid(); j++) {
				Node2 node = nodeIt.node();
				double radius = radii.readDouble(node);
				
				if (j > 0) {
					// Centers step by half of each neighbor's value plus spacing, so the gap
					// between neighbors is exactly spacing.
					if (forward) X += lastRadius * 0.5 + spacing + radius * 0.5;
					else X -= lastRadius * 0.5 + spacing + radius * 0.5;
				}
				
				graph.setCenter(node, X, Y1);
				lastRadius = radius;
				nodeIt.advance();
			}
			
			// The first half of the row height brings Y1 to the row's middle; this second half
			// plus spacing moves it to the next row's top.
			Y1 += rowHeights[i] * 0.5 + spacing;
			forward = !forward;
		}
	}
}
