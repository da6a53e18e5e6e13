package layout.routing;

import app.graph2.Guard;
import app.layout.Graph;

import java.util.Comparator;

import javax.annotation.Nullable;

/**
 * Sorts the items of every node of a section with a comparator.
 */
public class ChildSorter implements Router {
   private Comparator<Object> comparator;

   /**
    * Create a new sorter without a comparator.
    */
   public ChildSorter() {
      this((Comparator)null);
   }

   /**
    * Create a new sorter that sorts the items in accordance with <b>comparator</b>.
    */
   public ChildSorter(@Nullable Comparator<Object> comparator) {
      setComparator(comparator);
   }

   /**
    * Get the comparator used for sorting.
    */
   @Nullable
   public Comparator<Object> getComparator() {
      return comparator;
   }

   /**
    * Set the comparator used for sorting.
    */
   public void setComparator(@Nullable Comparator<Object> comparator) {
      this.comparator = comparator;
   }

   /**
    * Only nodes whose index is below section.getLayerIndex() are sorted. Each node's items are
    * copied into a new Guard, sorted and set back.
    */
   @Override
   public void routeEdge(Graph graph, EdgeSection section, Lookup lookup, GraphEditor editor) {
      boolean stop = LayoutFlags.isSet();

      for(int index = 0; index < section.getLayerIndex(); ++index) {
         Guard guard = new Guard(section.getNode(index).getPlacement().cursor());
         guard.sort(comparator);
         section.getNode(index).addBlock(guard);
         if (stop) {
            break;
         }
      }
   }
}
