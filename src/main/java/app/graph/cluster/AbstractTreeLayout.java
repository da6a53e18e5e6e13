/*
 * Holds the settings of a tree layout stage and declares the per-graph hooks that subclasses
 * implement; the static helpers do the shared graph work. computeBestChild picks an edge at a node
 * from the edge angles and orientations a LayoutContext reports. It returns that edge and writes
 * the chosen orientation and an append flag into one-element arrays. When no edge qualifies,
 * findBestChildEdge falls back to collectCandidates or findFarthestNode, which follow the cyclic
 * edge order of a Diagram. checkPlacement tests whether a node group forms a simple chain,
 * buildNodeGroups gathers each component's inner edges, walkFrom collects depth-first tree edges,
 * and assignOffset moves one edge next to another in a node's edge order.
 */
package app.graph.cluster;

import app.graph.cluster.Direction;
import app.layout.Graph;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.NodeGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

abstract class AbstractTreeLayout {
  static final Object TEST_KEY = "AbstractTreeTool_YTF_TEST_DPKEY";

  /**
   * Replaces a missing key in getEdgeKey so that allEdgesMatch can compare keys with equals; two
   * nodes without a key compare equal, and a node without a key never equals a node that has one.
   */
  private static final Object NULL_MARKER = new Object();

  private boolean visible = true;
  private boolean rooted;
  private List<Object> children;
  private NodeGroup root;
  /**
   * Stored as the narrowed getCode() value and turned back into an Alignment by Alignment.fromCode
   * on every read; edgeStyleCode works the same way with EdgeStyle.
   */
  private byte alignmentCode;
  /**
   * selectChild hands this byte to computeBestChild as a direction code, where it is compared with
   * the Direction codes; the AUTO_DETECT code means no fixed direction.
   */
  private byte spacing;
  private int levelGap;
  private byte edgeStyleCode;
  private int nodeGap;
  private boolean collapsed;
  private EdgeMap weights;
  private LabelStyle labelStyle;
  private boolean centered;

  List<Object> getChildren() {
    return children;
  }

  void setChildren(List<Object> children) {
    this.children = children;
  }

  app.graph2.NodeGroup getRoot() {
    return root;
  }

  void setRoot(app.graph2.NodeGroup root) {
    this.root = root;
  }

  public app.graph2.EdgeMap getWeights() {
    return weights;
  }

  public void setWeights(app.graph2.EdgeMap weights) {
    this.weights = weights;
  }

  public LabelStyle getLabelStyle() {
    return labelStyle;
  }

  public void setLabelStyle(LabelStyle labelStyle) {
    this.labelStyle = labelStyle;
  }

  @Nonnull
  public Alignment getAlignment() {
    return Alignment.fromCode(alignmentCode);
  }

  public void setAlignment(@Nonnull Alignment alignment) {
    this.alignmentCode = (byte) alignment.getCode();
  }

  public byte getSpacing() {
    return spacing;
  }

  public void setSpacing(byte spacing) {
    this.spacing = spacing;
  }

  public int getLevelGap() {
    return levelGap;
  }

  public void setLevelGap(int levelGap) {
    this.levelGap = levelGap;
  }

  @Nonnull
  public EdgeStyle getEdgeStyle() {
    return EdgeStyle.fromCode(edgeStyleCode);
  }

  public void setEdgeStyle(@Nonnull EdgeStyle edgeStyle) {
    this.edgeStyleCode = (byte) edgeStyle.getCode();
  }

  public int getNodeGap() {
    return nodeGap;
  }

  public void setNodeGap(int nodeGap) {
    this.nodeGap = nodeGap;
  }

  public boolean isRooted() {
    return rooted;
  }

  public void setRooted(boolean rooted) {
    this.rooted = rooted;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isCollapsed() {
    return collapsed;
  }

  public void setCollapsed(boolean collapsed) {
    this.collapsed = collapsed;
  }

  public boolean isCentered() {
    return centered;
  }

  public void setCentered(boolean centered) {
    this.centered = centered;
  }

  /**
   * Defaults to 3 until setMinSubtreeSize is called.
   */
  private int minSubtreeSize = 3;
  private boolean snapLabels;
  private EdgeMap descriptorMap;

  /** The least number of nodes of a tree the stage lays out. */
  public int getMinSubtreeSize() {
    return minSubtreeSize;
  }

  public void setMinSubtreeSize(int minSubtreeSize) {
    this.minSubtreeSize = minSubtreeSize;
  }

  public boolean isSnapLabels() {
    return snapLabels;
  }

  public void setSnapLabels(boolean snapLabels) {
    this.snapLabels = snapLabels;
  }

  /** The edge layout descriptors of the run, may be null. */
  public EdgeMap getDescriptorMap() {
    return descriptorMap;
  }

  public void setDescriptorMap(EdgeMap descriptorMap) {
    this.descriptorMap = descriptorMap;
  }

  public abstract boolean acceptsNode(Graph graph);

  public abstract void updateNode(Graph graph);

  public void validate() {
    // With no children the method returns without touching the root; otherwise getRoot() must be
    // non-null.
    if (children == null || children.isEmpty()) {
      return;
    }
    getRoot().check();
  }

  public abstract boolean isNodeVisible(Graph graph);

  public abstract void layoutNode(Graph graph, LayoutContext context, Diagram hint);

  public abstract void placeNode(Graph graph, LayoutContext context);

  public abstract Collection<Object> getNodes();

  public abstract void removeNode(Graph graph);

  /**
   * A style read from the reader for this edge wins; a null reader or a null read falls back to
   * the labelStyle field. A reader value that is not a LabelStyle makes the cast throw
   * ClassCastException.
   */
  LabelStyle resolveLabelStyle(app.graph2.Reader styleProvider, app.graph2.Edge child) {
    if (styleProvider != null) {
      LabelStyle child2 = (LabelStyle) styleProvider.read(child);
      if (child2 != null) {
        return child2;
      }
    }
    return labelStyle;
  }

  /**
   * Uses this instance's spacing byte as the direction code; the visible flag decides which
   * fallback findBestChildEdge uses.
   */
  app.graph2.Edge selectChild(app.graph2.Node2 from, LayoutContext labeler, Diagram alignment,
      NodeOrientation[] direction, boolean[] append) {
    return computeBestChild(from, labeler, alignment, direction, append, getSpacing(), isVisible());
  }

  /**
   * True only for a graph that is a tree and has a single child whose path covers every node; for
   * example, 5 graph nodes with a 5-node PathSet gives true, and a 4-node PathSet gives false.
   */
  protected boolean hasSingleMatchingChild(app.graph2.Graph graph, List<Object> children) {
    if (children.size() == 1 && app.graph2.Graphs.isTree(graph)) {
      app.graph2.PathSet childPath = (app.graph2.PathSet) children.get(0);
      return childPath.getNodes().size() == graph.getNodeCount();
    }
    return false;
  }

  /**
   * The results go out through direction[0] and append[0], and the returned edge may be null. In
   * auto mode the first edge with an angle above 1 wins, and the reported orientation is the
   * opposite of that edge's orientation.
   */
  static final app.graph2.Edge computeBestChild(app.graph2.Node2 from, LayoutContext labeler,
      Diagram alignment, NodeOrientation[] direction, boolean[] append, byte spacing,
      boolean visible) {
    app.graph2.Edge candidate = null;
    boolean useDirection = spacing != (byte) Direction.AUTO_DETECT.getCode();
    // Resolved before the early return, so outside auto mode a spacing code outside the four
    // directions throws IllegalArgumentException even when the node has no edges.
    final NodeOrientation template = useDirection ? orientationFromCode(spacing) : null;
    // With no outer face or no edges there is nothing to pick: append is set and the direction is
    // the template, which is null in auto mode.
    if (alignment.getOuterFace() == null || from.degree() == 0) {
      append[0] = true;
      direction[0] = template;
      return null;
    } else {
      // The counts are indexed by NodeOrientation.index(), which must lie in 0..3. The loop can
      // stop early, but the counts are only used when no candidate was found, and in that case
      // every edge has been counted.
      int[] histogram = new int[4];
      for (app.graph2.EdgeIterator it = from.edges(null); it.hasNext(); it.advance()) {
        app.graph2.Edge current = it.edge();
        int currentDegree = labeler.getAngle(current);
        NodeOrientation currentOrientation = labeler.orientationOf(current);
        histogram[currentOrientation.index()]++;
        // Edges with an angle of 0 or 1 are counted but never become candidates.
        if (currentDegree <= 1) {
          continue;
        }
        if (!useDirection) {
          candidate = current;
          break;
        }
        if (template.matches(currentOrientation)) {
          continue;
        }
        boolean push = false;
        // An angle of 4 is accepted at once. Otherwise each of the next angle-1 steps from the
        // edge's orientation is compared with the side the direction code points to; for
        // TOP_TO_BOTTOM and an angle of 3, step(1) and step(2) are tested against SOUTH.
        if (currentDegree == 4) {
          push = true;
        } else {
          for (int i = 0; i < currentDegree - 1; i++) {
            NodeOrientation rear = currentOrientation.step(i + 1);
            if (spacing == (byte) Direction.TOP_TO_BOTTOM.getCode() && NodeOrientation.SOUTH.matches(rear)
                || spacing == (byte) Direction.BOTTOM_TO_TOP.getCode() && NodeOrientation.NORTH.matches(
                rear)
                || spacing == (byte) Direction.LEFT_TO_RIGHT.getCode() && NodeOrientation.EAST.matches(rear)
                || spacing == (byte) Direction.RIGHT_TO_LEFT.getCode() && NodeOrientation.WEST.matches(
                rear)) {
              push = true;
              break;
            }
          }
        }
        if (push) {
          candidate = current;
          break;
        }
      }
      // No edge qualified, so the choice falls back to the least used orientation or the fixed
      // template.
      if (candidate == null) {
        return findBestChildEdge(from, labeler, alignment, direction, append, visible,
            template, useDirection, histogram);
      } else {
        append[0] = true;
        if (useDirection) {
          direction[0] = template;
        } else {
          direction[0] = labeler.orientationOf(candidate).opposite();
        }
        return candidate;
      }
    }
  }

  /**
   * Both branches differ only in direction1: it is the fixed template, or the orientation that
   * occurs least in the histogram (for {2,0,1,0}, index 1). When visible, collectCandidates
   * relabels the edges and append is set; otherwise findFarthestNode walks from the node's first
   * edge and append is cleared.
   */
  private static app.graph2.Edge findBestChildEdge(app.graph2.Node2 from, LayoutContext labeler,
      Diagram alignment, NodeOrientation[] direction, boolean[] append, boolean visible,
      NodeOrientation template, boolean useDirection, int[] histogram) {
    NodeOrientation direction1;
    if (useDirection) {
      direction1 = template;
      if (visible) {
        app.graph2.Edge candidate1 = collectCandidates(from, direction1, labeler, alignment);
        append[0] = true;
        direction[0] = direction1;
        return candidate1;
      } else {
        app.graph2.Edge incoming = from.firstEdge();
        app.graph2.Edge candidate2 = findFarthestNode(labeler, direction1, incoming);
        append[0] = false;
        direction[0] = direction1;
        return candidate2;
      }
    } else {
      direction1 = NodeOrientation.fromIndex(indexOfMin(histogram));
      if (visible) {
        app.graph2.Edge candidate1 = collectCandidates(from, direction1, labeler, alignment);
        append[0] = true;
        direction[0] = direction1;
        return candidate1;
      } else {
        app.graph2.Edge incoming = from.firstEdge();
        app.graph2.Edge candidate2 = findFarthestNode(labeler, direction1, incoming);
        append[0] = false;
        direction[0] = direction1;
        return candidate2;
      }
    }
  }

  /**
   * Walks the cyclic order of the diagram from the edge after raw and returns the first edge that
   * does not face the template once a template-facing edge has been passed, with raw itself
   * counting. After a full circle it returns raw if raw does not face the template. Otherwise it
   * returns the first edge with angle 4 among raw and the out-edges after it, or null.
   */
  private static app.graph2.Edge findFarthestNode(LayoutContext labeler,
      NodeOrientation template, app.graph2.Edge raw) {
    app.graph2.Edge incoming;
    app.graph2.Edge candidate;
    EditableDiagram diagram;
    if (raw.source().degree() == 1) {
      // A source with a single edge leaves nothing to search.
      return raw;
    }
    candidate = null;
    diagram = labeler.getDiagram();
    // Records whether a template-facing edge has been passed, starting with raw.
    boolean newEdge = template.matches(labeler.orientationOf(raw));
    incoming = diagram.getNext(raw);
    while (true) {
      if (incoming == raw) {
        final NodeOrientation orientation = labeler.orientationOf(incoming);
        if (orientation != template) {
          return raw;
        }
        for (app.graph2.Edge edge = raw; edge != null; edge = edge.nextOutEdge()) {
          if (labeler.getAngle(edge) == 4) {
            return edge;
          }
        }
        return candidate;
      }
      final NodeOrientation currentOrientation = labeler.orientationOf(incoming);

      if ((newEdge && !template.matches(currentOrientation))) {
        return incoming;
      }
      if (template.matches(currentOrientation)) {
        newEdge = true;
      }
      incoming = diagram.getNext(incoming);
    }
  }

  /**
   * The anchor is the first edge of from that does not face the template. Without an anchor, every
   * edge of from joins the group. With one, the cycle from the edge after the anchor back to the
   * anchor supplies the template-facing edges, and the candidate starts as the edge after the last
   * of them. Each group edge is then relabelled and gets a new angle.
   */
  private static app.graph2.Edge collectCandidates(app.graph2.Node2 from, NodeOrientation template,
      LayoutContext labeler, Diagram alignment) {
    app.graph2.Edge raw = null;
    for (app.graph2.EdgeIterator it0 = from.edges(null); it0.hasNext(); it0.advance()) {
      app.graph2.Edge current = it0.edge();
      if (!labeler.orientationOf(current).matches(template)) {
        raw = current;
        break;
      }
    }
    app.graph2.Edge candidate = null;
    ElementSet groupEdges = new ElementSet();
    if (raw == null) {
      for (app.graph2.EdgeIterator it2 = from.edges(null); it2.hasNext(); it2.advance()) {
        groupEdges.add(it2.current());
      }
    } else {
      for (app.graph2.Edge edge3 = alignment.getNext(raw); edge3 != raw;
          edge3 = alignment.getNext(edge3)) {
        final NodeOrientation currentOrientation = labeler.orientationOf(edge3);
        if (currentOrientation.matches(template)) {
          groupEdges.add(edge3);
        }
      }
      candidate = alignment.getNext(groupEdges.last());
    }
    boolean tag = false;
    for (app.graph2.EdgeIterator it0 = groupEdges.newIterator(); it0.hasNext(); it0.advance()) {
      app.graph2.Edge current = it0.edge();
      String label = labeler.getLabel(current);
      // A one-character label is replaced by a fixed two-character label chosen by the template.
      // The edge gets angle 1 and becomes the candidate, and the previous candidate gives up one
      // unit of angle.
      if (label.length() == 1) {
        if (NodeOrientation.NORTH.matches(template)) {
          labeler.setLabel(current, ">^");
        } else if (NodeOrientation.EAST.matches(template)) {
          labeler.setLabel(current, "_>");
        } else if (NodeOrientation.SOUTH.matches(template)) {
          labeler.setLabel(current, "<_");
        } else if (NodeOrientation.WEST.matches(template)) {
          labeler.setLabel(current, "^<");
        }
        labeler.setAngle(current, 1);
        if (candidate != null) {
          labeler.setAngle(candidate, labeler.getAngle(candidate) - 1);
        }
        candidate = current;
        tag = true;
      } else {
        // The first longer label whose second character names the side opposite the template
        // becomes the candidate. After that, every other edge is set to angle 0.
        if (!tag) {
          tag = NodeOrientation.fromChar(label.charAt(1))
              .matches(template.opposite());
          if (tag) {
            if (candidate != null) {
              labeler.setAngle(candidate, labeler.getAngle(candidate) - 1);
            }
            candidate = current;
          }
        }
        if (tag) {
          labeler.setLabel(current, template.opposite().toString() + label);
          if (current != candidate) {
            labeler.setAngle(current, 0);
          }
        } else {
          labeler.setLabel(current, template.opposite().toString() + label);
          labeler.setAngle(current, 0);
          if (candidate == null) {
            candidate = current;
          }
        }
      }
      labeler.clearLabel(current);
    }
    return candidate;
  }

  // Returns the index of the first smallest entry.
  private static int indexOfMin(int[] histogram) {
    int min = histogram[0];
    int index = 0;
    for (int i = 1; i < histogram.length; i++) {
      int hist = histogram[i];
      // The strict comparison keeps the earlier index on ties, so {1,0,0,3} gives 1.
      if (hist < min) {
        min = hist;
        index = i;
      }
    }
    return index;
  }

  /**
   * Maps TOP_TO_BOTTOM to SOUTH, BOTTOM_TO_TOP to NORTH, LEFT_TO_RIGHT to EAST and RIGHT_TO_LEFT
   * to WEST. Any other code, AUTO_DETECT included, throws; codeFromOrientation is the inverse
   * mapping.
   */
  static final NodeOrientation orientationFromCode(byte spacing) {
    if (spacing == (byte) Direction.TOP_TO_BOTTOM.getCode()) {
      return NodeOrientation.SOUTH;
    }
    if (spacing == (byte) Direction.BOTTOM_TO_TOP.getCode()) {
      return NodeOrientation.NORTH;
    }
    if (spacing == (byte) Direction.LEFT_TO_RIGHT.getCode()) {
      return NodeOrientation.EAST;
    }
    if (spacing == (byte) Direction.RIGHT_TO_LEFT.getCode()) {
      return NodeOrientation.WEST;
    }
    throw new IllegalArgumentException("Illegal tree orientation");
  }

  static final byte codeFromOrientation(final NodeOrientation orientation) {
    if (NodeOrientation.NORTH.matches(orientation)) {
      return (byte) Direction.BOTTOM_TO_TOP.getCode();
    }
    if (NodeOrientation.SOUTH.matches(orientation)) {
      return (byte) Direction.TOP_TO_BOTTOM.getCode();
    }
    if (NodeOrientation.EAST.matches(orientation)) {
      return (byte) Direction.LEFT_TO_RIGHT.getCode();
    }
    if (NodeOrientation.WEST.matches(orientation)) {
      return (byte) Direction.RIGHT_TO_LEFT.getCode();
    }
    throw new IllegalArgumentException("Illegal direction.");
  }

  /**
   * Numbers the node's edges 0, 1, 2, … in iteration order, gives from the weight of floor plus or
   * minus 0.5, then sorts. With edges a, b, c, d, floor b, from d and shift true, d gets 1.5 and
   * the order becomes a, b, d, c.
   */
  static final void assignOffset(app.graph2.Node2 node, app.graph2.Edge from, app.graph2.Edge floor,
      boolean shift) {
    double curr = 0;
    final EdgeMap nodeWeights = app.graph2.Factory.createSourceProperty();
    for (app.graph2.EdgeIterator it1 = node.edges(null); it1.hasNext(); it1.advance()) {
      nodeWeights.setDouble(it1.current(), curr++);
    }
    curr = nodeWeights.readDouble(floor);
    nodeWeights.setDouble(from, shift ? curr + 0.5 : curr - 0.5);
    node.sortPrimary(new WeightComparator(nodeWeights));
  }

  /**
   * Passes checkPlacement a cursor that has already moved one step, the same position
   * checkPlacement goes back to after its key check.
   */
  boolean isValidPlacement(app.graph2.NodeList2 group, app.graph2.Reader eMap,
      app.graph2.Reader ckMap) {
    app.graph2.NodeIterator nodes = group.nodes();
    nodes.advance();
    return checkPlacement(nodes, eMap, ckMap);
  }

  /**
   * Rejects a group when the edge style is NONE, when it has fewer nodes than getNodeGap(), or
   * when ckMap keys differ between nodes. Without eMap, a degree of at most 2 at every node
   * checked is enough. With eMap, a degree-1 node must also exist (the last one found is used),
   * and the chain from it is judged by its edge values.
   */
  boolean checkPlacement(app.graph2.NodeIterator group, app.graph2.Reader eMap,
      app.graph2.Reader ckMap) {
    if ((byte) getEdgeStyle().getCode() == (byte) EdgeStyle.NONE.getCode()) {
      return false;
    }
    if (group.size() < getNodeGap()) {
      return false;
    }
    if (!allEdgesMatch(group, ckMap)) {
      return false;
    }
    // The key check runs the cursor to its end; the later checks start again after the first
    // node, where isValidPlacement hands the cursor over.
    group.toFirst();
    group.advance();
    if (eMap == null) {
      return allEdgesShort(group);
    }
    app.graph2.Node2 bus = null;
    for (; group.hasNext(); group.advance()) {
      app.graph2.Node2 node2 = group.current2();
      int kind = node2.degree();
      if (kind > 2) {
        return false;
      }
      if (node2.degree() == 1) {
        bus = node2;
      }
    }
    if (bus == null) {
      return false;
    }
    app.graph2.EdgeIterator it0 = bus.edges();
    app.graph2.Edge current = it0.currentEdge();
    // A zero value on the first edge means every edge along the chain must be zero; a nonzero
    // value means the chain must keep a consistent sign and direction.
    boolean sense = eMap.readDouble(current) == 0;
    if (sense) {
      for (app.graph2.Node2 newCurr = bus; current != null; ) {
        double value = eMap.readDouble(current);
        if (value != 0) {
          return false;
        }
        // Steps to the next node and, at a degree-2 node, takes the edge other than the one it
        // arrived on. The walk ends at the first node whose degree is not 2.
        app.graph2.Node2 old = current.otherEnd(newCurr);
        if (old.degree() != 2) {
          break;
        }
        newCurr = old;
        it0 = old.edges();
        if (it0.current() == current) {
          it0.advance();
        }
        current = it0.currentEdge();
      }
      return true;
    } else {
      return isEdgeBalanced(bus, current, eMap);
    }
  }

  /**
   * Compares each node's key, from the cursor position onward, with the first node's key using
   * equals. A null reader accepts the group. The loop moves the cursor to its end, which is why
   * checkPlacement rewinds it afterwards.
   */
  private static boolean allEdgesMatch(app.graph2.NodeIterator afterList,
      app.graph2.Reader eMap) {
    if (eMap == null) {
      return true;
    }
    Object firstId = getEdgeKey(afterList.current2(), eMap);
    boolean sameId;
    for (; afterList.hasNext(); afterList.advance()) {
      final Object nodeId = getEdgeKey(afterList.current2(), eMap);
      sameId = firstId.equals(nodeId);
      if (!sameId) {
        return false;
      }
    }
    return true;
  }

  private static Object getEdgeKey(app.graph2.Node2 node, app.graph2.Reader eMap) {
    if (eMap != null) {
      Object key = eMap.read(node);
      if (key != null) {
        return key;
      }
    }
    return NULL_MARKER;
  }

  /**
   * ord1 is true when the first edge's sign matches its direction seen from curr: a positive value
   * with curr as source, or a negative value with curr as target. Each later edge in the chain
   * must be nonzero and give the same answer seen from the node it leaves. For example, +1 on
   * bus→x followed by +2 on y→x fails, because x is the target of a positive edge.
   */
  private static boolean isEdgeBalanced(app.graph2.Node2 curr, app.graph2.Edge from,
      app.graph2.Reader eMap) {
    double value = eMap.readDouble(from);
    boolean ord1 = value > 0 && from.source() == curr || value < 0 && from.target() == curr;
    app.graph2.Edge incoming = from;
    for (app.graph2.Node2 node2 = from.otherEnd(curr); node2 != null; ) {
      boolean sameId;
      if (node2 == curr || node2.degree() == 2) {
        app.graph2.EdgeIterator itl = node2.edges();
        if (itl.current() == incoming) {
          itl.advance();
        }
        final app.graph2.Edge next = itl.currentEdge();
        value = eMap.readDouble(next);
        if (value == 0) {
          return false;
        }
        boolean ord0 = value > 0 && next.source() == node2 || value < 0 && next.target() == node2;
        sameId = ord0 == ord1;
        if (!sameId) {
          return false;
        }
        incoming = next;
        node2 = next.otherEnd(node2);
      } else {
        break;
      }
    }
    return true;
  }

  /**
   * Passes when every remaining node in the cursor has degree at most 2.
   */
  private static boolean allEdgesShort(app.graph2.NodeIterator afterList) {
    for (; afterList.hasNext(); afterList.advance()) {
      final app.graph2.Node2 current = afterList.current2();
      int kind = current.degree();
      if (kind > 2) {
        return false;
      }
    }
    return true;
  }

  /**
   * Runs a depth-first walk from root and returns the edges that CollectingVisitor keeps.
   */
  static final app.graph2.ElementSet walkFrom(app.graph2.Graph g, app.graph2.Node2 root) {
    app.graph2.ElementSet newEdges = new app.graph2.ElementSet();
    app.graph2.DfsVisitor treeWalker = new CollectingVisitor(newEdges);
    treeWalker.setReuse(false);
    treeWalker.walkFrom(g, root);
    return newEdges;
  }

  /**
   * Gives each component's nodes a 1-based mark, so that 0, the value of an unset array slot,
   * never matches a component. Each component then keeps the edges whose two ends carry its mark,
   * self-loops excluded, so the result lines up with components by index. Node indices must be
   * below getNodeCount().
   */
  static final ArrayList buildNodeGroups(app.graph2.Graph load, ArrayList components) {
    final ArrayList<ElementSet> newComp = new ArrayList<ElementSet>(components.size());
    int nodeCount = load.getNodeCount();
    int[] nodeIndex = new int[nodeCount];
    for (int index = 0, count = components.size(), index0 = 1; index < count; index++, index0++) {
      app.graph2.NodeList2 nodes = (app.graph2.NodeList2) components.get(index);

      app.graph2.ElementSet newGroup = new app.graph2.ElementSet();
      for (app.graph2.NodeIterator tagI = nodes.nodes(); tagI.hasNext(); tagI.advance()) {
        app.graph2.Node2 node2 = tagI.current2();
        nodeIndex[node2.getIndex()] = index0;
      }
      for (app.graph2.NodeIterator it3 = nodes.nodes(); it3.hasNext(); it3.advance()) {
        app.graph2.Node2 node2 = it3.current2();
        for (app.graph2.EdgeIterator it4 = node2.edges(null);
            it4.hasNext(); it4.advance()) {
          app.graph2.Edge edge = it4.currentEdge();
          int otherIndex = nodeIndex[edge.otherEnd(node2).getIndex()];
          if (otherIndex == index0) {
            if (!edge.isSelfLoop()) {
              newGroup.add(edge);
            }
          }
        }
      }
      newComp.add(newGroup);
    }
    return newComp;
  }

  /**
   * Keeps an edge only when the walk descends along it from its source node; edges crossed against
   * their direction are left out.
   */
  private static final class CollectingVisitor extends app.graph2.DfsVisitor {
    private final app.graph2.ElementSet collected;

    public CollectingVisitor(app.graph2.ElementSet collected) {
      this.collected = collected;
    }

    @Override
    protected void onEdge(app.graph2.Edge edge, app.graph2.Node2 node, boolean descends) {
      if (descends) {
        app.graph2.Node2 source = edge.source();
        if (source == node) {
          collected.add(edge);
        }
      }
    }
  }

  /**
   * Orders objects by their doubles in the map; assignOffset uses it to apply the half-step
   * weights.
   */
  private static final class WeightComparator implements Comparator<Object> {
    private final EdgeMap weights;

    public WeightComparator(EdgeMap weights) {
      this.weights = weights;
    }

    @Override
    public final int compare(Object obj, Object obj1) {
      double w1 = weights.readDouble(obj);
      double w2 = weights.readDouble(obj1);
      return app.graph2.Sorting.compareDoubles(w1, w2);
    }
  }
}
