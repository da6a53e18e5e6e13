/*
 * Declares what a routing strategy provides: measuring the distance between two points for an
 * edge, and finding the node of an edge. It also covers building forward and reverse paths from a
 * Region endpoint, and computing lists of route points from a position and a length, optionally
 * shaped by SegmentLengths.
 */
package A.A.A.C.I;

import app.layout.Graph;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Point;

import java.util.List;

interface RoutingStrategy {
   double measureDistance(Point from, Point to, Edge edge);

   List<Object> getRoutePoints();

   Node2 findEdgeNode(Edge edge);

   Point createPath(Graph graph, Region.Endpoint endpoint);

   Point createReversePath(Graph graph, Region.Endpoint endpoint);

   List<Object> computeRoute(double x, double y, double length);

   List<Object> computeRouteWithStyle(double x, double y, double length, SegmentLengths lengths);

   boolean hasSegment(double x, double y, SegmentLengths lengths);

   List<Object> computeRouteFrom(Edge edge, double x, double y);
}
