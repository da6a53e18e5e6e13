package app.cache.index;

import app.graph2.Edge;
import app.graph2.Key;
import app.graph2.Node2;
import app.layout.EdgeRoute;
import app.layout.Graph;
import app.layout.SpanProvider;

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
      if (indexed == null || !(indexed.getGraph() instanceof Graph) || !(node.getGraph() instanceof Graph)) {
         return;
      }
      Graph from = (Graph) indexed.getGraph();
      Graph to = (Graph) node.getGraph();
      to.setCenter(node, from.getCenter(indexed));
   }

   /**
    * Links an edge to the edge indexed under the same reference: the edge takes the indexed edge's
    * bends when both lie in one graph (its ends stay at its own nodes). Nothing happens when no edge
    * is indexed (null).
    */
   public static void link(@Nullable Edge indexed, @Nonnull Edge edge) {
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
      NodeInfo info = original == null ? null : index.getNodeInfo(original);
      if (info != null) {
         index.setEdgeInfo(edge, info);
      }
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
         return original.getPayload();
      }
   }
}
