/*
 * Static entry points for an integer computation over a graph with node and edge values. The
 * overloads taking readers fill in defaults (no edge map, no node, false, limit Long.MAX_VALUE)
 * and run LayeredLayout.compute. The map-based measure copies NodeMap and EdgeMap values into
 * arrays indexed by getIndex, runs TreeBuilder.compute on them and writes the node array back into
 * the NodeMap. solve runs TreeBuilder directly on arrays the caller has already filled.
 */
package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class CostCalculator {
   /**
    * Only static methods; no instances are created.
    */
   private CostCalculator() {
   }

   public static final int measure(@Nonnull Graph graph, @Nonnull NodeMap nodeValues, @Nullable Reader firstData, @Nullable Reader secondData) {
      return measure(graph, nodeValues, firstData, secondData, Long.MAX_VALUE);
   }

   public static final int measure(@Nonnull Graph graph, @Nonnull NodeMap nodeValues, @Nullable Reader firstData, @Nullable Reader secondData, long limit) {
      return measure(graph, nodeValues, firstData, secondData, (EdgeMap)null, (Node2)null, false, limit);
   }

   public static final int measure(@Nonnull Graph graph, @Nonnull NodeMap nodeValues, @Nullable Reader firstData, @Nullable Reader secondData, @Nullable EdgeMap edgeValues, @Nullable Node2 node, boolean option) {
      return measure(graph, nodeValues, firstData, secondData, edgeValues, node, option, Long.MAX_VALUE);
   }

   public static final int measure(@Nonnull Graph graph, @Nonnull NodeMap nodeValues, @Nullable Reader firstData, @Nullable Reader secondData, @Nullable EdgeMap edgeValues, @Nullable Node2 node, boolean option, long limit) {
      return (new LayeredLayout()).compute(graph, nodeValues, firstData, secondData, edgeValues, node, option, limit);
   }

   public static final int measure(@Nonnull Graph graph, @Nonnull NodeMap nodeValues, @Nonnull EdgeMap edgeValues) {
      return measure(graph, nodeValues, edgeValues, Long.MAX_VALUE);
   }

   public static final int measure(@Nonnull Graph graph, @Nonnull NodeMap nodeValues, @Nonnull EdgeMap edgeValues, long limit) {
      // The arrays are sized by nodeCount and edgeCount and indexed by getIndex, so node and edge
      // indices must lie between zero and count minus one, or the writes throw
      // ArrayIndexOutOfBoundsException.
      TreeBuilder builder = new TreeBuilder();
      int[] guard = Guard.getGuard();
      int[] nodeValueArray = new int[graph.nodeCount()];
      NodeIterator nodeIterator = graph.nodes();

      // copy the node values into an index-based array
      int[] allocated;
      while(true) {
         if (nodeIterator.ok()) {
            Node2 current = nodeIterator.node();
            allocated = nodeValueArray;
            if (guard == null) {
               break;
            }

            nodeValueArray[current.getIndex()] = nodeValues.readInt(current);
            nodeIterator.next();
            if (guard != null) {
               continue;
            }
         }

         // The edge array is allocated once the node iterator reports no more nodes.
         allocated = new int[graph.edgeCount()];
         break;
      }

      int[] edgeValueArray = allocated;
      EdgeIterator edgeIterator = graph.edges();

      while(edgeIterator.ok()) {
         Edge edge = edgeIterator.edge();
         edgeValueArray[edge.getIndex()] = edgeValues.readInt(edge);
         edgeIterator.next();
         if (guard == null) {
            break;
         }
      }

      int result = builder.compute(graph, nodeValueArray, edgeValueArray, limit);
      NodeIterator resultIterator = graph.nodes();

      // write the computed values back into the node map
      while(resultIterator.ok()) {
         Node2 current = resultIterator.node();
         // Copies nodeValueArray back after compute, so any values TreeBuilder leaves in that
         // array replace the map's previous values.
         nodeValues.set(current, nodeValueArray[current.getIndex()]);
         resultIterator.next();
         if (guard == null) {
            break;
         }
      }

      return result;
   }

   public static final int solve(@Nonnull Graph graph, @Nonnull int[] nodeValues, @Nonnull int[] edgeValues) {
      return solve(graph, nodeValues, edgeValues, Long.MAX_VALUE);
   }

   public static final int solve(@Nonnull Graph graph, @Nonnull int[] nodeValues, @Nonnull int[] edgeValues, long limit) {
      // The caller's arrays go to TreeBuilder as they are, with no copy or write-back here,
      // indexed like the arrays the map-based measure builds.
      TreeBuilder builder = new TreeBuilder();
      return builder.compute(graph, nodeValues, edgeValues, limit);
   }
}
