/*
 * Static entry points that each run one substructure finder over a graph: SubstructureMiner,
 * RingFinder, ChainEnumerator, FusedRingFinder or MotifFinder. Before a search, each method
 * registers the caller's node-type and edge-directedness readers under fixed keys. After it, the
 * method puts back whatever was registered there before, so the graph's registrations change for
 * the duration of the search. Shorter overloads pass null for readers not given, and the minimum
 * size is raised to at least 3, or to 2 for clusters.
 */
package app.graph2;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class Substructures {

   /**
    * Keys under which the collect methods register the reader arguments on the graph during a
    * search.
    */
   @Nonnull
   static final Object EDGE_DIRECTEDNESS_DPKEY = "y.algo.Substructures.EDGE_DIRECTEDNESS_DPKEY";
   @Nonnull
   static final Object IGNORE_NODE_DPKEY = "y.algo.Substructures.IGNORE_NODE_DPKEY";
   @Nonnull
   static final Object NODE_TYPE_DPKEY = "y.algo.Substructures.NODE_TYPE_DPKEY";

   private Substructures() {
   }

   @Nonnull
   public static final List<PathSet> collectSubgraphs(@Nonnull Graph graph, int minSize) {
      // With no node-type reader, a registered one is hidden during the search and restored after.
      return collectSubgraphs(graph, minSize, (Reader)null);
   }

   // The given providers are installed on the graph for the search only;
   // the previously registered ones are restored afterwards.
   @Nonnull
   public static final List<PathSet> collectSubgraphs(@Nonnull Graph graph, int minSize, @Nullable Reader nodeTypes) {
      int[] guard = Guard.getGuard();
      // Captured before anything is installed so it can be put back after the search.
      Reader previousNodeTypes = graph.getDataProvider(NODE_TYPE_DPKEY);
      // With a reader and a non-null guard, the reader is added and the block ends; with no
      // reader, a previously registered one is removed, so the finder runs with no node types
      // rather than the old ones.
      installNodeTypes: {
         if (nodeTypes != null) {
            graph.addDataProvider(NODE_TYPE_DPKEY, nodeTypes);
            if (guard != null) {
               break installNodeTypes;
            }
         }
         if (previousNodeTypes != null) {
            graph.removeDataProvider(NODE_TYPE_DPKEY);
         }
      }
      SubstructureMiner finder = new SubstructureMiner();
      // Sizes below 3 are raised: minSize 0 or 2 becomes 3, while 5 stays 5.
      finder.setMinSize(Math.max(3, minSize));
      // collectValues runs with whatever readers are registered at this point.
      List list = finder.collectValues(graph);
      // Restore step: with a non-null guard, a previous reader is registered again and the method
      // returns; otherwise a reader added above is removed, leaving the key unset as before.
      // Example: previous P and argument N run with N and end with P; no previous reader and
      // argument N run with N and end unset; P and null run with nothing and end with P.
      if (previousNodeTypes != null) {
         graph.addDataProvider(NODE_TYPE_DPKEY, previousNodeTypes);
         if (guard != null) {
            return list;
         }
      }
      if (nodeTypes != null) {
         graph.removeDataProvider(NODE_TYPE_DPKEY);
      }
      return list;
   }

   @Nonnull
   public static final List<PathSet> collectGroups(@Nonnull Graph graph, int minSize, @Nullable Reader nodeTypes) {
      // Passing null directedness means a directedness reader already on the graph is removed for
      // the search and restored after.
      return collectGroups(graph, minSize, nodeTypes, (Reader)null);
   }

   @Nonnull
   public static final List<PathSet> collectGroups(@Nonnull Graph graph, int minSize) {
      // With both readers null, any node types or directedness already registered on the graph are
      // cleared for the search and put back after.
      return collectGroups(graph, minSize, (Reader)null, (Reader)null);
   }

   @Nonnull
   public static final List<PathSet> collectGroups(@Nonnull Graph graph, int minSize, @Nullable Reader nodeTypes, @Nullable Reader edgeDirectedness) {
      int[] guard = Guard.getGuard();
      Reader previousNodeTypes = graph.getDataProvider(NODE_TYPE_DPKEY);
      installNodeTypes: {
         if (nodeTypes != null) {
            graph.addDataProvider(NODE_TYPE_DPKEY, nodeTypes);
            if (guard != null) {
               break installNodeTypes;
            }
         }
         if (previousNodeTypes != null) {
            graph.removeDataProvider(NODE_TYPE_DPKEY);
         }
      }
      // The directedness key gets the same treatment as the node-type key: captured, then replaced
      // by the argument or cleared when the argument is null.
      Reader previousDirectedness = graph.getDataProvider(EDGE_DIRECTEDNESS_DPKEY);
      installDirectedness: {
         if (edgeDirectedness != null) {
            graph.addDataProvider(EDGE_DIRECTEDNESS_DPKEY, edgeDirectedness);
            if (guard != null) {
               break installDirectedness;
            }
         }
         if (previousDirectedness != null) {
            graph.removeDataProvider(EDGE_DIRECTEDNESS_DPKEY);
         }
      }
      RingFinder finder = new RingFinder();
      finder.setMinSize(Math.max(3, minSize));
      List list = finder.collectValues(graph);
      // Keys are restored in the order they were installed, node types first; each block ends
      // early once a previous reader has been re-registered, since removing after re-adding would
      // drop the restored reader.
      restoreNodeTypes: {
         if (previousNodeTypes != null) {
            graph.addDataProvider(NODE_TYPE_DPKEY, previousNodeTypes);
            if (guard != null) {
               break restoreNodeTypes;
            }
         }
         if (nodeTypes != null) {
            graph.removeDataProvider(NODE_TYPE_DPKEY);
         }
      }
      // A previous directedness reader is registered again and the list returned; otherwise an
      // argument reader is removed.
      if (previousDirectedness != null) {
         graph.addDataProvider(EDGE_DIRECTEDNESS_DPKEY, previousDirectedness);
         if (guard != null) {
            return list;
         }
      }
      if (edgeDirectedness != null) {
         graph.removeDataProvider(EDGE_DIRECTEDNESS_DPKEY);
      }
      return list;
   }

   @Nonnull
   public static final List<PathSet> collectClusters(@Nonnull Graph graph, int minSize, @Nullable Reader nodeTypes) {
      return collectClusters(graph, minSize, nodeTypes, (Reader)null);
   }

   @Nonnull
   public static final List<PathSet> collectClusters(@Nonnull Graph graph, int minSize) {
      return collectClusters(graph, minSize, (Reader)null, (Reader)null);
   }

   @Nonnull
   public static final List<PathSet> collectClusters(@Nonnull Graph graph, int minSize, @Nullable Reader nodeTypes, @Nullable Reader edgeDirectedness) {
      // Same install and restore sequence as collectGroups, but with ChainEnumerator and a lower
      // size floor.
      int[] guard = Guard.getGuard();
      Reader previousNodeTypes = graph.getDataProvider(NODE_TYPE_DPKEY);
      installNodeTypes: {
         if (nodeTypes != null) {
            graph.addDataProvider(NODE_TYPE_DPKEY, nodeTypes);
            if (guard != null) {
               break installNodeTypes;
            }
         }
         if (previousNodeTypes != null) {
            graph.removeDataProvider(NODE_TYPE_DPKEY);
         }
      }
      Reader previousDirectedness = graph.getDataProvider(EDGE_DIRECTEDNESS_DPKEY);
      installDirectedness: {
         if (edgeDirectedness != null) {
            graph.addDataProvider(EDGE_DIRECTEDNESS_DPKEY, edgeDirectedness);
            if (guard != null) {
               break installDirectedness;
            }
         }
         if (previousDirectedness != null) {
            graph.removeDataProvider(EDGE_DIRECTEDNESS_DPKEY);
         }
      }
      ChainEnumerator finder = new ChainEnumerator();
      // Clusters allow a smaller minimum: minSize 1 becomes 2, and 2 stays 2 instead of being
      // raised to 3.
      finder.setMinSize(Math.max(2, minSize));
      // The enabled flag is switched on before collectValues; no other finder here is configured
      // with it.
      finder.setEnabled(true);
      List list = finder.collectValues(graph);
      restoreNodeTypes: {
         if (previousNodeTypes != null) {
            graph.addDataProvider(NODE_TYPE_DPKEY, previousNodeTypes);
            if (guard != null) {
               break restoreNodeTypes;
            }
         }
         if (nodeTypes != null) {
            graph.removeDataProvider(NODE_TYPE_DPKEY);
         }
      }
      if (previousDirectedness != null) {
         graph.addDataProvider(EDGE_DIRECTEDNESS_DPKEY, previousDirectedness);
         if (guard != null) {
            return list;
         }
      }
      if (edgeDirectedness != null) {
         graph.removeDataProvider(EDGE_DIRECTEDNESS_DPKEY);
      }
      return list;
   }

   @Nonnull
   public static final List<PathSet> collectPatterns(@Nonnull Graph graph, int minSize, @Nullable Reader nodeTypes) {
      return collectPatterns(graph, minSize, nodeTypes, (Reader)null);
   }

   @Nonnull
   public static final List<PathSet> collectPatterns(@Nonnull Graph graph, int minSize) {
      return collectPatterns(graph, minSize, (Reader)null, (Reader)null);
   }

   @Nonnull
   public static final List<PathSet> collectPatterns(@Nonnull Graph graph, int minSize, @Nullable Reader nodeTypes, @Nullable Reader edgeDirectedness) {
      int[] guard = Guard.getGuard();
      Reader previousNodeTypes = graph.getDataProvider(NODE_TYPE_DPKEY);
      installNodeTypes: {
         if (nodeTypes != null) {
            graph.addDataProvider(NODE_TYPE_DPKEY, nodeTypes);
            if (guard != null) {
               break installNodeTypes;
            }
         }
         if (previousNodeTypes != null) {
            graph.removeDataProvider(NODE_TYPE_DPKEY);
         }
      }
      Reader previousDirectedness = graph.getDataProvider(EDGE_DIRECTEDNESS_DPKEY);
      installDirectedness: {
         if (edgeDirectedness != null) {
            graph.addDataProvider(EDGE_DIRECTEDNESS_DPKEY, edgeDirectedness);
            if (guard != null) {
               break installDirectedness;
            }
         }
         if (previousDirectedness != null) {
            graph.removeDataProvider(EDGE_DIRECTEDNESS_DPKEY);
         }
      }
      // Apart from using FusedRingFinder, setup and restoration match collectGroups.
      FusedRingFinder finder = new FusedRingFinder();
      finder.setMinSize(Math.max(3, minSize));
      List list = finder.collectValues(graph);
      restoreNodeTypes: {
         if (previousNodeTypes != null) {
            graph.addDataProvider(NODE_TYPE_DPKEY, previousNodeTypes);
            if (guard != null) {
               break restoreNodeTypes;
            }
         }
         if (nodeTypes != null) {
            graph.removeDataProvider(NODE_TYPE_DPKEY);
         }
      }
      if (previousDirectedness != null) {
         graph.addDataProvider(EDGE_DIRECTEDNESS_DPKEY, previousDirectedness);
         if (guard != null) {
            return list;
         }
      }
      if (edgeDirectedness != null) {
         graph.removeDataProvider(EDGE_DIRECTEDNESS_DPKEY);
      }
      return list;
   }

   @Nonnull
   public static final List<PathSet> collectMotifs(@Nonnull Graph graph, int minSize, @Nullable Reader nodeTypes) {
      return collectMotifs(graph, minSize, nodeTypes, (Reader)null);
   }

   @Nonnull
   public static final List<PathSet> collectMotifs(@Nonnull Graph graph, int minSize) {
      return collectMotifs(graph, minSize, (Reader)null, (Reader)null);
   }

   @Nonnull
   public static final List<PathSet> collectMotifs(@Nonnull Graph graph, int minSize, @Nullable Reader nodeTypes, @Nullable Reader edgeDirectedness) {
      int[] guard = Guard.getGuard();
      Reader previousNodeTypes = graph.getDataProvider(NODE_TYPE_DPKEY);
      installNodeTypes: {
         if (nodeTypes != null) {
            graph.addDataProvider(NODE_TYPE_DPKEY, nodeTypes);
            if (guard != null) {
               break installNodeTypes;
            }
         }
         if (previousNodeTypes != null) {
            graph.removeDataProvider(NODE_TYPE_DPKEY);
         }
      }
      Reader previousDirectedness = graph.getDataProvider(EDGE_DIRECTEDNESS_DPKEY);
      installDirectedness: {
         if (edgeDirectedness != null) {
            graph.addDataProvider(EDGE_DIRECTEDNESS_DPKEY, edgeDirectedness);
            if (guard != null) {
               break installDirectedness;
            }
         }
         if (previousDirectedness != null) {
            graph.removeDataProvider(EDGE_DIRECTEDNESS_DPKEY);
         }
      }
      // Apart from using MotifFinder, setup and restoration match collectGroups.
      MotifFinder finder = new MotifFinder();
      finder.setMinSize(Math.max(3, minSize));
      List list = finder.collectValues(graph);
      restoreNodeTypes: {
         if (previousNodeTypes != null) {
            graph.addDataProvider(NODE_TYPE_DPKEY, previousNodeTypes);
            if (guard != null) {
               break restoreNodeTypes;
            }
         }
         if (nodeTypes != null) {
            graph.removeDataProvider(NODE_TYPE_DPKEY);
         }
      }
      if (previousDirectedness != null) {
         graph.addDataProvider(EDGE_DIRECTEDNESS_DPKEY, previousDirectedness);
         if (guard != null) {
            return list;
         }
      }
      if (edgeDirectedness != null) {
         graph.removeDataProvider(EDGE_DIRECTEDNESS_DPKEY);
      }
      return list;
   }
}
