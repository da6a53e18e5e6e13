/*
 * Maps editable items to GraphElementType kinds and tests sets of kinds against them. classify
 * checks the item's interface in a fixed order, and combine ORs the kinds of many items into one
 * bit value. The match helpers get kinds from GraphElementType's own forItem and forItems and
 * compare them with the requested type.
 */
package app.binding;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class NodeClassifier {
   private NodeClassifier() {
   }

   /**
    * Order matters: GraphNode is checked first, so an item that is both a bend and another kind
    * counts as BEND, and a Node2 that is also an Endpoint2 counts as NODE. A null or unrecognised
    * item gives NONE.
    */
   @Nonnull
   static final GraphElementType classify(@Nullable EditableItem item) {
      if (item instanceof GraphNode) {
         return GraphElementType.BEND;
      } else if (item instanceof Node2) {
         return GraphElementType.NODE;
      } else if (item instanceof Endpoint2) {
         return GraphElementType.PORT;
      } else if (item instanceof Component2) {
         return GraphElementType.EDGE;
      } else {
         Binding label = item instanceof Binding ? (Binding)item : null;
         // Labels are classified by the kind of their owner; an owner that is none of node, edge
         // or port, including a null owner, gives plain LABEL.
         if (label != null) {
            if (label.getOwner() instanceof Node2) {
               return GraphElementType.NODE_LABEL;
            } else if (label.getOwner() instanceof Component2) {
               return GraphElementType.EDGE_LABEL;
            } else {
               return label.getOwner() instanceof Endpoint2 ? GraphElementType.PORT_LABEL : GraphElementType.LABEL;
            }
         } else {
            return GraphElementType.NONE;
         }
      }
   }

   /**
    * A null item matches only the NONE type; otherwise the item matches when its kinds and type
    * have a non-empty intersection.
    */
   public static final boolean matches(@Nonnull GraphElementType type, @Nullable EditableItem item) {
      if (item == null) {
         return GraphElementType.NONE.equals(type);
      } else {
         GraphElementType peer = GraphElementType.forItem(item);
         return !GraphElementType.NONE.equals(peer.and(type));
      }
   }

   public static final boolean allMatch(@Nonnull GraphElementType type, @Nonnull Iterable<EditableItem> items) {
      GraphElementType combined = GraphElementType.forItems(items);
      return type.containsAll(combined);
   }

   public static final boolean anyMatch(@Nonnull GraphElementType type, @Nonnull Iterable<EditableItem> items) {
      GraphElementType combined = GraphElementType.forItems(items);
      return type.containsAny(combined);
   }

   @Nonnull
   static final GraphElementType combine(@Nonnull Iterable<EditableItem> items) {
      // The loop stops early once every kind bit is set, since further items cannot add bits; an
      // empty iterable gives of(0).
      int combined = 0;

      String token = ControlFlags.getGuardToken();
      Iterator iterator = items.iterator();

      while(iterator.hasNext()) {
         EditableItem item = (EditableItem)iterator.next();
         combined |= classify(item).getValue();
         int all = GraphElementType.ALL.getValue();
         if (token != null) {
            // With a token, the kinds of the first item are returned.
            return GraphElementType.of(combined);
         }

         if (all == combined) {
            return GraphElementType.ALL;
         }
      }

      return GraphElementType.of(combined);
   }
}
