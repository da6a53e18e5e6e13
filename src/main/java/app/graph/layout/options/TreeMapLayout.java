/*
 * Computes a treemap layout in which each parent node's rectangle is divided among its children in
 * proportion to their accumulated weights, using either squarified rows or slice-and-dice strips
 * that alternate direction by depth. layout first turns the graph into a single-rooted hierarchy,
 * adding temporary edges and possibly a synthetic root when the graph is not a tree. It then reads
 * per-node weights and sums them bottom-up into subtreeWeights before tiling. During tiling, sizes
 * are written to the graph while child positions go into nodeLocations as offsets within the
 * parent; offsetChildren later converts them to absolute coordinates. When nodes end up below
 * minimumSize, the preferred size is scaled up and tiling repeats. cleanUp then removes the
 * temporary elements and disposes the maps, so the per-run fields serve one layout call at a time.
 */
package app.graph.layout.options;

import app.graph2.TypeKey;
import app.graph2.CachedState;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Graphs;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSize;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.graph2.Factory;
import app.graph2.RankBuilder;
import app.graph2.Reader;
import app.graph2.Rect;
import app.graph2.Sorting;
import app.layout.CollisionIndex;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.GroupingDataKeys;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.util.Marker;

import java.util.Comparator;

import javax.annotation.Nonnull;

public class TreeMapLayout implements Layouter {

   /**
    * Key of the data provider that assignNodeWeights reads per-node weights from; values must be
    * non-negative, and nodes without children must have a non-zero weight.
    */
   @Nonnull
   public static final TypeKey<Double> NODE_WEIGHT_KEY =
         new TypeKey<Double>(Double.class, TreeMapLayout.class, "TreeMapLayout", "NodeWeightDpKey");

   /**
    * Zero insets, used for trees and for nodes that have no entry in the group insets provider.
    */
   private static final NodeSpacing EMPTY_INSETS = NodeSpacing.create(0.0, 0.0, 0.0, 0.0);
   /**
    * Smallest factor by which layout enlarges the area per retry; in non-strict mode a larger
    * average ratio replaces it, so a ratio of 1.5 grows 600 to 900 in one step.
    */
   private static final double RATIO_THRESHOLD = 1.1;

   /**
    * Holds the byte value of a TreemapStrategy rather than the enum; getTilingPolicy converts it
    * back.
    */
   private byte tilingPolicy = (byte) TreemapStrategy.SQUARIFIED.getValue();
   private NodeSize minimumSize;
   private NodeSize preferredSize;
   /**
    * Target aspect ratio passed to squarify, kept at 1 or more by its setter.
    */
   private double aspectRatio = 1;
   /**
    * Gap between siblings inside a row; reduceSpacing shrinks it per node when the space is too
    * tight for minimumSize.
    */
   private double spacing = 5;

   private Comparator<Object> comparator;
   /**
    * Each node's own weight, from the provider or defaulted by assignNodeWeights.
    */
   private NodeMap nodeWeights;
   /**
    * Own weight plus the subtree weights of all children; every tiling step splits space by these
    * values.
    */
   private NodeMap subtreeWeights;
   /**
    * Parent-relative locations written by setNodeBounds and turned into absolute ones by
    * offsetChildren.
    */
   private NodeMap nodeLocations;
   private Reader nodeInsetsMap;
   /**
    * Temporary hierarchy edges created by buildHierarchy; cleanUp removes them from the graph.
    */
   private ElementSet edges;
   /**
    * Synthetic root created only when several top-level nodes exist; cleanUp removes it.
    */
   private Node2 root;
   private NodeGroup hierarchyLayout;

   /**
    * Set whenever insets or spacing had to be reduced during the current tiling pass; layout keeps
    * enlarging the area while it is true.
    */
   private boolean clamped;

   @Nonnull
   public TreemapStrategy getTilingPolicy() {
      return TreemapStrategy.fromValue(tilingPolicy);
   }

   public void setTilingPolicy(@Nonnull TreemapStrategy tilingPolicy) {
      // Only SQUARIFIED and SLICE_AND_DICE are accepted, compared by their byte values as stored
      // in tilingPolicy.
      if (((byte) tilingPolicy.getValue() != (byte) TreemapStrategy.SQUARIFIED.getValue()) &&
            ((byte) tilingPolicy.getValue() != (byte) TreemapStrategy.SLICE_AND_DICE.getValue())) {
         throw new IllegalArgumentException("Unknown tiling policy specified.");
      }
      this.tilingPolicy = (byte) tilingPolicy.getValue();
   }

   @Nonnull
   public Comparator<Object> getComparator() {
      return comparator;
   }

   public void setComparator(@Nonnull Comparator<Object> comparator) {
      // The annotation is not enforced at runtime, so null is rejected explicitly.
      if (comparator == null) {
         throw new IllegalArgumentException("Given comparator must not be null");
      }
      this.comparator = comparator;
   }

   @Nonnull
   public NodeSize getMinimumSize() {
      return minimumSize;
   }

   public void setMinimumSize(@Nonnull NodeSize size) {
      if (size == null) {
         throw new IllegalArgumentException("Minimum size must not be null.");
      }
      // Both dimensions must be at least 5, e.g. 4 x 10 fails on the width check.
      if (size.getWidth() < 5) {
         throw new IllegalArgumentException("Minimum node width must be greater than or equal to 5");
      }
      if (size.getHeight() < 5) {
         throw new IllegalArgumentException("Minimum node height must be greater than or equal to 5");
      }

      minimumSize = size;
   }

   @Nonnull
   public NodeSize getPreferredSize() {
      return preferredSize;
   }

   public void setPreferredSize(@Nonnull NodeSize size) {
      if (size == null) {
         throw new IllegalArgumentException("Preferred size must not be null");
      }
      // A zero or negative side would give no area to divide; layout relies on this check when it
      // calls setPreferredSize with enlarged values.
      if (size.getHeight() <= 0 || size.getWidth() <= 0) {
         throw new IllegalArgumentException(
               "Preferred size width and height values must be greater than zero.");
      }

      preferredSize = size;
   }

   public double getAspectRatio() {
      return aspectRatio;
   }

   public void setAspectRatio(double aspectRatio) {
      if (aspectRatio < 1.0) {
         throw new IllegalArgumentException("Desired 'squarify' aspect ratio must not be smaller than 1");
      }

      this.aspectRatio = aspectRatio;
   }

   public double getSpacing() {
      return spacing;
   }

   public void setSpacing(double spacing) {
      if (spacing < 0) {
         throw new IllegalArgumentException("Spacing must not be negative");
      }

      this.spacing = spacing;
   }

   @Override
   public void layout(@Nonnull Graph graph) {
      final boolean strict = AbstractLayouter.isStrictMode();

      // An empty graph returns before any map or temporary element is created, so cleanUp is not
      // needed.
      if (graph.nodeCount() == 0) {
         return;
      }

      final boolean isTree = Graphs.isTree(graph);
      // A non-tree is treated as a grouped graph, and buildHierarchy builds temporary edges from
      // its group structure.
      final Node2 topLevel = buildHierarchy(graph, !isTree);
      assignNodeWeights(graph);

      // May be null; getNodeInsets then falls back to EMPTY_INSETS.
      nodeInsetsMap = graph.getDataProvider(GroupingDataKeys.GROUP_NODE_INSETS_KEY);

      // The collected list places each parent before its children, which computeSubtreeWeights
      // reverses.
      final NodeList2 topLevels = app.graph.layout.options.GraphUtils.collectComponent(topLevel);
      subtreeWeights = graph.createNodeMap();
      computeSubtreeWeights(topLevels);

      nodeLocations = Factory.createSourceReadable();

      // Hands the subtree weights to the default comparator so sortNodes orders siblings by them;
      // cleanUp clears the reference again.
      if (comparator instanceof WeightComparator) {
         WeightComparator weightSort = (WeightComparator) comparator;
         weightSort.weights = subtreeWeights;
      }

      applyTilingPolicy(graph, topLevel, isTree);

      final NodeSize desiredSize = getPreferredSize();

      // The spacing offset makes nodes count as too small unless they also have room for a gap;
      // 1.0 means no node is too small.
      double ratio = averageAspectRatio(graph, spacing);
      double prefWidth = desiredSize.getWidth();
      double prefHeight = desiredSize.getHeight();
      final CachedState cachedState = CachedState.of(graph);

      // Enlarge the layout area until no node falls below the minimum size
      do {
         // In non-strict mode the loop stops when no clamping occurred and ratio is at most 1, so
         // a first pass with ratio 1.0 and no clamping exits at once; in strict mode the body runs
         // exactly once.
         if (clamped || !strict) {
            if (!clamped && !(ratio > 1.0)) {
               break;
            }
            cachedState.check();
         }
         // With ratio 1.3 and non-strict mode, rf is 1.3 and a 600 x 600 area becomes 780 x 780.
         double rf = !strict && ratio > RATIO_THRESHOLD ? ratio : RATIO_THRESHOLD;

         prefWidth *= rf;
         prefHeight *= rf;

         // Stored through the setter so the next tiling and buildHierarchy see the enlarged size;
         // desiredSize is restored after the loop.
         setPreferredSize(new NodeSize(prefWidth, prefHeight));
         graph.setSize(topLevel, prefWidth, prefHeight);

         applyTilingPolicy(graph, topLevel, isTree);

         // Once ratio drops to 1.0 it is no longer recomputed, so from then on only clamped keeps
         // the loop going, growing by RATIO_THRESHOLD each step.
         if (ratio > 1.0) {
            ratio = averageAspectRatio(graph, 0.0);
         }
      } while (!strict);

// Restore preferred size in case we changed it.
      setPreferredSize(desiredSize);
      // Runs after the last tiling pass, because positions are only stored relative to parents
      // until now.
      offsetChildren(graph, topLevel);
      cleanUp(graph);
   }

   private void applyTilingPolicy(Graph graph, Node2 topLevel, boolean isTree) {
      // Reset so clamped reflects only this pass, which the enlargement loop in layout depends on.
      clamped = false;
      boolean lenient = AbstractLayouter.isLenient();

      final byte policy = (byte) getTilingPolicy().getValue();

      if (policy == (byte) TreemapStrategy.SQUARIFIED.getValue()) {
         layoutChildren(graph, topLevel, isTree);
         // Returns only in lenient mode; otherwise control continues past the chosen strategy and
         // reaches the exception below.
         if (lenient) {
            return;
         }
      }

      if (policy == (byte) TreemapStrategy.SLICE_AND_DICE.getValue()) {
         layoutSliceAndDice(graph, topLevel, isTree);
         if (lenient) {
            return;
         }
      }

      throw new IllegalStateException("Unknown tree map tiling policy specified");
   }

   private void offsetChildren(Graph graph, Node2 topLevel) {
      boolean lenient = AbstractLayouter.isLenient();

      final NodeList2 todo = new NodeList2(topLevel);

      queue:
      while (!todo.isEmpty()) {
         final Node2 cur = todo.head2();

         if (cur.getSize() > 0) {
            final Point nodeLoc = graph.getLocation(cur);

            final NodeIterator nodes = cur.primaryCursorView();
            while (nodes.hasMore()) {
               Node2 n = nodes.current2();
               final Point search = (Point) nodeLocations.read(n);
               graph.setLocation(n, nodeLoc.getX() + search.getX(), nodeLoc.getY() + search.getY());
               todo.add(n);
               nodes.advance();
               if (!lenient) {
                  continue queue;
               }
            }
         }

         if (!lenient) {
            break;
         }
      }
   }

   /**
    * Builds the hierarchy that tiling walks and gives the returned root the preferred size as the
    * whole treemap area.
    */
   private Node2 buildHierarchy(Graph graph, boolean isGraph) {
      final boolean strict = AbstractLayouter.isStrictMode();

      // If we have a group, collect all top-level nodes under a single root node;
      Node2 topLevel;

      if (isGraph) {
         if (graph.edgeCount() > 0) {
            // Existing edges are removed through NodeGroup so only parent-child edges remain for
            // the tiling walk; cleanUp calls flushPending on it.
            hierarchyLayout = new NodeGroup(graph);
            hierarchyLayout.removeAllEdges();
         }

         gather:
         {
            // Then gather all top-level nodes
            CollisionIndex idx = new CollisionIndex(graph);
            NodeList2 topLevels = new NodeList2();

            // Every edge created here is recorded so cleanUp can remove it again.
            edges = new ElementSet();
            NodeIterator nodes = graph.nodeIterator();
            while (nodes.hasMore()) {
               final Node2 node = nodes.current2();
               final Node2 parent = idx.getParent(node);

               if (strict) {
                  topLevel = parent;
                  break gather;
               }

               // Nodes without a group parent are top-level and get attached to the root below.
               if (parent == null) {
                  topLevels.add(node);
               }

               if (idx.hasChildren(node)) {
                  final NodeList2 children = idx.getChildren(node);
                  NodeIterator it = children.iterator4();
                  while (it.hasMore()) {
                     edges.add(graph.createEdge(node, it.current2()));
                     it.advance();
                  }
               }

               nodes.advance();
            }

            // Clean up any allocated resources
            idx.dispose();

            // Several top-level nodes share a new root at the origin; a single one serves as the
            // root itself.
            if (topLevels.size() > 1) {
               topLevel = graph.createNode();
               NodeIterator nit = topLevels.iterator4();
               while (nit.hasMore()) {
                  final Node2 n = nit.current2();
                  edges.add(graph.createEdge(topLevel, n));
                  nit.advance();
               }

               root = topLevel;
               graph.setLocation(root, 0.0, 0.0);
            }
            else {
               topLevel = topLevels.firstNode();
            }
         }
      }
      else {
         // ... in case the graph is a simple tree, we just grab the top-level node.
         topLevel = Graphs.findRoot(graph);
      }

      graph.setSize(topLevel, preferredSize.getWidth(), preferredSize.getHeight());

      return topLevel;
   }

   /**
    * Without a provider, nodes whose getSize() is 0 get weight 1 and all others 0, so a subtree's
    * weight counts its leaves: a parent over three leaves totals 3.
    */
   private void assignNodeWeights(Graph graph) {
      final Reader weights = graph.getDataProvider(NODE_WEIGHT_KEY);

      final boolean strict = AbstractLayouter.isStrictMode();

      nodeWeights = graph.createNodeMap();

      if (weights == null) {
         final NodeIterator nodes = graph.nodeIterator();
         while (nodes.hasMore()) {
            Node2 n = nodes.current2();
            if (strict) {
               return;
            }
            if (n.getSize() == 0) {
               nodeWeights.set(n, 1.0);
            }
            else {
               nodeWeights.set(n, 0.0);
            }
            nodes.advance();
         }
         if (!strict) {
            return;
         }
      }

      final NodeIterator nodes = graph.nodeIterator();
      while (nodes.hasMore()) {
         final Node2 n = nodes.current2();

         double val = weights.readDouble(n);
         // Negative weights would give negative sizes when space is split proportionally.
         if (val < 0) {
            throw new IllegalArgumentException("Node weights must not be negative.");
         }

         // A leaf with weight zero would get zero width or height.
         if (n.getSize() == 0 && val == 0.0) {
            throw new IllegalArgumentException("Leaf node must not have a weight value of zero.");
         }

         nodeWeights.set(n, val);
         nodes.advance();
         if (strict) {
            break;
         }
      }
   }

   /**
    * Removes the temporary edges before the synthetic root, then disposes the per-run node maps
    * and resets the fields for the next layout call.
    */
   private void cleanUp(Graph graph) {
      boolean lenient = AbstractLayouter.isLenient();

      removal:
      {
         if (edges != null) {
            final EdgeIterator eit = edges.newIterator();
            while (eit.hasMore()) {
               graph.removeEdge(eit.currentEdge());
               eit.advance();
               if (!lenient) {
                  break removal;
               }
            }
         }

         if (root != null) {
            graph.removeNode(root);
         }
      }
      edges = null;
      root = null;
      if (nodeWeights != null) {
         graph.disposeNodeMap(nodeWeights);
      }
      // Drops the reference to subtreeWeights, which is disposed below.
      if (comparator instanceof WeightComparator) {
         WeightComparator weightSort = (WeightComparator) comparator;
         weightSort.weights = null;
      }

      graph.disposeNodeMap(subtreeWeights);
      graph.disposeNodeMap(nodeLocations);

      if (hierarchyLayout != null) {
         hierarchyLayout.flushPending();
      }

      GraphUtils.resetPaths(graph, true);
   }

   /**
    * Each node's subtree weight is its own weight plus the subtree weights of its children, for
    * example leaves 1, 1 and 2 under a parent of weight 0 give 4. Children are visited before
    * their parent so their values are already set.
    */
   private void computeSubtreeWeights(NodeList2 todo) {
      final boolean lenient = AbstractLayouter.isLenient();

      // todo holds each parent before its children: walk it backwards, leaves first
      todo.reverse();
      NodeIterator children = todo.iterator4();
      while (children.hasMore()) {
         Node2 root = children.current2();

         double subWeight = nodeWeights.readDouble(root);

         EdgeIterator nodes = root.backwardCursorFrom(null);
         while (nodes.hasMore()) {
            final Node2 n = nodes.currentEdge().getTargetNode();
            subWeight += subtreeWeights.readDouble(n);
            nodes.advance();
            if (!lenient) {
               return;
            }
         }
         subtreeWeights.set(root, subWeight);
         children.advance();
         if (!lenient) {
            return;
         }
      }
   }

   /**
    * Returns the subtree weight, or 0 if the map has not been created.
    */
   private double getNodeWeight(Node2 n) {
      return subtreeWeights != null ? subtreeWeights.readDouble(n) : 0.0;
   }


   private NodeSpacing getNodeInsets(Node2 n) {
      if (nodeInsetsMap != null) {
         NodeSpacing spacing = (NodeSpacing) nodeInsetsMap.read(n);
         if (spacing != null) {
            return spacing;
         }
      }
      return EMPTY_INSETS;
   }

   /**
    * Adds up the subtree weights of a row; sliceHorizontally and sliceVertically use the sum to
    * size each member.
    */
   private double sumWeights(NodeList2 row) {
      double sum = 0;
      final boolean strict = AbstractLayouter.isStrictMode();

      NodeIterator nodes = row.iterator4();
      while (nodes.hasMore()) {
         sum += getNodeWeight(nodes.current2());
         if (strict) {
            break;
         }
         nodes.advance();
      }
      return sum;
   }

   /**
    * For each node, r is the factor by which its most deficient side must grow to reach the
    * minimum plus offset, at least 1; the result is the mean. With a minimum of 10 and offset 5, a
    * 7.5 x 20 node gives 15 / 7.5 = 2. Math.max(1, ...) keeps a zero-sized side from dividing by
    * zero: height 0 gives 15 / 1 = 15.
    */
   private double averageAspectRatio(Graph graph, double offset) {
      double ar = 0;
      final boolean strict = AbstractLayouter.isStrictMode();

      NodeIterator nodes = graph.nodeIterator();
      while (nodes.hasMore()) {
         NodeSize size = graph.getSize(nodes.current2());

         double minWidth = minimumSize.getWidth() + offset;
         double minHeight = minimumSize.getHeight() + offset;

         double r = 1;
         if (strict) {
            return size.getHeight() / minHeight;
         }
         if (size.getHeight() < minHeight) {
            r = Math.max(r, minHeight / Math.max(1, size.getHeight()));
         }
         if (size.getWidth() < minWidth) {
            r = Math.max(r, minWidth / Math.max(1, size.getWidth()));
         }
         ar += r;
         nodes.advance();
      }

      return ar / graph.nodeCount();
   }

   private void sortNodes(NodeList2 nodes) {
      Comparator<Object> cmp = getComparator();
      // A null comparator leaves the children in their existing order.
      if (cmp != null) {
         nodes.sort(cmp);
      }
   }

   /**
    * Processes the hierarchy rank by rank, so a parent's size is set before its children are
    * placed. rankMap stores each node's depth; even depths stack children as full-width strips and
    * odd depths as full-height strips.
    */
   private void layoutSliceAndDice(Graph graph, Node2 parent, boolean isTree) {
      final NodeMap rankMap = graph.createNodeMap();
      final NodeList2 ranks[] = RankBuilder.build(graph, new NodeList2(parent), rankMap);

      final boolean lenient = AbstractLayouter.isLenient();
      int i = 0;
      int bound = i;
      ranking:
      while (bound < ranks.length) {
         NodeIterator nodes = ranks[i].iterator4();
         while (nodes.hasMore()) {
            Node2 outer = nodes.current2();
            bound = outer.getSize();
            if (!lenient) {
               continue ranking;
            }
            if (bound > 0) {
               final NodeList2 row = new NodeList2(outer.primaryCursorView());
               sortNodes(row);
               Rect rect = computeNodeArea(graph, outer, isTree);
               if (rankMap.readInt(outer) % 2 == 0) {
                  sliceHorizontally(graph, row, rect, getNodeWeight(outer));
               }
               else {
                  sliceVertically(graph, row, rect, getNodeWeight(outer));
               }
            }
            nodes.advance();
         }
         i++;
         if (!lenient) {
            break;
         }
         bound = i;
      }

      graph.disposeNodeMap(rankMap);
   }

   /**
    * Returns the parent's area minus its insets, taking the location from the parent's current
    * bounds; setNodeBounds subtracts that location again. Insets are shrunk equally on both sides
    * when they would leave less than minimumSize. For width 30, minimum 10 and insets 15 and 15:
    * borderX is 20, cp is 5, so both become 10 and the inner width is exactly 10.
    */
   private Rect computeNodeArea(Graph graph, Node2 parent, boolean isTree) {
      NodeBounds parentBounds = graph.getNodeBounds(parent);

      NodeSpacing insets = isTree ? EMPTY_INSETS : getNodeInsets(parent);

      double l = insets.left;
      double r = insets.right;
      double t = insets.top;
      double b = insets.bottom;

// Check if we need to clamp some of the insets to prevent computing negative sizes
      double borderX = parentBounds.getWidth() - minimumSize.getWidth();
      if (l + r > borderX) {
         double cp = (l + r - borderX) * 0.5;
         l = Math.max(0, l - cp);
         r = Math.max(0, r - cp);
         clamped = true;
      }

      double borderY = parentBounds.getHeight() - minimumSize.getHeight();
      if (t + b > borderY) {
         double cp = (t + b - borderY) * 0.5;
         t = Math.max(0, t - cp);
         b = Math.max(0, b - cp);
         clamped = true;
      }

      return new Rect(
            parentBounds.getX() + l,
            parentBounds.getY() + t,
            parentBounds.getWidth() - (l + r),
            parentBounds.getHeight() - (t + b));
   }

   /**
    * Only the size is applied now; the parent is the source of the node's incoming hierarchy edge,
    * and the stored point is the offset from that parent's current location.
    */
   private void setNodeBounds(Graph graph, Node2 node, double x, double y, double width, double height) {
      graph.setSize(node, width, height);
      Node2 parent = node.getSecondHead().getSourceNode();
      Point origLoc = graph.getLocation(parent);
// Store computed location in relation to original location.
      nodeLocations.set(node, new Point(x - origLoc.getX(), y - origLoc.getY()));
   }

   /**
    * Stacks the row top to bottom at full width with heights proportional to weight. Height 100,
    * three nodes and spacing 5 leave 90; weights 1, 2 and 3 (ratio 6) give heights 15, 30 and 45.
    * A zero ratio gives every node height 0 instead of dividing by zero.
    */
   private void sliceHorizontally(Graph graph, NodeList2 row, Rect rect, double ratio) {
      final boolean lenient = AbstractLayouter.isLenient();
      double availHeight = rect.getHeight() - (row.size() - 1) * spacing;
      double unitHeight = ratio == 0 ? 0 : availHeight / ratio;
      double y = rect.getMinY();
      double width = rect.getWidth();
      final NodeIterator nodes = row.iterator4();
      while (nodes.hasMore()) {
         Node2 n = nodes.current2();
         final double h = getNodeWeight(n) * unitHeight;
         // Ensure that vertically we have enough space to distribute the children
         final double rs = reduceSpacing(width, h);
         setNodeBounds(graph, n, rect.getMinX(), y, width, h);
         y += h + rs;
         nodes.advance();
         if (!lenient) {
            break;
         }
      }
   }

   /**
    * Places the row left to right at full height with widths proportional to weight, after
    * subtracting one spacing gap between each pair of neighbours.
    */
   private void sliceVertically(Graph graph, NodeList2 row, Rect rect, double ratio) {
      final boolean lenient = AbstractLayouter.isLenient();
      double availWidth = rect.getWidth() - (row.size() - 1) * spacing;
      double unitWidth = ratio == 0 ? 0 : availWidth / ratio;
      double x = rect.getMinX();
      double height = rect.getHeight();

      final NodeIterator nodes = row.iterator4();
      while (nodes.hasMore()) {
         Node2 n = nodes.current2();
         final double w = getNodeWeight(n) * unitWidth;
         // Ensure that horizontally we have enough space to distribute the children
         final double rs = reduceSpacing(w, height);
         setNodeBounds(graph, n, x, rect.getMinY(), w, height);
         x += w + rs;
         nodes.advance();
         if (!lenient) {
            break;
         }
      }
   }

   /**
    * Ranks run from the parent outwards, so each parent is sized before squarify divides its area
    * among its children.
    */
   private void layoutChildren(Graph graph, Node2 parent, boolean isTree) {
      final NodeList2 ranks[] = RankBuilder.build(graph, new NodeList2(parent));
      final boolean lenient = AbstractLayouter.isLenient();
      for (int i = 0; i < ranks.length; i++) {
         for (NodeIterator nodes = ranks[i].iterator4(); nodes.hasMore(); nodes.advance()) {
            Node2 outer = nodes.current2();
            if (!lenient) {
               return;
            }
            if (outer.getSize() > 0) {
               squarify(graph, outer, new NodeList2(outer.primaryCursorView()),
                        computeNodeArea(graph, outer, isTree), getAspectRatio());
            }
         }
         if (!lenient) {
            return;
         }
      }
   }

   /**
    * Fills the area with rows: nodes are added to a row while doing so does not worsen the row's
    * worst aspect ratio. A row is then laid across the remaining area with a share proportional to
    * its weight, and the rest of the area receives the following rows.
    */
   private void squarify(Graph graph, Node2 parent, NodeList2 children, Rect rect, double aspectRatio) {
      sortNodes(children);
      final boolean lenient = AbstractLayouter.isLenient();

      int idx = 0;
      int size = children.size();
      Node2 nodes[] = children.toNodeArray();

// Position indices of current row.
      double minX = rect.getMinX();
      double minY = rect.getMinY();

      // Starts at the parent's subtree weight, which includes the parent's own weight, so a parent
      // with its own weight leaves part of its area unfilled.
      double remainingSum = getNodeWeight(parent);

// Process all nodes
      while (idx < nodes.length) {
// Create new row
         NodeList2 row = new NodeList2();

// Compute remaining height and width;
         double remainingWidth = rect.getMinX() + rect.getWidth() - minX;
         double remainingHeight = rect.getMinY() + rect.getHeight() - minY;

// Add first children to a new row
         Node2 n1 = nodes[idx];
         row.add(n1);
         double rowSum = getNodeWeight(n1);
         idx += 1;

// Adapt the aspect ratio caches
         double R = rowSum * rowSum * (Math.max(remainingHeight / remainingWidth, remainingWidth / remainingHeight) /
                          (remainingSum * aspectRatio));
         double min = rowSum;
         double max = rowSum;
         double worst = Math.max(max / R, R / min);

         // A taller-than-wide remainder receives a full-width row along its top; otherwise a
         // full-height column along its left side.
         boolean vertical = remainingWidth < remainingHeight;
         while (idx < size) {
            Node2 n = nodes[idx];
            double ws = getNodeWeight(n);

            min = Math.min(ws, min);
            max = Math.max(ws, max);
            double sum = rowSum + ws;

            double R0 = sum * sum * (Math.max(remainingHeight / remainingWidth, remainingWidth / remainingHeight) /
                              (remainingSum * aspectRatio));

            double tmp = Math.max(max / R0, R0 / min);
            // When not lenient, only the first candidate is examined, and the orientation comes
            // from whether it would worsen the row.
            if (!lenient) {
               // Orientation then follows the ratio comparison
               vertical = !(tmp >= worst);
               break;
            }
            // Stops at the first node that would make the worst ratio larger; that node starts the
            // next row.
            if (tmp > worst) {
               break;
            }
            idx += 1;
            worst = tmp;
            rowSum = sum;
            row.add(n);
         }

         if (vertical) {
            // The row's height is its share of the remaining weight, e.g. weight 30 of 60 over a
            // height of 200 gives 100.
            double nRH = remainingHeight * rowSum / remainingSum;
            final Rect rct =
                  new Rect(minX, minY, rect.getWidth() - (minX - rect.getMinX()), nRH);
            sliceVertically(graph, row, rct, sumWeights(row));
            minY += nRH + spacing;
         }
         if (!vertical || !lenient) {
            final double nRW = remainingWidth * rowSum / remainingSum;
            final Rect rct =
                  new Rect(minX, minY, nRW, rect.getHeight() - (minY - rect.getMinY()));
            sliceHorizontally(graph, row, rct, sumWeights(row));
            minX += nRW + spacing;
         }

         // The next row divides only the weight that is still unplaced.
         remainingSum -= rowSum;
         if (!lenient) {
            break;
         }
      }
   }

   /**
    * Returns the gap to leave after a node, reduced so that the space needed beyond the minimum is
    * not exceeded. With spacing 5, a minimum width of 10 and space 12, the gap becomes 2; any
    * reduction sets clamped.
    */
   private double reduceSpacing(double space, double h) {
      // Ensure that horizontally we have enough space to distribute the children
      double sp = spacing;
      if (space < spacing + minimumSize.getWidth()) {
         sp = Math.max(0, space - minimumSize.getWidth());
         clamped = true;
      }
      if (h < spacing + minimumSize.getHeight()) {
         sp = Math.max(0, Math.min(sp, h - minimumSize.getHeight()));
         clamped = true;
      }

      return sp;
   }

   /**
    * compares nodes by their subnodes accumulate node weight
    * that can be used in a descending way to get bigger problems
    * to the left
    */
   public static class WeightComparator implements Comparator<Object> {

      /**
       * Assigned by layout to the subtree weights and cleared by cleanUp; while null, compare
       * returns 0 for all pairs.
       */
      @Deprecated
      @Marker
      public NodeMap weights;

      /**
       * The negated result puts heavier nodes first, so the largest subtrees are placed first in
       * each row.
       */
      @Override
      public int compare(Object one, Object two) {
         if (weights != null) {
            double w1 = weights.readDouble(one);
            double w2 = weights.readDouble(two);
            return -Sorting.compareDoubles(w1, w2);
         }

         return 0;
      }
   }

   /**
    * Defaults: minimum 10 x 10, preferred 600 x 600, and siblings sorted by descending subtree
    * weight.
    */
   public TreeMapLayout() {
      minimumSize = new NodeSize(10.0, 10.0);
      preferredSize = new NodeSize(600.0, 600.0);
      comparator = new WeightComparator();
   }
}
