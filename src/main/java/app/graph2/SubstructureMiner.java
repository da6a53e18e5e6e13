/*
 * Finds complete subgraphs with at least minSize nodes and returns each one as a PathSet of kind 4
 * headed by the node it was grown from. Nodes too weakly connected to qualify are pruned first.
 * The remaining nodes are then scanned by descending degree, once for each distinct value from
 * collectDistinct. At each scanned node, the unclaimed neighbours form a complete subgraph with it
 * either as they are or after dropping one neighbour, and that subgraph's nodes are claimed for
 * the value. The helpers count edges within a neighbour set and mark claimed nodes.
 */
package app.graph2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class SubstructureMiner extends GraphWalker {
   /**
    * Smallest size of complete subgraph that is reported; 4 by default.
    */
   private int minSize = 4;

   public int getMinSize() {
      return this.minSize;
   }

   public void setMinSize(int minSize) {
      this.minSize = minSize;
   }

   @Override
   List<Object> collectValues(Graph graph) {
      ArrayList list = new ArrayList<>();
      int[] guard = Guard.getGuard();
      // A complete subgraph on minSize nodes has minSize*(minSize-1)/2 edges, for example 6 for 4
      // nodes. A graph with fewer nodes or fewer edges than that returns an empty list at once.
      int requiredEdges = this.minSize * (this.minSize - 1) / 2;
      if (graph.nodeCount() >= this.minSize && graph.edgeCount() >= requiredEdges) {
         NodeGroup group = new NodeGroup(graph);
         this.forEachMatching(graph, group);
         ClusteringCoefficients.collectUniqueEdges(graph, group, false);
         // Each node of a complete subgraph with minSize members has at least minSize-1
         // neighbours. Nodes below that degree (under 3 for minSize 4) are therefore removed
         // through the group.
         int minDegree = this.minSize - 1;
         NodeIterator nodes = graph.nodeIterator();

         while (nodes.hasMore()) {
            Node2 node = nodes.current2();
            if (node.getTotalSize() < minDegree) {
               group.removeNodeAndEdges(node);
            }

            nodes.advance();
            if (guard == null) {
               break;
            }
         }

         List values = this.collectDistinct(graph);
         Bucket bucket = null;
         // A bucket built from the node-type property is needed only when there is more than one
         // value to separate.
         if (values.size() > 1) {
            Reader typeReader = graph.getProperty(Substructures.NODE_TYPE_DPKEY);
            bucket = new Bucket(graph, typeReader);
         }

         Iterator valueIterator = values.iterator();

         valueLoop:
         while (true) {
            // also reused below for the visited flag of the current node
            boolean hasNext = valueIterator.hasNext();
            Bucket activeBucket;

            scanLoop:
            while (true) {
               if (hasNext) {
                  Object value = valueIterator.next();
                  activeBucket = bucket;
                  if (guard == null) {
                     break;
                  }

                  if (activeBucket != null) {
                     // The bucket is narrowed to this value before the scan.
                     bucket.removeUnmatched(value);
                  }

                  // Sorting by descending degree lets well-connected nodes claim their subgraphs
                  // first. The visited map is new for each value, so a node can appear in results
                  // for different values.
                  NodeList2 sorted = new NodeList2(graph.nodeIterator());
                  sorted.sort(new SubstructureMiner.DescendingDegreeComparator());
                  NodeMap visited = Factory.createSourceReadable();
                  NodeIterator cursor = sorted.iterator4();

                  while (cursor.hasMore()) {
                     Node2 node = cursor.current2();
                     hasNext = visited.readBoolean(node);
                     if (guard == null) {
                        continue scanLoop;
                     }

                     if (!hasNext) {
                        // Only unclaimed neighbours count, so within one value a node never ends
                        // up in two results.
                        NodeList2 neighbours = collectUnmarkedAtoms(node, visited);
                        int size = neighbours.size();
                        int compared = size;
                        int bound = minDegree;

                        cliqueLoop:
                        while (compared >= bound) {
                           // Edge count of a complete graph on the neighbour set. Equality with
                           // the actual count means the node and all of its neighbours are fully
                           // joined.
                           int fullEdges = size * (size - 1) / 2;
                           int edges = countEdgesTo(neighbours, (Node2) null);
                           if (fullEdges == edges) {
                              NodeList2 clique = new NodeList2(node);
                              clique.addAll(neighbours);
                              list.add(new PathSet((byte) 4, clique));
                              markVisited(clique, visited);
                              if (guard != null) {
                                 break;
                              }
                           }

                           // Only neighbour sets of at least minSize nodes are shrunk by one node.
                           if (size < this.minSize) {
                              break;
                           }

                           // Dropping one node is tried only when the neighbours have more edges
                           // than a complete graph on size-1 nodes. Example: four neighbours with
                           // one pair unjoined have 5 edges against 3. Dropping either node of
                           // that pair leaves 3 edges among the other three, which equals
                           // reducedEdges, so node plus those three form a result of size 4.
                           int reducedSize = size - 1;
                           int reducedEdges = reducedSize * (reducedSize - 1) / 2;
                           if (edges <= reducedEdges) {
                              break;
                           }

                           // try dropping a single node to obtain a complete subgraph
                           NodeIterator candidates = neighbours.iterator4();
                           do {
                              if (!candidates.hasMore()) {
                                 break;
                              }

                              compared = countEdgesTo(neighbours, candidates.current2());
                              bound = reducedEdges;
                              if (guard == null) {
                                 continue cliqueLoop;
                              }

                              if (compared == bound) {
                                 // The dropped candidate is unlinked from neighbours before the
                                 // result is copied from them.
                                 neighbours.unlinkCursor(candidates);
                                 NodeList2 clique = new NodeList2(node);
                                 clique.addAll(neighbours);
                                 list.add(new PathSet((byte) 4, clique));
                                 markVisited(clique, visited);
                                 if (guard != null) {
                                    break;
                                 }
                              }

                              candidates.advance();
                           } while (guard != null);
                           break;
                        }
                     }

                     cursor.advance();
                     if (guard == null) {
                        break;
                     }
                  }

                  if (guard != null) {
                     continue valueLoop;
                  }
               }

               activeBucket = bucket;
               break;
            }

            if (activeBucket != null) {
               bucket.clear();
            }

            group.flushPending();
            return list;
         }
      }

      return list;
   }

   /**
    * Claims every node of a found subgraph for the current value.
    */
   private static void markVisited(NodeList2 nodes, NodeMap visited) {
      int[] guard = Guard.getGuard();
      NodeIterator cursor = nodes.iterator4();

      while (cursor.hasMore()) {
         visited.set(cursor.current2(), true);
         cursor.advance();
         if (guard == null) {
            break;
         }
      }

   }

   /**
    * Returns the neighbours from node's merged cursor view that marks does not flag.
    */
   private static NodeList2 collectUnmarkedAtoms(Node2 node, Reader marks) {
      NodeList2 result = new NodeList2();
      int[] guard = Guard.getGuard();
      NodeIterator cursor = node.mergedCursorView();

      while (cursor.hasMore()) {
         Node2 other = cursor.current2();
         if (!marks.readBoolean(other)) {
            result.add(other);
         }

         cursor.advance();
         if (guard == null) {
            break;
         }
      }

      return result;
   }

   /**
    * Counts the edges whose source is a node of nodes other than excluded and whose target lies in
    * nodes minus excluded. Only the edges from each node's backward cursor are examined, and
    * passing null excludes nothing.
    */
   private static int countEdgesTo(NodeList2 nodes, Node2 excluded) {
      int count = 0;
      int[] guard = Guard.getGuard();
      HashSet others = new HashSet<>(nodes);
      others.remove(excluded);
      NodeIterator cursor = nodes.iterator4();

      while (true) {
         boolean more = cursor.hasMore();

         scan:
         while (true) {
            if (more) {
               Node2 node = cursor.current2();
               int matches = node.equals(excluded) ? 1 : 0;
               if (guard == null) {
                  return matches;
               }

               if (matches == 0) {
                  EdgeIterator edges = node.backwardCursorFrom((Edge) null);
                  do {
                     if (!edges.hasMore()) {
                        break;
                     }

                     more = others.contains(edges.currentEdge().target());
                     if (guard == null) {
                        continue scan;
                     }

                     if (more) {
                        count++;
                     }

                     edges.advance();
                  } while (guard != null);
               }

               cursor.advance();
               if (guard != null) {
                  break;
               }
            }

            return count;
         }
      }
   }

   /**
    * Orders nodes by getTotalSize, largest first, by negating the ascending comparison.
    */
   private static final class DescendingDegreeComparator implements Comparator<Object> {
      public DescendingDegreeComparator() {
      }

      @Override
      public final int compare(Object first, Object second) {
         return -Sorting.compareInts(((Node2) first).getTotalSize(), ((Node2) second).getTotalSize());
      }
   }
}
