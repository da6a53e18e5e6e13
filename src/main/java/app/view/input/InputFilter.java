/*
 * Predicate over a tool context and a path, with constant filters that accept or reject everything
 * and factories that delegate to Predicates for zone, node and item filters.
 */
package app.view.input;

import app.geometry.AnchorLocation;
import app.geometry.OrientedRect;
import app.geometry.Path;
import app.geometry.PointView;
import javax.annotation.Nonnull;

public interface InputFilter {
   InputFilter ALWAYS_TRUE = Predicates.alwaysTrue();
   InputFilter ALWAYS_FALSE = Predicates.alwaysFalse();

   boolean accept(@Nonnull ToolContext ctx, @Nonnull Path path);

   static InputFilter zoneFilter(AnchorLocation zone) {
      return Predicates.zoneFilter(zone);
   }

   static InputFilter nodeFilter(PointView port) {
      return Predicates.nodeFilter(port);
   }

   static InputFilter itemFilter(OrientedRect item) {
      return Predicates.itemFilter(item);
   }
}
