package A.A.A.C.I;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.Point;
import app.layout.Graph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The default port assignment of the series-parallel layout: the ports of a node's incoming edges
 * lie on its top side and those of its outgoing edges on its bottom side, all at the side's center
 * (CENTER) or spread over the side in edge order (DISTRIBUTED), where the ratio is the gap at each
 * border measured in gaps between two ports. While the endpoints of the neighbouring regions are
 * set, a port lies at the x of its edge's endpoint, kept within the node.
 */
public class DefaultPortAssignment implements LayoutStep {
   private final LabelSpacing mode;
   private final double ratio;
   private final LabelPosition forkStyle;
   private List<Object> primaryNodes;
   private List<Object> secondaryNodes;

   public DefaultPortAssignment(@Nonnull LabelSpacing mode, double ratio) {
      this(mode, ratio, LabelPosition.OUTSIDE_NODE);
   }

   // AT_NODE: the ports follow the endpoints of the neighbouring regions (see above).
   public DefaultPortAssignment(@Nonnull LabelSpacing mode, double ratio, @Nonnull LabelPosition forkStyle) {
      this.mode = mode;
      this.ratio = ratio;
      this.forkStyle = forkStyle;
   }

   public LabelSpacing getMode() {
      return this.mode;
   }

   public LabelPosition getForkStyle() {
      return this.forkStyle;
   }

   // The end points of the region above: the incoming edges' ports follow them.
   void setPrimaryNodes(List<Object> endpoints) {
      this.primaryNodes = endpoints;
   }

   // The start points of the region below: the outgoing edges' ports follow them.
   void setSecondaryNodes(List<Object> endpoints) {
      this.secondaryNodes = endpoints;
   }

   @Override
   public void apply(@Nonnull Graph graph, @Nonnull Node2 node) {
      this.place(graph, node, node.inEdges(), node.inDegree(), false, this.primaryNodes);
      this.place(graph, node, node.outEdges(), node.outDegree(), true, this.secondaryNodes);
   }

   private void place(Graph graph, Node2 node, EdgeIterator edges, int count, boolean source, List<Object> endpoints) {
      double halfWidth = 0.5D * graph.getWidth(node);
      double y = (source ? 0.5D : -0.5D) * graph.getHeight(node);
      double gap = count > 1 ? 2.0D * halfWidth / (count - 1 + 2.0D * this.ratio) : 0.0D;
      Map<Edge, Region.Endpoint> byEdge = index(endpoints);
      for(int i = 0; edges.hasMore(); edges.advance(), ++i) {
         Edge edge = edges.currentEdge();
         double x = 0.0D;
         Region.Endpoint endpoint = byEdge.get(edge);
         if(endpoint != null) {
            x = Math.max(-halfWidth, Math.min(halfWidth, endpoint.getX() - graph.getCenterX(node)));
         } else if(this.mode == LabelSpacing.DISTRIBUTED && count > 1) {
            x = -halfWidth + (this.ratio + i) * gap;
         }

         if(source) {
            graph.setSourceOffset(edge, new Point(x, y));
         } else {
            graph.setTargetOffset(edge, new Point(x, y));
         }
      }
   }

   // The first endpoint of each edge, so that a port finds its endpoint without a scan.
   private static Map<Edge, Region.Endpoint> index(List<Object> endpoints) {
      Map<Edge, Region.Endpoint> byEdge = new HashMap<>();
      if(endpoints != null) {
         for(Object item : endpoints) {
            byEdge.putIfAbsent(((Region.Endpoint)item).getEdge(), (Region.Endpoint)item);
         }
      }
      return byEdge;
   }
}
