/*
 * Places a node's own route region directly above or below a central region and routes the edges
 * between them in orthogonal, octilinear or polyline style. routeBetweenNodes drives the flow. For
 * the source and then the target it asks the OrthogonalRouter for the node's region, centres it
 * horizontally and orders and assigns ports through routeEdgeBetween. It then measures the
 * vertical gap with computeBendSpacing plus spacingAbove or spacingBelow, shifts the node region
 * and merges it into the central region. routeByStyleAlt and routeByStyle then pick routeSegments,
 * routeSpread or routeStraight from the router's style code, and each of these hands bend lists to
 * drawBends, which appends bends to the edge's point list and records segments in a container
 * region.
 */
package A.A.A.C.I;

import app.layout.PointList;
import app.layout.Graph;
import app.layout.ports.ForkPortAssignment;
import app.graph2.Edge;
import app.graph2.SlotNode;
import app.graph2.Point;
import app.graph2.EdgeMap;
import app.graph2.Sorting;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.NodeGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

abstract class EdgeRouting implements RealizerFactory
{
 @Override
 public abstract Region createRealizer(Node2 node, OrthogonalRouter router);
 
 /**
  * Orders edges by the x of the point recorded for each edge in the given EdgeMap; the constructor
  * fills that map from the endpoint list, so building a comparator also writes positions into the
  * caller's map.
  */
 private static class PositionComparator implements Comparator<Object>
 {
  private EdgeMap nodeMap;
  
  public PositionComparator(List<Object> endPoints, EdgeMap nodeMap)
  {
   boolean initialized = SegmentLengths.isInitialized();
   Iterator iter = endPoints.iterator();
   while (iter.hasNext())
   {
    Region.Endpoint point = (Region.Endpoint) iter.next();
    nodeMap.set(point.getEdge(), point.toPoint());
    if(!initialized){
    	return;
    }
   }
   this.nodeMap = nodeMap;
  }
  
  /**
   * An edge with no recorded point compares equal to any other edge (result 0); otherwise the edge
   * with the smaller recorded x sorts first via Sorting.compareDoubles.
   */
  @Override
  public int compare(Object arg0, Object arg1)
  {
   Edge first = (Edge) arg0;
   Edge second = (Edge) arg1;
   if (this.nodeMap.get(first) != null && this.nodeMap.get(second) != null)
   {
    double order = ((Point) this.nodeMap.get(first)).getX();
    double order1 = ((Point) this.nodeMap.get(second)).getX();
    return Sorting.compareDoubles(order, order1);
   }
   return 0;
  }
 }
 
 /**
  * Horizontal differences this small (0.01) are treated as none, so such ends are joined by a
  * straight segment rather than by bends.
  */
 static final double TOLERANCE = 0.01;

/**
 * Prepares the ports of node's edges before routing: sorts the secondary edges by the x of the end
 * points of the region above and the primary edges by the start points of the region below,
 * applies the node's port style, then copies port offsets onto edges whose edge data is a
 * SeriesParallelLayout.EdgeSides. The sorting happens before style.apply so the style sees the
 * edges already in that order.
 */
public static final void routeEdgeBetween(Node2 node,
  Region above, Region below, OrthogonalRouter owner)
{
	  Graph graph = owner.getContext();
	  boolean initialized = SegmentLengths.isInitialized();
	  EdgeMap recursiveEdges = owner.getEdgeData();
	  EdgeMap nodeNumbering = owner.getNodeData();
	  NodeGroup recursiveEdgeGroup = new NodeGroup(graph);
	  
	  // Walks the head cursor and hands each edge whose edge data is an EdgeSides to
	  // recursiveEdgeGroup; those edges are handled only after style.apply, so the offsets they
	  // copy are read once the style has run.
	  EdgeIterator iter = node.headCursor();
	  int secondAdjacent;
	  while (true)
	  {
	   if (iter.hasMore())
	   {
	    Edge e = iter.currentEdge();
	    secondAdjacent = recursiveEdges.get(e) instanceof SeriesParallelLayout.EdgeSides ? 1 : 0;
	    if(!initialized){
	     break;
	    }
	    if (secondAdjacent != 0)
	    {
	     recursiveEdgeGroup.deleteEdge(e);
	    }
	    iter.advance();
	    if(initialized){
	     continue;
	    }
	   }
	   secondAdjacent = node.getSecondSize();
	   break;
	  }
	  
	  // The getSecondSize and getSize guards mean above or below is only used when that side has
	  // edges; routeBetweenNodes passes null for above on the source node and null for below on
	  // the target node.
	  if (secondAdjacent > 0)
             node.sortSecondary(comparatorFor(above.getEndPoints(),nodeNumbering));

	  if (node.getSize() > 0)
             node.sortPrimary(comparatorFor(below.getStartPoints(),nodeNumbering));


	 
	  OrthogonalEdgeRouter2 gridRouter = owner.getGridCalculator();
	  LayoutStep style;
	  // Mirrored and self-loop nodes get a new centred ForkPortAssignment with a 0.5 ratio instead of their
	  // own style.
	  if (gridRouter.isMirrored(node) || gridRouter.isSelfLoop(node))
	  {
	   ForkPortAssignment mirrorNodeStyle = new ForkPortAssignment(LabelSpacing.CENTER, 0.5);
	   if(!initialized){
		   style = owner.getStyleOf(node);
	   }else
	   style = mirrorNodeStyle;
	  }else{
	   style = owner.getStyleOf(node);
	  }
	  // Only an at-node ForkPortAssignment receives the neighbouring endpoint lists, primary nodes
	  // from the region above and secondary nodes from the region below, and only for the duration
	  // of apply.
	  boolean atNode = style instanceof ForkPortAssignment && owner.isAtNode( (ForkPortAssignment) style);
	  if (atNode)
	  {
	   ForkPortAssignment forkSpec = (ForkPortAssignment) style;
	   if (node.getSecondSize() > 0)
	    forkSpec.setPrimaryNodes(above.getEndPoints());
	   if (node.getSize() > 0)
	    forkSpec.setSecondaryNodes(below.getStartPoints());
	  }
	  style.apply(graph, node);
	  // The lists are reset to null after apply, so the style object does not keep referring to
	  // this region's endpoints.
	  if (atNode)
	  {
	   ForkPortAssignment forkSpec = (ForkPortAssignment) style;
	   if (node.getSecondSize() > 0)
	    forkSpec.setPrimaryNodes(null);
	   if (node.getSize() > 0)
	    forkSpec.setSecondaryNodes(null);
	  }
	  
	  EdgeIterator iterator = recursiveEdgeGroup.getEdges();
	  while (iterator.hasMore())
	  {
	   Edge edge = iterator.currentEdge();
	   recursiveEdgeGroup.removeEdge(edge);
	   Object edgeData = recursiveEdges.get(edge);
	   if (edgeData instanceof SeriesParallelLayout.EdgeSides)
	   {
	    SeriesParallelLayout.EdgeSides sides = (SeriesParallelLayout.EdgeSides) edgeData;
	    Edge source = sides.getEdge(true);
	    // The edge takes its source offset from the source-side edge and its target offset from
	    // the target-side edge, so its ports match the ends of that pair.
	    graph.setSourceOffset(edge, graph.getSourceOffset(source));
	    Edge target = sides.getEdge(false);
	    graph.setTargetOffset(edge, graph.getTargetOffset(target));
	   }
	   iterator.advance();
	   if(!initialized){
		   break;
	   }
	  } 
}

/**
 * Stacks the source node's region above region and the target node's region below it, then routes
 * the edges between them. On each side the order matters: routeEdgeBetween fixes port positions,
 * label placement and computeBendSpacing read them, and the vertical shift uses the resulting
 * clearance before the merge.
 */
public void routeBetweenNodes(Region region, Node2 source, Node2 target,
			OrthogonalRouter router)
		{
		  Graph graph = router.getContext();
		  double deltaX, deltaY;
		  boolean initialized = SegmentLengths.isInitialized();
		  boolean compact = router.isCompact();
		  Region sourceRegion, targetRegion;
		 
		  sourceRegion = router.computeRoutes(source);
		  sourceRegion.addVertex(source, graph);
		  // Centres the source region on the central region; for example, centres at x 200 and 150
		  // give deltaX 50.
		  deltaX = region.getBounds().centerX() - sourceRegion.getBounds().centerX();
		  sourceRegion.translate(deltaX, 0);
		  routeEdgeBetween(source, null, region, router);
		  if (compact)
		  {
		       EdgeLabelPlacer stp = new EdgeLabelPlacer(source, graph, router
		           .getNodeNumbering(), router.getEdgeData());
		       stp.placeLabels(sourceRegion, router, null, region.getStartPoints());
		  }

		  // lineDepth is the extra height the bends of the edges at region's start points need;
		  // spacingAbove adds segment minimums and margins on top of it.
		  double lineDepth = computeBendSpacing(region.getStartPoints(), graph, true, router,sourceRegion);  
		  double clearance = spacingAbove(region, lineDepth, router);
		  // Moves the source region so its bottom lies clearance above region's top: region min y
		  // 100, clearance 30 and source max y 50 give deltaY 20, so the source region ends at y
		  // 70.
		  deltaY = region.computeMinY() - clearance - sourceRegion.computeMaxY();
		  sourceRegion.translate(0, deltaY);
		  region.addVertex(source, graph);
		  region.mergeFrom(sourceRegion, false);

		  // Node below

		  targetRegion = router.computeRoutes( target );
		  targetRegion.addVertex( target, graph );
		  deltaX = region.getBounds().centerX() - targetRegion.getBounds().centerX();
		  targetRegion.translate(deltaX, 0);
		  routeEdgeBetween(target, region, null, router);
		  if (compact){
		       (new EdgeLabelPlacer(target, graph, router.getNodeNumbering(), router
		           .getEdgeData())).placeLabels(targetRegion, router, region
		           .getEndPoints(), null);
		  }
		  lineDepth = computeBendSpacing(region.getEndPoints(), graph, false, router
		      ,targetRegion);
		  clearance = spacingBelow(region, lineDepth, router);
		  // For example, region max y 300, clearance 25 and target min y 10 give deltaY 315, so
		  // the target region's top lands at y 325.
		  deltaY = region.computeMaxY() + clearance - targetRegion.computeMinY();
		  targetRegion.translate(0, deltaY);
		  region.addVertex(target, graph);
		  region.mergeFrom(targetRegion, false);

		  // route the region.
		  routeByStyleAlt(sourceRegion, region, region, router);
		  routeByStyle(targetRegion, region, region, router);
		  if (SlotNode.isDisabled())
				SegmentLengths.setInitialized(!initialized);
		}

/**
 * Returns the vertical clearance between the source region and region's top, derived from the
 * SegmentLengths of the edges at region's start points. The list must hold at least one endpoint,
 * since get(0) is read first.
 */
public double spacingAbove(Region region, double lineDepth, OrthogonalRouter router)
{
    List endPoints = region.getStartPoints();
    boolean initialized = SegmentLengths.isInitialized();
    Region.Endpoint first = (Region.Endpoint) endPoints.get(0);
    // a single edge that runs straight down needs only the plain segment lengths
    if (endPoints.size() <= 1 && router.getContext().getSourcePoint(first.getEdge()).getX() == first.getX())
    {
        SegmentLengths route = router.getRouteOf(first.getEdge());
        Region.Bounds bounds = region.getBounds();
        // Height the region already spans above its vertices is subtracted, and the result never
        // drops below 0.
        double overlap = bounds != null ? bounds.getMinY() - region.computeMinY() : 0.0;
        return Math.max(0.0, Math.max(router.getEdgeSpace(), Math.max(route.getMinInnerSegment(),
            Math.max(route.getMinFirstSegment(), route.getMinLastSegment()))) - overlap);
    }
    Graph graph = router.getContext();
    double maxFirst = 0.0;
    double maxLast = 0.0;
    double maxSlope = 0.0;
    double max;
    for (Region.Endpoint endPoint : (List<Region.Endpoint>) endPoints)
    {
        Edge edge = endPoint.getEdge();
        SegmentLengths route = router.getRouteOf(edge);
        maxFirst = Math.max(maxFirst, route.getMinFirstSegment());
        // xDistance is the edge's horizontal run; available is endPoint's y less half the target
        // node's height and the target offset's y, measured from region's top. Both reduce what
        // the inner and last segments still need.
        double xDistance = Math.abs(endPoint.getX() - graph.getSourcePoint(edge).getX());
        double nodeOffset = graph.getHeight(edge.target()) * 0.5 + graph.getTargetOffset(edge).getY();
        double available = endPoint.getY() - nodeOffset - region.computeMinY();
        // maxSlope keeps the inner segment's shortfall, floored at 0; for example, inner 30, run
        // 10 and available 5 leave 15.
        maxSlope = Math.max(maxSlope, Math.max(0.0, route.getMinInnerSegment() - xDistance - available));
        max = Math.max(maxLast, Math.max(0.0, route.getMinLastSegment() - available));
        if (!initialized)
            return max;
        maxLast = max;
        if (!initialized)
            break;
    }
    // The result is the largest of the edge space, maxSlope, and first segment plus lineDepth plus
    // last segment, with each segment floored at the node margin. For example, maxFirst 10,
    // maxLast 0, margin 15 and lineDepth 5 give 35, which beats an edge space of 20.
    max = Math.max(router.getEdgeSpace(), Math.max(maxSlope,
        Math.max(maxFirst, router.getNodeMargin()) + lineDepth + Math.max(maxLast, router.getNodeMargin())));
    return max;
}

/**
 * Counterpart of spacingAbove for the gap below region, built from region's end points: the first
 * and last segment roles are swapped, and available is measured from the source side down to
 * region's bottom. It also needs at least one endpoint.
 */
public double spacingBelow(Region region, double lineDepth, OrthogonalRouter router)
{
    List endPoints = region.getEndPoints();
    boolean initialized = SegmentLengths.isInitialized();
    Region.Endpoint first = (Region.Endpoint) endPoints.get(0);
    // a single edge that runs straight down needs only the plain segment lengths
    if (endPoints.size() <= 1 && router.getContext().getTargetPoint(first.getEdge()).getX() == first.getX())
    {
        SegmentLengths route = router.getRouteOf(first.getEdge());
        Region.Bounds bounds = region.getBounds();
        // overlap is how far region's computed extent reaches below its bounds; it is subtracted
        // from the plain minimum, and the result is floored at 0.
        double overlap = region.getBounds() != null ? region.computeMaxY() - bounds.getMaxY() : 0.0;
        return Math.max(0.0, Math.max(router.getEdgeSpace(), Math.max(route.getMinInnerSegment(),
            Math.max(route.getMinFirstSegment(), route.getMinLastSegment()))) - overlap);
    }
    double maxLast = 0.0;
    double maxFirst = 0.0;
    double maxSlope = 0.0;
    double max;
    for (Region.Endpoint endPoint : (List<Region.Endpoint>) endPoints)
    {
        Edge edge = endPoint.getEdge();
        Node2 source = edge.source();
        SegmentLengths route = router.getRouteOf(edge);
        maxLast = Math.max(maxLast, route.getMinLastSegment());
        double xDistance = Math.abs(router.getContext().getTargetPoint(edge).getX() - endPoint.getX());
        // nodeOffset uses half the source node's height minus the source offset's y.
        double nodeOffset = router.getContext().getHeight(source) * 0.5 - router.getContext().getSourceOffset(edge).getY();
        double available = region.computeMaxY() - (endPoint.getY() + nodeOffset);
        maxSlope = Math.max(maxSlope, Math.max(0.0, route.getMinInnerSegment() - xDistance - available));
        max = Math.max(maxFirst, Math.max(0.0, route.getMinFirstSegment() - available));
        if (!initialized)
            return max;
        maxFirst = max;
        if (!initialized)
            break;
    }
    max = Math.max(router.getEdgeSpace(), Math.max(maxSlope,
        Math.max(maxFirst, router.getNodeMargin()) + lineDepth + Math.max(maxLast, router.getNodeMargin())));
    return max;
}


/**
 * Orthogonal routing: walks the strategy's route points, builds the bend list between the start
 * and end of each path, hands it to drawBends and then adds the edge to line. At-node routes use
 * the strategy's own route computations; other edges get a two-bend dogleg at height distance.
 */
private static void routeSegments(Region line, Region routeCache,
			RoutingStrategy strategy, OrthogonalRouter router)
		{
		  Graph graph = router.getContext();
		  
		  boolean _swift = SegmentLengths.needsInitialization();
		  Iterator<Region.Endpoint> iterator;
		  OrthogonalEdgeRouter2 findSourceEdges = router.getGridCalculator();
		  
		 
		  for ( iterator = ((List<Region.Endpoint>) (List) strategy.getRoutePoints()).iterator(); iterator.hasNext(); )
		  {
		      Region.Endpoint endpoint = iterator.next();
		      Edge currentEdge = endpoint.getEdge();
		      // bends is the edge's padding point list, to which drawBends appends the bends.
		      PointList bends = graph.getPadding((Object) currentEdge);
              
		      Point startPoint = strategy.createPath(graph, endpoint);
		  	  Point endPoint = strategy.createReversePath(graph, endpoint);
		  	
              double start = startPoint.getX();
		      double end = endPoint.getX();
		      // distance is the y of the horizontal leg; the dogleg below places both of its
		      // points at it.
		      double distance = strategy.measureDistance(startPoint, endPoint, currentEdge);
		      
		      SegmentLengths route = router.getRouteOf(currentEdge);
		      
		      Node2 Node= strategy.findEdgeNode(currentEdge);
		     
              segments:
              {
               // An at-node edge that is neither a self-loop nor mirrored, and for which the
               // strategy reports hasSegment, uses computeRouteWithStyle; otherwise an at-node
               // edge whose horizontal gap exceeds TOLERANCE uses computeRoute.
               if (router.isAtNodeRoute(Node))
               { 
                if (!findSourceEdges.isSelfLoop(Node) && !findSourceEdges.isMirrored(Node)  && (strategy.hasSegment(start, end,route)))
            	  {
                      List poly = strategy.computeRouteWithStyle(start, end, distance,route);
                      drawBends(routeCache, startPoint, endPoint, bends, poly);
                      if(!_swift)
                          break segments;
                  }
                  
                  if (!(Math.abs(end - start) > TOLERANCE))
                      break segments;
                  List poly = strategy.computeRoute(start,end,distance);
                  drawBends(routeCache, startPoint, endPoint, bends, poly);
                  if(!_swift)
                      break segments;
               }
               // Dogleg: start x 10, end x 40 and distance 70 give the bends (10,70) and (40,70);
               // within TOLERANCE the list stays empty and drawBends draws one straight segment.
               List empty = new ArrayList();
               if (Math.abs(startPoint.getX() - endPoint.getX()) > TOLERANCE )
               {
                    empty.add(new Point(startPoint.getX(), distance));
                    empty.add(new Point(endPoint.getX(), distance));
               }
              
	           drawBends(routeCache, startPoint, endPoint, bends, empty);
              }
              
		      line.addEdge(currentEdge);
              if(_swift)
              break;
		 }
		  
}

/**
 * Octilinear routing: like routeSegments, but corners are cut by the router's corner radius rad,
 * so horizontal legs meet the vertical ends through diagonals of equal horizontal and vertical
 * extent.
 */
private static void routeSpread(Region fromHost,
		Region throughHost, RoutingStrategy polyline,
          OrthogonalRouter data)
  {
      Graph graph = data.getContext();
      Iterator<Region.Endpoint> i = (Iterator<Region.Endpoint>) (Iterator) polyline.getRoutePoints().iterator();
      double rad = data.getCornerRadius();
      boolean _swift  = SegmentLengths.isInitialized();
      OrthogonalEdgeRouter2 findSourceEdges = data.getGridCalculator();
      
      while (i.hasNext())
      {
          Region.Endpoint endpoint = i.next();
          Edge ed = endpoint.getEdge();
          PointList padding = graph.getPadding((Object) ed);
         
          Point startPoint = polyline.createPath(graph, endpoint);
          Point edgeEnd = polyline.createReversePath(graph, endpoint);

         double startX = startPoint.getX();
          double startY = startPoint.getY();
          double edgeStartX = edgeEnd.getX();
          double startEndY = edgeEnd.getY();
          double middleY = polyline.measureDistance(startPoint, edgeEnd,ed);
          double xDiff = Math.abs(startX - edgeStartX);
          
          spread:
          {
           // Ends closer than TOLERANCE are joined by one straight segment in throughHost, with no
           // bends.
           if (xDiff < TOLERANCE )
           {
               throughHost.setEdgeSides(startX, startY, edgeStartX, startEndY);
               if(_swift)
                   break spread;              
           }
           // At-node edges choose between computeRouteWithStyle and computeRoute under the same
           // conditions as in routeSegments.
           Node2 Node= polyline.findEdgeNode(ed);
           if(data.isAtNodeRoute(Node))
           {
		       SegmentLengths route = data.getRouteOf(ed);
               atNode:
               {
                if (!findSourceEdges.isSelfLoop(Node) && !findSourceEdges.isMirrored(Node)  && (polyline.hasSegment(startX, edgeStartX,route)))
        	    {
                   List poly = polyline.computeRouteWithStyle(startX, edgeStartX, middleY,route);
                   drawBends(throughHost, startPoint, edgeEnd, padding, poly);
                   if(_swift)
                       break atNode;
                }
                if (Math.abs(edgeStartX - startX) > TOLERANCE)
                {
                   List poly = polyline.computeRoute(startX, edgeStartX, middleY);
                   drawBends(throughHost, startPoint, edgeEnd, padding, poly);
                }
               }
               if(_swift)
                   break spread;
           }

           // short horizontal distance: a single diagonal between the two bends
           if (xDiff < rad * 2.0 + 1.0)
           {
               // actual caps the corner cut at half the run. For example, rad 5 and xDiff 6 give 6
               // < 11, actual 3, and bends (startX, middleY-3) and (endX, middleY+3), so one
               // diagonal with 6 across and 6 down.
               double actual = Math.min(rad, xDiff * 0.5);
               double upY = middleY - actual;
               double downY = middleY + actual;
               ArrayList poly = new ArrayList();
               poly.add(new Point(startX, upY));
               poly.add(new Point(edgeStartX, downY));
               drawBends(throughHost, startPoint, edgeEnd, padding, poly);
               if(_swift)
                   break spread;
           }
           // Longer runs get four bends: rad above middleY, diagonally onto middleY, across, then
           // diagonally to rad below. For example, rad 5, x 0 to 40 and middleY 100 give (0,95),
           // (5,100), (35,100) and (40,105).
           ArrayList poly = new ArrayList();

           poly.add(new Point(startX, middleY - rad));
          
           corners:
           {
            // The sign of the rad shift follows the direction of travel, so both diagonals lean
            // toward the other end.
            if(startX < edgeStartX){
                poly.add(new Point(startX + rad, middleY));
                poly.add(new Point(edgeStartX - rad, middleY));
                if(_swift)
                    break corners;
            }
            poly.add(new Point(startX - rad, middleY));
            poly.add(new Point(edgeStartX + rad, middleY));      	  
           }
          
           poly.add(new Point(edgeStartX, middleY + rad));
           drawBends(throughHost, startPoint, edgeEnd, padding, poly);
          }
          
          fromHost.addEdge(ed);
          if(!_swift)
              break;          
      }
  }


/**
 * Polyline routing: the strategy's computeRouteFrom gives the bends between the start and end x,
 * these are drawn into board, and the edge is added to p.
 */
private static void routeStraight(Region p, Region board,
		RoutingStrategy doBend, OrthogonalRouter router)
	{
	  Graph graph = router.getContext();
	  boolean initialized = SegmentLengths.needsInitialization();
	  Iterator entryPoints;
	 for ( entryPoints = doBend.getRoutePoints().iterator(); entryPoints.hasNext(); )
	  {
	      Region.Endpoint entryPoint = (Region.Endpoint) entryPoints.next();
	      Edge edge = entryPoint.getEdge();
	      Point startPoint = doBend.createPath( graph, entryPoint );
	      Point edgeStartPoint = doBend.createReversePath( graph, entryPoint );
	      List bendPoints = doBend.computeRouteFrom( edge
	              , startPoint.getX(), edgeStartPoint.getX() );
	      PointList bends = graph.getPadding( (Object) edge );
	      
	      drawBends( board, startPoint, edgeStartPoint
	              , bends, bendPoints );
	      p.addEdge( edge);
	      if(initialized)
	          break;
	  }
	}



/**
 * Appends the points in order to bends and records the consecutive segments, from start through
 * the points to end, in container via setEdgeSides; an empty list gives the single segment from
 * start to end.
 */
private static void drawBends(Region container, Point start,
		Point end, PointList bends, List<Object> points)
	{
	  Point from = start, to;
	  Iterator iterator = null;
	  boolean initialized = SegmentLengths.needsInitialization();
	  for (iterator = points.iterator(); iterator.hasNext();)
	  {
	      to = (Point) iterator.next();
	      bends.addPoint(to.getX(), to.getY());
	      container.setEdgeSides(from.getX(), from.getY(), to.getX(), to.getY());
	      from = to;
	      if(initialized){
	    	  return;
	      }
	      if(initialized)
	    	  break;
	  }
	  container.setEdgeSides(from.getX(), from.getY(), end.getX(), end.getY());
	}


/**
 * Largest minimum first-segment length among the endpoints' edges; an empty list gives 0.
 */
static final double maxHeightBelow(List<Object> alts, OrthogonalRouter routes)
  {
  	boolean initialized = SegmentLengths.isInitialized();
      double height = 0;
      Iterator iterator;
      for (iterator = alts.iterator(); iterator.hasNext();)
      {
          Region.Endpoint endpoint = (Region.Endpoint) iterator.next();
          height = Math.max(height, routes.getRouteOf(endpoint.getEdge()).getMinFirstSegment());
      		  if(!initialized){
      		  return height;
      }
      }
      
      return height;
  }

/**
 * Largest minimum last-segment length among the endpoints' edges; an empty list gives 0.
 */
static final double maxHeightAbove(List<Object> alts, OrthogonalRouter routes)
  {
	boolean initialized = SegmentLengths.needsInitialization();
      double shallow = 0;
      Iterator iterator;
      for (iterator = alts.iterator(); iterator.hasNext();){
          Region.Endpoint endpoint = (Region.Endpoint) iterator.next();
          shallow = Math.max(shallow, routes.getRouteOf(endpoint.getEdge()).getMinLastSegment());
      if(initialized){
    	  break;
      }
      }
      return shallow;
  }


/**
 * Vertical offset for polyline routes. delta is the horizontal gap between the edge's source point
 * and the endpoint when top, or between the endpoint and the edge's target point otherwise. The
 * offset is the largest space value or layerHeight times delta; an empty group gives 0.
 */
static final double computeOffset(List<Object> group, boolean top, OrthogonalRouter router){
	Graph graph = router.getContext();
	boolean initialized = SegmentLengths.isInitialized();
	    double offset = 0;
	    Iterator iterator;
	    for (iterator = group.iterator(); iterator.hasNext();){
	        Region.Endpoint endPoint = (Region.Endpoint) iterator.next();
	        Edge edge = endPoint.getEdge();
	        double delta = Math.abs((top ? graph.getSourcePoint(edge).getX() : endPoint.getX())
	     	           - (top ? endPoint.getX() : graph.getTargetPoint(edge).getX()));
	        double edgeSpace = router.getEdgeSpace();
	        // space is the vertical leg that lets a segment of length edgeSpace span delta:
	        // edgeSpace 10 and delta 6 give sqrt(100 - 36) = 8, and a delta at or beyond edgeSpace
	        // gives 0.
	        double space = delta < edgeSpace ? Math.sqrt(Math.pow(edgeSpace, 2) - Math.pow(delta, 2)) : 0.0;
	 
	        offset = Math.max(offset, Math.max(space, router.getLayerHeight() * delta));
	        
	        if(!initialized){
	        	break;
	        }
	    }
	    
	    return offset;
	}

  /**
   * Extra vertical depth needed for the bends of the edges at endPoints, where topDown means their
   * sources lie above. Polyline style defers to computeOffset; otherwise the node on the first
   * edge's far side decides at-node and distributed behaviour, and the edges raise sp according to
   * the style. Requires a non-empty list.
   */
  public static final double computeBendSpacing(List<Object> endPoints, Graph graph, boolean topDown,OrthogonalRouter router, Region parentRegion)
      {
      boolean initialized = SegmentLengths.needsInitialization();
      byte styleHint = router.getStyleCode();
 
      if (styleHint == (byte) RouteStyle.POLYLINE.getValue())
      {
         
          return computeOffset(endPoints, topDown, router);
      }
      Edge firstEdge =((Region.Endpoint) endPoints.get(0)).getEdge();
      // edgeNode is the first edge's source when topDown and its target otherwise; its settings
      // stand for the whole list.
      Node2 edgeNode = topDown ? firstEdge.source() : firstEdge.target();
      double padding = router.getCornerRadius();
      // routerBias is the corner radius for octilinear style and 0 otherwise.
      double routerBias = (styleHint == (byte) RouteStyle.OCTILINEAR.getValue()) ? padding : 0;
      	
      boolean atNodeStyle = router.isAtNodeRoute(edgeNode);
      boolean atDistributed = router.isDistributed(edgeNode);
      double rightSlots = 0, leftSlots = 0, sp=0;
      Region.Bounds nodeRect = parentRegion.getBounds();
     
      Iterator iterator = endPoints.iterator();
      boolean countSlots;
      
      while (true)
      {
       if (iterator.hasNext())
       {
          Region.Endpoint endPoint = (Region.Endpoint) iterator.next();
          Edge edge = endPoint.getEdge();
          countSlots = topDown;
          
          if(initialized)
           break;
          
          double sourceX = topDown ? graph.getSourcePoint(edge).getX() : endPoint.getX();
          double targetX = topDown ? endPoint.getX() : graph.getTargetPoint(edge).getX();
          
          SegmentLengths routeSize = router.getRouteOf(edge);
          double LeftEdgeX = nodeRect.getMinX();
          double rightEdgeX = nodeRect.getMaxX();

          
          // An edge is indenting when its ends differ horizontally by more than TOLERANCE and its
          // checked end (target when topDown, source otherwise) either lies strictly within
          // parentRegion's x range or lies closer to a region side, chosen by the edge's
          // direction, than the first (topDown) or last segment minimum plus routerBias.
          boolean indenting = Math.abs(sourceX - targetX) > TOLERANCE
              && (        topDown
                  && (      LeftEdgeX < targetX
                          && rightEdgeX > targetX
                      ||
                        Math.abs(targetX - (targetX > sourceX ? rightEdgeX : LeftEdgeX)) < routeSize
                            .getMinFirstSegment() + routerBias)
                  || !topDown
                  && (      LeftEdgeX < sourceX
                          && rightEdgeX > sourceX
                      ||
                        Math.abs(sourceX - (targetX > sourceX ? LeftEdgeX : rightEdgeX)) < routeSize
                            .getMinLastSegment() + routerBias));
          boolean leftSideOfBus = atDistributed && !atNodeStyle;

          // For distributed, non-at-node routing, edges are counted by direction: sourceX <
          // targetX into leftSlots, sourceX > targetX into rightSlots, equal x into neither.
          if (leftSideOfBus)
          {    
              if (sourceX < targetX)
                  leftSlots++;
              else if (sourceX > targetX)
              rightSlots++;
          }

          // Orthogonal style: only indenting at-node edges need room, namely the node margin.
          if (styleHint == (byte) RouteStyle.ORTHOGONAL.getValue())
          {
              if (atNodeStyle && indenting)
              {
                  sp = Math.max(sp, router.getNodeMargin());
              }
          }
          else if (styleHint == (byte) RouteStyle.OCTILINEAR.getValue())
          {                   
              // Octilinear style: at-node edges need three corner radii when indenting and one
              // otherwise; other edges need two radii when their run exceeds 2 * bias + 1, else
              // the run itself but at least one radius.
              if (atNodeStyle)
              {
                  if (indenting){
                      sp = Math.max(sp, routerBias * 3.0);
                  }else{
                      sp = Math.max(sp, routerBias);
                  }
              }
              else if (Math.abs(targetX - sourceX) > routerBias * 2 + 1.0 )
              {
                  sp= Math.max(sp, routerBias * 2);       
              }
              else
                  sp= Math.max(sp,Math.max(Math.abs(targetX - sourceX) , routerBias));       

          }
          continue;
       }
       countSlots = atDistributed;
       break;
      }
      
      // Slot space is added only when countSlots is set and edgeNode is not at-node.
      if (!countSlots || atNodeStyle)
      { 
          return sp;
      }  
      // Port spacing is charged for all but one edge on the busier side: three edges with sourceX
      // < targetX, one the other way and spacing 10 add max(20, 0) = 20 to sp.
      double original = router.getPortSpacing();
      double output = sp + Math.max(0, Math.max((rightSlots - 1.0) * original
              , (leftSlots - 1.0) * original));
      return output;
  }


  /**
   * Returns a Comparator that orders edges by the x-coordinate of their
   * endpoint positions.
   * 
   * @param portPosition
   *          The endpoints whose positions are recorded.
   * @param parents
   *          The map that stores the position of each edge.
   * @return A Comparator for sorting edges by their endpoint's x-coordinate.
   */
  public static final Comparator<Object> comparatorFor(List<Object> portPosition, EdgeMap parents)
  {
      return new PositionComparator(portPosition, parents);
  }

/**
 * Routes the edges at path's end points with a RouteBuilder relative to source, using
 * routeStraight for polyline, routeSpread for octilinear and routeSegments for any other style
 * code.
 */
public static final void routeByStyle(Region source, Region path,
          Region container, OrthogonalRouter topology)
{
    boolean initialized = SegmentLengths.isInitialized();
    RoutingStrategy builder = new RouteBuilder(path.getEndPoints(), source,
        topology);
    switch ( RouteStyle.fromValue( topology.getStyleCode() ) )
    {
        case OCTILINEAR:
            break;
        case POLYLINE:
            routeStraight( path, container, builder, topology );
            return;
        default:
            routeSegments( path, container, builder, topology );
            if ( !initialized )
                break;
            return;
    }
    routeSpread( path, container, builder, topology );
    if ( initialized )
        return;
    routeStraight( path, container, builder, topology );
}

/**
 * Same dispatch as routeByStyle, but over path's start points with an EdgeRouteSpacing strategy;
 * routeBetweenNodes uses it for the source side.
 */
public static final void routeByStyleAlt(Region source, Region path,
      Region container, OrthogonalRouter topology)
{
boolean needsInitialization = SegmentLengths.needsInitialization();
RoutingStrategy builder = new EdgeRouteSpacing(path.getStartPoints(), source,
    topology);
switch ( RouteStyle.fromValue( topology.getStyleCode() ) )
{
    case OCTILINEAR:
        break;
    case POLYLINE:
        routeStraight( path, container, builder, topology );
        return;
    default:
        routeSegments( path, container, builder, topology );
        if ( needsInitialization )
            break;
        return;
}
routeSpread( path, container, builder, topology );
if ( !needsInitialization )
    return;
routeStraight( path, container, builder, topology );

}


}
