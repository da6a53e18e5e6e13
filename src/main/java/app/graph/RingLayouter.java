/*
 * Stacks a node's route label boxes along the up direction (0, -1) as a block centred on the
 * node's centre, one box per route in getLabels order.
 */
package app.graph;

import app.layout.EdgeRoute;
import app.layout.Graph;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Shape2;
import app.graph2.Vector2D;

class RingLayouter extends AbstractRingLayouter {

	RingLayouter(Graph gp, double spacing) {
		super(gp, spacing);
	}

	@Override
	Shape2[] computeSectors(Node2 node) {
		Point R = getLayoutContext().getCenter(node);
		Shape2 a;
		Vector2D up = new Vector2D(0, -1);
		if (isFullCircle()) {
			if (up.getY() > 0) {
				up = up.rotate(Math.PI);
			}
		}

		EdgeRoute[] routes = getLayoutContext().getLabels((Object) node);

		// virtualCenter starts at half the stacked height and drops by each box height plus
		// spacing: two heights of 10 with spacing 4 start it at 12 and put the centres 7 units
		// along up and 7 units against it.
		double virtualCenter = totalWidth(node) / 2;

		Shape2[] sectors = new Shape2[routes.length];
		for (int i = 0; i < routes.length; i++) {
			EdgeRoute current = routes[i];
			a = current.getBox();
			a.setUpVector(up.getX(), up.getY());
			Vector2D offset = new Vector2D(up);
			double dist = virtualCenter - a.getHeight() / 2;
			// A zero distance puts the box directly on the node centre.
			if (dist == 0) {
				a.setCenter(R.getX(), R.getY());
			} else {
				offset.scale(virtualCenter - a.getHeight() / 2);
				Point c = Vector2D.translate(R, offset);
				a.setCenter(c.getX(), c.getY());
			}
			virtualCenter = virtualCenter - a.getHeight() - getSpacing();

			sectors[i] = a;
		}
		return sectors;
	}

}
