package layout.routing;

import app.layout.Graph;
import app.layout.NodeBounds;
import app.graph2.Edge;
import app.graph2.Factory;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.Point;
import app.graph2.Reader;

import javax.annotation.Nonnull;

/**
 * Snaps label and bend nodes onto the grid and reverts this snapping again.
 */
class GridSnapper
{
  /**
   * The size of the underlying grid.
   */
  private final double gridSize;

  /**
   * Original node sizes, restored when unsnapping.
   */
  private final NodeMap nodePositions;

  /**
   * Original offsets of the second head edge, restored when unsnapping.
   */
  private final NodeMap nodeOffsets;

  /**
   * Shift due to snapping is cached such that reverse snapping is possible.
   */
  private final NodeMap nodeShifts;

  /**
   * Cached placement direction and layer index.
   */
  private final byte direction;
  private final int layerIndex;

  /**
   * Initializes the auxiliary data structures of this snapper.
   */
  GridSnapper (double gridSize, byte placement, int layerIndex)
  {
    this.gridSize = gridSize;
    this.direction = placement;
    this.layerIndex = layerIndex;
    this.nodePositions = Factory.createSourceReadable();
    this.nodeOffsets = Factory.createSourceReadable();
    this.nodeShifts = Factory.createSourceReadable();
  }

  /**
   * Returns the absolute grid size, i.e., the offset between two equidistant points on the grid.
   * 
   * @return the grid size
   */
  double getGridSize ()
  {
    return gridSize;
  }

  /**
   * rounds up the given value to the nearest grid value.
   * @param d the value to round up
   * @return the rounded up value
   */
  double roundUp(double d)
  {    
	  // The two extreme values are returned unrounded, so a caller can still compare the result
	  // with Double.MAX_VALUE. With grid size 10, 23 becomes 30 and -23 becomes -20.
	  if (!isEnabled() || (d == Double.MAX_VALUE) || (d == -Double.MAX_VALUE)) return d;
    
	  double N = getGridSize();
      return Math.ceil (d / N) * N;
  }
  
  /**
   * rounds down the given value to the nearest grid value
   * @param d the value to round down
   * @return the rounded down value
   */
  double roundDown(double d)
  {
	  // The extreme values pass through unchanged, as in roundUp. With grid size 10, 23 becomes 20
	  // and -23 becomes -30.
	  if (!isEnabled() || (d == Double.MAX_VALUE) || (d == -Double.MAX_VALUE)) return d;

	  double N = getGridSize();
	  return Math.floor (d / N) * N;     
  }
    
  /**
   * How much the node was pushed so it 
   * is aligned to the grid.
   * This depends on the grid placement and the grid reference of this node.
   *
   * @param n           the original node whose bounds are captured in bounds
   * @param phase            The current layouter phase implementation
   * @param bounds      The node info.
   *
   * @return            the amount by which the node was pushed so it is aligned to grid.
   */
  Point computeNodeOffset (Node2 n, Graph phase, NodeInfo2 bounds)
  {
    if (isEnabled())
    {
      // The node is moved so that its grid reference point lands on the origin. The returned point
      // is the distance moved.
      Point center = bounds.getBounds().offsetGridReference (direction, layerIndex);
      NodeBounds nb = phase.getNodeBounds (n);
      double x, y;
      x = nb.getX();
      y = nb.getY();

      // The bounds come from the phase, so this moves the node itself. Width 40 with reference x 5
      // gives x = -20 - 5 = -25.
      nb.setLocation (-nb.getWidth() * .5 - center.getX(), -nb.getHeight() * .5 - center.getY());
      return new Point (nb.getX() - x, nb.getY() - y);
    }
    else
    {
      return Point.ORIGIN;
    }
  }

  /**
   * Specifies whether or not the snapping feature is enabled.
   */
  boolean isEnabled ()
  {
    // A zero or negative grid size turns snapping off, and every snapping method then leaves the
    // graph unchanged.
    return gridSize > 0;
  }

  /**
   * Widens all label and bend nodes so that the offsets of their edges lie on the grid.
   * The original sizes, offsets and shifts are cached for {@link #unsnapFromGrid}.
   *
   * @param phase     The current layouter phase implementation
   * @param parents  The lookup for the node states.
   */
  void snapToGrid (final Graph phase, final Lookup parents)
  {
    boolean inGraph = LayoutFlags.isReversed();

    if (!isEnabled())
    {
      return;
    }
    final double N = getGridSize();

    final NodeIterator it = phase.nodeIterator();
    while (it.hasMore())
    {
      final Node2 node = it.current2();
      if(isSnapCandidate (node, phase, parents))
      {
      	final Edge second_head = node.getSecondHead();
      	final Edge first_head = node.getHead();

      	final NodeSize nodeSize = phase.getSize (node);
      	final Point seg = phase.getTargetOffset (second_head);

      	// The size and offset are stored before anything changes, because unsnapFromGrid restores
      	// exactly these values.
      	nodePositions.set (node, nodeSize);
        nodeOffsets.set (node, seg);

        // round the absolute offset up to the next multiple of the grid size
        final double prevSegX = seg.getX();
        // Rounding uses the absolute value and the sign is applied afterwards. Offset -23 with
        // grid 10 has remainder 3, so it becomes 30 with a shift of 7.
        final double absSegX = Math.abs (prevSegX);
        final double remainder = absSegX % N;
        final double newSegX = remainder == 0 ? absSegX : absSegX + N - remainder;
        double xShift = newSegX - absSegX;
        final double symNewSegX;
        final double symShift;
        // A positive offset keeps its sign unless the layout is reversed. Any other offset ends up
        // negative.
        if(prevSegX > 0)
        {
          if(!inGraph)
          {
            symNewSegX = newSegX;
            symShift = + xShift;
          }
          else
          {
            symNewSegX = -newSegX;
            symShift = -xShift;
          }
        }
        else
        {
          symNewSegX = -newSegX;
          symShift = -xShift;
        }
        nodeShifts.set (node, symShift);
        // The width grows by twice the shift, so each side gains one shift.
        phase.setSize (node, nodeSize.getWidth() + (2 * xShift), nodeSize.getHeight());

        final Point firstTermPoint = phase.getSourceOffset (first_head);

        // Both head edges are given the same snapped x, so they still meet at one point on the
        // node.
        phase.setTargetOffset (first_head, new Point (symNewSegX, firstTermPoint.getY()));
        phase.setSourceOffset (second_head, new Point (symNewSegX, seg.getY()));
      }
      it.advance();
      if (inGraph)
      {
        break;
      }
    }
  }

  /**
   * Reverts the snapping operation to the grid.
   *
   * @param phase     The current layouter phase implementation
   * @param parents  The lookup for the node states.
   */
  void unsnapFromGrid (final Graph phase, final Lookup parents)
  {
    final boolean inGraph = LayoutFlags.isReversed();

    if (!isEnabled())
    {
      return;
    }

    final NodeIterator it = phase.nodeIterator();
    while (it.hasMore())
    {
      final Node2 node = it.current2();
      // This must select the same nodes as in snapToGrid, since only those have cached values.
      // Node placement states must not change between the two calls.
      if(isSnapCandidate (node, phase, parents))
      {
      	// The center is read before the cached size is restored. The stored signed shift is then
      	// added to it.
      	final Point center = phase.getCenter (node);
      	final Point off = (Point) nodeOffsets.read (node);
      	final Edge second_head = node.getSecondHead();
      	final Edge first_head = node.getHead();

      	phase.setSize (node, (NodeSize) nodePositions.read (node));

      	final Point firstTermPoint = phase.getSourceOffset (first_head);
      	
      	phase.setTargetOffset (first_head, new Point (off.getX(), firstTermPoint.getY()));
      	phase.setSourceOffset (second_head, off);

        final double xShift = nodeShifts.readDouble (node);
        phase.setCenter (node, center.getX() + xShift, center.getY());
      }
      it.advance();
      if (inGraph)
      {
        break;
      }
    }
  }

  /**
   * Obtains the grid snapper for the given graph.
   * @param phase  The graph that stores the grid snapper.
   * @return       the grid snapper registered for the graph.
   */
  final static GridSnapper forGraph(final Graph phase)
  {
    // The graph attribute under LayoutConstants.GRID_SNAPPER_KEY must hold a GridSnapper, or this cast fails.
    return (GridSnapper) phase.getReader (LayoutConstants.GRID_SNAPPER_KEY).read (phase);
  }

  /**
   * Obtains the relative placement information for this node.
   */
  @Nonnull
  PlacementMode getSnapInfo (final Node2 node, final Graph phase)
  {
    if (isEnabled())
    {
      final Reader parentMap = phase.getReader (LayoutConstants.nodeDescriptorKey);
      if (parentMap != null)
      {
        final NodeParent parent = (NodeParent) parentMap.read (node);
        if (parent != null)
        {
          return parent.getOrientation();
        }
      }
    }
    // DEFAULT is returned when snapping is off, when there is no parent attribute, or when the
    // node has no parent entry.
    return PlacementMode.DEFAULT;
  }

  /**
   * Label nodes and bend nodes wider than one are snapped.
   */
  private static boolean isSnapCandidate(final Node2 node, final Graph phase, final Lookup ph)
  {
    // Placement kinds are compared after narrowing to byte on both sides.
    final byte flag = (byte)ph.stateOf (node).getPlacement().getKind();

    return flag == (byte) LayoutFlags.LABEL.getKind()
        ||((flag == (byte) LayoutFlags.BEND.getKind())
        && (phase.getWidth (node) > 1));
  }
}
