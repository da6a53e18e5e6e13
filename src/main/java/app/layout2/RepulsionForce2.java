/*
 * Computes the repulsion that every other visible node in the layout graph exerts on one seed
 * node, and adds it into the given accumulator. The distance between two centres is reduced by
 * both nodes' spacing and floored at Tolerance.EPSILON, so nodes whose spacing zones overlap still
 * push apart with a finite force. The order setting chooses the exponent of the falloff, with 2 as
 * the default.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;

class RepulsionForce2 implements StepFactory
{
   private int order = 2;

   public int getOrder()
   {
      return order;
   }

   public void setOrder(int p)
   {
      order = p;
   }

   @Override
   public Vector2D create(LayoutNode seed, LayoutContext context, ForceAccumulator out)
   {
      Node2 n = seed.getRefNode();

      Vector2D center = seed.getCenter();

      LayoutGraph layout = context.getGraph();

      int[] marks = Guard.getGuard();
      double gap = seed.getSpacing();

      for (NodeIterator N = layout.getGraph().nodeIterator(); N.hasNext(); N.advance())
      {
         Node2 x = N.current2();
         if (x != n)
         {
            LayoutNode node = layout.getNode(x);

            if (!node.isHidden())
            {
               Vector2D otherCenter = node.getCenter();

               double dx = center.getX() - otherCenter.getX();
               double dy = center.getY() - otherCenter.getY();
               double dz = center.getZ() - otherCenter.getZ();

               double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

               // Coincident centres have no direction, so they contribute nothing.
               if (dist != 0.0)
               {
                  double gaps = gap + node.getSpacing();

                  double safe_dist = Math.max(dist - gaps, Tolerance.EPSILON);

                  double spacing = context.getNodeSpacing();
                  double magnitude;

                  // Each magnitude is divided by dist, so multiplying by dx, dy and dz gives a
                  // vector of strength (spacing/safe_dist)^order. For example, with spacing 10,
                  // dist 12 and gaps 2, safe_dist is 10 and order 2 gives 100/(100*12), so the
                  // vector has length 1.
                  switch (order)
                  {
                  case 1:
                     magnitude = spacing / (safe_dist * dist);
                     if (marks != null)
                        break;
                  case 2:
                     magnitude = spacing * spacing / (safe_dist * safe_dist * dist); // default
                     if (marks != null)
                        break;
                  default:
                     magnitude = MathUtil.power(spacing / safe_dist, order) / dist;
                     break;
                  }

                  out.add(dx * magnitude, dy * magnitude, dz * magnitude);
               }
            }
         }
         if ((marks == null))
            break;
      }
      return out;
   }
}
