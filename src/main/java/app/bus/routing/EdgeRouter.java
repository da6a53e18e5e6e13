/*
 * Routes selected bus edges whose descriptor asks for PATH_AS_NEEDED, on top of ConnectorRouter2.
 * initialize decides whether the router runs at all. If it does, initialize swaps the graph's
 * source and target group readers for lookups that answer with the end ids of each edge's
 * EdgeData. addCandidates and postProcess both fill the shared pendingOverrides map with copies of
 * descriptors whose flag is true. addCandidates also installs an OverridingLookup that reads this
 * map before the original edge map. dispose restores the saved group readers and releases the map,
 * so it has to come after every read through OverridingLookup.
 */
package app.bus.routing;

import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Reader;
import app.layout.Graph;
import app.layout.Keys;
import app.layout.Layouter;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Connector router that acts only when a selected edge has route mode PATH_AS_NEEDED. While it
 * runs, it replaces the graph's source and target group lookups and the edge descriptor lookup.
 * dispose puts them back and releases the overrides.
 */
class EdgeRouter extends ConnectorRouter2 {

   /**
    * Source of the spacing, cost and edge-selection settings used throughout.
    */
   private final BusRouter config;
   /**
    * Reader for BusRouter.EdgeDescriptorKey, fetched in initialize. The group lookups, postProcess
    * and shareSameChannel all read descriptors through it, so initialize must run before any of
    * them.
    */
   private Reader edgeData;
   /**
    * Source group reader that was present before initialize replaced it. If it is null, dispose
    * removes the key instead of restoring a reader.
    */
   private Reader firstHandler;
   /**
    * Target group reader saved the same way as firstHandler.
    */
   private Reader secondHandler;
   /**
    * Edge map created lazily by addCandidates or postProcess. It stays null while no edge needs an
    * override.
    */
   private EdgeMap pendingOverrides;

   EdgeRouter(BusRouter config) {
      this.config = config;
   }

   @Override
   protected boolean initialize(Graph graph, Layouter layouter, Reader edgeMap) {
      // These inherited flags are set before any early return, so they hold even when the method
      // reports that nothing needs routing.
      this.noAutoRoute = true;
      String scope = RoutingScope.active();
      this.fixedOnly = true;
      this.skipRouting = false;
      this.allowNudge = false;
      this.blocked = true;
      // Grid spacing and origin come from the config only when debug crossing is on. Otherwise, or
      // with no active routing scope, the spacing is 0.
      if (this.config.isDebugCrossing()) {
         this.gridSpacing = this.config.getSpacing();
         this.origin = this.config.getSettings().getOrigin();
         if (scope == null) {
            this.gridSpacing = 0.0D;
         }
      } else {
         this.gridSpacing = 0.0D;
      }

      boolean hasConfigured = false;
      // Fetched before the scan because the scan casts its values to EdgeData.
      this.edgeData = graph.getReader(BusRouter.EdgeDescriptorKey);

      // Looks for a selected edge whose route mode is PATH_AS_NEEDED.
      EdgeIterator it = graph.edgeIterator();
      // found first holds the selection flag of the current edge. After the scan it is replaced by
      // hasConfigured, so the result only says whether some selected edge asked for
      // PATH_AS_NEEDED.
      boolean found;
      while (true) {
         search: {
            if (it.hasNext()) {
               Edge edge = it.currentEdge();
               found = edgeMap.readBoolean(edge);
               if (scope == null) {
                  break;
               }

               if (found) {
                  EdgeData data = (EdgeData) this.edgeData.read(edge);
                  // Route modes are compared by their byte value, so two RouteMode objects with
                  // the same value match.
                  if (data != null
                        && (byte) data.getRouteMode().getValue() == (byte) RouteMode.PATH_AS_NEEDED.getValue()) {
                     hasConfigured = true;
                     if (scope != null) {
                        // Leaves the scan at the first matching edge; the remaining edges are not
                        // read.
                        break search;
                     }
                  }
               }

               it.advance();
               if (scope != null) {
                  continue;
               }
            }
         }
         found = hasConfigured;
         break;
      }

      // With no match the method returns before touching the group readers, so firstHandler and
      // secondHandler keep their earlier values.
      if (!found) {
         return false;
      } else {
         // The previous handlers are saved before the replacements go in, so dispose can restore
         // exactly what was there.
         this.firstHandler = graph.getReader(Keys.SOURCE_GROUP_KEY);
         graph.addDataProvider(Keys.SOURCE_GROUP_KEY, new FirstPathLookup(this));
         this.secondHandler = graph.getReader(Keys.TARGET_GROUP_KEY);
         graph.addDataProvider(Keys.TARGET_GROUP_KEY, new SecondPathLookup(this));
         return true;
      }
   }

   /**
    * Routes the valid edges. Each valid edge the route result does not accept gets an override
    * descriptor with the flag set to true. Overrides are only collected here; dispose releases
    * their map.
    */
   void addCandidates(Graph graph, Reader edgeMap) {
      // Reset first, so the OverridingLookup check at the end only reacts to overrides made in
      // this call.
      this.pendingOverrides = null;
      String scope = RoutingScope.active();
      Reader cfg2 = graph.getReader(this.config.getEdgeSelectionKey());
      // The filter accepts an edge only if the edge-selection reader selects it and its existing
      // descriptor is missing or not fixed. route uses the filter, and the loop below asks it
      // again.
      ValidityFilter validityFilter = new EdgeRouter.ValidityFilter(this, cfg2, edgeMap);
      Reader result = this.route(graph, this.config, validityFilter);
      // A null result from route means no edge gets an override and no OverridingLookup is
      // installed.
      if (result != null) {
         EdgeIterator it = graph.edgeIterator();
         do {
            if (!it.hasNext()) {
               break;
            }

            Edge edge = it.currentEdge();
            if (scope == null) {
               return;
            }

            if (validityFilter.readBoolean(edge)) {
               // An edge without a descriptor gets a fresh EdgeData built from a new Object, and
               // the override copies its ids.
               EdgeData _edgeData = edgeMap.read(edge) == null ? new EdgeData(new Object())
                     : (EdgeData) edgeMap.read(edge);
               // Only valid edges that the result rejects get an override; edges it accepts keep
               // their descriptor.
               if (!result.readBoolean(edge)) {
                  if (this.pendingOverrides == null) {
                     this.pendingOverrides = graph.createEdgeMap();
                  }

                  // The copy keeps the bus, source and target ids and sets the flag to true.
                  // Unlike the copies made in postProcess, it is given no route mode.
                  EdgeData newEdgeData = new EdgeData(_edgeData.getBusId(), true, _edgeData.getSourceId(),
                        _edgeData.getTargetId());
                  this.pendingOverrides.put(edge, newEdgeData);
               }
            }

            it.advance();
         } while (scope != null);
      }

      if (this.pendingOverrides != null) {
         // Installed only when at least one override exists. Otherwise the original descriptor
         // reader stays in place.
         graph.addDataProvider(BusRouter.EdgeDescriptorKey, new EdgeRouter.OverridingLookup(this, edgeMap));
      }
   }

   @Override
   public void dispose(Graph graph) {
      String scope = RoutingScope.active();
      super.dispose(graph);
      // A saved reader is put back. With none saved the key is removed, so the graph ends with no
      // source group provider.
      if (this.firstHandler != null) {
         graph.addDataProvider(Keys.SOURCE_GROUP_KEY, this.firstHandler);
         if (scope == null) {
            graph.removeDataProvider(Keys.SOURCE_GROUP_KEY);
         }
      } else {
         graph.removeDataProvider(Keys.SOURCE_GROUP_KEY);
      }

      this.firstHandler = null;
      if (this.secondHandler != null) {
         graph.addDataProvider(Keys.TARGET_GROUP_KEY, this.secondHandler);
         if (scope == null) {
            graph.removeDataProvider(Keys.TARGET_GROUP_KEY);
         }
      } else {
         graph.removeDataProvider(Keys.TARGET_GROUP_KEY);
      }

      this.secondHandler = null;
      // The graph created the map, so the map is handed back to the graph before the field is
      // cleared.
      if (this.pendingOverrides != null) {
         graph.disposeEdgeMap(this.pendingOverrides);
         this.pendingOverrides = null;
      }

   }

   @Override
   protected double getMinClearance() {
      return this.config.getCrossingSpacing();
   }

   @Override
   protected void postProcess(Graph graph) {
      // Groups all edges into buses by their descriptors and then handles one bus at a time, in
      // array order.
      BusRouterSupport.Bus[] buses = BusRouterSupport.buildBuses(graph, graph.edgeIterator(), this.edgeData);
      String scope = RoutingScope.active();
      int busIndex = 0;

      busLoop: while (true) {
         // state first holds the bus index for the bounds check. Inside the edge loop it is reused
         // for the routed flag, 1 or 0. After each bus it is reloaded from busIndex; with 3 buses
         // busIndex runs 0, 1, 2, and at 3 the check fails and the method returns.
         int state = busIndex;
         while (state < buses.length) {
            BusRouterSupport.Bus bus = buses[busIndex];
            ElementSet unroutedEdges = new ElementSet();
            ElementSet routedEdges = new ElementSet();
            EdgeIterator it = bus.edges.edges();
            while (true) {
               if (it.hasNext()) {
                  Edge edge = it.currentEdge();
                  RoutingConfig edgeState = this.getNodeState(edge);
                  state = edgeState.isRouted() ? 1 : 0;
                  if (scope == null) {
                     break;
                  }

                  // Routed edges go into neither set. Unrouted edges that were originally affected
                  // go into routedEdges, and the remaining unrouted edges go into unroutedEdges.
                  if (state == 0) {
                     if (edgeState.isOriginallyAffected()) {
                        routedEdges.add(edge);
                        if (scope == null) {
                           unroutedEdges.add(edge);
                        }
                     } else {
                        unroutedEdges.add(edge);
                     }
                  }

                  it.advance();
                  if (scope != null) {
                     continue;
                  }
               }

               // Each edge in the returned set gets a descriptor built from a new Object with the
               // flag true. If a descriptor exists, it also keeps the source id, target id and
               // route mode.
               HashSet<Edge> pendingEdges = this.computeNudgeSet(graph, unroutedEdges, routedEdges);
               if (pendingEdges != null && !pendingEdges.isEmpty()) {
                  overrideLoop: while (true) {
                     // Created here too, because addCandidates may have left the map null.
                     if (this.pendingOverrides == null) {
                        this.pendingOverrides = graph.createEdgeMap();
                     }

                     Iterator iterator = pendingEdges.iterator();
                     do {
                        if (!iterator.hasNext()) {
                           break;
                        }

                        Edge edge = (Edge) iterator.next();
                        if (scope == null) {
                           continue overrideLoop;
                        }

                        EdgeData newEdgeData = null;
                        if (this.edgeData.read(edge) != null) {
                           EdgeData _edgeData = (EdgeData) this.edgeData.read(edge);
                           newEdgeData = new EdgeData(new Object(), true, _edgeData.getSourceId(),
                                 _edgeData.getTargetId(), _edgeData.getRouteMode());
                        } else {
                           newEdgeData = new EdgeData(new Object(), true);
                        }

                        this.pendingOverrides.put(edge, newEdgeData);
                     } while (scope != null);
                     break;
                  }
               }

               // Moves to the next bus and rechecks the index against buses.length.
               ++busIndex;
               if (scope == null) {
                  return;
               }
               continue busLoop;
            }
         }
         return;
      }
   }

   @Override
   protected boolean shareSameChannel(Edge first, Edge second) {
      // Two edges share a channel only if both have descriptors. If both bus ids are null they
      // match; otherwise the ids are compared with equals. Example: A and A give true, A and B or
      // A and null give false.
      if (this.edgeData != null) {
         EdgeData d1 = (EdgeData) this.edgeData.read(first);
         EdgeData d2 = (EdgeData) this.edgeData.read(second);
         return d1 != null && d2 != null
               ? d1.getBusId() != null || d2.getBusId() != null ? d1.getBusId().equals(d2.getBusId()) : true
               : false;
      } else {
         return false;
      }
   }

   @Override
   protected RoutingConfig createNodeState(Reader edgeMap, Edge edge) {
      // The selection flag from edgeMap goes to the RoutingConfig constructor. The config's
      // crossing cost and min spacing then replace the defaults of baseCost and sharedWeight.
      EdgeRouter.PathCosts p = new EdgeRouter.PathCosts(edgeMap.readBoolean(edge));
      p.baseCost = this.config.getCrossingCost();
      p.sharedWeight = this.config.getMinSpacing();
      return p;
   }

   /**
    * Holds fixed tuning values returned by the RoutingConfig getters. Field names differ from the
    * getters that return them; bendPenalty, for example, is what getBendSpacing returns, so
    * changing it changes that getter.
    */
   private static class PathCosts extends RoutingConfig {

      private double bendPenalty = 10.0D;
      private double crossingPenalty = 10.0D;
      /**
       * Default 3, overwritten by createNodeState with the config's min spacing;
       * getSelfCrossingWeight returns it.
       */
      double sharedWeight = 3.0D;
      private double turnPenalty = 5.0D;
      private double reversePenalty = 10.0D;
      private double nodeClearance = 10.0D;
      /**
       * Default 1, overwritten by createNodeState with the config's crossing cost.
       */
      double baseCost = 1.0D;
      private double segmentPenalty = 13.0D;
      private double maxSearchSteps = 3000.0D;
      private double widthThreshold = 13.0D;
      private double obstaclePenalty = 20.0D;
      private double detourWeight = 3.0D;
      private double tolerance = 4.5D;
      private double searchLimit = 10000.0D;

      public PathCosts(boolean horizontal) {
         super(horizontal);
      }

      @Override
      public boolean isPartialReroute() {
         return false;
      }

      @Override
      protected double getBendSpacing() {
         return this.bendPenalty;
      }

      @Override
      protected double getPortCrossingWeight() {
         return this.crossingPenalty;
      }

      @Override
      protected double getSelfCrossingWeight() {
         return this.sharedWeight;
      }

      @Override
      protected double getSpreadSpacing() {
         return this.turnPenalty;
      }

      @Override
      protected double getNodeCrossingWeight() {
         return this.reversePenalty;
      }

      @Override
      protected double getEdgeCrossingWeight() {
         return this.nodeClearance;
      }

      @Override
      protected double getMinDistance() {
         return this.baseCost;
      }

      /**
       * Kept equal to getMinDistance, so both see the configured crossing cost.
       */
      @Override
      protected double getDistanceWeight() {
         return this.getMinDistance();
      }

      @Override
      protected double getGroupNodeDistanceWeight() {
         return this.segmentPenalty;
      }

      @Override
      protected double getTimeout() {
         return this.maxSearchSteps;
      }

      @Override
      protected double getLabelCrossingWeight() {
         return this.widthThreshold;
      }

      @Override
      protected double getGroupNodeWeight() {
         return this.obstaclePenalty;
      }

      @Override
      protected double getPenalty() {
         return this.detourWeight;
      }

      @Override
      protected double getRoundness() {
         return this.tolerance;
      }

      @Override
      protected double getIterationLimit() {
         return this.searchLimit;
      }

      @Override
      protected boolean isContainedInGroup() {
         return false;
      }
   }

   /**
    * Reads owner.pendingOverrides at call time. It may only be queried while that map is non-null,
    * because dispose clears it after committing.
    */
   private static final class OverridingLookup extends DefaultReader {

      private final Reader fallback;
      private final EdgeRouter owner;

      public OverridingLookup(EdgeRouter owner, Reader fallback) {
         this.owner = owner;
         this.fallback = fallback;
      }

      @Override
      public Object read(Object key) {
         // A null override falls through to the fallback reader. An override can therefore replace
         // a descriptor but never hide one.
         return this.owner.pendingOverrides.read(key) != null ? this.owner.pendingOverrides.read(key)
               : this.fallback.read(key);
      }
   }

   /**
    * Decides which edges routing may touch. nodeMap is the edge-selection reader and existingMap
    * is the edge descriptor map.
    */
   private static final class ValidityFilter extends DefaultReader {

      private final Reader existingMap;
      private final Reader nodeMap;
      private final EdgeRouter owner;

      public ValidityFilter(EdgeRouter owner, Reader nodeMap, Reader existingMap) {
         this.owner = owner;
         this.nodeMap = nodeMap;
         this.existingMap = existingMap;
      }

      @Override
      public boolean readBoolean(Object obj) {
         Edge edge = (Edge) obj;
         // A missing descriptor counts as not fixed, so any selected edge without a descriptor is
         // valid.
         return this.owner.config.isEdgeSelected(edge, this.nodeMap) && (this.existingMap.read(edge) == null
               || !((EdgeData) this.existingMap.read(edge)).isFixed());
      }
   }

   /**
    * Answers with the target end id of the edge's descriptor, read through owner.edgeData at call
    * time. Edges without a descriptor give null.
    */
   private static final class SecondPathLookup extends DefaultReader {

      private final EdgeRouter owner;

      public SecondPathLookup(EdgeRouter edgeRouter) {
         this.owner = edgeRouter;
      }

      @Override
      public Object read(Object obj) {
         EdgeData d = (EdgeData) this.owner.edgeData.read(obj);
         return d != null ? d.getTargetId() : null;
      }
   }

   /**
    * The source end id of the edge's descriptor, or null without a descriptor.
    */
   private static final class FirstPathLookup extends DefaultReader {

      private final EdgeRouter owner;

      public FirstPathLookup(EdgeRouter edgeRouter) {
         this.owner = edgeRouter;
      }

      @Override
      public Object read(Object obj) {
         EdgeData d = (EdgeData) this.owner.edgeData.read(obj);
         return d != null ? d.getSourceId() : null;
      }
   }
}
