/*
 * Static front end for flow computations. The overloads with three readers and result maps run
 * CostScalingMinCostFlow, either directly or, given a source and target, through
 * solveWithExtraArc. The capacity-only overloads run DistanceCalculator from source to target and
 * write into flow. The overload that takes a reachable map then walks the residual graph from
 * source with visitTree, so the walk sees the finished flow.
 */
package app.graph2;

import app.graph.cluster.CostScalingMinCostFlow;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MaxFlowSolver {
   private MaxFlowSolver() {
   }

   public static final int evaluate(@Nonnull Graph graph, @Nullable Reader optionalReader, @Nonnull Reader firstReader, @Nonnull Reader secondReader, @Nonnull Reader thirdReader, @Nonnull EdgeMap edgeResult, @Nullable NodeMap nodeResult) {
      CostScalingMinCostFlow calculator = new CostScalingMinCostFlow();
      return calculator.solve(graph, optionalReader, firstReader, secondReader, thirdReader, edgeResult, nodeResult);
   }

   public static final int evaluate(@Nonnull Graph graph, @Nonnull Reader firstReader, @Nonnull Reader secondReader, @Nonnull Reader thirdReader, @Nonnull EdgeMap edgeResult, @Nullable NodeMap nodeResult) {
      // Resolves to the first overload, with a fresh edge map from the graph in the
      // optional-reader slot; the map is disposed once the result is in hand.
      EdgeMap tempMap = graph.createEdgeMap();
      int result = evaluate(graph, tempMap, firstReader, secondReader, thirdReader, edgeResult, nodeResult);
      graph.disposeEdgeMap(tempMap);
      return result;
   }

   public static final int evaluate(@Nonnull Graph graph, @Nonnull Node2 source, @Nonnull Node2 target, @Nonnull Reader firstReader, @Nonnull Reader secondReader, @Nonnull EdgeMap edgeResult, @Nullable NodeMap nodeResult) {
      CostScalingMinCostFlow calculator = new CostScalingMinCostFlow();
      return calculator.solveWithExtraArc(graph, source, target, firstReader, secondReader, edgeResult, nodeResult);
   }

   public static final int evaluate(@Nonnull Graph graph, @Nonnull Node2 source, @Nonnull Node2 target, @Nonnull Reader capacity, @Nonnull EdgeMap flow) {
      DistanceCalculator calculator = new DistanceCalculator();
      return calculator.compute(graph, source, target, capacity, flow);
   }

   public static final int evaluate(@Nonnull Graph graph, @Nonnull Node2 source, @Nonnull Node2 target, @Nonnull Reader capacity, @Nonnull EdgeMap flow, @Nonnull NodeMap reachable) {
      int result = evaluate(graph, source, target, capacity, flow);
      // visitTree treats nodes already marked true as visited and does not expand from them, so
      // reachable should hold false for the nodes the walk is meant to find.
      visitTree(source, capacity, flow, reachable);
      return result;
   }

   // Marks every node reachable from the given node through outgoing edges with
   // remaining capacity or incoming edges carrying flow.
   private static void visitTree(Node2 node, Reader capacity, Reader flow, NodeMap reachable) {
      // Marking the node before scanning its edges keeps cycles from recursing forever.
      reachable.set(node, true);
      int[] guard = Guard.getGuard();
      Edge edge = node.getHead();
      boolean visited = false;
      boolean processEdge;

      while(true) {
         if (edge != null) {
            visited = reachable.readBoolean(edge.target());
            if (guard == null) {
               processEdge = true;
               break;
            }

            // Out-edges are followed only when capacity is left: capacity 5 with flow 3 leaves 2
            // and is followed, while capacity 5 with flow 5 is not.
            if (!visited && capacity.readInt(edge) - flow.readInt(edge) > 0) {
               visitTree(edge.target(), capacity, flow, reachable);
            }

            edge = edge.nextOutEdge();
            if (guard != null) {
               continue;
            }
         }

         edge = node.getSecondHead();
         processEdge = false;
         break;
      }

      // processEdge alternates: when false it reads the visited flag of the current in-edge's
      // source, and when true it tests that edge and advances.
      while(true) {
         if (processEdge) {
            // An in-edge carrying flow, say 2, can be reversed in the residual graph, so its
            // source counts as reachable.
            if (!visited && flow.readInt(edge) > 0) {
               visitTree(edge.source(), capacity, flow, reachable);
            }

            edge = edge.nextInEdge();
            if (guard != null) {
               processEdge = false;
               continue;
            }
         } else if (edge != null) {
            visited = reachable.readBoolean(edge.source());
            processEdge = true;
            continue;
         }

         return;
      }
   }
}
