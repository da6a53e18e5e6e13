/*
 * Orders lane bundles for sorting. Before any comparison, assignSides must run so that each bundle
 * in the list has a side value (0, 1 or 2) stored in nodeOrder. That value comes from the
 * directions of the bundle's neighbours in its owner's slot, which the PathCache supplies. compare
 * then combines the stored sides with the bundles' ranges in one of two orders, chosen by the
 * reversed flag and the range mode.
 */
package A.A.A.C.L.penalty;

import app.graph2.AttributeMap;
import app.graph2.Guard;
import app.graph2.Factory;
import app.graph2.SlotNode;
import app.graph2.Sorting;
import app.layout.Alignment;

import java.util.Comparator;

class EdgeComparator implements Comparator<Object> {
   private static final int MODE_TOP_FIRST = 0;
   private static final int MODE_LEFT_FIRST = 1;
   private static final int MODE_RIGHT_FIRST = 2;
   /**
    * Side values that assignSides stores as literals: 0 when there is no owner or no deciding
    * neighbour pattern, 1 and 2 otherwise. compareByOffset orders side 1 by ascending extent,
    * orders side 2 by descending extent, and leaves side 0 unordered.
    */
   static final int SIDE_LEFT = 0;
   static final int SIDE_MIDDLE = 1;
   static final int SIDE_RIGHT = 2;
   private final PathCache layering;
   /**
    * Side per bundle, written by assignSides and read by compare and compareByOffset.
    */
   private final AttributeMap nodeOrder;
   private boolean reversed;
   private int mode;

   EdgeComparator(PathCache lr) {
      this.layering = lr;
      this.nodeOrder = Factory.createHashMapWritable();
      // Mode 1 orders by range minimum first and then by maximum, so that is the default until
      // setMode changes it.
      this.mode = 1;
   }

   boolean isReversed() {
      return this.reversed;
   }

   void setReversed(boolean reversed) {
      this.reversed = reversed;
   }

   int getMode() {
      return this.mode;
   }

   void setMode(int mode) {
      this.mode = mode;
   }

   // derives each bundle's side from the directions of its neighbours in the owner's slot
   void assignSides(Container2 list) {
      Guard el = list.getPathList();
      SlotNode[] buffers = SearchStage.getSharedBuffers();
      int index = 0;

      while(index < el.size()) {
         LaneBundle op = (LaneBundle)el.get(index);
         int side = 0;
         bundle: {
            // A bundle without an owner keeps side 0 and skips the slot lookup.
            if (op.owner() == null) {
               this.nodeOrder.set(op, side);
               if (buffers == null) {
                  break bundle;
               }
            }

            Slot slot = this.layering.getOrCreate(op.owner());
            LaneBundle before = slot.before(op);
            LaneBundle after = slot.after(op);
            neighbours: {
               // With neighbours on both sides, the pairs UP then DOWN and LEFT then RIGHT give
               // side 2, and the pairs DOWN then UP and RIGHT then LEFT give side 1. Any other
               // pair keeps 0; for example, LEFT before and UP after stays at side 0.
               if (before != null && after != null) {
                  if (before.getDirection() == Alignment.UP && after.getDirection() == Alignment.DOWN || before.getDirection() == Alignment.LEFT && after.getDirection() == Alignment.RIGHT) {
                     side = 2;
                     if (buffers == null) {
                        break neighbours;
                     }
                  }

                  if ((before.getDirection() != Alignment.DOWN || after.getDirection() != Alignment.UP) && (before.getDirection() != Alignment.RIGHT || after.getDirection() != Alignment.LEFT)) {
                     break neighbours;
                  }

                  side = 1;
                  if (buffers == null) {
                     break neighbours;
                  }
               }

               // Reached when only the neighbour before exists: UP or LEFT gives side 2, and any
               // other direction gives 1.
               if (before != null) {
                  if (before.getDirection() == Alignment.UP || before.getDirection() == Alignment.LEFT) {
                     side = 2;
                     if (buffers == null) {
                        break neighbours;
                     }
                  }

                  side = 1;
                  if (buffers == null) {
                     break neighbours;
                  }
               }

               // Reached when only the neighbour after exists, and the rule is the mirror of the
               // case above: UP or LEFT gives side 1, and any other direction gives side 2.
               if (after != null) {
                  if (after.getDirection() == Alignment.UP || after.getDirection() == Alignment.LEFT) {
                     side = 1;
                     if (buffers != null) {
                        side = 2;
                     }
                  } else {
                     side = 2;
                  }
               }
            }

            this.nodeOrder.set(op, side);
         }

         ++index;
         if (buffers != null) {
            break;
         }
      }

   }

   @Override
   public int compare(Object a, Object b) {
      // Both arguments must be LaneBundle, or the casts throw ClassCastException.
      LaneBundle o1 = (LaneBundle)a;
      LaneBundle o2 = (LaneBundle)b;
      int mode1 = this.nodeOrder.getInt(o1);
      int mode2 = this.nodeOrder.getInt(o2);
      // When not reversed, the range comparison for the mode decides first; a tie falls to the
      // side values, and equal sides fall to extent. When reversed, sides decide first, then
      // extent, and then the range comparison breaks any remaining tie.
      if (!this.isReversed()) {
         int r = this.compareByMode(o1, o2);
         if (r == 0) {
            if (mode1 == mode2) {
               return this.compareByOffset(o1, o2);
            } else {
               r = Sorting.compareInts(mode1, mode2);
               return r;
            }
         } else {
            return r;
         }
      } else if (mode1 == mode2) {
         int r = this.compareByOffset(o1, o2);
         return r == 0 ? this.compareByMode(o1, o2) : r;
      } else {
         int r = Sorting.compareInts(mode1, mode2);
         return r;
      }
   }

   /**
    * Mode 0 compares range centres and then lengths, mode 1 compares min and then max, mode 2
    * compares max and then min, and any other mode gives 0. For example, in mode 1 the ranges
    * [0,4] and [0,6] tie on min, and 4 < 6 makes the result negative.
    */
   private int compareByMode(LaneBundle first, LaneBundle second) {
      Interval range2 = first.getRange();
      Interval intval = second.getRange();
      if (this.getMode() == 0) {
         int r = Sorting.compareDoubles(range2.getCenter(), intval.getCenter());
         if (r == 0) {
            r = Sorting.compareDoubles(range2.getLength(), intval.getLength());
         }

         return r;
      } else if (this.getMode() == 1) {
         int r = Sorting.compareDoubles(range2.getMin(), intval.getMin());
         if (r == 0) {
            r = Sorting.compareDoubles(range2.getMax(), intval.getMax());
         }

         return r;
      } else if (this.getMode() == 2) {
         int r = Sorting.compareDoubles(range2.getMax(), intval.getMax());
         if (r == 0) {
            r = Sorting.compareDoubles(range2.getMin(), intval.getMin());
         }

         return r;
      } else {
         return 0;
      }
   }

   /**
    * A missing interval counts as extent 0, so bundles without that range sort as the shortest.
    */
   private static double extentOf(Interval r) {
      return r == null ? 0.0D : r.getMax() - r.getMin();
   }

   /**
    * Only the first bundle's side is checked, and side 0 yields a tie. If neither bundle has a
    * secondary range, the primary range lengths are compared; otherwise the secondary lengths are
    * compared, with a missing one counting as 0. On side 2 the sign is flipped, so extents 3 and 5
    * give a positive result and the longer bundle sorts first.
    */
   private int compareByOffset(LaneBundle first, LaneBundle second) {
      SlotNode[] buffers = SearchStage.getSharedBuffers();
      int side = this.nodeOrder.getInt(first);
      if (side != 1 && side != 2) {
         return 0;
      } else {
         double u1;
         double u2;
         if (first.getSecondaryRange() == null && second.getSecondaryRange() == null) {
            Interval r1 = first.getPrimaryRange();
            Interval r2 = second.getPrimaryRange();
            u1 = extentOf(r1);
            u2 = extentOf(r2);
            if (buffers != null) {
               u1 = extentOf(first.getSecondaryRange());
               u2 = extentOf(second.getSecondaryRange());
            }
         } else {
            Interval r1 = first.getSecondaryRange();
            Interval r2 = second.getSecondaryRange();
            u1 = extentOf(r1);
            u2 = extentOf(r2);
         }

         return side == 1 ? Sorting.compareDoubles(u1, u2) : -Sorting.compareDoubles(u1, u2);
      }
   }
}
