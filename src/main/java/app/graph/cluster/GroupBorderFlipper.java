/*
 * Repeatedly reorders the out-edges around border nodes of degree six, then reverses the
 * orientation labels of the edges beyond the chosen edge. flipBorders scans the nodes;
 * findFlipCandidate picks an edge from the orientations of a node's first three out-edges and the
 * faces on both sides; applyFlip re-sorts the owner's edges and rebuilds the diagram; flipIfNeeded
 * relabels reachable unfixed edges and marks them flipped. The context's diagram and one priority
 * map are shared by all flips, and scanning restarts until a full pass applies none.
 */
package app.graph.cluster;

import java.util.Comparator;
import java.util.HashSet;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Graph;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Sorting;

class GroupBorderFlipper {
   /**
    * Edge data read as booleans: a true value on an edge's partner blocks that edge as a
    * candidate, and true values on a face's edges count as marks in the face comparison.
    */
   public static final Key<Boolean> GROUP_BORDER_KEY = new Key<>(Boolean.class, GroupBorderFlipper.class, "FlipTransformationHelper", "GroupBorderDpKey");

   private GroupBorderFlipper() {
   }

   // Repeats passes over all nodes until no further flip candidate is found.
   public static final void flipBorders(LayoutContext context) {
      Graph graph = context.graph();
      int[] flags = Diagram.flags();
      Reader borderReader = graph.getReader(GROUP_BORDER_KEY);
      // Priorities are indexed by edge and start at 0.0; every applyFlip reuses this map, so
      // values written for earlier flips stay in place.
      EdgeMap priorities = Factory.edgeDoubles(new double[graph.edgeCount()]);

      // Any pass that applies a flip starts another pass, so the loop ends only once no node
      // qualifies any more.
      boolean change = true;
      while (change) {
         change = false;
         NodeIterator itor = graph.nodes();

         while (itor.hasNext()) {
            Edge candidate = findFlipCandidate(itor.node(), context, borderReader);
            if (flags == null) {
               break;
            }

            if (candidate != null) {
               applyFlip(candidate, priorities, context);
               flipIfNeeded(candidate, context);
               change = true;
            }

            itor.next();
            if (flags == null) {
               return;
            }
         }
      }

   }

   /**
    * Writes 1.0, 0.0 and 2.0 to the edge the iterator starts at and to the edges it reports after
    * each rewind, then re-sorts the owner's edges by those values through KeyComparator.
    */
   private static void applyFlip(Edge hint, EdgeMap priorities, LayoutContext context) {
      Node2 owner = hint.source();
      EdgeIterator itor = owner.outEdges(hint);
      priorities.set(itor.current(), 1.0);
      itor.rewind();
      priorities.set(itor.current(), 0.0);
      itor.rewind();
      priorities.set(itor.current(), 2.0);
      owner.sortPrimary(new KeyComparator(priorities));
      Diagram dgm = context.diagram();
      Edge candidate = dgm.getOuterFace().edges().currentEdge();
      // The diagram is rebuilt after the edge order changes; the outer face is then the face of
      // an edge taken from the old outer face beforehand.
      dgm.refresh();
      ((EditableDiagram)dgm).setOuterFace(dgm.faceOf(candidate));
   }

   /**
    * Breadth-first walk from the hint's target; the source is seeded as seen, so the walk never
    * continues through it.
    */
   private static void flipIfNeeded(Edge hint, LayoutContext context) {
      Diagram dgm = context.diagram();
      int[] flags = Diagram.flags();
      ElementSet candidates = new ElementSet();
      // The hint itself is relabeled too unless the diagram fixes it.
      if (!dgm.isFixed(hint)) {
         candidates.add(hint);
      }

      HashSet<Object> seen = new HashSet<>();
      seen.add(hint.source());
      seen.add(hint.target());
      NodeList2 queue = new NodeList2(hint.target());

      EdgeIterator itor;
      while (!queue.isEmpty()) {
         itor = ((Node2) queue.pollFirst()).outEdges((Edge)null);
         if (flags == null) {
            break;
         }

         while (itor.hasNext()) {
            Edge e = itor.currentEdge();
            // Each node is queued at most once, but every out-edge of a dequeued node is
            // considered, including edges into already seen nodes.
            if (seen.add(e.target())) {
               queue.add(e.target());
            }

            if (!dgm.isFixed(e)) {
               candidates.add(e);
            }

            itor.next();
            if (flags == null) {
               break;
            }
         }
      }

      // Each collected edge gets its orientation symbols reversed and is marked flipped; after all
      // of them, the hint's source node is marked.
      itor = candidates.newIterator();

      while (itor.hasNext()) {
         Edge e = itor.currentEdge();
         context.setLabel(e, normalizeLabel(context.labelOf(e)));
         context.markFlipped(e);
         itor.next();
         if (flags == null) {
            return;
         }
      }

      context.markNode(hint.source());
   }

   // Replaces each orientation symbol with the symbol of its opposite orientation.
   private static String normalizeLabel(String label) {
      // A null label yields an empty string; otherwise the result has one symbol per input
      // character.
      char[] cbuff = label == null ? new char[0] : label.toCharArray();
      int[] flags = Diagram.flags();
      StringBuilder buff = new StringBuilder(cbuff.length);

      for(int pos = 0; pos < cbuff.length; ++pos) {
         NodeOrientation orientation = NodeOrientation.fromChar(cbuff[pos]);
         buff.append(orientation.opposite().symbol());
         if (flags == null) {
            break;
         }
      }

      return buff.toString();
   }

   /**
    * Only border nodes with exactly six edges qualify, and only their first three out-edges in
    * cyclic order are examined.
    */
   private static Edge findFlipCandidate(Node2 v, LayoutContext context, Reader isFlipped) {
      int[] flags = Diagram.flags();
      if (!context.isBorder(v)) {
         return null;
      } else if (v.degree() != 6) {
         return null;
      } else {
         Edge clockwise = v.firstOutEdge();
         NodeOrientation cdOrienation = context.orientationOf(clockwise);
         Edge counterClockwise1 = clockwise.nextOutEdge();
         NodeOrientation cclOrientation1 = context.orientationOf(counterClockwise1);
         Edge counterClockwise2 = counterClockwise1.nextOutEdge();
         NodeOrientation cclOrientation2 = context.orientationOf(counterClockwise2);
         // The three orientations must be pairwise non-matching. The hint is the third edge when
         // the first matches the opposite of the second, the second when the first matches the
         // opposite of the third, and the first otherwise.
         if (!cdOrienation.matches(cclOrientation1) && !cdOrienation.matches(cclOrientation2) && !cclOrientation1.matches(cclOrientation2)) {
            Edge hint;
            if (cdOrienation.matches(cclOrientation1.opposite())) {
               hint = counterClockwise2;
            } else if (cdOrienation.matches(cclOrientation2.opposite())) {
               hint = counterClockwise1;
               if (flags == null) {
                  hint = clockwise;
               }
            } else {
               hint = clockwise;
            }

            Diagram dgm = context.diagram();
            PathCandidate firstFace = dgm.faceOf(hint);
            Edge partner = ((EditableDiagram)dgm).partner(hint);
            PathCandidate secondFace = dgm.faceOf(partner);
            // Rejects when the partner is marked, when the hint lies on the outer face, when hint
            // and partner share a face, or when the hint's reverse lies on another face; a partner
            // on the outer face accepts at once.
            if (isFlipped != null && isFlipped.readBoolean(partner)) {
               return null;
            } else if (firstFace == dgm.getOuterFace()) {
               return null;
            } else if (firstFace == secondFace) {
               return null;
            } else if (firstFace != dgm.faceOf(dgm.getReverse(hint))) {
               return null;
            } else if (secondFace == dgm.getOuterFace()) {
               return hint;
            } else {
               // Marks decide next: a marked edge only on the partner's face accepts, a marked
               // edge only on the hint's face rejects.
               boolean c1 = containsMarked(secondFace, isFlipped);
               boolean c2 = containsMarked(firstFace, isFlipped);
               if (c1 && !c2) {
                  return hint;
               } else if (!c1 && c2) {
                  return null;
               } else {
                  // Otherwise the hint's face size minus its step count must be below the partner
                  // face size; sizes 8 and 6 with 3 steps give wPrime 5 < 6, so the hint is
                  // returned.
                  int wPrime = degreeOf(firstFace) - countSteps(hint, dgm);
                  if (wPrime < degreeOf(secondFace)) {
                     return hint;
                  } else {
                     return null;
                  }
               }
            }
         } else {
            return null;
         }
      }
   }

   /**
    * A null reader means no edge carries a mark, so false is returned; otherwise true is returned
    * at the first edge read as true.
    */
   private static boolean containsMarked(PathCandidate f, Reader isFlipped) {
      int[] flags = Diagram.flags();
      if (isFlipped == null) {
         return false;
      } else {
         EdgeIterator edges = f.edges();
         while (edges.hasNext()) {
            boolean marked = isFlipped.readBoolean(edges.currentEdge());
            if (flags == null) {
               return marked;
            }

            if (marked) {
               return true;
            }

            edges.next();
            if (flags == null) {
               break;
            }
         }

         return false;
      }
   }

   /**
    * Counts from 1 the edges met by repeatedly taking the next edge after the reverse of the
    * current one until the reverse of e is reached; if the first step lands on it, the count is 2.
    */
   private static int countSteps(Edge e, Diagram dgm) {
      int counter = 1;
      int[] flags = Diagram.flags();
      Edge target = dgm.getReverse(e);
      Edge current = e;

      while (current != target) {
         current = dgm.getNext(dgm.getReverse(current));
         ++counter;
         if (flags == null) {
            break;
         }
      }

      return counter;
   }

   /**
    * Face size as the number of edges its edge iterator reports.
    */
   private static int degreeOf(PathCandidate f) {
      return f.edges().size();
   }

   /**
    * Compares edges by stored priority with Sorting.compareDoubles; edges never written read the
    * map's initial 0.0.
    */
   private static final class KeyComparator implements Comparator<Object> {
      public KeyComparator(EdgeMap priorities) {
         this.priorities = priorities;
      }

      @Override
      public final int compare(Object o1, Object o2) {
         double v1 = this.priorities.readDouble(o1);
         double v2 = this.priorities.readDouble(o2);
         return Sorting.compareDoubles(v1, v2);
      }

      private final EdgeMap priorities;
   }
}
