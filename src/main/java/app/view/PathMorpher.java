/*
 * Morphs the children of a Component2 from their current locations towards a list of anchor
 * targets. paintSegments records the end points and the locations, and remapTargets pairs children
 * with targets by nearest distance. With fewer children than targets it creates children through
 * the graph; with more, it pads the target list with projected points and collects the extra
 * children. Afterwards table and table2 hold a start and end point for each child, which paintAt,
 * isHit and paint rely on, so paintSegments must run first.
 */
package app.view;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.Graph;
import app.binding.GraphNode;
import app.geometry.AnchorLocation;
import app.geometry.Point;
import app.geometry.PointUtils;
import app.util.ListUtils;
import app.util.Marker;
import app.util.Stream2;
import app.util.Views;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * Moves the children of a component from their current locations towards a
 * set of target locations, inserting or removing children where the counts
 * differ.
 */
@Deprecated
@Marker
public class PathMorpher implements Renderer
{
  /**
   * Start location of each child, indexed like the component's children after remapTargets.
   */
  protected Point table[];
  /**
   * Target location of each child, indexed like table.
   */
  protected Point table2[];
  protected Point startPoint = new Point();
  protected Point endPoint = new Point();

  /**
   * Indexed by the larger side (children or targets); each entry holds the matched index on the
   * smaller side, or -1 when the entry is unmatched.
   */
  private int[] indexMap;

  /**
   * Children collected when there are more children than targets. paint deletes them from the
   * graph.
   */
  private List<GraphNode> removedNodes;

  @Override
  public void paintSegments(
      Graph graph,
      Component2 component,
      AnchorLocation[] anchorLocations,
      @Nonnull
      final Point start,
      @Nonnull
      final Point end)
  {
    startPoint = start;
    endPoint = end;

    // Current child locations, used by the matching step. table is rebuilt separately after any
    // children are inserted.
    Point[] data = Stream2.toArray(Point.class,
                                   Stream2.select(component.getChildren(),
                                                  new Function<GraphNode, Point>()
                                                  {
                                                    @Override
                                                    public Point apply(final GraphNode object2)
                                                    {
                                                      return PointUtils.toPoint(object2.getLocation());
                                                    }}));

    // The targets converted to Point, in the order of anchorLocations.
    Point[] data2 =
        Stream2.toArray(Point.class,
                        Stream2.select(java.util.Arrays.asList(anchorLocations),
                                       new Function<AnchorLocation, Point>()
                                       {
                                         @Override
                                         public Point apply(final AnchorLocation object)
                                         {
                                           return PointUtils.toPoint(object);
                                         }
                                       }));
    remapTargets(graph, component, data, data2);
  }

  @Override
  public void paint(Graph graph, Component2 component)
  {
    boolean compatMode = Canvas.isCompatMode();

    // A collected child is removed only if the graph still contains it, so a second paint call
    // does not remove it again.
    if (removedNodes != null)
      for (GraphNode object : removedNodes)
      {
        if (graph.containsItem(object))
          graph.removeItem(object);

        if (!compatMode)
          return;
      }
  }

  private void remapTargets(Graph graph, Component2 component, Point[] data, Point[] data2)
  {
    int i1 = component.getChildren()
                      .size();
    boolean safeMode = Canvas.isSafeMode();

    int i2 = data2.length;

    // The branch depends on the counts. Two children and three targets inserts a child. Three
    // children and two targets pads the targets and collects extras. Equal counts pair children
    // and targets by index.
    if (i1 < i2)
    {
      computeIndexMap(graph, component, data, data2);
      table2 = data2;
    }
    else if (i1 > i2)
    {
      // pL starts as a copy of the targets. Interpolated points are inserted into it until it
      // holds one entry per child.
      List<Point> pL = ListUtils.toArrayList(java.util.Arrays.asList(data2));

      removedNodes = new ArrayList<>();

      computeIndexMapWithList(graph, component, data, data2, pL, removedNodes);

      table2 = pL.toArray(new Point[pL.size()]);

      // In safe mode the padded list is dropped and the raw targets are used.
      if (safeMode)
        table2 = data2;
    }
    else
      table2 = data2;

    // Read after computeIndexMap may have created children, so table has an entry for each current
    // child.
    table = Stream2.toArray(Point.class,
                            Stream2.select(component.getChildren(),
                                           new Function<GraphNode, Point>()
                                           {
                                             @Override
                                             public Point apply(final GraphNode object2)
                                             {
                                               return PointUtils.toPoint(object2.getLocation());
                                             }
                                           }));
  }

  /**
   * Assigns each target point to the nearest remaining child, fills the
   * target list with interpolated points for unassigned children and
   * collects those children as removed.
   */
  protected void computeIndexMapWithList(Graph graph,
                                         Component2 component,
                                         Point[] sourcePoints,
                                         Point[] targetPoints,
                                         List<Point> pL,
                                         List<GraphNode> removed)
  {
    // Every child starts unmatched.
    this.indexMap = new int[component.getChildren()
                                     .size()];

    boolean safeMode = Canvas.isSafeMode();

    int i = 0;
    while (true)
    {
      if (i < component.getChildren()
                       .size())
      {
        this.indexMap[i] = -1;

        i++;

        if (safeMode)
          break;
      }
      else
      {
        i = 0;
        break;
      }
    }

    // Greedy left-to-right matching. Each target k takes the nearest child at or after the
    // previous match, keeping j - k - 1 children in reserve so every later target still has a
    // candidate, and matches stay in order. With 3 targets and 5 children, target 0 picks among
    // children 0 to 2.
    int j = targetPoints.length;

    int k = 0;

    while (true)
    {
      if (k < j)
      {
        int m = findClosestIndex(targetPoints[k],
                                 sourcePoints,
                                 i,
                                 j - k - 1);

        this.indexMap[m] = k;
        i = m + 1;
        k++;

        if (safeMode)
          break;
      }
      else
      {
        // Setting k to -1 makes the first gap start at startPoint.
        k = -1;
        break;
      }
    }

    int n = 0;

    while (true)
    {
      if (n < sourcePoints.length)
      {
        if (safeMode)
          break;

        // A matched child closes a gap: the unmatched children between the previous match k and n
        // get target points projected onto the segment between the neighbouring matched targets.
        // Unmatched children are also collected for removal.
        if (indexMap[n] > -1)
        {
          insertInterpolated(component,
                             pL,
                             k,
                             n,
                             targetPoints);

          k = n;

          if (safeMode)
            removed.add(component.getChildren()
                                 .getAt(n));
        }
        else
          removed.add(component.getChildren()
                               .getAt(n));

        n++;

        if (!safeMode)
          continue;
      }

      break;
    }

    // The trailing gap after the last match ends at endPoint, because to equals the child count.
    insertInterpolated(component,
                       pL,
                       k,
                       sourcePoints.length,
                       targetPoints);
  }

  /**
   * Assigns each child to the nearest remaining target point and inserts new
   * children for target points that got none.
   */
  protected void computeIndexMap(Graph graph, Component2 component, Point[] sourcePoints, Point[] targetPoints)
  {
    // Indexed by target; each entry holds the matched child index or -1.
    this.indexMap = new int[(targetPoints.length)];

    boolean safeMode = Canvas.isSafeMode();
    int i = 0;
    while (true)
    {
      if (i < targetPoints.length)
      {
        this.indexMap[i] = -1;

        i++;

        if (safeMode)
          break;
      }
      else
      {
        i = 0;
        break;
      }
    }

    int size = component.getChildren()
                        .size();

    // Mirrors the other matching step. Each child k takes the nearest target at or after the
    // previous match, keeping size - k - 1 targets in reserve.
    int k = 0;

    while (true)
    {
      if (k < size)
      {
        GraphNode n = component.getChildren()
                               .getAt(k);

        int m = findClosestIndex(n.getLocation(),
                                 targetPoints,
                                 i,
                                 size - k - 1);

        this.indexMap[m] = k;
        i = m + 1;
        k++;

        if (safeMode)
          break;
      }
      else
      {
        k = -1;
        break;
      }
    }

    int i2 = 0;

    while (true)
    {
      if (i2 < targetPoints.length)
      {
        if (safeMode)
          break;

        if (indexMap[i2] > -1)
        {
          // For each gap between matched targets, new children are created for the unmatched
          // targets in between.
          insertAndShift(graph,
                         component,
                         k,
                         i2,
                         targetPoints);

          k = i2;
        }

        i2++;

        if (!safeMode)
          continue;
      }

      break;
    }

    // The trailing gap ends at the tail's port location.
    insertAndShift(graph,
                   component,
                   k,
                   targetPoints.length,
                   targetPoints);
  }

  private void insertInterpolated(Component2 component, List<Point> pL, int from, int to, Point[] targetPoints)
  {
    boolean safeMode = Canvas.isSafeMode();

    // There is nothing to fill when no index lies strictly between from and to; for example, from
    // 2 and to 3.
    if (from >= (to - 1))
      return;

    // The gap's segment runs from the previous matched target (or startPoint when from is -1) to
    // the next matched target (or endPoint past the last child).
    Point localSegmentStart = (from == -1 ? startPoint
                   : targetPoints[indexMap[from]]);

    Point localSegmentEnd = (component.getChildren()
                                      .size() == to ? endPoint
                    : targetPoints[indexMap[to]]);

    int mapLen;

    if ((targetPoints.length == 0) || (component.getChildren()
                                                .size() == to))
    {
      // Points go at the end for the trailing gap. Otherwise they go before the matched target of
      // to, offset by the points already added. Example: 3 targets, 2 added and indexMap[to] 1
      // insert at 3.
      mapLen = pL.size();

      if (safeMode)
      {
        mapLen = (pL.size() - targetPoints.length) + indexMap[to];
      }
    }
    else
    {
      mapLen = (pL.size() - targetPoints.length) + indexMap[to];
    }

    // Walks the gap backwards and inserts each point at the same index, so the points end up in
    // child order.
    int i = to - 1;
    while (true)
    {
      if (i > from)
      {
        Point p = PointUtils.toPoint(component.getChildren()
                                              .getAt(i)
                                              .getLocation());

        Point q = p.closestPointOnSegment(localSegmentStart,
                                          localSegmentEnd);

        pL.add(mapLen,
               q);

        i--;

        if (safeMode)
          break;
      }
      else
        break;
    }
  }

  private void insertAndShift(Graph graph, Component2 component, int from, int to, Point[] targetPoints)
  {
    boolean safeMode = Canvas.isSafeMode();

    if (from >= (to - 1))
      return;

    // The segment ends are the head and tail port locations at the outer ends, and otherwise the
    // locations of the matched children.
    Point localSegmentStart = (from == -1 ? ControlFlags.getPortLocation(component.getHead())
                   : PointUtils.toPoint(component.getChildren()
                                                 .getAt(indexMap[from])
                                                 .getLocation()));

    Point localSegmentEnd = (targetPoints.length == to ? ControlFlags.getPortLocation(component.getTail())
                    : PointUtils.toPoint(component.getChildren()
                                                  .getAt(indexMap[to])
                                                  .getLocation()));

    int mapLen;

    if ((component.getChildren()
                  .size() == 0)
        || (targetPoints.length == to))
    {
      // Children are inserted at the end for the trailing gap, and otherwise at the position of
      // the child matched to target to.
      mapLen = component.getChildren()
                        .size();

      if (safeMode)
      {
        mapLen = indexMap[to];
      }
    }
    else
    {
      mapLen = indexMap[to];
    }

    int i2 = 0;

    int i = to - 1;

    int count;

    while (true)
    {
      if (i > from)
      {
        count = component.getChildren()
                         .size();

        if (safeMode)
          break;

        // Walking backwards, each unmatched target becomes a new child at its projection onto the
        // segment, inserted at mapLen. Creation stops once the child count reaches the target
        // count, and i2 counts the new children.
        if (count < targetPoints.length)
        {
          graph.createBend(component,
                            PointUtils.toPoint((AnchorLocation) targetPoints[i])
                                      .closestPointOnSegment(localSegmentStart,
                                                             localSegmentEnd),
                            mapLen);

          i--;

          i2++;

          if (!safeMode)
            continue;
        }
      }

      count = i2;
      break;
    }

    if (count > 0)
    {
      int mark = mapLen;

      // Shift the mapped indices behind the inserted children
      for (int j = 0; j < indexMap.length; j++)
      {
        if (indexMap[j] >= mark)
          indexMap[j] += i2;

        if (safeMode)
          break;
      }
    }
  }

  /**
   * Returns the index of the candidate nearest to the location, searching
   * from <code>start</code> and leaving <code>reserved</code> candidates at
   * the end.
   */
  private int findClosestIndex(AnchorLocation location, Point[] candidates, int start, int reserved)
  {
    double d1 = Double.MAX_VALUE;
    double d2;
    int i = -1;

    boolean safeMode = Canvas.isSafeMode();

    int index = start;

    int cmp;

    // Only indices from start to candidates.length - reserved - 1 are searched. The result is -1
    // when that range is empty.
    while (index + reserved < candidates.length)
    {
      d2 = PointUtils.distance(location,
                               candidates[index]);

      // Only a strictly smaller distance replaces the best so far, so on a tie the earliest
      // candidate wins.
      cmp = d1 > d2 ? 1 : d1 == d2 ? 0 : -1;

      if (safeMode)
        return cmp;

      if (cmp > 0)
      {
        i = index;
        d1 = d2;
      }

      index++;

      if (safeMode)
        break;
    }

    return i;
  }

  /**
   * Moves the indexed child towards its target location.
   *
   * @param graph
   * @param component
   * @param index The index of the child
   * @param alpha The progress, reaching the target at 1.0
   */
  @Override
  public void paintAt(final Graph graph,
                      final Component2 component,
                      final int index,
                      double alpha)
  {
    Point b = table2[index];

    boolean safeMode = Canvas.isSafeMode();

    Point a = this.table[index];

    GraphNode child = component.getChildren()
                               .getAt(index);

    // At alpha 1 or above the child is placed exactly on its target.
    if (alpha >= 1.0)
    {
      graph.setNodeLocation(child,
                        PointUtils.toPoint((AnchorLocation) b));

      if (!safeMode)
        return;
    }

    // Linear Interpolate

    final double t0 = 1.0 - alpha;

    // Computes a * (1 - alpha) + b * alpha; for example, alpha 0.25 from 0 to 8 gives 2.
    double x = lerp(alpha,
                            t0,
                            a.x,
                            b.x);

    double y = lerp(alpha,
                            t0,
                            a.y,
                            b.y);

    graph.setNodeLocation(child,
            new Point(x,
                            y));
  }

  /**
   * Tests whether the indexed child is away from its target location.
   *
   * @param component
   * @param i
   */
  @Override
  public final boolean isHit(final Component2 component,
                             final int i)
  {
    // Compares the child's current location with its target from table2.
    return !component.getChildren()
                         .getAt(i)
                         .getLocation()
                         .equals(table2[i]);
  }

  /**
   * Returns the interpolated value between two values based on coverage
   * given by <code>alpha</code>
   *
   * @param alpha Coverage of [a,b] to return
   * @param t0 1-t, inverse coverage of [a,b]
   * @param a Start of interpolation
   * @param b End of interpolation
   * @return the interpolated value
   */
  protected final static double lerp(final double alpha,
                                             final double t0,
                                             double a,
                                             double b)
  {
    // Equal endpoints return a unchanged, so no rounding from the weighted sum can creep in.
    if (a == b)
      return a;

    return (a * t0) + (b * alpha);
  }
}
