/*
 * Base class for strategies that fill a node's slot tables; subclasses supply assignSlots,
 * assignPoint and the side count. applyComparator sorts a node's primary list, preferring a
 * comparator stored for that node. spreadSlots clips slot values to a limit and marks each clipped
 * index in the side tables.
 */
package app.graph.layout.options;

import app.graph2.Node2;
import app.graph2.NodeSize;
import app.graph2.Reader;

import java.util.Comparator;

abstract class SlotAssigner {
   /**
    * Off by default; applyComparator reads it.
    */
   private boolean enabled = false;
   /**
    * Indexes into sideSlots for the marks spreadSlots writes in its first and second pass.
    */
   int firstSide = 0;
   int secondSide = 1;

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public abstract void assignSlots(Node2 node, SlotTable firstSlots, SlotTable secondSlots, SlotTable[] sideSlots, RoutingContext context);

   public abstract void assignPoint(Node2 node, NodeSize point, RoutingContext context);

   public abstract int getSideCount();

   /**
    * A comparator stored under the node in the context's reader takes precedence over the
    * argument.
    */
   protected void applyComparator(RoutingContext context, Node2 node, Comparator<Object> comparator) {
      Reader comparators = context.getNodeMap();
      Comparator nodeComparator = null;
      if (comparators != null && comparators.get(node) != null) {
         nodeComparator = (Comparator)comparators.get(node);
      }

      // An enabled assigner only reorders nodes that carry their own comparator.
      if (nodeComparator != null || !this.isEnabled()) {
         node.sortPrimary(nodeComparator != null ? nodeComparator : comparator);
      }
   }

   /**
    * With lenient layouting there are two clipping passes. From index from onward, primary values
    * above sizeX drop to sizeX and get a firstSide mark; the pass stops at the first value not
    * above sizeX. The second pass starts at index sizeX, where secondary values above from drop to
    * from and get a secondSide mark. Example: sizeX 3, from 1 and primary [9,9,5,2] turn indices 1
    * and 2 into 3, and index 3 ends the pass.
    */
   public void spreadSlots(int sizeX, int from, SlotTable primarySlots, SlotTable secondarySlots, SlotTable[] sideSlots) {
      boolean lenient = AbstractLayouter.isLenient();
      int index = from;
      int lower = 0;
      int upper = 0;
      boolean compare;

      while (true) {
         if (index < primarySlots.getSize()) {
            lower = sizeX;
            upper = primarySlots.valueAt(index);
            if (!lenient) {
               compare = true;
               break;
            }

            if (lower < upper) {
               sideSlots[this.firstSide].setValueAt(index, this.getSideCount());
               primarySlots.setValueAt(index, Math.min(sizeX, primarySlots.valueAt(index)));
               ++index;
               if (lenient) {
                  continue;
               }
            }
         }

         // The secondary pass starts at index sizeX, not at from.
         index = sizeX;
         compare = false;
         break;
      }

      while (true) {
         if (compare) {
            // lower < upper is checked first, so valueAt is never read past the secondary table's
            // end.
            if (lower < upper && from < secondarySlots.valueAt(index)) {
               sideSlots[this.secondSide].setValueAt(index, this.getSideCount());
               secondarySlots.setValueAt(index, Math.min(from, secondarySlots.valueAt(index)));
               ++index;
               if (lenient) {
                  compare = false;
                  continue;
               }
            }

            return;
         }

         // The bound is re-read each round, so the pass also ends when index reaches the secondary
         // table's size.
         lower = index;
         upper = secondarySlots.getSize();
         compare = true;
      }
   }
}
