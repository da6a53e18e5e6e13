/*
 * Runs a force-directed layout that keeps nodes inside a grid of ports along x and column infos
 * along y, and can also handle node groups. Solver.beforeLayout adds one extra graph node per grid
 * line. Solver.apply wraps those nodes in RowBand and ColumnBand objects and records in a NodeInfo
 * which bands enclose each node. Solver.afterLayout writes the band positions back into the ports
 * and column infos and then removes the extra nodes. In between, the band forces hold band nodes
 * apart and ordinary nodes between their bands, ConstraintForce repositions bands and clamps
 * nodes, SpringForce pulls along edges and RepulsionForce pushes node pairs apart. When horizontal
 * is set, ForceSet sizes group nodes from their children and ties members to their parents through
 * a CollisionIndex that exists from its pre stage to its late stage.
 */
package app.layout2;

import app.graph2.Cursor2;
import app.graph2.Connectivity;
import app.graph2.ConnectedEdges;
import app.graph2.CostCalculator;
import app.graph2.CycleDetector;
import app.graph2.DefaultReader;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.Factory;
import app.graph2.Reader;
import app.graph2.Rectangle2;
import app.graph2.Sorting;
import app.layout.Analysis;
import app.layout.CollisionIndex;
import app.layout.ColumnInfo;
import app.layout.Connector;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Port;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Replaces the base settings' edge and pair force models and registers the band machinery of a
 * LayoutState, plus a ForceSet when horizontal is true.
 */
class BandGuide extends ForceLayoutSettings {
   
   /**
    * Only an inertia of exactly 1.0 counts. Nodes matched here bound band positions through
    * addFirst and addLast and are skipped by clampToBands.
    */
   static final boolean isFixedX(LayoutNode node) {
      return node.getInertia() == 1.0;
   }

   /**
    * A node fixed in either direction counts. RepulsionForce ignores such nodes, and Solver.apply
    * gives them no NodeInfo, so nodeInfoOf returns null for them.
    */
   static final boolean isFixed(LayoutNode node) {
      return node.isRowFixed() || node.isColumnFixed();
   }

   // true if node1 is an ancestor of node2
   static final boolean areLinked(LayoutNode node1, LayoutNode node2) {
      final int[] array = Guard.getGuard();
      // A non-compound node1 cannot be anyone's ancestor, so the parent walk is skipped.
      if (!node1.isCompound())
         return false;
      // Walks parent links upward from node2's parent. The loop ends with found set to node1 when
      // it is met, or to null once the chain runs out, as for a top-level node2.
      LayoutNode node = node2.getParent();
      LayoutNode found;
      while (true) {
         if (node != null) {
            found = node;
            if (array == null)
               break;
            if (found != node1) {
               node = node.getParent();
               if (array != null)
                  continue;
            }
         }
         found = node;
         break;
      }
      return found != null;
   }

   /**
    * Band state and stages, installed whatever the value of horizontal. Its fields are filled by
    * the Solver on each run.
    */
   private final LayoutState columns;

   /**
    * Group stages and forces, installed only when horizontal is true.
    */
   private final ForceSet rows;

   private final boolean horizontal;

   /**
    * Both helpers are created up front even when horizontal is false, so SpringForce can read
    * columns at any time.
    */
   public BandGuide(boolean horizontal) {
      this.horizontal = horizontal;
      rows = new ForceSet();
      columns = new LayoutState();
   }

   /**
    * Registers the Solver as handler and as pre stage, so bands exist before the main stage and
    * forces read them. ConstraintForce becomes the main stage, and the three band forces are added
    * with the same Direction3 settings.
    */
   @Override
   public void install(LayoutPipeline model) {
      super.install(model);
      model.addHandler(columns.getNodeSpring());
      model.addPreStage(columns.getColumnPosition());
      model.addMainStage(columns.getSpringPosition());
      model.addForce(new Direction3(columns.getNodeRepulsion(), Direction3.DEFAULT_MODE, 0.0, 200.0));
      model.addForce(new Direction3(columns.getNodeForces(), Direction3.DEFAULT_MODE, 0.0, 200.0));
      model.addForce(new Direction3(columns.getRowSprings(), Direction3.DEFAULT_MODE, 0.0, 200.0));
      // In horizontal mode the default stages are turned off and the group stages run in the order
      // size, bounds, clear. The CollisionIndex built in the pre stage therefore lives until the
      // late stage disposes it.
      if (horizontal) {
         model.setUseDefaultStages(false);
         model.addPreStage(rows.sizeUpdater());
         model.addMainStage(rows.boundsUpdater());
         model.addLateStage(rows.clearAction());
         model.addForce(new Direction3(rows.parentSpringForce(), Direction3.DEFAULT_MODE, 0.0, 200.0));
         model.addForce(new Direction3(rows.childForce(), Direction3.DEFAULT_MODE, 0.0, 200.0));
      }
   }

   /**
    * Fills the node repulsion slot with SpringForce, which acts along a node's edges and needs
    * this instance to reach the band cells.
    */
   @Override
   StepFactory createNodeRepulsionModel() {
      return new SpringForce(this);
   }

   /**
    * Fills the edge attraction slot with the pairwise RepulsionForce.
    */
   @Override
   StepFactory createEdgeAttractionModel() {
      return new RepulsionForce();
   }
   
   /**
    * Reads the exponent of the RepulsionForce model. The cast fails if edgeAttraction holds any
    * other model type.
    */
   @Override
   public int getEdgeAttractionMode() {
      return ((RepulsionForce) edgeAttraction.getModel()).getExponent();
   }

   @Override
   public void setEdgeAttractionMode(int n) {
      ((RepulsionForce) edgeAttraction.getModel()).setExponent(n);
   }

   /**
    * Reads SpringForce's strength, the exponent it uses for edges that get neither a cell nor a
    * parent adjustment.
    */
   @Override
   public int getNodeRepulsionMode() {
      return ((SpringForce) nodeRepulsion.getModel()).getStrength();
   }

   @Override
   public void setNodeRepulsionMode(int n) {
      ((SpringForce) nodeRepulsion.getModel()).setStrength(n);
   }

   /**
    * Group stages and forces that share the index and nodeList fields. SizeUpdater fills them,
    * BoundsUpdater and ChildForce read them, and ClearAction disposes the index. While index is
    * null, as for a graph without groups, BoundsUpdater and ChildForce do nothing.
    */
   final static class ForceSet {

      private Visitor boundsUpdater;

      private Visitor sizeUpdater;

      private StepFactory childForce;

      private ParentSpringForce parentSpringForce;

      /**
       * Descendants of the index root as returned by getDescendants. It is null until SizeUpdater
       * runs on a grouped graph.
       */
      private NodeList2 nodeList;

      CollisionIndex index;

      /**
       * Main stage that moves each visible group's radius toward half the box its children span.
       * It blends 40% of the old radius with 60% of the new one so radii change gradually between
       * steps.
       */
      final static class BoundsUpdater implements Visitor {

         private final ForceSet owner;

         /**
          * Example: an old radius of 100 and children spanning x from 0 to 300 give a half extent
          * of 150, so the new radius is 0.4·100 + 0.6·150 = 130. The floor of 50 keeps a group
          * with small children from collapsing.
          */
         @Override
         public final void apply(LayoutContext imodel, GraphView tb) {
            final int[] array = Guard.getGuard();
            final CollisionIndex index = owner.index;
            // index is null when the latest pre stage found no groups, or after ClearAction has
            // run.
            if (index != null) {
               ListNode iterator = owner.nodeList.head();
               groups: do {
                  if (iterator == null)
                     return;
                  final Node2 node = (Node2) iterator.value();
                  if (index.isGroupNode(node) && !tb.getNode(node).isHidden()) {
                     final NodeList2 list = index.getChildren(node);
                     // Minimum bounds start at MAX_VALUE and maximum bounds at -MAX_VALUE so the
                     // first child sets both. A group without children keeps these values, its
                     // spans become negative, and the floor of 50 wins.
                     double d2 = Double.MAX_VALUE;
                     double d = Double.MAX_VALUE;
                     double d3 = Double.MAX_VALUE;
                     double d4 = -Double.MAX_VALUE;
                     double d5 = -Double.MAX_VALUE;
                     double d6 = -Double.MAX_VALUE;
                     ListNode entry = list.firstCell();
                     while (entry != null) {
                        final LayoutNode node3 = tb.getNode((Node2) entry.value());
                        final double x = node3.getX();
                        final double y = node3.getY();
                        final double z = node3.getZ();
                        final double r = node3.getRadius();
                        // Each child is treated as a sphere of its radius, so the box covers x±r,
                        // y±r and z±r.
                        d2 = Math.min(d2, x - r);
                        d4 = Math.max(d4, x + r);
                        d = Math.min(d, y - r);
                        d5 = Math.max(d5, y + r);
                        d3 = Math.min(d3, z - r);
                        d6 = Math.max(d6, z + r);
                        entry = entry.next();
                        if (array == null)
                           continue groups;
                        if (array == null)
                           break;
                     }
                     final GraphView.ScratchPool dataOf = tb.getNode(node);
                     // Half of the widest of the three box spans, never below 50.
                     final double max = Math.max(50.0,
                           Math.max(Math.max((d4 - d2) / 2.0, (d5 - d) / 2.0), (d6 - d3) / 2.0));
                     dataOf.setRadius(dataOf.getRadius() * 0.4 + max * 0.6);
                  }
                  iterator = iterator.next();
               } while (array != null);
            }
         }

         BoundsUpdater(ForceSet owner) {
            this.owner = owner;
         }
      }

      /**
       * Late stage that releases the CollisionIndex. The null index afterwards keeps ChildForce
       * and BoundsUpdater idle until the next SizeUpdater run.
       */
      private final static class ClearAction implements Visitor {

         private final ForceSet owner;

         @Override
         public final void apply(LayoutContext imodel, GraphView tb) {
            if (owner.index != null) {
               owner.index.dispose();
               owner.index = null;
            }
         }

         public ClearAction(ForceSet owner) {
            this.owner = owner;
         }
      }

      /**
       * Pre stage that rebuilds the group index from the current graph. It marks group nodes
       * compound, links members to their group's layout node, and sets each visible group's size
       * and radius from its children.
       */
      final static class SizeUpdater implements Visitor {

         private final ForceSet owner;

         @Override
         public final void apply(LayoutContext imodel, GraphView tb) {
            // Cleared first so that a graph which has lost its groups leaves no stale index or
            // list behind.
            owner.index = null;
            final int[] array = Guard.getGuard();
            owner.nodeList = null;
            final Graph graph = tb.getGraph();
            // Without groups nothing else is set up, so the other group pieces stay idle.
            if (!CollisionIndex.isGrouped(graph))
               return;
            owner.index = new CollisionIndex(graph);
            final NodeIterator iterator = graph.nodes();
            ForceSet target;
            while (true) {
               if (iterator.hasNext()) {
                  final Node2 node = iterator.node();
                  final GraphView.ScratchPool data = tb.getNode(node);
                  target = owner;
                  if (array == null)
                     break;
                  // The compound mark lets areLinked treat group nodes as possible ancestors.
                  if (target.index.isGroupNode(node))
                     data.setCompound(true);
                  // Direct members of the root get no parent, so ParentSpringForce leaves
                  // top-level nodes alone.
                  if (owner.index.getParent(node) != owner.index.getRoot())
                     data.setParent(tb.getNode(owner.index.getParent(node)));
                  iterator.advance();
                  if (array != null)
                     continue;
               }
               target = owner;
               break;
            }
            // The same descendant list is kept for BoundsUpdater, so both stages walk the same
            // nodes.
            target.nodeList = owner.index.getDescendants(owner.index.getRoot());
            // Half the node spacing plus half the scale. Example: spacing 20 and scale 40 give 30.
            final double n = imodel.getNodeSpacing() * 0.5 + imodel.getScale() * 0.5;
            ListNode cell = owner.nodeList.head();
            while (cell != null) {
               final Node2 node = (Node2) cell.value();
               group: {
                  if (owner.index.isGroupNode(node) && !tb.getNode(node).isHidden()) {
                     double squares = 0.0;
                     final NodeList2 members = owner.index.getChildren(node);
                     double d2 = Double.MAX_VALUE;
                     double d = Double.MAX_VALUE;
                     double d3 = Double.MAX_VALUE;
                     double d4 = -Double.MAX_VALUE;
                     double d5 = -Double.MAX_VALUE;
                     double d6 = -Double.MAX_VALUE;
                     ListNode entry = members.firstCell();
                     while (entry != null) {
                        final LayoutNode node3 = tb.getNode((Node2) entry.value());
                        final double radius = node3.getRadius();
                        // Each child adds 3r². Dividing by count+1 below gives a mean square
                        // damped by one extra slot.
                        squares += radius * radius * 3.0;
                        final double x = node3.getX();
                        final double y = node3.getY();
                        final double z = node3.getZ();
                        final double r = node3.getRadius();
                        d2 = Math.min(d2, x - r);
                        d4 = Math.max(d4, x + r);
                        d = Math.min(d, y - r);
                        d5 = Math.max(d5, y + r);
                        d3 = Math.min(d3, z - r);
                        d6 = Math.max(d6, z + r);
                        entry = entry.next();
                        if (array == null)
                           break group;
                        if (array == null)
                           break;
                     }
                     // Example with n = 30 and two children of radius 10: squares is 600, n2 =
                     // sqrt(600/3) + 27 ≈ 41.1, n3 = sqrt(41.1²·2)/2 + 30 ≈ 59.1, and the size set
                     // below is ≈ 53.2.
                     final double n2 = Math.sqrt(squares / (members.size() + 1)) + n * 0.9;
                     final double n3 = Math.sqrt(n2 * n2 * members.size()) * 0.5 + n;
                     final GraphView.ScratchPool groupData = tb.getNode(node);
                     // ParentSpringForce halves this size to get the distance a member may sit
                     // from the group center. The radius below is the child bounding radius with
                     // the same floor of 50 as in BoundsUpdater.
                     groupData.setSize(n3 * 0.9);
                     groupData.setRadius(Math.max(50.0,
                           Math.max(Math.max((d4 - d2) / 2.0, (d5 - d) / 2.0), (d6 - d3) / 2.0)));
                  }
                  cell = cell.next();
               }
               if (array == null)
                  break;
            }
         }

         SizeUpdater(ForceSet owner) {
            this.owner = owner;
         }
      }

      /**
       * Pulls a group node toward each of its children, so the group center follows its members.
       */
      final static class ChildForce implements StepFactory {

         private int mode;

         private final ForceSet owner;

         /**
          * Sums one pull per child along the child-minus-center vector. Mode 1 uses the factor
          * 1/radius and mode 2 uses dist/radius², giving magnitudes dist/radius and
          * (dist/radius)²; other modes go through MathUtil.power. Example: radius 50, a child 100
          * away and mode 1 give a magnitude of 2.
          */
         @Override
         public final Vector2D create(LayoutNode node, LayoutContext imodel, ForceAccumulator forceProxy) {
            final int[] array = Guard.getGuard();
            final Node2 obj = node.getRefNode();
            // With no index, or for a node that is not a group, the proxy is returned unchanged.
            if (owner.index != null && owner.index.isGroupNode(obj)) {
               final Vector2D center = node.getCenter();
               final GraphView graphModel = imodel.getLayoutGraph();
               double radius = node.getRadius();
               ListNode entry = owner.index.getChildren(obj).firstCell();
               do {
                  if (entry == null)
                     return forceProxy;
                  final Vector2D a = graphModel.getNode((Node2) entry.value()).getCenter();
                  final double n = a.getX() - center.getX();
                  final double n2 = a.getY() - center.getY();
                  final double n3 = a.getZ() - center.getZ();
                  final double sqrt = Math.sqrt(n * n + n2 * n2 + n3 * n3);
                  // A child within 0.001 of the center gives no usable direction and is skipped. A
                  // zero radius is raised to 0.001 to keep the divisions finite.
                  if (!(sqrt < 0.001)) {
                     if (radius == 0.0)
                        radius = 0.001;
                     double n5;
                     scaled: {
                        power: {
                           switch (mode) {
                              case 1:
                                 n5 = 1.0 / radius;
                                 if (array == null)
                                    break;
                                 break scaled;
                              case 2:
                                 break;
                              default:
                                 break power;
                           }
                           n5 = sqrt / (radius * radius);
                           if (array != null)
                              break scaled;
                        }
                        n5 = MathUtil.power(sqrt / radius, mode) / sqrt;
                     }
                     forceProxy.add(n * n5, n2 * n5, n3 * n5);
                  }
                  entry = entry.next();
               } while (array != null);
            }
            return forceProxy;
         }

         public final int getMode() {
            return mode;
         }

         public final void setMode(int mode) {
            this.mode = mode;
         }

         ChildForce(ForceSet owner) {
            mode = 1;
            this.owner = owner;
         }
      }

      /**
       * Pulls a member back toward its parent group once it lies farther than half the parent's
       * size from the parent center.
       */
      final static class ParentSpringForce implements StepFactory {

         private int mode;

         /**
          * Uses set, so any value already in the accumulator is replaced rather than added to. The
          * excess n4 beyond half the size is divided by that half size and raised to mode. A
          * parent whose radius exceeds its size multiplies the pull by sqrt(radius/size).
          */
         @Override
         public final Vector2D create(LayoutNode node, LayoutContext imodel, ForceAccumulator forceProxy) {
            final int[] array = Guard.getGuard();
            final LayoutNode parent = node.getParent();
            // Top-level nodes and members of hidden groups get no pull.
            if (parent != null) {
               if (!parent.isHidden()) {
                  final Vector2D center = node.getCenter();
                  final Vector2D a = parent.getCenter();
                  final double n = a.getX() - center.getX();
                  final double n2 = a.getY() - center.getY();
                  final double n3 = a.getZ() - center.getZ();
                  final double sqrt = Math.sqrt(n * n + n2 * n2 + n3 * n3);
                  final double n4 = sqrt - parent.getSize() * 0.5;
                  // Inside the allowed distance the proxy is returned untouched.
                  if (n4 < 0.001)
                     return forceProxy;
                  double n6 = parent.getSize() * 0.5;
                  if (n6 == 0.0)
                     n6 = 0.001;
                  double n7;
                  scaled: {
                     power: {
                        switch (mode) {
                           case 1:
                              n7 = n4 / (n6 * sqrt);
                              if (array == null)
                                 break;
                              break scaled;
                           case 2:
                              break;
                           default:
                              break power;
                        }
                        n7 = n4 * n4 / (n6 * n6 * sqrt);
                        if (array != null)
                           break scaled;
                     }
                     n7 = MathUtil.power(n4 / n6, mode) / sqrt;
                  }
                  // Example: size 100, distance 80 and mode 1 give an excess of 30 over a half
                  // size of 50, a magnitude of 0.6. A parent radius of 400 doubles it to 1.2.
                  if (parent.getRadius() > parent.getSize())
                     n7 *= Math.sqrt(parent.getRadius() / parent.getSize());
                  forceProxy.set(n * n7, n2 * n7, n3 * n7);
               }
            }
            return forceProxy;
         }

         public final int getMode() {
            return mode;
         }

         public final void setMode(int mode) {
            this.mode = mode;
         }

         ParentSpringForce() {
            mode = 1;
         }
      }

      public final Visitor boundsUpdater() {
         return boundsUpdater;
      }

      public final Visitor sizeUpdater() {
         return sizeUpdater;
      }

      public final StepFactory childForce() {
         return childForce;
      }

      public final ParentSpringForce parentSpringForce() {
         return parentSpringForce;
      }

      public final Visitor clearAction() {
         return new ClearAction(this);
      }

      public ForceSet() {
         boundsUpdater = new BoundsUpdater(this);
         sizeUpdater = new SizeUpdater(this);
         childForce = new ChildForce(this);
         parentSpringForce = new ParentSpringForce();
      }
   }

   /**
    * Pushes a node away from other visible, non-fixed nodes that are neither its ancestor nor its
    * descendant. The push weakens as the gap between their spheres grows.
    */
   final static class RepulsionForce implements StepFactory {

      private int exponent;

      /**
       * The gap is the center distance minus both radii, floored at 0.001 so touching or
       * overlapping spheres give a large but finite push. The magnitude is (scale/gap)^exponent.
       * Example: scale 40, centers 100 apart and radii of 10 each give a gap of 80, and with
       * exponent 3 a push of 0.5³ = 0.125 away from the other node.
       */
      @Override
      public final Vector2D create(LayoutNode node, LayoutContext imodel, ForceAccumulator forceProxy) {
         final int[] array = Guard.getGuard();
         // Fixed nodes get no repulsion, and they are also skipped as sources below.
         if (BandGuide.isFixed(node))
            return forceProxy;
         final Node2 obj = node.getRefNode();
         final Vector2D center = node.getCenter();
         final GraphView graphModel = imodel.getLayoutGraph();
         final double radius = node.getRadius();
         final NodeIterator iterator = graphModel.getGraph().nodes();
         while (iterator.hasNext()) {
            final Node2 obj2 = iterator.node();
            if (obj2 != obj) {
               final LayoutNode node2 = graphModel.getNode(obj2);
               if (!node2.isHidden()) {
                  if (!BandGuide.isFixed(node2)) {
                     // Ancestor and descendant pairs are skipped in both directions, so a group
                     // does not push its own members out.
                     if (!BandGuide.areLinked(node, node2) && !BandGuide.areLinked(node2, node)) {
                        final Vector2D a = node2.getCenter();
                        final double n = center.getX() - a.getX();
                        final double n2 = center.getY() - a.getY();
                        final double n3 = center.getZ() - a.getZ();
                        final double sqrt = Math.sqrt(n * n + n2 * n2 + n3 * n3);
                        // Coincident centers give no direction, so they add nothing.
                        if (sqrt != 0.0) {
                           final double max = Math.max(sqrt - (radius + node2.getRadius()), 0.001);
                           final double scale = imodel.getScale();
                           double n4;
                           scaled: {
                              power: {
                                 switch (exponent) {
                                    case 1:
                                       n4 = scale / (max * sqrt);
                                       if (array == null)
                                          break;
                                       break scaled;
                                    case 2:
                                       break;
                                    default:
                                       break power;
                                 }
                                 n4 = scale * scale / (max * max * sqrt);
                                 if (array != null)
                                    break scaled;
                              }
                              n4 = MathUtil.power(scale / max, exponent) / sqrt;
                           }
                           forceProxy.add(n * n4, n2 * n4, n3 * n4);
                        }
                     }
                  }
               }
            }
            iterator.advance();
            if (array == null)
               break;
         }
         return forceProxy;
      }

      public final int getExponent() {
         return exponent;
      }

      public final void setExponent(int exponent) {
         this.exponent = exponent;
      }

      RepulsionForce() {
         // The default exponent of 3 makes the repulsion fade quickly once spheres are apart.
         exponent = 3;
      }
   }

   /**
    * Pulls a node toward its edge neighbours. The edge's rest value is lengthened for neighbours
    * in other grid cells and scaled for neighbours under a different parent.
    */
   final static class SpringForce implements StepFactory {

      private int strength;

      private int minDistance;

      private int maxDistance;

      /**
       * Multiplier on the edge value when both ends are in the same cell but have different
       * parents.
       */
      private double factor;

      private final BandGuide owner;

      /**
       * Same value as the per-cell amount that create adds to the edge value.
       */
      private final static int PENALTY_SCALE = 100;

      // distance in grid cells between the cells of two nodes
      private double cellDistance(LayoutNode node1, LayoutNode node2) {
         final int[] array = Guard.getGuard();
         // Without bands, for example between runs or when the analysis was missing, no cell
         // penalty applies.
         if (owner.columns.rowBands == null)
            return 0.0;
         final LayoutState.NodeInfo nodeInfo = owner.columns.nodeInfoOf(node1);
         final LayoutState.NodeInfo nodeInfo2 = owner.columns.nodeInfoOf(node2);
         // Nodes without a NodeInfo, such as fixed nodes, also count as distance 0.
         if (nodeInfo != null && nodeInfo2 != null) {
            final int n = nodeInfo.rowStart().getIndex();
            final int n2 = nodeInfo.rowEnd().getIndex();
            final int n3 = nodeInfo2.rowStart().getIndex();
            final int n4 = nodeInfo2.rowEnd().getIndex();
            int n5 = 0;
            // Bands are shared boundaries, so a node in cell row r spans bands r to r+1. Node1 on
            // bands 2..3 against node2 on bands 4..5 gives 4 − 3 + 1 = 2; adjacent cells give 1,
            // and overlapping ranges give 0.
            if (n >= n4) {
               n5 = n - n4 + 1;
               if (array == null)
                  if (n3 >= n2) {
                     n5 = n3 - n2 + 1;
                     if (array == null)
                        n5 = 0;
                  } else
                     n5 = 0;
            } else if (n3 >= n2) {
               n5 = n3 - n2 + 1;
               if (array == null)
                  n5 = 0;
            } else
               n5 = 0;
            final int n6 = nodeInfo.columnStart().getIndex();
            final int n7 = nodeInfo.columnEnd().getIndex();
            final int n8 = nodeInfo2.columnStart().getIndex();
            final int n9 = nodeInfo2.columnEnd().getIndex();
            int n10 = 0;
            if (n6 >= n9) {
               n10 = n6 - n9 + 1;
               if (array == null)
                  if (n8 >= n7) {
                     n10 = n8 - n7 + 1;
                     if (array == null)
                        n10 = 0;
                  } else
                     n10 = 0;
            } else if (n8 >= n7) {
               n10 = n8 - n7 + 1;
               if (array == null)
                  n10 = 0;
            } else
               n10 = 0;
            // If one gap is zero, the other is returned as it is. Otherwise they combine as a
            // diagonal, e.g. 2 rows and 1 column give sqrt(5) ≈ 2.24.
            if (n10 == 0)
               return n5;
            if (n5 == 0)
               return n10;
            return Math.sqrt(n5 * n5 + n10 * n10);
         }
         return 0.0;
      }

      /**
       * Resets the proxy, then adds one pull per edge toward the opposite end, skipping self loops
       * and ancestor or descendant ends. A positive cell distance adds 100 per cell to the edge
       * value and switches the exponent to maxDistance. Otherwise, a neighbour under another
       * parent multiplies the value by factor and switches to minDistance. Example: value 50 and
       * cell distance 2 give a length of 250, and with maxDistance 1 the pull is dist/250.
       */
      @Override
      public final Vector2D create(LayoutNode node, LayoutContext imodel, ForceAccumulator forceProxy) {
         final Node2 obj = node.getRefNode();
         final Vector2D center = node.getCenter();
         final int[] array = Guard.getGuard();
         forceProxy.reset();
         final EdgeIterator iterator = obj.edges();
         while (iterator.hasNext()) {
            final Edge edge = iterator.edge();
            final Node2 obj2 = edge.opposite(obj);
            if (obj2 != obj) {
               final GraphView graphModel = imodel.getLayoutGraph();
               final LayoutNode node2 = graphModel.getNode(obj2);
               if (!BandGuide.areLinked(node, node2)) {
                  if (!BandGuide.areLinked(node2, node)) {
                     double n = graphModel.getEdge(edge).getValue();
                     int n2 = strength;
                     final double cellDistance = cellDistance(node, node2);
                     penalty: {
                        if (cellDistance > 0.0) {
                           n += cellDistance * 100.0;
                           n2 = maxDistance;
                           if (array != null)
                              break penalty;
                        }
                        if (node.getParent() != node2.getParent()) {
                           n *= factor;
                           n2 = minDistance;
                        }
                     }
                     // An exponent of 0 disables the pull for this edge.
                     if (n2 != 0) {
                        final Vector2D a = node2.getCenter();
                        final double n3 = a.getX() - center.getX();
                        final double n4 = a.getY() - center.getY();
                        final double n5 = a.getZ() - center.getZ();
                        final double sqrt = Math.sqrt(n3 * n3 + n4 * n4 + n5 * n5);
                        if (!(sqrt < 0.001)) {
                           // A zero rest length is raised to 0.001 so the divisions stay finite.
                           if (n == 0.0)
                              n = 0.001;
                           double n6;
                           scaled: {
                              power: {
                                 // Exponents 1 and 2 use direct formulas for magnitudes dist/n and
                                 // (dist/n)². Any other value takes the MathUtil.power branch,
                                 // which raises dist/n to strength.
                                 switch (n2) {
                                    case 1:
                                       n6 = 1.0 / n;
                                       if (array == null)
                                          break;
                                       break scaled;
                                    case 2:
                                       break;
                                    default:
                                       break power;
                                 }
                                 n6 = sqrt / (n * n);
                                 if (array != null)
                                    break scaled;
                              }
                              n6 = MathUtil.power(sqrt / n, strength) / sqrt;
                           }
                           forceProxy.add(n3 * n6, n4 * n6, n5 * n6);
                        }
                     }
                  }
               }
            }
            iterator.advance();
            if (array == null)
               break;
         }
         return forceProxy;
      }

      public final int getStrength() {
         return strength;
      }

      public final void setStrength(int strength) {
         this.strength = strength;
      }

      public final int getMinDistance() {
         return minDistance;
      }

      public final void setMinDistance(int minDistance) {
         this.minDistance = minDistance;
      }

      public final int getMaxDistance() {
         return maxDistance;
      }

      public final void setMaxDistance(int maxDistance) {
         this.maxDistance = maxDistance;
      }

      public final double getFactor() {
         return factor;
      }

      public final void setFactor(double factor) {
         this.factor = factor;
      }

      SpringForce(BandGuide owner) {
         super();
         // Defaults: exponent 2 for plain edges, 1 for cross-cell and cross-parent edges, and no
         // length change across parents.
         strength = 2;
         minDistance = 1;
         maxDistance = 1;
         factor = 1.0;
         this.owner = owner;
      }
   }

   /**
    * Holds the grid built from the Analysis for one layout run. It keeps a RowBand per port
    * boundary along x, a ColumnBand per column info boundary along y, and a NodeInfo per node
    * naming the bands that enclose it. Solver.beforeLayout and apply fill these fields, the forces
    * and ConstraintForce read them, and afterLayout nulls them again.
    */
   final static class LayoutState {

      private Analysis analysis;

      /**
       * Largest radius among nodes of non-spanning connectors. Each port and column extent adds it
       * twice so a cell can hold such a node; Solver.apply resets it to 0.
       */
      private double maxRadius;

      /**
       * Holds ports.length + 1 entries: band i is the left edge of port i and the right edge of
       * port i−1. SpringForce reads it directly to see whether bands exist.
       */
      RowBand[] rowBands;

      private ColumnBand[] columnBands;

      private Port[] ports;

      private ColumnInfo[] columnInfos;

      /**
       * Keyed by a node's layout data. Nodes fixed in either direction have no entry.
       */
      private HashMap nodeInfos;

      /**
       * Grid line along y whose position is stored in its band node's data. leading is column info
       * j−1 and trailing is column info j; either is null at the outer lines.
       */
      final static class ColumnBand extends Band {

         private final ColumnInfo leading;

         private final ColumnInfo trailing;

         @Override
         public double getPosition() {
            return data.getY();
         }

         @Override
         public void setPosition(double y) {
            data.setY(y);
         }

         /**
          * Bottom inset of column info j−1, or zero for the first line.
          */
         @Override
         public double getLeadingSpace() {
            return (leading == null) ? 0.0 : leading.getBottomInset();
         }

         @Override
         public double getTrailingSpace() {
            return (trailing == null) ? 0.0 : trailing.getTopInset();
         }

         /**
          * Registers a node lying before this line. A fully fixed node raises the lower bound to
          * its top plus the leading space.
          */
         @Override
         public void addFirst(LayoutNode side) {
            if (BandGuide.isFixedX(side)) {
               lowerBound = Math.max(lowerBound, side.getTop() + getLeadingSpace());
            }
            firstNodes.add(side);
         }

         /**
          * Registers a node lying after this line. A fully fixed node lowers the upper bound to
          * its bottom minus the trailing space.
          */
         @Override
         public void addLast(LayoutNode side) {
            if (BandGuide.isFixedX(side)) {
               upperBound = Math.min(upperBound, side.getBottom() - getTrailingSpace());
            }
            lastNodes.add(side);
         }

         ColumnBand(GraphView.ScratchPool data, int index, ColumnInfo leading, ColumnInfo trailing) {
            super(data, index);
            this.leading = leading;
            this.trailing = trailing;
         }
      }

      /**
       * Grid line along x whose position is stored in its band node's data. before is port i−1 and
       * after is port i; either is null at the outer lines.
       */
      final static class RowBand extends Band {

         final Port before;

         final Port after;

         @Override
         public double getPosition() {
            return data().getX();
         }

         @Override
         public void setPosition(double x) {
            data().setX(x);
         }

         @Override
         public double getLeadingSpace() {
            return (before == null) ? 0.0 : before.getRightInset();
         }

         @Override
         public double getTrailingSpace() {
            return (after == null) ? 0.0 : after.getLeftInset();
         }

         /**
          * Example: a fully fixed node before this line with right side 200 and a leading space of
          * 10 keeps the line at x ≥ 210.
          */
         @Override
         public void addFirst(LayoutNode side) {
            if (BandGuide.isFixedX(side)) {
               lowerBound = Math.max(lowerBound, side.getRight() + getLeadingSpace());
            }
            firstNodes.add(side);
         }

         /**
          * Example: a fully fixed node after this line with left side 500 and a trailing space of
          * 10 keeps the line at x ≤ 490.
          */
         @Override
         public void addLast(LayoutNode side) {
            if (BandGuide.isFixedX(side)) {
               upperBound = Math.min(upperBound, side.getLeft() - getTrailingSpace());
            }
            lastNodes.add(side);
         }

         RowBand(GraphView.ScratchPool data, int index, Port before, Port after) {
            super(data, index);
            this.after = after;
            this.before = before;
         }
      }

      /**
       * Shared bounds logic for both kinds of band. lowerBound and upperBound start unbounded and
       * are tightened only by fully fixed nodes. firstNodes and lastNodes list the nodes lying
       * before and after the line.
       */
      abstract static class Band {

         protected int index;

         protected final GraphView.ScratchPool data;

         protected final Guard firstNodes;

         protected final Guard lastNodes;

         protected double lowerBound;

         protected double upperBound;

         public int getIndex() {
            return index;
         }

         /**
          * An inclusive test against both bounds, used by rowsFeasible and columnsFeasible.
          */
         public boolean isInBounds() {
            double x = getPosition();
            return x >= lowerBound && x <= upperBound;
         }

         public GraphView.ScratchPool data() {
            return data;
         }

         /**
          * Returns the bounded position without moving the band; Solver.afterLayout reads
          * positions through it. Example: bounds 100..300 turn 320 into 300.
          */
         public double clamp() {
            double x = getPosition();
            if (x < lowerBound) {
               return lowerBound;
            }
            if (x > upperBound) {
               return upperBound;
            }
            return x;
         }

         abstract public double getPosition();

         abstract public void setPosition(double value);

         abstract public double getLeadingSpace();

         abstract public double getTrailingSpace();

         public Guard getFirstNodes() {
            return firstNodes;
         }

         public Guard getLastNodes() {
            return lastNodes;
         }

         abstract public void addFirst(LayoutNode side);

         abstract public void addLast(LayoutNode side);

         Band(GraphView.ScratchPool data, int index) {
            super();
            this.data = data;
            this.index = index;
            lowerBound = -Double.MAX_VALUE;
            upperBound = Double.MAX_VALUE;
            firstNodes = new Guard();
            lastNodes = new Guard();
         }
      }

      /**
       * Acts only on row- or column-fixed nodes. It draws them along one axis toward the
       * neighbouring bands of the band their NodeInfo starts at, more strongly the farther away
       * those bands are relative to the cell between them.
       */
      final static class NodeRepulsion implements StepFactory {

         /**
          * Floor on the extent used as scale, so narrow cells do not make the pull explode.
          */
         private static final double MIN_SPAN = 300.0;

         private int mode;

         private final LayoutState owner;

         /**
          * Returns a signed force along one axis: n4 points from position toward n2, and the
          * magnitude is (distance / max(300, extent))^mode. Example: mode 2, a neighbour 600 away
          * and an extent of 100 give (600/300)² = 4 toward it. Positions within 0.001 of each
          * other yield 0.
          */
         private double repulse(double position, double n2, double n3) {
            final double n4 = n2 - position;
            final int[] array = Guard.getGuard();
            final double abs = Math.abs(n4);
            if (abs < 0.001)
               return 0.0;
            final double max = Math.max(MIN_SPAN, n3);
            double n5;
            switch (mode) {
               case 1:
                  n5 = 1.0 / max;
                  if (array == null)
                     break;
                  return n5 * n4;
               case 2:
                  break;
               default: {
                  final double n6 = MathUtil.power(abs / max, mode) / abs;
                  return n6 * n4;
               }
            }
            n5 = abs / (max * max);
            if (array != null)
               return n5 * n4;
            n5 = MathUtil.power(abs / max, mode) / abs;
            return n5 * n4;
         }

         /**
          * Sums the pull from the previous band, scaled by the port between them, and from the
          * next band, scaled by the port this band starts. The outer bands have only one
          * neighbour.
          */
         private double rowForce(LayoutNode node) {
            double n = 0.0;
            final int n2 = owner.nodeInfoOf(node).rowStart().getIndex();
            if (n2 > 0) {
               n += repulse(node.getX(), owner.rowBands[n2 - 1].getPosition(), owner.portExtent(n2 - 1));
            }
            if (n2 + 1 < owner.rowBands.length) {
               n += repulse(node.getX(), owner.rowBands[n2 + 1].getPosition(), owner.portExtent(n2));
            }
            return n;
         }

         private double columnForce(LayoutNode node) {
            double n = 0.0;
            final int index = owner.nodeInfoOf(node).columnStart().getIndex();
            if (index > 0) {
               n += repulse(node.getY(), owner.columnBands[index - 1].getPosition(), owner.columnExtent(index - 1));
            }
            if (index + 1 < owner.columnBands.length) {
               n += repulse(node.getY(), owner.columnBands[index + 1].getPosition(), owner.columnExtent(index));
            }
            return n;
         }

         /**
          * A row-fixed node gets only an x force and returns early, and a column-fixed node gets
          * only a y force. Any other node leaves the proxy as it came.
          */
         @Override
         public final Vector2D create(LayoutNode node, LayoutContext imodel, ForceAccumulator forceProxy) {
            final int[] array = Guard.getGuard();
            if (node.isRowFixed()) {
               forceProxy.set(rowForce(node), 0.0, 0.0);
               if (array != null)
                  return forceProxy;
            }
            if (node.isColumnFixed())
               forceProxy.set(0.0, columnForce(node), 0.0);
            return forceProxy;
         }

         public final int getMode() {
            return mode;
         }

         public final void setMode(int mode) {
            this.mode = mode;
         }

         NodeRepulsion(LayoutState owner) {
            super();
            // The default mode of 2 gives a quadratic pull.
            mode = 2;
            this.owner = owner;
         }
      }

      /**
       * Keeps row- or column-fixed nodes between the bands on either side of their own band. It
       * pushes them away from each neighbour while they are on the correct side, and drives them
       * back hard once they cross it.
       */
      final static class EdgeRepulsion implements StepFactory {

         /**
          * Used in place of any smaller port or column extent.
          */
         private static final double MIN_GAP = 30.0;

         /**
          * The constructor leaves this at 0, so the general MathUtil.power branch is taken until
          * setMode picks 1 or 2.
          */
         private int mode;

         private final LayoutState owner;

         public final int getMode() {
            return mode;
         }

         public final void setMode(int mode) {
            this.mode = mode;
         }

         // force between a node and a neighbouring band; a node on the wrong side is pulled back
         private double bandForce(double position, double bandPosition, double space, boolean after) {
            final int[] array = Guard.getGuard();
            final double delta = position - bandPosition;
            // Against the previous band (after false) the position must exceed the band's; against
            // the next band it must stay below. Equal positions count as the wrong side.
            final boolean wrongSide = after && delta >= 0.0 || !after && delta <= 0.0;
            final double abs = Math.abs(delta);
            if (wrongSide) {
               // On the wrong side the push grows with the overshoot plus the space and points
               // back across the band. Example: mode 2, 10 past with space 30 gives 40² = 1600.
               final double n = MathUtil.power(abs + space, mode);
               return after ? -n : n;
            }
            double n;
            // On the correct side the push is away from the band with magnitude
            // (space/distance)^mode. Example: mode 2, space 30 and 60 away give 0.25.
            switch (mode) {
               case 1:
                  n = space / (abs * abs);
                  if (array == null)
                     break;
                  return delta * n;
               case 2:
                  break;
               default: {
                  final double n2 = MathUtil.power(space / abs, mode) / abs;
                  return delta * n2;
               }
            }
            n = space * space / (abs * abs * abs);
            if (array != null)
               return delta * n;
            n = MathUtil.power(space / abs, mode) / abs;
            return delta * n;
         }

         /**
          * The node must stay after the previous band and before the next one. The spaces are the
          * port extents, floored at MIN_GAP.
          */
         private double rowForce(LayoutNode node) {
            double n = 0.0;
            final int index = owner.nodeInfoOf(node).rowStart().getIndex();
            if (index > 0) {
               n += bandForce(node.getX(), owner.rowBands[index - 1].getPosition(),
                     Math.max(MIN_GAP, owner.portExtent(index - 1)), false);
            }
            if (index + 1 < owner.rowBands.length) {
               n += bandForce(node.getX(), owner.rowBands[index + 1].getPosition(),
                     Math.max(MIN_GAP, owner.portExtent(index)), true);
            }
            return n;
         }

         private double columnForce(LayoutNode node) {
            double n = 0.0;
            final int index = owner.nodeInfoOf(node).columnStart().getIndex();
            if (index > 0) {
               n += bandForce(node.getY(), owner.columnBands[index - 1].getPosition(),
                     Math.max(MIN_GAP, owner.columnExtent(index - 1)), false);
            }
            if (index + 1 < owner.columnBands.length) {
               n += bandForce(node.getY(), owner.columnBands[index + 1].getPosition(),
                     Math.max(MIN_GAP, owner.columnExtent(index)), true);
            }
            return n;
         }

         @Override
         public final Vector2D create(LayoutNode node, LayoutContext imodel, ForceAccumulator forceProxy) {
            final int[] array = Guard.getGuard();
            if (node.isRowFixed()) {
               forceProxy.set(rowForce(node), 0.0, 0.0);
               if (array != null)
                  return forceProxy;
            }
            if (node.isColumnFixed())
               forceProxy.set(0.0, columnForce(node), 0.0);
            return forceProxy;
         }

         EdgeRepulsion(LayoutState owner) {
            this.owner = owner;
         }
      }

      /**
       * Keeps ordinary nodes inside the bands that enclose them, and keeps each row- or
       * column-fixed node clear of the nodes registered on its band, along the axis that band
       * controls.
       */
      final static class EdgeForce implements StepFactory {

         /**
          * Added to every inset below; at 0 the insets alone give the clearance.
          */
         private static final double EXTRA_SPACE = 0.0;

         /**
          * Left at 0 by the constructor, so the general MathUtil.power branch applies until
          * setMode picks 1 or 2.
          */
         private int mode;

         private final LayoutState owner;

         public final int getMode() {
            return mode;
         }

         public final void setMode(int mode) {
            this.mode = mode;
         }

         // force between a position and a node of the given radius that must keep the given space on one side
         private double sideForce(double position, double other, double radius, double space, boolean after) {
            final int[] array = Guard.getGuard();
            final double delta = position - other;
            final boolean wrongSide = after && delta >= 0.0 || !after && delta <= 0.0;
            final double abs = Math.abs(delta);
            // On the wrong side the push is (overshoot + radius + space)^mode, negative when
            // position must stay before other.
            if (wrongSide) {
               final double n = MathUtil.power(abs + radius + space, mode);
               return after ? -n : n;
            }
            // On the correct side the gap is the distance minus radius, floored at 0.001, and the
            // push is (space/gap)^mode away from other. Example: mode 2, 50 apart, radius 20 and
            // space 10 give (10/30)² ≈ 0.11.
            final double max = Math.max(abs - radius, 0.001);
            double n;
            switch (mode) {
               case 1:
                  n = space / (max * abs);
                  if (array == null)
                     break;
                  return delta * n;
               case 2:
                  break;
               default: {
                  final double n2 = MathUtil.power(space / max, mode) / abs;
                  return delta * n2;
               }
            }
            n = space * space / (max * max * abs);
            if (array != null)
               return delta * n;
            n = MathUtil.power(space / max, mode) / abs;
            return delta * n;
         }

         /**
          * Compound nodes, and runs without an analysis, get no force. A column-fixed node must
          * stay after the nodes registered as first on its band and before those registered as
          * last, and gets only a y force; a row-fixed node does the same along x. Any other node
          * is pushed inside its rowStart..rowEnd and columnStart..columnEnd range using its own
          * radius.
          */
         @Override
         public final Vector2D create(LayoutNode node, LayoutContext imodel, ForceAccumulator forceProxy) {
            final int[] array = Guard.getGuard();
            if (owner.analysis != null && !node.isCompound()) {
               final double x = node.getX();
               final double y = node.getY();
               if (node.isColumnFixed()) {
                  final ColumnBand band = owner.nodeInfoOf(node).columnStart();
                  double sum = 0.0;
                  // The leading space applies to the nodes before the band. It is switched to the
                  // trailing space before the last nodes are summed.
                  double space = band.getLeadingSpace() + EXTRA_SPACE;
                  final Cursor2 cursor = band.getFirstNodes().cursor();
                  while (true) {
                     if (cursor.hasNext()) {
                        final LayoutNode side = (LayoutNode) cursor.current();
                        sum += sideForce(y, side.getY(), side.getRadius(), space, false);
                        cursor.advance();
                        if (array != null) {
                           if (array != null)
                              continue;
                           space = band.getTrailingSpace() + EXTRA_SPACE;
                        }
                     } else {
                        space = band.getTrailingSpace() + EXTRA_SPACE;
                     }
                     final Cursor2 cursor2 = band.getLastNodes().cursor();
                     while (true) {
                        if (cursor2.hasNext()) {
                           final LayoutNode side = (LayoutNode) cursor2.current();
                           sum += sideForce(y, side.getY(), side.getRadius(), space, true);
                           cursor2.advance();
                           if (array == null)
                              break;
                           if (array != null)
                              continue;
                        }
                        forceProxy.set(0.0, sum, 0.0);
                        break;
                     }
                     if (array == null)
                        break;
                     return forceProxy;
                  }
               }
               if (node.isRowFixed()) {
                  final RowBand band = owner.nodeInfoOf(node).rowStart();
                  double sum = 0.0;
                  double space = band.getLeadingSpace() + EXTRA_SPACE;
                  final Cursor2 cursor = band.getFirstNodes().cursor();
                  while (true) {
                     if (cursor.hasNext()) {
                        final LayoutNode side = (LayoutNode) cursor.current();
                        sum += sideForce(x, side.getX(), side.getRadius(), space, false);
                        cursor.advance();
                        if (array != null) {
                           if (array != null)
                              continue;
                           space = band.getTrailingSpace() + EXTRA_SPACE;
                        }
                     } else {
                        space = band.getTrailingSpace() + EXTRA_SPACE;
                     }
                     final Cursor2 cursor2 = band.getLastNodes().cursor();
                     while (true) {
                        if (cursor2.hasNext()) {
                           final LayoutNode side = (LayoutNode) cursor2.current();
                           sum += sideForce(x, side.getX(), side.getRadius(), space, true);
                           cursor2.advance();
                           if (array == null)
                              break;
                           if (array != null)
                              continue;
                        }
                        forceProxy.set(sum, 0.0, 0.0);
                        break;
                     }
                     if (array == null)
                        break;
                     return forceProxy;
                  }
               }
               final double n = 0.0;
               final RowBand rowStart = owner.nodeInfoOf(node).rowStart();
               // Against rowStart the node must stay after the band by the left inset of its first
               // port. Against rowEnd it must stay before the band by the right inset of its last
               // port.
               final double n2 = n + sideForce(x, rowStart.getPosition(), node.getRadius(), rowStart.getTrailingSpace() + EXTRA_SPACE, false);
               final RowBand rowEnd = owner.nodeInfoOf(node).rowEnd();
               final double n3 = n2 + sideForce(x, rowEnd.getPosition(), node.getRadius(), rowEnd.getLeadingSpace() + EXTRA_SPACE, true);
               final double n4 = 0.0;
               final ColumnBand columnStart = owner.nodeInfoOf(node).columnStart();
               final double n5 = n4 + sideForce(y, columnStart.getPosition(), node.getRadius(), columnStart.getTrailingSpace() + EXTRA_SPACE, false);
               final ColumnBand columnEnd = owner.nodeInfoOf(node).columnEnd();
               forceProxy.set(n3, n5 + sideForce(y, columnEnd.getPosition(), node.getRadius(), columnEnd.getLeadingSpace() + EXTRA_SPACE, true), 0.0);
               return forceProxy;
            }
            return forceProxy;
         }

         EdgeForce(LayoutState owner) {
            this.owner = owner;
         }
      }

      /**
       * Records the first and last bands enclosing a node along x and y. For band nodes the pair
       * on the other axis stays null. For connector nodes all four are set, and the node is
       * registered with those bands.
       */
      static final class NodeInfo {

         public final static byte ROW = 0;

         public final static byte COLUMN = 1;

         public final static byte CONNECTOR = 2;

         private final LayoutNode node;

         private final byte kind;

         private final LayoutState owner;

         private RowBand rowStart;

         private RowBand rowEnd;

         private ColumnBand columnStart;

         private ColumnBand columnEnd;

         public final boolean isRow() {
            return kind == 0;
         }

         public final boolean isColumn() {
            return kind == 1;
         }

         public final LayoutNode getNode() {
            return node;
         }

         public final ColumnBand columnEnd() {
            return columnEnd;
         }

         public final RowBand rowStart() {
            return rowStart;
         }

         public final RowBand rowEnd() {
            return rowEnd;
         }

         public final ColumnBand columnStart() {
            return columnStart;
         }

         /**
          * For a row band node both row ends are its own band, so the band forces read its index
          * from rowStart.
          */
         NodeInfo(LayoutState owner, LayoutNode node, RowBand rowStart, RowBand rowEnd) {
            super();
            this.owner = owner;
            this.rowStart = rowStart;
            this.rowEnd = rowEnd;
            this.node = node;
            columnEnd = null;
            columnStart = null;
            kind = 0;
         }

         NodeInfo(LayoutState owner, LayoutNode node, ColumnBand columnStart, ColumnBand columnEnd) {
            super();
            this.owner = owner;
            this.columnEnd = columnEnd;
            this.columnStart = columnStart;
            this.node = node;
            rowEnd = null;
            rowStart = null;
            kind = 1;
         }

         /**
          * Connector cells give index ranges: the column's level picks row bands and the row's
          * rank picks column bands. The end bands are one past the maximum, so a node in cells
          * 1..2 spans bands 1 to 3. A null connector spans the whole grid.
          */
         NodeInfo(LayoutState owner, LayoutNode node, Connector conn) {
            super();
            final int[] array = Guard.getGuard();
            this.owner = owner;
            this.node = node;
            kind = 2;
            bands: {
               if (conn != null) {
                  int minRow = Integer.MAX_VALUE;
                  int maxRow = Integer.MIN_VALUE;
                  int minCol = Integer.MAX_VALUE;
                  int maxCol = Integer.MIN_VALUE;
                  final Iterator iterator = conn.getCells().iterator();
                  while (true) {
                     found: {
                        if (iterator.hasNext()) {
                           final Connector.CellEntry cellEntry = (Connector.CellEntry) iterator.next();
                           final int index = cellEntry.getColumn().getLevel();
                           minRow = Math.min(minRow, index);
                           maxRow = Math.max(maxRow, index);
                           final int index2 = cellEntry.getRow().getRank();
                           minCol = Math.min(minCol, index2);
                           maxCol = Math.max(maxCol, index2);
                           if (array == null)
                              break found;
                           if (array != null)
                              continue;
                        }
                        rowStart = owner.rowBands[minRow];
                        rowEnd = owner.rowBands[maxRow + 1];
                        columnStart = owner.columnBands[minCol];
                        columnEnd = owner.columnBands[maxCol + 1];
                     }
                     // Only nodes of non-spanning connectors widen the cell extents through
                     // maxRadius.
                     if (!conn.isSpanning()) {
                        owner.maxRadius = Math.max(owner.maxRadius, node.getRadius());
                     }
                     if (array == null)
                        break;
                     break bands;
                  }
               }
               rowStart = owner.rowBands[0];
               rowEnd = owner.rowBands[owner.rowBands.length - 1];
               columnStart = owner.columnBands[0];
               columnEnd = owner.columnBands[owner.columnBands.length - 1];
            }
            // The node is added as a last node of its start bands and a first node of its end
            // bands, which tightens their bounds for inertia-1.0 nodes. The bands must already
            // exist, so Solver.apply builds them before reading connectors.
            rowStart.addLast(node);
            rowEnd.addFirst(node);
            columnStart.addLast(node);
            columnEnd.addFirst(node);
         }
      }

      /**
       * Main stage that re-solves band positions around the fully fixed nodes when the bands break
       * their bounds or spacing, and then clamps free nodes into their cells.
       */
      static final class ConstraintForce implements Visitor {

         private final LayoutState owner;

         /**
          * Reads true for fixed-node markers and false for band markers, which lets groupNodes
          * tell the two apart.
          */
         private static final class ClearingPredicate extends DefaultReader {

            private final NodeMap markers;

            @Override
            public boolean readBoolean(Object obj) {
               return ((EdgeMarker) markers.get(obj)).isNode();
            }

            public ClearingPredicate(NodeMap markers) {
               this.markers = markers;
            }
         }

         /**
          * Tags a vertex of the constraint graph with its layout data and whether it is a fixed
          * node (NODE) or a band (BAND).
          */
         static class EdgeMarker {

            public static final byte NODE = 0;

            public static final byte BAND = 1;

            private final GraphView.ScratchPool data;

            private final byte kind;

            private final ConstraintForce owner;

            public GraphView.ScratchPool getData() {
               return data;
            }

            public boolean isNode() {
               return kind == 0;
            }

            EdgeMarker(ConstraintForce owner, GraphView.ScratchPool data, byte kind) {
               super();
               this.owner = owner;
               this.data = data;
               this.kind = kind;
            }
         }

         /**
          * Orders layout nodes by y when byY is set, otherwise by x. placeGroups sorts the fixed
          * nodes with it so that consecutive ones can be chained.
          */
         private static final class NodeOrder implements Comparator<Object> {

            private final boolean byY;

            @Override
            public final int compare(Object o1, Object o2) {
               final LayoutNode side = (LayoutNode) o1;
               final LayoutNode side2 = (LayoutNode) o2;
               return byY ? Sorting.compareDoubles(side.getY(), side2.getY()) : Sorting.compareDoubles(side.getX(), side2.getX());
            }

            public NodeOrder(boolean byY) {
               this.byY = byY;
            }
         }

         // breaks cycles by hiding the edges of marked source nodes until the graph is acyclic
         private void groupNodes(app.graph2.Graph graph, Reader reader) {
            final int[] array = Guard.getGuard();
            // An acyclic graph needs no cuts.
            if (CycleDetector.isAcyclic(graph))
               return;
            // An edge from a fixed-node vertex to a band is cut together with the band-sourced
            // edges at its source, and the cycle edges are recomputed after each cut. nodeMap
            // keeps each source's cut set until the search ends.
            final NodeMap nodeMap = Factory.createSourceReadable();
            final NodeList2 list = new NodeList2();
            final NodeGroup nodeGroup = new NodeGroup(graph);
            search: while (true) {
               final ElementSet cycleEdges = ConnectedEdges.findEdges(graph, true);
               boolean empty = cycleEdges.isEmpty();
               scan: while (!empty) {
                  final EdgeIterator iterator = cycleEdges.newIterator();
                  while (true) {
                     found: {
                        if (iterator.hasNext()) {
                           final Edge edge = iterator.edge();
                           final Node2 node = edge.source();
                           empty = reader.readBoolean(node);
                           if (array == null)
                              continue scan;
                           if (empty && !reader.readBoolean(edge.target())) {
                              list.add(node);
                              final ElementSet set = new ElementSet();
                              nodeMap.put(node, set);
                              set.add(edge);
                              nodeGroup.deleteEdge(edge);
                              final EdgeIterator iterator2 = node.incidentEdges(null);
                              while (iterator2.hasNext()) {
                                 final Edge obj = iterator2.edge();
                                 empty = reader.readBoolean(obj.source());
                                 if (array == null)
                                    continue scan;
                                 if (!empty) {
                                    set.add(obj);
                                    nodeGroup.deleteEdge(obj);
                                 }
                                 iterator2.advance();
                                 if (array == null)
                                    break;
                              }
                              if (array != null)
                                 break found;
                           }
                           iterator.advance();
                           if (array != null)
                              continue;
                        }
                     }
                     if (array == null)
                        break;
                     continue search;
                  }
                  break;
               }
               // Each cut set is then passed to nodeGroup.removeEdgesSafely. If cycles still
               // remain, its edges are also removed from graph.
               final NodeIterator nodeIterator = list.nodeIterator();
               while (nodeIterator.hasNext()) {
                  final ElementSet set2 = (ElementSet) nodeMap.get(nodeIterator.current());
                  nodeGroup.removeEdgesSafely(set2);
                  restore: {
                     if (!CycleDetector.isAcyclic(graph)) {
                        final EdgeIterator iterator3 = set2.newIterator();
                        do {
                           if (!iterator3.hasNext())
                              break;
                           graph.removeEdge(iterator3.edge());
                           iterator3.advance();
                           if (array == null)
                              break restore;
                        } while (array != null);
                     }
                     nodeIterator.advance();
                  }
                  if (array == null)
                     break;
               }
               return;
            }
         }

         /**
          * Lays bands end to end from n2, each step adding the extent of the cell after the band,
          * and moves the band nodes in the layout graph to match. Example: a start of 0 and
          * extents 100 and 80 put three bands at 0, 100 and 180.
          */
         private void placeLanes(Graph layout, boolean b, double n2) {
            final int[] array = Guard.getGuard();
            double n3 = n2;
            final Band[] endPoints = b ? owner.columnBands : (Band[]) owner.rowBands;
            for (int i = 0; i < endPoints.length; ++i) {
               final Band band = endPoints[i];
               band.setPosition(n3);
               if (b) {
                  layout.setCenter(band.data().getRefNode(), 0.0, n3);
                  if (array == null) {
                     layout.setCenter(band.data().getRefNode(), n3, 0.0);
                  }
               } else {
                  layout.setCenter(band.data().getRefNode(), n3, 0.0);
               }
               n3 += owner.extent(i, b);
               if (array == null) {
                  break;
               }
            }
         }

         /**
          * Adds a detour through a new vertex: source to it with the original length and cost 0,
          * and target to it with length 0 and cost 1. The caller then zeroes the original edge's
          * length and cost.
          */
         private void addTightEdge(final app.graph2.Graph graph, final Edge edge, final EdgeMap edgeMap, final EdgeMap edgeMap2) {
            final Node2 node = graph.newNode();
            final Edge edge2 = graph.connect(edge.source(), node);
            edgeMap.put(edge2, edgeMap.get(edge));
            edgeMap2.put(edge2, 0);
            final Edge edge3 = graph.connect(edge.target(), node);
            edgeMap.put(edge3, 0);
            edgeMap2.put(edge3, 1);
         }

         /**
          * Builds a constraint graph of fixed nodes and bands along one axis, solves it with
          * CostCalculator and writes the resulting band positions back. With no fixed nodes the
          * bands are simply laid out from 0.
          */
         private void placeGroups(final Graph graph, final Guard bag, final boolean b) {
            final int[] array = Guard.getGuard();
            if (bag.isEmpty()) {
               placeLanes(graph, b, 0.0);
               if (array != null)
                  return;
            }
            final app.graph2.Graph graph2 = new app.graph2.Graph();
            final EdgeMap edgeMap = Factory.createSourceProperty();
            final NodeMap nodeMap = Factory.createSourceReadable();
            final HashMap hashMap = new HashMap();
            // Sorting lets each fixed node be chained to the next by an edge as long as their
            // present distance, rounded up.
            bag.sort(new NodeOrder(b));
            LayoutNode node2 = null;
            Node2 node3 = null;
            final Cursor2 cursor = bag.cursor();
            while (true) {
               if (cursor.hasNext()) {
                  final GraphView.ScratchPool data = (GraphView.ScratchPool) cursor.current();
                  final Node2 node4 = graph2.newNode();
                  nodeMap.put(node4, new EdgeMarker(this, data, (byte) 0));
                  hashMap.put(data, node4);
                  if (array == null)
                     break;
                  if (node3 != null) {
                     // Example: fixed nodes at y 120 and 250.5 get an edge of length 131.
                     edgeMap.put(graph2.connect(node3, node4), b ? (int) Math.ceil(data.getY() - node2.getY()) : (int) Math.ceil(data.getX() - node2.getX()));
                  }
                  node2 = data;
                  node3 = node4;
                  cursor.advance();
                  if (array != null)
                     continue;
               }
               int n2 = 0;
               Node2 previous = null;
               final Band[] array2 = b ? owner.columnBands : (Band[]) owner.rowBands;
               int j = 0;
               lanes: while (true) {
                  int k = j;
                  bands: while (k < array2.length) {
                     final Band band = array2[j];
                     final Node2 node5 = graph2.newNode();
                     nodeMap.put(node5, new EdgeMarker(this, band.data(), (byte) 1));
                     hashMap.put(band.data(), node5);
                     if (array == null)
                        return;
                     if (j > 0) {
                        final Edge edge2 = graph2.connect(previous, node5);
                        // Consecutive bands keep at least the cell extent between them. n2 sums
                        // these extents for the cost below.
                        final int n3 = (int) Math.ceil(owner.extent(j - 1, b));
                        edgeMap.put(edge2, n3);
                        n2 += n3;
                     }
                     Cursor2 nodes = band.getFirstNodes().cursor();
                     boolean fixed = false;
                     int state;
                     while (true) {
                        if (nodes.hasNext()) {
                           final LayoutNode side = (LayoutNode) nodes.current();
                           fixed = isFixedX(side);
                           if (array == null) {
                              state = 1;
                              break;
                           }
                           if (fixed) {
                              // A fully fixed node before the band keeps the band at least the
                              // leading space plus the node's radius beyond it.
                              edgeMap.put(graph2.connect((Node2) hashMap.get(side), node5), (int) Math.ceil(band.getLeadingSpace() + side.getRadius()));
                           }
                           nodes.advance();
                           if (array != null)
                              continue;
                        }
                        nodes = band.getLastNodes().cursor();
                        state = 0;
                        break;
                     }
                     while (true) {
                        if (state != 0) {
                           if (fixed) {
                              final LayoutNode side = (LayoutNode) nodes.current();
                              k = isFixedX(side) ? 1 : 0;
                              if (array == null)
                                 break;
                              if (k != 0) {
                                 // A fully fixed node after the band stays at least the trailing
                                 // space plus its radius beyond the band.
                                 edgeMap.put(graph2.connect(node5, (Node2) hashMap.get(side)), (int) Math.ceil(band.getTrailingSpace() + side.getRadius()));
                              }
                              nodes.advance();
                              if (array != null) {
                                 state = 0;
                                 continue;
                              }
                           }
                           previous = node5;
                           j++;
                           if (array == null)
                              break bands;
                           continue lanes;
                        }
                        fixed = nodes.hasNext();
                        state = 1;
                     }
                  }
                  groupNodes(graph2, new ClearingPredicate(nodeMap));
                  // If the constraint graph is not connected, the bands are instead laid out
                  // starting from the last sorted fixed node.
                  if (!Connectivity.isConnected(graph2)) {
                     final LayoutNode side = (LayoutNode) bag.peekLastValue();
                     placeLanes(graph, b, b ? side.getBottom() : side.getLeft());
                     return;
                  }
                  final EdgeMap edgeMap2 = Factory.createSourceProperty();
                  // Node-to-node chain edges are weighted at twice the summed band extents, far
                  // above the unit cost of the detours. Example: extents 100 and 80 give a weight
                  // of 360.
                  final int cost = 2 * n2;
                  final Edge[] edgeArray = graph2.edgeArray();
                  int m = 0;
                  // edgeArray was taken before the loop, so detour edges added here are not
                  // revisited.
                  while (m < edgeArray.length) {
                     final Edge edge3 = edgeArray[m];
                     final EdgeMarker obj2 = (EdgeMarker) nodeMap.get(edge3.source());
                     final EdgeMarker obj3 = (EdgeMarker) nodeMap.get(edge3.target());
                     if (array == null)
                        return;
                     if (obj2.isNode() && obj3.isNode()) {
                        edgeMap2.put(edge3, cost);
                        if (array == null) {
                           addTightEdge(graph2, edge3, edgeMap, edgeMap2);
                           edgeMap.put(edge3, 0);
                           edgeMap2.put(edge3, 0);
                        }
                     } else {
                        addTightEdge(graph2, edge3, edgeMap, edgeMap2);
                        edgeMap.put(edge3, 0);
                        edgeMap2.put(edge3, 0);
                     }
                     m++;
                     if (array == null)
                        break;
                  }
                  final NodeMap nodeMap2 = Factory.createSourceReadable();
                  // Fills nodeMap2 with an integer value per vertex, given the cost map edgeMap2
                  // and the length map edgeMap.
                  CostCalculator.measure(graph2, nodeMap2, edgeMap2, edgeMap, Long.MAX_VALUE);
                  final EdgeMarker last = (EdgeMarker) nodeMap.get(node3);
                  // This shift puts the last fixed node back at its real coordinate. Example: a
                  // real y of 500 and a solved 300 give a shift of 200, so a band solved at 120
                  // ends at 320.
                  final double n4 = (b ? last.getData().getY() : last.getData().getX()) - nodeMap2.getInt(node3);
                  final NodeIterator iterator = graph2.nodes();
                  do {
                     if (!iterator.hasNext())
                        break;
                     final Node2 node6 = iterator.node();
                     final EdgeMarker obj4 = (EdgeMarker) nodeMap.get(iterator.current());
                     // Only band markers are moved, so fixed nodes stay where they are. Detour
                     // vertices have no marker and are skipped.
                     if (obj4 != null && !obj4.isNode()) {
                        final int value = nodeMap2.getInt(node6);
                        if (b) {
                           obj4.getData().setY(value + n4);
                           if (array == null)
                              obj4.getData().setX(value + n4);
                        } else {
                           obj4.getData().setX(value + n4);
                        }
                     }
                     iterator.advance();
                  } while (array != null);
                  return;
               }
            }
         }

         /**
          * Only axes whose bands are infeasible are re-solved: rows along x, columns along y.
          * Clamping runs afterwards so nodes follow any moved bands.
          */
         @Override
         public final void apply(LayoutContext imodel, GraphView tb) {
            if (owner.analysis == null)
               return;
            final Graph graph = imodel.getLayoutGraph().getGraph();
            final Guard nodes = collectFixed(tb);
            if (!owner.rowsFeasible())
               placeGroups(graph, nodes, false);
            if (!owner.columnsFeasible())
               placeGroups(graph, nodes, true);
            clampToBands(tb);
         }

         /**
          * Collects the fully fixed nodes (mobility 1.0). These are the nodes
          * whose sides bound the bands in placeGroups.
          */
         private Guard collectFixed(GraphView tb) {
            final Guard guard = new Guard();
            final int[] array = Guard.getGuard();
            final NodeIterator iterator = tb.getGraph().nodes();
            while (iterator.hasNext()) {
               final GraphView.ScratchPool data = tb.getNode(iterator.node());
               if (isFixedX(data)) {
                  guard.add(data);
               }
               iterator.advance();
               if (array == null)
                  break;
            }
            return guard;
         }

         /**
          * Moves each free node so its sphere fits between its start band plus the trailing space
          * and its end band minus the leading space. If the low side is out, the node moves to
          * just fit or to the middle, whichever is smaller, and the high side is not checked.
          * Example: range 100..200 and x 110 become 130 for radius 30 and 150 for radius 70. y is
          * handled the same way.
          */
         public final void clampToBands(GraphView tb) {
            final int[] array = Guard.getGuard();
            final NodeIterator iterator = tb.getGraph().nodes();
            while (iterator.hasNext()) {
               final GraphView.ScratchPool data = tb.getNode(iterator.node());
               node: {
                  if (!data.isCompound() && !isFixed(data) && !isFixedX(data)) {
                     final NodeInfo nodeInfo = owner.nodeInfoOf(data);
                     final double n = nodeInfo.rowStart().getPosition() + nodeInfo.rowStart().getTrailingSpace();
                     final double n2 = nodeInfo.rowEnd().getPosition() - nodeInfo.rowEnd().getLeadingSpace();
                     final double n3 = (n2 + n) / 2.0;
                     horizontal: {
                        if (n > data.getX() - data.getRadius()) {
                           data.setX(Math.min(n3, n + data.getRadius()));
                           if (array != null)
                              break horizontal;
                        }
                        if (n2 < data.getX() + data.getRadius()) {
                           data.setX(Math.max(n3, n2 - data.getRadius()));
                        }
                     }
                     final double n4 = nodeInfo.columnStart().getPosition() + nodeInfo.columnStart().getTrailingSpace();
                     final double n5 = nodeInfo.columnEnd().getPosition() - nodeInfo.columnEnd().getLeadingSpace();
                     final double n6 = (n5 + n4) / 2.0;
                     if (n4 > data.getY() - data.getRadius()) {
                        data.setY(Math.min(n6, n4 + data.getRadius()));
                        if (array != null)
                           break node;
                     }
                     if (n5 < data.getY() + data.getRadius()) {
                        data.setY(Math.max(n6, n5 - data.getRadius()));
                     }
                  }
               }
               iterator.advance();
               if (array == null)
                  break;
            }
         }

         ConstraintForce(LayoutState owner) {
            super();
            this.owner = owner;
         }
      }

      private final ConstraintForce constraintForce;

      private final Solver solver;

      private final NodeRepulsion nodeRepulsion;

      private final EdgeRepulsion edgeRepulsion;

      private final EdgeForce edgeForce;

      public final Visitor getSpringPosition() {
         return constraintForce;
      }

      public final Visitor getColumnPosition() {
         return solver;
      }

      public final LabelBuilder getNodeSpring() {
         return solver;
      }

      public final StepFactory getNodeRepulsion() {
         return nodeRepulsion;
      }

      public final EdgeForce getRowSprings() {
         return edgeForce;
      }

      public final EdgeRepulsion getNodeForces() {
         return edgeRepulsion;
      }

      /**
       * Out-of-range indices, such as −1 before the first band or ports.length after the last,
       * yield null.
       */
      final Port portAt(int i) {
         if (i >= 0 && i < ports.length) {
            return ports[i];
         }
         return null;
      }

      final ColumnInfo columnInfoAt(int i) {
         if (i >= 0 && i < columnInfos.length) {
            return columnInfos[i];
         }
         return null;
      }

      final double extent(int index, boolean column) {
         return column ? columnExtent(index) : portExtent(index);
      }

      /**
       * Cell width along x: the port's minimum width, or both insets plus room for the widest
       * non-spanning node. Example: minWidth 80, insets 10 and 10, and maxRadius 40 give max(80,
       * 100) = 100. A missing port gives 0.
       */
      final double portExtent(int index) {
         final Port port = portAt(index);
         if (port == null)
            return 0.0;
         return Math.max(port.getMinWidth(), port.getLeftInset() + port.getRightInset() + 2.0 * maxRadius);
      }

      /**
       * The same rule along y, using minHeight and the top and bottom insets.
       */
      final double columnExtent(int index) {
         final ColumnInfo columnInfo = columnInfoAt(index);
         if (columnInfo == null)
            return 0.0;
         return Math.max(columnInfo.getMinHeight(), columnInfo.getTopInset() + columnInfo.getBottomInset() + 2.0 * maxRadius);
      }

      final NodeInfo nodeInfoOf(LayoutNode node) {
         return (NodeInfo) nodeInfos.get(node);
      }

      /**
       * Returns true only when the first band is within its bounds and the following bands are
       * each within bounds and at least max(both insets of the port between, its minWidth) after
       * the previous one. Example: band 0 at 0 and a port with minWidth 80 need band 1 at 80 or
       * more.
       */
      final boolean rowsFeasible() {
         final int[] array = Guard.getGuard();
         RowBand rowBand = rowBands[0];
         if (!rowBand.isInBounds())
            return false;
         int i = 1;
         boolean inBounds;
         while (i < rowBands.length) {
            final RowBand rowBand2 = rowBands[i];
            // Both insets belong to port i−1: the next band's leading space is its right inset,
            // and this band's trailing space is its left inset.
            final double max = Math.max(rowBand2.getLeadingSpace() + rowBand.getTrailingSpace(), ports[i - 1].getMinWidth());
            inBounds = rowBand2.isInBounds();
            if (array == null)
               return inBounds;
            if (!inBounds || rowBand2.getPosition() < rowBand.getPosition() + max)
               return false;
            rowBand = rowBand2;
            i++;
            if (array == null)
               break;
         }
         inBounds = true;
         return inBounds;
      }

      final boolean columnsFeasible() {
         final int[] array = Guard.getGuard();
         ColumnBand columnBand = columnBands[0];
         if (!columnBand.isInBounds())
            return false;
         int i = 1;
         boolean inBounds;
         while (i < columnBands.length) {
            final ColumnBand columnBand2 = columnBands[i];
            // The same test along y, using the insets and minHeight of column info i−1.
            final double max = Math.max(columnBand2.getLeadingSpace() + columnBand.getTrailingSpace(), columnInfos[i - 1].getMinHeight());
            inBounds = columnBand2.isInBounds();
            if (array == null)
               return inBounds;
            if (!inBounds || columnBand2.getPosition() < columnBand.getPosition() + max)
               return false;
            columnBand = columnBand2;
            i++;
            if (array == null)
               break;
         }
         inBounds = true;
         return inBounds;
      }

      public LayoutState() {
         constraintForce = new ConstraintForce(this);
         nodeRepulsion = new NodeRepulsion(this);
         edgeRepulsion = new EdgeRepulsion(this);
         solver = new Solver(this);
         edgeForce = new EdgeForce(this);
      }

      /**
       * Handler and pre stage. beforeLayout reads the Analysis and adds one graph node per band,
       * and apply turns them into bands and builds the NodeInfo map. afterLayout writes band
       * positions into the ports and column infos, removes the band nodes and clears the shared
       * state.
       */
      static final class Solver implements Visitor, LabelBuilder {

         private Node2[] columnNodes;

         private Node2[] rowNodes;

         /**
          * Set once any node with inertia 1.0 is seen, and passed to PostProcessor.
          */
         private boolean anyFixedX;

         private NodeMap fixedX;

         private final LayoutState owner;

         /**
          * Does nothing without an analysis. Port positions go through setWeight and column
          * positions through setOriginalWidth, both taken from clamped band positions.
          */
         @Override
         public final void afterLayout(final Graph graph) {
            final int[] array = Guard.getGuard();
            if (owner.analysis == null)
               return;
            int i = 0;
            int cmp;
            while (true) {
               if (i < owner.ports.length) {
                  final Port port = owner.ports[i];
                  port.setWeight(owner.rowBands[i].clamp());
                  // Width is measured between clamped positions and floored at 0 if the bands are
                  // out of order.
                  final double n = owner.rowBands[i + 1].clamp() - owner.rowBands[i].clamp();
                  port.setComputedWidth(Math.max(0.0, n));
                  final double minSize = port.getMinWidth();
                  cmp = n < minSize ? -1 : n == minSize ? 0 : 1;
                  if (array == null)
                     break;
                  // A port narrower than its minimum pushes the next band out, as long as that
                  // stays below the band's upper bound. Example: bands at 100 and 150 with
                  // minWidth 80 move the second band to 180. Later ports then measure from the
                  // moved band.
                  if (cmp < 0) {
                     final double n2 = owner.rowBands[i].clamp() + port.getMinWidth();
                     if (n2 < owner.rowBands[i + 1].upperBound) {
                        owner.rowBands[i + 1].setPosition(n2);
                        port.setComputedWidth(Math.max(0.0, port.getMinWidth()));
                     }
                  }
                  i++;
                  if (array != null)
                     continue;
               }
               cmp = 0;
               break;
            }
            int j = cmp;
            int cmp2;
            while (true) {
               if (j < owner.columnInfos.length) {
                  final ColumnInfo columnInfo = owner.columnInfos[j];
                  columnInfo.setOriginalWidth(owner.columnBands[j].clamp());
                  final double n3 = owner.columnBands[j + 1].clamp() - owner.columnBands[j].clamp();
                  columnInfo.setComputedHeight(Math.max(0.0, n3));
                  final double minSize = columnInfo.getMinHeight();
                  cmp2 = n3 < minSize ? -1 : n3 == minSize ? 0 : 1;
                  if (array == null)
                     break;
                  if (cmp2 < 0) {
                     final double n4 = owner.columnBands[j].clamp() + columnInfo.getMinHeight();
                     if (n4 < owner.columnBands[j + 1].upperBound) {
                        owner.columnBands[j + 1].setPosition(n4);
                        columnInfo.setComputedHeight(Math.max(0.0, columnInfo.getMinHeight()));
                     }
                  }
                  j++;
                  if (array != null)
                     continue;
               }
               cmp2 = 0;
               break;
            }
            int k = cmp2;
            while (true) {
               if (k < rowNodes.length) {
                  // Band nodes are removed first so that the bounds below cover only the graph's
                  // own nodes.
                  graph.removeNode(rowNodes[k]);
                  k++;
                  if (array == null)
                     break;
                  if (array != null)
                     continue;
               }
               k = 0;
               break;
            }
            Graph target;
            while (true) {
               if (k < columnNodes.length) {
                  target = graph;
                  if (array == null)
                     break;
                  target.removeNode(columnNodes[k]);
                  k++;
                  if (array != null)
                     continue;
               }
               target = graph;
               break;
            }
            // The bounds of the graph's own nodes (the band nodes are removed above) stretch the
            // first and last port and column. Example: if the first port starts at 100 and spans 40, its end is
            // 140. With minX 80 and a leading margin 10, the offset becomes min(70, 140 - minSize)
            // and the size 140 minus that.
            final Rectangle2 computeBounds = GraphUtils.collectBounds(target, graph.nodes(), graph.edges(), true);
            final Port firstPort = owner.ports[0];
            final double offset = firstPort.getWeight() + firstPort.getComputedWidth();
            final double min = Math.min(computeBounds.getMinX() - firstPort.getLeftInset(), offset - firstPort.getMinWidth());
            firstPort.setWeight(min);
            firstPort.setComputedWidth(Math.max(0.0, offset - min));
            final Port lastPort = owner.ports[owner.ports.length - 1];
            // The last port is stretched to the nodes' right edge plus its right inset, never
            // below minWidth. Example: a start of 300, a maximum x of 420 and an inset of 10 give
            // 130.
            lastPort.setComputedWidth(Math.max(lastPort.getMinWidth(), computeBounds.getMaxX() + lastPort.getRightInset() - lastPort.getWeight()));
            final ColumnInfo columnInfo2 = owner.columnInfos[0];
            final double offset2 = columnInfo2.getOriginalWidth() + columnInfo2.getComputedHeight();
            // The same stretch applied to the first and last column infos along y.
            final double min2 = Math.min(computeBounds.getMinY() - columnInfo2.getTopInset(), offset2 - columnInfo2.getMinHeight());
            columnInfo2.setOriginalWidth(min2);
            columnInfo2.setComputedHeight(Math.max(0.0, offset2 - min2));
            final ColumnInfo columnInfo3 = owner.columnInfos[owner.columnInfos.length - 1];
            columnInfo3.setComputedHeight(Math.max(columnInfo3.getMinHeight(), computeBounds.getMaxY() + columnInfo3.getBottomInset() - columnInfo3.getOriginalWidth()));
            PostProcessor.apply(graph, anyFixedX, null, null);
            rowNodes = null;
            columnNodes = null;
            owner.ports = null;
            owner.columnInfos = null;
            // With rowBands null, SpringForce skips cell penalties until the next run builds
            // bands.
            owner.rowBands = null;
            owner.columnBands = null;
            owner.analysis = null;
            fixedX = null;
         }

         @Override
         public final void beforeLayout(final Graph graph) {
            // Without an analysis nothing is built, and ConstraintForce, EdgeForce and the Solver
            // stages return early.
            final int[] array = Guard.getGuard();
            this.owner.analysis = Analysis.fromContext(graph);
            if (this.owner.analysis == null)
               return;
            final int size = this.owner.analysis.getColumnList().size();
            this.owner.ports = new Port[size];
            final Cursor2 cursor = this.owner.analysis.getColumnList().cursor();
            LayoutState state;
            while (true) {
               if (cursor.hasNext()) {
                  final Port port = (Port) cursor.current();
                  state = this.owner;
                  if (array == null)
                     break;
                  // Ports are stored at their level and column infos at their rank. A repeated
                  // value overwrites an earlier entry and leaves another slot null.
                  state.ports[port.getLevel()] = port;
                  cursor.advance();
                  if (array != null)
                     continue;
               }
               state = this.owner;
               break;
            }
            final int size2 = state.analysis.getRowList().size();
            this.owner.columnInfos = new ColumnInfo[size2];
            final Cursor2 cursor2 = this.owner.analysis.getRowList().cursor();
            while (true) {
               if (cursor2.hasNext()) {
                  final ColumnInfo columnInfo = (ColumnInfo) cursor2.current();
                  this.owner.columnInfos[columnInfo.getRank()] = columnInfo;
                  cursor2.advance();
                  if (array == null)
                     break;
                  if (array != null)
                     continue;
               }
               // One band node more than there are ports, for the line after the last port.
               rowNodes = new Node2[size + 1];
               break;
            }
            int i = 0;
            while (true) {
               if (i < rowNodes.length) {
                  rowNodes[i] = graph.newNode();
                  i++;
                  if (array == null)
                     break;
                  if (array != null)
                     continue;
               }
               columnNodes = new Node2[size2 + 1];
               break;
            }
            int j = 0;
            while (j < columnNodes.length) {
               columnNodes[j] = graph.newNode();
               j++;
               if (array == null)
                  break;
            }
         }

         /**
          * Builds the bands from the band nodes before any connector NodeInfo, because those
          * constructors register nodes with the bands. maxRadius is reset here and raised again
          * while connector nodes are read.
          */
         @Override
         public final void apply(LayoutContext imodel, GraphView tb) {
            final int[] array = Guard.getGuard();
            if (owner.analysis == null)
               return;
            owner.nodeInfos = new HashMap();
            owner.rowBands = new RowBand[rowNodes.length];
            int i = 0;
            while (true) {
               if (i < rowNodes.length) {
                  final GraphView.ScratchPool data = tb.getNode(rowNodes[i]);
                  data.markRow();
                  final RowBand rowBand = new RowBand(data, i, owner.portAt(i - 1), owner.portAt(i));
                  owner.rowBands[i] = rowBand;
                  owner.nodeInfos.put(data, new NodeInfo(owner, data, rowBand, rowBand));
                  i++;
                  if (array == null)
                     break;
                  if (array != null)
                     continue;
               }
               owner.columnBands = new ColumnBand[columnNodes.length];
               break;
            }
            int j = 0;
            while (true) {
               if (j < columnNodes.length) {
                  final GraphView.ScratchPool data2 = tb.getNode(columnNodes[j]);
                  data2.markColumn();
                  final ColumnBand columnBand = new ColumnBand(data2, j, owner.columnInfoAt(j - 1), owner.columnInfoAt(j));
                  owner.columnBands[j] = columnBand;
                  owner.nodeInfos.put(data2, new NodeInfo(owner, data2, columnBand, columnBand));
                  j++;
                  if (array == null)
                     break;
                  if (array != null)
                     continue;
               }
               owner.maxRadius = 0.0;
               break;
            }
            final Graph graph = tb.getGraph();
            // Each node's connector is read through the partition cell id key. A node without one
            // spans the whole grid.
            final Reader reader = graph.reader(Analysis.partitionCellIdKey);
            fixedX = Factory.createSourceReadable();
            final NodeIterator iterator = graph.nodes();
            while (iterator.hasNext()) {
               final Node2 node = iterator.node();
               final GraphView.ScratchPool data3 = tb.getNode(node);
               final boolean fixed = BandGuide.isFixedX(data3);
               fixedX.putBool(node, fixed);
               anyFixedX = (anyFixedX || fixed);
               // Nodes fixed in either direction get no NodeInfo, so they are not registered with
               // any band.
               if (!BandGuide.isFixed(data3)) {
                  final Connector connector = (Connector) reader.read(node);
                  owner.nodeInfos.put(data3, new NodeInfo(owner, data3, connector));
               }
               iterator.advance();
               if (array == null)
                  break;
            }
         }

         Solver(LayoutState owner) {
            super();
            this.owner = owner;
         }
      }
   }
}
