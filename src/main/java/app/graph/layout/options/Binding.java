package app.graph.layout.options;

import app.graph.layout.options.RoutingBoundList.PairBounds;
import app.graph.layout.options.RoutingBoundList.RoutingBound;
import app.graph.layout.options.RoutingBoundList.TargetBound;
import app.graph2.TypeKey;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.Extent;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.AttributeMap;
import app.graph2.EdgeIterator;
import app.layout.EdgeLabel;
import app.layout.Graph;
import app.layout.NodeBounds;

import java.util.Comparator;
import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Places the children of a node alternately to the east and west of it,
 * optionally puts the last child north of the node, and can split the
 * children of a node into several branches.
 */
public class Binding extends AbstractLayouter {
   
   /**
    * Reads true for a node only when the placer assigned to the opposite end of its edge is an
    * AbstractLayouter and the offset between the two nodes, scaled by that placer's direction, has
    * a positive x.
    */
   private static final class EdgeFilter extends DefaultReader {
      public EdgeFilter(@Nonnull final Reader portData) {
         this.portData = portData;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public boolean readBoolean(final Object o) {
         // Stays false when the opposite node has no AbstractLayouter assigned in the port data.
         boolean result = false;

         final Node2 node = (Node2) o;
         final Node2 opposite = node.firstInEdge().source();
         final Graph graph = (Graph) node.getGraph();

         final NodeBounds boundsNode = graph.getNodeBounds(node);
         final NodeBounds boundsOpposite = graph.getNodeBounds(opposite);
         // This is the opposite node's offset from this node. For example, a node at (10, 5) with
         // its opposite at (40, 5) gives (30, 5).
         final Point relativePosition =
            new Point(boundsOpposite.getX() - boundsNode.getX(),
               boundsOpposite.getY() - boundsNode.getY());

         // get the placer assigned to the opposite node
         final Object lr = this.portData.read(opposite);
         if (lr instanceof AbstractLayouter) {
            final Point placement =
               AbstractLayouter.transformBounds(
                  ((AbstractLayouter) lr).getTransform(),
                  relativePosition);
            // The test is strict, so an offset of exactly zero along x reads as false.
            result = placement.getX() > 0;
         }

         return result;
      }

      private Reader portData;
   }

   /**
    * Compares two binding edges using their relative position with respect to
    * the current binding direction.
    */
   private static final class PositionComparator implements Comparator<Object> {

      public PositionComparator(final Binding placer) {
         this.placer = placer;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public final int compare(final Object o1, final Object o2) {
         final Node2 n1 = ((Edge) o1).getTarget();
         final Node2 n2 = ((Edge) o2).getTarget();
         final Graph g = (Graph) n1.getGraph();
         final Point offset =
            new Point(g.getX(n2) - g.getX(n1), g.getY(n2) - g.getY(n1));
         // The offset is scaled into the binding direction of the placer so the order follows that
         // direction, not raw screen y.
         final Point rotated = AbstractLayouter.transformBounds(placer.transform, offset);

         int result;
         // Equal scaled y means equal order. A positive scaled y sorts the second edge first (-1),
         // so the comparison runs against ascending y.
         if (rotated.getY() == 0) {
            result = 0;
         } else
            result = rotated.getY() > 0 ? -1 : +1;

         return result;
      }

      private final Binding placer;
   }

   /**
    * Transient internal bundle of edges used when an edge router is in use.
    */
   private static class EdgeBundle implements EdgeRouter {
      /**
       * Creates a new instance.
       * 
       * @param owner
       *           the placer that created the bundle.
       * @param graph
       *           the graph containing the node.
       * @param node
       *           the node to bundle.
       * @param bundleSize
       *           the number of edge portions.
       * @param strategy
       *           the layout strategy for edge distribution.
       */
      EdgeBundle(
         final Binding owner,
         final Graph graph,
         final Node2 node,
         final int bundleSize,
         final Layout strategy) {
         // record all values
         this.owner = owner;
         // A bundle belongs to one node of the owner's pendingEdges set. dispose removes it from
         // that set again.
         this.graph = graph;
         this.node = node;
         this.bundleSize = bundleSize;
         this.strategy = strategy;
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void place(
         final AttributeMap xPositions,
         final AttributeMap yPositions,
         final AttributeMap orientations) {
         // Determine the number of edges contained in each portion
         final int[] counts = new int[bundleSize];
         boolean strict = AbstractLayouter.isStrictMode();
         {
            // Edges are dealt round robin over the portions. For example, degree 5 with bundleSize
            // 2 gives counts {3, 2}.
            int index = 0;
            for (int i = 0, length = node.outDegree(); i < length; i++) {
               // put another edge
               counts[index]++;

               // advance to the next index
               index = (index + 1) % bundleSize;

               if (strict)
                  break;
            }
         }

         // Distribute the edges using the layout strategy and create
         // the actual edges.
         final ElementSet edges = new ElementSet(node.outEdges(null));
         // The node's comparator orders the edge set before the loop below consumes it, so the
         // portions follow the layout's order.
         final Comparator<Object> order = (Comparator<Object>) orientations.get(node);
         if (order != null)
            edges.sort(order);

         EdgeIterator it = edges.newIterator();
         for (int i = 0; i < bundleSize; i++) {
            // Create a new branch node
            final Node2 ortho = graph.createNode();
            graph.setSize(ortho, UNIT_DISTANCE, UNIT_DISTANCE);
            graph.createEdge(node, ortho);

            // Redirect the original endpoint
            for (int j = 0, length = counts[i]; j < length; j++) {
               // set branch node
               final Edge edge = it.currentEdge();
               // The child end is kept and the source moves to the branch node, so the child now
               // hangs below the branch.
               graph.changeEdge(edge, ortho, edge.getTarget());

               // set positions and orientations
               xPositions.put(ortho, xPositions.get(node));
               yPositions.put(ortho, yPositions.get(node));
               orientations.put(ortho, orientations.get(node));
               it.advance();

               if (strict)
                  break;
            }

            if (strict)
               return;
         }
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public void finish() {
         boolean strict = AbstractLayouter.isStrictMode();
         // The owner's set drops to null once its last bundle is disposed. createBundle creates a
         // new set on its next call.
         this.owner.pendingEdges.remove(this.node);
         if (this.owner.pendingEdges.isEmpty())
            this.owner.pendingEdges = null;

         // The edges are copied into a set first because the loop re-ends edges and removes nodes
         // while it walks them.
         final ElementSet fh = new ElementSet(this.node.outEdges(null));

         // relink each of the original outgoing edges and merge their guards
         EdgeIterator it = fh.newIterator();
         while (it.hasNext()) {
            final Edge target = it.currentEdge();
            final Node2 targetNode = target.getTarget();
            final Guard targetGuard = graph.getBendPointChain(target);

            final ElementSet fh2 = new ElementSet(targetNode.outEdges(null));

            // reconnect the edges of the branch node to the original node
            EdgeIterator it2 = fh2.newIterator();
            while (it2.hasNext()) {
               final Edge edge = it2.currentEdge();

               // update edge guard
               final Guard cluster = new Guard(targetGuard);
               final Guard oldGuard = graph.getBendPointChain(edge);
               cluster.addAll(oldGuard);
               oldGuard.clear();

               graph.changeEdge(edge, this.node, edge.getTarget());
               graph.setBendPoints(edge, cluster);
               it2.advance();

               if (strict)
                  break;
            }
            // The branch node is removed only after its edges have been moved back to the bundled
            // node.
            graph.removeNode(targetNode);
            it.advance();

            if (strict)
               return;
         }
      }

      private final Graph graph;
      private final Node2 node;
      private final int bundleSize;
      private final Layout strategy;
      private final Binding owner;
   }
   /**
    * Width and height given to every branch node that a bundle creates.
    */
   private static final double UNIT_DISTANCE = 1;

   /**
    * Property key indicating whether a child node should be placed to the
    * west (<code>Boolean.FALSE</code>) or east (<code>Boolean.TRUE</code>)
    * of its parent.
    */
   @Nonnull
   public static final TypeKey<Boolean> LEFT_RIGHT_DP_KEY =
      new TypeKey<Boolean>(
         Boolean.class,
         Binding.class,
         "LeftRightNodePlacer",
         "LeftRightDpKey");

   /**
    * Creates a new <code>Binding</code> layouter using the default
    * region.
    */
   public Binding() {
      this(Region.IDENTITY);
   }

   /**
    * Creates a new <code>Binding</code> layouter using the specified
    * region.
    */
   public Binding(@Nonnull final Region region) {
      super(region);
   }

   /**
    * Returns the vertical distance between neighboring nodes placed together.
    * 
    * @return a non-negative distance specifying the vertical spacing.
    * @see #setNodeDistance(double)
    * @see #setRowDistance(double)
    * @see #setDistances(double)
    */
   public double getNodeDistance() {
      return nodeDistance;
   }

   /**
    * Sets the vertical distance between neighboring nodes placed together.
    * The default vertical distance is 20.0.
    * 
    * @param distance
    *           a non-negative distance specifying the vertical spacing.
    * @throws IllegalArgumentException
    *            if <code>distance</code> is negative.
    * @see #getNodeDistance()
    * @see #setRowDistance(double)
    * @see #setDistances(double)
    */
   public void setNodeDistance(final double distance) {
      if (distance < 0)
         throw new IllegalArgumentException();
      this.nodeDistance = distance;
   }

   /**
    * Returns the horizontal distance between nodes in adjacent rows of the
    * layout.
    * 
    * @return a non-negative distance specifying the horizontal spacing.
    * @see #getNodeDistance()
    * @see #setNodeDistance(double)
    * @see #setDistances(double)
    */
   public double getRowDistance() {
      return rowDistance;
   }

   /**
    * Sets the horizontal distance between nodes in adjacent rows of the layout.
    * The default horizontal distance is 20.0.
    * 
    * @param distance
    *           a non-negative distance specifying the horizontal spacing.
    * @throws IllegalArgumentException
    *            if <code>distance</code> is negative.
    * @see #getRowDistance()
    * @see #setNodeDistance(double)
    * @see #setDistances(double)
    */
   public void setRowDistance(final double distance) {
      if (distance < 0)
         throw new IllegalArgumentException();
      this.rowDistance = distance;
   }

   /**
    * Sets the spacing, the node distance and the row distance to the given distance.
    */
   public void setDistances(final double distance) {
      super.setSpacing(distance);
      setNodeDistance(distance);
      setRowDistance(distance);
   }

   /**
    * Returns the number of branches to use in the layout when an
    * extensive edge router is used.
    * 
    * @return the branch count to use.
    * @see #setBranchCount(int)
    */
   public int getBranchCount() {
      return branchCount;
   }

   /**
    * Sets the number of branches to use in the layout when an
    * extensive edge router is used. The default branch count is 1, i.e., no
    * branching.
    * 
    * @param branchCount
    *           the branch count to use.
    * @throws IllegalArgumentException
    *            if <code>branchCount</code> is smaller than 1.
    * @see #getBranchCount()
    */
   public void setBranchCount(final int branchCount) {
      if (branchCount < 1)
         throw new IllegalArgumentException(
            "Branch count must not be smaller than 1.");
      this.branchCount = branchCount;
   }

   /**
    * Sets the default horizontal offset for the left side. This value is
    * initially set to 0.
    */
   void setLeftSpread(final double leftSpread) {
      this.leftSpread = leftSpread;
   }

   /**
    * Sets the minimum spacing of nodes occupying the left or right side.
    */
   void setMinimumSpacing(final double minimumSpacing) {
      this.minimumSpacing = minimumSpacing;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void doLayout(
      @Nonnull final Node2 node,
      @Nonnull final AttributeMap offsets) {
      boolean lenient = isLenient();
      this.graph = (Graph) node.getGraph();
      try {
         // For a node with no children this is -1, so no child can match the north placement.
         final int lastIndex = node.outDegree() - 1;

         int index = 0;

         // When mirrored, placement starts on the west, and the toggle below keeps every child on
         // the west.
         boolean right = !mirrored;

         // create a reader for the left-right wish
         final Reader lr = graph.getReader(LEFT_RIGHT_DP_KEY);

         // assign a placement direction to each child
         for (Edge it = node.firstOutEdge(); it != null; it = it.nextOutEdge()) {
            if (!lenient)
               return;

            final Node2 adj = it.getTarget();

            // evaluate the left-right wish, but allow for overriding it
            // if mirror is true
            if (lr != null && !mirrored)
               right = lr.readBoolean(adj);

            // determine the placement direction
            byte dir;
            // The last child goes north only when alternate is set, whatever side it would
            // otherwise take.
            if (alternate && index == lastIndex)
               dir = (byte) Direction.NORTH.getValue();
            else if (right)
               dir = (byte) Direction.EAST.getValue();
            else
               dir = (byte) Direction.WEST.getValue();

            // alternate the sides unless mirrored
            if (mirrored || right)
               right = false;
            else
               right = true;

            // set the node direction
            offsets.put(adj, encodeDirection(Direction.fromValue(dir)));
            ++index;
         }
      } catch (final Throwable e) {
         // The graph reference is cleared on both the normal and the exceptional path, so the
         // placer holds no graph between calls.
         graph = null;
         throw e;
      }
      graph = null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   @Nonnull
   protected Direction directionOf(@Nonnull final Node2 node) {
      throw new IllegalStateException("Should not be called");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   @Nonnull
   protected Box placeNode(
      @Nonnull final Node2 node,
      @Nonnull final Direction direction) {
      boolean strict = isStrictMode();

      // check whether this node is inside a subtree to place
      if (pendingEdges != null && pendingEdges.contains(node))
         return placeSubtree(node, direction);

      // the box the will be the parent of the current node
      final Box box = createSecondaryPlacement(node);

      // the current node as a box
      final Box nodeBox = createSecondaryPlacement(node);

      // check whether the node has no children at all
      if (node.outDegree() == 0) {
         // For a leaf, the port offsets go to the node box, which is returned.
         applyPortOffsets(node, direction, nodeBox);
         return nodeBox;
      }

      // check whether the parent of the node was bundled
      final boolean specialAlignment =
         node.inDegree() > 0
            && pendingEdges != null
            && pendingEdges.contains(node.firstInEdge().source());

      final Edge first = node.firstOutEdge();
      if (first == null)
         return box;

      final Reader lr = graph.getReader(LEFT_RIGHT_DP_KEY);

      double rightSide = Double.NEGATIVE_INFINITY;
      double leftSide = Double.POSITIVE_INFINITY;

      // determine the extent of the edge end points
      double top = Double.POSITIVE_INFINITY;
      double bottom = Double.NEGATIVE_INFINITY;
      for (Edge it = first; it != null; it = it.nextOutEdge()) {
         final Point location = getTransformedBounds(it);
         if (strict)
            break;
         if (top > location.getY())
            top = location.getY();
         if (leftSide > location.getX())
            leftSide = location.getX();
         if (rightSide < location.getX())
            rightSide = location.getX();
      }

      // compute the spreading fuzz
      double delta = leftSpread > rowDistance ? leftSpread - rowDistance : 0.0;

      // rows of the children on both sides of the node
      final Extent leftRow =
         new Extent(-Double.MAX_VALUE, Double.MAX_VALUE, nodeBox.getBottom() + delta);
      final Extent rightRow =
         new Extent(-Double.MAX_VALUE, Double.MAX_VALUE, nodeBox.getBottom() + delta);

      final Extent extent0 =
         new Extent(-Double.MAX_VALUE, Double.MAX_VALUE, leftSide);
      final Extent extent1 =
         new Extent(-Double.MAX_VALUE, Double.MAX_VALUE, rightSide);

      // current next to be placed node index
      int leftIndex = 0, rightIndex = 0;
      boolean left = true;

      int index = 0;
      final int lastIndex = node.outDegree() - 1;

      // iterate over all children
      final EdgeIterator iterator = node.outEdges(null);
      for (; iterator.hasNext(); iterator.advance()) {
         final Edge adjEdge = iterator.currentEdge();
         final Node2 adj = adjEdge.getTarget();

         if (strict)
            return box;

         // query for direction of i'th node
         if (lr != null)
            left = !lr.readBoolean(adj);

         // get the box representing the next child
         final Box nb = createPrimaryPlacement(adj);
         double eOffset = rowDistance;

         if (alternate && index == lastIndex && !mirrored) {
            // place the last child behind the node
            final Point ownEndPoint = getTransformedBounds(adjEdge);
            double ext4x = ownEndPoint.getX();

            // set a preset width
            ext4x -= (nb.getMaxX() - nb.getMinX()) * 0.5;
            nb.moveLeftTo(ext4x);

            if (specialAlignment)
               if (index == 0)
                  eOffset = 0.5 * rowDistance - .5;

            final Extent yUp = Layout.widen(rightRow.copy(false, false), nodeDistance, nodeDistance);
            final Extent yDown = Layout.widen(leftRow.copy(false, false), nodeDistance, nodeDistance);

            // The lower of the two rows is used, so the north child respects the tighter
            // of the left and right rows.
            final double upHeight =
               Math.max(yDown.max(), yUp.max());

            nb.moveBelow(new Extent(upHeight), eOffset);
            final TargetBound target = createEdgeRouter(adjEdge, nb);
            nb.prepare();
            target.appendTargets();
         } else if (left && !mirrored) {
            // The spacing is never below nodeDistance; minimumSpacing can only raise it.
            nb.moveLeftTo(extent0.min() - Math.max(nodeDistance, minimumSpacing) - (nb.getMaxX() - nb.getMinX()));

            // create target bounds.
            final TargetBound target = createEdgeRouter(adjEdge, nb);
            if (specialAlignment)
               if (leftIndex == 0)
                  eOffset = 0.5 * rowDistance - .5;

            final Extent ext0 = Layout.widen(leftRow.copy(false, false), nodeDistance, nodeDistance);
            nb.moveBelow(ext0, eOffset);
            target.moveToMinY(0);
            nb.prepare();

            target.appendTargets();

            // place box at this x-offset
            leftRow.set(-Double.MAX_VALUE, Double.MAX_VALUE, nb.getMaxY());

            // alternate position
            left = !left;
            ++leftIndex;
         } else {
            nb.moveLeftTo(extent1.max() + Math.max(nodeDistance, minimumSpacing));

            // create target bounds.
            final TargetBound target = createEdgeRouter(adjEdge, nb);

            if (specialAlignment)
               if (rightIndex == 0)
                  eOffset = 0.5 * rowDistance - .5;

            final Extent ext1 = Layout.widen(rightRow.copy(false, false), nodeDistance, nodeDistance);
            nb.moveBelow(ext1, eOffset);
            target.moveToMinX(0);
            nb.prepare();

            target.appendTargets();
            rightRow.set(-Double.MAX_VALUE, Double.MAX_VALUE, nb.getMaxY());

            // alternate position
            left = !left;
            ++rightIndex;
         }

         // adjust box height
         final double h = nb.getMaxY();
         // Records the largest child height, not a coordinate, so the box height below mixes top
         // with a height.
         bottom = Math.max(bottom, h);

         // store the child
         box.add(nb);
         index++;
      }

      // The box width spans the extreme x of the edge end points found above.
      box.setBounds(new Extent(leftSide, rightSide, top));
      applyPortOffsets(node, direction, box);

      return box;
   }

   /**
    * Places a marked node and all of its successors.
    * 
    * @param node
    *           the node whose subtree is to place.
    * @param direction
    *           the overall edge path orientation.
    * @return the subtree box.
    */
   private Box placeSubtree(
      final Node2 node,
      final Direction direction) {
      // the box the will be the parent of the current node
      final Box box = createSecondaryPlacement(node);
      // Moves the box so its bottom sits half a row plus half a unit above zero. For example,
      // rowDistance 20 gives y = -10.5.
      box.moveBelow(new Extent(-box.getMaxY() + box.getMinY() - rowDistance * 0.5 - .5), 0.0);

      final Extent extent = new Extent(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0);
      final Extent extent2 =
         new Extent(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0);

      // Iterate over all children.
      boolean lenient = AbstractLayouter.isLenient();
      EdgeIterator children = node.outEdges(null);
      while (children.hasNext()) {

         final Edge adjEdge = children.currentEdge();
         final Node2 adj = adjEdge.getTarget();

         // Place each child and store them.
         final Box nextBox = createPrimaryPlacement(adj);
         nextBox.moveBelow(extent2, 0.0);

         // fit into extent
         final Extent ext = extent.copy(false, false);
         // Each child is fitted with a gap of spacing against the children already placed.
         nextBox.moveLeftTo(ext.max() + spacing);

         extent
            .set(
               -Double.MAX_VALUE,
               Double.MAX_VALUE,
               nextBox.getMaxX());
         box.add(nextBox);
         nextBox.prepare();
         children.advance();

         if (!lenient)
            break;
      }

      // align the incoming vertices
      Alignment.CENTER.align(
         box,
         placements,
         spacing);
      box.prepare();

      // extent2 is reset before the routing bound reads its size.
      extent2.set(-Double.MAX_VALUE, Double.MAX_VALUE, 0.0);

      // Create a routing bound to route all incoming edges.
      final RoutingBound routing =
         new RoutingBound(new Point(0.0, extent2.max()));

      // finally process each of the children edges
      children = node.outEdges(null);
      while (children.hasNext()) {
         final Edge adjEdge = children.currentEdge();
         final Node2 adj = adjEdge.getTarget();

         // get the box representing the next child
         final Box nextBox = createPrimaryPlacement(adj);
         final TargetBound target = createEdgeRouter(adjEdge, nextBox);
         target.addBound(routing);
         target.moveToMaxX(1);
         target.moveToMinX(0);
         target.finish();
         children.advance();

         if (!lenient)
            return box;
      }

      applyPortOffsets(node, direction, box);

      return box;
   }

   /**
    * Binds the sides of the given box according to the placement direction
    * and the side of the edge label of the node.
    * 
    * @param node
    *           the node whose tree is to place.
    * @param direction
    *           the overall edge path orientation.
    * @param box
    *           the currently composed geometry information.
    */
   private void applyPortOffsets(
      final Node2 node,
      final Direction direction,
      final Box box) {
      // The switch cases below fall through into the following labels, even across directions, so
      // a change in one case also reaches every later case.
      boolean strict = AbstractLayouter.isStrictMode();

      // nothing to do for a node without an edge
      if (node.firstInEdge() == null)
         return;

      final EdgeLabel labelNode = findDirection(node);
      final PairBounds bindings = createNodeRouter(node, box);
      switch (direction) {
         case NORTH:
            switch (labelNode.getSide()) {
               default:
                  if (!strict)
                     break;
               case EAST:
                  bindings.moveToMaxXScaled(0, true);
                  if (!strict)
                     break;
               case SOUTH:
                  bindings.moveToMinYScaled(0, true);
                  bindings.moveToMaxXScaled(0, true);
                  if (!strict)
                     break;
               case WEST:
                  bindings.alignToMinYScaled(0, true);
            }
            if (!strict)
               break;
         case EAST:
            switch (labelNode.getSide()) {
               case NORTH:
                  bindings.moveToMinXScaled(0, true);
                  if (!strict)
                     break;
               default:
                  if (!strict)
                     break;
               case SOUTH:
                  bindings.moveToMinYScaled(0, true);
                  if (!strict)
                     break;
               case WEST:
                  bindings.alignToMinYScaled(0, true);
                  bindings.moveToMinXScaled(1, true);
            }
            if (!strict)
               break;
         case SOUTH:
            switch (labelNode.getSide()) {
               case NORTH:
                  bindings.moveToMinXScaled(0, true);
                  bindings.alignToMinYScaled(1, true);
                  if (!strict)
                     break;
               default:
                  bindings.moveToMaxXScaled(1, true);
                  if (!strict)
                     break;
               case SOUTH:
                  bindings.moveToMinYScaled(0, true);
                  bindings.moveToMaxXScaled(1, true);
                  if (!strict)
                     break;
               case WEST:
                  bindings.alignToMinYScaled(1, true);
            }
            if (!strict)
               break;
         case WEST:
            switch (labelNode.getSide()) {
               case NORTH:
                  bindings.moveToMinXScaled(0, true);
                  if (!strict)
                     break;
               case EAST:
                  bindings.moveToMaxXScaled(0, true);
                  bindings.moveToMinXScaled(0, true);
                  if (!strict)
                     break;
               case SOUTH:
                  bindings.moveToMinYScaled(0, true);
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }

      box.prepare();
   }

   /**
    * Gibt an, ob der letzte Kindknoten nördlich des Knotens platziert wird.
    */
   public boolean isAlternate() {
      return alternate;
   }

   /**
    * Bestimmt, ob der letzte Kindknoten nördlich des Knotens platziert
    * werden soll.
    */
   public void setAlternate(final boolean alternate) {
      this.alternate = alternate;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   @Nullable
   public Comparator<Object> createOrderComparator() {
      return new PositionComparator(this);
   }

   /**
    * If an edge router for extensive edges is used then this phase creates one
    * bundle for the children of the given node when more than one branch is
    * to be used.
    */
   @Override
   @Nullable
   public EdgeRouter createChildLayout(
      @Nonnull final Layout layout,
      @Nonnull final Graph graph,
      @Nonnull final Node2 node) {
      // The set is created lazily on the first call. Later calls skip the children of a bundled
      // node, so bundles never nest.
      if (pendingEdges == null) {
         pendingEdges = new HashSet();
      } else
         // omit any child node of a bundled node
         if (node.inDegree() > 0
            && pendingEdges.contains(node.firstInEdge().source()))
            return null;

      // compute the bundle size
      final int bundleSize = Math.min(getBranchCount(), node.outDegree());
      if (bundleSize <= 1)
         return null;

      // remember the node
      pendingEdges.add(node);

      // create the bundle object
      return new EdgeBundle(this, graph, node, bundleSize, layout);
   }

   /**
    * @param mirrored
    *           the mirrored to set
    */
   void setMirrored(final boolean mirrored) {
      this.mirrored = mirrored;
   }

   /**
    * @return the mirrored
    */
   boolean isMirrored() {
      return mirrored;
   }

   /**
    * Creates a new <code>EdgeFilter</code> instance for the given port data.
    */
   @Nonnull
   public static final Reader createEdgeFilter(
      @Nonnull final Reader portData) {
      return new EdgeFilter(portData);
   }

   /** If <code>true</code> the last child is placed north of its parent. */
   private boolean alternate = true;

   /** The vertical distance between neighboring nodes placed together. */
   private double nodeDistance = 20.0;

   /** The horizontal distance between nodes in adjacent rows of the layout. */
   private double rowDistance = 20.0;

   /**
    * The default horizontal offset for the left side.
    */
   private double leftSpread = 0.0;

   /**
    * The minimum spacing of nodes occupying the left or right side.
    */
   private double minimumSpacing = 0.0;

   /**
    * If <code>true</code> then left and right of node are swapped.
    */
   private boolean mirrored;

   /**
    * Describes the number of branches when extensive edges are processed.
    */
   private int branchCount = 1;

   /**
    * The set of nodes for which bundles were created.
    */
   private HashSet pendingEdges;

}
