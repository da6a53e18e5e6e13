/*
 * Gives routing code node state and edge layout data; GroupMerger reads node state through
 * stateOf.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.Node2;

public interface Lookup {
    NodeInfo2 stateOf(Node2 node);
    EdgeLayout lookupAttr(Edge edge);
}
