/*
 * Enumerates edge paths from a start node to an end node, or closed cycles through start when both
 * are the same node, by a depth-first search that resumes where it stopped. buildMarks first flags
 * edges the search must skip. FragmentIterator keeps one open edge iterator per node, a visited
 * flag per node and the current edge list, and hands out a copy each time a complete fragment
 * passes the filter. findFragments drains such an iterator into an array, iterateFragments returns
 * one without a filter, and position reruns a whole search to count.
 */
package app.graph2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

final class FragmentSearch {
   private FragmentSearch() {
   }

   /**
    * Collects the fragments the iterator yields, in search order. The filter is applied inside the
    * search, so rejected edge sets never reach the list; an empty array comes back when nothing is
    * found.
    */
   static final ElementSet[] findFragments(Graph graph, Node2 start, Node2 end, boolean exhaustive, Predicate<ElementSet> filter) {
      ArrayList list = new ArrayList<>();
      int[] guard = Guard.getGuard();
      Cursor2 cursor = new FragmentSearch.FragmentIterator(graph, start, end, exhaustive, filter);

      while (cursor.hasMore()) {
         if (guard == null) {
            break;
         }

         list.add(cursor.current());
         cursor.advance();
         if (guard == null) {
            break;
         }
      }

      return (ElementSet[]) list.toArray(new ElementSet[list.size()]);
   }

   /**
    * Lazy form of findFragments with no filter: each advance computes just one more fragment.
    */
   static final Cursor2 iterateFragments(Graph graph, Node2 start, Node2 end, boolean exhaustive) {
      return new FragmentSearch.FragmentIterator(graph, start, end, exhaustive, null);
   }

   /**
    * Builds the flags the search skips over, starting from an all-false array with one entry per
    * edge. The exhaustive mode flags edges outside the component shared by start and end; the
    * other mode flags edges in blocks that one start–end route never touches.
    */
   static final Reader buildMarks(Graph graph, Node2 start, Node2 end, boolean exhaustive) {
      int[] guard = Guard.getGuard();
      EdgeMap marks = Factory.edgeBooleans(new boolean[graph.edgeCount()]);
      if (exhaustive) {
         markCrossingBonds(graph, start, end, marks);
         if (guard != null) {
            return marks;
         }
      }

      markRingAtoms(graph, start, end, marks);
      return marks;
   }

   /**
    * Flags every edge when start and end get different component numbers. Otherwise it flags each
    * edge that has an endpoint outside start's component, so the search stays inside that
    * component.
    */
   private static void markCrossingBonds(Graph graph, Node2 start, Node2 end, EdgeMap marks) {
      // a temporary edge joins end and start while the components are computed
      Edge closing = graph.connect(end, start);
      int[] guard = Guard.getGuard();
      // One int per node, which countCuts fills with a component number.
      NodeMap components = Factory.nodeInts(new int[graph.nodeCount()]);
      Connectivity.countCuts(graph, components);
      // The closing edge exists only while countCuts numbers the nodes. It is removed before the
      // scan so that it is never flagged and never walked by the search.
      graph.removeEdge(closing);
      int startComponent = components.readInt(start);
      int endComponent = components.readInt(end);
      int marked = 0;
      EdgeIterator edges = graph.edgeIterator();

      while (edges.hasMore()) {
         Edge edge = edges.currentEdge();
         if (endComponent != startComponent || components.readInt(edge.source()) != startComponent || components.readInt(edge.target()) != startComponent) {
            marks.set(edge, true);
         }

         if (marks.readBoolean(edge)) {
            marked++;
         }

         edges.advance();
         if (guard == null) {
            break;
         }
      }
   }

   /**
    * Limits the search to the blocks that one start–end route passes through. The block id of each
    * route edge is collected, and each edge of any other block is flagged. Example: if the route
    * uses edges of blocks 2 and 5, an edge in block 7 is flagged and later skipped.
    */
   private static void markRingAtoms(Graph graph, Node2 start, Node2 end, EdgeMap marks) {
      EdgeMap blockIds = Factory.edgeInts(new int[graph.edgeCount()]);
      int[] guard = Guard.getGuard();
      Connectivity.countBlocksWith(graph, blockIds, (NodeMap) null);
      ElementSet path;
      // For a cycle, the edges at start are used as the route, so each block touching start stays
      // open.
      if (end == start) {
         path = new ElementSet(start.headCursor());
      } else {
         path = Container2.extractPath(graph, start, end, false);
      }

      Set blocks = new HashSet<>();
      EdgeIterator pathEdges = path.newIterator();
      int added;

      while (true) {
         if (pathEdges.hasMore()) {
            added = blocks.add(blockIds.readInt(pathEdges.currentEdge())) ? 1 : 0;
            if (guard == null) {
               break;
            }

            pathEdges.advance();
            continue;
         }

         added = 0;
         break;
      }

      int marked = added;
      EdgeIterator edges = graph.edgeIterator();

      while (edges.hasMore()) {
         Edge edge = edges.currentEdge();
         if (!blocks.contains(blockIds.readInt(edge))) {
            marks.set(edge, true);
         }

         if (marks.readBoolean(edge)) {
            marked++;
         }

         edges.advance();
         if (guard == null) {
            break;
         }
      }

   }

   /**
    * Cursor over fragments. container, start, end and exhaustive fix the search. fragment is the
    * current edge path from start, frontier is the stack of nodes still being explored, visited
    * marks the nodes on that path, and edgeIterators keeps each node's position in its edge list
    * between calls.
    */
   static class FragmentIterator implements Cursor2 {
      final Graph container;
      final Node2 start;
      final Node2 end;
      final boolean exhaustive;
      ElementSet current;
      private ElementSet fragment;
      private NodeList2 frontier;
      private NodeMap visited;
      private NodeMap edgeIterators;
      private Predicate<ElementSet> filter;
      private Reader marks;

      FragmentIterator(Graph container, Node2 start, Node2 end, boolean exhaustive, Predicate<ElementSet> filter) {
         if (container != null && start != null && end != null) {
            // Marks are built before reset because reset already calls findNext, which reads them.
            this.marks = FragmentSearch.buildMarks(container, start, end, exhaustive);
            this.container = container;
            this.start = start;
            this.end = end;
            this.exhaustive = exhaustive;
            this.filter = filter;
            this.reset();
         } else {
            throw new IllegalArgumentException("Arguments need to be non-null");
         }
      }

      @Override
      public void reset() {
         // Fresh visited flags and fresh per-node edge iterators make reset start the enumeration
         // over from the first fragment.
         this.visited = Factory.nodeBooleans(new boolean[this.container.nodeCount()]);
         int[] guard = Guard.getGuard();
         this.edgeIterators = Factory.nodeObjects(new EdgeIterator[this.container.nodeCount()]);
         NodeIterator nodes = this.container.nodeIterator();

         NodeMap targetMap;
         Node2 targetNode;
         boolean targetValue;
         while (true) {
            if (nodes.hasMore()) {
               Node2 node = nodes.current2();
               EdgeIterator edges;
               targetMap = this.edgeIterators;
               targetNode = node;
               targetValue = this.exhaustive;
               if (guard == null) {
                  break;
               }

               // The exhaustive mode walks each node's backward cursor and the other mode its head
               // cursor, so the two modes scan different edges per node.
               if (targetValue) {
                  edges = node.backwardCursorFrom((Edge) null);
               } else {
                  edges = node.headCursor();
               }

               targetMap.set(targetNode, edges);
               nodes.advance();
               if (guard != null) {
                  continue;
               }
            }

            this.frontier = new NodeList2();
            targetMap = this.visited;
            targetNode = this.start;
            targetValue = true;
            break;
         }

         // Start is marked visited so that no path re-enters it except through the end check,
         // which is what closes a cycle when start equals end.
         targetMap.set(targetNode, targetValue);
         this.frontier.addFirst(this.start);
         this.fragment = new ElementSet();
         // Computes the first fragment at once, so hasMore is meaningful right after construction
         // or reset.
         this.current = this.findNext();
      }

      @Override
      public void advance() {
         // Moves on by one fragment; current becomes null once the search is exhausted.
         this.current = this.findNext();
      }

      // depth-first search for the next fragment from start to end
      private ElementSet findNext() {
         int[] guard = Guard.getGuard();

         // Each round takes the node at the head of frontier and continues its saved edge
         // iterator. Because of this, returning in the middle of a scan loses no position.
         searchLoop:
         while (!this.frontier.isEmpty()) {
            Node2 node = this.frontier.head2();
            Object pending = this.edgeIterators.read(node);

            while (true) {
               EdgeIterator edges = (EdgeIterator) pending;

               while (true) {
                  if (edges.hasMore()) {
                     Edge edge = edges.currentEdge();
                     pending = this.marks;
                     if (guard == null) {
                        break;
                     }

                     // marked edges are skipped
                     if (pending != null && this.marks.readBoolean(edge)) {
                        edges.advance();
                        continue;
                     }

                     Node2 opposite = edge.opposite(node);

                     advanced: {
                        notEnd: {
                           backEdge: {
                              // A path ends when it reaches end: the edge into end is appended,
                              // but the search never descends into end.
                              if (opposite != this.end) {
                                 break notEnd;
                              }

                              // a cycle must not close over the edge it started with
                              if (this.start == this.end && !this.fragment.isEmpty() && edge == this.fragment.first()) {
                                 break backEdge;
                              }

                              // The edge is appended only so the full fragment can be tested and
                              // copied. It is removed again on both branches, so fragment goes
                              // back to the path that ends at node.
                              this.fragment.add(edge);
                              edges.advance();
                              if (this.filter == null || this.filter.test(this.fragment)) {
                                 // node is put back on frontier, so the next call resumes its
                                 // iterator just after this edge.
                                 this.frontier.addFirst(node);
                                 ElementSet result = new ElementSet(this.fragment);
                                 this.fragment.remove(this.fragment.last());
                                 return result;
                              }

                              this.fragment.remove(this.fragment.last());
                              if (guard == null) {
                                 break backEdge;
                              }

                              continue;
                           }

                           // In a cycle search, an edge that leads straight back over the first
                           // edge is skipped.
                           edges.advance();
                           if (guard != null) {
                              break advanced;
                           }
                        }

                        // An unvisited neighbour extends the path. node is stacked beneath it, the
                        // edge is appended, node's iterator moves past the edge, and the scan
                        // continues with the neighbour's own iterator. A visited neighbour falls
                        // through to the plain advance, so no node appears twice in a path.
                        if (!this.visited.readBoolean(opposite)) {
                           this.visited.set(opposite, true);
                           this.frontier.addFirst(node);
                           this.fragment.add(edge);
                           edges.advance();
                           edges = (EdgeIterator) this.edgeIterators.read(opposite);
                           node = opposite;
                           if (guard != null) {
                              break advanced;
                           }
                        }

                        edges.advance();
                     }

                     if (guard != null) {
                        continue;
                     }
                  }

                  // When node's edges are used up, the edge that led into node is dropped and node
                  // is unmarked, so other paths may pass through it. Its iterator is also rewound
                  // so that a later visit scans all its edges again.
                  if (!this.fragment.isEmpty()) {
                     this.fragment.remove(this.fragment.last());
                  }

                  this.visited.set(node, false);
                  edges.reset();
                  if (guard == null) {
                     return null;
                  }

                  continue searchLoop;
               }
            }
         }

         return null;
      }

      @Override
      public Object current() {
         return this.current;
      }

      @Override
      public boolean hasMore() {
         try {
            // True while a fragment is pending; findNext returns null once frontier is empty.
            return this.current != null;
         } catch (IllegalArgumentException e) {
            throw wrap(e);
         }
      }

      @Override
      public int position() {
         // Counts the fragments by running a separate unfiltered iterator from scratch. The result
         // therefore ignores both this cursor's progress and its filter, and each call costs a
         // full search.
         int count = 0;
         int[] guard = Guard.getGuard();
         Cursor2 cursor = iterateFragments(this.container, this.start, this.end, this.exhaustive);

         while (cursor.hasMore()) {
            ++count;
            cursor.advance();
            if (guard == null) {
               break;
            }
         }

         return count;
      }

      @Override
      public void release() {
         // Neither release nor remove3 is supported by this cursor.
         throw new UnsupportedOperationException();
      }

      @Override
      public void remove3() {
         throw new UnsupportedOperationException();
      }

      private static IllegalArgumentException wrap(IllegalArgumentException e) {
         return e;
      }
   }
}
