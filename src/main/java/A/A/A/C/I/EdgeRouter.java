/*
 * Runs the chained layout and then, when the router settings are compact and supply a route
 * reader, reruns an inner router restricted by a port marking. The marking is registered on the
 * graph as a temporary data provider under the style key. Any provider that was under that key
 * before is put back after the inner router finishes. The style key must match the key the inner
 * router reads, and setStyleKey keeps them in step only when the inner router is a
 * PlacementOptions.
 */
package A.A.A.C.I;

import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.Layouter;
import app.layout.SpanProvider;
import app.filter.PlacementOptions;
import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Factory;
import app.graph2.Reader;

class EdgeRouter extends ChainLink {
   private OrthogonalRouter routeSettings;
   private Object styleKey;
   private Layouter innerRouter;

   public EdgeRouter() {
      super((Layouter)null);
      this.styleKey = SeriesParallelLayout.nonSeriesParallelEdgeLabelsKey;
      // The default inner router gets the style key at construction, and a later setStyleKey
      // updates the key this router reads.
      PlacementOptions options = new PlacementOptions();
      // These options make up the default inner router and are dropped if setInnerRouter replaces
      // it.
      options.setEdgeLabelsAllowed(true);
      options.setPlacementAllowed(false);
      options.setSecondPass(true);
      options.setAvoidConflicts(true);
      options.setKey(this.styleKey);
      this.innerRouter = options;
   }

   public OrthogonalRouter getRouteSettings() {
      return this.routeSettings;
   }

   public void setRouteSettings(OrthogonalRouter routeSettings) {
      this.routeSettings = routeSettings;
   }

   public Object getStyleKey() {
      return this.styleKey;
   }

   public void setStyleKey(Object styleKey) {
      this.styleKey = styleKey;
      // A router given through setInnerRouter is not updated here, and setting a router after the
      // key does not pass the key on either.
      if(this.innerRouter instanceof PlacementOptions) {
         ((PlacementOptions)this.innerRouter).setKey(styleKey);
      }
   }

   public Layouter getInnerRouter() {
      return this.innerRouter;
   }

   public void setInnerRouter(Layouter innerRouter) {
      this.innerRouter = innerRouter;
   }

   @Override
   public void layout(Graph graph) {
      this.propagate(graph);
      // Without settings, compact mode or a route reader, only the chained layout runs.
      if(this.routeSettings != null && this.routeSettings.isCompact()) {
         Reader routes = this.routeSettings.getCurrentRoutes();
         if(routes != null) {
            this.routeEdge(graph, routes);
         }
      }
   }

   // Marks the ports of all selected edges and runs the inner router with that marking.
   private void routeEdge(Graph graph, Reader routes) {
      boolean guard = SegmentLengths.isInitialized();
      if(this.innerRouter != null) {
         AttributeMap marked = Factory.createHashMapWritable();
         boolean anyMarked = false;
         EdgeIterator edges = graph.edgeIterator();
         boolean found;

         while(true) {
            if(edges.hasMore()) {
               Edge edge = edges.currentEdge();
               // An edge counts as selected when the reader returns true for it. Its ports are set
               // true in the marked map, and anyMarked records that at least one was.
               found = routes.readBoolean(edge);
               if(!guard) {
                  break;
               }

               advance: {
                  if(found) {
                     SpanProvider[] ports = graph.getPorts((Object)edge);

                     for(int i = 0; i < ports.length; ++i) {
                        marked.set(ports[i], true);
                        anyMarked = true;
                        if(!guard) {
                           break advance;
                        }
                     }
                  }

                  edges.advance();
               }

               if(guard) {
                  continue;
               }
            }

            found = anyMarked;
            break;
         }

         // With no marked port the inner router is not run and the graph's providers stay as they
         // were.
         if(found) {
            Reader previous = null;
            if(this.styleKey != null) {
               previous = graph.getProperty(this.styleKey);
               graph.addDataProvider(this.styleKey, marked);
            }

            this.innerRouter.layout(graph);
            graph.removeDataProvider(this.styleKey);
            if(previous != null) {
               graph.addDataProvider(this.styleKey, previous);
            }
         }
      }

   }
}
