/*
 * Keeps a graph's layout data in maps beside the graph: a bounds object for each node, a point
 * list for each edge, and label arrays for nodes (EdgeRoute) and edges (SpanProvider). The getters
 * create and store an empty entry on first access, so later calls return the same object. Each
 * label array has a reverse map from label to owner, which getNode and getEdge read.
 * setNodeLabels, setEdgeLabels and the nested editor keep each reverse map in step with its
 * forward map.
 */
package app.layout;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.graph2.Node2;
import app.graph2.NodeMap;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class LayeredGraphImpl
        extends Graph {
   /**
    * Maps each node to its NodeBounds, filled on demand by getNodeBounds or set directly by
    * setNodeLayout.
    */
   private NodeMap nodeLayouts;
   /**
    * Maps each node to its EdgeRoute array, with nodeLabelOwners as the reverse map.
    */
   @Nonnull
   protected NodeMap nodeLabelsByOwner;
   private EdgeMap edgeLayouts;
   @Nonnull
   protected EdgeMap edgeLabelsByOwner;

   /**
    * Reverse of nodeLabelsByOwner: maps each node label to the node that owns it.
    */
   @Nonnull
   protected Map<Object, Object> nodeLabelOwners = new HashMap();


   /**
    * Reverse of edgeLabelsByOwner: maps each edge label to its edge.
    */
   @Nonnull
   protected Map<Object, Object> edgeLabelOwners = new HashMap();

   public LayeredGraphImpl() {
      nodeLayouts = createNodeMap();
      nodeLabelsByOwner = createNodeMap();

      edgeLayouts = createEdgeMap();
      edgeLabelsByOwner = createEdgeMap();
   }

   public LayeredGraphImpl(@Nonnull Graph graph) {
      this(graph, graph.nodeCursor());
   }

   public LayeredGraphImpl(@Nonnull Graph graph, @Nonnull Cursor2 cursor) {
      super(graph, cursor);
      this.nodeLayouts = createNodeMap();
      this.edgeLayouts = createEdgeMap();
      this.nodeLabelsByOwner = createNodeMap();
      this.edgeLabelsByOwner = createEdgeMap();
   }

   LayeredGraphImpl(@Nonnull LayeredGraphImpl graph, @Nonnull Cursor2 cursor) {
      this((Graph) graph, cursor);
   }

   @Nonnull
   protected PointList createEdgeLayout() {
      return new NodeQueue();
   }

   @Nonnull
   protected NodeBounds createNodeLayout() {
      return new Rectangle2();
   }

   /** Puts the nodes in the comparator's order, the order that nodes() and nodeIterator() walk. */
   public void setComparator(@Nonnull java.util.Comparator<Object> comparator) {
      // Moving each node to the end in sorted order leaves exactly that order. For example, nodes
      // C, A, B sort to A, B, C, and moving A, then B, then C to the end gives A, B, C.
      Node2[] nodes = getNodeArray();
      java.util.Arrays.sort(nodes, comparator);
      for (Node2 node : nodes) {
         moveToLast(node);
      }
   }

   @Override
   public NodeBounds getNodeBounds(Node2 node) {
      NodeBounds layout = (NodeBounds) nodeLayouts.read(node);

      // First access creates a Rectangle2 and stores it, so changes made to the returned bounds
      // are kept.
      if (layout == null) {
         layout = createNodeLayout();
         nodeLayouts.set(node, layout);
      }
      return layout;
   }


   public void setNodeLayout(@Nonnull Node2 node, @Nonnull NodeBounds layout) {
      nodeLayouts.set(node, layout);
   }

   public void setEdgeLayout(@Nonnull Edge key, @Nonnull PointList value) {
      edgeLayouts.put(key, value);
   }

   /** True where the edge has its own layout already; {@link #getPointList} makes one where not. */
   public boolean hasEdgeLayout(@Nonnull Edge edge) {
      return edgeLayouts.get(edge) != null;
   }

   /** Gives the edge a new, empty layout. */
   public void createEdgeLayout(@Nonnull Edge edge) {
      setEdgeLayout(edge, createEdgeLayout());
   }

   @Override
   public PointList getPointList(Edge edge) {
      PointList layout = (PointList) edgeLayouts.get(edge);

      // An edge with no layout gets a new NodeQueue, which is stored so the same list comes back
      // later.
      if (layout == null) {
         layout = createEdgeLayout();

         edgeLayouts.put(edge, layout);
      }

      return layout;
   }


   @Override
   public EdgeRoute[] getPorts(Node2 node) {
      EdgeRoute[] ports = (EdgeRoute[]) nodeLabelsByOwner.read(node);

      // The empty array is stored, so later calls return the same instance.
      if (ports == null) {
         ports = new EdgeRoute[0];
         nodeLabelsByOwner.set(node, ports);
      }

      return ports;
   }


   public void addNodeLabel(@Nonnull Node2 node, @Nonnull EdgeRoute label) {
      // Replaces all of the node's labels with this single one; setNodeLabels removes the old
      // labels' owner entries.
      EdgeRoute[] labels = new EdgeRoute[1];
      labels[0] = label;
      setNodeLabels(node, labels);
   }

   public void setNodeLabels(@Nonnull Node2 node, @Nonnull EdgeRoute[] labels) {

      Object previous = nodeLabelsByOwner.read(node);

      // release the owner entries of the labels being replaced
      if (previous instanceof EdgeRoute[]) {
         EdgeRoute[] ports = (EdgeRoute[]) previous;
         int i = 0;

         while (i < ports.length) {
            EdgeRoute port = ports[i];

            nodeLabelOwners.remove(port);
            ++i;
         }
      }

      // Old reverse entries are removed before the new ones are added, so a label that is in both
      // arrays keeps its owner.
      nodeLabelsByOwner.set(node, labels);

      int i = 0;

      while (i < labels.length) {
         EdgeRoute port = labels[i];

         nodeLabelOwners.put(port, node);
         ++i;
      }
   }


   public void setEdgeLabels(@Nonnull Edge edge, @Nonnull SpanProvider[] itemLabels) {

      Object previous = edgeLabelsByOwner.get(edge);

      // release the owner entries of the labels being replaced
      if (previous instanceof SpanProvider[]) {
         SpanProvider[] labels = (SpanProvider[]) previous;
         int i = 0;

         while (i < labels.length) {
            SpanProvider label = labels[i];

            edgeLabelOwners.remove(label);
            ++i;
         }
      }


      // The reverse entries were removed first and are added after this, so a label kept from the
      // old array still maps to this edge.
      edgeLabelsByOwner.put(edge, itemLabels);

      int i = 0;

      while (i < itemLabels.length) {
         edgeLabelOwners.put(itemLabels[i], edge);
         ++i;
      }
   }


   @Override
   public SpanProvider[] getLabels(@Nonnull Edge edge) {
      SpanProvider[] labels = (SpanProvider[]) edgeLabelsByOwner.get(edge);

      // The empty array is stored, so later calls return the same instance.
      if (labels == null) {
         labels = new SpanProvider[0];
         edgeLabelsByOwner.put(edge, labels);
      }

      return labels;
   }

   @Override
   public Node2 getNode(EdgeRoute label) {
      // Returns null for a label that no node owns.
      return (Node2) nodeLabelOwners.get(label);
   }

   @Override
   public Edge getEdge(SpanProvider label) {
      return (Edge) edgeLabelOwners.get(label);
   }

   @Override
   protected PortManagerBase createPortManager() {
      return new LabelLayoutEditor(this);
   }

   /**
    * Edits the owner graph's maps directly. In setMeasurement and setExtent the graph is
    * getRoot(), which is the owner, so the casts to LayeredGraphImpl hold there.
    */
   private static class LabelLayoutEditor extends Graph.PortManagerBase {
      private final LayeredGraphImpl owner;

      @Override
      public Graph getRoot() {
         return owner;
      }


      @Override
      public void setMeasurement(Node2 node, EdgeRoute label) {

         Graph graph = getRoot();

         // A label can have only one owner at a time, so adding a label that any node already owns
         // throws.
         if (hasNodeLabelOwner(graph, label)) {
            throw new IllegalArgumentException("NodeLabelLayout already added!");
         }

         // This getPorts reads the map directly and can return null, unlike the graph's own
         // getPorts, which is why the check is needed.
         EdgeRoute[] ports = getPorts(graph, node);
         if (ports == null) {
            ports = new EdgeRoute[0];
         }

         EdgeRoute[] newLayouts = new EdgeRoute[ports.length + 1];

         // The new array is stored before it is filled, and since it is the same object, the copy
         // and the appended label show through. Example: a node with 2 labels gets a 3-slot array
         // with the new label at index 2.
         setPorts(graph, node, newLayouts);

         System.arraycopy(ports, 0, newLayouts, 0, ports.length);

         newLayouts[ports.length] = label;

         putNodeLabelOwner(graph, node, label);
      }


      @Override
      public void setExtent(Edge edge, SpanProvider label) {

         Graph graph = getRoot();

         if (hasEdgeLabelOwner(graph, label)) {
            throw new IllegalArgumentException("EdgeLabelLayout already added!");
         }

         // Does the same append as for nodes, using the edge's label array.
         SpanProvider[] labels = getLabels(graph, edge);
         if (labels == null) {
            labels = new SpanProvider[0];
         }

         SpanProvider[] newLabels = new SpanProvider[labels.length + 1];
         setLabels(graph, edge, newLabels);

         System.arraycopy(labels, 0, newLabels, 0, labels.length);

         newLabels[labels.length] = label;

         putEdgeLabelOwner(graph, edge, label);
      }


      private void putNodeLabelOwner(Graph graph, Node2 node, EdgeRoute label) {
         ((LayeredGraphImpl) graph).nodeLabelOwners.put(label, node);
      }


      private boolean hasNodeLabelOwner(Graph graph, EdgeRoute label) {
         return ((LayeredGraphImpl) graph).nodeLabelOwners.containsKey(label);
      }


      private void putEdgeLabelOwner(Graph graph, Edge edge, SpanProvider label) {
         ((LayeredGraphImpl) graph).edgeLabelOwners.put(label, edge);
      }

      private boolean hasEdgeLabelOwner(Graph graph, SpanProvider label) {
         return ((LayeredGraphImpl) graph).edgeLabelOwners.containsKey(label);
      }


      @Override
      void setPorts(Graph graph, Node2 node, EdgeRoute[] ports) {
         ((LayeredGraphImpl) graph).nodeLabelsByOwner.set(node, ports);
      }


      @Override
      EdgeRoute[] getPorts(Graph graph, Node2 node) {
         return (EdgeRoute[]) ((LayeredGraphImpl) graph).nodeLabelsByOwner.read(node);
      }

      /**
       * Removes only the reverse entry and leaves the node's label array as it is.
       */
      @Override
      void disconnectPort(Graph graph, EdgeRoute port) {
         ((LayeredGraphImpl) graph).nodeLabelOwners.remove(port);
      }


      @Override
      void setLabels(Graph graph, Edge edge, SpanProvider[] labels) {
         ((LayeredGraphImpl) graph).edgeLabelsByOwner.put(edge, labels);
      }


      @Override
      SpanProvider[] getLabels(Graph graph, Edge edge) {
         return (SpanProvider[]) ((LayeredGraphImpl) graph).edgeLabelsByOwner.get(edge);
      }

      @Override
      void disconnectLabel(Graph graph, SpanProvider label) {
         ((LayeredGraphImpl) graph).edgeLabelOwners.remove(label);
      }

      LabelLayoutEditor(LayeredGraphImpl owner) {
         this.owner = owner;
      }
   }
}
