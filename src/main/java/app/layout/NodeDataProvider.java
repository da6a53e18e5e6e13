/*
 * Deprecated interface that answers per-node queries for bounds, padding, labels and ports, plus
 * one graph-wide Rectangle2.
 */
package app.layout;

import app.graph2.Rectangle2;
import app.util.Marker;

@Deprecated
@Marker
public interface NodeDataProvider {

   NodeBounds getBounds (Object node);

   PointList getPadding (Object node);

   EdgeRoute [] getLabels (Object node);

   SpanProvider [] getPorts (Object node);

   Rectangle2 getGraph ();
}
