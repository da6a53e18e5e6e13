/*
 * Drives one routing run over a SearchContext. runLayout stores the context, takes the largest
 * shift penalty as maxExtent, and registers with the hub if the hub is a Listener. It then lets
 * SearchCallback listeners expand, computes padded bounds, and hands the wrapper areas and bounds
 * to the hub. During the search, the start, visit, path and finish events are forwarded to the
 * registered observers, last registered first. finishLayout ends the run by notifying callbacks,
 * unregistering from the hub, finishing the engine, and clearing the state, the wrappers and the
 * hub. Methods that read state only work between runLayout and finishLayout.
 */
package A.A.A.C.L.penalty;

import app.layout.EdgeType;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Rect;
import app.graph2.Rectangle2;
import app.graph2.Reader;
import app.graph2.SlotNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LineLayout implements BendLookup, Listener, ExpansionObserver {
   /**
    * computeSpacing adds this same amount, written there as the literal 100.
    */
   private static final double MARGIN = 100.0D;
   /**
    * Observers added through onAdded, kept in insertion order. An observer added twice is kept
    * twice, and onRemoved drops only its first occurrence.
    */
   private final List<Object> listeners;
   /**
    * Key to wrapper. A second addWrapper with the same key replaces the map entry, while the list
    * keeps both wrappers.
    */
   private final HashMap wrapperByKey;
   private final ArrayList wrappers;
   /**
    * Set by runLayout and set back to null by finishLayout.
    */
   private SearchContext state;
   private final RouteListenerHub hub;
   /**
    * Largest shift penalty among the shape's edges; each CrossingDetector created in onStart
    * receives it.
    */
   private double maxExtent;

   public LineLayout(RouteListenerHub context) {
      this.hub = context;
      this.wrappers = new ArrayList();
      this.listeners = new ArrayList();
      this.wrapperByKey = new HashMap();
   }

   protected RouteListenerHub getContext() {
      return this.hub;
   }

   @Override
   public void onAdded(ExpansionObserver listener) {
      this.listeners.add(listener);
   }

   @Override
   public void onRemoved(ExpansionObserver listener) {
      this.listeners.remove(listener);
   }

   public void runLayout(SearchContext state) {
      this.state = state;
      SlotNode[] buffers = SearchStage.getSharedBuffers();
      // This call comes after the assignment above because computeMaxExtent reads the stored
      // context.
      this.maxExtent = this.computeMaxExtent();
      if (this.hub instanceof Listener) {
         ((Listener)this.hub).onAdded(this);
      }

      int index = 0;

      while(index < this.listeners.size() && buffers == null) {
         if (this.listeners.get(index) instanceof SearchCallback) {
            ((SearchCallback)this.listeners.get(index)).onExpand(state, this);
         }

         ++index;
         if (buffers != null) {
            break;
         }
      }

      // Bounds are computed only after all callbacks have run, so wrappers added before this point
      // are included.
      Rect bounds = this.computeBounds(state.getGraph(), this.wrappers);
      this.hub.notifyChanged(this.wrappers, bounds);
   }

   /**
    * Starts from the bounds of all nodes and the unfixed edges, unions in every element's bounds,
    * and then pads each side by computeSpacing. For example, a box at (0,0) of size 50×20 with
    * spacing 110 becomes (-110,-110) with size 270×240.
    */
   Rect computeBounds(Graph no, List<Object> elementList) {
      ElementSet el = new ElementSet();
      SlotNode[] buffers = SearchStage.getSharedBuffers();
      this.state.getConfig();
      Engine en = this.state.getEngine();
      EdgeIterator et = no.edges();

      // only edges that are not fixed take part in the bounds
      while(et.hasMore()) {
         Edge current = et.currentEdge();
         if (!en.isFixed(current)) {
            el.add(current);
         }

         et.advance();
         if (buffers != null) {
            break;
         }
      }

      Rectangle2 rect = GraphUtils.collectBounds(no, no.nodes(), el.newIterator(), false);
      Iterator elementIt = elementList.iterator();

      while(elementIt.hasNext()) {
         PathNode pn = (PathNode)elementIt.next();
         Rect rect1 = pn.getBounds();
         // The union is written back into rect, which grows as elements are added.
         Rectangle2.unionInto(rect, new Rectangle2(rect1.getMinX(), rect1.getMinY(), rect1.getWidth(), rect1.getHeight()), rect);
         if (buffers != null) {
            break;
         }
      }

      double spacing = this.computeSpacing();
      return new Rect(rect.getX() - spacing, rect.getY() - spacing, rect.getWidth() + 2.0D * spacing, rect.getHeight() + 2.0D * spacing);
   }

   // largest penalty of the fixed edges or node spacing, plus a fixed margin
   double computeSpacing() {
      Graph gr = this.state.getGraph();
      SlotNode[] buffers = SearchStage.getSharedBuffers();
      Settings settings = this.state.getConfig();
      // Starting from the minimum node-edge distance means the result is at least that distance
      // plus the margin.
      double max = settings.getMinNodeEdgeDistance();
      Engine engine = this.state.getEngine();
      EdgeIterator edgeIt = gr.edges();

      while(edgeIt.hasMore()) {
         Edge currEdge = edgeIt.currentEdge();
         if (engine.isFixed(currEdge)) {
            NodeState lp = settings.lookupLayout(currEdge);
            max = Math.max(max, lp.getBendPenalty());
            max = Math.max(max, lp.getCrossingPenalty());
         }

         edgeIt.advance();
         if (buffers != null) {
            break;
         }
      }

      // Per-node insets can widen the spacing further; nodes with no stored value are skipped.
      Reader dm = gr.getProperty(EdgeType.KEY);
      if (dm != null) {
         NodeIterator nodeIt = gr.nodes();

         do {
            if (!nodeIt.hasMore()) {
               break;
            }

            EdgeType bbi = (EdgeType)dm.read(nodeIt.current());
            if (bbi != null) {
               max = Math.max(max, bbi.top);
               max = Math.max(max, bbi.bottom);
               max = Math.max(max, bbi.left);
               max = Math.max(max, bbi.right);
            }

            nodeIt.advance();
         } while(buffers == null);
      }

      // For example, a minimum distance of 10 and a fixed edge with crossing penalty 30 give 30 +
      // 100 = 130.
      return max + 100.0D;
   }

   @Override
   public List<Object> listLanes(Constraint c) {
      return this.hub.listLanes(c);
   }

   /**
    * Keeps, in hub order, only the route entries whose node is a Node2. The result is an empty
    * list when the hub returns null or no routes.
    */
   public List<Object> filterNodeObjects(Constraint c) {
      List<Object> wrappers = this.hub.findRoutes(c);
      SlotNode[] buffers = SearchStage.getSharedBuffers();
      ArrayList objects = new ArrayList();
      if (wrappers != null && !wrappers.isEmpty()) {
         for(int i = 0; i < wrappers.size(); ++i) {
            PathNode node = (PathNode)wrappers.get(i);
            if (node.getNode() instanceof Node2) {
               objects.add(node.getNode());
            }

            if (buffers != null) {
               break;
            }
         }
      }

      return objects;
   }

   public List<Object> getRelated(Constraint c) {
      return this.hub.findRoutes(c);
   }

   /**
    * Only nodes registered as keys through addWrapper are accepted; any other node throws
    * IllegalArgumentException.
    */
   public List<Object> findWrapperElements(Node2 n) {
      PathNode wrapper = (PathNode)this.wrapperByKey.get(n);
      if (wrapper == null) {
         throw new IllegalArgumentException("Unknown node");
      } else {
         return this.hub.findRoutesFor(wrapper);
      }
   }

   @Override
   public List<Object> listLanesIn(Rect rect) {
      return this.hub.listLanesIn(rect);
   }

   @Override
   public Rect getBounds() {
      return this.hub.getBounds();
   }

   public void finishLayout() {
      SlotNode[] buffers = SearchStage.getSharedBuffers();
      int index = 0;
      boolean matches;

      while(true) {
         if (index < this.listeners.size()) {
            matches = this.listeners.get(index) instanceof SearchCallback;
            if (buffers != null) {
               break;
            }

            if (matches) {
               ((SearchCallback)this.listeners.get(index)).onDone();
            }

            ++index;
            if (buffers == null) {
               continue;
            }
         }

         matches = this.hub instanceof Listener;
         break;
      }

      if (matches) {
         ((Listener)this.hub).onRemoved(this);
      }

      // The engine is reached through state, so it must be finished before state is cleared below.
      this.state.getEngine().finishLayout();
      this.state = null;
      this.wrapperByKey.clear();
      this.wrappers.clear();
      this.hub.reset();
   }

   @Override
   public void onPath(Constraint c, List<Object> obls) {
      SlotNode[] buffers = SearchStage.getSharedBuffers();

      // Observers are notified from the last registered to the first.
      for(int i = this.listeners.size() - 1; i >= 0; --i) {
         ((ExpansionObserver)this.listeners.get(i)).onPath(c, obls);
         if (buffers != null) {
            return;
         }
      }

   }

   @Override
   public void onVisit(Constraint c) {
      SlotNode[] buffers = SearchStage.getSharedBuffers();

      for(int i = this.listeners.size() - 1; i >= 0; --i) {
         ((ExpansionObserver)this.listeners.get(i)).onVisit(c);
         if (buffers != null) {
            return;
         }
      }

   }

   @Override
   public void onFinish(Constraint c) {
      SlotNode[] buffers = SearchStage.getSharedBuffers();

      for(int i = this.listeners.size() - 1; i >= 0; --i) {
         ((ExpansionObserver)this.listeners.get(i)).onFinish(c);
         if (buffers != null) {
            return;
         }
      }

   }

   @Override
   public void onStart(Constraint c) {
      // The detector is attached before the observers see the start, and it needs state for the
      // label calculator, so this works only during a run.
      c.addVisitor(new CrossingDetector(c, this.maxExtent, this.state.getConfig().getLabelCalculator()));
      SlotNode[] buffers = SearchStage.getSharedBuffers();

      for(int i = this.listeners.size() - 1; i >= 0; --i) {
         ((ExpansionObserver)this.listeners.get(i)).onStart(c);
         if (buffers != null) {
            return;
         }
      }

   }

   /**
    * Returns 0 when the shape has no edges, and otherwise the largest shift penalty among them.
    */
   private double computeMaxExtent() {
      double extent = 0.0D;
      SlotNode[] buffers = SearchStage.getSharedBuffers();
      Settings settings = this.state.getConfig();
      EdgeIterator edgeIt = this.state.getGraph().getShape().edges();

      while(edgeIt.hasMore()) {
         Edge e = edgeIt.currentEdge();
         NodeState lp = settings.lookupLayout(e);
         double max = Math.max(extent, lp.getShiftPenalty());
         if (buffers != null) {
            return max;
         }

         extent = max;
         edgeIt.advance();
         if (buffers != null) {
            break;
         }
      }

      return extent;
   }

   /**
    * Registers the area both in the key map for lookups and in the list that runLayout passes to
    * the hub.
    */
   public PathNode addWrapper(Rect r, Object key) {
      PathNode node = new PathNode(r, key);
      this.wrapperByKey.put(key, node);
      this.wrappers.add(node);
      return node;
   }

   /**
    * The areas added by addWrapper in this run.
    */
   List<Object> getWrappers() {
      return this.wrappers;
   }

   public PathNode getWrapper(Object obj) {
      return (PathNode)this.wrapperByKey.get(obj);
   }
}
