/*
 * Chooses the side, and where one is set the fixed offset, at which an edge meets its source or
 * target node. Candidates come from the port candidates stored on the edge's layout or, when those
 * are missing or empty, from the items a Reader holds for the node. findPort builds a new
 * PortSelector for one edge end. The selector sorts the node's items by cost and position, filters
 * candidates against the edge's preferred label and current end point, and takes the cheapest
 * candidate that still has capacity. createPort turns that Attribute into an EdgeLabel by counting
 * rank steps and writes a fixed offset into the Graph.
 */
package layout.routing;

import app.graph2.Edge;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Sorting;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.EdgeLabel2;
import app.layout.Graph;
import app.layout.PortSide;
import app.layout.Direction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

class SpreadContext {
  /**
   * Byte code converted with Direction.fromValue whenever a candidate's side or offset is read.
   */
  private final byte edgeKind;
  /**
   * Converted with PortSide.fromValue and passed alongside the direction when fixed offsets are
   * computed.
   */
  private final int groupIndex;
  /**
   * Supplies each edge's EdgeLayout (preferred ports and candidate lists) and each node's
   * NodeInfo2 (placement state).
   */
  private final Lookup edgeLists;
  /**
   * May be null; every read checks this first and treats a null reader as "no items registered for
   * the node".
   */
  private final Reader nodeLookup;

  public SpreadContext(byte kind, int groupIndex, Lookup lookup, Reader reader) {
    edgeKind = kind;
    this.groupIndex = groupIndex;
    edgeLists = lookup;
    nodeLookup = reader;
  }

  /**
   * Builds a selector for the end node chosen by sourceSide and asks it for a label. The editor is
   * told about the result only when both the label and the editor are non-null, so a null result
   * leaves the edge unflagged.
   */
  public EdgeLabel findPort(Edge edge, Graph graph, GraphEditor editor, boolean sourceSide) {
    EdgeLabel label = selectPort(edge, graph, createSelector(sourceSide ? edge.source() : edge.target()), sourceSide);
    if (label != null && editor != null) {
      editor.setPortFlag(edge, sourceSide, label);
    }
    return label;
  }

  public EdgeLabel findPort(Edge edge, Graph graph, boolean sourceSide) {
    return findPort(edge, graph, (GraphEditor) null, sourceSide);
  }

  /**
   * True only when the edge's own layout lists candidates for this end. Items registered for the
   * node do not count here.
   */
  final boolean hasPorts(Edge edge, boolean sourceSide) {
    EdgeLayout layout = edgeLists.lookupAttr(edge);
    Collection collection = sourceSide ? layout.getSourcePortCandidates() : layout.getTargetPortCandidates();
    return collection != null && !collection.isEmpty();
  }

  private boolean hasNode(Node2 node) {
    return nodeLookup != null && nodeLookup.read(node) != null;
  }

  /**
   * An end has something to place when either the edge carries candidates or the reader holds
   * items for the end node.
   */
  public boolean hasConnection(Edge edge, boolean sourceSide) {
    return hasPorts(edge, sourceSide) || hasNode(sourceSide ? edge.source() : edge.target());
  }

  /**
   * Handles the source end first, then the target end. An end whose node has the
   * PROXY_FOR_EDGE_AT_GROUP placement is skipped entirely, as is one with neither edge candidates
   * nor node items.
   */
  public void placePorts(Edge edge, Graph graph, GraphEditor editor) {
    if ((byte) edgeLists.stateOf(edge.source()).getPlacement().getValue() != (byte) LayoutFlags.PROXY_FOR_EDGE_AT_GROUP.getValue()
            && this.hasConnection(edge, true)) {
      findPort(edge, graph, editor, true);
    }

    if ((byte) edgeLists.stateOf(edge.target()).getPlacement().getValue() != (byte) LayoutFlags.PROXY_FOR_EDGE_AT_GROUP.getValue()
            && this.hasConnection(edge, false)) {
      findPort(edge, graph, editor, false);
    }
  }

  /**
   * Each call returns a new selector, so capacity consumed in one findPort call is not seen by the
   * next.
   */
  private PortSelector createSelector(Node2 node) {
    NodeInfo2 info = edgeLists.stateOf(node);
    // For a proxy node the items are looked up on the node returned by getSourceEdge, not on the
    // proxy itself.
    Node2 target = (byte) info.getPlacement().getValue() == (byte) LayoutFlags.PROXY_FOR_EDGE_AT_GROUP.getValue()
            ? info.getSourceEdge()
            : node;

    if (nodeLookup != null) {
      EdgeLabel2 labels = (EdgeLabel2) nodeLookup.read(target);
      if (labels != null) {
        return new PortSelector(this, labels.items());
      }
    }

    return new PortSelector(this);
  }

  /**
   * Maps the attribute's side and the reference side to ranks 0..3 and returns
   * the number of steps from the reference rank to the attribute's rank.
   */
  final int rankDifference(
          int defaultSide,
          int for16,
          int for32,
          int for128,
          int for64,
          int for255,
          Attribute attr
  ) {
    boolean isWide = LayoutFlags.isPrimaryMode();
    // The attribute's side code for this context's direction. Codes 255, 32, 16, 128 and 64 are
    // replaced by the matching argument; any other code is kept as it is.
    int start = attr.getSideFor(Direction.fromValue(this.edgeKind)).getValue();
    boolean rectCompat = isWide;
    int startSideIndex = start;
    switch (start) {
      case 255:
        startSideIndex = for255;
        if (!rectCompat) {
          break;
        }
      case 32:
        startSideIndex = for32;
        if (!rectCompat) {
          break;
        }
      case 16:
        startSideIndex = for16;
        if (!rectCompat) {
          break;
        }
      case 128:
        startSideIndex = for128;
        if (!rectCompat) {
          break;
        }
      case 64:
        startSideIndex = for64;
    }

    // Side codes 1, 4, 2 and 8 become ranks 0 to 3. Any other code leaves rank 0.
    int startRank = 0;
    switch (startSideIndex) {
      case 1:
        startRank = 0;
        if (!rectCompat) {
          break;
        }
      case 4:
        startRank = 1;
        if (!rectCompat) {
          break;
        }
      case 2:
        startRank = 2;
        if (!rectCompat) {
          break;
        }
      case 8:
        startRank = 3;
    }

    // The reference side goes through the same substitution and ranking as the attribute's side.
    int minorIndex = 0;
    int endSide = defaultSide;
    switch (defaultSide) {
      case 255:
        endSide = for255;
        if (!rectCompat) {
          break;
        }
      case 32:
        endSide = for32;
        if (!rectCompat) {
          break;
        }
      case 16:
        endSide = for16;
        if (!rectCompat) {
          break;
        }
      case 128:
        endSide = for128;
        if (!rectCompat) {
          break;
        }
      case 64:
        endSide = for64;
    }

    switch (endSide) {
      case 1:
        minorIndex = 0;
        if (!rectCompat) {
          break;
        }
      case 4:
        minorIndex = 1;
        if (!rectCompat) {
          break;
        }
      case 2:
        minorIndex = 2;
        if (!rectCompat) {
          break;
        }
      case 8:
        minorIndex = 3;
    }

    // Wrapping by 4 keeps the result in 0..3. Example: attribute rank 1 against reference rank 3
    // gives 1 + 4 - 3 = 2.
    if (startRank < minorIndex) {
      startRank += 4;
    }

    return startRank - minorIndex;
  }

  private EdgeLabel selectPort(Edge edge, Graph graph, PortSelector selector, boolean sourceSide) {
    return selector.assignForNode(edge, sourceSide, graph);
  }

  /**
   * The two calls differ only in how codes 16, 32 and 255 are substituted: the source end maps 16
   * and 255 to SOUTH and 32 to NORTH, while the target end swaps these. Both ends map 128 to WEST
   * and 64 to EAST, and both measure against NORTH.
   */
  final EdgeLabel createPort(Graph graph, Edge edge, Attribute attr, boolean sourceSide) {
    boolean isWide = LayoutFlags.isSecondaryMode();
    int diff = sourceSide
            ? this.rankDifference(
            Compass.NORTH.getValue(),
            Compass.SOUTH.getValue(),
            Compass.NORTH.getValue(),
            Compass.WEST.getValue(),
            Compass.EAST.getValue(),
            Compass.SOUTH.getValue(),
            attr
    )
            : this.rankDifference(
            Compass.NORTH.getValue(),
            Compass.NORTH.getValue(),
            Compass.SOUTH.getValue(),
            Compass.WEST.getValue(),
            Compass.EAST.getValue(),
            Compass.NORTH.getValue(),
            attr
    );

    // Only fixed attributes write an offset, taken from the attribute for this direction and
    // group. A non-fixed result leaves the graph's end offset unchanged.
    if (attr.isFixed()) {
      Point offset = new Point(
              attr.getOffsetX(
                      Direction.fromValue(this.edgeKind),
                      PortSide.fromValue(this.groupIndex)
              ),
              attr.getOffsetY(
                      Direction.fromValue(this.edgeKind),
                      PortSide.fromValue(this.groupIndex)
              )
      );

      if (sourceSide) {
        graph.setSourceOffset(edge, offset);
        if (!isWide) {
          graph.setSourceOffset(edge, offset);
        }
      } else {
        graph.setTargetOffset(edge, offset);
      }
    }

    // The step count from NORTH picks the compass side. For example, a difference of 2 yields
    // SOUTH; anything outside 1..3 yields NORTH.
    switch (diff) {
      case 1:
        return EdgeLabel.create(Compass.EAST, attr.isFixed());
      case 2:
        return EdgeLabel.create(Compass.SOUTH, attr.isFixed());
      case 3:
        return EdgeLabel.create(Compass.WEST, attr.isFixed());
      default:
        return EdgeLabel.create(Compass.NORTH, attr.isFixed());
    }
  }

  /**
   * Mutable wrapper around a registered item. index keeps the item's original value, while
   * remaining starts equal to it and is used as a capacity counter.
   */
  private static final class PortEntry implements EdgeLabel2.Item {
    final Attribute edge;
    private final int index;
    /**
     * Decremented by selectBestEdge each time this entry's attribute is chosen.
     */
    int remaining;

    PortEntry(EdgeLabel2.Item item) {
      this.edge = item.getPoint();
      this.remaining = item.getIndex();
      this.index = item.getIndex();
    }

    @Override
    public final int getIndex() {
      return this.index;
    }

    @Override
    public final Attribute getPoint() {
      return this.edge;
    }
  }

  /**
   * Orders entries by cost ascending, then by direction code. Within one side, NORTH sorts by x
   * ascending, SOUTH by x descending, EAST by y ascending, and any other side by y descending.
   */
  private static class PortComparator implements Comparator<Object> {
    @Override
    public int compare(Object o, Object o1) {
      PortEntry entry = (PortEntry) o;
      PortEntry entry1 = (PortEntry) o1;
      Attribute attr = entry.getPoint();
      Attribute attr1 = entry1.getPoint();
      int cmp = Sorting.compareDoubles(attr.getCost(), attr1.getCost());
      if (cmp != 0) {
        return cmp;
      }

      int side = attr.getDirection().getValue();
      int cmp2 = Sorting.compareInts(side, attr1.getDirection().getValue());
      if (cmp2 != 0) {
        return cmp2;
      }

      if (side == Compass.NORTH.getValue()) {
        return Sorting.compareDoubles(attr.getX(), attr1.getX());
      } else if (side == Compass.SOUTH.getValue()) {
        return Sorting.compareDoubles(attr1.getX(), attr.getX());
      } else {
        return side == Compass.EAST.getValue()
                ? Sorting.compareDoubles(attr.getY(), attr1.getY())
                : Sorting.compareDoubles(attr1.getY(), attr.getY());
      }
    }
  }

  /**
   * Holds the entries for one node end. The same entry objects sit in ports (sorted) and in
   * entriesByEdge (keyed by attribute), so removing an exhausted entry from ports also hides it
   * from filterPorts.
   */
  private static class PortSelector {
    private final Guard ports;
    private final HashMap entriesByEdge;
    private final SpreadContext owner;

    public PortSelector(SpreadContext spread) {
      this(spread, null);
    }

    /**
     * A null iterator gives a selector with no entries, in which filterPorts passes candidates
     * through unchanged.
     */
    PortSelector(SpreadContext spread, Iterator iterator) {
      boolean isWide = LayoutFlags.isSecondaryMode();
      this.owner = spread;
      this.ports = new Guard();
      this.entriesByEdge = new HashMap();
      boolean rectCompat = isWide;
      if (iterator != null) {
        while (iterator.hasNext()) {
          EdgeLabel2.Item item = (EdgeLabel2.Item) iterator.next();
          PortEntry entry = new PortEntry(item);
          this.ports.add(entry);
          this.entriesByEdge.put(item.getPoint(), entry);
          if (!rectCompat) {
            return;
          }

          if (!rectCompat) {
            break;
          }
        }
        this.ports.sort(new PortComparator());
      }
    }

    /**
     * With no candidates, the preferred label from the edge layout is returned as is, possibly
     * null.
     */
    final EdgeLabel assignForNode(Edge edge, boolean sourceSide, Graph graph) {
      EdgeLabel label = this.getPreferredSide(edge, sourceSide);
      Point point = sourceSide ? graph.getSourcePoint(edge) : graph.getTargetPoint(edge);
      Collection collection = this.collectEdges(edge, sourceSide);
      // Candidates are first narrowed to those matching the preferred label and the current end
      // point.
      if (collection != null && !collection.isEmpty()) {
        Collection collection1 = this.filterByPosition(collection, label, point);
        // If nothing matches, an existing preferred label is kept. Only without one does the
        // selector fall back to the edge's own candidates.
        if (collection1.isEmpty()) {
          if (label != null) {
            return label;
          }

          EdgeLabel label1 = this.pickPortFor(collection, graph, edge, sourceSide);
          if (label1 != null) {
            return label1;
          }

          Attribute attr = this.selectBestEdge(collection1);
          return this.owner.createPort(graph, edge, attr, sourceSide);
        } else {
          // When some candidates match, edge candidates are tried only if no preferred label
          // exists; otherwise the cheapest matching candidate becomes a new port.
          EdgeLabel label1 = null;
          if (label == null) {
            label1 = this.pickPortFor(collection, graph, edge, sourceSide);
          }

          if (label1 != null) {
            return label1;
          }

          Attribute attr = this.selectBestEdge(collection1);
          return this.owner.createPort(graph, edge, attr, sourceSide);
        }
      } else {
        return label;
      }
    }

    /**
     * Applies only when the edge itself carries candidates. Returns null when none of them
     * survives filterPorts or has capacity left, so the caller can fall back.
     */
    private EdgeLabel pickPortFor(Collection<Object> collection, Graph graph, Edge edge, boolean sourceSide) {
      if (this.owner.hasPorts(edge, sourceSide)) {
        Collection<Object> collection1 = this.filterPorts(collection);
        Attribute attr = this.selectBestEdge(collection1);
        if (attr != null) {
          return this.owner.createPort(graph, edge, attr, sourceSide);
        }
      }
      return null;
    }

    private EdgeLabel getPreferredSide(Edge edge, boolean sourceSide) {
      return sourceSide
              ? this.owner.edgeLists.lookupAttr(edge).getSourcePort()
              : this.owner.edgeLists.lookupAttr(edge).getTargetPort();
    }

    /**
     * A null label accepts every candidate; otherwise matchesPosition decides.
     */
    private Collection<Object> filterByPosition(Collection<Object> collection, EdgeLabel label, Point point) {
      Collection collection1 = new ArrayList();
      boolean isWide = LayoutFlags.isPrimaryMode();
      Iterator iterator = collection.iterator();
      boolean rectCompat = isWide;

      while (iterator.hasNext()) {
        Attribute attr = (Attribute) iterator.next();
        if (label == null || this.matchesPosition(attr, label, point)) {
          collection1.add(attr);
        }

        if (rectCompat) {
          break;
        }
      }

      return collection1;
    }

    /**
     * Keeps the candidates that still have an entry in ports, in the sorted order of ports. An
     * empty ports list returns the input collection itself.
     */
    private Collection<Object> filterPorts(Collection<Object> collection) {
      boolean isWide = LayoutFlags.isPrimaryMode();
      ArrayList list = new ArrayList();
      if (this.ports.isEmpty()) {
        return collection;
      } else {
        HashSet set = new HashSet(collection);
        Iterator iterator = this.ports.iterator();
        boolean rectCompat = isWide;

        while (iterator.hasNext()) {
          PortEntry entry = (PortEntry) iterator.next();
          Attribute attr = entry.edge;
          if (set.contains(attr)) {
            list.add(attr);
          }

          if (rectCompat) {
            break;
          }
        }

        return list;
      }
    }

    /**
     * A fixed label requires a fixed attribute whose offset equals the end point exactly. A label
     * that is not any-side requires the attribute's side to equal the label's side.
     */
    private boolean matchesPosition(Attribute attr, EdgeLabel label, Point point) {
      int side = attr.getSideFor(Direction.fromValue(this.owner.edgeKind)).getValue();
      double x = attr.isFixed()
              ? attr.getOffsetX(Direction.fromValue(this.owner.edgeKind), PortSide.fromValue(this.owner.groupIndex))
              : 0.0;
      double y = attr.isFixed()
              ? attr.getOffsetY(Direction.fromValue(this.owner.edgeKind), PortSide.fromValue(this.owner.groupIndex))
              : 0.0;
      return (!label.isFixed() || attr.isFixed() && x == point.x && y == point.y)
              && (label.isAnySide() || side == (byte) label.getSide().getValue());
    }

    // Picks the attribute with the lowest weight among those with remaining capacity
    // and consumes one unit of its entry.
    private Attribute selectBestEdge(Collection<Object> collection) {
      Attribute attr = null;
      boolean isWide = LayoutFlags.isSecondaryMode();
      // Scores are negated costs, so the highest score is the lowest cost. The strict comparison
      // keeps the first candidate on a tie. For example, costs 3, 1, 1 pick the second candidate.
      double best = -Double.MAX_VALUE;
      boolean rectCompat = isWide;
      Iterator iterator = collection.iterator();

      PortEntry entry;
      while (true) {
        if (iterator.hasNext()) {
          Attribute attr2 = (Attribute) iterator.next();
          PortEntry entry2 = (PortEntry) this.entriesByEdge.get(attr2);
          entry = entry2;
          if (!rectCompat) {
            break;
          }

          // A candidate without an entry has unlimited capacity. One with an entry needs remaining
          // above zero.
          if (entry2 == null || entry2.remaining > 0) {
            double score = -attr2.getCost();
            if (score > best) {
              best = score;
              attr = attr2;
            }
          }

          if (rectCompat) {
            continue;
          }
        }
        entry = (PortEntry) this.entriesByEdge.get(attr);
        break;
      }

      // An entry reaching zero is removed from ports. Example: remaining 1 becomes 0, so later
      // filterPorts calls on this selector drop that attribute.
      PortEntry chosen = entry;
      if (chosen != null) {
        --chosen.remaining;
        if (chosen.remaining <= 0) {
          this.ports.remove(chosen);
        }
      }

      return attr;
    }

    /**
     * Falls back to the node's registered item points only when the edge has no candidates for
     * this end. The node here is the edge's own endpoint, without the proxy redirection used in
     * createSelector.
     */
    private Collection<Object> collectEdges(Edge edge, boolean sourceSide) {
      boolean isWide = LayoutFlags.isSecondaryMode();
      EdgeLayout layout = this.owner.edgeLists.lookupAttr(edge);
      Collection collection = sourceSide ? layout.getSourcePortCandidates() : layout.getTargetPortCandidates();
      if (collection == null || collection.isEmpty()) {
        EdgeLabel2 labels =
                this.lookupNode(sourceSide ? edge.source() : edge.target(), this.owner.nodeLookup);
        if (labels != null) {
          collection = new ArrayList();

          Iterator iterator;
          EdgeLabel2.Item item;
          for (iterator = labels.items(); iterator.hasNext(); collection.add(item.getPoint())) {
            item = (EdgeLabel2.Item) iterator.next();
            if (!isWide) {
              break;
            }
          }
        }
      }

      return collection;
    }

    /**
     * Casts whatever the reader returns to EdgeLabel2; a null reader gives null.
     */
    private EdgeLabel2 lookupNode(Node2 node, Reader reader) {
      return reader != null ? (EdgeLabel2) reader.read(node) : null;
    }
  }
}
