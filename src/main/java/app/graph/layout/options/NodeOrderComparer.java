/*
 * Orders edges by a value attached to each edge's target node, read through the data provider that
 * the target's graph registers under NODE_ORDER_KEY.
 */
package app.graph.layout.options;

import app.graph2.TypeKey;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Reader;
import app.graph2.Sorting;

import java.util.Comparator;

import javax.annotation.Nonnull;

public class NodeOrderComparer implements Comparator<Object>, Sorting.NaturalMarker {
   @Nonnull
   public static final TypeKey<Comparable> NODE_ORDER_KEY;

   @Override
   public int compare(Object o1, Object o2) {
      // Both arguments must be Edge instances, or the casts throw.
      Node2 e1 = ((Edge)o1).getTarget();
      Node2 e2 = ((Edge)o2).getTarget();
      Reader dp = e1.getGraph().getDataProvider(NODE_ORDER_KEY);
      // With no provider registered, every pair ties.
      if(dp == null) {
         return 0;
      } else {
         Object r1 = dp.read(e1);
         Object r2 = dp.read(e2);
         if(r1 instanceof Comparable) {
            Comparable cr1 = (Comparable)r1;

            // Comparable values compare naturally; a target without one sorts before a target with
            // one, and two such targets tie.
            return r2 instanceof Comparable?cr1.compareTo(r2):1;
         } else {
            return r2 instanceof Comparable?-1:0;
         }
      }
   }

   static {
      NODE_ORDER_KEY = new TypeKey<>(Comparable.class, NodeOrderComparer.class, "NodeOrderComparer", "NodeOrderComparableDpKey");
   }
}
