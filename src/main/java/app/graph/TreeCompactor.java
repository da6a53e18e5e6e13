/*
 * Compacts a laid-out tree by pulling each subtree toward its parent along the connecting edge,
 * halving the remaining distance on each trial step. compact first directs the tree edges away
 * from the root and fills three node maps that NodeOrderComparator uses to order the nodes. It
 * then wraps every node, label box, edge and edge offset copy in a Candidate and records the
 * overlaps already present in seenPairs. For each non-root node in that order, relaxEdge moves its
 * subtree, and canSnap keeps a step only if edges stay at least spacing long and isBlockedBy finds
 * no new overlap in an OverlapCollector sweep. The graph, the readers, seenPairs and the moved
 * flags on the Candidates are shared across these calls within one run, and the directed edges are
 * reversed again at the end.
 */
package app.graph;

import app.graph2.TypeKey;
import app.graph2.Boundable;
import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graphs;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.LineSegment;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Rect;
import app.graph2.RankBuilder;
import app.graph2.Reader;
import app.graph2.Sorter;
import app.graph2.Sorting;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.LayoutStep;
import app.layout.NodeBounds;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Layout step that compacts a tree. Each subtree is moved toward its parent
 * along the connecting edge by repeatedly halving the remaining distance, as
 * long as the move does not shorten edges below the spacing or create
 * overlaps between nodes, node labels and edges.
 */
class TreeCompactor extends LayoutStep {
  /** Node shape types (non-Boolean). */
  public static final TypeKey<Integer> nodeShapeKey =
    new TypeKey<Integer>(Integer.class,
                              TreeCompactor.class, // provider
                              "TreeCompactor", "NodeShapeDpKey"); //$NON-NLS-1$ //$NON-NLS-2$
  /** Stores a Guard of Rect boxes for each Node, describing box-style
      elements of the label. */
  public static final TypeKey<Guard> nodeToLabelBoxesKey =
    new TypeKey<Guard>(Guard.class,
                            TreeCompactor.class, // provider
                            "TreeCompactor", "NodeToLabelBoxesDpKey"); //$NON-NLS-1$ //$NON-NLS-2$
  /**
   * Stores a Guard of {@link EdgeOffset}s for each edge.
   */
  public static final Key<Guard> edgeToMultiEdgesKey =
    new Key<Guard>(Guard.class,
                   TreeCompactor.class, // provider
                   "TreeCompactor", "EdgeToMultiEdgesDpKey"); //$NON-NLS-1$ //$NON-NLS-2$
  /** Edge kind: both end nodes are marked. */
  public static final byte FIRST_KIND = 0;

  /** Edge kind: no end node is marked. */
  public static final byte SECOND_KIND = 1;

  /**
   * Minimum length that canSnap demands of a relaxed edge and of each of its offset copies; a step
   * that leaves either shorter than this is undone.
   */
  private int spacing = 10;

  /**
   * Clearance grown around each node of the moving subtree and padding around the swept area;
   * compact raises values below 1 to 1 before anything reads it.
   */
  private int margin = 10;

  /**
   * Extra clearance that isClear subtracts when measuring how near an edge segment passes a node;
   * compact also clamps it to at least 1.
   */
  private int minGap = 1;

  /** Graph to manipulate. */
  private Graph graph;

  /** A map for node shape types */
  private Reader nodeShapes;

  /** A map for node labels (stored as Guard of Rects) */
  private Reader nodeLabelBoxes;

  /** A map for multiple edges (stored as Guard of Edge offsets) */
  private Reader edgeMultiEdges;

  private final static byte KIND_FIXED = 0;

  private final static byte KIND_FREE = 1;

  private final static byte KIND_BOTH = 2;

  /**
   * relaxEdge keeps halving while the remaining segment is longer than this, so a segment of 80 is
   * tried at 40, 20 and 10 and then left alone.
   */
  private final static double NEAR_DISTANCE = 10;

  /** Minimum difference of two level values to order them apart. */
  private final static double MIN_SEPARATION = 100;

  public int getSpacing() {
    return spacing;
  }

  public void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  public int getMargin() {
    return margin;
  }

  /**
   * Values below 1 are accepted here, but compact replaces them with 1 at the start of each run,
   * so the stored value can change as a side effect.
   */
  public void setMargin(int margin) {
    this.margin = margin;
  }

  /**
   * Returns null when the graph has no label-box provider; callers treat null and an empty Guard
   * alike, as a node without labels.
   */
  private Guard labelBoxesOf(Node2 stem) {
    if(nodeLabelBoxes == null) {
      return null;
    }
    return (Guard) nodeLabelBoxes.read(stem);
  }

  /**
   * Same null convention as labelBoxesOf: without a provider no edge has offset copies.
   */
  private Guard multiEdgesOf(Edge stem) {
    if(edgeMultiEdges == null) {
      return null;
    }
    return (Guard) edgeMultiEdges.read(stem);
  }

  /**
   * A shape value of 0, or no shape provider at all, makes the node count as a plain rectangle in
   * every distance test.
   */
  private boolean hasNoShape(Node2 node) {
    return nodeShapes == null || (nodeShapes.readInt(node) == 0);
  }

  /**
   * Only the value 1 selects round handling, where the node counts as a circle of radius
   * halfExtent; a value other than 0 or 1 makes both this test and hasNoShape false.
   */
  private boolean hasShape(Node2 node) {
    return nodeShapes != null && (nodeShapes.readInt(node) == 1);
  }

  // For each pair of overlapping elements, check if these overlaps were
  // enumerated before. In this case, ignore this pair
  private HashMap seenPairs;

  /**
   * seenPairs must exist before buildCandidates, because the collecting OverlapCollector clears it
   * in its constructor. Edges are directed away from the root first so out-edges lead to children
   * and each non-root node's first in-edge leads from its parent; the returned edges are reversed
   * again at the end, so the caller gets the starting directions back with fresh paths.
   */
  @Override
  public void compact(Graph graph) {
    seenPairs = new HashMap();
    this.graph = graph;
    nodeShapes = graph.getReader(nodeShapeKey);
    nodeLabelBoxes = graph.getReader(nodeToLabelBoxesKey);
    edgeMultiEdges = graph.getReader(edgeToMultiEdgesKey);
    // Clamping happens before buildCandidates and relaxEdge read these fields, so every expansion
    // and clearance in this run uses at least 1.
    if(margin < 1) {
      margin = 1;
    }
    if(minGap < 1) {
      minGap = 1;
    }
    final Node2 root = findRootNode();
    ElementSet subtreeEdges = Graphs.directTree(graph, root);
    EdgeIterator it = subtreeEdges.newIterator();
    while(it.ok()) {
      // Each directed edge gets its path rebuilt before any segment is read, since edgeSegment and
      // the halving in relaxEdge use the current end points.
      GraphUtils.resetPath(graph, it.edge(), true);
      it.next();
    }
    // relaxOrder holds every node, the root included; the relaxation loop below skips the root.
    NodeList2 relaxOrder = new NodeList2(graph.nodes());
    NodeMap subtreeSizes = graph.createNodeMap();
    // The adjustSubtree map becomes the first sort key, compared so that larger values come first.
    adjustSubtree(root, subtreeSizes);
    NodeMap emptySlots = graph.createNodeMap();
    // computeWeights recurses only along out-edges, so it needs the directions set by
    // Graphs.directTree above.
    computeWeights(root, emptySlots);
    NodeMap levelMap = graph.createNodeMap();
    // Nodes of degree four or less get no value written here.
    spreadEdgeOffsets(levelMap);
    // The comparator stores its arguments under other field names: subtreeSizes is the first key,
    // emptySlots the second (tested through isSeparated) and levelMap the third, ascending.
    relaxOrder.sort(new NodeOrderComparator(subtreeSizes, emptySlots,
                                            levelMap));
    // Built once for the whole run; the collecting sweep inside records every overlap present now,
    // so later checks reject only overlaps that a move creates.
    final Guard conflictCandidates = buildCandidates();
    // Scratch map shared by all relaxEdge calls: it stores the subtree centers before each trial
    // step and supplies them when a step is rejected.
    NodeMap savedCenters = graph.createNodeMap();
    NodeIterator nodeIter = relaxOrder.nodes();
    while(nodeIter.ok()) {
      Node2 node = nodeIter.node();
      if(node != root) {
        // The child end of this edge is the one relaxEdge moves; the parent end stays put.
        Edge representative = firstEdgeOf(node);
        relaxEdge(representative, savedCenters, conflictCandidates);
      }
      nodeIter.next();
    }
    // Reverses every edge that Graphs.directTree returned and rebuilds its path again, so paths
    // match the restored direction.
    it = subtreeEdges.newIterator();
    while(it.ok()) {
      Edge e = it.edge();
      graph.reverseEdge(e);
      GraphUtils.resetPath(graph, e, true);
      it.next();
    }
    // All four maps were created on this graph for this run and are released here; nothing reads
    // them after compact returns.
    graph.disposeNodeMap(savedCenters);
    graph.disposeNodeMap(levelMap);
    graph.disposeNodeMap(subtreeSizes);
    graph.disposeNodeMap(emptySlots);
  }

  /**
   * For each node of degree above four, sorts the targets of its outgoing
   * edges by angle, starting at the direction of the parent, and then assigns
   * level numbers: every other remaining target gets the current level, which
   * is increased until all targets have one.
   */
  private void spreadEdgeOffsets(NodeMap levelMap) {
    NodeIterator oik;
    int index;
    boolean cuv;
    for(NodeIterator nodes = graph.nodes(); nodes.ok();
        nodes.next()) {
      Node2 node = nodes.node();
      // Nodes with at most four edges are skipped and keep no level.
      if(node.degree() <= 4) {
        continue;
      }
      Point center = graph.getCenter(node);
      // The parent is the source of the first in-edge; a node without one uses π as start angle,
      // the direction of the negative x axis.
      Point parentCenter = node.inDegree() > 0 ? graph.getCenter(node.firstInEdge()
          .source()) : null;
      double t = parentCenter == null ? Math.PI : edgeAngle(center,
                                                                 parentCenter);
      // Out-edges are ordered by decreasing angle of their targets inside the window that starts
      // at t; see AngleComparator.
      AngleComparator angleComparator = new AngleComparator(this, center, t);
      ElementSet edges = new ElementSet(node.outEdges((Edge) null));
      // sort edges by angle
      edges.sort(angleComparator);
      NodeList2 shortNeighbours = new NodeList2();
      EdgeIterator it = edges.newIterator();
      while(it.ok()) {
        shortNeighbours.add(it.edge().target());
        it.next();
      }
      // cuv flips on each visited target, so each pass gives the current level to the first
      // remaining target and every second one after it and unlinks those; index then grows by one,
      // and the outer loop ends once the list is empty.
      index = 1;
      while(!shortNeighbours.isEmpty()) {
        cuv = true;
        oik = shortNeighbours.nodes();
        while(oik.ok()) {
          if(cuv) {
            levelMap.setInt(shortNeighbours.unlinkCursor(oik), index);
          }
          cuv = !cuv;
          oik.next();
        }
        index++;
      }
    }
  }

  /**
   * Angle of the vector from start to stop in radians, between −π and π as Math.atan2 returns it;
   * note the y difference is passed first.
   */
  private static double edgeAngle(Point start, Point stop) {
    double dx = stop.x - start.x;
    double dy = stop.y - start.y;
    return Math.atan2(dy, dx);
  }

  /**
   * Only the two end points count, so the result lies exactly halfway and each relaxEdge step
   * halves the remaining length.
   */
  private Point segmentMidpoint(LineSegment ls) {
    return Point
        .midpoint(ls.getStart(), ls.getEnd());
  }

  /**
   * Moves the subtree at the target of the representative edge toward the
   * source by repeatedly halving the remaining segment. A move is kept if the
   * edge may snap there, otherwise the saved subtree centers are restored.
   */
  private void relaxEdge(Edge representative, NodeMap savedCenters,
                        Guard conflictCandidates) {
    Node2 childNode = representative.target();
    // Flags are indexed by node index, so the array is sized by the node count at call time; nav
    // reads them to tell subtree members from everything else.
    boolean[] inSubtree = new boolean[graph.nodeCount()];
    // The list starts with the child itself, so it is never empty and unionBounds always gets at
    // least one box.
    NodeList2 subtree = collectNeighbours(childNode);
    NodeIterator nodeIter = subtree.nodes();
    while(nodeIter.ok()) {
      inSubtree[nodeIter.node().index()] = true;
      nodeIter.next();
    }
    // The segment runs from the child end to the parent end; its start always marks where the
    // child end currently is, while its end is on the parent, which lies outside the moving
    // subtree.
    LineSegment segment = new LineSegment(graph.getTargetPoint(representative),
                                             graph.getSourcePoint(
        representative));
    // One area covers every trial position between start and end, so the candidate lists are
    // computed once and reused for all halving steps; the padding passed is margin, not spacing.
    Rect subtreeBounds = unionBounds(segment, subtree, margin);
    Guard[] conflicts = collectCandidates(inSubtree, subtreeBounds,
                                                     conflictCandidates);
    // Each pass halves the segment whether the step is kept or not, so a length of 80 gives trials
    // at 40, 20 and 10 and the loop ends after log2(80/10) = 3 passes.
    while(segment.getLength() > NEAR_DISTANCE) {
      // Centers are saved before each trial so a rejected step undoes only itself, not steps
      // accepted earlier.
      storeCenters(subtree.nodes(), savedCenters);
      Point startPoint = segment.getStart();
      Point current = segmentMidpoint(segment);
      // The shift is the vector from segment start to midpoint, half the remaining way toward the
      // parent end; start (0,0) and end (40,0) move the subtree by (20,0).
      GraphUtils.translateNodes(graph, subtree.nodes(), current.getX()
          - startPoint.getX(), current.getY() - startPoint.getY());
      // Accepted: the subtree stays, and the next segment starts at the midpoint, where the child
      // end now is.
      if(canSnap(representative, conflicts)) {
        segment = new LineSegment(segmentMidpoint(segment), segment
            .getEnd());
      } else {
        // Rejected: the subtree goes back, the start stays, and the end moves to the midpoint, so
        // the next trial tries half of this step.
        segment = new LineSegment(segment.getStart(),
                                  segmentMidpoint(segment));
        applyCenters(subtree.nodes(), savedCenters);
      }
    }
  }

  /**
   * Builds collision-candidate lists. Elements of the moved subtree get
   * current shapes (nodes inflated by the margin), elements that were moved
   * before are reset to their current bounds; the first list holds the moved
   * candidates, the second all candidates within the given area.
   */
  private Guard[] collectCandidates(boolean[] inSubtree, Rect moveArea,
                                   Guard candidates) {
    // Slot movedIndex (0) collects subtree elements inside the area; slot allIndex (1) collects
    // those plus every other candidate whose bounds meet the area.
    Guard[] allMoved = new Guard[2];
    allMoved[movedIndex] = new Guard();
    allMoved[allIndex] = new Guard();
    Cursor2 it = candidates.cursor();
    while(it.ok()) {
      Candidate boundable = (Candidate) it.current();
      nav(boundable, inSubtree, moveArea, allMoved);
      it.next();
    }
    return allMoved;
  }

  /**
   * Sorts one candidate into the two lists of collectCandidates and refreshes its shape. The moved
   * flag is set or cleared here and persists on the shared Candidate, so one flagged during an
   * earlier relaxEdge call is brought back to its node's current bounds before being treated as
   * static.
   */
  private void nav(Candidate boundable, boolean[] moved, Rect moveArea,
                           Guard[] allMoved
  ) {
    if(boundable.isNode()) { // Recalculate bounds...
      Node2 node = (Node2) boundable
          .getOwner();
      boolean isnmov = moved[node.index()];
      // A subtree node gets its raw bounds as box and bounds grown by margin as shape, so later
      // overlap checks demand that clearance around it.
      if(isnmov) {
        Rect conflictBox = graph.getBounds(node);
        Rect e = expand(conflictBox, margin);
        boundable.setShape(e);
        boundable.setBox(conflictBox);
        boundable.setMoved(isnmov);
        if(Rect.intersects(e, moveArea)) {
          allMoved[movedIndex].add(boundable);
          allMoved[allIndex].add(boundable);
        }
      } else if(boundable.isMoved()) {
        Rect box = graph.getBounds(node);
        boundable.setShape(box);
        boundable.setBox(box);
        boundable.setMoved(false);
        if(Rect.intersects(box, moveArea)) {
          allMoved[allIndex].add(boundable);
        }
      } else if(Rect.intersects(boundable.getBounds(), moveArea)) {
        allMoved[allIndex].add(boundable);
      }
    } else if(boundable.isLabel()) {
      // A label moves along with its node
      Node2 node = (Node2) boundable
          .getOwner();
      boolean isnmov = moved[node.index()];
      // Labels keep their box relative to the owner center, so a moved or formerly moved label is
      // placed by adding the current center; an inner box at (−5, 12) around center (100, 50)
      // gives a shape at (95, 62).
      if(isnmov || boundable.isMoved()) {
        node = (Node2) boundable.getOwner();
        // Interior bounding box relative to node center:
        Rect b = boundable.getInnerBox();
        // Moved to
        // bounding box:
        b = new Rect(graph.getCenterX(node) + b.getX(), graph.getCenterY(node)
                                 + b.getY(), b.getWidth(), b.getHeight());
        boundable.setShape(b);
        // The flag follows the owner, so a label left flagged by an earlier call is cleared here.
        boundable.setMoved(isnmov);
        if(Rect.intersects(b, moveArea)) {
          if(isnmov) {
            allMoved[movedIndex].add(boundable);
          }
          allMoved[allIndex].add(boundable);
        }
      } else if(Rect.intersects(boundable.getBounds(), moveArea)) {
        allMoved[allIndex].add(boundable);
      }
    } else {
      // if neither node nor label, it is an edge
      Edge edge = (Edge) boundable
          .getOwner();
      // An edge counts as moved if either end node is in the subtree; with only one end moving,
      // its segment changes length and direction.
      boolean isem = moved[edge.source().index()]
          || moved[edge.target().index()]; // edge is moved
      if(isem || boundable.isMoved()) {
        // Anchored candidates are the offset copies and are rebuilt from their EdgeOffset; plain
        // ones use the straight source-to-target segment.
        LineSegment eb = boundable.isAnchored() ? boundable
            .getAnchor().toSegment(graph) : edgeSegment(edge);
        boundable.setShape(eb);
        boundable.setMoved(isem);
        if(Rect.intersects(eb.getBounds(), moveArea)) {
          if(isem) {
            allMoved[movedIndex].add(boundable);
          }
          allMoved[allIndex].add(boundable);
        }
      } else if(Rect.intersects(boundable.getBounds(), moveArea)) {
        allMoved[allIndex].add(boundable);
      }
    }
  }

  /**
   * Builds a rectangle covering all possible movements of the relaxed edge and
   * its subtree, expanded by the requested spacing.
   */
  private Rect unionBounds(LineSegment edge, NodeList2 shortNeighbours,
                          double spacing) {
    Point start = edge.getStart();
    Point stop = edge.getEnd();
    // dx and dy point from the child end toward the parent end, the direction the subtree travels.
    double dx = stop.getX() - start.getX();
    double dy = stop.getY() - start.getY();
    double minX = Double.MAX_VALUE;
    double maxX = (-Double.MAX_VALUE);
    double minY = Double.MAX_VALUE;
    double maxY = (-Double.MAX_VALUE);
    for(NodeIterator shnil = shortNeighbours.nodes(); shnil
        .ok(); shnil.next()) {
      Rect bl = labelledBounds(shnil.node());
      // Each box is stretched by the travel only on the side it moves toward: a box spanning x 0
      // to 20 covers 0 to 50 with dx = 30, and −30 to 20 with dx = −30.
      if(dx > 0) {
        minX = Math.min(minX, bl.getX());
        maxX = Math.max(maxX, bl.getX() + bl.getWidth() + dx);
      } else {
        minX = Math.min(minX, bl.getX() + dx);
        maxX = Math.max(maxX, bl.getX() + bl.getWidth());
      }
      if(dy > 0) {
        minY = Math.min(minY, bl.getY());
        maxY = Math.max(maxY, bl.getY() + bl.getHeight() + dy);
      } else {
        minY = Math.min(minY, bl.getY() + dy);
        maxY = Math.max(maxY, bl.getY() + bl.getHeight());
      }
    }
    // Padding goes on all four sides; an extent of x 0 to 50 with spacing 10 gives x −10 and width
    // 70.
    return new Rect(
                           minX - spacing,
                           minY - spacing,
                           maxX - minX + 2 * spacing,
                           maxY - minY + 2 * spacing
    );
  }

  /**
   * Returns node bounds extended by all registered labels, using the current
   * node center as the coordinate origin.
   */
  private Rect labelledBounds(Node2 node) {
    double minX = Double.MAX_VALUE;
    double maxX = (-Double.MAX_VALUE);
    double minY = Double.MAX_VALUE;
    double maxY = (-Double.MAX_VALUE);
    NodeBounds bl;
    // The node's own bounds seed the extremes, so the result never keeps the sentinel values, even
    // for a node without labels.
    bl = graph.getNodeBounds(node);
    minX = Math.min(minX, bl.getX());
    minY = Math.min(minY, bl.getY());
    maxX = Math.max(maxX, bl.getX() + bl.getWidth());
    maxY = Math.max(maxY, bl.getY() + bl.getHeight());
    Guard boxes = labelBoxesOf(node);
    if(boxes != null && !boxes.isEmpty()) {
      // Label boxes are relative to the center: a box at (−10, 15) of size 20×8 around center (50,
      // 50) spans x 40 to 60 and y 65 to 73.
      Point center = graph.getCenter(node);
      Cursor2 it = boxes.cursor();
      while(it.ok()) {
        Rect box = (Rect) it.current();
        minX = Math.min(minX, center.getX() + box.getX());
        minY = Math.min(minY, center.getY() + box.getY());
        maxX = Math.max(maxX, center.getX() + box.getX()
            + box.getWidth());
        maxY = Math.max(maxY, center.getY() + box.getY()
            + box.getHeight());
        it.next();
      }
    }
    return new Rect(minX, minY, maxX - minX, maxY - minY);
  }

  /**
   * Overwrites each node's entry, so only the latest saved position is kept.
   */
  private void storeCenters(NodeIterator nil, NodeMap save) {
    while(nil.ok()) {
      Node2 nod = nil.node();
      save.set(nod, graph.getCenter(nod));
      nil.next();
    }
  }

  /**
   * Needs storeCenters to have run on the same nodes first; relaxEdge saves before every trial, so
   * a restore always returns to the position before that trial.
   */
  private void applyCenters(NodeIterator nil, NodeMap restore) {
    while(nil.ok()) {
      Node2 nod = nil.node();
      graph.setCenter(nod, (Point) restore.get(nod));
      nil.next();
    }
  }

  /**
   * Radius used for round nodes: half the larger side, so a 30×20 node counts as radius 15.
   */
  private double halfExtent(Node2 node) {
    return Math.max(graph.getWidth(node), graph.getHeight(
        node)) * 0.5;
  }

  /**
   * Classifies an edge by the boolean flags the given map holds for its ends: both set gives
   * FIRST_KIND, neither gives SECOND_KIND, and a mixed pair gives 2, the same value as KIND_BOTH.
   */
  private byte edgeKind(Edge edge, NodeMap subtreeSizes) {
    if(subtreeSizes.getBool(edge.source()) && subtreeSizes
        .getBool(edge.target())) {
      return FIRST_KIND;
    }
    if(!subtreeSizes.getBool(edge.source()) && !subtreeSizes
        .getBool(edge.target())) {
      return SECOND_KIND;
    }
    return 2;
  }

  /**
   * Checks in order of cost: the straight edge length, then each offset copy, and only then the
   * overlap sweep in isBlockedBy. With spacing 10, ends 8 apart fail at once, while exactly 10
   * passes this test.
   */
  private boolean canSnap(Edge edge, Guard[] moved) {
    if(Point.distance(graph.getSourcePoint(edge), graph.getTargetPoint(
        edge)) < spacing) {
      return false;
    }
    Guard sibs = multiEdgesOf(edge);
    if(sibs != null) {
      Cursor2 it = sibs.cursor();
      while(it.ok()) {
        EdgeOffset eo = (EdgeOffset) it.current();
        LineSegment eq = eo.toSegment(graph);
        if(eq.getLength() < spacing) {
          return false;
        }
        it.next();
      }
    }
    if(isBlockedBy(moved, edge)) {
      return false;
    }
    return true;
  }

  /**
   * Collects points where the line crosses the four sides, then adds any corner the line passes
   * near; crossings come first, so element 0 is a side crossing whenever one exists, and null
   * means nothing was found. Here topRight is (minX, maxY) and bottomLeft is (maxX, minY), so the
   * first side tested is x = minX and the second x = maxX.
   */
  private static Point[] cornerPoints(Rect bor, LineSegment line) {
    Point topLeft = bor.getMinPoint();
    Point topRight = new Point(topLeft.x, topLeft.y
        + bor.getHeight());
    Point bottomRight = new Point(topRight.x
        + bor.getWidth(), topRight.y);
    Point bottomLeft = new Point(bottomRight.x, topLeft.y);
    Guard points = new Guard();
    Point p1 = LineSegment.intersection(new LineSegment(topLeft,
                                                topRight),
                                   line);
    if(p1 != null) {
      points.add(p1);
    }
    Point p2 = LineSegment.intersection(new LineSegment(bottomLeft,
                                                bottomRight),
                                   line);
    if(p2 != null) {
      points.add(p2);
    }
    p1 = LineSegment.intersection(new LineSegment(topLeft,
                                          bottomLeft),
                             line);
    if(p1 != null) {
      points.add(p1);
    }
    p1 = LineSegment.intersection(new LineSegment(topRight,
                                          bottomRight),
                             line);
    if(p1 != null) {
      points.add(p1);
    }
    if(line.isNearPoint(topLeft)) {
      points.add(topLeft);
    }
    if(line.isNearPoint(bottomLeft)) {
      points.add(bottomLeft);
    }
    if(line.isNearPoint(topRight)) {
      points.add(topRight);
    }
    if(line.isNearPoint(bottomRight)) {
      points.add(bottomRight);
    }
    if(points.isEmpty()) {
      return null;
    }
    {
      Point[] result = new Point[points.size()];
      int i = 0;
      Cursor2 it = points.cursor();
      while(it.ok()) {
        Point p = (Point) it.current();
        result[i++] = p;
        it.next();
      }
      return result;
    }
  }

  /**
   * Distance between the two boundary crossings on the line joining the centers, not the shortest
   * gap. Boxes x 0–10 and x 20–30, both y 0–10: centers (5,5) and (25,5); src is crossed first at
   * x = 10, target at x = 20, giving 10.
   */
  private static double overlapDistance(Rect src, Rect target) {
    if(Rect.intersects(src, target)) {
      return 0;
    }
    Point srcCenter = new Point(src.getX()
                                    + src.getWidth() * 0.5, src
        .getY() + src.getHeight() * 0.5);
    Point targetCenter = new Point(target.getX()
                                       + target.getWidth() * 0.5, target
        .getY() + target.getHeight() * 0.5);
    LineSegment ls = new LineSegment(srcCenter, targetCenter);
    Point[] corsrc = cornerPoints(src, ls);
    Point[] cortgt = cornerPoints(target, ls);
    return Point.distance(corsrc[0],
                             cortgt[0]);
  }

  /**
   * Zero for a point inside; otherwise the nearest of the four sides, so square 0–10 and point
   * (13,14) give 5, the distance to corner (10,10).
   */
  private static double distanceToRect(Rect bor, Point center) {
    if(bor.containsPointOf(center)) {
      return 0.0;
    }
    Point topLeft = bor.getMinPoint();
    Point topRight = new Point(topLeft.x, topLeft.y
        + bor.getHeight());
    Point bottomRight = new Point(topRight.x
        + bor.getWidth(), topRight.y);
    Point bottomLeft = new Point(bottomRight.x, topLeft.y);
    LineSegment top = new LineSegment(topLeft, topRight);
    LineSegment bottom = new LineSegment(bottomLeft, bottomRight);
    LineSegment left = new LineSegment(topLeft, bottomLeft);
    LineSegment right = new LineSegment(topRight, bottomRight);
    double distance = pointSegmentDistance(top, center);
    distance = Math.min(distance, pointSegmentDistance(
        bottom, center));
    distance = Math.min(distance, pointSegmentDistance(
        left, center));
    distance = Math.min(distance, pointSegmentDistance(
        right, center));
    return distance;
  }

  /**
   * Checks whether two node candidates overlap, taking their shape types into
   * account.
   */
  final boolean conflicts(Candidate a, Candidate b) {
    Node2 aOwner = (Node2) a.getOwner();
    Node2 bOwner = (Node2) b.getOwner();
    Rect ab = a.getBounds();
    Rect bb = b.getBounds();
    // Cheap box test first; every finer test below can only narrow a box overlap.
    if(!Rect.intersects(ab, bb)) {
      return false;
    }
    if(hasNoShape(aOwner) && hasNoShape(bOwner)) {
      return true;
    }
    // Two round nodes collide when the centers are closer than the sum of the radii. A moved 20×20
    // node has a 40×40 shape with margin 10, radius 20; with a radius-10 neighbour 30 away the
    // result is 0, which is no conflict.
    if(hasShape(aOwner) && hasShape(bOwner)) {
      double aRadius = Math.max(ab.getWidth(), ab.getHeight()) * 0.5;
      double bRadius = Math.max(bb.getWidth(), bb.getHeight()) * 0.5;
      double distance = Point.distance(
                                          graph.getCenter(aOwner),
                                          graph.getCenter(bOwner)
      )
          - aRadius - bRadius;
      return distance < 0;
    }
    // Mixed pair: the rectangle becomes its circumscribed circle, radius half its diagonal, so a
    // 6×8 box counts as radius 5.
    Candidate CCNode = hasNoShape(aOwner) ? a : b;
    Candidate CRNode = hasShape(aOwner) ? a : b;
    Rect ccb = CCNode.getBounds();
    double w = ccb.getWidth();
    double h = ccb.getHeight();
    double ccr = Math.sqrt(h * h + w * w) * 0.5;
    Rect crcb = CRNode.getBounds();
    double crr = Math.max(crcb.getWidth(), crcb.getHeight()) * 0.5;
    double distance = Point
        .distance(graph.getCenter(aOwner), graph
            .getCenter(bOwner)) - crr - ccr;
    return distance < 0;
  }

  /**
   * Checks whether a line segment comes closer to a node than the minimum
   * gap, based on the node shape type.
   */
  final boolean isClear(Node2 node, LineSegment segment) {
    // Returns false, meaning no conflict, whenever the node box and the segment's bounding box are
    // apart.
    if(!Rect.intersects(graph.getBounds(node), segment
        .getBounds())) {
      return false;
    }
    double distance;
    if(hasShape(node)) {
      distance = pointSegmentDistance(segment, graph
          .getCenter(node))
          - halfExtent(node) - minGap;
    } else {
      // For a rectangular node the reach is the distance from its center to its location point;
      // the result is true when the segment comes closer than that reach plus minGap.
      distance = pointSegmentDistance(segment, graph
          .getCenter(node))
          - Point.distance(
          graph.getCenter(node), graph.getLocation(node)
      )
          - minGap;
    }
    // True means the segment passes too near; OverlapCollector counts a true result as an overlap.
    return distance < 0;
  }

  /**
   * Returns a new box grown by spacing on each side: (0,0) 20×10 with 10 becomes (−10,−10) 40×30.
   */
  private static Rect expand(Rect box, double spacing) {
    Point p = box.getMinPoint();
    return new Rect(p.getX() - spacing, p.getY()
                            - spacing, box.getWidth() + 2 * spacing, box
        .getHeight() + 2 * spacing);
  }

  /**
   * True when a and b are farther apart than margin, using the same shape rules as conflicts:
   * circles by radii, two boxes by growing a's box by margin, and mixed pairs by the box's
   * center-to-location distance.
   */
  private boolean needsSeparation(Node2 a, Node2 b) {
    double distance;
    if(hasShape(a) && hasShape(b)) {
      distance = Point
          .distance(graph.getCenter(a), graph.getCenter(b))
          - halfExtent(a) - halfExtent(b);
      return distance > margin;
    }
    if(hasNoShape(a) && hasNoShape(b)) {
      Rect aBox = graph.getBounds(a);
      Rect e = expand(aBox, margin);
      return !Rect.intersects(e, graph.getBounds(b));
    }
    Node2 ccn = hasNoShape(a) ? a : b;
    Node2 crn = hasShape(a) ? a : b;
    double ccr = Point
        .distance(graph.getCenter(ccn), graph.getLocation(ccn));
    distance = Point
        .distance(graph.getCenter(a), graph.getCenter(b)) - ccr
        - halfExtent(crn);
    return distance > margin;
  }

  /**
   * Clearance between two nodes clamped at 0; box pairs use overlapDistance, measured along the
   * line joining the centers.
   */
  private double gapBetween(Node2 a, Node2 b) {
    double distance;
    if(hasShape(a) && hasShape(b)) {
      distance = Point
          .distance(graph.getCenter(a), graph.getCenter(b))
          - halfExtent(a) - halfExtent(b);
    } else if(hasNoShape(a) && hasNoShape(b)) {
      distance = overlapDistance(graph.getBounds(a), graph
          .getBounds(b));
    } else {
      Node2 ccn = hasNoShape(a) ? a : b;
      Node2 crn = hasShape(a) ? a : b;
      distance = distanceToRect(graph.getBounds(ccn),
                                      graph.getCenter(crn)) - halfExtent(crn);
    }
    return Math.max(0, distance);
  }

  /**
   * For two segments that do not cross, a nearest pair of points always includes an end point, so
   * the minimum of the four end-point distances is exact.
   */
  private static double segmentDistance(LineSegment ls, LineSegment bt) {
    if(LineSegment.intersection(ls, bt) != null) {
      return 0.0;
    }
    double distance = pointSegmentDistance(ls, bt.getStart());
    distance = Math.min(distance, pointSegmentDistance(
        ls, bt.getEnd()));
    distance = Math.min(distance, pointSegmentDistance(
        bt, ls.getStart()));
    distance = Math.min(distance, pointSegmentDistance(
        bt, ls.getEnd()));
    return distance;
  }

  /**
   * Zero when the segment touches the box; otherwise the smallest distance from the segment to one
   * of the four sides.
   */
  private static double rectSegmentDistance(Rect bor, LineSegment ls) {
    if(ls.overlapsRect(bor)) {
      return 0.0;
    }
    Point topLeft = bor.getMinPoint();
    Point topRight = new Point(topLeft.x, topLeft.y
        + bor.getHeight());
    Point bottomRight = new Point(topRight.x
        + bor.getWidth(), topRight.y);
    Point bottomLeft = new Point(bottomRight.x, topLeft.y);
    LineSegment top = new LineSegment(topLeft, topRight);
    LineSegment bottom = new LineSegment(bottomLeft, bottomRight);
    LineSegment left = new LineSegment(topLeft, bottomLeft);
    LineSegment right = new LineSegment(topRight, bottomRight);
    double distance = segmentDistance(ls, top);
    distance = Math.min(distance, segmentDistance(
        ls, bottom));
    distance = Math.min(distance, segmentDistance(
        ls, left));
    distance = Math.min(distance, segmentDistance(
        ls, right));
    return distance;
  }

  /**
   * Clearance between a node and the straight segment of an edge, clamped at 0; round nodes
   * subtract halfExtent from the center distance.
   */
  private double edgeDistance(Node2 node, Edge edge) {
    double distance;
    LineSegment stl = edgeSegment(edge);
    if(hasShape(node)) {
      distance = pointSegmentDistance(stl, graph
          .getCenter(node)) - halfExtent(node);
    } else {
      distance = rectSegmentDistance(graph.getBounds(node), stl);
    }
    return Math.max(0, distance);
  }

  /**
   * Checks intersection between the box of a node candidate and a label
   * candidate, using center distance for shaped nodes.
   */
  final boolean overlapsLabel(Candidate node, Candidate bt) {
    Node2 n = (Node2) node.getOwner();
    Rect bb = bt.getBounds();
    // Uses the node's inner box, its raw bounds, not the margin-grown shape, so a label gets no
    // margin clearance from its node.
    if(!Rect.intersects(node.getInnerBox(), bb)) {
      return false;
    }
    if(hasNoShape(n)) {
      return true;
    }
    // The label counts as a circle of half its diagonal around its box center, the node as a
    // circle of half its larger side; a 6×8 label (radius 5) and a 20×20 node (radius 10) conflict
    // when the centers are under 15 apart.
    double btrad = (Math.sqrt(bb.getHeight()
                                  * bb.getHeight() + bb.getWidth() * bb.getWidth())) * 0.5;
    double ndrad = Math.max(node.getInnerBox().getWidth(), node.getInnerBox()
        .getHeight())
        * 0.5;
    Point ndCenter = new Point(bb.getX() + bb.getWidth() * 0.5,
                                       bb.getY() + bb.getHeight() * 0.5);
    double distance = Point
        .distance(graph.getCenter(n), ndCenter)
        - ndrad - btrad;
    return distance < 0.0;
  }

  /**
   * True when exactly one of the two is flagged moved; OverlapCollector tests only such pairs
   * outside collecting mode, except for label pairs.
   */
  final boolean exactlyOneMoved(Candidate first, Candidate second) {
    return (first.isMoved() ? 1 : 0) + (second.isMoved() ? 1 : 0)
               == 1;
  }

  /**
   * Distance from a point to the closest point of a segment, found by projecting onto the segment
   * and clamping to its end points.
   */
  private static double pointSegmentDistance(LineSegment ls, Point pnt) {
    final double xAx = ls.getStart().x;
    final double xBx = ls.getEnd().x;
    final double xAy = ls.getStart().y;
    final double xBy = ls.getEnd().y;
    final double xx = pnt.getX();
    final double xy = pnt.getY();
    double dx = xBx - xAx;
    double dy = xBy - xAy;
    double dx2 = xx - xAx;
    double dy2 = xy - xAy;
    // var is the dot product of P−A with B−A; zero or below means A is the nearest point.
    double var = dx2 * dx + dy2 * dy;
    double fLen;
    if(var > 0) {
      // dx2 and dy2 now hold B−P, so var is measured from B; zero or below means B is nearest,
      // otherwise fLen is the squared projection to subtract.
      dx2 = dx - dx2;
      dy2 = dy - dy2;
      var = dx2 * dx + dy2 * dy;
      if(var <= 0.0) {
        fLen = 0.0;
      } else {
        fLen = var * var / (dx * dx + dy * dy);
      }
    } else {
      fLen = 0.0;
    }
    // A (0,0), B (10,0), P (5,3): var 50, then B−P = (5,−3), var 50, fLen 2500/100 = 25, res 25 +
    // 9 − 25 = 9, distance 3. A zero-length segment gives var 0 and the plain distance to A.
    double res = dx2 * dx2 + dy2 * dy2 - fLen;
    // Rounding can push res slightly below zero for points on the line; clamping keeps Math.sqrt
    // from returning NaN.
    if(res < 0.0) {
      return 0.0;
    } else {
      return Math.sqrt(res);
    }
  }

  /**
   * Recomputes the shapes of the moved candidates and tests whether any
   * candidate within their joint bounds overlaps another one.
   */
  private boolean isBlockedBy(Guard[] moved, Edge rel) {
    double startX = Double.MAX_VALUE;
    double endX = (-Double.MAX_VALUE);
    double startY = Double.MAX_VALUE;
    double endY = (-Double.MAX_VALUE);
    // Shapes are refreshed at the trial position because nav computed them before the move; the
    // extremes collect the area the moved candidates now cover.
    Cursor2 it = moved[movedIndex].cursor();
    while(it.ok()) {
      Candidate wrapper = (Candidate) it.current();
      if(wrapper.isNode()) {
        Node2 node = (Node2) wrapper
            .getOwner();
        Rect box = graph.getBounds(node);
        Rect e = expand(box, margin);
        wrapper.setBox(box);
        wrapper.setShape(e);
        startX = Math.min(startX, e.getX());
        startY = Math.min(startY, e.getY());
        endX = Math.max(endX, e.getX() + e.getWidth());
        endY = Math.max(endY, e.getY() + e.getHeight());
      } else if(wrapper.isEdge()) {
        Edge edge = (Edge) wrapper
            .getOwner();
        LineSegment edgeLine = wrapper.isAnchored() ? wrapper
            .getAnchor().toSegment(graph) : edgeSegment(edge);
        wrapper.setShape(edgeLine);
        // The relaxed edge's straight segment gets its new shape but does not widen the area; its
        // offset copies do.
        if(edge != rel || wrapper.isAnchored()) {
          Rect bv = edgeLine.getBounds();
          startX = Math.min(startX, bv.getX());
          startY = Math.min(startY, bv.getY());
          endX = Math.max(endX, bv.getX() + bv.getWidth());
          endY = Math.max(endY, bv.getY() + bv.getHeight());
        }
      } else {
        Node2 node = (Node2) wrapper
            .getOwner();
        Point center = graph.getCenter(node);
        Rect box = wrapper.getInnerBox();
        Rect bl = new Rect(center.getX() + box.getX(),
                                   center.getY() + box.getY(), box.getWidth(), box.getHeight());
        wrapper.setShape(bl);
        startX = Math.min(startX, bl.getX());
        startY = Math.min(startY, bl.getY());
        endX = Math.max(endX, bl.getX() + bl.getWidth());
        endY = Math.max(endY, bl.getY() + bl.getHeight());
      }
      it.next();
    }
    Rect moveArea = new Rect(
                                    startX, startY,
                                    endX - startX, endY - startY
    );
    // Every moved candidate takes part; a static one only when its bounds meet the area, which
    // keeps the sweep to nearby elements.
    Guard overlaps = new Guard();
    Cursor2 it1 = moved[allIndex].cursor();
    while(it1.ok()) {
      Candidate wrapper = (Candidate) it1.current();
      if(wrapper.isMoved()) {
        overlaps.add(wrapper);
      } else {
        Rect box = wrapper.getBounds();
        if(Rect.intersects(box, moveArea)) {
          overlaps.add(wrapper);
        }
      }
      it1.next();
    }
    // A non-collecting collector flags only pairs missing from seenPairs, so overlaps present
    // before compaction started never block a step.
    OverlapCollector collector = new OverlapCollector(false);
    Sorter.sort(overlaps, collector);
    return collector.hasConflict();
  }

  /**
   * Creates candidate obstacle wrappers for all nodes, node labels, and edges so
   * collision checks can run against the current layout state.
   */
  private Guard buildCandidates() {
    Guard conflictCandidates = new Guard();
    // Ids start at 1 and rise by one per wrapper; they alone decide Candidate and OverlapPair
    // equality, so each must be unique.
    int wrapperId = 1;
    Rect box;
    Rect e;
    NodeIterator nit = graph.nodes();
    while(nit.ok()) {
      Node2 node = nit.node();
      // Node wrappers start with the raw bounds as both shape and box and with the moved flag
      // cleared.
      conflictCandidates.add(new Candidate(node, wrapperId++, graph
          .getBounds(node), graph.getBounds(node), Candidate.NODE));
      {
        Guard boxes = labelBoxesOf(node);
        if(boxes != null && !boxes.isEmpty()) {
          Point center = graph.getCenter(node);
          Cursor2 it = boxes.cursor();
          while(it.ok()) {
            Rect bl = (Rect) it.current();
            box = bl;
            // The label shape is absolute, center plus offset, while its box keeps the relative
            // rectangle that nav and isBlockedBy reposition later.
            e = new Rect(center.getX() + box.getX(),
                                 center.getY() + box.getY(), box.getWidth(), box.getHeight());
            conflictCandidates.add(new Candidate(node, wrapperId++, e, box,
                                              Candidate.LABEL)
            );
            it.next();
          }
        }
        nit.next();
      }
    }
    EdgeIterator eit = graph.edges();
    while(eit.ok()) {
      Edge edge = eit.edge();
      // The straight edge gets a wrapper with no box and no anchor; each offset copy below gets
      // its own anchored wrapper with the same owner, and edge pairs of one owner are never
      // tested.
      conflictCandidates.add(new Candidate(edge, wrapperId++, edgeSegment(
                                                                      edge), Candidate
                                                                                  .EDGE
      )
      );
      {
        Guard sibs = multiEdgesOf(edge);
        if(sibs != null && !sibs.isEmpty()) {
          Cursor2 it = sibs.cursor();
          while(it.ok()) {
            EdgeOffset eo = (EdgeOffset) it.current();
            LineSegment eb = eo.toSegment(graph);
            conflictCandidates.add(new Candidate(edge, wrapperId++, eb, Candidate
                .EDGE, eo));
            it.next();
          }
        }
        eit.next();
      }
    }
    // This collecting sweep fills seenPairs with every overlap of the starting layout and never
    // sets found.
    Sorter.sort(conflictCandidates, new OverlapCollector(true));
    return conflictCandidates;
  }

  /**
   * Straight line between the edge's end points; any path between them is not considered.
   */
  private LineSegment edgeSegment(Edge edge) {
    return new LineSegment(graph.getSourcePoint(edge),
                                     graph.getTargetPoint(edge));
  }

  /**
   * Returns the node followed by whatever Graphs.collectSubtree adds; relaxEdge moves this whole
   * list together.
   */
  private NodeList2 collectNeighbours(Node2 node) {
    NodeList2 result = new NodeList2(node);
    Graphs.collectSubtree(node, result);
    return result;
  }

  /**
   * Returns null for a node without in-edges; compact passes the result straight to relaxEdge,
   * which reads its target, so each non-root node needs one.
   */
  private Edge firstEdgeOf(Node2 node) {
    EdgeIterator it = node.inEdges((Edge) null);
    return it.ok() ? it.edge() : null;
  }

  /**
   * Orders nodes for relaxation: larger first-key values earlier, then the isSeparated test on the
   * second key, then the third key ascending; nodes equal on all three compare as 0.
   */
  static class NodeOrderComparator
      implements Comparator<Object>, Sorting.NaturalMarker {
    NodeMap weights;

    NodeMap angles;

    NodeMap sizes;

    /**
     * Arguments land in shifted fields: slots goes to angles and angles goes to sizes; compact
     * passes the adjustSubtree map, the computeWeights map and the level map in that order.
     */
    public NodeOrderComparator(NodeMap weights, NodeMap slots,
                               NodeMap angles) {
      this.weights = weights;
      this.angles = slots;
      this.sizes = angles;
    }

    @Override
    public int compare(Object a, Object s) {
      Node2 first = (Node2) a;
      Node2 second = (Node2) s;
      if(weights.getInt(first) < weights.getInt(second)) {
        return 1;
      }
      if(weights.getInt(first) > weights.getInt(second)) {
        return -1;
      }
      // Second-key values 50 and 200 differ by 150, more than 100, so the first node sorts
      // earlier; 50 and 120 fall through to the third key.
      if(isSeparated(angles.getInt(first), angles.getInt(second))) {
        return -1;
      }
      if(isSeparated(angles.getInt(second), angles.getInt(first))) {
        return 1;
      }
      if(sizes.getInt(first) < sizes.getInt(second)) {
        return -1;
      }
      if(sizes.getInt(first) > sizes.getInt(second)) {
        return 1;
      }
      return 0;
    }

    /**
     * True only when ma lies below nkl by more than MIN_SEPARATION; both branches compute that
     * same test, so −20 and 90 differ by 110 and give true.
     */
    private boolean isSeparated(int ma, int nkl) {
      if(ma < nkl) {
        if(ma > -1) {
          return MIN_SEPARATION < nkl - ma;
        }
        return ma + MIN_SEPARATION < nkl;
      }
      return false;
    }
  }

  /**
   * Stores for each node the summed area of the nodes of its subtree.
   */
  public void computeWeights(Node2 root, NodeMap weights) {
    subtreeWeight(root, weights);
  }

  /**
   * Recurses along out-edges, so recursion depth equals tree height. A 10×10 root with two 4×5
   * leaves stores 20 for each leaf and 100 + 40 = 140 for the root.
   */
  private double subtreeWeight(Node2 node, NodeMap weights) {
    double total = graph.getWidth(node) * graph.getHeight(node);
    Edge edge = node.firstOutEdge();
    while(edge != null) {
      double subTree = subtreeWeight(edge.target(), weights);
      total += subTree;
      edge = edge.nextOutEdge();
    }
    weights.setDouble(node, total);
    return total;
  }

  /** Index of the list of moved candidates. */
  private byte movedIndex = 0;

  /** Index of the list of all candidates in the search area. */
  private byte allIndex = 1;

  /**
   * Fills the given map by a {@link RankBuilder} pass starting at the root.
   */
  public void adjustSubtree(Node2 root, NodeMap stp) {
    // Starts from a one-node list holding the root; compact uses the result as the first sort key.
    RankBuilder.assignRanks(graph, new NodeList2(root), stp);
  }

  /**
   * Returns the root node of the tree.
   */
  public Node2 findRootNode() {
    return Graphs.findRoot(graph);
  }

  /**
   * Sorts edges by the angle from center to their target within the window from startAngle to
   * startAngle + 2π, larger angles first. With startAngle π/2, a target at angle 0 becomes 2π and
   * sorts before a target at π.
   */
  private static final class AngleComparator implements Comparator<Object> {
    private final Point center;

    private final double startAngle;

    private final TreeCompactor compactor;

    public AngleComparator(TreeCompactor compactor, Point center, double startAngle) {
      this.compactor = compactor;
      this.center = center;
      this.startAngle = startAngle;
    }

    @Override
    public final int compare(Object a, Object b) {
      Edge first = (Edge) a;
      Edge second = (Edge) b;
      Point p1 = compactor.graph.getCenter(first.target());
      Point p2 = compactor.graph.getCenter(second.target());
      double angleOne = edgeAngle(center, p1);
      // Both startAngle and the atan2 result lie between −π and π, so lifting smaller angles by a
      // full turn puts every angle in [startAngle, startAngle + 2π).
      if(angleOne < startAngle) {
        angleOne += Math.PI * 2;
      }
      double angleTwo = edgeAngle(center, p2);
      if(angleTwo < startAngle) {
        angleTwo += Math.PI * 2;
      }
      if(angleOne < angleTwo) {
        return 1;
      }
      if(angleOne > angleTwo) {
        return -1;
      }
      return 0;
    }
  }

  /**
   * Offsets of an edge's end points relative to the centers of its source and
   * target nodes.
   */
  static class EdgeOffset {
    /** The edge these offsets belong to. */
    private Edge edge;

    /** Offsets at the source and the target node. */
    private Point offsetA, offsetB;

    /**
     * offA is added to the source center and offB to the target center.
     */
    EdgeOffset(Edge edge, Point offA, Point offB) {
      this.edge = edge;
      this.offsetA = offA;
      this.offsetB = offB;
    }

    /**
     * Rebuilt from the current centers on each call, so the copy follows its end nodes while the
     * subtree moves.
     */
    LineSegment toSegment(Graph graph) {
      Point pa = graph.getCenter(edge.source());
      Point pb = graph.getCenter(edge.target());
      return new LineSegment(Point.add(pa, offsetA),
                                       Point.add(pb, offsetB));
    }
  }

  /**
   * Visitor that checks pairs of candidates for overlaps. When collecting, it
   * records all overlapping pairs; otherwise it reports overlaps that were not
   * recorded before.
   */
  class OverlapCollector implements Sorter.PairCallback {
    boolean found;

    boolean collecting;

    /**
     * A collecting collector empties seenPairs, so within a run it must come before any checking
     * collector; buildCandidates creates it before the first relaxEdge call.
     */
    public OverlapCollector(boolean collecting) {
      this.collecting = collecting;
      found = false;
      if(collecting) {
        seenPairs.clear();
      }
    }

    public boolean hasConflict() {
      return found;
    }

    private boolean isNewPair(OverlapPair iep) {
      return !seenPairs.containsKey(iep);
    }

    /**
     * Pairs whose bounds do not meet are ignored; the rest are routed as label pairs first, then
     * node–node, edge–edge and node–edge. While collecting, a detected pair is put into seenPairs
     * before isNewPair runs, so found stays false.
     */
    @Override
    public void accept(Object a, Object b) {
      Candidate aBoundable = (Candidate) a;
      Candidate bBoundable = (Candidate) b;
      if(!Rect.intersects(aBoundable.getBounds(), bBoundable
          .getBounds())) {
        return;
      }
      OverlapPair pair = new OverlapPair(aBoundable,
                                                 bBoundable);
      // LABEL OVERLAPS
      if(aBoundable.isLabel() || bBoundable.isLabel()) {
        // 1. two labels with overlapping bounds
        if(aBoundable.isLabel() && bBoundable.isLabel()) {
          // Two labels conflict on bounds alone, whether or not either one moved.
          if(collecting) {
            seenPairs.put(pair, pair);
          }
          if(!isNewPair(pair)) {
            return;
          }
          found = true;
          return;
        }
        // 2. node and label
        if(aBoundable.isNode() || bBoundable.isNode()) {
          Candidate aNode = aBoundable.isNode() ? aBoundable : bBoundable;
          Candidate aLabel = aBoundable.isLabel() ? aBoundable : bBoundable;
          if(overlapsLabel(aNode, aLabel)) {
            // Mark that we visited a pair
            if(collecting) {
              seenPairs.put(pair, pair);
            }
            if(isNewPair(pair)) {
              found = true;
            }
          }
          return;
        }
        // 3. edge and label
        Candidate aLabel = aBoundable.isLabel() ? aBoundable : bBoundable;
        Candidate aEdge = aBoundable.isLabel() ? bBoundable
                                              : aBoundable;
        // The edge segment is tested against the label shape's absolute box; outside collecting
        // mode exactly one of the two must be flagged moved.
        if(exactlyOneMoved(aBoundable, bBoundable)
               || collecting) {
          LineSegment el = (LineSegment) aEdge.getShape();
          if(el.overlapsRect(aLabel.getShape().getBox())) {
            // Mark that we visited a pair
            if(collecting) {
              seenPairs.put(pair, pair);
            }
            if(isNewPair(pair)) {
              found = true;
            }
          }
        }
        return;
      }
      // NODE OVERLAPS
      if(aBoundable.isNode() && bBoundable.isNode()) {
        if(exactlyOneMoved(aBoundable, bBoundable) || collecting) {
          if(conflicts(aBoundable, bBoundable)) {
            // Mark that we visited a pair
            if(collecting) {
              seenPairs.put(pair, pair);
            }
            if(isNewPair(pair)) {
              found = true;
            }
          }
        }
        return;
      }
      // EDGE OVERLAPS
      // two different edges crossing each other
      if(aBoundable.isEdge() && bBoundable.isEdge()) {
        Edge as = (Edge) aBoundable.getOwner();
        Edge bs = (Edge) bBoundable.getOwner();
        // Wrappers of the same owner edge, the straight edge and its offset copies, are never
        // tested against each other.
        if(as != bs && (exactlyOneMoved(aBoundable,
                                               bBoundable) || collecting)) {
          if(LineSegment.intersection((LineSegment) aBoundable
                                                   .getShape(),
                                                (LineSegment) bBoundable
                                                   .getShape()) != null) {
            // Mark that we visited a pair
            if(collecting) {
              seenPairs.put(pair, pair);
            }
            if(isNewPair(pair)) {
              found = true;
            }
          }
        }
        return;
      }
      // EDGES AND NODE OVERLAPS
      // an edge passing a node that is not one of its end nodes
      if(aBoundable.isNode() && bBoundable.isEdge()
             || aBoundable.isEdge() && bBoundable.isNode()) {
        // Find node and edge to check their overlap
        Node2 ouo = (Node2) (aBoundable.isNode() ? aBoundable
                                                      .getOwner()
                                                      : bBoundable.getOwner());
        Edge kle = (Edge) (aBoundable.isEdge() ? aBoundable
                                                      .getOwner() : bBoundable
                                                                        .getOwner());
        // An edge is never tested against its own end nodes, which it always reaches.
        if(kle.source() != ouo && kle.target() != ouo && (exactlyOneMoved(
            aBoundable, bBoundable) || collecting)) {
          LineSegment segment = (LineSegment) (aBoundable
                                                     .isEdge() ? aBoundable
                                                                    .getShape() : bBoundable.getShape());
          if(isClear(ouo, segment)) {
            // Mark that we visited a pair
            if(collecting) {
              seenPairs.put(pair, pair);
            }
            if(isNewPair(pair)) {
              found = true;
            }
          }
        }
      }
    }
  }

  /**
   * Lightweight collision pair used to avoid reporting the same overlap twice
   * while the sweep collector and validation visitor process active elements.
   */
  class OverlapPair {
    Candidate first;

    Candidate second;

    public OverlapPair(Candidate first, Candidate second) {
      this.first = first;
      this.second = second;
    }

    /**
     * Equality ignores order, so (a, b) and (b, a) match in seenPairs.
     */
    @Override
    public boolean equals(Object o) {
      if(o instanceof OverlapPair) {
        OverlapPair iep = (OverlapPair) o;
        return first.id == iep.first.id
                   && second.id == iep.second.id
                   || first.id == iep.second.id
                          && second.id == iep.first.id;
      }
      return false;
    }

    /**
     * XOR of the Candidate hash codes, which are their ids, is also order-free, so it stays
     * consistent with equals for HashMap lookups.
     */
    @Override
    public int hashCode() {
      return first.hashCode() ^ second.hashCode();
    }
  }

  /**
   * Bounds wrapper for conflict detection. Wraps a node, a node label or an
   * edge together with its current shape.
   */
  static class Candidate implements Boundable {
    /** Kind of wrapper, based on kind of element it wraps. */
    static final byte NODE = 0, EDGE = 1, LABEL = 2;

    /** Original shape to wrap (could be Rect or LineSegment) */
    private Boundable shape;

    /** Shape kind. */
    private byte kind;

    /** Owner of shape. */
    private Object owner;

    /** Box of a node, or label box relative to the node center. */
    private Rect box = null;

    /** Set if element is being moved. */
    private boolean moved;

    /** Offsets for edges given by an {@link EdgeOffset}. */
    private EdgeOffset anchor = null;

    /** Unique id, used for equality and hashing. */
    int id;

    /**
     * For edges the box argument is dropped, so an edge wrapper's inner box stays null.
     */
    public Candidate(Object owner, int id, Boundable shape, Rect box, byte kind) {
      this.id = id;
      this.owner = owner;
      this.shape = shape;
      this.kind = kind;
      if(kind != EDGE) {
        this.box = box;
      }
    }

    public Candidate(Object owner, int id, Boundable shape, byte kind) {
      this.id = id;
      this.owner = owner;
      this.shape = shape;
      this.kind = kind;
    }

    /**
     * The anchor is kept only for EDGE wrappers; buildCandidates passes EDGE for each offset copy.
     */
    public Candidate(Object owner, int id, Boundable shape, byte kind, EdgeOffset anchor) {
      this.id = id;
      this.owner = owner;
      this.shape = shape;
      this.kind = kind;
      if(kind == EDGE) {
        this.anchor = anchor;
      }
    }

    public boolean isAnchored() {
      return anchor != null;
    }

    public EdgeOffset getAnchor() {
      return anchor;
    }

    public boolean isMoved() {
      return moved;
    }

    public void setMoved(boolean moved) {
      this.moved = moved;
    }

    public boolean isMovedNode() {
      return moved && kind == NODE;
    }

    public Rect getInnerBox() {
      return box;
    }

    public void setBox(Rect box) {
      this.box = box;
    }

    public void setShape(Boundable shape) {
      this.shape = shape;
    }

    public boolean isNode() {
      return kind == NODE;
    }

    public boolean isEdge() {
      return kind == EDGE;
    }

    public boolean isLabel() {
      return kind == LABEL;
    }

    public Object getOwner() {
      return owner;
    }

    public Boundable getShape() {
      return shape;
    }

    public byte getKind() {
      return kind;
    }

    /**
     * Delegates to the current shape, so bounds follow every setShape call; for an edge this is
     * the segment's bounding box.
     */
    @Override
    public Rect getBox() {
      return shape.getBox();
    }

    public Rect getBounds() {
      return getBox();
    }

    /**
     * Identity is the id alone, so several wrappers of one owner stay distinct.
     */
    @Override
    public boolean equals(Object o) {
      if(o instanceof Candidate) {
        return ((Candidate) o).id == id;
      }
      return false;
    }

    @Override
    public int hashCode() {
      return id;
    }
  }// Wrapper class
}
