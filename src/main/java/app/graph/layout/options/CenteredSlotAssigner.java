/*
 * Places a node's children by slot. It sums the scaled heights of the node's successors and takes
 * half that sum, rounded up. That value is raised to a multiple of the last successor's height and
 * shifted by the node's own scaled height. The result and the widest pair of successor widths go
 * to spreadSlots, but only when the result is an index inside secondSlots. Scaled sizes come from
 * RoutingContext.getScaledCenter, so the context must have cached them first.
 */
package app.graph.layout.options;

import app.graph2.Node2;
import app.graph2.NodeList2;
import app.graph2.NodeSize;

class CenteredSlotAssigner extends SlotAssigner {
   @Override
   public void assignSlots(Node2 node, SlotTable firstSlots, SlotTable secondSlots, SlotTable[] sideSlots, RoutingContext context) {
      int total = 0;
      int maxRowWidth = 0;
      boolean lenient = AbstractLayouter.isLenient();
      int rowWidth = 0;
      int count = 0;
      int step = 0;
      // Successors are read into an array and walked by index.
      Node2[] children = (new NodeList2(node.successors())).toNodeArray();
      int index = 0;
      NodeSize size;

      while (true) {
         if (index < children.length) {
            NodeSize childSize = context.getScaledCenter(children[index]);
            // total collects every visited child's scaled height and is truncated to int after
            // each addition.
            total = (int)((double)total + childSize.getHeight());
            size = childSize;
            if (!lenient) {
               break;
            }

            step = (int)size.getHeight();
            // Children are paired; the widest pair determines the row width.
            if (count % 2 == 0) {
               // Children are grouped two at a time. With widths 3, 4 and 5, the pairs are (3,4)
               // and (5), so on the third child maxRowWidth becomes 7 and rowWidth restarts at 0.
               maxRowWidth = Math.max(maxRowWidth, rowWidth);
               rowWidth = 0;
            }

            // With lenient layouting the loop runs over all children and then reads the node's own
            // scaled size at the exit below.
            rowWidth = (int)((double)rowWidth + childSize.getWidth());
            ++index;
            ++count;
            if (lenient) {
               continue;
            }
         }

         size = context.getScaledCenter(node);
         break;
      }

      // Folds in the last pair, which the loop never compared because the comparison runs only
      // when a new pair starts; for widths 3, 4, 5 this is max(7, 5) = 7.
      maxRowWidth = Math.max(maxRowWidth, rowWidth);

      // Half of total, rounded up: a total of 7 gives 4.
      int position = (int)Math.ceil((double)total * 0.5D);

      // Step is the last child's scaled height. It stays 0 when the node has no successors, and
      // the position is then not rounded.
      while (step != 0 && position % step != 0) {
         // With position 4 and step 3, position climbs to 6.
         ++position;
         if (!lenient) {
            break;
         }
      }

      // target is the rounded position shifted by the size read last: 6 plus a height of 2 gives
      // 8.
      int target = (int)((double)position + size.getHeight());
      // target is used as an index into the slot tables, so out-of-range values assign nothing.
      if (target < secondSlots.getSize()) {
         this.spreadSlots(target, maxRowWidth, secondSlots, firstSlots, sideSlots);
      }
   }

   @Override
   public int getSideCount() {
      // spreadSlots writes this count into the side tables as its mark.
      return 2;
   }

   /**
    * Intentionally empty: this assigner does not move points.
    */
   @Override
   public void assignPoint(Node2 node, NodeSize point, RoutingContext context) {
   }
}
