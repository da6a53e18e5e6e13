package layout.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.AbstractLayout;
import app.layout.Attribute;
import app.layout.ChainLink;
import app.layout.EdgeLabel;
import app.layout.Graph;
import app.layout.Keys;
import app.layout.Layouter;
import app.layout.Direction;

import java.util.Collection;

/**
 * Chain link that turns single port constraints into end labels and offsets before running the
 * next layouter.
 */
class PortConstraintPass extends ChainLink {
   private byte edgeSide = (byte)Direction.TOP_TO_BOTTOM.getCode();

   public PortConstraintPass() {
      super((Layouter)null);
   }

   @Override
   public void apply(Graph graph) {
      boolean stop = LayoutFlags.isActive();
      // The direction defaults to top-to-bottom and is taken from the next layouter when it is an
      // AbstractLayout.
      if (this.getNext() instanceof AbstractLayout) {
         this.edgeSide = (byte)((AbstractLayout)this.getNext()).getDirection().getCode();
      }
      Reader srcPoints = graph.getAttribute(Attribute.SOURCE_POINTS);
      Reader tgtPoints = graph.getAttribute(Attribute.TARGET_POINTS);
      if (srcPoints == null && tgtPoints == null) {
         this.getNext().apply(graph);
         if (stop) {
            return;
         }
      }

      // The original label attributes are saved and replaced with temporary maps, so the next
      // layouter sees the resolved labels. The saved values are put back afterwards.
      Reader sourceLabels = graph.getAttribute(Keys.SOURCE_LABELS);
      Reader tgtLabels = graph.getAttribute(Keys.TARGET_LABELS);
      EdgeMap sourceMap = graph.createEdgeMap();
      graph.setAttribute(Keys.SOURCE_LABELS, sourceMap);
      EdgeMap targetMap = graph.createEdgeMap();
      graph.setAttribute(Keys.TARGET_LABELS, targetMap);
      EdgeIterator edges = graph.edgeIterator();

      while (true) {
         if (edges.hasMore()) {
            Edge edge = edges.currentEdge();
            sourceMap.put(edge, resolveEndpoint(edge, true, sourceLabels, tgtLabels, srcPoints, tgtPoints, graph));
            targetMap.put(edge, resolveEndpoint(edge, false, sourceLabels, tgtLabels, srcPoints, tgtPoints, graph));
            edges.advance();
            if (!stop) {
               break;
            }
            if (stop) {
               continue;
            }
         }

         this.getNext().apply(graph);
         break;
      }

      if (sourceLabels != null) {
         graph.setAttribute(Keys.SOURCE_LABELS, sourceLabels);
         if (!stop) {
            graph.removeAttribute(Keys.SOURCE_LABELS);
         }
      } else {
         graph.removeAttribute(Keys.SOURCE_LABELS);
      }

      graph.setEdgeMap(sourceMap);
      if (tgtLabels != null) {
         graph.setAttribute(Keys.TARGET_LABELS, tgtLabels);
         if (!stop) {
            graph.removeAttribute(Keys.TARGET_LABELS);
         }
      } else {
         graph.removeAttribute(Keys.TARGET_LABELS);
      }

      graph.setEdgeMap(targetMap);
   }

   /**
    * An explicit label for this end wins. Otherwise a constraint is used only when exactly one is
    * given, and its position and label follow the current direction.
    */
   private EdgeLabel resolveEndpoint(Edge edge, boolean source, Reader sourceLabels, Reader tgtLabels, Reader srcPoints, Reader tgtPoints, Graph graph) {
      boolean stop = LayoutFlags.isActive();
      EdgeLabel label = null;
      if (source && sourceLabels != null) {
         label = (EdgeLabel)sourceLabels.read(edge);
      } else if (!source && tgtLabels != null) {
         label = (EdgeLabel)tgtLabels.read(edge);
      }

      if (label == null) {
         if (source && srcPoints != null) {
            Collection points = (Collection)srcPoints.read(edge);
            // A null collection, an empty one or one with several constraints leaves the label
            // null.
            if (points != null && points.size() == 1) {
               Attribute constraint = (Attribute)points.iterator().next();
               if (constraint.hasPosition()) {
                  double x = constraint.getX(Direction.fromCode(this.edgeSide));
                  double y = constraint.getY(Direction.fromCode(this.edgeSide));
                  graph.setTargetOffset(edge, new Point(x, y));
               }

               label = constraint.getLabel(Direction.fromCode(this.edgeSide));
            }
            if (stop) {
               return label;
            }
         }

         if (!source && tgtPoints != null) {
            Collection points = (Collection)tgtPoints.read(edge);
            if (points != null && points.size() == 1) {
               Attribute constraint = (Attribute)points.iterator().next();
               if (constraint.hasPosition()) {
                  double x = constraint.getX(Direction.fromCode(this.edgeSide));
                  double y = constraint.getY(Direction.fromCode(this.edgeSide));
                  graph.setSourceOffset(edge, new Point(x, y));
               }

               label = constraint.getLabel(Direction.fromCode(this.edgeSide));
            }
         }
      }

      return label;
   }
}
