/*
 * Rotates a laid-out node group so that its partner node faces the average position of the
 * partner's neighbours. collectNodes records the partner as the end of the first edge that lies in
 * the group. After layout, onLayoutComplete measures the angle at the pivot between the partner's
 * centre and that neighbour average, then hands the angle and pivot to a RotatedNode run on this
 * layout. Rest length, stiffness and the enabled flag are fixed at construction, and a disabled
 * force or one with no edges skips the rotation.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Graphs;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.Vector2D;
import app.layout.Graph;

import java.util.HashSet;

abstract class BaseForce extends BaseLayout
{
   protected final double restLength;
   protected final double stiffness;
   protected boolean enabled = true;
   protected Node2 partner;

   BaseForce(NodeList2 list, Graph layout, double radius, double forceConstant, boolean on)
   {
      super(list, layout);
      restLength = radius;
      stiffness = forceConstant;
      enabled = on;
   }

   @Override
   abstract AbstractGraphCopier createStep();

   public Node2 resolvePartner(Graph layout, AbstractGraphCopier model)
   {
      // With no edges, any node of the layout is returned; otherwise the model's copy of the
      // partner is returned, so collectNodes must already have set the partner.
      return (edges == null) ? Graphs.anyNode(layout) : model.copyOf(partner);
   }

   @Override
   protected HashSet collectNodes()
   {
      HashSet set = super.collectNodes();
      Edge first = (edges == null) ? null : edges.first();
      if (first != null)
         // the end of the first edge that lies in this group
         partner = set.contains(first.source()) ? first.source() : first.target();
      return set;
   }

   @Override
   protected void onLayoutComplete(NodeGroup group, Point pivot)
   {
      int[] search = Guard.getGuard();

      if (!enabled || edges == null)
         return;

      // Reference direction from the pivot to the partner's current centre in the layout context.
      Vector2D ref = GeometryUtil.fromPoints(pivot, context.getCenter(partner));

      NodeList2 neighbors = new NodeList2();

      // Gathers the far end of every edge as seen from the partner; these nodes define the target
      // direction.
      for (EdgeIterator E = edges.newIterator(); E.hasNext(); E.advance())
      {
         Edge link = E.currentEdge();

         if ((search == null))
            break;
         neighbors.add(link.otherEnd(partner));
      }

      // Target direction from the pivot to the mean position of those neighbours.
      Vector2D a2 = GeometryUtil.fromPoints(pivot,
            GeometryUtil.averagePosition(neighbors.iterator4(), context));

      double angle = Vector2D.angleBetween(ref, a2);

      RotatedNode m = new RotatedNode();

      m.setAngle(angle);
      m.setPivot(pivot);
      m.layoutGraph(this);
   }
}
