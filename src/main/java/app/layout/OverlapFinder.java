package app.layout;

import app.graph2.Boundable;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Geometry;
import app.graph2.Guard;
import app.graph2.LineSegment;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeSet;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.SegmentIterator;
import app.graph2.Shape2;
import app.graph2.Sorter;
import app.util.Stream2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Finds all overlapping entities.
 */
public final class OverlapFinder
{
   /**
    * Margin used to grow bounds and shapes and as the slack in shape tests, so entities that only
    * touch still count as overlapping.
    */
   private static final double TOLERANCE = 1.0 / 1000.0;

   private OverlapFinder() {
      // no instances
   }

   /**
    * Finds all overlapping entities in the graph.
    *
    * @param graph
    *        graph for examination
    * @param opts
    *        entity options
    * @param exclude
    *        objects whose overlaps are reported, or null for all objects
    *
    * @return list of listeners for overlapping entities
    */
   @Nonnull
   public static final List<Listener> findOverlaps(@Nonnull final Graph graph,
                                                   @Nonnull final Options opts,
                                                   @Nullable final Iterable<Object> exclude)
   {
      // First it gathers all planes (visible and invisible). Then every overlapping pair
      // is reported to PairCollector. Finally invalid edge conflicts are removed.

      final Guard collVis = new Guard();

      // First gather all planes
      final Guard coll = gatherPlanes(graph, (byte) opts.getMask(), collVis, exclude);
      // With no visible entity no pair can pass the visibility check, so the scan is skipped.
      if (collVis.size() == 0) {
         // Nothing to check
         return new ArrayList<>();
      }

      // Get the edge map and prepare containers
      final EdgeMap map = graph.createEdgeMap();
      final ArrayList<Listener> pairs = new ArrayList<>(30);
      final ArrayList<Listener> connections = new ArrayList<>();

      final PairCollector test = new PairCollector(pairs, connections, map);

      // One visible entity only needs its own bounds tested against every other entity instead of
      // a full pairwise sweep.
      if (collVis.size() == 1) {
         // When there is just one visible object, check it against all others
         final Boundable obj1 = (Boundable) collVis.peekFirstValue();
         collectOverlaps(obj1, coll, test);
      }
      else {
         // Complete all possible connections
         Sorter.reportPairs(coll, test);
      }

      // Conflicts only exist when segments of different edges lie on each other, so the pruning
      // runs just in that case.
      if (connections.size() > 0) {
         // Sieve invalid connections
         resolveConflicts(pairs, connections, map);
      }

      // Release
      graph.disposeEdgeMap(map);

      return Stream2.toList(pairs);
   }

   private static void collectOverlaps(final Boundable obj1,
                                       final Guard coll,
                                       final PairCollector test)
   {
      // Check the single object against all others
      final Rect baseRect = obj1.getBox();
      final ListNode start = coll.head();
      for (ListNode cursor = start; cursor != null; cursor = cursor.getPrev())
      {
         final Boundable obj2 = (Boundable) cursor.getValue();
         // The entity itself is also in the full collection and is skipped by identity.
         if (obj2 != obj1 && Rect.intersects(baseRect, obj2.getBox())) {
            test.accept(obj1, obj2);
         }
      }
   }

   private static Guard gatherPlanes(final Graph graph,
                                     final byte optsToggle,
                                     final Guard collVis,
                                     final Iterable<Object> exclude)
   {
      final Guard coll = new Guard();

      // Prepare the set of objects to check
      final NodeSet exInclude = exclude != null ?  new NodeSet(exclude) : null;

      // Toggle enable processing of Box/Node overlaps
      final boolean chBox = (optsToggle & (byte) Options.NODE_BOUNDS.getMask()) != 0;
      final boolean chPoint = (optsToggle & (byte) Options.NODE_LABELS.getMask()) != 0;
      final boolean chSegment = (optsToggle & (byte) Options.EDGE_SEGMENTS.getMask()) != 0;
      final boolean chShape = (optsToggle & (byte) Options.EDGE_LABELS.getMask()) != 0;

      // Get the label readers
      final Reader rtReader = graph.getReader(PathKind.nodeLabelLayoutKey);
      final Reader evReader = graph.getReader(PathKind.edgeLabelLayoutKey);

      if (chBox || chPoint)
      {
         // First, work with the nodes.
         final NodeIterator items = graph.nodes();
         for (Node2 n; items.isValid(); items.next()) {
            n = items.node();
            final NodeBounds nodeBox = graph.getNodeBounds(n);

            // Node bounds, slightly enlarged
            final Rect bRect = new Rect(nodeBox.getX() - TOLERANCE,
                                        nodeBox.getY() - TOLERANCE,
                                        nodeBox.getWidth() + 2 * TOLERANCE,
                                        nodeBox.getHeight() + 2 * TOLERANCE);

            if (chBox) {
               final boolean isOk = exInclude == null || exInclude.contains(n);
               final PointPlane node = new PointPlane(n, bRect, isOk);

               // Add to collections
               coll.add(node);
               if (isOk) {
                  collVis.add(node);
               }
            }

            // Check node labels
            if (chPoint) {
               Object rtOpts = null;
               boolean autoOpts = false;

               // Use the configured shapes if there is a reader
               if (rtReader != null) {
                  // When a reader exists it alone supplies the node shapes; the node labels are
                  // then not scanned, even if it returns null.
                  rtOpts = rtReader.read(n);
               }
               else {
                  // Otherwise use the node labels
                  autoOpts = true;
               }

               if (autoOpts) {
                  // Scan the node labels
                  for (var eRoute : graph.getPorts(n)) {
                     // Remember its data
                     final NodeSize nSize = eRoute.getBox().getSize();
                     final Shape2 nPlane = eRoute.getLabelPlacer().createNode(nSize, graph.getNodeBounds(n), eRoute.getValue());
                     final Shape2 chPlane = shiftedCopy(nPlane);

                     // Check if visible
                     final boolean isOk = exInclude == null || exInclude.contains(eRoute);
                     final ShapePlane nNode = new ShapePlane(new PlaneRef(eRoute, nPlane),
                                                             chPlane,
                                                             isOk);

                     coll.add(nNode);
                     // Add
                     if (isOk) {
                        collVis.add(nNode);
                     }
                  }
               }
               else {
                  final ContextConfig[] vCfg = (ContextConfig[]) rtOpts;
                  if (vCfg != null){
                     for (var nCfg : vCfg) {
                        // Place the shape at the center of the node bounds
                        final Shape2 eShape = GraphUtils.offsetBy(nCfg.getShape(), bRect.getX() + 0.5d * bRect.getWidth(),
                                                                       bRect.getY() + 0.5d * bRect.getHeight());
                        final Shape2 chPlane = shiftedCopy(eShape);

                        // Check if ok
                        final boolean isOk = exInclude == null || exInclude.contains(nCfg);

                        final ShapePlane sNode = new ShapePlane(new PlaneRef(nCfg, eShape), chPlane, isOk);
                        coll.add(sNode);

                        // Add
                        if (isOk) {
                           collVis.add(sNode);
                        }
                     }
                  }
               }
            }
         }
      }

      if (chSegment || chShape) {
         // Second, look at edges
         final EdgeIterator iter = graph.edges();
         for (Edge ex; iter.isValid(); iter.next())
         {
            ex = iter.edge();

            if (chSegment) {
               // Remove straight joints and process the segments
               final PointPath path = wrapPlanes(graph.getRouteChain(ex));
               final SegmentIterator segIt = path.segmentCursor();
               // The index counts segments in path order after aligned joints are removed;
               // neighbouring segments differ by exactly one.
               for (int i = 0; segIt.isValid(); segIt.next()) {
                  // Extract new span
                  final LineSegment ls = segIt.segment();

                  // Add check (enabled by default)
                  final boolean isOk = exInclude == null || exInclude.contains(ex);

                  final SegmentPlane sPlane = new SegmentPlane(ex, ls, i++, isOk);
                  coll.add(sPlane);
                  // Add
                  if (isOk) {
                     collVis.add(sPlane);
                  }
               }
            }

            if (chShape) {
               Object evOpts = null;
               boolean autoOpts = false;

               if (evReader != null) {
                  evOpts = evReader.read(ex);
               }
               else {
                  autoOpts = true;
               }

               if (autoOpts) {
                  // Scan the edge labels
                  for (var eRoute : graph.getLabels(ex)) {
                     // Remember its data
                     final NodeSize eSize = eRoute.getBox().getSize();
                     final Shape2 ePolygon = eRoute.getStart().createBounds(eSize,
                                                                        graph.getPointList(ex),
                                                                        graph.getNodeBounds(ex.source()),
                                                                        graph.getNodeBounds(ex.target()), eRoute.getValue());
                     final Shape2 chPlane = shiftedCopy(ePolygon);

                     // Add check (enabled by default)
                     final boolean isOk = exInclude == null || exInclude.contains(eRoute);

                     final ShapePlane ePlane = new ShapePlane(new PlaneRef(eRoute, ePolygon),
                                                              chPlane,
                                                              isOk);

                     coll.add(ePlane);
                     // Add
                     if (isOk) {
                        collVis.add(ePlane);
                     }
                  }
               }
               else {
                  // Map the configured shapes if there are any
                  final ContextConfig[] vCfg = (ContextConfig[]) evOpts;
                  if (vCfg != null) {
                     for (var eCfg : vCfg) {
                        // Configured edge shapes are copied as they are and not placed relative to
                        // the edge.
                        final Shape2 ePlane = new Shape2(eCfg.getShape());
                        final Shape2 chPlane = shiftedCopy(ePlane);

                        final boolean isOk = exInclude == null || exInclude.contains(eCfg);

                        final ShapePlane ePln = new ShapePlane(new PlaneRef(eCfg, ePlane),
                                                               chPlane,
                                                               isOk);
                        coll.add(ePln);

                        // Add
                        if (isOk) {
                           collVis.add(ePln);
                        }
                     }
                  }
               }
            }
         }
      }

      return coll;
   }

   /**
    * Removes middle points of a path that lie on a straight line between their neighbours and
    * continues in the same direction. The list is changed in place and needs at least two points;
    * fewer make the first lookups fail.
    */
   private static PointPath wrapPlanes(final Guard collEdge)
   {
      ListNode leftLink;
      ListNode spanLink;
      ListNode rightLink;

      // point collection
      Point left;
      Point pnt;
      Point right;

      // Remove all middle points that lie on a straight line
      leftLink = collEdge.head();
      left = (Point) leftLink.getValue();

      spanLink = leftLink.getPrev();
      pnt = (Point) spanLink.getValue();

      rightLink = spanLink.getPrev();
      right = null;

      while (rightLink != null)
      {
         // update dynamic
         right = (Point) rightLink.getValue();
         // The next link is read before the middle cell may be removed, so the walk does not
         // depend on links of a removed cell.
         final ListNode nextLink = rightLink.getPrev();

         // remove
         if (isAligned(left, pnt, right))
         {
            // Remove point, the left point stays
            collEdge.unlink(spanLink);
         }
         else {
            // Jump
            leftLink = spanLink;
            left = pnt;
         }

         spanLink = rightLink;
         pnt = right;
         rightLink = nextLink;
      }

      // Create the solved path
      return new PointPath(collEdge);
   }

   /**
    * Returns true if the two segments AB and BC are on a same straight line.
    *
    * @param p1
    *        first point
    * @param p2
    *        second point
    * @param p3
    *        third point
    *
    * @return true if p1p2 ~ p2p3
    */
   private static boolean isAligned(final Point p1,
                                    final Point p2,
                                    final Point p3)
   {
      return Geometry.isCollinear(p1, p2, p3) && isMonotonic(p1, p2, p3);
   }

   /**
    * True when the middle point does not turn back on either axis. Example: (0,0),(2,0),(1,0) is
    * collinear but fails here, so a point where the path reverses is kept.
    */
   private static boolean isMonotonic(Point p1, Point p2, Point p3) {
      // Check the orientation
      return (p1.x > p2.x) == (p2.x > p3.x) &&
             (p1.y > p2.y) == (p2.y > p3.y);
   }

   /**
    * Walks the conflicts between segments of different edges that lie on each other and removes
    * the pairs that these conflicts already explain from the result list. The map holds, per edge,
    * every segment pair recorded for that edge.
    */
   private static void resolveConflicts(ArrayList<Listener> chks,
                                        ArrayList<Listener> confs,
                                        final EdgeMap map)
   {
      // Conflicts that are already handled
      final NodeSet exc = new NodeSet(confs.size());

      // Scan results for invalid conflicts
      for (int i = 0; i < confs.size(); ++i)
      {
         // Check every edge of conflict.
         final Listener lsn = confs.get(i);

         // Shared point, if the conflict has just one
         Point ill = null;

         // Check if where are points
         final List<Point> cones = (List) lsn.getResult();
         // A conflict with fewer than two points is taken to have exactly one; an empty point list
         // fails here. Its single shared point is passed on so other conflicts at the same point
         // can be dropped.
         if (cones.size() < 2) {
            // So get the linking point
            ill = cones.get(0);

            // And set it
            exc.add(lsn);
         }

         // Resolve parents
         final Edge eA = (Edge) lsn.getFirst();
         final Edge eB = (Edge) lsn.getSecond();

         // Map them for quickness of access
         final ArrayList<Listener> iA = (ArrayList<Listener>) map.get(eA);
         final ArrayList<Listener> iB = (ArrayList<Listener>) map.get(eB);

         // Solve pairs in the arrays
         pruneCandidates(lsn, eA, eB, chks, ill, iA, exc);
         pruneCandidates(lsn, eA, eB, chks, ill, iB, exc);
      }
   }

   private static void pruneCandidates(Listener lsn,
                                       Edge eA,
                                       Edge eB,
                                       ArrayList<Listener> chks,
                                       Point ill,
                                       ArrayList<Listener> iA,
                                       NodeSet exc)
   {
      // Scan all conflicts of the edge
      for (int j = 0; j < iA.size(); ++j)
      {
         final Listener oLsn = iA.get(j);

         final List<Point> tcones = (List) oLsn.getResult();
         // Only pairs that touch at a single point are candidates for removal; pairs with two or
         // more points always stay.
         if (tcones.size() < 2) {
            if (ill != null) {
               // Remove on duplicate
               if (!exc.contains(oLsn) && ill.equals(tcones.get(0))) {
                  chks.remove(oLsn);
                  exc.add(oLsn);
               }
               // With a shared point known, the index check below is skipped for this pair.
               continue;
            }

            final Edge pA = (Edge) oLsn.getFirst();
            final Edge pB = (Edge) oLsn.getSecond();

            if ((pA.equals(eA) && pB.equals(eB)) ||
                (pA.equals(eB) && pB.equals(eA)))
            {
               int indexList0 = lsn.offsetX;
               int indexList1 = lsn.offsetY;

               int indexTest0;
               int indexTest1;

               // The other pair may list the two edges in swapped order, so its indexes are
               // swapped to line up with the first and second edge of the conflict.
               if (pA.equals(eA)) {
                  indexTest0 = oLsn.offsetX;
                  indexTest1 = oLsn.offsetY;
               }
               else {
                  indexTest0 = oLsn.offsetY;
                  indexTest1 = oLsn.offsetX;
               }

               //--- Check the indexes
               int nDelta1 = Math.abs(indexList0 - indexTest0);
               int nDelta2 = Math.abs(indexList1 - indexTest1);

               // Neighbouring segments
               if (nDelta1 == 1 || nDelta2 == 1) {
                  // Remove it when its point lies on one of the segments
                  final Point o = tcones.get(0);
                  if (lsn.firstEdge.isNearPoint(o) || lsn.secondEdge.isNearPoint(o))
                  {
                     chks.remove(oLsn);
                  }
               }
            }
         }
      }
   }

   /**
    * Returns a copy grown by the tolerance on each side in width and height, with the original
    * location put back after resizing. Example: a 10 by 4 shape becomes 10.002 by 4.002.
    */
   private static Shape2 shiftedCopy(final Shape2 eShape)
   {
      // Copy, reset and return
      final Shape2 chPlane = new Shape2(eShape);
      final Point ln0 = chPlane.getAnchor();

      // enlarge the size
      chPlane.setSize(eShape.getWidth() + 2 * TOLERANCE,
                      eShape.getHeight() + 2 * TOLERANCE);

      // Reset
      chPlane.setAnchor(ln0.getX(), ln0.getY());

      // Return
      return chPlane;
   }

   /**
    * Returns the crossing point of two segments, or where one touches an end of the other, or null
    * if they meet nowhere.
    */
   final static Point sharedCorner(final LineSegment s1, final LineSegment s2)
   {
      // Get the intersection
      Point result = LineSegment.intersection(s1, s2);

      // If NULL, the segments may still touch at an end point
      if (result == null) {
         // Check obvious, we have 4 end comparisons to do
         result = findCorner(s1, s2);
         // Both orders are tried because only the ends of the second argument are tested against
         // the first.
         if (result == null) {
            result = findCorner(s2, s1);
         }
      }

      return result;
   }

   private static Point findCorner(final LineSegment s1, final LineSegment s2)
   {
      Point r;

      r = s2.getStart();
      if (s1.isNearPoint(r)){
         return r;
      }

      // Next
      r = s2.getEnd();
      if (s1.isNearPoint(r)) {
         return r;
      }

      return null;
   }

   /**
    * Pairs the label or the configuration that produced a plane with its shape.
    */
   static final class PlaneRef
   {
      /**
       * Exactly one of the two references is set, depending on the constructor used.
       */
      private LabelState pointRef;
      private ContextConfig boxRef;

      private final Shape2 shape;

      PlaneRef(final LabelState willRef, final Shape2 plane) {
         // Simple constructor
         this.pointRef = willRef;
         this.shape = plane;
      }

      PlaneRef(final ContextConfig cachedObj, final Shape2 plane) {
         // Simple constructor
         this.boxRef = cachedObj;
         this.shape = plane;
      }

      public final Shape2 getShape() {
         return shape;
      }

      public final Object getRef() {
         return pointRef != null ? pointRef : boxRef;
      }
   }

   // Collects overlapping pairs of entities
   private static class PairCollector implements Sorter.PairCallback
   {
      private static final int KIND_POINT = 0;
      private static final int KIND_SEGMENT = 1;
      private static final int KIND_PLANE = 2;

      // Adds all connections in this list
      private final ArrayList<Listener> points;

      // Add all conflicts to this list
      private final ArrayList<Listener> edges;

      // Conflicts per edge
      private final EdgeMap index;

      PairCollector(final ArrayList<Listener> posibA,
                    final ArrayList<Listener> posibB,
                    final EdgeMap maper)
      {
         this.points = posibA;
         this.edges = posibB;
         this.index = maper;
      }

      /**
       * Pairs where neither side is visible are dropped; a pair with one visible side is always
       * tested.
       */
      @Override
      public void accept(Object entity1, Object entity2)
      {
         // At least one of them has to be checked
         if (((Placeable) entity1).isVisible() == false &&
             ((Placeable) entity2).isVisible() == false)
         {
            // Ignore these two
            return;
         }

         byte t1 = classify(entity1);
         byte t2 = classify(entity2);

         Listener conn = null;

         // Check points
         if (t1 == KIND_POINT && t2 == KIND_POINT) {
            conn = connectPoints(entity1, entity2);
         }
         else if (t1 == KIND_SEGMENT && t2 == KIND_SEGMENT)
         {
            conn = connectSegments(entity1, entity2);
         }
         else if (t1 == KIND_PLANE && t2 == KIND_PLANE)
         {
            conn = connectPlanes(entity1, entity2);
         }
         else if ((t1 == KIND_POINT && t2 == KIND_SEGMENT) ||
                  (t1 == KIND_SEGMENT && t2 == KIND_POINT))
         {
            // Pair
            conn = connectPointSegment(entity1, entity2);
         }
         else if ((t1 == KIND_POINT && t2 == KIND_PLANE) ||
                  (t1 == KIND_PLANE && t2 == KIND_POINT))
         {
            conn = connectPointPlane(entity1, entity2);
         }
         else if ((t1 == KIND_SEGMENT && t2 == KIND_PLANE) ||
                  (t1 == KIND_PLANE && t2 == KIND_SEGMENT))
         {
            conn = connectSegmentPlane(entity1, entity2);
         }

         if (conn != null) {
            // They are valid.
            points.add(conn);
         }
      }

      /**
       * Every entity added to the collection is one of these three kinds; any other type is an
       * error.
       */
      private byte classify(final Object entity)
      {
         // Look at classes of objects and track them
         if (entity instanceof OverlapFinder.PointPlane)
         {
            return KIND_POINT;
         }

         if (entity instanceof SegmentPlane)
         {
            return KIND_SEGMENT;
         }

         if (entity instanceof ShapePlane)
         {
            return KIND_PLANE;
         }

         // Unexpected type
         throw new IllegalStateException("Unknown plane object!");
      }

      private Listener connectPoints(Object entity1, Object entity2)
      {
         // Points are trivial, no further test, check convert and add
         final PointPlane pn1 = (PointPlane) entity1;
         final PointPlane pn2 = (PointPlane) entity2;

         final Node2 node1 = pn1.getPoint();
         final Node2 node2 = pn2.getPoint();

         // Kind 0: node and node
         final Listener conn = new Listener((byte) 0, node1, node2);

         return conn;
      }

      private Listener connectSegments(Object entity1, Object entity2)
      {
         final Listener list;
         final SegmentPlane sp1 = (SegmentPlane) entity1;
         final SegmentPlane sp2 = (SegmentPlane) entity2;

         // Segments are easy too, but its vertices that make it difficult
         final LineSegment s1 = sp1.getSegment();
         final LineSegment s2 = sp2.getSegment();

         final Edge edge1 = sp1.getNode();
         final Edge edge2 = sp2.getNode();

         // Segment indexes within their edges
         final int po1 = sp1.index, po2 = sp2.index;

         // Check if they share a point
         Point ceter = sharedCorner(s1, s2);
         if (ceter == null)
         {
            // Forget this
            list = null;
         }
         else {
            Point strA, endA, strB, endB;

            strA = s1.getStart();
            endA = s1.getEnd();

            strB = s2.getStart();
            endB = s2.getEnd();

            // Two segments of one edge that are neighbours and meet only at their common joint are
            // a normal bend and not an overlap.
            if (edge1.equals(edge2))
            {
               // Neighbouring segments of one edge that meet at their joint
               if (Math.abs(po1 - po2) == 1 &&
                   ((endA.equals(strB) && endA.equals(ceter)) ||
                    (endB.equals(strA) && endB.equals(ceter))))
               {
                  return null;
               }

               list = addEdge(s1, s2, edge1, edge2, po1, po2);
            }
            else if (isNeighbour(s1, s2))
            {
               // Segments of different edges lying on each other
               list = addEdge(s1, s2, edge1, edge2, po1, po2);

               // They are now posible conflicts
               edges.add(list);
            }
            else {
               // Segments of different edges that meet where one of them starts after its first
               // segment touch only at a bend and are not reported.
               if ((po1 > 0 && ceter.equals(strA)) ||
                   (po2 > 0 && ceter.equals(strB)))
               {
                  // They only touch at a bend
                  return null;
               }
               else {
                  list = addEdge(s1, s2, edge1, edge2, po1, po2);
               }
            }
         }

         // Done
         return list;
      }

      private boolean isNeighbour(LineSegment s1, LineSegment s2)
      {
         // Check if they are possible neighboors
         if (s1.getSlope() == s2.getSlope()) {
            Point strA, endA, strB, endB;

            strA = s1.getStart();
            endA = s1.getEnd();

            strB = s2.getStart();
            endB = s2.getEnd();

            // Allow midpoint confine or equivalence
            if ((strA.equals(strB) && endA.equals(endB)) ||
                (strA.equals(endB) && endA.equals(strB)) ||
                s1.isNearPoint(strB) || s1.isNearPoint(endB) ||
                s2.isNearPoint(strA) || s2.isNearPoint(endA)) {
               return true;
            }
         }

         return false;
      }

      /**
       * Every segment pair is registered under both edges, so pruning can find it from either
       * edge.
       */
      private Listener addEdge(LineSegment s1, LineSegment s2, Edge edge1, Edge edge2, int po1, int po2)
      {
         Listener list;

         // Kind 1: segment and segment
         list = new Listener((byte) 1, edge1, edge2, s1, s2, po1, po2);

         // Conflict lists are created on demand
         ArrayList<Listener> iA = (ArrayList<Listener>) index.get(edge1);
         if (iA == null) {
            iA = new ArrayList<>();
            index.put(edge1, iA);
         }

         // Now the second
         ArrayList<Listener> iB = (ArrayList<Listener>) index.get(edge2);
         if (iB == null) {
            iB = new ArrayList<>();
            index.put(edge2, iB);
         }

         // Remember the collision pairs and add the object as both pairs
         iA.add(list);
         iB.add(list);

         return list;
      }

      private Listener connectPlanes(Object entity1, Object entity2)
      {
         Listener list = null;
         final ShapePlane pl1 = (ShapePlane) entity1;
         final ShapePlane pl2 = (ShapePlane) entity2;

         // Check fit
         if (Shape2.intersects(pl1.getPlane(),
                               pl2.getPlane(),
                               TOLERANCE))
         {
            final PlaneRef plo1 = pl1.getEdge();
            final PlaneRef plo2 = pl2.getEdge();

            // Kind 2: shape and shape
            list = new Listener((byte) 2, plo1, plo2);
         }

         return list;
      }

      private Listener connectPointSegment(Object entityA, Object entityB)
      {
         final Listener list;

         final PointPlane node;
         final SegmentPlane edge;

         // The argument order is not fixed, so the point entity is found by type.
         node = entityA instanceof PointPlane ? (PointPlane) entityA :
            (PointPlane) entityB;
         edge = entityA instanceof PointPlane ? (SegmentPlane) entityB :
            (SegmentPlane) entityA;

         // Retrieve planes
         final Rect plane = node.getBox();
         final LineSegment span = edge.getSegment();

         // Check if have collision
         if (span.overlapsRect(plane)) {
            // Got it, convert
            Node2 vrt = node.getPoint();
            Edge ex = edge.getNode();

            // Kind 3: node and segment
            list = new Listener((byte) 3, vrt, ex, span);
         }
         else {
            list = null;
         }

         return list;
      }

      private Listener connectPointPlane(Object entityA, Object entityB)
      {
         final Listener list;
         final PointPlane node;
         final ShapePlane plane;

         node = entityA instanceof PointPlane ? (PointPlane) entityA :
            (PointPlane) entityB;
         plane = entityA instanceof PointPlane ? (ShapePlane) entityB :
            (ShapePlane) entityA;

         // Retrieve box
         final Rect box = node.getBox();

         // Check if have collision
         if (Shape2.intersectsRect(plane.getPlane(),
                                   box,
                                   TOLERANCE))
         {
            final PlaneRef box2 = plane.getEdge();

            // Kind 4: node and shape
            list = new Listener((byte) 4, node.getPoint(), box2);
         }
         else {
            list = null;
         }

         return list;
      }

      private Listener connectSegmentPlane(Object entityA, Object entityB)
      {
         final Listener list;

         final SegmentPlane edge;
         final ShapePlane plane;

         edge = entityA instanceof SegmentPlane ? (SegmentPlane) entityA : (SegmentPlane) entityB;
         plane = entityA instanceof SegmentPlane ? (ShapePlane) entityB : (ShapePlane) entityA;

         final LineSegment span = edge.getSegment();

         // Check if have collision
         if (Shape2.intersectsSegment(plane.getPlane(),
                                      span,
                                      TOLERANCE))
         {
            // Also reference the Edge
            final Edge ex = edge.getNode();
            final PlaneRef box2 = plane.getEdge();

            // Kind 5: segment and shape
            list = new Listener((byte) 5, ex, box2, span);
         }
         else {
            list = null;
         }

         return list;
      }
   }

   private interface Placeable extends Boundable
   {
      // Check if the object is visible.
      boolean isVisible();
   }

   // Contains data for point/node
   private static class PointPlane implements Placeable
   {
      private final Node2 point;
      private final Rect bounds;
      private final boolean visible;

      PointPlane(Node2 point, Rect plane, boolean use) {
         this.point = point;
         this.bounds = plane;
         this.visible = use;
      }

      @Override
      public Rect getBox() {
         return bounds;
      }

      Node2 getPoint() {
         return point;
      }

      @Override
      public boolean isVisible() {
         return visible;
      }
   }

   // Contains segment data and its edge
   private static class SegmentPlane implements Placeable
   {
      private final Edge node;
      private final LineSegment segment;
      private final Rect bounds;
      private final boolean visible;

      final int index;

      SegmentPlane(Edge e, LineSegment span, int idx, boolean use)
      {
         this.node = e;
         this.segment = span;
         this.index = idx;

         this.bounds = boundsOf(span);
         this.visible = use;
      }

      Edge getNode() {
         return node;
      }
      
      LineSegment getSegment() {
         return segment;
      }
      
      @Override
      public Rect getBox() {
         return bounds;
      }
      
      /**
       * Bounds of a horizontal or vertical segment have zero height or width.
       */
      private static Rect boundsOf(LineSegment ls)
      {
         Point p0 = ls.getStart();
         Point p1 = ls.getEnd();
         
         // Prepare all
         double ax = Math.min(p0.x, p1.x);
         double bx = Math.max(p0.x, p1.x);
         double ay = Math.min(p0.y, p1.y);
         double by = Math.max(p0.y, p1.y);
         
         // Compute
         return new Rect(ax, ay,
                         bx - ax,
                         by - ay);
      }
      
      @Override
      public boolean isVisible() {
         return visible;
      }
   }
   
   // Contains a shape and the object that produced it
   private static class ShapePlane implements Placeable 
   {
      private final PlaneRef edge;
      private final Shape2 shape;
      private final boolean visible;
      
      ShapePlane(PlaneRef obj, Shape2 plane, boolean b) {
         this.edge = obj;
         this.shape = plane;
         this.visible = b;
      }
      
      PlaneRef getEdge() {
         return edge;
      }
      
      Shape2 getPlane() {
         return shape;
      }
      
      @Override
      public Rect getBox() {
         return shape.getBounds();
      }
      
      @Override
      public boolean isVisible() {
         return visible;
      }
   }
}
