/*
 * Wraps another Clustering. Before the wrapped algorithm runs, each selected kind of substructure
 * found by Substructures is collapsed into a single node; afterwards the graph is restored and
 * every member gets a copy of the label its center received. Four boolean switches choose which
 * kinds are collected. AggregateRecord performs one collapse in its constructor and undoes it in
 * propagate, using BondRestorer to put back each edge it changed. IgnoreLabelFunction supplies the
 * node labels that the collectors compare.
 */
package app.graph2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

class SubstructureAggregator implements Clustering {
   /**
    * Graph property key for a per-node boolean reader. Nodes flagged true are labelled "ignore-"
    * plus their string form instead of with their stored label.
    */
   static final Object IGNORE_NODES_DPKEY = "SubstructureAggregationAlgorithm.IGNORE_NODES_DPKEY";
   private final Clustering core;
   /**
    * Only the type-one kind is off by default; the other three are collected unless they are
    * switched off.
    */
   private boolean aggregateTypeOne;
   private boolean aggregateTypeFour = true;
   private boolean aggregateTypeThree = true;
   private boolean aggregateTypeTwo = true;

   SubstructureAggregator(Clustering core) {
      this.core = core;
   }

   public boolean getAggregateTypeOne() {
      return this.aggregateTypeOne;
   }

   public void setAggregateTypeOne(boolean value) {
      this.aggregateTypeOne = value;
   }

   public boolean getAggregateTypeThree() {
      return this.aggregateTypeThree;
   }

   public void setAggregateTypeThree(boolean value) {
      this.aggregateTypeThree = value;
   }

   public boolean getAggregateTypeTwo() {
      return this.aggregateTypeTwo;
   }

   public void setAggregateTypeTwo(boolean value) {
      this.aggregateTypeTwo = value;
   }

   public boolean getAggregateTypeFour() {
      return this.aggregateTypeFour;
   }

   public void setAggregateTypeFour(boolean value) {
      this.aggregateTypeFour = value;
   }

   @Override
   public boolean accept(SearchState state) {
      // The state-only check is passed straight to the wrapped algorithm.
      return this.core.accept(state);
   }

   @Override
   public boolean accept(Graph graph, NodeMap map, SearchState state) {
      int[] guard = Guard.getGuard();
      // Node labels are left out when the state's policy equals the IGNORE option value; the
      // ignore flags still apply in that case.
      Reader labelReader = state.getPolicy() == (byte) ClusterOption.IGNORE.getValue() ? null : graph.getProperty(Property.NODE_LABEL);
      Reader ignoreReader = graph.getProperty(IGNORE_NODES_DPKEY);
      SubstructureAggregator.IgnoreLabelFunction labels = new SubstructureAggregator.IgnoreLabelFunction(labelReader, ignoreReader);
      Reader edgeLabelReader = graph.getProperty(Property.EDGE_LABEL);
      // Serves here as a list of AggregateRecord entries, each added at the front.
      Guard records = new Guard();
      // Substructures are searched to a depth of at least 3: a state depth of 1 gives 3, while 5
      // stays 5.
      int depth = Math.max(3, state.getDepth());

      done: {
         toRepeatedThree: {
            toOne: {
               toFour: {
                  // Kinds are collected in the order three, two, four, one. Each record collapses
                  // its substructure immediately, so every later collector runs on a graph already
                  // reduced by the earlier ones.
                  if (this.aggregateTypeThree) {
                     Iterator iterator = Substructures.collectClusters(graph, depth, labels, edgeLabelReader).iterator();
                     do {
                        if (!iterator.hasNext()) {
                           break;
                        }

                        records.addFirst(new SubstructureAggregator.AggregateRecord(this, (PathSet) iterator.next(), graph, SubstructureAggregator.AggregateRecord.TYPE_THREE));
                        if (guard == null) {
                           break toFour;
                        }
                     } while (guard != null);
                  }

                  if (this.aggregateTypeTwo) {
                     Iterator iterator = Substructures.collectGroups(graph, depth, labels, edgeLabelReader).iterator();
                     do {
                        if (!iterator.hasNext()) {
                           break;
                        }

                        records.addFirst(new SubstructureAggregator.AggregateRecord(this, (PathSet) iterator.next(), graph, SubstructureAggregator.AggregateRecord.TYPE_TWO));
                        if (guard == null) {
                           break toOne;
                        }
                     } while (guard != null);
                  }
               }

               if (this.aggregateTypeFour) {
                  Iterator iterator = Substructures.collectPatterns(graph, depth, labels, edgeLabelReader).iterator();
                  do {
                     if (!iterator.hasNext()) {
                        break;
                     }

                     records.addFirst(new SubstructureAggregator.AggregateRecord(this, (PathSet) iterator.next(), graph, SubstructureAggregator.AggregateRecord.TYPE_FOUR));
                     if (guard == null) {
                        break toRepeatedThree;
                     }
                  } while (guard != null);
               }
            }

            if (this.aggregateTypeOne) {
               Iterator iterator = Substructures.collectSubgraphs(graph, depth, labels).iterator();
               do {
                  if (!iterator.hasNext()) {
                     break;
                  }

                  records.addFirst(new SubstructureAggregator.AggregateRecord(this, (PathSet) iterator.next(), graph, SubstructureAggregator.AggregateRecord.TYPE_ONE));
                  if (guard == null) {
                     break done;
                  }
               } while (guard != null);
            }
         }

         if (this.aggregateTypeThree) {
            Iterator iterator = Substructures.collectClusters(graph, depth, labels, edgeLabelReader).iterator();
            do {
               if (!iterator.hasNext()) {
                  break;
               }

               records.addFirst(new SubstructureAggregator.AggregateRecord(this, (PathSet) iterator.next(), graph, SubstructureAggregator.AggregateRecord.TYPE_THREE));
            } while (guard != null);
         }
      }

      // The wrapped algorithm sees only the collapsed graph, so each substructure is handled as
      // one node.
      boolean result = this.core.accept(graph, map, state);
      // Records were added at the front, so iterating from the head undoes the newest collapse
      // first. This puts back any center that a later collapse removed or rewired before an
      // earlier record reads that center's label.
      for (SubstructureAggregator.AggregateRecord record : (Iterable<SubstructureAggregator.AggregateRecord>) (Iterable) records) {
         record.propagate(graph, map, state);
         if (guard == null) {
            break;
         }
      }

      // The wrapped algorithm's result is returned unchanged.
      return result;
   }

   @Override
   public String toString() {
      return "SubstructureAggregationAlgorithm{core=" + this.core + '}';
   }

   /**
    * One collapsed substructure: its member nodes, the center node that stands for them, the kind
    * code, and one BondRestorer for each edge that was changed.
    */
   private static class AggregateRecord {
      static final byte TYPE_ONE = 1;
      static final byte TYPE_TWO = 2;
      static final byte TYPE_THREE = 3;
      static final byte TYPE_FOUR = 4;
      private final SubstructureAggregator owner;
      private final Node2 root;
      private final byte type;
      private final ArrayList bondStates;
      private final NodeList2 atoms;

      AggregateRecord(SubstructureAggregator owner, PathSet pathSet, Graph graph, byte type) {
         // Collected substructures name no center, so the first member node becomes the center.
         this(owner, pathSet.getNodes(), (Node2) null, graph, type);
      }

      AggregateRecord(SubstructureAggregator owner, NodeList2 atoms, Node2 root, Graph graph, byte type) {
         this.owner = owner;
         this.atoms = atoms;
         int[] guard = Guard.getGuard();
         this.type = type;
         Node2 center = root == null ? atoms.first() : root;
         this.root = center;
         this.bondStates = new ArrayList<>();
         // A hash set of the members makes it quick to check whether an edge stays inside the
         // substructure.
         HashSet members = new HashSet<>(atoms);
         NodeIterator cursor = atoms.iterator4();

         // every member except the center is folded into the center node
         while (true) {
            boolean flag = cursor.hasMore();

            scan:
            while (true) {
               if (flag) {
                  Node2 atom = cursor.current2();
                  if (atom != center) {
                     // Each edge of a non-center member is saved with its current endpoints before
                     // it is changed, so propagate can restore it.
                     EdgeIterator edges = atom.headCursor();
                     while (edges.hasMore()) {
                        Edge edge = edges.currentEdge();
                        this.bondStates.add(new SubstructureAggregator.BondRestorer(edge));
                        flag = edge.isSelfLoop();
                        if (guard == null) {
                           continue scan;
                        }

                        moved: {
                           // A self-loop of a member is turned into a loop on the center.
                           if (flag) {
                              graph.reconnectEdge(edge, center, center);
                              if (guard != null) {
                                 break moved;
                              }
                           }

                           // An edge between two members is removed, since both of its ends fold
                           // into the center; this also keeps the other member from saving it a
                           // second time. An edge to an outside node keeps that node and puts the
                           // center in place of the member at the member's end: with member a and
                           // outside node x, a–x becomes center–x.
                           boolean fromOther;
                           if (members.contains(edge.opposite(atom))) {
                              graph.removeEdge(edge);
                              if (guard == null) {
                                 fromOther = edge.source() != atom;
                                 graph.reconnectEdge(edge, fromOther ? center : edge.source(), fromOther ? edge.target() : center);
                              }
                           } else {
                              fromOther = edge.source() != atom;
                              graph.reconnectEdge(edge, fromOther ? center : edge.source(), fromOther ? edge.target() : center);
                           }
                        }

                        edges.advance();
                        if (guard == null) {
                           break;
                        }
                     }

                     // The emptied member node is removed from the graph; the center's own edges
                     // are never touched.
                     graph.removeNode(atom);
                  }

                  cursor.advance();
                  if (guard != null) {
                     break;
                  }
               }

               return;
            }
         }
      }

      /**
       * Members are reinserted before the saved edges because those edges refer to them. Then
       * every member, the center included, gets its own copy of the label the wrapped algorithm
       * gave the center.
       */
      void propagate(Graph graph, NodeMap map, SearchState state) {
         // The label is read from the center, the node that stood for the whole substructure while
         // the wrapped algorithm ran.
         Label label = (Label) map.read(this.root);
         int[] guard = Guard.getGuard();
         NodeIterator cursor = this.atoms.iterator4();

         while (cursor.hasMore()) {
            Node2 atom = cursor.current2();
            if (guard == null) {
               return;
            }

            if (!graph.containsNode(atom)) {
               graph.reinsertNode(atom);
            }

            map.set(atom, new Label(label));
            cursor.advance();
            if (guard == null) {
               break;
            }
         }

         Iterator restorers = this.bondStates.iterator();

         while (true) {
            if (restorers.hasNext()) {
               ((SubstructureAggregator.BondRestorer) restorers.next()).restore(graph);
               if (guard == null) {
                  break;
               }

               continue;
            }

            // For a type-two record in a visited state, the first member whose getTotalSize
            // exceeds 1 after restoration gets the label object itself, replacing the copy it was
            // given above.
            if (state.isVisited() && this.type == TYPE_TWO) {
               Node2 hub = null;
               NodeIterator atomCursor = this.atoms.iterator4();

               while (atomCursor.hasMore()) {
                  Node2 atom = atomCursor.current2();
                  if (atom.getTotalSize() > 1) {
                     hub = atom;
                     break;
                  }

                  atomCursor.advance();
               }

               if (hub != null) {
                  map.set(hub, label);
               }
            }

            break;
         }

      }
   }

   /**
    * Remembers an edge together with the source and target it had when saved. Records save edges
    * before changing them, so these are the endpoints from before the collapse.
    */
   private static class BondRestorer {
      private final Edge bond;
      private final Node2 firstAtom;
      private final Node2 secondAtom;

      BondRestorer(Edge bond) {
         this.bond = bond;
         this.firstAtom = bond.source();
         this.secondAtom = bond.target();
      }

      /**
       * Reinserts the edge if it was removed, then rewires it if either endpoint differs; an edge
       * whose endpoints already match is left alone.
       */
      void restore(Graph graph) {
         if (!graph.containsEdge(this.bond)) {
            graph.reinsertEdge(this.bond);
         }

         if (this.bond.source() != this.firstAtom || this.bond.target() != this.secondAtom) {
            graph.reconnectEdge(this.bond, this.firstAtom, this.secondAtom);
         }

      }
   }

   /**
    * Label reader handed to the Substructures collectors. A node flagged by the ignore reader gets
    * "ignore-" plus its string form; any other node gets its stored label, or null when there is
    * no label reader.
    */
   private static class IgnoreLabelFunction extends DefaultReader {
      private final Reader labelReader;
      private final Reader ignoreReader;

      IgnoreLabelFunction(Reader labelReader, Reader ignoreReader) {
         this.labelReader = labelReader;
         this.ignoreReader = ignoreReader;
      }

      @Override
      public Object read(Object key) {
         if (this.ignoreReader != null && this.ignoreReader.readBoolean(key)) {
            return "ignore-" + key;
         } else {
            return this.labelReader != null ? this.labelReader.read(key) : null;
         }
      }
   }
}
