/*
 * Represents one overlap between two items and computes, on demand, the points of their common
 * region as a Guard list. The kind given at construction decides what first and second hold
 * (Node2, OverlapFinder.PlaneRef, or LineSegment edges) and which routine getResult runs; the
 * first result is cached. The routines rest on three static helpers: clipEdgePair overlaps two
 * segments, clipEdgeToBox clips a segment to a shape, and intersectBoxes intersects two shapes,
 * the last two ending their general path in Geometry.convexHull.
 */
package app.layout;

import app.graph2.Geometry;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Shape2;
import app.util.Marker;

import java.util.List;

import javax.annotation.Nonnull;

public class Listener
{
   /**
    * Extents smaller than this count as degenerate, points closer than this count as one, and
    * containment tests allow this much slack.
    */
   private static final double EPSILON = 0.001;
   
   @Deprecated
   @Marker
   public static final byte TYPE_BOUNDS = 0;
   @Deprecated
   @Marker
   public static final byte TYPE_SHAPE = 1;
   @Deprecated
   @Marker
   public static final byte TYPE_SHAPE_BOX = 2;
   @Deprecated
   @Marker
   public static final byte TYPE_BOX_SHAPE = 3;
   @Deprecated
   @Marker
   public static final byte TYPE_BOX_BOX = 4;
   @Deprecated
   @Marker
   public static final byte TYPE_EMPTY = 5;
   
   /**
    * First is a Node2 for BOUNDS, BOX_SHAPE and BOX_BOX and a PlaneRef for SHAPE_BOX; second is a
    * Node2 for BOUNDS and a PlaneRef for SHAPE_BOX, BOX_BOX and EMPTY. SHAPE reads neither and
    * uses the edges.
    */
   private final byte kind;
   private final Object first;
   private final Object second;
   
   /**
    * SHAPE uses both segments; BOX_SHAPE and EMPTY clip only firstEdge against a box.
    */
   LineSegment firstEdge, secondEdge;
   
   int offsetX, offsetY;
   
   private Guard cachedResult;

   Listener( byte kind, Object first, Object second )
   {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }
   
   /**
    * Leaves secondEdge null and both offsets zero.
    */
   Listener( byte kind, Object first, Object second, LineSegment firstEdge )
   {
      this( kind, first, second, firstEdge, null, 0, 0 );
   }
   
   Listener( byte kind, Object first, Object second,
      LineSegment firstEdge, LineSegment secondEdge, int offsetX, int offsetY )
   {
      this( kind, first, second );
      this.firstEdge = firstEdge;
      this.secondEdge = secondEdge;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }

   @Deprecated
   @Marker
   public byte getKind()
   {
      return this.kind;
   }

   /**
    * Only SHAPE_BOX stores a PlaneRef here, so only it is unwrapped through getRef.
    */
   @Nonnull
   public Object getFirst()
   {
      if ( this.kind == TYPE_SHAPE_BOX )
      {
         return ((OverlapFinder.PlaneRef) this.first).getRef();
      }
      return this.first;
   }
   
   @Nonnull
   public Object getSecond()
   {
      if ( this.kind == TYPE_EMPTY || this.kind == TYPE_SHAPE_BOX || this.kind == TYPE_BOX_BOX )
      {
         return ((OverlapFinder.PlaneRef) this.second).getRef();
      }
      return this.second;
   }

   /**
    * The first call stores and returns the computed instance; later calls return a new Guard built
    * from the cached one. An unknown kind yields an empty Guard.
    */
   @Nonnull
   public List<Object> getResult()
   {
      String key = Graph.getKey();
      if ( this.cachedResult != null )
      {
         return new Guard( this.cachedResult );
      }
      switch ( this.kind )
      {
         case TYPE_BOUNDS:
            this.cachedResult = intersectBounds();
            if ( key != null )
            {
               break;
            }
         case TYPE_SHAPE:
            this.cachedResult = clipWithEdges();
            if ( key != null )
            {
               break;
            }
         case TYPE_SHAPE_BOX:
            this.cachedResult = clipDeferredPair();
            if ( key != null )
            {
               break;
            }
         case TYPE_BOX_SHAPE:
            this.cachedResult = clipFirstBox();
            if ( key != null )
            {
               break;
            }
         case TYPE_BOX_BOX:
            this.cachedResult = clipBoxes();
            if ( key != null )
            {
               break;
            }
         case TYPE_EMPTY:
            this.cachedResult = clipSecondBox();
            if ( key != null )
            {
               break;
            }
         default:
            this.cachedResult = new Guard();
      }
      
      return this.cachedResult;
   }
   
   /**
    * left and top are the larger of the two origins, right and bottom the smaller of the two far
    * edges. Example: bounds (0,0,10,10) and (5,5,10,10) give left 5, top 5, right 10, bottom 10;
    * both extents are 5, so four corners are returned: (left,top), (left,bottom), (right,bottom),
    * (right,top).
    */
   private Guard intersectBounds()
   {
      Node2 firstNode = (Node2) this.first;
      Node2 secondNode = (Node2) this.second;
      
      Graph graph = (Graph) firstNode.getGraph();
      String key = Graph.getKey();
      
      NodeBounds first = graph.getNodeBounds( firstNode );
      NodeBounds second = graph.getNodeBounds( secondNode );
      
      double left = Math.max( first.getX(), second.getX() );
      double top = Math.max( first.getY(), second.getY() );
      
      double right = Math.min( first.getX() + first.getWidth(), second.getX() + second.getWidth() );
      double bottom = Math.min( first.getY() + first.getHeight(), second.getY() + second.getHeight() );
      
      Guard result = new Guard();
      
      if ( right - left > EPSILON && bottom - top > EPSILON )
      {
         result.add( new Point( left, top ) );
         result.add( new Point( left, bottom ) );
         result.add( new Point( right, bottom ) );
         result.add( new Point( right, top ) );

         if ( key != null )
         {
            return result;
         }
      }
      // Both extents under EPSILON collapse to the point (left, top); one extent under it gives a
      // two-point vertical or horizontal segment.
      if ( right - left < EPSILON && bottom - top < EPSILON )
      {
         result.add( new Point( left, top ) );
         
         if ( key != null )
         {
            return result;
         }
      }
      if ( right - left < EPSILON )
      {
         result.add( new Point( left, top ) );
         result.add( new Point( left, bottom ) );
         
         if ( key != null )
         {
            return result;
         }
      }
      if ( bottom - top < EPSILON )
      {
         result.add( new Point( left, top ) );
         result.add( new Point( right, top ) );
      }
      
      return result;
   }

   private Guard clipWithEdges()
   {
      return Listener.clipEdgePair( this.firstEdge, this.secondEdge, false );
   }

   private Guard clipFirstBox()
   {
      Node2 node = (Node2) this.first;
      NodeBounds bounds = ((Graph) node.getGraph()).getNodeBounds( node );
      
      // y + height is passed as the vertical anchor, matching intersectBoxes, which treats an
      // unrotated shape as spanning anchorY - height to anchorY.
      Shape2 box = new Shape2(
         bounds.getX(),
         bounds.getY() + bounds.getHeight(),
         bounds.getWidth(),
         bounds.getHeight()
      );
      
      return Listener.clipEdgeToBox( this.firstEdge, box );
   }

   /**
    * EMPTY kind: firstEdge clipped to the shape behind second.
    */
   private Guard clipSecondBox()
   {
      Shape2 box = ((OverlapFinder.PlaneRef) this.second).getShape();
      return Listener.clipEdgeToBox( this.firstEdge, box );
   }

   /**
    * BOX_BOX kind: node bounds become a shape as in clipFirstBox, then are intersected with the
    * PlaneRef's shape.
    */
   private Guard clipBoxes()
   {
      Node2 node = (Node2) this.first;
      NodeBounds bounds = ((Graph) node.getGraph()).getNodeBounds( node );
      
      Shape2 nodeBox = new Shape2(
         bounds.getX(),
         bounds.getY() + bounds.getHeight(),
         bounds.getWidth(),
         bounds.getHeight()
      );
      
      Shape2 otherBox = ((OverlapFinder.PlaneRef) this.second).getShape();
      return Listener.intersectBoxes( nodeBox, otherBox );
   }

   /**
    * SHAPE_BOX kind: both items are PlaneRefs and their shapes are intersected.
    */
   private Guard clipDeferredPair()
   {
      Shape2 firstBox = ((OverlapFinder.PlaneRef) this.first).getShape();
      Shape2 secondBox = ((OverlapFinder.PlaneRef) this.second).getShape();
      return Listener.intersectBoxes( firstBox, secondBox );
   }

   /**
    * Parallel (equal-slope) segments yield their common stretch: ends are ordered by y if
    * vertical, else by x; start is the larger low end, end the smaller high end, and end is kept
    * only if over EPSILON from start. Otherwise the result is the point from
    * OverlapFinder.sharedCorner, if any.
    */
   private static Guard clipEdgePair( LineSegment edge, LineSegment other, boolean allowCorner )
   {
      String key = Graph.getKey();
      
      Guard result = new Guard();
      
      if ( edge.getSlope() == other.getSlope() )
      {
         // With allowCorner set, parallel segments only count when sharedCorner finds a common
         // point.
         if ( allowCorner && OverlapFinder.sharedCorner( edge, other ) == null )
         {
            return result;
         }
         
         Point edgeStart = edge.getStart(), edgeEnd = edge.getEnd();
         Point otherStart = other.getStart(), otherEnd = other.getEnd();
         
         if ( edge.isVertical() )
         {
            Point bottom = edgeEnd.y < edgeStart.y ? edgeEnd : edgeStart;
            Point top = edgeEnd.y < edgeStart.y ? edgeStart : edgeEnd;
            Point otherBottom = otherEnd.y < otherStart.y ? otherEnd : otherStart;
            Point otherTop = otherEnd.y < otherStart.y ? otherStart : otherEnd;
            
            // Example: y spans 0..10 and 5..20 give start y 5 and end y 10; spans 0..5 and 5..8
            // give start and end both at y 5, so one point is returned.
            Point start = bottom.y < otherBottom.y ? otherBottom : bottom;
            Point end = top.y > otherTop.y ? otherTop : top;
            
            result.add( start );
            if ( Point.distance( start, end ) > EPSILON )
            {
               result.add( end );
            }
            if ( key != null )
            {
               return result;
            }
         }
         Point left = edgeEnd.x < edgeStart.x ? edgeEnd : edgeStart;
         Point right = edgeEnd.x < edgeStart.x ? edgeStart : edgeEnd;
         Point otherLeft = otherEnd.x < otherStart.x ? otherEnd : otherStart;
         Point otherRight = otherEnd.x < otherStart.x ? otherStart : otherEnd;
         
         Point start = left.x < otherLeft.x ? otherLeft : left;
         Point end = right.x > otherRight.x ? otherRight : right;
         
         result.add( start );
         if ( Point.distance( start, end ) > EPSILON )
         {
            result.add( end );
         }
         if ( key != null )
         {
            return result;
         }
      }
      
      Point shared = OverlapFinder.sharedCorner( edge, other );
      if ( shared != null )
      {
         result.add( shared );
      }
      
      return result;
   }

   /**
    * If both endpoints lie inside the shape within EPSILON, those two are the answer. Otherwise
    * the inside endpoints are joined by every point the segment shares with the four borders, via
    * clipEdgePair in corner mode, and their convex hull is returned.
    */
   private static Guard clipEdgeToBox( LineSegment edge, Shape2 box )
   {
      Guard result = new Guard();
      String key = Graph.getKey();

      Point start = edge.getStart();
      if ( Shape2.contains( box, start, EPSILON ) )
      {
         result.add( start );
      }
      Point end = edge.getEnd();
      if ( Shape2.contains( box, end, EPSILON ) )
      {
         result.add( end );
      }
      if ( result.size() == 2 )
      {
         return result;
      }

      Point[] corners = Shape2.corners( box );
      
      Point corner0 = corners[ 0 ], corner1 = corners[ 1 ], corner2 = corners[ 2 ], corner3 = corners[ 3 ];
      // Borders join consecutive corners and close from the last back to the first.
      LineSegment[] borders = {
         new LineSegment( corner0, corner1 ), new LineSegment( corner1, corner2 ),
         new LineSegment( corner2, corner3 ), new LineSegment( corner3, corner0 )
      };
      for ( LineSegment border : borders )
      {
         if ( key == null )
         {
            return result;
         }
         result.addAll( Listener.clipEdgePair( edge, border, true ) );
      }
      
      return Geometry.convexHull( result );
   }

   /**
    * When both shapes report sin 0 and cos -1, they are treated as axis-aligned rectangles
    * spanning anchorX to anchorX + width and anchorY - height to anchorY, with intersectBounds'
    * four-, two- and one-point cases. Otherwise the region is built from each shape's corners
    * inside the other plus crossings between their borders.
    */
   private static Guard intersectBoxes( Shape2 firstBox, Shape2 secondBox )
   {
      String key = Graph.getKey();

      Guard result = new Guard();
      
      if ( firstBox.getSin() == 0.0 && firstBox.getCos() == -1.0 && secondBox.getSin() == 0.0 && secondBox.getCos() == -1.0 )
      {
         double left = Math.max( firstBox.getAnchorX(), secondBox.getAnchorX() );
         double top = Math.max( firstBox.getAnchorY() - firstBox.getHeight(), secondBox.getAnchorY() - secondBox.getHeight() );
         double right = Math.min( firstBox.getAnchorX() + firstBox.getWidth(), secondBox.getAnchorX() + secondBox.getWidth() );
         double bottom = Math.min( firstBox.getAnchorY(), secondBox.getAnchorY() );

         if ( right - left > EPSILON && bottom - top > EPSILON )
         {
            result.add( new Point( left, top ) );
            result.add( new Point( left, bottom ) );
            result.add( new Point( right, bottom ) );
            result.add( new Point( right, top ) );

            if ( key != null )
            {
               return result;
            }
         }
         if ( right - left < EPSILON && bottom - top < EPSILON )
         {
            result.add( new Point( left, top ) );

            if ( key != null )
            {
               return result;
            }
         }
         if ( right - left < EPSILON )
         {
            result.add( new Point( left, top ) );
            result.add( new Point( left, bottom ) );

            if ( key != null )
            {
               return result;
            }
         }
         if ( bottom - top < EPSILON )
         {
            result.add( new Point( left, top ) );
            result.add( new Point( right, top ) );
         }

         return result;
      }

      Point[] firstCorners = Shape2.corners( firstBox );
      Point[] secondCorners = Shape2.corners( secondBox );

      for ( Point corner : firstCorners )
      {
         boolean inside = Shape2.contains( secondBox, corner, EPSILON );
         if ( key == null )
         {
            break;
         }
         if ( inside )
         {
            result.add( corner );
         }
      }
      // All four corners of the first shape inside the second means the first lies within it, so
      // its corners are the region.
      if ( result.size() == 4 )
      {
         return result;
      }

      for ( Point corner : secondCorners )
      {
         boolean inside = Shape2.contains( firstBox, corner, EPSILON );
         if ( key == null )
         {
            break;
         }
         if ( inside )
         {
            result.add( corner );
         }
      }
      // The count includes corners from both passes, so four in total also ends here, with no
      // border crossings or hull.
      if ( result.size() == 4 )
      {
         return result;
      }
      
      LineSegment[] borders1 = new LineSegment[] {
         new LineSegment( firstCorners[ 0 ], firstCorners[ 1 ] ),
         new LineSegment( firstCorners[ 1 ], firstCorners[ 2 ] ),
         new LineSegment( firstCorners[ 2 ], firstCorners[ 3 ] ),
         new LineSegment( firstCorners[ 3 ], firstCorners[ 0 ] )
      };
      LineSegment[] borders2 = new LineSegment[] {
         new LineSegment( secondCorners[ 0 ], secondCorners[ 1 ] ),
         new LineSegment( secondCorners[ 1 ], secondCorners[ 2 ] ),
         new LineSegment( secondCorners[ 2 ], secondCorners[ 3 ] ),
         new LineSegment( secondCorners[ 3 ], secondCorners[ 0 ] )
      };
      
      // Each of the four borders of one shape is paired with each of the other's, sixteen pairs in
      // all.
      for ( LineSegment firstBorder : borders1 )
      {
         for ( LineSegment secondBorder : borders2 )
         {
            result.addAll( Listener.clipEdgePair( firstBorder, secondBorder, true ) );
            if ( key == null )
            {
               break;
            }
         }
         if ( key == null )
         {
            break;
         }
      }
      
      // remove points lying within EPSILON of one already visited
      ListNode node = result.head();
      while ( node != null )
      {
         Point current = (Point) node.getValue();
         ListNode otherNode = node.getPrev();
         
         while ( otherNode != null )
         {
            Point other = (Point) otherNode.getValue();
            if ( Point.distance( current, other ) < EPSILON )
            {
               result.unlink( otherNode );
            }
            
            otherNode = otherNode.getPrev();
         }
         node = node.getPrev();
         if ( key == null )
         {
            break;
         }
      }

      // The hull reduces the remaining points to the convex outline of the common region.
      return Geometry.convexHull( result );
   }
}
