/*
 * Builds edges and helper nodes in a GraphIndex. The edge methods create a new edge between the
 * given nodes, choosing its direction from a flag, from the original edge's target, or from a
 * looked-up node's size. Two of them copy data from the original edge through
 * QualifiedName.transferData. The node methods create a node and size it by NodeType code through
 * getSizeForType. For connectors and groups they also call layoutProxies, which copies the labels
 * of the referenced node onto the new node, grows the node to fit the largest label plus 5 on each
 * side, and places each copy with its label placer.
 */
package app.cache.index;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeSize;
import app.graph2.NodeSpacing;
import app.graph2.Shape2;
import app.layout.EdgeRoute;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.NodeBounds;
import app.layout.NodeElementHolder;

public class SimpleEdgeBuilder implements EdgeBuilder {
   /**
    * Used for NodeType.CONNECTOR (code 4). All three fixed sizes are 40 by 30; any other code gets
    * 30 by 30.
    */
   private static final NodeSize DEFAULT_CONNECTOR_SIZE = new NodeSize(40.0D, 30.0D);
   private static final NodeSize PROXY_REFERENCE_SIZE = new NodeSize(40.0D, 30.0D);
   private static final NodeSize PROXY_SIZE = new NodeSize(40.0D, 30.0D);
   /**
    * The padding added around the largest label when layoutProxies grows a node: 5 on every side,
    * so 10 in total on each axis.
    */
   private static final NodeSpacing PROXY_INSETS = NodeSpacing.create(5.0D, 5.0D, 5.0D, 5.0D);

   @Override
   public Edge routeEdge(GraphIndex host, Node2 firstId, Node2 secondId, Object orig, boolean preserveDirection) {
      // When preserveDirection is false, the ends are swapped and the edge runs from secondId to
      // firstId.
      Edge edge = preserveDirection?host.createEdge(firstId, secondId, orig):host.createEdge(secondId, firstId, orig);
      // The edge looked up by orig supplies the data copied onto the new edge.
      QualifiedName.transferData(host.findEdgeById(orig), edge, host);
      return edge;
   }

   @Override
   public Node2 connectNodes(GraphIndex host, Guard firstKey, Object secondKey) {
      // The connector node is created without a key. Its labels come from the node found by
      // secondKey on the line after next.
      Node2 node = host.newNode((Object)null);
      // Code 4 selects DEFAULT_CONNECTOR_SIZE in the default getSizeForType.
      host.getGraph().setSize(node, this.getSizeForType(host, secondKey, (byte)NodeType.CONNECTOR.getValue()));
      layoutProxies(host.findNodeById(secondKey), node, host, true);
      return node;
   }

   @Override
   public Node2 createProxyEdge(GraphIndex host, Object nodeKey) {
      // A proxy reference gets only a size. No labels are copied and no key is attached.
      Node2 proxyRef = host.newNode((Object)null);
      host.getGraph().setSize(proxyRef, this.getSizeForType(host, nodeKey, (byte)NodeType.PROXY_REFERENCE.getValue()));
      return proxyRef;
   }

   @Override
   public Node2 createGroupEdge(GraphIndex host, Object groupKey) {
      // Unlike the connector, the group node is created with its key. It is sized with the PROXY
      // code 2, giving 40 by 30 by default.
      Node2 group = host.newNode(groupKey);
      host.getGraph().setSize(group, this.getSizeForType(host, groupKey, (byte)NodeType.PROXY.getValue()));
      layoutProxies(host.findNodeById(groupKey), group, host, true);
      return group;
   }

   @Override
   public Edge routeEdgeDirected(GraphIndex host, Node2 sourceOf, Node2 targetOf, Object edgeInfo) {
      // Looks up by key first and falls back to the id lookup.
      Node2 proxy = host.findNodeByKey(edgeInfo);
      if(proxy == null) {
         proxy = host.findNodeById(edgeInfo);
      }

      // If both lookups miss, proxy is null and getSize throws NullPointerException. A positive
      // size reverses the edge to run targetOf to sourceOf; 0 or less keeps sourceOf to targetOf.
      return proxy.getSize() > 0?host.createEdge(targetOf, sourceOf, (Object)null):host.createEdge(sourceOf, targetOf, (Object)null);
   }

   @Override
   public Edge routeEdgeWithData(GraphIndex host, Node2 source, Node2 target, Object graphElement, Object holder) {
      Edge originalEdge = host.findEdgeByKey(graphElement);
      if(originalEdge == null) {
         originalEdge = host.findEdgeById(graphElement);
      }

      // Gives the new edge the original's orientation. If the original ends at target, the edge
      // runs source to target; otherwise it runs target to source.
      Edge e = originalEdge.getTarget() == target?host.createEdge(source, target, graphElement):host.createEdge(target, source, graphElement);
      QualifiedName.transferData(originalEdge, e, host);
      return e;
   }

   protected NodeSize getSizeForType(GraphIndex host, Object nodeId, byte type) {
      // Code 4 gives the connector size, 3 the proxy-reference size and 2 the proxy size. Any
      // other code, such as 0 or 1, gets a new 30 by 30 size. nodeId is not read here, but a
      // subclass override receives it.
      return type == NodeType.CONNECTOR.getValue()?DEFAULT_CONNECTOR_SIZE:(type == NodeType.PROXY_REFERENCE.getValue()?PROXY_REFERENCE_SIZE:(type == NodeType.PROXY.getValue()?PROXY_SIZE:new NodeSize(30.0D, 30.0D)));
   }

   /**
    * Copies every label of sourceRef onto proxyNode and places each copy. If sourceRef has no
    * labels, nothing happens, and the node is not resized either.
    */
   static final void layoutProxies(Node2 sourceRef, Node2 proxyNode, GraphIndex element, boolean adaptNodeSize) {
      String[] table = GraphIndex.getStringTable();
      EdgeRoute[] proxies = ((Graph)sourceRef.getGraph()).getLabels((Object)sourceRef);
      if(proxies != null && proxies.length != 0) {
         if(adaptNodeSize) {
            // grow the proxy node so that the largest label fits inside the insets
            double maxWidth = 0.0D;
            double maxHeight = 0.0D;
            int i = 0;
            while(true) {
               if(i < proxies.length) {
                  // Width and height are maximised independently, so they can come from different
                  // labels. For example, labels of 50 by 10 and 20 by 25 give a maximum of 50 by
                  // 25.
                  NodeSize size = proxies[i].getBox().getSize();
                  maxHeight = Math.max(maxHeight, size.getHeight());
                  maxWidth = Math.max(maxWidth, size.getWidth());
                  ++i;
                  if(table != null) {
                     break;
                  }
                  if(table == null) {
                     continue;
                  }
               }

               Graph g = (Graph)proxyNode.getGraph();
               NodeSize ns = g.getSize(proxyNode);
               // The node only grows. With that 50 by 25 maximum and a 40 by 30 node, the width
               // becomes max(40, 60) = 60 and the height stays max(30, 35) = 35.
               g.setSize(proxyNode, Math.max(ns.width, maxWidth + PROXY_INSETS.left + PROXY_INSETS.right), Math.max(ns.height, maxHeight + PROXY_INSETS.bottom + PROXY_INSETS.top));
               break;
            }
         }

         // Read after the resize, so the centring and placement below use the final bounds.
         NodeBounds bounds = ((Graph)proxyNode.getGraph()).getNodeBounds(proxyNode);

         for(int i = 0; i < proxies.length; ++i) {
            EdgeRoute proxy = createProxyNode(proxies[i], proxyNode, element);
            Shape2 source = proxy.getBox();
            // center the label on the proxy node before placing it
            source.setCenter(bounds.getX() + bounds.getWidth() * 0.5D, bounds.getY() + bounds.getHeight() * 0.5D);
            app.layout.ElementFactory placer = proxy.getLabelPlacer();
            // The placer first derives a placement value from the centred box and the node bounds,
            // then builds the final shape from the box size, the bounds and that value. Both
            // results are stored on the copy.
            Object path = placer.createValue(source, bounds);
            Shape2 shape = placer.createNode(source.getSize(), bounds, path);
            proxy.setValue(path);
            GraphUtils.setFrom(proxy.getBox(), shape);
            if(table != null) {
               break;
            }
         }

      }
   }

   static final EdgeRoute createProxyNode(EdgeRoute edge, Node2 parent, GraphIndex graph) {
      // The holder gets a new Shape2 built from the label's box, so it does not hold the label's
      // own box object. The value and the label placer are carried over.
      NodeElementHolder handler = new NodeElementHolder();
      handler.setBox(new Shape2(edge.getBox()));
      handler.setValue(edge.getValue());
      handler.setElement(edge.getLabelPlacer());
      // A payload handler is registered only when the index supplies a PayloadSupplier for the
      // label; otherwise the copy has none.
      PayloadSupplier payloadElement = graph.getPayloadSupplier(edge);
      if(payloadElement != null) {
         graph.setHandler(handler, new QualifiedName.LabelPayload(handler, payloadElement));
      }

      // The copy is attached to the parent only after its box, value, placer and handler are set.
      graph.attachChild(handler, parent);
      return handler;
   }
}
