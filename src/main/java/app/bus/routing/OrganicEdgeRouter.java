package app.bus.routing;

import app.graph2.CachedState;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Accessors;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.ListNode;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Bounds;
import app.graph2.Rectangle2;
import app.graph2.Reader;
import app.graph2.SafeRandom;
import app.graph2.Sorting;
import app.graph2.Vector2D;
import app.graph2.EdgeIterator;
import app.layout.EdgeStyle;
import app.layout.EdgeStyler;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.LayoutAlgorithm;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.layout.PointList;
import app.layout.RoutingStep;

import java.util.ArrayList;
import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Routes edges organically around the nodes. The nodes keep their positions,
 * only the bends of the edges are computed.
 */
public class OrganicEdgeRouter implements LayoutAlgorithm {
   private final static Key<Boolean> nodeSizeCheckedKey = new Key<>(
      Boolean.class,
      OrganicEdgeRouter.class, "OrganicEdgeRouter", "OrganicEdgeRouterNodeSizeCheckedDpKey" );

   private Layouter delegate;

   /**
    * Creates a router with a minimum distance of 10.
    */
   public OrganicEdgeRouter() {
      this( 10 );
   }

   /**
    * Creates the router with specified spacing.
    * @param spacing the minimum distance between routed edges
    */
   OrganicEdgeRouter( double spacing ) {
      setMinDistance( spacing );
   }

   /**
    * Composition constructor, so the delegate may be <code>null</code>.
    * @param delegate the delegate
    */
   public OrganicEdgeRouter( @Nullable Layouter delegate ) {
      this( 10 );
      this.delegate = delegate;
   }

   /*
     Global state.
   */
   private final static double MARGIN_FACTOR = 1.2;

   /** The graph being processed. */
   private Graph graph;

   /** The bounds of the grid and circles. */
   private Rectangle2 bounds;

   /** Sum of the squared step sizes of the points of the current route. */
   private double forceSum;

   /** Our pseudo grid, containing computed circles. */
   private ArrayList[][] cells;
   /** The points of the route being computed. */
   private Guard activePoints;
   /** Internal pointPool of unused points. */
   private Guard pointPool;
   /** Squared attraction range. */
   private double squaredAttractRange;

   /** Squared distance minimum to repulse points. */
   private double squaredRepulseRange;

   /** Grid cell width. */
   private double cellWidth;

   /** Grid cell height. */
   private double cellHeight;

   /** Number of grid columns. */
   private int columns;

   /** Number of grid rows. */
   private int rows;

   private int stamp;

   private SafeRandom random;

   private double temperature;

   private double maxDisplacement;

   private double minDisplacement;

   private double margin;
   /** Index of the source node of the current edge. */
   private int startIndex;
   /** Index of the target node of the current edge. */
   private int endIndex;

   private CachedState checker;

   /**
    * Data provider key that marks the edges to be routed.
    */
   @Nonnull
   public static final Key<Boolean> affectedEdgesKey =
      new Key<>( Boolean.class, OrganicEdgeRouter.class,
                            "OrganicEdgeRouter", "AffectedEdgesDpKey" );

   /** The user-modifiable minimum distance between edges. */
   private double minDistance;
   /** The incremental mode setting. */
   private boolean incremental;
   /** The preserve bend mode setting. */
   private boolean preserveBends;
   /** The sequential processing mode setting. */
   private boolean sequential;

   private boolean enabled = true;

   /**
    * Returns whether nodes at the same position are merged and overlapping node
    * circles are shrunk. Default value is true.
    *
    * @return the setting
    */
   public boolean getEnabled() {
      return enabled;
   }

   /**
    * Changes the enabled setting. Default value is true.
    *
    * @param enabled the new setting
    */
   public void setEnabled( boolean enabled ) {
      this.enabled = enabled;
   }

   private ArrayList circles;

   /**
    * Routes all edges of the graph, or only the affected edges if the graph
    * provides them.
    *
    * @param graph the graph
    */
   @Override
   public void layout( @Nonnull final Graph graph ) {

      // Check if nodes sizes are already set.
      boolean nodeSizesSet = true;
      // app.graph2.Node2 sizes are checked once; the marker key is added only here and removed below, so a
      // nested call does not check again.
      if( graph.getDataProvider( nodeSizeCheckedKey ) == null ) {
         nodeSizesSet = false;
         prepareGraph( graph );
         graph.addDataProvider( nodeSizeCheckedKey, Accessors.constant( Boolean.TRUE ) );
      }

      // first run the delegate layout
      if( delegate != null ) {
         delegate.layout( graph );
      }

      // the edges to route, or null for all edges
      final Reader beforeRouting = graph.getDataProvider( affectedEdgesKey );
      boolean needRouting = true;
      if( graph.edgeCount() == 0 ) {
         // no edges: no routing needed
         needRouting = false;

      }
      else if( beforeRouting != null ) {
         // check AffectedEdgesKey to see if we have to do something.
         // We will not even touch the graph if we don't have to.
         needRouting = false;
         // Routing is skipped entirely when no edge is flagged, leaving the graph untouched.
         for( final EdgeIterator edgeIt = graph.edges(); edgeIt.ok(); edgeIt.next() ) {
            if( beforeRouting.getBool( edgeIt.edge() ) ) {
               needRouting = true;
               break;
            }
         }
      }

      if( needRouting ) {
         checker = CachedState.of( graph );
         final RoutingSession session = new RoutingSession();
         if( this.incremental ) {
            // expect affectedEdgesKey to be set
            session.setNodeKey( affectedEdgesKey );
            session.setNodeMapperEnabled( true );
            session.startRouting( graph );
         }

         final NodeGroup roles = new NodeGroup( graph );
         final EdgeMap edgeBackMap = graph.createEdgeMap();
         NodeList2 mergedNodes = null;

         if( this.enabled ) {
            // Nodes sharing a center are merged before the grid is built, so their circles and
            // edges are routed as one.
            mergedNodes = groupParallelEdges( graph, edgeBackMap, roles );
         }

         circles = new ArrayList( graph.nodeCount() );

         buildGrid( graph );

         for( final EdgeIterator edgeIt = graph.edges(); edgeIt.ok(); edgeIt.next() ) {

            final Edge e = edgeIt.edge();
            // route only the affected edges
            if( ( beforeRouting == null || beforeRouting.getBool( e ) ) ) {
               // Must reset bends for edge.

               if( !this.preserveBends ) {
                  GraphUtils.resetPath( graph, e, true );
               }
               routeEdge( e );
               // reset bends if the routed edge contains a sharp angle
               if( hasSharpBend( graph.getRoute( e ) ) ) {
                  GraphUtils.resetPath( graph, e, true );
               }
            }
         }

         // Drops the references to the graph and the working lists after routing.
         clearWorkingState();

         if( this.enabled ) {
            // copy the routes back to the original edges and remove the merged nodes
            updateBends( mergedNodes, graph, edgeBackMap, roles );
         }

         graph.disposeEdgeMap( edgeBackMap );

         // Round the bends of the routed edges.
         final EdgeStyler edgeStyler = new EdgeStyler( (Layouter)null );
         edgeStyler.setLayoutStyle( EdgeStyle.ROUNDED );

         if( beforeRouting != null ) {
            // Restrict the styler to the affected edges.
            graph.addDataProvider( EdgeStyler.KEEP_SELF_LOOP_LAYOUT, Accessors.negate( beforeRouting ) );
         }
         edgeStyler.layout( graph );
         if( beforeRouting != null ) {
            // Only use this key during edge styling.
            graph.removeDataProvider( EdgeStyler.KEEP_SELF_LOOP_LAYOUT );
         }

         if( this.incremental ) {
            session.finishRouting( graph );
         }

      }

      if( !nodeSizesSet ) {
         graph.removeDataProvider( nodeSizeCheckedKey );
      }

   }


   private static class RoutingSession extends RoutingStep {
      void startRouting( final Graph graph ) {
         super.prepareMappings( graph );
      }

      void finishRouting( final Graph graph ) {
         super.restoreBendRoutes( graph );
      }
   }

   /**
    * Checks whether the path turns sharply at some bend, i.e. whether the angle between
    * two consecutive segments lies between 90 and 270 degrees.
    *
    * @param path the path to check
    * @return true - contains sharp angles, false - not
    */
   private boolean hasSharpBend( final PointPath path ) {
      boolean hasSharpBend = false;
      Point[] points = path.toArray();

      if( points.length > 2 ) {
         for( int i = 0; i < points.length - 2; i++ ) {
            Point p1 = points[i];
            Point p2 = points[i + 1];
            Point p3 = points[i + 2];
            Vector2D seg1 = new Vector2D( p1, p2 );
            Vector2D seg2 = new Vector2D( p2, p3 );
            final double rad = Vector2D.angleBetween( seg1, seg2 );
            // angleBetween may return 0..2π, so the test covers turns on both sides.
            double deg = rad * 180 / Math.PI;
            boolean acute = ( 90 < deg ) && ( deg < 270 );
            if( acute ) {
               hasSharpBend = true;
               break;
            }
         }
      }
      return hasSharpBend;
   }

   /*############################################################################################
     Preparation and post-processing.
   ##############################################################################################*/

   /**
    * Checks the node sizes of the graph.
    *
    * @param graph the graph to process
    */
   private void prepareGraph( final Graph graph ) {
      // the circles around the nodes are built from their sizes
      for( NodeIterator it = graph.nodeCursor(); it.ok(); it.next() ) {
         if( !( graph.getWidth( it.node() ) >= 0 ) || !( graph.getHeight( it.node() ) >= 0 ) ) {
            throw new IllegalArgumentException( "node without a valid size: " + it.node() );
         }
      }
   }

   /**
    * Moves the routes of the edges at the merged nodes to the original edges and
    * removes the merged nodes.
    */
   private void updateBends(
      final NodeList2 mergedNodes, final Graph graph,
      final EdgeMap edgeBackMap, final NodeGroup roles ) {

      if( mergedNodes == null ) {
         return;
      }
      // Restore the hidden nodes and edges
      roles.unhideAll();
      for( final NodeIterator nodeIt = mergedNodes.nodes(); nodeIt.ok(); nodeIt.next() ) {
         final app.graph2.Node2 mergedNode = nodeIt.node();
         for( final EdgeIterator edgeIt = mergedNode.edges(); edgeIt.ok(); edgeIt.next() ) {
            final Edge mergedEdge = edgeIt.edge();
            final PointPath route = graph.getRoute( mergedEdge );
            // Each merged edge maps back to the edge it replaced; the route is copied there before
            // the merged node and its edges are removed.
            final Edge realEdge = (Edge)edgeBackMap.get( mergedEdge );
            graph.setRoute( realEdge, route );
         }
         graph.removeNode( mergedNode );
      }
   }

   /**
    * Replaces the nodes of the list by a single node that takes over their edges.
    * The replaced nodes and edges are hidden.
    */
   private app.graph2.Node2 createMergedNode( final NodeList2 nodeList, final Graph graph,
                                      final EdgeMap dpMap, final NodeGroup roles ) {
      if( nodeList.size() < 2 ) {
         return null;
      }
      app.graph2.Node2 merged = graph.createNode();

      double width = 0;
      double height = 0;
      for( NodeIterator nodeIt = nodeList.nodes(); nodeIt.ok(); nodeIt.next() ) {
         app.graph2.Node2 currentNode = nodeIt.node();
         width = Math.max( width, graph.getWidth( currentNode ) );
         height = Math.max( height, graph.getHeight( currentNode ) );
      }
      graph.setSize( merged, width, height );

      // All nodes in the list share one center, so the first node's center serves for the merged
      // node.
      graph.setCenter( merged, graph.getCenter( nodeList.firstNode() ) );

      for( NodeIterator nodeIt = nodeList.nodes(); nodeIt.ok(); nodeIt.next() ) {
         app.graph2.Node2 currentNode = nodeIt.node();

         for( EdgeIterator edgeIt = currentNode.edges(); edgeIt.ok(); edgeIt.next() ) {
            final Edge currentEdge = edgeIt.edge();
            final PointPath lastRoute = graph.getRoute( currentEdge );

            final app.graph2.Node2 s = currentEdge.source();
            Edge e;
            if( s == currentNode ) {
               e = graph.createEdge( merged, currentEdge.target() );
            }
            else {
               e = graph.createEdge( currentEdge.source(), merged );
            }
            graph.setRoute( e, lastRoute );
            // The back map lets updateBends copy routes onto the hidden original edges.
            dpMap.set( e, currentEdge );
            roles.hide( currentEdge );
         }
         roles.hide( currentNode );
      }

      return merged;
   }

   /**
    * Merges nodes with the same center into single nodes. Returns the list of
    * constructed nodes.
    *
    * @param graph    the graph to process
    * @param dpMap    reverse map for newly created merged edges
    * @param roles    hides the replaced nodes and edges
    * @return the merged nodes
    */
   private NodeList2 groupParallelEdges(
      final Graph graph,
      final EdgeMap dpMap,
      final NodeGroup roles ) {

      // sort the nodes by their centers to find nodes at the same position
      NodeList2 mergedNodes = new NodeList2();

      if( graph.nodeCount() < 2 ) {
         return mergedNodes;
      }

      final app.graph2.Node2[] nodes = graph.getNodeArray();
      // The sort by x then y makes nodes with equal centers adjacent, so one linear pass groups
      // them.
      Sorting.sortArrayWith( nodes, new PointOrderComparator( graph ) );
      Point current = graph.getCenter( nodes[0] );
      NodeList2 nodeList = new NodeList2( nodes[0] );
      for( int i = 1; i < nodes.length; i++ ) {
         final app.graph2.Node2 n = nodes[i];
         Point currentPoint = graph.getCenter( n );
         if( current.equals( currentPoint ) ) {
            nodeList.add( n );
         }
         else {
            if( nodeList.size() > 1 ) {
               mergedNodes.add( createMergedNode( nodeList, graph, dpMap, roles ) );
            }
            current = currentPoint;
            nodeList.clear();
            nodeList.add( n );
         }
      }
      if( nodeList.size() > 1 ) {
         mergedNodes.add( createMergedNode( nodeList, graph, dpMap, roles ) );
      }
      return mergedNodes;
   }

   /*############################################################################################
      Routing algorithm.
   ##############################################################################################*/

   /*------------------------------------------------------------------------------------------
     Initialization of the global state.
   ----------------------------------------------------------------------------------------*/

   private void buildGrid( final Graph graph ) {
      this.graph = graph;
      activePoints = new Guard();
      pointPool = new Guard();

      bounds = new Rectangle2();
      final Bounds bounds = graph.getBoundingBox();
      this.bounds.setRect( bounds.xPos, bounds.yPos, bounds.width, bounds.height );
      // Fixed seed, so the same graph always gets the same route.
      random = new SafeRandom( 42L );

      // initialize grid
      int nodeCount = 1 + graph.nodeCount();

      // Columns follow the aspect ratio so the cells come out roughly square; with 15 nodes (16
      // counted) on a 400x200 box, columns = ceil(4*2) = 8 and rows = ceil(16/8) = 2, giving
      // 50x100 cells. A zero-height box makes the division infinite or NaN.
      columns = Math.max( 1, (int) Math.ceil( Math.sqrt( nodeCount )
                                                          * this.bounds.width / this.bounds.height ) );
      rows = Math.max( 1, (int) Math.ceil( nodeCount / (double)columns ) );

      cellWidth = this.bounds.width / columns;
      cellHeight = this.bounds.height / rows;

      cells = new ArrayList[rows][columns];
      // Initial capacity only: five plus about a quarter of the nodes per cell.
      int cellSize = 5 + graph.nodeCount() / ( 4 * rows * columns );
      for( int y = rows - 1; y >= 0; y-- ) {
         final ArrayList[] row = cells[y];
         for( int x = columns - 1; x >= 0; x-- ) {
            row[x] = new ArrayList( cellSize );
         }
      }

      for( final NodeIterator nodeIt = graph.nodes(); nodeIt.ok(); nodeIt.next() ) {
         final app.graph2.Node2 n = nodeIt.node();
         final NodeBounds nb = graph.getNodeBounds( n );
         // app.graph2.Node2 indices are passed so circles can be matched against the end nodes of each edge.
         addCircle( n.index(), nb.getX(), nb.getY(), nb.getWidth(), nb.getHeight(), minDistance );
      }

      if( this.enabled ) {
         // Must run after all circles exist and before routing, because it lowers radius in place;
         // the grid lists hold the same objects and so see the shrunk radii.
         resolveCircleOverlaps();
      }

      // Initialization of other parameters
      applyScale( this.minDistance );

      this.stamp = 0;
   }

   private void resolveCircleOverlaps() {
      for( int i = 0; i < circles.size(); i++ ) {
         checker.check();
         Circle c1 = (Circle)circles.get( i );
         for( int j = i + 1; j < circles.size(); j++ ) {
            Circle c2 = (Circle)circles.get( j );
            double distance = Point.distance( c1.centerX, c1.centerY, c2.centerX, c2.centerY );
            // Circles closer than the sum of their base radii plus SPACING_FACTOR both shrink by
            // distance/required. Base radii 10 and 20 at distance 16.5 give a ratio of 0.5, so
            // radii 5 and 10. Min keeps the smallest value over all pairs. Two equal centers give
            // ratio 0 and radius 0.
            double minDistance = c1.baseRadius + c2.baseRadius + SPACING_FACTOR;
            if( distance < minDistance ) {
               double ratio = distance / minDistance;
               double r1 = c1.baseRadius * ratio;
               double r2 = c2.baseRadius * ratio;
               c1.radius = Math.min( c1.radius, r1 );
               c2.radius = Math.min( c2.radius, r2 );
            }
         }
      }
   }

   private void insertIntoGrid( final Circle c ) {
      // Circles partly outside the bounds are clamped into the border cells, so every circle lands
      // in at least one cell.
      int minX = Math.max( 0, (int)( ( c.centerX - c.radius - bounds.originX ) / cellWidth ) );
      int minY = Math.max( 0, (int)( ( c.centerY - c.radius - bounds.originY ) / cellHeight ) );
      int maxX = Math.min( columns - 1, (int)( ( c.centerX + c.radius - bounds.originX ) / cellWidth ) );
      int maxY = Math.min( rows - 1, (int)( ( c.centerY + c.radius - bounds.originY ) / cellHeight ) );

      for( int y = minY; y <= maxY; y++ ) {
         final ArrayList[] row = cells[y];
         for( int x = minX; x <= maxX; x++ ) {
            row[x].add( c );
         }
      }
   }

   /**
    * Adds a circle around the node with the specified index and bounds to the list of
    * computed circles and to the grid.
    *
    * @param index the relevant node index
    * @param x     the x coordinate of the top-left corner
    * @param y     the y coordinate of the top-left corner
    * @param w     the width of the node
    * @param h     the height of the node
    * @param safe  the distance added to the radius
    */
   private void addCircle( int index, double x, double y, double w, double h, double safe ) {
      // The radius is half the node's diagonal plus the safety distance, so the circle covers the
      // whole rectangle; a 30x40 node with safe 10 gets 25 + 10 = 35.
      double d = Math.sqrt( w * w + h * h ) * 0.5 + safe;
      Circle c = new Circle( index, x + w / 2, y + h / 2, d, 2 );
      circles.add( c );
      insertIntoGrid( c );
   }

   /**
    * Checks whether the segment between the two points intersects a circle of a node
    * other than the given ones.
    *
    * @param x1 the x coordinate of the first point
    * @param y1 the y coordinate of the first point
    * @param x2 the x coordinate of the second point
    * @param y2 the y coordinate of the second point
    * @param n1 the index of the source node
    * @param n2 the index of the target node
    * @return true if an intersection was found, false otherwise
    */
   private boolean segmentBlocked( double x1, double y1, double x2, double y2, int n1, int n2 ) {
      double dx = x2 - x1;
      double dy = y2 - y1;
      double len = Math.sqrt( dx * dx + dy * dy );

      // The scanned cell range is widened by margin on every side and then clamped to the grid,
      // since circles are only registered in the cells overlapped by their own extent.
      int startX = (int)Math.floor( ( Math.min( x1, x2 ) - bounds.originX - margin ) / cellWidth );
      int startY = (int)Math.floor( ( Math.min( y1, y2 ) - bounds.originY - margin ) / cellHeight );

      int endX = (int)Math.floor( ( Math.max( x1, x2 ) - bounds.originX + margin ) / cellWidth ) + 1;
      int endY = (int)Math.floor( ( Math.max( y1, y2 ) - bounds.originY + margin ) / cellHeight ) + 1;

      startX = Math.max( 0, startX );
      startY = Math.max( 0, startY );
      endX = Math.min( endX, cells[0].length );
      endY = Math.min( endY, cells.length );

      // use stamp to see the circles we already checked
      stamp++;

      for( int y = startY; y < endY; y++ ) {
         final ArrayList<Circle>[] row = cells[y];
         for( int x = startX; x < endX; x++ ) {
            for( int k = row[x].size() - 1; k >= 0; k-- ) {
               final Circle c = row[x].get( k );
               if( c.cellStamp != stamp ) {
                  c.cellStamp = stamp;
               }
               else {
                  continue;
               }
               // The circles of the edge's own end nodes always contain the segment ends, so they
               // are never treated as obstacles.
               if( c.index == n1 || c.index == n2 ) {
                  continue;
               }

               double cx = c.centerX - x1;
               double cy = c.centerY - y1;
               double proj = ( cx * dx + cy * dy ) / len;
               double px = cx + proj / len * -dx;
               double py = cy + proj / len * -dy;
               double dis = Math.sqrt( px * px + py * py );
               // A circle whose center lies farther than its radius from the infinite line cannot
               // touch the segment.
               if( dis > c.radius ) {
                  // no intersection
                } else {
                  double startDistance = Math.sqrt( cx * cx + cy * cy );
                  if( startDistance < c.radius ) {
                     return true;
                  }
                  double endX1 = c.centerX - x2;
                  double endY1 = c.centerY - y2;
                  double endDistance = Math.sqrt( endX1 * endX1 + endY1 * endY1 );
                  if( endDistance < c.radius ) {
                     return true;
                  }

                  // Otherwise the segment hits only if the foot point lies within the segment;
                  // both end points are already known to be outside.
                  if( proj >= 0 && proj < len && dis < c.radius ) {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   private void applyScale( double scale ) {
      // All tuning values derive from one scale, so setting minDistance here also changes the
      // coarse levels in routeEdge. With scale 10: temperature 2.0, maxDisplacement 6, repulse
      // range 20^2 = 400, attract range 5^2 = 25, margin 120.
      this.temperature = 1.5 + scale * 0.05;
      this.minDistance = scale;
      this.maxDisplacement = scale * 0.6;
      this.minDisplacement = 0.1;
      squaredRepulseRange = 2 * scale;
      squaredRepulseRange *= squaredRepulseRange;
      squaredAttractRange = 0.5 * scale;
      squaredAttractRange *= squaredAttractRange;
      margin = 2 * scale + 100;
   }

   private void clearWorkingState() {
      graph = null;
      activePoints = null;
      cells = null;
      pointPool = null;
   }

   /*------------------------------------------------------------------------------------------
     The actual edge routing algorithm.
   ----------------------------------------------------------------------------------------*/

   /**
    * Routes the specified edge and sets the bend points on the graph.
    *
    * @param edge the edge to route
    */
   private void routeEdge( final Edge edge ) {
      final app.graph2.Node2 source = edge.source();
      final app.graph2.Node2 target = edge.target();

      startIndex = source.index();
      endIndex = target.index();

      final PointList route = graph.getPointList( edge );
      activePoints.clear();

      // define start point in world coordinates
      final Point first = graph.getTargetOffset( edge );
      final NodeBounds sb = graph.getNodeBounds( target );
      final Point pStart = new Point( sb.getX() + sb.getWidth() * 0.5 + first.x,
         sb.getY() + sb.getHeight() * 0.5 + first.y );

      // define end point in world coordinates
      final Point last = graph.getSourceOffset( edge );
      final NodeBounds tb = graph.getNodeBounds( source );
      final Point pEnd = new Point( tb.getX() + tb.getWidth() * 0.5 + last.x,
         tb.getY() + tb.getHeight() * 0.5 + last.y );

      // initialize internal state
      int maxLevel = 6;
      final double savedMinDistance = minDistance;
      // Routing begins at a coarse scale of 64 times the minimum distance and is refined level by
      // level; the saved value is restored at the end.
      minDistance = savedMinDistance * ( 1 << maxLevel );
      applyScale( minDistance );
      forceSum = 0;

      // add start point
      Node2 p = newPoint( pStart.x, pStart.y );
      p.node = activePoints.addFirst( p );

      // add the existing bends, skipping bends close to the previous one
      boolean plainLine = route.getCount() <= 0;
      if( !plainLine ) {
         Point prev = new Point( pStart.x, pStart.y );
         for( int i = route.getCount() - 1; i >= 0; --i ) {
            final Point pos = route.getPoint( i );
            // Bends closer than minimum distance + 20 to the last kept point are dropped. When
            // enabled is false every bend is kept.
            if( !enabled || prev.distanceTo( pos ) >= savedMinDistance + 20 ) {
               p = newPoint( pos.x, pos.y );
               p.node = activePoints.addLast( p );
               prev = pos;
            }
         }
      }

      // add end point
      p = newPoint( pEnd.x, pEnd.y );
      p.node = activePoints.addLast( p );

      // check if a segment intersects a circle; if so, the route is
      // computed with the force-directed method
      boolean intersect = sequential;
      if( !intersect ) {
         final ListNode n = activePoints.lastCell();
         for( ListNode a = activePoints.firstCell(); a != n; a = a.next() ) {
            Node2 a4 = (Node2)a.getInfo();
            Node2 a5 = (Node2)a.next().getInfo();
            intersect = segmentBlocked( a4.x, a4.y, a5.x, a5.y, startIndex, endIndex );
            if( intersect ) {
               break;
            }
         }
      }
      if( intersect ) {
         // add segment array points to represent initial route
         while( activePoints.size() < 8 ) {
            if( maxLevel-- > 0 ) {
               minDistance = savedMinDistance * ( 1 << maxLevel );
               applyScale( minDistance );
               distributeSegments( minDistance );
            }
            else {
               break;
            }
         }

         // create a force-directed layout of the route
         Force f = new Force();
         resetPointForces( temperature );
         // onlyLine skips re-subdivision in the first pass, because the points were just
         // subdivided above. Each later pass halves the scale, subdivides again and resets the
         // step sizes.
         int level = Math.max( maxLevel, 1 ), onlyLine = 1;
         double limit = Math.max( 10, savedMinDistance * 0.2 );
         // Refinement stops once the scale falls to the limit: at least 10, or a fifth of the
         // minimum distance. With minimum distance 10 that stops after level 1.
         while( savedMinDistance * ( 1 << level ) > limit ) {
            if( level >= 0 ) {
               checker.check();
               if( onlyLine == 0 ) {
                  minDistance = savedMinDistance * ( 1 << level );
                  applyScale( minDistance );
                  distributeSegments( minDistance );
                  resetPointForces( temperature );
               }
               onlyLine = 0;
               level--;
               // Finer levels get more iterations: 130 at level 1, 150 at level 0.
               int iterations = 150 - level * 20;
               int arrangements = 30;
               // The first 30 rounds always run. After that, rounds continue only while the mean
               // squared step size stays at or above 1.2 times (level + 2) and the iteration
               // budget lasts.
               while( arrangements-- > 0
                      || iterations-- > 0 && forceSum / activePoints.size() >= MARGIN_FACTOR * ( level + 2 ) ) {
                  if( activePoints.size() > 2 ) {
                     double globalSpeed;
                     ListNode a, n = activePoints.lastCell();
                     Node2 n1 = (Node2)activePoints.firstCell().getInfo();
                     n1.extraForce = 0;
                     n1.obstacleForceY = 0;
                     n1.obstacleForceX = 0;
                     // Runs up to the last point so the segment ending there also pushes the
                     // next-to-last point. Force and move passes exclude the end point, so the two
                     // ends never move.
                     for( a = activePoints.firstCell().next(); a != null; a = a.next() ) {
                        moveNode( (Node2)a.getInfo() );
                     }
                     for( a = activePoints.firstCell().next(); a != n; a = a.next() ) {
                        n1 = (Node2)a.getInfo();
                        globalSpeed = computeForceVector( n1, f );
                        updateVelocity( n1, f, globalSpeed );
                     }
                     for( a = activePoints.firstCell().next(); a != n; a = a.next() ) {
                        applyObstacleForces( (Node2)a.getInfo() );
                     }
                  }
                  if( activePoints.size() < 3 ) {
                     iterations = 0;
                  }
               }
            }
            else {
               break;
            }
         }
      }

      // Only inner points are written back as bends; the two end points become the ports.
      route.clear();

      if( activePoints.size() > 2 ) {
         // process list of final segment points

         // remove points that are almost collinear with their neighbours
         straightenPath();

         // copy segments coordinates to list of bend points; the points run from the target end,
         // so the bends are copied from the last one back
         ListNode n = activePoints.firstCell();
         ListNode a = activePoints.lastCell().previous();
         while( a != n ) {
            Node2 n1 = (Node2)a.getInfo();
            route.addPoint( n1.x, n1.y );
            a = a.previous();
         }

      }

      // return internal points to pool
      releasePoints();

      // restore global minDistance
      minDistance = savedMinDistance;
   }

   private void straightenPath() {
      final double THRESHOLD_SQUARED = 0.25;

      if( activePoints.size() < 3 ) {
         return;
      }

      Node2 a, b, c;
      double ax, ay, bx, by, abx, aby;

      ListNode i = activePoints.firstCell();
      a = (Node2)i.getInfo();
      ax = a.x;
      ay = a.y;
      i = i.next();
      b = (Node2)i.getInfo();
      bx = b.x;
      by = b.y;
      for( i = i.next(); i != null; i = i.next() ) {
         c = (Node2)i.getInfo();
         abx = bx - ax;
         aby = by - ay;
         double proj = ( ( c.x - ax ) * abx + ( c.y - ay ) * aby )
                           / ( abx * abx + aby * aby );
         double c1x = ( c.x - ax ) + -proj * abx;
         double c1y = ( c.y - ay ) + -proj * aby;
         if( c1x * c1x + c1y * c1y < THRESHOLD_SQUARED ) {
            // Removes the middle point b when c lies within 0.5 of the line through a and b. The
            // check runs one point ahead of the cell being removed, so i itself stays valid.
            recyclePoint( (Node2)activePoints.removeCell( i.prev() ) );
            b = c;
            bx = b.x;
            by = b.y;
         }
        else {
            a = b;
            ax = bx;
            ay = by;
            b = c;
            bx = b.x;
            by = b.y;
         }
      }
   }

   /*------------------------------------------------------------------------------------------
     Protocol of used points and their repulsive forces.
   ----------------------------------------------------------------------------------------*/

   /**
    * Creates a new Point using the pooled points or allocates a new Point if
    * pool is empty.
    *
    * @param x the x coordinate
    * @param y the y coordinate
    * @return the new point
    */
   private Node2 newPoint( double x, double y ) {
      if( pointPool.size() > 0 ) {
         Node2 point = (Node2)pointPool.pop();
         point.reset();
         point.x = x;
         point.y = y;
         return point;
      }
      else {
         return new Node2(x, y);
      }
   }

   /**
    * Adds the specified point to the pool for reuse.
    *
    * @param p the specified point
    */
   private void recyclePoint( Node2 p ) {
      pointPool.pushFirst( p );
   }

   /**
    * Moves all active points to the pool.
    */
   private void releasePoints() {
      pointPool.appendList( activePoints );
   }

   /**
    * Resets all inner points and sets their step size to the specified value.
    *
    * @param val the specified value
    */
   private void resetPointForces( double val ) {
      ListNode n = activePoints.lastCell();
      for( ListNode a = activePoints.firstCell().next(); a != n; a = a.next() ) {
         Node2 p = (Node2)a.getInfo();
         p.reset();
         p.force = val;
      }
      // The total counts every inner point at step val, plus a constant 2.4.
      forceSum = ( activePoints.size() - 2 ) * ( val * val ) + 2.4;
   }

   /**
    * Calls {@link #applySegmentForces} for all point pairs in the list.
    *
    * @param spacing the specified spacing
    */
   private void distributeSegments( double spacing ) {
      for( ListNode i = activePoints.firstCell().next(); i != null; i = i.next() ) {
         applySegmentForces( (Node2)i.prev().getInfo(), (Node2)i.getInfo(), spacing );
      }
   }

   /**
    * Inserts up to ten evenly spaced points between the two points if they are
    * farther apart than the spacing.
    *
    * @param a1      the first point
    * @param a2      the second point
    * @param spacing the particular spacing
    */
   private void applySegmentForces( Node2 a1, Node2 a2, double spacing ) {
      double dx = a2.x - a1.x;
      double dy = a2.y - a1.y;
      double d = Math.sqrt( dx * dx + dy * dy );
      if( d > spacing ) {
         // At most ten points are added per segment; a segment of 45 with spacing 10 gets
         // ceil(4.5) - 1 = 4 points, 9 apart.
         int addCount = Math.min( 10, (int)Math.ceil( d / spacing ) - 1 );
         double stepX = dx / ( addCount + 1 );
         double stepY = dy / ( addCount + 1 );
         double px = a1.x + stepX;
         double py = a1.y + stepY;
         for( int i = 0; i < addCount; i++ ) {
            Node2 p = newPoint( px, py );
            // Inserting before a2 keeps the outer loop in distributeSegments moving on to a2, so
            // the new points are not subdivided again in the same pass.
            p.node = activePoints.insertBefore( p, a2.node );
            px += stepX;
            py += stepY;
         }
      }
   }

   /**
    * Computes the repulsive forces of the circle obstacles on the segment that ends at
    * the specified point. The forces are set on the specified point and added to the
    * previous point.
    *
    * @param a the specified point
    */
   private void moveNode( Node2 a ) {
      // A new stamp per segment lets each circle be evaluated once even though it is stored in
      // every grid cell it overlaps.
      stamp++;
      double dx, dy, d;
      double repulseForceY0 = 0;
      double repulseForceX = 0;
      Node2 move = (Node2)a.node.prev().getInfo();
      dx = a.x - move.x;
      dy = a.y - move.y;
      d = Math.sqrt( dx * dx + dy * dy );
      if( d > 1e-6 ) {
         final double invD = 1 / d;
         final double ux = dx * invD;
         final double uy = dy * invD;

         final int startX = (int)Math.floor( ( Math.min( a.x, move.x ) - bounds.originX - margin ) / cellWidth );
         final int startY = (int)Math.floor( ( Math.min( a.y, move.y ) - bounds.originY - margin ) / cellHeight );
         final int endX = (int)Math.floor( ( Math.max( a.x, move.x ) - bounds.originX + margin ) / cellWidth ) + 1;
         final int endY = (int)Math.floor( ( Math.max( a.y, move.y ) - bounds.originY + margin ) / cellHeight ) + 1;

         int fromX = Math.max( 0, startX );
         int fromY = Math.max( 0, startY );
         int toX = Math.min( endX, cells[0].length );
         int toY = Math.min( endY, cells.length );

         for( int y = fromY; y < toY; y++ ) {
            final ArrayList<Circle>[] row = cells[y];
            for( int x = fromX; x < toX; x++ ) {
               for( int k = row[x].size() - 1; k >= 0; k-- ) {
                  final Circle c = row[x].get( k );
                  if( c.cellStamp != stamp ) {
                     c.cellStamp = stamp;
                  }
                  else {//fast exit check
                     continue;
                  }

                  // The circles of the edge's own end nodes are ignored so the route can leave and
                  // enter them.
                  if( c.index == startIndex || c.index == endIndex ) {
                     // try to overcome own start-/end obstacles
                     continue;
                  }

                  double distance1 = c.centerX - move.x;
                  double distance2 = c.centerY - move.y;
                  double currentDistance = Math.sqrt( distance1 * distance1 + distance2 * distance2 );
                  double targetX = c.centerX - a.x;
                  double targetY = c.centerY - a.y;
                  double targetDistance = Math.sqrt( targetX * targetX + targetY * targetY );
                  // Skips a circle only when the segment is shorter than the margin and both ends
                  // lie more than margin plus radius from the center; long segments always take
                  // the full computation.
                  if( d < margin && currentDistance > margin + c.radius && targetDistance > margin + c.radius ) {
                     // circle is too far away from the short segment
                     continue;
                  }

                  // proj is the distance of the circle center along the segment direction,
                  // measured from the previous point; px/py is the offset from the center's
                  // projection back to the center's foot point, and dist its length.
                  double proj = ( distance1 * dx + distance2 * dy ) / d;
                  double t = -proj / d;
                  double px = distance1 + t * dx;
                  double py = distance2 + t * dy;
                  double dist = Math.sqrt( px * px + py * py );

                  // unit normal pointing from the circle to the segment
                  double nx, ny;
                  // A center exactly on the segment line has no defined normal, so the left-hand
                  // perpendicular of the segment is taken and dist gets a tiny positive value to
                  // keep the later divisions finite.
                  if( dist == 0 ) {
                     nx = uy;
                     ny = -ux;
                     dist = 1e-5;
                  }
                  else {
                     t = -1 / dist;
                     nx = px * t;
                     ny = py * t;
                  }
                  final double limit = 0.999999;
                  double along;
                  if( dist > 0 ) {
                     // Center before the segment start: the distances are scaled by 1 -
                     // radius/distance so the force is taken from the circle boundary instead of
                     // its center; inside the circle the factor is clamped via limit to avoid zero
                     // or negative distances.
                     if( proj < 0 ) {
                        if( c.radius < currentDistance ) {
                           along = -proj + proj * c.radius / currentDistance;
                           dist *= 1 - c.radius / currentDistance;
                        }
                        else {
                           along = -proj + proj * limit;
                           dist *= 1 - limit;
                        }
                     }
                     else if( proj > d ) {
                        if( c.radius < targetDistance ) {
                           along = -proj + ( proj - d ) * c.radius / targetDistance;
                           dist *= 1 - c.radius / targetDistance;
                        }
                        else {
                           along = -proj + ( proj - d ) * limit;
                           dist *= 1 - limit;
                        }
                     }
                     else {
                        // Center beside the segment: the perpendicular distance is reduced by the
                        // radius, or shrunk to a millionth of itself when the segment cuts the
                        // circle.
                        along = -proj;
                        if( c.radius < dist ) {
                           dist -= c.radius;
                        }
                        else {
                           dist *= 1 - limit;
                        }
                     }
                  }
                  else {
                     dist = 0.0000001 * ( dist + c.radius );
                     along = -proj;
                  }
                  // along and alongEnd are the signed positions of the segment ends relative to
                  // the foot point; the tangential and normal terms are the closed-form integrals
                  // of an inverse-square push over the segment, scaled by the circle weight.
                  double alongEnd = along + d;
                  double dist2 = dist * dist;
                  double d1 = Math.sqrt( along * along + dist2 );
                  double d2 = Math.sqrt( alongEnd * alongEnd + dist2 );
                  double tangential = c.weight * ( 1 / d1 - 1 / d2 );
                  double normal = c.weight * ( dist * ( alongEnd / ( dist2 * d2 ) - along / ( dist2 * d1 ) ) );
                  repulseForceX += ux * tangential + nx * normal;
                  repulseForceY0 += uy * tangential + ny * normal;
               }
            }
         }
         // The force is added to the previous point as well, so each inner point receives
         // contributions from both adjacent segments; the first point's sums are zeroed before
         // each pass.
         move.obstacleForceX += repulseForceX;
         move.obstacleForceY += repulseForceY0;
      }
      // Assigned, not added: this overwrites any stale value on the point before the next segment
      // adds to it. Segments shorter than 1e-6 leave the point with zero obstacle force.
      a.obstacleForceX = repulseForceX;
      a.obstacleForceY = repulseForceY0;
   }

   /**
    * Recalculates the total force (direction and strength) acting on the
    * specified point.
    *
    * @param a the specified point
    * @param f the specified force
    * @return the length of the force
    */
   private double computeForceVector( Node2 a, Force f ) {
      Node2 b = (Node2)a.node.prev().getInfo(), c = (Node2)a.node.next().getInfo();
      double dx, dy;
      // Each point is pulled toward both neighbours with weight 3, which straightens the route. A
      // random jitter of up to ±0.5 per axis keeps points from getting stuck in balance.
      dx = ( b.x - a.x ) * 3;
      dy = ( b.y - a.y ) * 3;
      dx += ( c.x - a.x ) * 3;
      dy += ( c.y - a.y ) * 3;
      dx += a.obstacleForceX;
      dy += a.obstacleForceY;
      dx += random.nextDouble( -0.5, 0.5 );
      dy += random.nextDouble( -0.5, 0.5 );
      f.x = dx;
      f.y = dy;
      return Math.sqrt( dx * dx + dy * dy );
   }

   /**
    * Adjusts the direction and speed (delta) of the specified point with respect to the
    * specified force.
    *
    * @param a        the specified point
    * @param f        the specified force
    * @param globalSpeed the length of the force
    */
   private void updateVelocity( Node2 a, Force f, double globalSpeed ) {
      if( globalSpeed > 1e-5 ) {
         a.prevMagnitude = a.magnitude;
         a.prevDirX = a.dirX;
         a.prevDirY = a.dirY;

         a.dirX = f.x;
         a.dirY = f.y;
         a.magnitude = globalSpeed;

         // This is the cosine between the new and the previous force direction. Steps grow by 0.45
         // times it while the sign stays the same as last time, otherwise by 0.15 times it. The
         // result is clamped to [minDisplacement, maxDisplacement], and forceSum is kept in step.
         double scalarAcceleration = ( a.dirX * a.prevDirX + a.dirY * a.prevDirY )
                                        / ( a.magnitude * a.prevMagnitude );

         forceSum -= a.force * a.force;

         if( a.lastCosine * scalarAcceleration > 0 ) {
            a.force += scalarAcceleration * 0.45;
         }
         else {
            a.force += scalarAcceleration * 0.15;
         }

         if( a.force > maxDisplacement ) {
            a.force = maxDisplacement;
         }
         else if( a.force < minDisplacement ) {
            a.force = minDisplacement;
         }
         forceSum += a.force * a.force;

         a.lastCosine = scalarAcceleration;
      }
   }

   /**
    * Moves the specified point along its force by its step size.
    *
    * @param a the specified point
    */
   private void applyObstacleForces( Node2 a ) {
      if( a.magnitude > 0 ) {
         // The direction vector is divided by its length, so the point moves exactly force units.
         double currentDisplacement = a.force / a.magnitude;
         if( currentDisplacement > 0 ) {
            a.x += currentDisplacement * a.dirX;
            a.y += currentDisplacement * a.dirY;
         }
      }
   }

   @Override
   @Nullable
   public Layouter getParent() {
      return delegate;
   }

   @Override
   public void setParent( @Nullable final Layouter delegate ) {
      this.delegate = delegate;
   }

   /**
    * Returns current minimum distance setting in pixels.
    * @return minimum distance
    */
   public double getMinDistance() {
      return this.minDistance;
   }

   /**
    * Changes the minimum distance setting.
    * @param s minimum distance in pixels
    */
   public void setMinDistance( double s ) {
      if( s < 0 ) {
         throw new IllegalArgumentException( "Negative minimum distance: " + s );
      }
      this.minDistance = s;
   }

   /**
    * Returns the incremental mode setting. Default value is false.
    *
    * @return the incremental mode setting
    */
   public boolean getIncremental() {
      return this.incremental;
   }

   /**
    * Changes the incremental mode setting. Default value is false.
    *
    * @param flag the new incremental mode setting
    */
   public void setIncremental( boolean flag ) {
      this.incremental = flag;
   }

   /**
    * Returns the preserve bend mode setting. When preserve bend mode is set, the
    * existing bends of an edge are not removed before it is routed. Default value is false.
    *
    * @return the preserve bend mode setting
    */
   public boolean getPreserveBends() {
      return this.preserveBends;
   }

   /**
    * Changes the preserve bends mode setting. When preserve bend mode is set, the
    * existing bends of an edge are not removed before it is routed. Default value is false.
    *
    * @param flag the new preserve bend mode setting
    */
   public void setPreserveBends( boolean flag ) {
      this.preserveBends = flag;
   }

   /**
    * Returns the sequential processing mode setting. When set, every edge is routed
    * with the force-directed method, even if its straight route is free.
    * Default value is false.
    *
    * @return the sequential processing mode setting
    */
   public boolean getSequential() {
      return this.sequential;
   }

   /**
    * Changes the sequential processing mode setting. When set, every edge is routed
    * with the force-directed method, even if its straight route is free.
    * Default value is false.
    *
    * @param flag the new sequential processing mode setting
    */
   public void setSequential( boolean flag ) {
      this.sequential = flag;
   }

   /**
    * Creates a wrapped version of the instance.
    *
    * @return the wrapper
    */
   @Nonnull
   public LayoutAlgorithm createWrapper() {
      return new EdgeRouterWrapper( this );
   }


   /**
    * Wrapper that runs its delegate with enlarged nodes.
    */
   private static final class EdgeRouterWrapper
      implements LayoutAlgorithm {

      /**
       * The delegate layouter.
       */
      private Layouter delegate;

      // the enclosing type of this EdgeRouterWrapper
      private final OrganicEdgeRouter outer;

      @Override
      public final void layout( final Graph graph ) {
         final Layouter delegate = getParent();
         if( delegate != null ) {
            // Enlarge each node to a square around its bounding circle.
            double[] oldSize = new double[graph.nodeCount() * 2];
            for( NodeIterator ni = graph.nodes(); ni.ok(); ni.next() ) {
               // Width and height are stored at 2*index and 2*index+1.
               int idx = ni.node().index() << 1;
               NodeBounds nodeBounds = graph.getNodeBounds( ni.node() );
               oldSize[idx++] = nodeBounds.getWidth();
               oldSize[idx] = nodeBounds.getHeight();

               // Each node becomes a square with side diagonal + 2.5 * minDistance around its
               // center; the delegate's moves are kept, and only the sizes are restored around the
               // new centers.
               double gap = Math.sqrt( nodeBounds.getWidth() * nodeBounds.getWidth()
                                          + nodeBounds.getHeight() * nodeBounds.getHeight() ) + this.outer.minDistance * 2.5;
               double cx = nodeBounds.getX() + nodeBounds.getWidth() * 0.5;
               double cy = nodeBounds.getY() + nodeBounds.getHeight() * 0.5;
               nodeBounds.setSize( gap, gap );
               nodeBounds.setLocation( cx - gap * 0.5, cy - gap * 0.5 );
            }
            delegate.layout( graph );
            // Restore node size and location.
            for( NodeIterator ni = graph.nodes(); ni.ok(); ni.next() ) {
               int idx = ni.node().index() << 1;
               NodeBounds nodeBounds = graph.getNodeBounds( ni.node() );
               double cx = nodeBounds.getX() + nodeBounds.getWidth() * 0.5;
               double cy = nodeBounds.getY() + nodeBounds.getHeight() * 0.5;
               nodeBounds.setSize( oldSize[idx], oldSize[idx + 1] );
               nodeBounds.setLocation( cx - oldSize[idx] * 0.5, cy - oldSize[idx + 1] * 0.5 );
            }
         }
      }

      @Override
      public final Layouter getParent() {
         return delegate;
      }

      @Override
      public final void setParent( final Layouter delegate ) {
         this.delegate = delegate;
      }

      EdgeRouterWrapper( OrganicEdgeRouter _outer ) {
         this.outer = _outer;
      }
   }

   static class Force {
      public double x, y;
   }

   /**
    * A point of the route being computed.
    */
   static class Node2 {

      public double force;
      public double x;
      public double y;
      public double dirX;
      public double dirY;
      public double magnitude;
      public double prevMagnitude;
      public double lastCosine;

      /**
       * Points to associated position in line layout.
       */
      public ListNode node;
      public double prevDirX;
      public double prevDirY;
      public double obstacleForceX;
      public double obstacleForceY;
      public double extraForce;

      /**
       * Creates a new point at the specified position.
       *
       * @param x the x coordinate
       * @param y the y coordinate
       */
      public Node2( double x, double y ) {
         reset();
         this.x = x;
         this.y = y;
      }

      public void reset() {
         prevMagnitude = 1e-6;
         lastCosine = 0.1;
         magnitude = 1e-6;
         obstacleForceX = obstacleForceY = extraForce = 0;
         dirY = dirX = 0;
         // dirY and prevDirY start at a tiny nonzero value so the first cosine has a defined
         // direction. The magnitudes start at 1e-6 for the same reason.
         dirY = 1e-6;
         force = prevDirX = 0;
         prevDirY = 1e-6;
      }
   }

   /**
    * A circle around a node, used as obstacle.
    */
   static class Circle {

      public double centerX;
      public double centerY;
      public double prevRadius;
      public double shrink;
      public int cellStamp;
      public double radius;
      public double baseRadius;
      public double weight;
      public int index;

      /**
       * Constructs a new circle.
       *
       * @param idx the index of the relevant graph node
       * @param x   the x coordinate of the center
       * @param y   the y coordinate of the center
       * @param r   the initial radius of the circle
       * @param w   the weight of the repulsion of this circle
       */
      public Circle( int idx, double x, double y, double r, double w ) {
         centerX = x;
         centerY = y;
         index = idx;
         radius = r;
         baseRadius = r;
         weight = w;
         cellStamp = -1;
      }
   }

  /** The minimum gap between two node circles. */
   private static final double SPACING_FACTOR = 3;

   static class PointOrderComparator implements Comparator<Object> {

      private Graph graph;

      PointOrderComparator( Graph g ) {
         this.graph = g;
      }


      @Override
      public int compare( Object o1, Object o2 ) {
         app.graph2.Node2 n1 = (app.graph2.Node2)o1;
         app.graph2.Node2 n2 = (app.graph2.Node2)o2;
         Point p1 = graph.getCenter( n1 );
         Point p2 = graph.getCenter( n2 );
         if( p1.getX() < p2.getX() ) {
            return -1;
         }
         if( p1.getX() > p2.getX() ) {
            return 1;
         }
         else {
            if( p1.getY() < p2.getY() ) {
               return -1;
            }
            if( p1.getY() > p2.getY() ) {
               return 1;
            }
         }
         return 0;
      }
   }
}
