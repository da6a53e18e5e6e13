/*
 * Turns the ports of group nodes into routing constraints and penalties, in two parts: static
 * helpers that prepare edge path requests, and a search stage that steers each search toward the
 * wrapper lanes of a group. buildRoutes finds round-trip edges whose group-node end cannot meet
 * its ports and that contain the other end, and maps each such edge to a PlacedNode for that
 * group. applyRoutes uses that map to assign a port per sub-request; for other edges, it can split
 * sub-requests by inserting short segments that run through a 1x1 port node. During search, onExit
 * reseeds the start or goal constraints from lanes around the current check and fills
 * contentEdges. computeValue uses that set to charge a fixed penalty for any unvisited port
 * outside it, so it depends on state that onExit sets. onFinish and visitNode drop the set
 * afterward.
 */
package A.A.A.C.L.penalty;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.Rect;
import app.graph2.SlotNode;
import app.layout.Alignment;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.CollisionIndex;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Search stage whose instance methods act on one search at a time, while its static methods work
 * on the whole graph and its edge path requests.
 */
class EdgePortRouter extends SearchStage
{
   /**
    * Tolerance for treating a point as lying on a rectangle edge; it also sets the half-size of
    * the probe square in onExit's fixed-port lookup.
    */
   private static final double EPSILON = 0.000001;
   /**
    * Cost charged by computeValue for each unvisited port outside contentEdges.
    */
   private static final int CONTENT_PENALTY = 10000;
   private static final double UNIT_SCALE = 1;

   /**
    * Set from the search state in onExit; when false, computeValue returns 0 and the cleanup
    * methods do nothing.
    */
   private boolean enabled;
   /**
    * Wrapper elements of the current check's node, filled in onExit and set back to null by
    * onFinish and visitNode; computeValue reads it, so it is only valid between onExit and those
    * calls.
    */
   private HashSet contentEdges;

   /**
    * Reseeds whichever side of the finished node the search marks as current with lanes around the
    * wrapper elements of the current check's node. With no hint, a free hint or an already placed
    * port, it takes each lane next to a wrapper element that is not itself one, and with a hint
    * only those in a direction the hint covers. With a fixed, unplaced hint it takes the lanes
    * found at the fixed port point. Clearing first makes the new constraints replace the old ones.
    */
   @Override
   protected void onExit(SearchState node)
   {
      super.onExit(node);
      SearchState search = getState();
      SlotNode[] _foo = getSharedBuffers();
      this.enabled = search.avoidsContentEdges();
      if (this.enabled)
      {
         boolean startCurrent = search.isStartCurrent();
         PlacedNode placed = search.getCurrentCheck();
         LineLayout lanes = this.getContext().getConfig().getRoutingState();
         List contentLanes = lanes.findWrapperElements(placed.getNode());
         // Kept for computeValue, which charges no penalty for these elements.
         this.contentEdges = new HashSet(contentLanes);
         if (startCurrent)
         {
            node.clearStartConstraints();
         }
         else
         {
            node.clearGoalConstraints();
         }
         lanes = this.getContext().getConfig().getRoutingState();
         Attribute layoutHint = placed.getLayout();
         // A missing or free hint, or a port already placed on the border, lets the search enter
         // through any lane next to the wrapper; only a fixed, unplaced port is pinned to one
         // point.
         if (layoutHint == null || !layoutHint.isFixed() || placed.isPlaced())
         {
            // Seeded with the wrapper elements so none of them becomes a constraint, and so a lane
            // shared by two elements is added only once.
            HashSet worked = new HashSet(contentLanes);
            for (int i = 0; i < contentLanes.size(); i++)
            {
               Constraint src = (Constraint) contentLanes.get(i);
               List sourceLanes = lanes.listLanes(src);
               for (Constraint lanePort : (List<Constraint>) sourceLanes)
               {
                  boolean added = worked.add(lanePort);
                  // Example: a lane to the right of src maps to EAST, and with a hint it is kept
                  // only if the hint covers EAST.
                  if (added && (layoutHint == null
                     || layoutHint.covers(Compass.fromValue(directionOf(src, lanePort)))))
                  {
                     if (startCurrent)
                     {
                        node.addStartConstraint(lanePort);
                     }
                     else
                     {
                        node.addGoalConstraint(lanePort);
                     }
                  }
               }
            }
         }
         else
         {
            PathNode check;
            if (startCurrent)
            {
               check = search.getStart();
            }
            else
            {
               check = search.getGoal();
            }
            Rect bounds = check.getBounds();
            // The fixed point is the center of the current end's bounds shifted by the hint
            // offset; e.g. bounds (0,0,40,20) with offset (20,0) gives (40,10).
            Point xy = new Point(bounds.getMinX() + (bounds.getWidth() / 2) + layoutHint.getX(),
                  bounds.getMinY() + (bounds.getHeight() / 2) + layoutHint.getY());
            // A square of side 2*EPSILON around the point picks up only lanes that touch it,
            // allowing for rounding.
            Iterator iter = lanes.listLanesIn(
                  new Rect(xy.getX() - EPSILON, xy.getY() - EPSILON, EPSILON * 2, EPSILON * 2)).iterator();
            while (iter.hasNext())
            {
               Constraint nextPort = (Constraint) iter.next();
               if (startCurrent)
               {
                  node.addStartConstraint(nextPort);
               }
               else
               {
                  node.addGoalConstraint(nextPort);
               }
            }
         }
      }
   }

   /**
    * Returns 0 when disabled, or for a port already visited or among contentEdges; otherwise it
    * records CONTENT_PENALTY under a label and returns it.
    */
   @Override
   protected double computeValue(Expansion expansion, Constraint nextPort,
         Domain targetSide, LaneLink lanes, double value)
   {
      if (!this.enabled)
      {
         return 0;
      }
      else if (this.getState().isVisited(nextPort))
      {
         return 0;
      }
      else if (this.contentEdges.contains(nextPort))
      {
         return 0;
      }
      else
      {
         recordValue("Direct Content Edge penalty", CONTENT_PENALTY, false);
         return CONTENT_PENALTY;
      }
   }

   /**
    * Drops contentEdges after the search so the set is not kept between searches.
    */
   @Override
   protected void onFinish(SearchState node)
   {
      if (this.enabled)
      {
         this.contentEdges = null;
      }
   }

   /**
    * Drops contentEdges the same way onFinish does.
    */
   @Override
   protected void visitNode(Bucket node)
   {
      if (this.enabled)
      {
         this.contentEdges = null;
      }
   }

   /**
    * Maps the alignment from constraint to port onto a Compass value so onExit can test it against
    * the hint; any alignment other than the four sides throws IllegalStateException.
    */
   private int directionOf(Constraint constraint, Constraint port)
   {
      Alignment a = AttributeKeys.directionBetween(constraint, port);
      if (Alignment.RIGHT == a)
      {
         return Compass.EAST.getValue();
      }
      else if (Alignment.DOWN == a)
      {
         return Compass.SOUTH.getValue();
      }
      else if (Alignment.LEFT == a)
      {
         return Compass.WEST.getValue();
      }
      else if (Alignment.UP == a)
      {
         return Compass.NORTH.getValue();
      }
      else
      {
         throw new IllegalStateException("Illegal direction");
      }
   }

   /**
    * Returns null unless the engine is flipped or the default layout is round-trip. Otherwise each
    * round-trip edge is mapped to a PlacedNode for a group-node end that has no visible candidate
    * fitting at the node and no obstacle point outside its bounds, provided the other end is its
    * descendant. The source end is tested first and wins when both qualify; other edges stay out
    * of the map.
    */
   static final EdgeMap buildRoutes(Graph graph, Settings settings, Engine engine)
   {
      SlotNode[] _foo = getSharedBuffers();
      NodeState routeData = settings.getEdgeLayoutDescriptor();
      if (!engine.isFlipped() && !routeData.isRoundTrip())
      {
         return null;
      }
      // Caches each group node's descendant set so it is built once, however many edges touch that
      // node.
      HashMap connections = new HashMap();
      EdgeMap configs = Factory.createSourceProperty();
      CollisionIndex collisions = new CollisionIndex(graph);
      for (EdgeIterator iterator = graph.edges(); iterator.hasCurrent(); iterator.advance())
      {
         Edge edge = iterator.currentEdge();
         NodeState layout = settings.lookupLayout(edge);
         if (layout.isRoundTrip())
         {
            Node2 src = edge.getSource();
            Node2 dest = edge.getTarget();
            ClosedSet handler = engine.getOrCreateHandler(edge);
            if (collisions.isGroupNode(src)
                  && !(isValidCandidate(graph, handler, edge, true) || hasFreePort(graph, src, layout)))
            {
               HashSet nodes = (HashSet) connections.get(src);
               if (nodes == null)
               {
                  nodes = new HashSet(collisions.getDescendants(src));
                  connections.put(src, nodes);
               }
               if (nodes.contains(dest))
               {
                  configs.set(edge, new PlacedNode(src));
                  // Skips the target test so the edge gets at most one PlacedNode.
                  continue;
               }
            }
            if (collisions.isGroupNode(dest)
                  && !(isValidCandidate(graph, handler, edge, false) || hasFreePort(graph, dest, layout)))
            {
               HashSet nodes = (HashSet) connections.get(dest);
               if (nodes == null)
               {
                  nodes = new HashSet(collisions.getDescendants(dest));
                  connections.put(dest, nodes);
               }
               if (nodes.contains(src))
               {
                  configs.set(edge, new PlacedNode(dest));
               }
            }
         }
      }
      // The collision index is built only for this pass and released before returning; the early
      // null return comes before it is created.
      collisions.dispose();
      return configs;
   }

   /**
    * True when some obstacle point of the layout lies outside the node's bounds; a null or empty
    * list gives false. Example: bounds (0,0,40,20) with points (10,10) and (50,10) give true
    * because of the second.
    */
   private static boolean hasFreePort(Graph graph, Node2 node, NodeState layout)
   {
      SlotNode[] _foo = getSharedBuffers();
      List ports = layout.getObstacles();
      if (ports != null && !ports.isEmpty())
      {
         Rect bounds = graph.getBounds(node);
         for (Iterator cIter = ports.iterator(); cIter.hasNext();)
         {
            Point port = (Point) cIter.next();
            boolean inside = bounds.containsPointOf(port);
            if (!inside)
            {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Builds a one-element list that keeps the port's offset and cost when it is fixed but allows
    * any direction; a free port becomes a free candidate with any direction.
    */
   private static ArrayList sideCandidates(Attribute layout)
   {
      SlotNode[] _foo = getSharedBuffers();
      ArrayList valid = new ArrayList();
      Attribute fixed;
      if (layout.isFixed())
      {
         fixed = Attribute.createFixedCandidate(layout.getX(), layout.getY(), Compass.ANY, layout
               .getCost());
      }
      else
         fixed = Attribute.createCandidate(Compass.ANY, layout.getCost());
      valid.add(fixed);
      return valid;
   }

   /**
    * Builds a one-element list holding a fixed candidate at the node center (offset 0,0) with the
    * port's direction and zero cost; it is used for the port-node end of a segment.
    */
   private static ArrayList oppositeCandidates(Attribute layout)
   {
      ArrayList valid = new ArrayList();
      Attribute fixed = Attribute
            .createFixedCandidate(0, 0, layout.getDirection(), 0);
      valid.add(fixed);
      return valid;
   }

   /**
    * Moves the port offset onto the border of the source bounds along its direction, keeping the
    * other coordinate. Example: bounds 40 by 20 with NORTH and x 5 gives (5,-10); EAST with y 3
    * gives (20,3). Directions other than NORTH, SOUTH and WEST take the east branch.
    */
   private static Attribute alignPort(PathNode source,
         Attribute layout)
   {
      int dval = layout.getDirection().getValue();
      SlotNode[] _foo = getSharedBuffers();
      Rect effective = source.getBounds();
      double dx;
      double dy;

      if (dval == Compass.NORTH.getValue()
            || dval == Compass.SOUTH.getValue())
      {
         dx = layout.getX();
         dy = dval == Compass.NORTH.getValue()
            ? -effective.getHeight() * 0.5
            : effective.getHeight() * 0.5;
      }
      else
      {
         dx = dval == Compass.WEST.getValue()
            ? -effective.getWidth() * 0.5
            : effective.getWidth() * 0.5;
         dy = layout.getY();
      }
      return Attribute.createFixedCandidate(dx, dy, Compass.fromValue(dval), 0);
   }

   /**
    * Picks the port for one end from the tracker's filtered candidates and stores it on node,
    * marking the node placed when the port is fixed and its anchor lies on the node's border. With
    * no candidates, node is left unchanged.
    */
   private static void assignPort(Graph graph, PlacedNode node, ClosedSet handler,
         boolean incomming)
   {
      SlotNode[] _foo = getSharedBuffers();
      List domainValues = handler.getFiltered(incomming);
      if (domainValues.isEmpty())
      {
         return;
      }
      Attribute port = null;
      if (domainValues.size() != 1)
      {
         // Uses <= so that among equal costs the last candidate wins; if every cost compares
         // false, as NaN does, shortest stays null and the check below throws.
         double short_value = Double.MAX_VALUE;
         Attribute shortest = null;
         for (Iterator cIter = domainValues.iterator(); cIter.hasNext();)
         {
            Attribute nextPort = (Attribute) cIter
                  .next();
            if (nextPort.getCost() <= short_value)
            {
               short_value = nextPort.getCost();
               shortest = nextPort;
            }
         }
         port = shortest;
      }
      else
         port = (Attribute) domainValues.get(0);
      if (port == null)
      {
         throw new IllegalStateException("Did not find PortCandidate");
      }
      boolean fixed = port.isFixed();
      if (fixed
            && isFreeCandidate(graph.getBounds(node.getNode()), handler, port,
                  incomming))
      {
         node.setPlaced(true);
      }
      node.setLayout(port);
   }

   /**
    * True when the anchor lies on the border of r within EPSILON: on the left or right edge with y
    * inside the vertical span, or on the top or bottom edge with x inside the horizontal span.
    * Example: with r (0,0,40,20), (40,5) gives true and (20,10) gives false.
    */
   static boolean isFreeCandidate(Rect r, ClosedSet possibles,
         Attribute layout, boolean incomming)
   {
      Point desiredLoc = possibles.getAnchor(layout, incomming);
      if (Math.abs(r.getMinX() - desiredLoc.getX()) < EPSILON
            || Math.abs((r.getMinX() + r.getWidth()) - desiredLoc.getX()) < EPSILON)
      {
         return desiredLoc.getY() >= r.getMinY()
               && desiredLoc.getY() <= r.getMinY() + r.getHeight();
      }
      return (Math.abs(r.getMinY() - desiredLoc.getY()) < EPSILON
                  || Math.abs((r.getMinY() + r.getHeight()) - desiredLoc.getY()) < EPSILON)
            && desiredLoc.getX() >= r.getMinX()
            && desiredLoc.getX() <= r.getMinX() + r.getWidth();
   }

   /**
    * True when any visible candidate for the given side fits at the edge's source (incomming true)
    * or target (false); an empty candidate set gives false.
    */
   private static boolean isValidCandidate(Graph graph, ClosedSet possibles,
         Edge edge, boolean incomming)
   {
      Iterable candidates = possibles.getVisible(incomming);
      SlotNode[] _foo = getSharedBuffers();
      for (Iterator cIter = candidates.iterator(); cIter.hasNext();)
      {
         Attribute attach = (Attribute) cIter.next();
         Node2 usedNode = incomming ? edge.getSource()
            : edge.getTarget();
         if (EdgeLabelPlacer.fitsAtNode(graph, usedNode, attach))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Applies port choices to each routed edge's path request. An edge in configs gets a port on
    * the sub-request whose start or goal is the PlacedNode's node and whose ends overlap, and may
    * get a 1x1 port node. Other edges, with insertPortNodes set and a registry present, have
    * sub-requests split so a detached port is reached through its own segment. A null configs
    * treats every edge as unplaced.
    */
   static final void applyRoutes(Graph graph, CollisionIndex collisions, Settings settings,
         Engine engine, EdgeMap configs, boolean insertPortNodes)
   {
      SlotNode[] _foo = getSharedBuffers();
      LineLayout lanes = settings.getRoutingState();
      // Without a SpatialIndex context, registry is null and neither branch below creates port
      // nodes.
      SpatialIndex registry = lanes.getContext() instanceof SpatialIndex
         ? (SpatialIndex) lanes.getContext()
         : null;
      for (EdgeIterator iterator = graph.edges(); iterator.hasCurrent(); iterator.advance())
      {
         Edge edge = iterator.currentEdge();
         if (!engine.isRouted(edge))
         {
            continue;
         }
         EdgePathRequest group = engine.getRequest(edge, lanes);
         PlacedNode placed = configs == null ? null : (PlacedNode) configs.get(edge);
         if (placed != null)
         {
            double weight = engine.getPort(edge).getPenaltySettings().getLateralCost();
            for (SearchState state : (List<SearchState>) (List) group.getSubRequests())
            {
               // The start side is handled only when its bounds intersect the goal's; otherwise
               // the goal tests below still run.
               if (state.getStart().getNode() == placed.getNode()
                     && Rect.intersects(state.getStart().getBounds(), state.getGoal().getBounds()))
               {
                  assignPort(graph, placed, state.getTracker(), true);
                  Attribute portLayout = placed.getLayout();
                  if (portLayout != null)
                  {
                     setCandidates(state, group, sideCandidates(portLayout), true);
                  }
               }
               else if (state.getGoal().getNode() != placed.getNode())
               {
                  continue;
               }
               else if (Rect.intersects(state.getGoal().getBounds(), state.getStart().getBounds()))
               {
                  assignPort(graph, placed, state.getTracker(), false);
                  Attribute portLayout = placed.getLayout();
                  if (portLayout != null)
                  {
                     setCandidates(state, group, sideCandidates(portLayout), false);
                  }
               }
               else
               {
                  continue;
               }
               // Reached only after one of the two handled branches; it records the PlacedNode so
               // onExit can read it during this sub-request's search.
               state.setCurrentCheck(placed);
               Attribute layout = placed.getLayout();
               // An extra port node is added only for a fixed port not already on the border, and
               // only when the registry is a SpatialIndex.
               if (insertPortNodes && layout != null && layout.isFixed()
                     && !placed.isPlaced() && registry != null)
               {
                  // Uses the end that holds the placed node; the port node is a 1x1 square
                  // centered on the fixed port point and carries the edge's lateral cost as its
                  // penalty.
                  PathNode portSide = state.getStart().getNode() == placed.getNode()
                     ? state.getStart()
                     : state.getGoal();
                  Point location = portLocation(portSide, layout);
                  PathNode portNode = lanes.addWrapper(
                        new Rect(location.getX() - 0.5, location.getY() - 0.5, 1.0, 1.0), new PortMarker());
                  portNode.setPenalty(weight);
                  registry.add(portNode, lanes.computeSpacing());
               }
            }
         }
         else if (insertPortNodes && registry != null)
         {
            // Ports are chosen for every original sub-request before any insertion, so the
            // selection sees the list unchanged and the maps hold only original states.
            HashMap sourcePorts = new HashMap();
            HashMap targetPorts = new HashMap();
            List states = group.getSubRequests();
            for (int i = 0; i < states.size(); i++)
            {
               SearchState state = (SearchState) states.get(i);
               Attribute sourcePort = selectPortCandidate(group, state, collisions, true);
               if (sourcePort != null)
               {
                  sourcePorts.put(state, sourcePort);
               }
               Attribute targetPort = selectPortCandidate(group, state, collisions, false);
               if (targetPort != null)
               {
                  targetPorts.put(state, targetPort);
               }
            }
            // Insertions shift indices: a source segment goes at index, before the state, and
            // index moves onto the state; a target segment goes right after it. Example: [S] with
            // both ports becomes [P, S, T], and index ends at 3, past the new segments.
            int index = 0;
            while (index < states.size())
            {
               SearchState state = (SearchState) states.get(index);
               Attribute sourcePort = (Attribute) sourcePorts.get(state);
               if (sourcePort != null)
               {
                  group.insertRequest(index,
                        createPortSegment(state, lanes, registry, engine, sourcePort, edge, true));
                  index++;
               }
               Attribute targetPort = (Attribute) targetPorts.get(state);
               if (targetPort != null)
               {
                  group.insertRequest(index + 1,
                        createPortSegment(state, lanes, registry, engine, targetPort, edge, false));
                  index++;
               }
               index++;
            }
         }
      }
   }

   /**
    * Restricts the source or target candidates; when this sub-request's end is also the whole
    * request's end they go on the request, otherwise on the sub-request.
    */
   private static void setCandidates(SearchState state, EdgePathRequest group,
         Collection<Object> candidates, boolean source)
   {
      SlotNode[] _foo = getSharedBuffers();
      if (source)
      {
         if (group.getStart() == state.getStart())
         {
            group.setForwardNodes(candidates);
         }
         else
         {
            state.setForwardNodes(candidates);
         }
      }
      else
      {
         if (group.getGoal() == state.getGoal())
         {
            group.setBackwardNodes(candidates);
         }
         else
         {
            state.setBackwardNodes(candidates);
         }
      }
   }

   /**
    * Adds and registers a 1x1 port node at the port point, then builds a new sub-request between
    * it and the chosen end. For the source side it runs from the port node to the sub-request's
    * start; for the target side, from the goal to the port node. The original sub-request is then
    * limited to the port aligned onto the end's border, and the segment gets a placed PlacedNode
    * with that port as its current check.
    */
   private static SearchState createPortSegment(SearchState state, LineLayout lanes,
         SpatialIndex registry, Engine engine, Attribute port, Edge edge, boolean source)
   {
      SlotNode[] _foo = getSharedBuffers();
      PathNode end;
      if (source)
      {
         end = state.getStart();
      }
      else
      {
         end = state.getGoal();
      }
      Point location = portLocation(end, port);
      PathNode portNode = lanes.addWrapper(
            new Rect(location.getX() - 0.5, location.getY() - 0.5, 1.0, 1.0), new PortMarker());
      portNode.setPenalty(engine.getPort(edge).getPenaltySettings().getLateralCost());
      registry.add(portNode, lanes.computeSpacing());
      SearchState segment;
      if (source)
      {
         ArrayList sourceCandidates = oppositeCandidates(port);
         ArrayList targetCandidates = sideCandidates(port);
         segment = new SearchState(edge, portNode, end, engine, state.getConfig().copy(),
               sourceCandidates, targetCandidates);
      }
      else
      {
         ArrayList sourceCandidates = sideCandidates(port);
         ArrayList targetCandidates = oppositeCandidates(port);
         segment = new SearchState(edge, end, portNode, engine, state.getConfig().copy(),
               sourceCandidates, targetCandidates);
      }
      Node2 endNode;
      if (source)
      {
         endNode = edge.getSource();
      }
      else
      {
         endNode = edge.getTarget();
      }
      PlacedNode placed = new PlacedNode(endNode);
      Attribute aligned = alignPort(end, port);
      placed.setLayout(aligned);
      placed.setPlaced(true);
      segment.setCurrentCheck(placed);
      ArrayList candidates = new ArrayList();
      candidates.add(aligned);
      if (source)
      {
         state.setForwardNodes(candidates);
      }
      else
      {
         state.setBackwardNodes(candidates);
      }
      return segment;
   }

   /**
    * Returns a fixed port to be reached through its own segment, or null when this side has no
    * candidates, its end is not a group node, nothing is visible, or the two ends overlap.
    * Candidates split into detached ones and the rest. If any of the rest exist, they become this
    * side's only candidates and null is returned, so a detached port is chosen only when nothing
    * else remains.
    */
   private static Attribute selectPortCandidate(EdgePathRequest group, SearchState state,
         CollisionIndex collisions, boolean source)
   {
      SlotNode[] _foo = getSharedBuffers();
      if (source && !state.hasSourceCandidates())
      {
         return null;
      }
      if (!source && !state.hasTargetCandidates())
      {
         return null;
      }
      PathNode end = source ? state.getStart() : state.getGoal();
      if (!(end.getNode() instanceof Node2) || !collisions.isGroupNode((Node2) end.getNode()))
      {
         return null;
      }
      ClosedSet handler = state.getTracker();
      if (handler.getVisible(source).isEmpty())
      {
         return null;
      }
      Rect bounds = end.getBounds();
      PathNode other = source ? state.getGoal() : state.getStart();
      Rect otherBounds = other.getBounds();
      if (Rect.intersects(bounds, otherBounds))
      {
         return null;
      }
      ArrayList detached = new ArrayList();
      ArrayList rest = new ArrayList();
      for (Iterator iter = handler.getFiltered(source).iterator(); iter.hasNext();)
      {
         Attribute candidate = (Attribute) iter.next();
         if (isDetachedCandidate(bounds, handler, candidate, source))
         {
            detached.add(candidate);
         }
         else
         {
            rest.add(candidate);
         }
      }
      if (detached.isEmpty())
      {
         return null;
      }
      if (rest.isEmpty())
      {
         // Strict > keeps the first of equal-cost candidates.
         Attribute best = (Attribute) detached.get(0);
         for (int i = 1; i < detached.size(); i++)
         {
            Attribute candidate = (Attribute) detached.get(i);
            if (best.getCost() > candidate.getCost())
            {
               best = candidate;
            }
         }
         if (best.getDirection().getValue() == Compass.ANY.getValue())
         {
            // look for the other end with a shrinking margin
            int direction = directionTowards(bounds, otherBounds, 10);
            if (direction == -1)
            {
               // Example: bounds (0,0,40,20) and other (50,0,10,10): margin 10 finds nothing since
               // 50 is not greater than 50, so margin 5 is tried and gives EAST.
               direction = directionTowards(bounds, otherBounds, 5);
            }
            if (direction == -1)
            {
               direction = directionTowards(bounds, otherBounds, 0);
            }
            best = Attribute.createFixedCandidate(best.getX(), best.getY(), Compass.fromValue(direction), best.getCost());
         }
         ArrayList chosen = new ArrayList();
         chosen.add(best);
         setCandidates(state, group, chosen, source);
         return best;
      }
      setCandidates(state, group, rest, source);
      return null;
   }

   /**
    * A fixed candidate counts as detached when it does not fit inside the bounds and its anchor is
    * not on the border; free candidates never do.
    */
   static final boolean isDetachedCandidate(Rect bounds, ClosedSet handler,
         Attribute candidate, boolean source)
   {
      if (!candidate.isFixed())
      {
         return false;
      }
      if (EdgeLabelPlacer.fitsInside(bounds, candidate))
      {
         return false;
      }
      return !isFreeCandidate(bounds, handler, candidate, source);
   }

   /**
    * Center of the node's bounds plus the port offset; e.g. bounds (0,0,40,20) with offset (5,-10)
    * gives (25,0).
    */
   private static Point portLocation(PathNode node, Attribute port)
   {
      Rect bounds = node.getBounds();
      double centerX = bounds.getMinX() + bounds.getWidth() * 0.5;
      double centerY = bounds.getMinY() + bounds.getHeight() * 0.5;
      return new Point(centerX + port.getX(), centerY + port.getY());
   }

   /**
    * Returns the first side, checked in the order north, east, south, west, where other lies
    * wholly beyond bounds by more than margin, or -1 if none. The comparisons are strict, so a gap
    * equal to margin does not count.
    */
   private static int directionTowards(Rect bounds, Rect other, int margin)
   {
      if (other.getMinY() + other.getHeight() < bounds.getMinY() - margin)
      {
         return Compass.NORTH.getValue();
      }
      if (other.getMinX() > bounds.getMinX() + bounds.getWidth() + margin)
      {
         return Compass.EAST.getValue();
      }
      if (other.getMinY() > bounds.getMinY() + bounds.getHeight() + margin)
      {
         return Compass.SOUTH.getValue();
      }
      if (other.getMinX() + other.getWidth() < bounds.getMinX() - margin)
      {
         return Compass.WEST.getValue();
      }
      return -1;
   }

   /**
    * Empty marker passed to addWrapper to tag the 1x1 wrapper nodes created for ports.
    */
   static class PortMarker
   {
   }

}
