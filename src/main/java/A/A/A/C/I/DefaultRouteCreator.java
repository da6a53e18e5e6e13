/*
 * Supplies a node's region by delegating to the router settings' loadRoutes.
 */
package A.A.A.C.I;

import app.graph2.Node2;

class DefaultRouteCreator implements RealizerFactory {
   @Override
   public Region createRealizer(Node2 node, OrthogonalRouter settings) {
      return settings.loadRoutes(node);
   }
}
