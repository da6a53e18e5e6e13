/*
 * Fills the source and target port-constraint keys with one EdgeLabel per edge, runs the next
 * layouter with them, and then puts the previous readers back. For each end, an existing
 * constraint label wins. Otherwise a single port attribute supplies the side, and when it is
 * fixed, also an endpoint offset on the graph. All sides and offsets are computed for the
 * orientation of the next layouter, when it is an AbstractLayout.
 */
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
import app.layout.PortSide;
import app.layout.Direction;

import java.util.Collection;

class PortConstraintPass extends ChainLink {
   /**
    * Orientation code used to turn port attributes into sides and offsets; it defaults to
    * top-to-bottom until layout reads the next layouter's orientation.
    */
   private byte edgeSide = (byte)Direction.TOP_TO_BOTTOM.getCode();

   public PortConstraintPass() {
      super((Layouter)null);
   }

   @Override
   public void layout(Graph graph) {
      boolean stop = LayoutFlags.isActive();
      if (this.getNext() instanceof AbstractLayout) {
         this.edgeSide = (byte)((AbstractLayout)this.getNext()).getOrientation().getCode();
      }
      Reader srcPoints = graph.getReader(Keys.SOURCE_PORT_KEY);
      Reader tgtPoints = graph.getReader(Keys.TARGET_PORT_KEY);
      if (srcPoints == null && tgtPoints == null) {
         this.getNext().layout(graph);
         if (stop) {
            return;
         }
      }

      // The caller's constraint readers are captured before new maps replace them under the same
      // keys, so resolveEndpoint can still read existing labels and the originals can be restored
      // afterwards.
      Reader sourceLabels = graph.getReader(Keys.SOURCE_PORT_CONSTRAINT_KEY);
      Reader tgtLabels = graph.getReader(Keys.TARGET_PORT_CONSTRAINT_KEY);
      EdgeMap sourceMap = graph.createEdgeMap();
      graph.setReader(Keys.SOURCE_PORT_CONSTRAINT_KEY, sourceMap);
      EdgeMap targetMap = graph.createEdgeMap();
      graph.setReader(Keys.TARGET_PORT_CONSTRAINT_KEY, targetMap);
      EdgeIterator edges = graph.edgeIterator();

      // Both ends of every edge are resolved and stored before the next layouter runs, so it sees
      // the complete maps.
      while (true) {
         if (edges.hasMore()) {
            Edge edge = edges.currentEdge();
            sourceMap.set(edge, resolveEndpoint(edge, true, sourceLabels, tgtLabels, srcPoints, tgtPoints, graph));
            targetMap.set(edge, resolveEndpoint(edge, false, sourceLabels, tgtLabels, srcPoints, tgtPoints, graph));
            edges.advance();
            if (!stop) {
               break;
            }
            if (stop) {
               continue;
            }
         }

         this.getNext().layout(graph);
         break;
      }

      // Puts back the caller's reader, or removes the key when there was none, then releases the
      // temporary map; the same steps follow for the target side.
      if (sourceLabels != null) {
         graph.setReader(Keys.SOURCE_PORT_CONSTRAINT_KEY, sourceLabels);
         if (!stop) {
            graph.removeReader(Keys.SOURCE_PORT_CONSTRAINT_KEY);
         }
      } else {
         graph.removeReader(Keys.SOURCE_PORT_CONSTRAINT_KEY);
      }

      graph.disposeEdgeMap(sourceMap);
      if (tgtLabels != null) {
         graph.setReader(Keys.TARGET_PORT_CONSTRAINT_KEY, tgtLabels);
         if (!stop) {
            graph.removeReader(Keys.TARGET_PORT_CONSTRAINT_KEY);
         }
      } else {
         graph.removeReader(Keys.TARGET_PORT_CONSTRAINT_KEY);
      }

      graph.disposeEdgeMap(targetMap);
   }

   /**
    * A label from the caller's constraint reader for that end is returned as is. Otherwise the
    * end's port attributes are used, and the result is null when there are none or more than one.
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
            if (points != null && points.size() == 1) {
               Attribute constraint = (Attribute)points.iterator().next();
               // A fixed attribute also sets the endpoint offset on the graph, computed for the
               // current orientation with no port side, and the created label is marked fixed.
               if (constraint.isFixed()) {
                  double x = constraint.getOffsetX(Direction.fromCode(this.edgeSide), PortSide.NONE);
                  double y = constraint.getOffsetY(Direction.fromCode(this.edgeSide), PortSide.NONE);
                  graph.setSourceOffset(edge, new Point(x, y));
               }

               label = EdgeLabel.create(constraint.getSideFor(Direction.fromCode(this.edgeSide)), constraint.isFixed());
            }
            if (stop) {
               return label;
            }
         }

         if (!source && tgtPoints != null) {
            Collection points = (Collection)tgtPoints.read(edge);
            if (points != null && points.size() == 1) {
               Attribute constraint = (Attribute)points.iterator().next();
               if (constraint.isFixed()) {
                  double x = constraint.getOffsetX(Direction.fromCode(this.edgeSide), PortSide.NONE);
                  double y = constraint.getOffsetY(Direction.fromCode(this.edgeSide), PortSide.NONE);
                  graph.setTargetOffset(edge, new Point(x, y));
               }

               label = EdgeLabel.create(constraint.getSideFor(Direction.fromCode(this.edgeSide)), constraint.isFixed());
            }
         }
      }

      return label;
   }
}
