/*
 * Declares one integer scoring call over a graph, layer map and component.
 */
package layout.routing;

import app.graph2.ElementSet;
import app.graph2.NodeMap;
import app.layout.Graph;

interface Layerer {

    int score(Graph graph, NodeMap layerMap, ElementSet component);
}
