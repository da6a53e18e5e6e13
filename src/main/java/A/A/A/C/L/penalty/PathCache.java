/*
 * Keeps one slot (Slot) for each edge for the searches of a run. An edge with a stored bucket gets
 * the slot kept for that bucket. A slot handed to register is returned as it stands. Otherwise a
 * slot is built from the edge's route, and it is kept only when its segments form a connected
 * chain. Settings stores each found leg's bucket with putDirect and registers the slots of the
 * segment distribution, and getOrCreate reads the stores in that order, so a bucket put for an
 * edge wins over a slot registered for it.
 */
package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Factory;
import app.graph2.SlotNode;
import app.layout.Alignment;
import app.layout.Graph;
import app.layout.PointList;
import A.A.A.C.L.penalty.Slot.Segment;

import java.util.HashMap;

import javax.annotation.Nonnull;

public class PathCache {
   private final SearchContext owner;
   /**
    * Bucket of each edge, set by putDirect, by register and by getOrCreate when a slot it built
    * has a bucket.
    */
   private final EdgeMap directStore;
   /**
    * One slot per bucket, so that edges sharing a bucket share a slot; a raw map whose values are
    * cast back to Slot.
    */
   private final HashMap byKey;
   /**
    * Slots handed to register, returned unchanged for an edge that has no bucket.
    */
   private final EdgeMap cacheStore;
   /**
    * Slots that getOrCreate built itself and found valid.
    */
   private final EdgeMap lookupStore;
   /**
    * Only stored and read through isFrozen and setFrozen; nothing in this class acts on it.
    */
   private boolean frozen;

   public PathCache(SearchContext owner) {
      this.owner = owner;
      this.directStore = Factory.createSourceProperty();
      this.byKey = new HashMap();
      this.cacheStore = Factory.createSourceProperty();
      this.lookupStore = Factory.createSourceProperty();
   }

   /**
    * Returns null in three cases, all for an edge with no bucket and no registered slot: the
    * engine excludes it, its built slot has no segments, or that slot fails isValidSegment. A
    * rejected slot is not remembered, so the next call builds it again.
    */
   public Slot getOrCreate(@Nonnull Edge edge) {
      Bucket bucket = this.getDirect(edge);
      Slot slot = null;
      Engine engine = this.owner.getEngine();
      if (bucket != null) {
         // The slot of a bucket is made on the first request and reused for every later edge with
         // that bucket.
         slot = (Slot)this.byKey.get(bucket);
         if (slot == null) {
            slot = new Slot(edge, bucket, this.owner);
            this.byKey.put(bucket, slot);
         }
      } else {
         try {
            if (this.cacheStore.get(edge) != null) {
               return (Slot)this.cacheStore.get(edge);
            }
         } catch (IllegalStateException e) {
            throw rethrow(e);
         }

         if (!engine.isExcluded(edge)) {
            slot = (Slot)this.lookupStore.get(edge);
            if (slot == null) {
               Slot candidate = new Slot(edge, this.owner);

               try {
                  // slot is still null here, so a rejected candidate is dropped and null is
                  // returned.
                  if (candidate.getSegmentCount() <= 0 || !isValidSegment(this.owner.getGraph(), edge, candidate)) {
                     return slot;
                  }
               } catch (IllegalStateException e) {
                  throw rethrow(e);
               }

               slot = candidate;

               try {
                  this.lookupStore.set(edge, slot);
                  if (slot.bucket != null) {
                     this.directStore.set(edge, slot.bucket);
                     this.byKey.put(slot.bucket, slot);
                  }
               } catch (IllegalStateException e) {
                  throw rethrow(e);
               }
            }
         }
      }

      return slot;
   }

   /**
    * Accepts without looking at the segments when their count is the point count plus one (3
    * points and 4 segments) or when there is at most one segment; otherwise consecutive segments
    * must meet, as matchSegments checks.
    */
   private static boolean isValidSegment(Graph graph, Edge edge, Slot slot) {
      PointList points = graph.getPointList(edge);
      SlotNode[] nodes = SearchStage.getSharedBuffers();
      int expected = points.getCount() + 1;
      SlotNode[] guard = nodes;

      try {
         if (slot.getSegmentCount() == expected || slot.getSegmentCount() <= 1) {
            return true;
         }
      } catch (IllegalStateException e) {
         throw rethrow(e);
      }

      Segment current = slot.getSegment(1);
      Segment previous = slot.getSegment(0);
      while (current != null) {
         boolean matches;
         try {
            matches = matchSegments(previous, current);
            // with a stage array present only the first pair is checked
            if (guard != null) {
               return matches;
            }

            // Without the shared buffers the walk covers every pair and ends at the first pair
            // that does not meet.
            if (!matches) {
               return false;
            }
         } catch (IllegalStateException e) {
            throw rethrow(e);
         }

         // Moving both forward keeps each check on a neighbouring pair.
         previous = current;
         current = slot.nextSegment(current);
         if (guard != null) {
            return false;
         }
      }

      return true;
   }

   // Checks that the second segment continues exactly where the first one ends.
   private static boolean matchSegments(Segment first, Segment second) {
      try {
         // UP and LEFT segments run from their range's max to its min, DOWN and RIGHT from min to
         // max, and the position is the coordinate across. For example, an UP segment at x 10 over
         // y 20..50 ends at (10, 20); a RIGHT one at y 20 over x 10..40 starts there, so the pair
         // matches.
         if (first.getDirection() == Alignment.UP) {
            if (second.getDirection() == Alignment.UP) {
               return first.getPosition() == second.getPosition() && first.getRange().getMin() == second.getRange().getMax();
            } else if (second.getDirection() == Alignment.RIGHT) {
               return first.getPosition() == second.getRange().getMin() && second.getPosition() == first.getRange().getMin();
            } else if (second.getDirection() == Alignment.DOWN) {
               return first.getPosition() == second.getPosition() && first.getRange().getMin() == second.getRange().getMin();
            } else if (second.getDirection() == Alignment.LEFT) {
               return first.getPosition() == second.getRange().getMax() && second.getPosition() == first.getRange().getMin();
            }
         } else if (first.getDirection() == Alignment.DOWN) {
            if (second.getDirection() == Alignment.UP) {
               return first.getPosition() == second.getPosition() && first.getRange().getMax() == second.getRange().getMax();
            } else if (second.getDirection() == Alignment.RIGHT) {
               return first.getPosition() == second.getRange().getMin() && second.getPosition() == first.getRange().getMax();
            } else if (second.getDirection() == Alignment.DOWN) {
               return first.getPosition() == second.getPosition() && first.getRange().getMax() == second.getRange().getMin();
            } else if (second.getDirection() == Alignment.LEFT) {
               return first.getPosition() == second.getRange().getMax() && second.getPosition() == first.getRange().getMax();
            }
         } else if (first.getDirection() == Alignment.RIGHT) {
            if (second.getDirection() == Alignment.UP) {
               return first.getPosition() == second.getRange().getMax() && second.getPosition() == first.getRange().getMax();
            } else if (second.getDirection() == Alignment.RIGHT) {
               return first.getPosition() == second.getPosition() && first.getRange().getMax() == second.getRange().getMin();
            } else if (second.getDirection() == Alignment.DOWN) {
               return first.getPosition() == second.getRange().getMin() && second.getPosition() == first.getRange().getMax();
            } else if (second.getDirection() == Alignment.LEFT) {
               return first.getPosition() == second.getPosition() && first.getRange().getMax() == second.getRange().getMax();
            }
         } else if (first.getDirection() == Alignment.LEFT) {
            if (second.getDirection() == Alignment.UP) {
               return first.getPosition() == second.getRange().getMax() && second.getPosition() == first.getRange().getMin();
            } else if (second.getDirection() == Alignment.RIGHT) {
               return first.getPosition() == second.getPosition() && first.getRange().getMin() == second.getRange().getMin();
            } else if (second.getDirection() == Alignment.DOWN) {
               return first.getPosition() == second.getRange().getMin() && second.getPosition() == first.getRange().getMin();
            } else if (second.getDirection() == Alignment.LEFT) {
               return first.getPosition() == second.getPosition() && first.getRange().getMin() == second.getRange().getMax();
            }
         }
      } catch (IllegalStateException e) {
         throw rethrow(e);
      }

      // Reached only when either direction is none of the four.
      throw new IllegalStateException("Illegal Segment Direction!");
   }

   /**
    * The routing calls this with each leg's found bucket; getOrCreate then serves the edge the
    * slot kept for that bucket.
    */
   public void putDirect(Edge edge, Bucket bucket) {
      this.directStore.set(edge, bucket);
   }

   public Bucket getDirect(Edge edge) {
      return (Bucket)this.directStore.get(edge);
   }

   /**
    * The slot is also filed under its bucket, so a later getOrCreate for an edge with that bucket
    * returns this same slot.
    */
   void register(Edge edge, Slot slot) {
      this.cacheStore.set(edge, slot);
      Bucket bucket = slot.bucket;

      try {
         if (bucket != null) {
            this.byKey.put(bucket, slot);
            this.directStore.set(edge, bucket);
         }
      } catch (IllegalStateException e) {
         throw rethrow(e);
      }
   }

   boolean isFrozen() {
      return this.frozen;
   }

   void setFrozen(boolean frozen) {
      this.frozen = frozen;
   }

   /**
    * Every catch block throws the exception it caught through this, unchanged.
    */
   private static IllegalStateException rethrow(IllegalStateException e) {
      return e;
   }
}
