/*
 * Placement step with separate trailing and leading entry points sharing one argument set.
 */
package layout.routing;

import app.layout.Graph;

public interface PlacementPass {

    void placeTrailing(Graph context, EdgeSection analysis, Lookup hits, GraphEditor disc);

    void placeLeading(Graph context, EdgeSection analysis, Lookup hits, GraphEditor disc);
}
