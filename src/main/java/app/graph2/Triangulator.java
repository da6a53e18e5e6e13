package app.graph2;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class for triangulation operations.
 */
public final class Triangulator
{
   private Triangulator()
   {
   }

   /**
    * Triangulates the graph and returns an edge in the result.
    * All edges of the graph are removed first. The {@link Reader}
    * given provides a mapping from vertices in the graph to {@link Point}s.
    * @param graph the backing graph.
    * @param mapper the {@link Point} mapper.
    * @param visited nullable map for auxiliary use. Will be a new map if given as <code>null</code>.
    * @return the edge or <code>null</code> if the graph is/can be empty.
    */
   @Nullable
   public static final Edge triangulate(@Nonnull final Graph graph,
      @Nonnull final Reader mapper, @Nullable final EdgeMap visited)
   {
      int[] _cond_ = Guard.getGuard();
      // remove all edges of the graph
      EdgeIterator edges = graph.edges();
      while (edges.hasMore())
      {
         // Every existing edge is dropped so the triangulation is built from the nodes alone.
         graph.removeEdge(edges.edge());
         edges.advance();
         if (_cond_ == null) break;
      }

      // store nodes so we can call triangulatePolygon
      NodeList2 nodes = new NodeList2(graph.nodes());
      
      // order the vertices
      nodes.sort(new PointComparator(mapper));
      
      // use the general triangulator
      return triangulatePolygon(graph, nodes, mapper, visited);
   }

   /**
    * Triangulates collection of {@link Point}s and inserts them and produced
    * edges into the graph and node map given.
    * @param points the points, not <code>null</code>.
    * @param graph the graph to produce into, not <code>null</code>.
    * @param vertices the map to use for new point to node mapping, not <code>null</code>.
    * @param visited optional visited map.
    * @return the edge produced or <code>null</code>.
    */
   @Nullable
   public static final Edge triangulateInto(@Nonnull final Guard points,
      @Nonnull final Graph graph, @Nonnull final NodeMap vertices,
      @Nullable final EdgeMap visited)
   {
      // The graph is cleared first, so only the given points end up in it; the node map is written
      // to but not cleared.
      graph.clear();
      
      int[] _cond_ = Guard.getGuard();
      // add the points in reverse order, one new node each
      Guard reversePoints = new Guard(points.cursor());
      // Nodes are created in reverse point order; they are sorted by point before
      // triangulatePolygon inserts them.
      reversePoints.reverse();
      
      Cursor2 pts = reversePoints.cursor();
      while(pts.hasMore())
      {
         vertices.put(graph.addNode(), pts.current());
         pts.advance();
         if(_cond_ == null) break;
      }

      NodeList2 nodes = new NodeList2(graph.nodes());
      nodes.sort(new PointComparator(vertices));
      return triangulatePolygon(graph, nodes,
         vertices, visited);
   }

   /**
    * Utility method to complete triangulation and refinement in one operation. If 
    * <code>visited</code> is <code>null</code>, a temporary visited structure is 
    * allocated and disposed of upon completion of the operation. The {@link Reader}
    * given provides a mapping from vertices in the graph to {@link Point}s.
    * @param graph the graph to operate on.
    * @param mapper forward mapping from nodes to {@link Point}s
    * @param visited optional map.
    * @return an edge in the triangulated graph.
    */
   @Nullable
   public static final Edge triangulateAndRefine(@Nonnull final Graph graph,
      @Nonnull final Reader mapper, @Nullable EdgeMap visited)
   {
      boolean isTmpMap = false;

      if(visited == null)
      {
         visited = graph.newEdgeMap();
         isTmpMap = true;
      }

      Edge first = triangulate(graph, mapper, visited);

      // refine the triangulation by edge flipping
      if (first != null)
      {
         flipEdges(graph, mapper, visited, first);
      }

      if (isTmpMap)
      {
         // Only a map allocated here is released; a caller-supplied map stays owned by the caller.
         graph.releaseEdgeMap(visited);
      }

      return first;
   }

   /**
    * Leverages edge flipping to refine a triangulated graph into a Delaunay graph. An
    * arbitrary edge in this graph should be provided as well.
    * @param graph graph to refine.
    * @param forward mapping from nodes to {@link Point}s.
    * @param visited map from each edge to its paired edge.
    * @param origin first edge in the graph at which to initiate edge traversal.
    * @return the number of flipping operations performed.
    */
   private static final int flipEdges(@Nonnull final Graph graph, 
      @Nonnull final Reader forward,
      @Nonnull final EdgeMap visited, @Nonnull final Edge origin)
   {
      int[] _cond_ = Guard.getGuard();
      // Three or fewer nodes cannot form two triangles sharing an edge, so there is nothing to
      // flip.
      if(graph.nodeCount() <= 3)
      {
         return 0;
      }

      int edgeIndex = graph.edgeCount();
      int flips = 0;

      // one flag per edge index
      boolean[] visits = new boolean[edgeIndex];

      // mark the edges on the walk that starts and ends at the origin edge
      Edge current = origin;
      do
      {
         // Edges on the walk from the origin back to itself are flagged so the loop below never
         // flips them.
         visits[current.index()] = true;
         current = oppositeEdge(current, visited);

      }while(origin != current);

      // work queue holding every edge of the graph
      ElementSet enc = new ElementSet(graph.edges());

      // visit all edges in our queue
      while(!enc.isEmpty())
      {
         Edge i = enc.head2();

         Edge j = (Edge)visited.read(i);
         boolean seen = visits[i.index()];
         if(_cond_ == null) return seen ? 1 : 0;
         // An edge is skipped when it or its paired edge is flagged, so both halves of a flagged
         // pair stay fixed.
         if(seen || visits[j.index()]) continue;

         Edge i_prime = oppositeEdge(j, visited);
         Edge j_prime = oppositeEdge(i, visited);

         Point d = (Point)forward.read(i_prime.source());
         Point a = (Point)forward.read(i_prime.target());
         Point b = (Point)forward.read(j_prime.source());
         Point c = (Point)forward.read(j_prime.target());

         // check for a convex quadrilateral and then the inCircle condition.
         boolean swapped = Geometry.isLeftTurn(c,d,a) && Geometry.isLeftTurn(a,b,c) &&
            Geometry.inCircle(d,a,b,c) > 0;  // swap on strict inequality

         // Flipping happens only when both triangles make a convex quad and the fourth point lies
         // strictly inside the circle; equality leaves the edge, so cocircular points cannot flip
         // back and forth.
         if(swapped)
         {
            Edge j_next = oppositeEdge(i_prime, visited);
            Edge i_next = oppositeEdge(j_prime, visited);
            
            // enqueue the surrounding edges of the quad again.
            enc.add(i_prime);
            // The four outer edges of the quad are queued again because the flip may have made one
            // of them illegal.
            enc.add(j_next);

            enc.add(j_prime);
            enc.add(i_next);

            // reroute i and j to get new I and J
            graph.reconnect(i, j_next, j_prime, Placement.AFTER, 
               Placement.AFTER);

            graph.reconnect(j, i_next, i_prime, Placement.AFTER, 
               Placement.AFTER);

            flips++;
         }

         if(_cond_ == null) break;
      }

      return flips;
   }

   /**
    * Triangulates the given vertices into the graph, one vertex at a time.
    * Leading vertices whose point equals the first one are dropped.
    * @param graph the graph to produce into.
    * @param vertices nodes of the graph in the order they are inserted.
    * @param forward mapping from each vertex to {@link Point}s that it represents.
    * @param visited optional map from each edge to its paired edge.
    * @return an edge of the graph or <code>null</code> if the graph is empty or
    *    has no edges.
    */
   @Nullable
   private static Edge triangulatePolygon(@Nonnull final Graph graph, 
      @Nonnull final NodeList2 vertices, @Nonnull final Reader forward,
      @Nullable EdgeMap visited)
   {
      int[] _cond_ = Guard.getGuard();
      // With no nodes there is nothing to build, and no temporary map is allocated.
      if(graph.isEmpty()) return null;

      boolean collinear = false;
      boolean ownsVisited = false;

      // must set a visited edge-map to use a temporary
      if (visited == null)
      {
         visited = graph.newEdgeMap();
         ownsVisited = true;
      }

      Node2 v_prev = vertices.head2();
      Point prev_point = (Point)forward.read(v_prev);

      // pop off any duplicate values.
      while(true)
      {
         if(!vertices.isEmpty())
         {
            // Leading vertices equal to the first point are removed; if none remain, collinear is
            // set and no edges are created.
            collinear = prev_point.equals(forward.read(vertices.first()));
            if(_cond_ == null) break;
            if(collinear)
            {
               vertices.head2();
               continue;
            }
         }
         collinear = vertices.isEmpty();
         break;
      }

      if(!collinear)
      {
         Node2 v = vertices.head2();
         prev_point = (Point)forward.read(v);

         // start with a pair of opposite edges between the first two vertices
         Edge prev = graph.addEdge(v_prev, v);
         Edge curr = graph.addEdge(v, v_prev);
         visited.set(prev, curr);
         visited.set(curr, prev);

         v_prev = v;
      } 

      // move the vertices into the triangulation one at a time
      NodeIterator vertIter = vertices.iterator4();
      boolean release = ownsVisited;

      while(vertIter.hasMore())
      {
         // the last edge of the previous vertex runs along the hull
         Edge boundary = v_prev.lastOutEdge();
         Node2 v = vertIter.node();
         Point curr_point = (Point)forward.read(v);

         // A point equal to the last inserted one is reported and skipped, because inserting it
         // would create zero-length edges.
         boolean identical = curr_point.equals(prev_point);
         if(_cond_ == null)
         {
            release = identical;
            break;
         }

         if(identical)
         {
            Logger.log("PRECONDITION VIOLATED! Identical points " +
               "given to Triangulator!");
         }
         else
         {
            v_prev = v;
            prev_point = curr_point;

            // walk along the boundary while the point lies left of it
            do
            {
               // The walk moves along the boundary until the new point is no longer to the left of
               // the current edge, finding where the visible part starts.
               boundary = boundaryEdge(boundary, visited);
            }while(isLeftOf(curr_point, boundary, forward));

            do
            {
               Edge precede = oppositeEdge(boundary, visited);
               Edge succeed = graph.createEdge(
                  precede.source(), precede,
                  v, null, Placement.AFTER, Placement.AFTER);

               // Each new edge gets a reverse edge, and both are recorded as each other's pair so
               // later walks can cross between them.
               Edge dual_succeed = graph.addEdge(v, precede.source());

               visited.set(succeed, dual_succeed);
               visited.set(dual_succeed, succeed);            

               boundary = precede;

            }while(isLeftOf(curr_point, boundary, forward));
         }

         vertIter.advance();
      }

      if(release)
      {
         graph.releaseEdgeMap(visited);
      }

      // A graph with nodes but only one distinct point has no edges and gives null.
      return graph.edgeCount() == 0 ? null: graph.lastEdge();
   }

   /**
    * Compares two nodes in a graph by ordering them according to their points,
    * using the natural ordering of the {@link Point}s.
    */
   private static final class PointComparator implements Comparator<Object>
   {
      private final Reader comparator;

      /**
       * Constructs this comparator with the mapper to use.
       * @param comparator the {@link Point} mapper.
       */
      public PointComparator(final Reader comparator)
      {
         this.comparator = comparator;
      }

      /**
       * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
       */
      @Override
      public final int compare(final Object o1, final Object o2)
      {
         Point p1 = (Point)comparator.read(o1);
         return p1.compareTo(comparator.read(o2));
      }
   }

   /**
    * Returns the boundary edge: the mapped next edge of the given edge, or of
    * the first edge of its origin if it has no next edge.
    * @param edge edge to consider.
    * @param forward mapping from edges to edges.
    * @return the mapped edge.
    */
   @Nonnull
   private static Edge boundaryEdge(@Nonnull Edge edge, @Nonnull final Reader forward)
   {
      Edge start = edge.nextOutEdge();
      if(start == null) start = edge.source().firstOutEdge();
      return (Edge)forward.read(start);
   }

   /**
    * Returns the edge before the mapped edge, or the last edge of the mapped
    * edge's origin if there is no edge before it.
    * @param edge the edge to consider.
    * @param forward mapping from edges to edges to read from.
    * @return the resulting edge.
    */
   @Nonnull
   private static Edge oppositeEdge(@Nonnull Edge edge, @Nonnull final Reader forward)
   {
      edge = (Edge)forward.read(edge);
      Edge twin = edge.prevPrimary();
      return twin == null ? edge.source().lastOutEdge(): twin;
   }

   /**
    * Returns true if the given point lies to the left of the provided edge's directed line.
    * @param v the point to check, not <code>null</code>.
    * @param boundary the boundary edge, not <code>null</code>.
    * @param forward for mapping purposes.
    * @return <code>true</code> if the orientation of the point and the edge's
    *    end points is positive.
    */
   private static boolean isLeftOf(@Nonnull final Point v, 
      @Nonnull final Edge boundary, @Nonnull final Reader forward)
   {
      Point bo = (Point)forward.read(boundary.source());
      Point bo1 = (Point)forward.read(boundary.target());
      // A point on the line gives 0 and counts as not left, so collinear points stop the walks
      // above.
      return Geometry.orientation(v, bo, bo1) > 0;
   }
}
