/*
 * Rearranges nodes layer by layer to reduce edge crossings, with subclasses supplying the per-node
 * reordering. placeLeading runs a fixed sequence. collectEdges gives each qualifying edge a
 * freshly created node and records the pair in a CrossingEdgeIndex. createComparators builds two
 * span-order comparators whose tie-breaks average port offsets, and sweepLayers hands normal nodes
 * to reorderNode with them. assignPorts then copies ports and offsets from the created nodes back
 * onto their edges and removes those nodes, so the created nodes exist only between the first and
 * last step.
 */
package layout.routing;

import app.layout.Attribute;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.PortSide;
import app.layout.Direction;
import app.graph2.Edge;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Sorting;

import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.Nonnull;

public abstract class AbstractCrossingMinimizer
    implements PlacementPass {

  /**
   * Direction kept as its byte value; getDirection converts it back, and createComparators passes
   * it unchanged to each AverageValueComparator it creates.
   */
  private byte direction;
  /**
   * PortSide kept as an int; it is read back through PortSide.fromValue and also passed as the
   * last argument of each AverageValueComparator.
   */
  private int ordering;


  /**
   * Defaults are top-to-bottom direction and bottom-to-top ordering.
   */
  protected AbstractCrossingMinimizer() {
    direction = (byte) Direction.TOP_TO_BOTTOM.getValue();
    ordering = PortSide.BOTTOM_TO_TOP.getIndex();
  }


  @Nonnull
  public PortSide getOrdering() {
    return PortSide.fromValue(ordering);
  }

  public void setOrdering(@Nonnull final PortSide side) {
    ordering = side.getIndex();
  }


  @Nonnull
  public Direction getDirection() {
    return Direction.fromValue(direction);
  }

  public void setDirection(@Nonnull final Direction value) {
    direction = (byte) value.getValue();
  }


  @Override
  public abstract void placeTrailing(final Graph graph,
      final EdgeSection edges,
      final Lookup lookup,
      final GraphEditor editor);

  
  @Override
  public void placeLeading(final Graph graph, final EdgeSection edges,
      final Lookup lookup, final GraphEditor editor) {
    final CrossingEdgeIndex index;
    final Comparator<Object>[] comparators;

    index = this.collectEdges(graph, edges, lookup, editor);
    comparators = this.createComparators(index, graph, edges, lookup);

    // Index 0 holds the comparator built with spanOrderComparator(false) and index 1 the one built
    // with true, so the predecessor parameter receives the false one.
    this.sweepLayers(comparators[0], comparators[1], graph, edges,
        lookup, editor);

    this.assignPorts(index, graph, lookup, editor);
  }


  /**
   * Walks each layer index below edges.getLayerIndex(), following its placement list from head
   * along getPrev. Only nodes whose placement kind equals NORMAL reach reorderNode, so nodes of
   * other kinds stay where they are.
   */
  protected void sweepLayers(final Comparator<Object> predecessor,
      final Comparator<Object> successor, final Graph graph,
      final EdgeSection edges, final Lookup lookup, final GraphEditor editor) {
    for (int i = 0; i < edges.getLayerIndex(); ++i) {
      for (ListNode ln = edges.getNode(i).getPlacement().head(); ln != null;
          ln = ln.getPrev()) {
        final Node2 n;

        n = (Node2) ln.getValue();

        if (lookup.stateOf(n).getPlacement().getKind()
                == LayoutFlags.NORMAL.getKind()) {
          this.reorderNode(n, predecessor, successor, graph, lookup, editor);
        }
      }
    }
  }

  protected abstract void reorderNode(final Node2 node,
                   final Comparator<Object> predecessor,
                   final Comparator<Object> successor,
                   final Graph graph,
                   final Lookup lookup,
                   final GraphEditor editor);


  /**
   * For every node with positive weight, walks its label-info list. For each edge whose source is
   * that node, it creates a new node, records the pair in the index and rewires the edge through
   * it, with the edge attribute's isEnabled flag choosing between two editor call orders. Edges
   * sourced at another node are skipped, and nodes of weight zero or less add nothing.
   */
  protected CrossingEdgeIndex collectEdges(final Graph graph, final EdgeSection edges,
      final Lookup lookup, final GraphEditor editor) {
    final CrossingEdgeIndex index;

    index = new CrossingEdgeIndex();

    for (int i = 0; i < edges.getLayerIndex(); ++i) {
      for (ListNode ln = edges.getNode(i).getPlacement().head(); ln != null;
          ln = ln.getPrev()) {
        final Node2 n;
        final NodeInfo2 ext;

        n = (Node2) ln.getValue();
        ext = lookup.stateOf(n);

        if (ext.getWeight() > 0) {
          ListNode l;
          l = ext.getLabelInfo();

          while (l != null) {
            final Edge e;
            final boolean inEdge;

            e = (Edge) l.getValue();

            inEdge = e.getSourceNode().equals(n);
            if (inEdge) {
              final Node2 virtual;

              // every edge starting at n gets a newly created node of its own
              virtual = graph.createNode();

              index.addEdge(virtual, e);

              if (lookup.lookupAttr(e).isEnabled()) {
                editor.reconnectEdge(virtual, n, e, false, true);
                editor.moveEdge(virtual, e.getTargetNode(), e, false, true);
              } else {
                editor.moveEdge(n, virtual, e, true, false);
                editor.reconnectEdge(e.getTargetNode(), virtual, e, true, false);
              } // else
            } // if

            l = l.getPrev();
          } // while
        } // if
      } // for
    } // for

    return index;
  }


  /**
   * For each created node, unhides its recorded edge and takes ports and offsets from the node's
   * first and last edge. A positive node size selects out-edges and their target ends; otherwise
   * in-edges and their source ends are used.
   */
  protected void assignPorts(final CrossingEdgeIndex index,
      final Graph graph, final Lookup lookup,
      final GraphEditor editor) {
    NodeIterator ni;

    ni = index.getNodes().nodes();

    while (ni.hasMore()) {
      final Node2 n;
      final Edge in;
      final EdgeLayout on;
      final int bs;

      n = ni.current2();
      in = index.getEdge(n);
      
      graph.unhideEdge(in);

      on = lookup.lookupAttr(in);
      bs = n.getSize();

      // Nodes with a positive size use their first and last out-edge, whose target ends give the
      // ports. Otherwise the first and last in-edge are used, whose source ends give them.
      if (bs > 0) {
        final Edge i1;
        final Edge i2;
        final EdgeLayout a1;
        final EdgeLayout a2;

        i1 = n.firstOutEdge();
        i2 = n.lastOutEdge();

        a1 = lookup.lookupAttr(i1);
        a2 = lookup.lookupAttr(i2);

        // If the first out-edge leads to the edge's source node, i1 supplies the flag set with
        // true and the source offset, and i2 supplies the flag set with false and the target
        // offset; otherwise the two swap roles. A flag is written only when the port differs from
        // the edge's current one.
        if (i1.getTargetNode() == in.getSourceNode()) {
          if (a1.getSourcePort() != on.getTargetPort()) {
            editor.setPortFlag(in, true, a1.getSourcePort());
          }

          if (a2.getSourcePort() != on.getSourcePort()) {
            editor.setPortFlag(in, false, a2.getSourcePort());
          }

          graph.setSourceOffset(in, graph.getTargetOffset(i1));
          graph.setTargetOffset(in, graph.getTargetOffset(i2));
        } else {
          if (a2.getSourcePort() != on.getTargetPort()) {
            editor.setPortFlag(in, true, a2.getSourcePort());
          }

          if (a1.getSourcePort() != on.getSourcePort()) {
            editor.setPortFlag(in, false, a1.getSourcePort());
          }

          graph.setSourceOffset(in, graph.getTargetOffset(i2));
          graph.setTargetOffset(in, graph.getTargetOffset(i1));
        } // if
      } else {
        final Edge i1;
        final Edge i2;
        final EdgeLayout a1;
        final EdgeLayout a2;

        i1 = n.firstInEdge();
        i2 = n.lastInEdge();

        a1 = lookup.lookupAttr(i1);
        a2 = lookup.lookupAttr(i2);

        // Same pattern on in-edges, but the match is tested on i1's source node and the ports are
        // read from the target side.
        if (i1.getSourceNode() == in.getSourceNode()) {
          if (a1.getTargetPort() != on.getTargetPort()) {
            editor.setPortFlag(in, true, a1.getTargetPort());
          }

          if (a2.getTargetPort() != on.getSourcePort()) {
            editor.setPortFlag(in, false, a2.getTargetPort());
          }

          graph.setSourceOffset(in, graph.getSourceOffset(i1));
          graph.setTargetOffset(in, graph.getSourceOffset(i2));
        } else {
          if (a2.getTargetPort() != on.getTargetPort()) {
            editor.setPortFlag(in, true, a2.getTargetPort());
          }

          if (a1.getTargetPort() != on.getSourcePort()) {
            editor.setPortFlag(in, false, a1.getTargetPort());
          }

          graph.setSourceOffset(in, graph.getSourceOffset(i2));
          graph.setTargetOffset(in, graph.getSourceOffset(i1));
        } // if
      } // if

      GraphUtils.resetPath(graph, in, false);

      ni.advance();
    } // while

    // second pass: release every node created by collectEdges
    ni = index.getNodes().nodes();

    // Removal starts only after the first loop is done, so every edge has read its ports and
    // offsets from the created nodes before any of those nodes disappear.
    while (ni.hasMore()) {
      graph.removeNode(ni.current2());
      ni.advance();
    } // while
  }


  /**
   * Builds a NodeOrder over the whole graph, created nodes included, and returns two span-order
   * comparators. Where these are the expected subtypes, their existing tie-breaker is wrapped in
   * an AverageValueComparator over source or target port data.
   */
  private Comparator<Object>[] createComparators(final CrossingEdgeIndex index,
      final Graph graph, final EdgeSection edges, final Lookup lookup) {
    final int[] assignedSlot;
    final NodeOrder ordering;
    final Comparator<Object> pre;
    final Comparator<Object> sucs;
    NodeIterator ni;

    assignedSlot = new int[graph.nodeCount()];

    {
      // Scratch arrays sized by the current counts, which already include the nodes added by
      // collectEdges; they live only for the build call.
      int[] mainLoop = new int[graph.nodeCount()];
      byte[] edgeState = new byte[graph.edgeCount()];
      int[] state = new int[graph.edgeCount()];
      byte[] direction = new byte[graph.edgeCount()];
      int[] assignedSlots = new int[graph.edgeCount()];
      
      ordering = NodeOrder.build(graph, edges, lookup,
          assignedSlot, mainLoop, edgeState,
          state, direction, assignedSlots, (byte) 1, (byte) 0);
    }

    ni = index.getNodes().nodes();

    while (ni.hasMore()) {
      final Node2 n;

      n = ni.current2();

      // After the build, every created node gets -1 in assignedSlot.
      assignedSlot[n.getIndex()] = -1;

      ni.advance();
    } // while

    // set up the upper comparator
    pre = ordering.spanOrderComparator(true);

    // The local byte[] named direction ended with the block above, so direction here is the field.
    if (pre instanceof NodeOrder.RightNodeOrder) {
      final NodeOrder.RightNodeOrder rno;

      rno = (NodeOrder.RightNodeOrder) pre;
      rno.setTieBreaker(new AverageValueComparator(graph
          .getReader(app.layout.Keys.SOURCE_PORT_KEY), rno.getTieBreaker(), direction,
          this.ordering));
    }

    // set up the lower comparator
    sucs = ordering.spanOrderComparator(false);

    if (sucs instanceof NodeOrder.LeftTreeOrder) {
      final NodeOrder.LeftTreeOrder lto;

      lto = (NodeOrder.LeftTreeOrder) sucs;
      lto.setTieBreaker(new AverageValueComparator(graph
          .getReader(app.layout.Keys.TARGET_PORT_KEY), lto.getTieBreaker(), direction,
          this.ordering));
    }

    // Lower comparator first, then upper, which is the order placeLeading indexes.
    return new Comparator[] {sucs, pre};
  }

  /**
   * Keeps the nodes created for edges and maps each of them to its edge.
   */
  public static class CrossingEdgeIndex {
    private final NodeList2    nodes;
    private final NodeMap edgeMap;


    public CrossingEdgeIndex() {
      nodes = new NodeList2();
      edgeMap = Factory.createSourceReadable();
    }

    public void addEdge(final Node2 target, final Edge e) {
      nodes.add(target);
      edgeMap.set(target, e);
    }

    public NodeList2 getNodes() {
      return nodes;
    }

    public Edge getEdge(final Node2 virtual) {
      return (Edge) edgeMap.read(virtual);
    }
  }

  /**
   * Compares by the fallback comparator first, then by the average value
   * of the attribute entries read for each object.
   */
  static class AverageValueComparator
      implements Comparator<Object>, Sorting.NaturalMarker {

    private final Reader edgeLookup;
    private final Comparator<Object> fallback;
    /**
     * Direction byte value and PortSide value forwarded to Attribute.getOffsetX for every entry.
     */
    private final byte side;
    private final int layer;


    AverageValueComparator(final Reader attribute,
        final Comparator<Object> tieBreaker,
        final byte dir, final int position) {
      super();

      edgeLookup = attribute;
      fallback = tieBreaker;
      layer = position;
      side = dir;
    }


    @Override
    public int compare(final Object o1, final Object o2) {
      // The fallback decides whenever it returns non-zero; it is called a second time to produce
      // that result.
      if (fallback != null && fallback.compare(o1, o2) != 0)
        return fallback.compare(o1, o2);

      if (edgeLookup == null)
        return 0;
      else {
        final Iterable x;
        final Iterable y;
        double xval;
        double yval;

        x = (Iterable) edgeLookup.read(o1);
        y = (Iterable) edgeLookup.read(o2);

        // A missing list sorts before a present one, and two missing lists are equal.
        if (x == null && y == null)
          return 0;
        else if (x == null)
          return -1;
        else if (y == null)
          return 1;
        else {
          xval = 0.0d;

          {
            int count = 0;

            for (final Iterator i = x.iterator(); i.hasNext(); ++count)
              xval += ((Attribute) i.next()).getOffsetX(Direction.fromValue(side),
                  PortSide.fromValue(layer));

            // An empty list leaves count at 0, so 0.0/0 yields NaN, and the int cast below turns
            // any NaN difference into 0.
            xval /= count;
          }

          yval = 0.0d;

          {
            int count = 0;

            for (final Iterator i = y.iterator(); i.hasNext(); ++count)
              yval += ((Attribute) i.next()).getOffsetX(Direction.fromValue(side),
                  PortSide.fromValue(layer));

            yval /= count;
          }

          // Scaled by 100 and truncated. Averages 5.0 and 3.5 give 150, while 3.456 and 3.45 give
          // 0.6, which truncates to 0, so differences under 0.01 compare as equal.
          return (int) (100.0d * (xval - yval));
        }
      }
    }
  }
}
