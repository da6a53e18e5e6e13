package app.cache.index;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.GraphCopier;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeSize;
import app.graph2.NodeSpacing;
import app.graph2.Reader;
import app.layout.EdgeRoute;
import app.layout.EdgeType;
import app.layout.Graph;
import app.layout.GroupingDataKeys;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.layout.SpanProvider;
import app.layout.TreeCopier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The owner of a {@link GraphIndex}: the keys under which the indexed graph holds the ids of its
 * nodes, edges and labels, and the entries the index stores for each of them.
 */
public class QualifiedName {
   /** The id of each node. */
   public static final Key<Object> NODE_KEY = new Key<Object>(Object.class, QualifiedName.class, "GraphIndex", "NodeIdDpKey");
   /** The id of each node label. */
   public static final Key<Object> ROUTE_KEY = new Key<Object>(Object.class, QualifiedName.class, "GraphIndex", "NodeLabelIdDpKey");
   /** An optional second key of each node. */
   public static final Key<Object> NODE_EXTRA_KEY = new Key<Object>(Object.class, QualifiedName.class, "GraphIndex", "NodeExtraKeyDpKey");
   /** The id of each edge. */
   public static final Key<Object> EDGE_KEY = new Key<Object>(Object.class, QualifiedName.class, "GraphIndex", "EdgeIdDpKey");
   /** The id of each edge label. */
   public static final Key<Object> SPAN_KEY = new Key<Object>(Object.class, QualifiedName.class, "GraphIndex", "EdgeLabelIdDpKey");

   /** The keys under which {@link NodeDataMappings} binds its per-element data; nothing reads them. */
   public static final Key<Object> EDGE_DATA_KEY = new Key<Object>(Object.class, QualifiedName.class, "GraphIndex", "EdgeDataDpKey");
   public static final Key<Object> NODE_DATA_KEY = new Key<Object>(Object.class, QualifiedName.class, "GraphIndex", "NodeDataDpKey");
   public static final Key<Object> PORT_DATA_KEY = new Key<Object>(Object.class, QualifiedName.class, "GraphIndex", "PortDataDpKey");
   public static final Key<Object> BEND_DATA_KEY = new Key<Object>(Object.class, QualifiedName.class, "GraphIndex", "BendDataDpKey");
   public static final Key<Object> GROUP_DATA_KEY = new Key<Object>(Object.class, QualifiedName.class, "GraphIndex", "GroupDataDpKey");
   public static final Key<Object> NODE_DESCRIPTOR_KEY = new Key<Object>(Object.class, QualifiedName.class, "GraphIndex", "NodeDescriptorDpKey");

   /**
    * Links a node to the node indexed under the same reference: the node takes the indexed node's
    * center (SimpleEdgeBuilder, which makes such nodes, sets their size itself). Nothing happens
    * when no node is indexed (null).
    */
   public static void link(@Nullable Node2 indexed, @Nonnull Node2 node) {
      // Both nodes must belong to a layout Graph; a node of any other graph kind is left as it is.
      if (indexed == null || !(indexed.getGraph() instanceof Graph) || !(node.getGraph() instanceof Graph)) {
         return;
      }
      Graph from = (Graph) indexed.getGraph();
      Graph to = (Graph) node.getGraph();
      // Only the centre is set, so the node keeps its own size.
      to.setCenter(node, from.getCenter(indexed));
   }

   /**
    * Links an edge to the edge indexed under the same reference: the edge takes the indexed edge's
    * bends when both lie in one graph (its ends stay at its own nodes). Nothing happens when no edge
    * is indexed (null).
    */
   public static void link(@Nullable Edge indexed, @Nonnull Edge edge) {
      // Bends are taken only within one graph; an indexed edge from another graph is ignored.
      if (indexed == null || indexed.getGraph() != edge.getGraph() || !(edge.getGraph() instanceof Graph)) {
         return;
      }
      Graph graph = (Graph) edge.getGraph();
      graph.setBendPoints(edge, graph.getBendPointList(indexed));
   }

   /**
    * Gives the new edge the entry that the index holds for the original edge, so that the new edge
    * answers for it; nothing happens when the original is null or has no entry.
    */
   public static void transferData(@Nullable Edge original, @Nonnull Edge edge, @Nonnull GraphIndex index) {
      // A null original short-circuits before the index is asked.
      NodeInfo info = original == null ? null : index.getNodeInfo(original);
      if (info != null) {
         index.setEdgeInfo(edge, info);
      }
   }

   // The layout that cuts a graph into pieces no bigger than a maximum size: the owner of the
   // index of the graph it cuts, and what EdgeBundleRouter asks of it while it cuts.

   private GraphIndex graphIndex;
   @Nullable
   private Layouter layouter;
   private NodeSize maxSize;
   private int depthLimit;
   private boolean splitAllowed;
   private SelectionMode selection;
   private boolean collecting;
   @Nullable
   private ArrayList storedRoutes;
   /** A piece's node and the node of the cut graph that it was joined to. */
   private final Map<Node2, Node2> joins = new HashMap<Node2, Node2>();
   /** Each paired entry and the entry it faces across the cut. */
   private final Map<Slot, Slot> pairs = new HashMap<Slot, Slot>();

   /** An owner that only holds the keys; its indexes are made by their callers. */
   QualifiedName() {
   }

   /**
    * Indexes the graph (its nodes and edges carry their ids under {@link #NODE_KEY} and
    * {@link #EDGE_KEY}). The layouter lays out each piece; a piece is valid when its nodes fit in
    * maxSize; depthLimit is how many nodes a piece takes along from the piece it is cut from.
    */
   public QualifiedName(@Nonnull Graph graph, @Nullable Layouter layouter, @Nonnull NodeSize maxSize, int depthLimit,
         boolean splitAllowed, @Nonnull SelectionMode selection, boolean collecting) {
      this.layouter = layouter;
      this.maxSize = maxSize;
      this.depthLimit = depthLimit;
      this.splitAllowed = splitAllowed;
      this.selection = selection;
      this.collecting = collecting;
      // The index is made last, after every setting is in place.
      graphIndex = new GraphIndex(graph, this);
      graphIndex.setGraph(graph);
   }

   /**
    * Null for an owner made by the no-argument constructor, as are the layouter, maxSize and
    * selection.
    */
   public GraphIndex getGraphIndex() {
      return graphIndex;
   }

   @Nullable
   public Layouter getLayouter() {
      return layouter;
   }

   public NodeSize getMaxSize() {
      return maxSize;
   }

   public int getDepthLimit() {
      return depthLimit;
   }

   /** Whether a piece may leave a bend behind where it was cut off. */
   public boolean isSplitAllowed() {
      return splitAllowed;
   }

   public SelectionMode getSelection() {
      return selection;
   }

   /** Whether the pieces of a run are kept (storeRoutes). */
   public boolean isCollecting() {
      return collecting;
   }

   void storeRoutes(@Nonnull ArrayList routes) {
      storedRoutes = routes;
   }

   /** Lays the piece out with the layouter. */
   void refreshRoute(@Nonnull Graph route) {
      // Without a layouter, the piece is left as it is.
      if (layouter != null) {
         layouter.layout(route);
      }
   }

   /** A piece is valid when the box around its nodes fits in the maximum size. */
   boolean isRouteValid(@Nonnull Graph route) {
      // Starts from the extremes so that the first node sets the box.
      double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
      for (NodeIterator nodes = route.nodeIterator(); nodes.ok(); nodes.advance()) {
         NodeBounds b = route.getNodeBounds(nodes.node());
         minX = Math.min(minX, b.getX());
         minY = Math.min(minY, b.getY());
         maxX = Math.max(maxX, b.getX() + b.getWidth());
         maxY = Math.max(maxY, b.getY() + b.getHeight());
      }
      // A piece with a count of zero is valid without the box check. For example, nodes at x 0
      // with width 10 and at x 40 with width 20 span 60, which is valid when maxSize is at least
      // 60 wide.
      return route.getCount() == 0 || (maxX - minX <= maxSize.getWidth() && maxY - minY <= maxSize.getHeight());
   }

   /** The finished piece is laid out once more, with its stand-in nodes in place. */
   void commitRoute(@Nonnull Graph route) {
      // Same as refreshRoute, so nothing is laid out without a layouter.
      refreshRoute(route);
   }

   /**
    * Joins a piece's nodes back to the nodes they were joined to: such a node becomes a proxy of
    * the other, the other its proxy reference, and the two entries are paired.
    */
   void finalizeRoute(@Nonnull Graph route) {
      for (NodeIterator nodes = route.nodeIterator(); nodes.ok(); nodes.advance()) {
         Node2 node = nodes.node();
         // Only nodes recorded by joinNodes are linked; the others keep their entries.
         Node2 other = joins.get(node);
         if (other != null) {
            Object id = graphIndex.nodeKey(other);
            // The proxy stands for the other node under that node's id, with a count of 1.
            Slot proxy = new PageSlot(NodeType.PROXY, other, id, 1);
            attachSlot(node, proxy);
            attachSlot(other, proxy.opposite());
            // The order matters: the pair is made from the other node's entry as it stands after
            // the attachSlot above.
            pairSlots(proxy, graphIndex.slotOf(other));
         }
      }
   }

   /** Ends a pass over the graph being cut: its joins are done with. */
   void finishRoute(@Nonnull Graph graph) {
      // Pairs are kept; only the joins of this pass are dropped.
      joins.clear();
   }

   /** Records that the first node (of a piece) stands for the second; nothing when either is missing. */
   void joinNodes(@Nullable Node2 node, @Nullable Node2 other) {
      // Nothing is recorded when either side is missing, and a second join for the same node
      // replaces the first.
      if (node != null && other != null) {
         joins.put(node, other);
      }
   }

   void pairSlots(@Nonnull Slot slot, @Nonnull Slot other) {
      pairs.put(slot, other);
   }

   void attachSlot(@Nonnull Node2 node, @Nonnull Slot slot) {
      graphIndex.setNodeInfo(node, slot);
   }

   /** A connector in the graph for the node at the far end of the given cut edges, of that node's size. */
   Node2 createNode(@Nonnull Graph graph, @Nonnull ElementSet edges, @Nonnull Node2 node) {
      Node2 connector = graph.addNode();
      // The connector is sized only when the far node lies in a layout Graph; otherwise it keeps
      // the size addNode gives it.
      if (node.getGraph() instanceof Graph) {
         NodeBounds b = ((Graph) node.getGraph()).getNodeBounds(node);
         graph.setSize(connector, b.getWidth(), b.getHeight());
      }
      // The count is the number of cut edges the connector stands for.
      attachSlot(connector, new PageSlot(NodeType.CONNECTOR, node, graphIndex.nodeKey(node), edges.size()));
      return connector;
   }

   /** A point-sized node in the graph where the given node (of another piece) stands, referring to it. */
   Node2 createBend(@Nonnull Graph graph, @Nonnull Node2 node) {
      Node2 bend = graph.addNode();
      // A 1 by 1 node, so it marks a point rather than an area.
      graph.setSize(bend, 1, 1);
      // Placed only when the other node lies in a layout Graph.
      if (node.getGraph() instanceof Graph) {
         graph.setCenter(bend, ((Graph) node.getGraph()).getCenter(node));
      }
      attachSlot(bend, new PageSlot(NodeType.PROXY_REFERENCE, node, graphIndex.nodeKey(node), 1));
      return bend;
   }

   /**
    * Connects a bend to a node of its graph: the bend becomes the parent of a node without one,
    * else a child of the node. position is the node the bend stands for.
    */
   Edge connect(@Nonnull Graph graph, @Nonnull Node2 bend, @Nonnull Node2 node, @Nonnull Node2 position) {
      // A zero getSecondSize makes the bend the source of the new edge; otherwise the node is the
      // source.
      return node.getSecondSize() == 0 ? graph.addEdge(bend, node) : graph.addEdge(node, bend);
   }

   /**
    * Puts an edge between two nodes of the graph that stands for the logical edge across the cut;
    * it runs from first to second when orientation holds, else back.
    */
   Edge link(@Nonnull Graph graph, @Nonnull Node2 first, @Nonnull Node2 second, @Nullable Edge logical, boolean orientation) {
      Edge edge = orientation ? graph.addEdge(first, second) : graph.addEdge(second, first);
      // A cut edge without a logical edge gets a null id; otherwise the logical edge must already
      // have an entry in the index.
      Object id = logical == null ? null : graphIndex.infoOf(logical).getData();
      // Every such edge gets the connector role, whatever it links.
      graphIndex.setEdgeInfo(edge, new EdgeBinding(logical, id, (byte) NodeRole.CONNECTOR.getValue(), graphIndex));
      return edge;
   }

   /**
    * Readies the graph for a walk from its first node: the nodes without incoming edges go first,
    * and every edge into a node already reached is hidden through group, so the walk meets each
    * node once.
    */
   void prepareNodes(@Nonnull Graph graph, @Nonnull NodeGroup group) {
      for (Node2 node : graph.getNodeArray()) {
         if (node.getSecondSize() > 0) {
            graph.moveToLast(node);
         }
      }
      Set<Node2> reached = new HashSet<Node2>();
      // The array is read after the reordering above, so nodes with a getSecondSize of 0 start
      // their walks first.
      for (Node2 start : graph.getNodeArray()) {
         // A node already reached by an earlier walk starts no new one.
         if (!reached.add(start)) {
            continue;
         }
         NodeList2 pending = new NodeList2(start);
         while (!pending.isEmpty()) {
            // The edges are read from a copy, so hiding one does not disturb the loop.
            for (EdgeIterator edges = new ElementSet(pending.head2().outEdges()).newIterator(); edges.ok(); edges.advance()) {
               Edge edge = edges.currentEdge();
               // Self-loops and edges into nodes already reached are hidden; all other edges grow
               // the walk.
               if (edge.source() != edge.target() && reached.add(edge.target())) {
                  pending.add(edge.target());
               } else {
                  group.deleteEdge(edge);
               }
            }
         }
      }
   }

   /** The halo of the node under the key, as the room to leave around it. */
   NodeSpacing spacingOf(@Nullable Object key) {
      Node2 node = graphIndex.findNodeById(key);
      // A key with no node yields zero spacing on every side.
      if (node == null) {
         return NodeSpacing.create(0, 0, 0, 0);
      }
      EdgeType halo = EdgeType.forNode(graphIndex.getGraph(), node);
      return NodeSpacing.create(halo.getTop(), halo.getLeft(), halo.getBottom(), halo.getRight());
   }

   /**
    * Copies nodes and edges with their index entries. With orientation a copy keeps its original's
    * entry (it stands for the same node); else it gets an entry of its own that names the node it
    * was copied from.
    */
   GraphCopier.CopyFactory getCopyFactory(final boolean orientation) {
      return new TreeCopier() {
         @Override
         public Node2 copyNode(app.graph2.Graph target, Node2 node) {
            Node2 copy = super.copyNode(target, node);
            Slot slot = graphIndex.slotOf(node);
            // Without orientation, the new entry keeps the type, id and count but names the
            // original node, not the copy.
            attachSlot(copy, orientation ? slot : new PageSlot(slot.getType(), node, slot.getValue(), slot.getCount()));
            return copy;
         }

         @Override
         public Edge copyEdge(app.graph2.Graph target, Node2 source, Node2 targetNode, Edge edge) {
            Edge copy = super.copyEdge(target, source, targetNode, edge);
            // Edge copies always take the original's entry, whatever the orientation.
            graphIndex.setEdgeInfo(copy, graphIndex.infoOf(edge));
            return copy;
         }
      };
   }

   /**
    * The entry of an indexed node: the node, its id, its parent group (null at the top level).
    */
   static final class NodeBinding implements Slot {
      private final Node2 node;
      private final Object id;
      private final Node2 parent;
      private final GraphIndex index;

      NodeBinding(Node2 node, Object id, @Nullable Node2 parent, @Nullable Object extra, GraphIndex index) {
         this.node = node;
         this.id = id;
         this.parent = parent;
         this.index = index;
      }

      @Override
      public Node2 getSourceNode() {
         return node;
      }

      /** The number of labels of the node. */
      @Override
      public int getCount() {
         // Reads the index's graph, not the node's own, and gives 0 while the index has no graph.
         return index.getGraph() != null ? index.getGraph().getPorts(node).length : 0;
      }

      @Override
      public NodeRole getTargetNode() {
         return NodeRole.NORMAL;
      }

      @Override
      public Object getValue() {
         return id;
      }

      @Override
      public Node2 getAlternateNode() {
         return parent;
      }

      /** A group node where its graph marks it so ({@link GroupingDataKeys#GROUP_KEY}), else a normal node. */
      @Override
      public NodeType getType() {
         Reader groups = node.getGraph() == null ? null : node.getGraph().getReader(GroupingDataKeys.GROUP_KEY);
         // A node outside any graph, or in a graph without the group key, counts as normal.
         return groups != null && groups.readBoolean(node) ? NodeType.GROUP : NodeType.NORMAL;
      }

      @Override
      public Node2 getNode() {
         return node;
      }

      @Override
      public Slot opposite() {
         // The opposite is a PageSlot with the same type, node, id and count, and it has no
         // parent.
         return new PageSlot(getType(), node, id, getCount());
      }
   }

   /**
    * The entry of a node that a cut makes: a connector or proxy that stands for a node of another
    * piece, or a piece's copy of a node. count is the number of cut edges it stands for.
    */
   static final class PageSlot implements Slot {
      private final NodeType type;
      private final Node2 node;
      private final Object id;
      private final int count;

      PageSlot(NodeType type, @Nullable Node2 node, @Nullable Object id, int count) {
         this.type = type;
         this.node = node;
         this.id = id;
         this.count = count;
      }

      @Override
      public Node2 getSourceNode() {
         return node;
      }

      @Override
      public int getCount() {
         return count;
      }

      /** The role of the same name; a group is a normal node. */
      @Override
      public NodeRole getTargetNode() {
         // valueOf needs a NodeRole with the name of each other NodeType; a name with no such role
         // throws IllegalArgumentException.
         return type == NodeType.GROUP ? NodeRole.NORMAL : NodeRole.valueOf(type.name());
      }

      @Override
      public Object getValue() {
         return id;
      }

      @Override
      public Node2 getAlternateNode() {
         // Page entries never record a parent.
         return null;
      }

      @Override
      public NodeType getType() {
         return type;
      }

      @Override
      public Node2 getNode() {
         return node;
      }

      /** A proxy and its reference face each other across the cut; the other kinds face their own kind. */
      @Override
      public Slot opposite() {
         // For example, PROXY becomes PROXY_REFERENCE and back, while CONNECTOR stays CONNECTOR;
         // taking the opposite twice gives the same type again.
         NodeType other = type == NodeType.PROXY ? NodeType.PROXY_REFERENCE : type == NodeType.PROXY_REFERENCE ? NodeType.PROXY : type;
         return new PageSlot(other, node, id, count);
      }
   }

   /**
    * The entry of an indexed edge: the edge, its id and its role.
    */
   static final class EdgeBinding implements NodeInfo {
      private final Edge edge;
      private final Object id;
      private final byte role;

      EdgeBinding(Edge edge, Object id, byte role, GraphIndex index) {
         this.edge = edge;
         this.id = id;
         this.role = role;
      }

      @Override
      public Edge getSourceNode() {
         return edge;
      }

      @Override
      public NodeRole getRole() {
         // The role is stored as a byte and mapped back on each call.
         return NodeRole.fromValue(role);
      }

      @Override
      public Object getData() {
         return id;
      }
   }

   /** The id of a node label. */
   static final class RouteLabel implements PayloadSupplier {
      private final Object id;

      RouteLabel(EdgeRoute label, Object id) {
         this.id = id;
      }

      @Override
      public Object getPayload() {
         return id;
      }
   }

   /** The id of an edge label. */
   static final class SpanBinding implements Binding {
      private final Object id;

      SpanBinding(SpanProvider label, Object id) {
         this.id = id;
      }

      @Override
      public Object getValue() {
         return id;
      }
   }

   /** The payload of a copied label: the payload of the label it was copied from. */
   static final class LabelPayload implements PayloadSupplier {
      private final PayloadSupplier original;

      LabelPayload(EdgeRoute copy, PayloadSupplier original) {
         this.original = original;
      }

      @Override
      public Object getPayload() {
         // Read through on every call, so a change to the original's payload shows here too.
         return original.getPayload();
      }
   }
}
