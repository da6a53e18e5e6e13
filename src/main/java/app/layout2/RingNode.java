/*
 * Lays out a copied graph as a ring with a RadialLayouter whose orientation is disabled and whose
 * radius adapts. When an anchor is set, its copy is placed at the origin and hidden while the
 * layout runs, and it raises the layouter's minimum radius. When a comparator is present, nodes
 * keep the graph's current iteration order around the ring. The graph is normalized after the
 * anchor is shown again.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.CursorFactory;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.graph.RadialLayouter;

class RingNode extends AbstractGraphCopier
{
   private final RadialLayouter settings = new RadialLayouter();
   private double radius;
   private Node2 anchor;

   RingNode()
   {
      settings.setOrientationEnabled(false);
      settings.setAdaptiveRadius(true);
   }

   public double getRadius()
   {
      return radius;
   }

   public void setRadius(double r)
   {
      radius = r;
   }

   public Node2 getAnchor()
   {
      return anchor;
   }

   public void setAnchor(Node2 n)
   {
      anchor = n;
   }

   private static double halfBondLength(Graph g, Node2 node)
   {
      return GeometryUtil.distanceFromCenter(g, node) * 0.5;
   }

   @Override
   protected void prepare(Graph g)
   {
      int[] marks = Guard.getGuard();

      // copyOf maps the anchor from the source graph into the copy g, so the anchor must belong to
      // the source graph.
      Node2 ref = (anchor == null) ? null : copyOf(anchor);
      NodeGroup anchorHider = new NodeGroup(g);

      // The anchor copy is pinned at the origin and hidden during layout. The minimum radius is
      // the largest half-distance from center, plus the anchor's half-distance, plus radius; for
      // example, 10 + 4 + 6 = 20.
      if (ref != null)
      {
         g.setCenter(ref, 0, 0);
         anchorHider.hideNode(ref);

         double maxRadius = 0;

         NodeIterator i = g.nodeIterator();
         while (true)
         {
            if (i.hasNext())
            {
               Node2 n = i.current2();

               maxRadius = Math.max(maxRadius, halfBondLength(g, n));
               i.advance();
               if (marks == null)
                  break;
               continue;
            }

            settings.setMinRadius(maxRadius + halfBondLength(g, ref) + radius);
            break;
         }
      }

      if (getComparator() != null)
      {
         NodeList2 order = new NodeList2(g.nodeIterator());
         settings.setSequencer(new FixedRingSource(order));
      }
      // The cast truncates, so a radius of 6.8 gives a minimum node distance of 6.
      settings.setMinNodeDistance((int) radius);

      settings.layout(g);

      if (ref != null)
         anchorHider.unhideAll();

      // Normalization runs after the anchor is back.
      GraphUtils.normalize(g, true);
   }

   /**
    * Returns an iterator over the captured list whatever graph it is given, so the layouter sees
    * nodes in the order recorded before layout.
    */
   private static final class FixedRingSource implements CursorFactory
   {
      private final NodeList2 ring;

      public FixedRingSource(NodeList2 ring)
      {
         this.ring = ring;
      }

      @Override
      public final NodeIterator cursorOf(app.graph2.Graph g)
      {
         return ring.iterator4();
      }
   }
}
