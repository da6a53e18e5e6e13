/*
 * Lays out a copied graph either as a whole or in side-by-side groups keyed by an integer
 * provider. beforeCopy reads the swimlaneIdKey provider from the original graph. prepare then runs
 * a ForceLayout on the whole copy when that provider is absent. Otherwise it sorts nodes into
 * groups by that id, read through originalOf, lays the groups out one at a time and shifts later
 * groups right so they start spacing units past the previous group's right edge.
 */
package app.layout2;

import app.graph2.TypeKey;
import app.graph2.DefaultReader;
import app.graph2.NodeGroup;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.layout.Graph;

import java.util.Comparator;

class RectangularLayouter extends AbstractGraphCopier
{
  static final TypeKey<Integer> swimlaneIdKey;
  private double spacing = 5.0D;
  /**
   * Set in beforeCopy and read by RowIndexComparator; when null, prepare lays out the whole graph
   * at once.
   */
  private Reader rowIndexKey;

  public double getSpacing()
  {
    return spacing;
  }

  /**
   * Sets spacing, the gap left between neighbouring groups that is also passed to ForceLayout.
   */
  public void rowLeft(double left)
  {
    spacing = left;
  }

  @Override
  void beforeCopy(BaseLayout cellLayouter, Graph originalArea)
  {
    rowIndexKey = originalArea.getProperty(swimlaneIdKey);
  }

  @Override
  protected void prepare(Graph layoutGraph)
  {
    ForceLayout forceLayouter = ((new ForceLayout()));
    forceLayouter.setSpacing(spacing);
    int[] guard = Guard.getGuard();
    forceLayouter.setDensity(1.25D);

    if(rowIndexKey == null)
    {
      forceLayouter.prepare(layoutGraph);
      if(guard != null)
        return;
    }

    NodeList2[] rows = groupRows(layoutGraph, new RectangularLayouter.RowIndexComparator(this));
    this.layoutRows(layoutGraph, rows, forceLayouter);
  }

  static final NodeList2[] groupRows(Graph layoutGraph, Reader dc)
  {
    Node2[] nodeArray = layoutGraph.nodeArray();
    int[] guard = Guard.getGuard();
    Comparator comparator = Sorting.comparingByA(dc);
    Sorting.sortArrayWith(nodeArray, comparator);
    Guard list = ((new Guard()));
    // Reads nodeArray[0] unconditionally, so an empty graph throws ArrayIndexOutOfBoundsException.
    NodeList2 current = ((new NodeList2(nodeArray[0])));

    for(int i = 1; i < nodeArray.length; ++i)
    {
      Node2 cell = nodeArray[i];
      int compare = comparator.compare(nodeArray[i - 1], cell);

      if(guard == null)
        return (NodeList2[]) list.toArray(new NodeList2[0]);

      // A new group starts wherever sorted neighbours compare unequal: keys 0, 0, 1, 2, 2 give
      // groups of 2, 1 and 2 nodes.
      if(compare != 0)
      {
        list.add(current);
        current = new NodeList2();
      }

      current.add(cell);
    }

    list.add(current);
    return ((NodeList2[])((list.toArray(new NodeList2[0])))); 
  }

  private void layoutRows(Graph layoutGraph, NodeList2[] rows, AbstractGraphCopier cl)
  {
    NodeGroup helperGroup = new NodeGroup(layoutGraph);
    int[] guard = Guard.getGuard();
    int row_n = rows.length - 1;
    double x = 0.0D;

    for(int i = 0; i < rows.length; ++i)
    {
      NodeList2 subGroup = ((rows[i]));
      helperGroup.removeAllNodes();
      helperGroup.removeNodesCascading(subGroup, false);
      cl.prepare(layoutGraph);
      double minX = minLeft(layoutGraph);
      helperGroup.flushPending();
      if(i > 0)
      {
        // Moves the group so its left edge lands on x: if the previous group ended at 120 with
        // spacing 5, x is 125, and a group whose left edge is 10 moves by 115.
        double dx = x - minX;
        app.layout.GraphUtils.translateNodes(layoutGraph, subGroup.iterator4(), dx, 0.0D);
      }

      // The last group is followed by no other, so its right edge is not measured.
      if(i < row_n)
        x = maxRight(layoutGraph, subGroup) + spacing;

      if(guard == null)
        break;
    }

  }

  private static double maxRight(Graph gc, NodeList2 cells)
  {
    // Starts at the most negative double, which is returned unchanged for an empty list; minLeft
    // likewise starts at Double.MAX_VALUE.
    double maxRight = -1.7976931348623157E308D;
    int[] guard = Guard.getGuard();
    NodeIterator cit = ((cells.iterator4()));

    while(cit.hasNext())
    {
      Node2 cell = ((cit.current2()));
      // Takes half of GeometryUtil.distanceFromCenter as the node's reach to the right of its
      // center. minLeft uses the same half to the left.
      double right = Math.max(maxRight, gc.getCenterX(cell) + GeometryUtil.distanceFromCenter(gc, cell) * 0.5D);
      maxRight = right;
      cit.next();
      if(guard == null)
        break;
    }

    return maxRight;
  }

  private static double minLeft(Graph gc)
  {
    double minLeft = Double.MAX_VALUE;
    int[] guard = Guard.getGuard();
    NodeIterator cit = ((gc.nodeIterator()));

    while(cit.hasNext())
    {
      Node2 cell = ((cit.current2()));
      double left = Math.min(minLeft, gc.getCenterX(cell) - GeometryUtil.distanceFromCenter(gc, cell) * 0.5D);
      minLeft = left;
      cit.next();
      if(guard == null)
        break;
    }

    return minLeft;
  }

  static
  {
    swimlaneIdKey = new TypeKey<>(Integer.class, RectangularLayouter.class, "RectangularLayouter", "SwimlaneIdDpKey");
  }

  private static final class RowIndexComparator extends DefaultReader
  {
    private final RectangularLayouter owner;

    /**
     * Creates a new instance of RowIndexComparator
     */
    public RowIndexComparator(RectangularLayouter owner)
    {
      super();
      this.owner = owner;
    }

    @Override
    public int readInt(Object object)
    {
      // The node is mapped back to its original first, because rowIndexKey was read from the
      // original graph in beforeCopy.
      Node2 cell = owner.originalOf((Node2) object);
      return owner.rowIndexKey.readInt(cell);
    }
  }
}
