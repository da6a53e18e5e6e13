package app.layout;

import app.graph2.GraphBounds;
import app.util.Marker;

/**
 * Every lookup takes the node as a plain Object.
 */
@Deprecated
@Marker
public interface NodeDataProvider {

   NodeBounds getBounds (Object node);

   PlacementBounds getPadding (Object node);

   EdgeRoute [] getLabels (Object node);

   SpanProvider [] getPorts (Object node);

   GraphBounds getGraph ();
}
