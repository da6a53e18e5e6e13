/*
 * Computes a route for a connector by copying the first event the connector reports, or by falling
 * back when it reports none. The value set through setFlag is passed to getEvents, so it decides
 * which events are considered. lookupFallback is the hook subclasses override to supply a
 * different result for the empty case.
 */
package app.binding;

import app.diagram.ports.location.Constants;
import app.util.CollectionUtils;
import app.util.Cursor2;

import java.util.Iterator;

import javax.annotation.Nonnull;

public class DefaultLookup extends StyleBase {
   private boolean flag;

   public DefaultLookup() {
      this.setBackgroundPaint(Constants.DEFAULT);
      this.setForegroundPaint(Constants.DEFAULT);
      this.setEnabled(true);
   }

   public final boolean isFlag() {
      return this.flag;
   }

   public final void setFlag(boolean flag) {
      this.flag = flag;
   }

   @Override
   public Component2 computeRoute(ElementConnector column, GraphEditorContext site, Component2 edge, Node2 parents, boolean parentsFlag, Node2 opposite, boolean oppositeFlag) {
      Iterator<Component2> it = column.getEvents(this.isFlag()).iterator();
      if (it.hasNext()) {
         // Only the first event is used, and the connector's copy of it is returned rather than
         // the event itself.
         return column.copy(it.next());
      } else {
         return this.lookupFallback(column, site, edge, parents, parentsFlag, opposite, oppositeFlag);
      }
   }

   @Nonnull
   protected Component2 lookupFallback(@Nonnull ElementConnector column, @Nonnull GraphEditorContext site, @Nonnull Component2 edge, @Nonnull Node2 parents, boolean parentsFlag, @Nonnull Node2 opposite, boolean oppositeFlag) {
      return column.connect(null, null);
   }
}
