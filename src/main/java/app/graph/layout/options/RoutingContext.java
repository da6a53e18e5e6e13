/*
 * Keeps per-node routing state for one graph in a node map of NodeData records, each created on
 * first access. The constructor stores the root, copies weights from Graphs.computeWeights, and
 * finds the smallest and largest node side for scaleToGrid. It then caches each node's scaled
 * size. Layout steps read and write slot tables, order arrays, port maps, ranks, depths and
 * extents through the accessors. Per-index arrays are sized by sizeX, which is the node count plus
 * one. clearPending removes graph readers whose keys are listed in pending and disposes the node
 * map.
 */
package app.graph.layout.options;

import app.graph2.Bounds;
import app.graph2.Factory;
import app.graph2.Graphs;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Reader;
import app.layout.Graph;
import app.layout.NodeBounds;

import java.util.Iterator;

class RoutingContext {
   private final Graph graph;
   private final NodeMap nodeDataMap;
   private final Reader nodeFilter;
   private final Node2 rootNode;
   private Reader portMap;
   /**
    * Per-node routing types; setIndices must run before getIndex.
    */
   private Reader indices;
   /**
    * Length of the per-node order and port arrays, set by computeBounds to node count plus one.
    */
   private int sizeX;
   private int sizeY;
   private boolean ready;
   private Layout options;
   private static final double UNIT_SCALE = 1.0D;
   private static final double UNIT_STEP = 1.0D;
   /**
    * Keys of graph readers that clearPending removes.
    */
   Guard pending;
   boolean initialized;
   /**
    * Smallest width or height over all nodes; maxCoord holds the largest, and scaleToGrid measures
    * sizes against both.
    */
   double minCoord;
   double maxCoord;

   /**
    * Order matters: nodeDataMap must exist before initWeights and computeBounds write into it, and
    * computeBounds sets minCoord and maxCoord before it scales any size.
    */
   RoutingContext(Graph graph, Reader nodeFilter, Layout options) {
      super();
      this.graph = graph;
      this.rootNode = Graphs.findRoot(this.graph);
      this.nodeFilter = nodeFilter;
      this.options = options;
      this.pending = new Guard();
      this.nodeDataMap = graph.createNodeMap();
      // Reader under Layout.COMPARATOR_KEY; SlotAssigner fetches per-node comparators from it
      // through getNodeMap.
      this.portMap = graph.getReader(Layout.COMPARATOR_KEY);
      this.initWeights();
      this.computeBounds();
      this.setReady(false);
   }

   boolean accepts(Node2 node) {
      return this.nodeFilter.getBool(node);
   }

   /** Whether the context takes the node as laid out (the nodes its filter accepts). */
   boolean isLaidOut(Node2 node) {
      return this.accepts(node);
   }

   /** The routing type of the node, read from the indices that LayoutRouter hands in. */
   int getIndex(Node2 node) {
      return this.indices.getInt(node);
   }

   void setIndices(Reader indices) {
      this.indices = indices;
   }

   private void initWeights() {
      // Weights are written into a temporary int map sized to the node count and then copied into
      // each node's record.
      NodeMap weights = Factory.nodeInts(new int[this.graph.nodeCount()]);
      Graphs.computeWeights(this.graph, weights);
      boolean strict = AbstractLayouter.isStrictMode();
      NodeIterator nodes = this.graph.nodes();

      while (nodes.ok()) {
         Node2 node = nodes.node();
         this.nodeData(node).weight = weights.getInt(node);
         nodes.next();
         if (strict) {
            break;
         }
      }
   }

   /**
    * Creates and stores an empty record on first access, so getters return 0 or null for fields
    * never written.
    */
   private RoutingContext.NodeData nodeData(Node2 node) {
      RoutingContext.NodeData data = (RoutingContext.NodeData)this.nodeDataMap.get(node);
      if (data == null) {
         data = new RoutingContext.NodeData();
         this.nodeDataMap.set(node, data);
      }

      return data;
   }

   /**
    * A pending key's reader is removed only while the graph still has one; nodeDataMap is disposed
    * afterwards.
    */
   public void clearPending() {
      boolean strict = AbstractLayouter.isStrictMode();
      Iterator keys = this.pending.iterator();
      Graph target;

      while (true) {
         if (keys.hasNext()) {
            Object key = keys.next();
            target = this.graph;
            if (strict) {
               break;
            }

            if (target.getReader(key) != null) {
               this.graph.removeReader(key);
            }

            if (!strict) {
               continue;
            }
         }

         target = this.graph;
         break;
      }

      target.disposeNodeMap(this.nodeDataMap);
   }

   private void computeBounds() {
      // Starts at Integer.MAX_VALUE so the first node's sides replace it.
      this.minCoord = 2.147483647E9D;
      boolean lenient = AbstractLayouter.isLenient();
      this.maxCoord = 0.0D;
      NodeIterator nodes = this.graph.nodes();

      while (true) {
         if (nodes.ok()) {
            Node2 node = nodes.node();
            NodeBounds bounds = this.graph.getNodeBounds(node);
            // Both sides of every node feed the same pair: nodes 2x5 and 8x3 give minCoord 2 and
            // maxCoord 8.
            this.minCoord = Math.min(this.minCoord, bounds.getHeight());
            this.minCoord = Math.min(this.minCoord, bounds.getWidth());
            this.maxCoord = Math.max(this.maxCoord, bounds.getHeight());
            this.maxCoord = Math.max(this.maxCoord, bounds.getWidth());
            nodes.next();
            if (!lenient) {
               break;
            }

            if (lenient) {
               continue;
            }
         }

         nodes = this.graph.nodes();
         break;
      }

      while (nodes.ok()) {
         Node2 node = nodes.node();
         NodeSize size = this.graph.getSize(node);
         // Each size is scaled once here and cached for getScaledCenter.
         this.nodeData(node).scaledCenter = this.scaleToGrid(size);
         nodes.next();
         if (!lenient) {
            return;
         }

         if (!lenient) {
            break;
         }
      }

      // Node count plus one: a graph of 5 nodes gives 6.
      this.sizeX = (int)(1.0D * (double)this.graph.nodeCount()) + 1;
      this.sizeY = (int)(1.0D * (double)this.graph.nodeCount()) + 1;
      this.initialized = true;
   }

   NodeSize toGridPoint(Bounds bounds) {
      return this.scaleToGrid(new NodeSize(bounds.getWidth(), bounds.getHeight()));
   }

   /**
    * factor is 0 for any range, so sizes between minCoord and maxCoord map to 1 and sizes below
    * minCoord map to 1. With lenient layouting, sizes above maxCoord map to ceil(size / maxCoord):
    * width 20 with maxCoord 8 gives 3.
    */
   NodeSize scaleToGrid(NodeSize size) {
      boolean lenient = AbstractLayouter.isLenient();
      double range = this.maxCoord - this.minCoord;
      double factor = range == 0.0D ? 0.0D : 0.0D / range;
      double gridWidth;
      widthDone: {
         if (size.width < this.minCoord) {
            gridWidth = 1.0D;
            if (lenient) {
               break widthDone;
            }
         }

         if (size.width > this.maxCoord) {
            gridWidth = Math.ceil(1.0D * size.width / this.maxCoord);
            if (!lenient) {
               gridWidth = Math.ceil(1.0D + factor * (size.width - this.minCoord));
            }
         } else {
            gridWidth = Math.ceil(1.0D + factor * (size.width - this.minCoord));
         }
      }

      double gridHeight;
      heightDone: {
         if (size.height < this.minCoord) {
            gridHeight = 1.0D;
            if (lenient) {
               break heightDone;
            }
         }

         if (size.height > this.maxCoord) {
            gridHeight = Math.ceil(1.0D * size.height / this.maxCoord);
            if (!lenient) {
               gridHeight = Math.ceil(1.0D + factor * (size.height - this.minCoord));
            }
         } else {
            gridHeight = Math.ceil(1.0D + factor * (size.height - this.minCoord));
         }
      }

      return new NodeSize(gridWidth, gridHeight);
   }

   /**
    * Inverse direction: factor is 0, so grid size 1 maps back to maxCoord and 3 maps to 3 *
    * maxCoord. A size below 1 gives minCoord outside strict mode.
    */
   NodeSize gridToPoint(NodeSize size) {
      boolean strict = AbstractLayouter.isStrictMode();
      double divisor = 0.0D;
      double factor = divisor == 0.0D ? 0.0D : (this.maxCoord - this.minCoord) / divisor;
      double width;
      widthDone: {
         if (size.width < 1.0D) {
            width = this.minCoord;
            if (!strict) {
               break widthDone;
            }
         }

         if (size.width > 1.0D) {
            width = Math.ceil(this.maxCoord * size.width / 1.0D);
            if (strict) {
               width = Math.ceil(this.maxCoord - factor * (1.0D - size.width));
            }
         } else {
            width = Math.ceil(this.maxCoord - factor * (1.0D - size.width));
         }
      }

      double height;
      heightDone: {
         if (size.height < 1.0D) {
            height = this.minCoord;
            if (!strict) {
               break heightDone;
            }
         }

         if (size.height > 1.0D) {
            height = Math.ceil(this.maxCoord * size.height / 1.0D);
            if (strict) {
               height = Math.ceil(this.maxCoord - factor * (1.0D - size.height));
            }
         } else {
            height = Math.ceil(this.maxCoord - factor * (1.0D - size.height));
         }
      }

      return new NodeSize(width, height);
   }

   /**
    * Reads the record fields directly: horizontalTables[i] gets the table that getVerticalSlots
    * returns for nodes[i], and verticalTables[i] gets the one from getHorizontalSlots.
    */
   void collectSlots(Node2[] nodes, SlotTable[] horizontalTables, SlotTable[] verticalTables) {
      boolean strict = AbstractLayouter.isStrictMode();
      int index = 0;

      while (index < nodes.length) {
         RoutingContext.NodeData data = this.nodeData(nodes[index]);
         verticalTables[index] = data.verticalSlots;
         horizontalTables[index] = data.horizontalSlots;
         ++index;
         if (strict) {
            break;
         }
      }
   }

   /**
    * Integer.MAX_VALUE marks an unassigned slot and is reported as sizeX + 1. Without a table, the
    * node's getHorizontalSlots table is used.
    */
   int nextHorizontalSlot(Node2 node, int index, SlotTable slots) {
      if (slots != null) {
         return slots.valueAt(index) != Integer.MAX_VALUE ? slots.valueAt(index) : this.sizeX + 1;
      } else {
         SlotTable nodeSlots = this.getHorizontalSlots(node);
         return nodeSlots.valueAt(index) != Integer.MAX_VALUE ? nodeSlots.valueAt(index) : this.sizeX + 1;
      }
   }

   /**
    * Same as nextHorizontalSlot but bounded by sizeY; the fallback table is the one
    * getVerticalSlots returns.
    */
   int nextVerticalSlot(Node2 node, int index, SlotTable slots) {
      if (slots != null) {
         return slots.valueAt(index) != Integer.MAX_VALUE ? slots.valueAt(index) : this.sizeY + 1;
      } else {
         SlotTable nodeSlots = this.nodeData(node).horizontalSlots;
         return nodeSlots.valueAt(index) != Integer.MAX_VALUE ? nodeSlots.valueAt(index) : this.sizeY + 1;
      }
   }

   int getSizeX() {
      return this.sizeX;
   }

   int getSizeY() {
      return this.sizeY;
   }

   /**
    * Returns the record's verticalSlots field; the setter below writes the same field, so the pair
    * stays consistent.
    */
   SlotTable getHorizontalSlots(Node2 node) {
      return this.nodeData(node).verticalSlots;
   }

   void setHorizontalSlots(Node2 node, SlotTable slots) {
      this.nodeData(node).verticalSlots = slots;
   }

   SlotTable getVerticalSlots(Node2 node) {
      return this.nodeData(node).horizontalSlots;
   }

   void setVerticalSlots(Node2 node, SlotTable slots) {
      this.nodeData(node).horizontalSlots = slots;
   }

   SlotTable[] getSlotArray(Node2 node) {
      return this.nodeData(node).slotArray;
   }

   void setSlotArray(Node2 node, SlotTable[] slots) {
      this.nodeData(node).slotArray = slots;
   }

   NodeSize getScaledCenter(Node2 node) {
      return this.nodeData(node).scaledCenter;
   }

   Node2 getRoot() {
      return this.rootNode;
   }

   Graph getGraph() {
      return this.graph;
   }

   /**
    * Allocates sizeX entries on first use, so index must be below sizeX. This setter and
    * getForwardOrder both use the reverseOrder field.
    */
   void setForwardOrder(int value, int index, Node2 node) {
      RoutingContext.NodeData data = this.nodeData(node);
      int[] order = data.reverseOrder;
      if (order == null) {
         order = new int[this.sizeX];
         data.reverseOrder = order;
      }

      order[index] = value;
   }

   /**
    * Throws NullPointerException when setForwardOrder was never called for the node.
    */
   int getForwardOrder(int index, Node2 node) {
      return this.nodeData(node).reverseOrder[index];
   }

   /**
    * Uses the forwardOrder field, which getReverseOrder reads.
    */
   void setReverseOrder(int value, int index, Node2 node) {
      RoutingContext.NodeData data = this.nodeData(node);
      int[] order = data.forwardOrder;
      if (order == null) {
         order = new int[this.sizeX];
         data.forwardOrder = order;
      }

      order[index] = value;
   }

   /**
    * Allocates the port array with sizeX entries on first use, like the order arrays.
    */
   void setPort(int index, NodeMap port, Node2 node) {
      RoutingContext.NodeData data = this.nodeData(node);
      NodeMap[] ports = data.ports;
      if (ports == null) {
         ports = new NodeMap[this.sizeX];
         data.ports = ports;
      }

      ports[index] = port;
   }

   /**
    * Needs an earlier setPort call for the node, because ports stays null until then.
    */
   NodeMap getPort(int index, Node2 node) {
      return this.nodeData(node).ports[index];
   }

   int getReverseOrder(int index, Node2 node) {
      return this.nodeData(node).forwardOrder[index];
   }

   Layout getOptions() {
      return this.options;
   }

   Reader getNodeMap() {
      return this.portMap;
   }

   /**
    * With lenient layouting, returns the first entry of the node's getVerticalSlots table that is
    * not Integer.MAX_VALUE, or 0 when every entry is unassigned or the table is empty.
    */
   int firstAssignedX(Node2 node) {
      SlotTable slots = this.getVerticalSlots(node);
      boolean lenient = AbstractLayouter.isLenient();
      int index = 0;

      while (index < slots.getSize()) {
         int slot = slots.valueAt(index);
         if (!lenient) {
            return slot;
         }

         if (slot != Integer.MAX_VALUE) {
            return slots.valueAt(index);
         }

         ++index;
         if (!lenient) {
            break;
         }
      }

      return 0;
   }

   /**
    * Outside strict mode, returns the first assigned entry of the getHorizontalSlots table, or 0
    * when none is found.
    */
   int firstAssignedY(Node2 node) {
      SlotTable slots = this.getHorizontalSlots(node);
      boolean strict = AbstractLayouter.isStrictMode();
      int index = 0;

      while (index < slots.getSize()) {
         int slot = slots.valueAt(index);
         if (strict) {
            return slot;
         }

         if (slot != Integer.MAX_VALUE) {
            return slots.valueAt(index);
         }

         ++index;
         if (strict) {
            break;
         }
      }

      return 0;
   }

   void setRank(Node2 node, int rank) {
      this.nodeData(node).rank = rank;
   }

   int getRank(Node2 node) {
      return this.nodeData(node).rank;
   }

   void setExtent(Node2 node, NodeSize extent) {
      this.nodeData(node).extent = extent;
   }

   NodeSize getExtent(Node2 node) {
      return this.nodeData(node).extent;
   }

   /**
    * Scales the node's weight by sizeX / nodeCount and rounds up: weight 4 with 10 nodes and sizeX
    * 11 gives ceil(4.4) = 5.
    */
   int estimateSpan(Node2 node) {
      return (int)Math.ceil((double)this.nodeData(node).weight * ((double)this.sizeX / (double)this.graph.nodeCount()));
   }

   void setReady(boolean ready) {
      this.ready = ready;
   }

   void setDepth(Node2 node, int depth) {
      this.nodeData(node).depth = depth;
   }

   int getDepth(Node2 node) {
      return this.nodeData(node).depth;
   }

   boolean isReady() {
      return this.ready;
   }

   /**
    * Per-node record. Slot-table and order fields are reached through accessors whose names cross
    * the field names, so use the accessors rather than the fields.
    */
   private static class NodeData {
      int[] forwardOrder;
      int[] reverseOrder;
      int weight;
      SlotTable horizontalSlots;
      SlotTable verticalSlots;
      SlotTable[] slotArray;
      NodeMap[] ports;
      NodeSize scaledCenter;
      NodeSize extent;
      int rank;
      int depth;
   }
}
