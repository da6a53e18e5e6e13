/*
 * Runs ComponentPortal on a graph, centered on one partner node. createStep supplies a
 * CompactLayoutPass. Its prepare resolves the partner through the owning layouter and registers a
 * filter under PORTAL_KEY that answers true only for that node. It then runs the portal in
 * SELECTED_ROOT mode with spacings taken from the layouter, and removes the filter once the portal
 * call returns.
 */
package app.layout2;

import app.graph2.DefaultReader;
import app.graph2.Node2;
import app.graph2.NodeList2;
import app.layout.Graph;
import app.graph.layout.options.ComponentPortal;
import app.graph.layout.options.RootMode;

class CompactLayouter extends BaseForce
{

  /**
   * Creates a new instance of CompactLayouter
   */
  CompactLayouter(NodeList2 nodeList, Graph partner, double from, double verticalSpace, boolean layoutSelectedOnly)
  {
    super(nodeList, partner, from, verticalSpace, layoutSelectedOnly);
  }

  @Override
  AbstractGraphCopier createStep()
  {
    return ((new CompactLayouter.CompactLayoutPass(this)));
  }

  static class CompactLayoutPass extends AbstractGraphCopier
  {
    private final CompactLayouter layouter;

    /**
     * Creates a new instance of CompactLayoutPass
     */
    CompactLayoutPass(CompactLayouter layouter)
    {
      this.layouter = layouter;
    }

    @Override
    protected void prepare(Graph partner)
    {
      Node2 partnerTarget = layouter.resolvePartner(partner, this);
      partner.addDataProvider(ComponentPortal.PORTAL_KEY, new CompactLayouter.CompactLayoutPass.CompactNodeFilter(partnerTarget));
      ComponentPortal portal = ((new ComponentPortal()));
      portal.setRootMode(RootMode.SELECTED_ROOT);
      // Both spacings are cast to int, which truncates toward zero: a restLength of 12.9 gives a
      // horizontal spacing of 12.
      portal.setHorizontalSpacing((int)layouter.restLength);
      portal.setVerticalSpacing((int)layouter.stiffness);
      portal.layout(partner);
      partner.removeDataProvider(ComponentPortal.PORTAL_KEY);
    }

    private static final class CompactNodeFilter extends DefaultReader
    {
      private final Node2 node;

      /**
       * Creates a new instance of CompactNodeFilter
       */
      public CompactNodeFilter(Node2 node)
      {
        super();
        this.node = node;
      }

      @Override
      public boolean readBoolean(Object object)
      {
        // The argument must not be null, since equals is invoked on it; a null partner target
        // simply matches nothing.
        return (object.equals(node));
      }
    }
  }
}
