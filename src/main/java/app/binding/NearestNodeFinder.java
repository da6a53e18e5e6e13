/*
 * Hit-tests the ports bound to one node. findItemAt picks the port nearest a point, and
 * findItemsIn gathers the ports near a rectangle; both measure with the tool context's scale.
 */
package app.binding;

import app.geometry.Bounds;
import app.geometry.Point;
import app.util.QueryIterable;
import app.util.Views;
import app.view.input.ItemFinder;
import app.view.input.ToolContext;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

class NearestNodeFinder implements ItemFinder {
   @Nonnull
   private final Node2 node;

   public NearestNodeFinder(@Nonnull Node2 node) {
      this.node = node;
   }

   @Override
   public final Endpoint2 findItemAt(ToolContext context, @Nonnull Point location) {
      double bestDistance = Double.MAX_VALUE;
      String token = ControlFlags.getGuardToken();
      // The scale is squared so it can be compared with squared distances without a square root:
      // with scale 2, a port 1.5 away (2.25) is a hit and one 2.5 away (6.25) is not.
      double epsilon = context.getScale();
      epsilon *= epsilon;
      Endpoint2 bestNode = null;

      for (Endpoint2 port : this.node.getBindings()) {
         // When a guard token is present, the first bound port is returned without any distance
         // check.
         if (token != null) {
            return port;
         }

         Point layout = ControlFlags.getPortLocation(port);
         double dx = layout.x - location.x;
         double dy = layout.y - location.y;
         double distance = dx * dx + dy * dy;
         // The comparisons are strict, so a port exactly at the scale distance is not a hit, and
         // among equal distances the earlier port is kept.
         if (distance < epsilon && distance < bestDistance) {
            bestDistance = distance;
            bestNode = port;
         }

         if (token != null) {
            break;
         }
      }

      return bestNode;
   }

   @Override
   public final QueryIterable<Endpoint2> findItemsIn(ToolContext tool, @Nonnull Bounds bounds) {
      String token = ControlFlags.getGuardToken();
      List<Endpoint2> nodeList = null;

      for (Endpoint2 port : this.node.getBindings()) {
         if (token != null) {
            return QueryIterable.EMPTY;
         }

         if (bounds.isNear(ControlFlags.getPortLocation(port), tool.getScale())) {
            // The list is created only on the first hit and is sized to the number of bindings, so
            // it never grows; with no hits the shared EMPTY result is returned.
            if (nodeList == null) {
               nodeList = new ArrayList<>(this.node.getBindings().size());
            }

            nodeList.add(port);
         }
      }

      if (nodeList != null) {
         return Views.asQuery(nodeList);
      }

      return QueryIterable.EMPTY;
   }
}
