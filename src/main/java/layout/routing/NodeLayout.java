/*
 * Arranges the ContextConfig children of one node and edge into a compact block around the node's
 * centre, for one of several placement modes. insertChild stores each child's flipped flag in
 * routeSet, sets its label alignment and hands it to NodeBuckets. NodeBuckets sorts children into
 * a centred group and two side groups, using the child's descriptor, the flipped flag, the current
 * bucket side and the dirty state. LayoutSelector runs one of three side layouts for the current
 * mode on first use and caches the result until reset. The extent getters read that cached layout,
 * and moveTo turns its positions into child locations relative to the node centre.
 */
package layout.routing;

import app.graph2.AttributeMap;
import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.Factory;
import app.graph2.Guard;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeSize;
import app.graph2.NodeSpacing;
import app.graph2.Point;
import app.graph2.Rect;
import app.layout.Alignment;
import app.layout.Block;
import app.layout.ContextConfig;
import app.layout.Graph;
import app.layout.PathValue;

import java.util.Iterator;

/**
 * insertChild, rebuildBuckets and setLayoutType reset sideLayouts, so the next select() recomputes
 * positions from the current buckets instead of reusing cached ones.
 */
class NodeLayout {
   /**
    * Values for mode: LayoutSelector.select maps 0 and 2 to the LeftSideLayout, 3 to the reversed
    * SideLayout, and any other value, such as 1, to the non-reversed SideLayout.
    */
   static final byte MODE_AUTO   = 0;
   static final byte MODE_LEFT   = 1;
   static final byte MODE_RIGHT  = 2;
   static final byte MODE_CENTER = 3;

   private static final double SPACING = 3.0D;
   /**
    * Insets added around the computed child bounds in both layouts; with all four sides at zero
    * the bounds fit the children exactly.
    */
   private static final NodeSpacing EMPTY_BOUNDS = NodeSpacing.create(0.0D, 0.0D, 0.0D, 0.0D);
   /**
    * Offset from the node centre to the last point passed to moveTo; both stay zero until moveTo
    * runs.
    */
   private double offsetX;
   private double offsetY;
   /**
    * Replaced by a fresh NodeBuckets in rebuildBuckets and setLayoutType; its initial side is
    * layoutType == UP.
    */
   private NodeBuckets buckets;
   private final Graph graph;
   private final Node2 nodeRef;
   private final Edge element;
   /**
    * Stored relative to the node centre, not in absolute coordinates; null until setAnchor is
    * called.
    */
   private Point anchor;
   /**
    * Starts at 0, which select() treats like MODE_RIGHT and serves with the LeftSideLayout.
    */
   private byte mode;
   private Alignment layoutType;
   /**
    * Block list through which each child's label alignment is updated, restored or reset.
    */
   private final Block labels;
   private LayoutSelector sideLayouts;
   /**
    * Set only by attachTo and never cleared here.
    */
   private boolean applied;
   /**
    * Once invalidate sets it, nothing here clears it; while set and the layout type is not
    * vertical, NodeBuckets.add decides the side group from the leading flag alone.
    */
   private boolean dirty;
   private final boolean fixed;
   /**
    * Maps each child to the flipped flag given to insertChild; NodeBuckets.add and setLayoutType
    * read it back to swap side groups and label alignment.
    */
   private final AttributeMap routeSet;
   /**
    * Starts true; cleared only by markDetached.
    */
   private boolean attached = true;

   /**
    * The alignment is picked before buckets are created because the initial bucket side depends on
    * whether it is UP.
    */
   NodeLayout(ContextConfig configNode, Node2 node, Edge edge, Graph graph, Lookup lookup, boolean fixed) {
      this.graph = graph;
      this.element = edge;
      this.nodeRef = node;
      this.fixed = fixed;
      this.labels = LayoutOptions2.createBlockList(graph);
      EdgeLayout edgeLayout = lookup.lookupAttr(edge);
      this.layoutType = pickAlignment(edge, edgeLayout, fixed);
      this.buckets = new NodeBuckets(this, this.layoutType == Alignment.UP);
      this.sideLayouts = new LayoutSelector(this, edgeLayout);
      this.routeSet = Factory.createHashMapWritable();
      // Runs last because insertChild needs routeSet, labels, sideLayouts and buckets to exist
      // already.
      if (configNode != null) {
         this.addChild(configNode);
      }

   }

   /**
    * Loop edges take UP when the relevant port is present and qualifies: fixed source port when
    * fixed is true, strong target port otherwise. Other edges take UP only when the edge layout is
    * reversed. Example: a loop with fixed false and no target port gives DOWN.
    */
   private static Alignment pickAlignment(Edge edge, EdgeLayout edgeLayout, boolean fixed) {
      if (edge.isLoop()) {
         if (fixed) {
            return edgeLayout.getSourcePort() != null && edgeLayout.getSourcePort().isFixed()
               ? Alignment.UP
               : Alignment.DOWN;
         } else {
            return edgeLayout.getTargetPort() != null && edgeLayout.getTargetPort().isStrong() ? Alignment.UP
               : Alignment.DOWN;
         }
      } else {
         return edgeLayout.isReversed() ? Alignment.UP : Alignment.DOWN;
      }
   }

   /**
    * Reports the current bucket side, which starts as layoutType == UP and is inverted by each
    * invalidate(true).
    */
   public boolean isOnLeft() {
      return this.buckets.leftSide;
   }

   public boolean isFixed() {
      return this.fixed;
   }

   public Edge getElement() {
      return this.element;
   }

   public Node2 getNodeRef() {
      return this.nodeRef;
   }

   /**
    * Each extent getter goes through select(), so the first call after a reset lays the children
    * out for the current mode. Right and top return the full bounds width and height; bottom and
    * left return the width and height fields that each layout derives from the bounds.
    */
   public double getRightExtent() {
      return this.sideLayouts.select().getBounds().getWidth();
   }

   public double getBottomExtent() {
      return this.sideLayouts.select().getWidth();
   }

   public double getLeftExtent() {
      return this.sideLayouts.select().getHeight();
   }

   public double getTopExtent() {
      return this.sideLayouts.select().getBounds().getHeight();
   }

   public byte getMode() {
      return this.mode;
   }

   /**
    * Does not reset the cached layouts; each mode maps to its own cached layout, so switching mode
    * only changes which one select() returns.
    */
   public void setMode(byte mode) {
      this.mode = mode;
   }

   /**
    * Counts every child regardless of group, since it reads the list that holds all children.
    */
   public int getBucketSize() {
      return this.buckets.size();
   }

   public Iterator getChildren() {
      return this.buckets.childIterator();
   }

   /**
    * Same as insertChild with flipped false, so the child keeps the node's own alignment and side
    * grouping.
    */
   public void addChild(ContextConfig child) {
      this.insertChild(child, false);
   }

   /**
    * The flipped flag is stored first because buckets.add reads it back from routeSet to choose
    * the side group.
    */
   public void insertChild(ContextConfig child, boolean flipped) {
      this.routeSet.set(child, flipped);
      // A flipped child is labelled with the opposite of the current layout type, e.g. DOWN when
      // the node is UP.
      this.labels.updateLabel(this.graph, child, flipped ? this.layoutType.opposite() : this.layoutType);
      this.sideLayouts.reset();
      this.buckets.add(child);
   }

   /**
    * Re-sorts every child into a fresh NodeBuckets on the opposite side, so calling it twice
    * restores the original side; children are re-added under the current dirty flag and layout
    * type.
    */
   private void rebuildBuckets() {
      boolean stop = LayoutFlags.isSet();
      Guard previous = this.buckets.all;
      this.buckets = new NodeBuckets(this, !this.buckets.leftSide);

      // Walks the old list from head() following getPrev() and re-adds each child in that order.
      for(ListNode node = previous.head(); node != null; node = node.getPrev()) {
         ContextConfig child = (ContextConfig)node.getValue();
         this.buckets.add(child);
         if (stop) {
            return;
         }
      }

      this.sideLayouts.reset();
   }

   /**
    * Positions in the cached layout are relative to its bounds corner, and each child's location
    * becomes target + position - centre. Example: centre (10, 20), target (50, 60) and position
    * (5, 7) give location (45, 47) and offsets (40, 40).
    */
   public void moveTo(double x, double y) {
      Point center = this.graph.getCenter(this.nodeRef);
      this.offsetX = x - center.getX();
      this.offsetY = y - center.getY();
      SideLayoutBase layout = this.sideLayouts.select();
      boolean stop = LayoutFlags.isSet();
      Iterator children = this.buckets.childIterator();

      while(children.hasNext()) {
         ContextConfig child = (ContextConfig)children.next();
         Point position = layout.getPosition(child);
         child.setLocation(x + position.getX() - center.getX(), y + position.getY() - center.getY());
         if (stop) {
            return;
         }
      }

   }

   public double getOffsetX() {
      return this.offsetX;
   }

   public double getOffsetY() {
      return this.offsetY;
   }

   public Point getAnchor() {
      return this.anchor;
   }

   /**
    * Example: point (12, 30) with the node centre at (10, 20) stores the anchor (2, 10).
    */
   public void setAnchor(Point point) {
      Point center = this.graph.getCenter(this.nodeRef);
      this.anchor = new Point(point.getX() - center.getX(), point.getY() - center.getY());
   }

   /**
    * Only leading or trailing children get a margin, and a negative margin is clamped to zero; a
    * child that is neither, such as a centred one, gets 0.
    */
   static final double getChildMargin(ContextConfig child) {
      PathValue path = child.getDescriptor();
      return !path.isLeading() && !path.isTrailing() ? 0.0D : Math.max(0.0D, path.getMargin());
   }

   /**
    * Hands this layout to the options for its node, then records that this was done for isApplied.
    */
   public void attachTo(LayoutOptions2 options) {
      options.apply(this.getNodeRef(), this);
      this.applied = true;
   }

   public boolean isApplied() {
      return this.applied;
   }

   /**
    * Old label bindings are restored before the new alignment is applied. Each child is then
    * relabelled, flipped ones with the opposite alignment, and the buckets are rebuilt on the same
    * side, because the side rules in NodeBuckets.add depend on the layout type.
    */
   public void setLayoutType(Alignment alignment) {
      this.clearBindings();
      boolean stop = LayoutFlags.isSet();
      this.layoutType = alignment;
      Iterator children = this.buckets.childIterator();

      while(children.hasNext()) {
         ContextConfig child = (ContextConfig)children.next();
         boolean flipped = this.routeSet.readBoolean(child);
         if (stop) {
            break;
         }
         this.labels.updateLabel(this.graph, child, flipped ? alignment.opposite() : alignment);
      }

      Guard previous = this.buckets.all;
      // Unlike rebuildBuckets, this keeps the current bucket side.
      this.buckets = new NodeBuckets(this, this.buckets.leftSide);

      for(ListNode node = previous.head(); node != null; node = node.getPrev()) {
         ContextConfig child = (ContextConfig)node.getValue();
         this.buckets.add(child);
         if (stop) {
            return;
         }
      }

      this.sideLayouts.reset();
   }

   /**
    * Restores each child's label through the block list; the children and their buckets are kept.
    */
   public void clearBindings() {
      boolean stop = LayoutFlags.isSet();
      Iterator children = this.buckets.childIterator();

      while(children.hasNext()) {
         ContextConfig child = (ContextConfig)children.next();
         this.labels.restoreLabel(this.graph, child);
         if (stop) {
            break;
         }
      }

   }

   /**
    * Marks the layout dirty for all later bucket classification; with rebuild, the children are
    * re-sorted at once and the bucket side flips.
    */
   public void invalidate(boolean rebuild) {
      this.dirty = true;
      if (rebuild) {
         this.rebuildBuckets();
      }

   }

   /**
    * Resets each child's label, then clears attached. When LayoutFlags.isActive() is false and
    * there is at least one child, it returns after the first child and attached stays true.
    */
   public void markDetached() {
      boolean active = LayoutFlags.isActive();
      Iterator children = this.buckets.childIterator();

      while(children.hasNext()) {
         ContextConfig child = (ContextConfig)children.next();
         this.labels.resetLabel(child);
         if (!active) {
            return;
         }

         if (!active) {
            break;
         }
      }

      this.attached = false;
   }

   public boolean isAttached() {
      return this.attached;
   }

   /**
    * Holds every child in all, plus one of three groups: primary for centred children, and
    * secondary and tertiary for the two sides, which the layouts place on opposite sides of the
    * centre line.
    */
   private static class NodeBuckets {
      final boolean leftSide;
      private final Guard primary;
      private final Guard secondary;
      private final Guard tertiary;
      final Guard all;
      private final NodeLayout owner;

      NodeBuckets(NodeLayout owner, boolean leftSide) {
         this.owner = owner;
         this.leftSide = leftSide;
         this.primary = new Guard();
         this.secondary = new Guard();
         this.tertiary = new Guard();
         this.all = new Guard();
      }

      public Guard getPrimary() {
         return this.primary;
      }

      public Guard getSecondary() {
         return this.secondary;
      }

      public Guard getTertiary() {
         return this.tertiary;
      }

      public Iterator childIterator() {
         return this.all.iterator();
      }

      /**
       * Every child is added to all before classification, so iteration and size cover children in
       * any group.
       */
      public void add(ContextConfig child) {
         this.all.add(child);
         boolean stop = LayoutFlags.isSet();
         PathValue path = child.getDescriptor();
         // With LayoutFlags.isSet() false, each return stops after the first group, so a child
         // lands in exactly one of primary, secondary and tertiary.
         if (path.isCentered()) {
            this.primary.add(child);
            if (!stop) {
               return;
            }
         }

         boolean flipped = this.owner.routeSet.readBoolean(child);
         // After invalidate and with a non-vertical layout type, leading children go to secondary
         // and the rest to tertiary, regardless of leftSide; flipped swaps the two groups.
         if (this.owner.dirty && !this.owner.layoutType.isVertical()) {
            if (path.isLeading()) {
               (flipped ? this.tertiary : this.secondary).add(child);
               if (!stop) {
                  return;
               }
            }

            (flipped ? this.secondary : this.tertiary).add(child);
            if (!stop) {
               return;
            }
         }

         // Otherwise leading XOR leftSide chooses the group. Example: a leading, unflipped child
         // goes to secondary when leftSide is false and to tertiary when it is true; flipped
         // reverses that.
         if (path.isLeading() ^ this.leftSide) {
            (flipped ? this.tertiary : this.secondary).add(child);
            if (!stop) {
               return;
            }
         }

         (flipped ? this.secondary : this.tertiary).add(child);
      }

      public int size() {
         return this.all.size();
      }
   }

   /**
    * Builds three layouts once, all spaced by the edge's minimum length, and tracks with one flag
    * per layout whether its cached positions are current.
    */
   private static class LayoutSelector {
      private SideLayoutBase leftLayout;
      private SideLayoutBase rightLayout;
      private SideLayoutBase otherLayout;
      private boolean leftDone;
      private boolean rightDone;
      private boolean otherDone;
      private final NodeLayout owner;

      public LayoutSelector(NodeLayout owner, EdgeLayout edgeLayout) {
         this.owner = owner;
         double spacing = edgeLayout.getMinLength();
         this.leftLayout = new LeftSideLayout(spacing);
         this.rightLayout = new SideLayout(spacing, true, owner.isFixed());
         this.otherLayout = new SideLayout(spacing, false, owner.fixed);
      }

      /**
       * Lays out the chosen layout against the buckets as they are at this call, only when its
       * flag is clear, then returns the cached instance.
       */
      public SideLayoutBase select() {
         if (this.owner.mode != 0 && this.owner.mode != 2) {
            if (this.owner.mode == 3) {
               if (!this.rightDone) {
                  this.rightLayout.layout(this.owner.buckets);
                  this.rightDone = true;
               }

               return this.rightLayout;
            } else {
               if (!this.otherDone) {
                  this.otherLayout.layout(this.owner.buckets);
                  this.otherDone = true;
               }

               return this.otherLayout;
            }
         } else {
            if (!this.leftDone) {
               this.leftLayout.layout(this.owner.buckets);
               this.leftDone = true;
            }

            return this.leftLayout;
         }
      }

      /**
       * Clears all three flags, so the next select() relays out whichever layout the mode picks.
       */
      public void reset() {
         this.leftDone = false;
         this.rightDone = false;
         this.otherDone = false;
      }
   }

   /**
    * After layout, positions maps each child to a point relative to the bounds' top-left corner;
    * width and height hold the extents on either side of the centre line.
    */
   private abstract static class SideLayoutBase {
      protected Rect bounds;
      protected AttributeMap positions = Factory.createHashMapWritable();
      protected double width;
      protected double height;
      protected double spacing;

      public SideLayoutBase(double spacing) {
         this.spacing = spacing;
      }

      public NodeSize getBounds() {
         return this.bounds;
      }

      public Point getPosition(ContextConfig child) {
         return (Point)this.positions.get(child);
      }

      public double getWidth() {
         return this.width;
      }

      public double getHeight() {
         return this.height;
      }

      abstract void layout(NodeLayout.NodeBuckets buckets);
   }

   private static class LeftSideLayout extends SideLayoutBase {
      public LeftSideLayout(double spacing) {
         super(spacing);
      }

      // Stacks the centred children, then the two side groups left and right of the centre line,
      // and finally makes all positions relative to the resulting bounds.
      @Override
      void layout(NodeLayout.NodeBuckets buckets) {
         // spacing is the edge's minimum length; half of it stays clear on each side of the centre
         // line x = 0, so the x range starts at [-halfSpacing, halfSpacing] even with no children.
         double halfSpacing = this.spacing * 0.5D;
         double minX = -halfSpacing;
         double maxX = halfSpacing;
         double leftY = 0.0D;
         double centerX = 0.0D;
         boolean active = LayoutFlags.isActive();
         Cursor2 cursor = buckets.getPrimary().cursor();

         double primaryEnd;
         // Primary children are centred on x = 0 and stacked down from y = 0 with a 3.0 gap after
         // each, so leftY ends one gap below the stack.
         while(true) {
            if (cursor.hasMore()) {
               ContextConfig child = (ContextConfig)cursor.current();
               double x = centerX - child.getWidth() * 0.5D;
               Point position = new Point(x, leftY);
               minX = Math.min(minX, x);
               maxX = Math.max(maxX, x + child.getWidth());
               this.positions.put(child, position);
               primaryEnd = leftY + (child.getHeight() + 3.0D);
               if (!active) {
                  break;
               }

               leftY = primaryEnd;
               cursor.advance();
               if (active) {
                  continue;
               }
            }

            primaryEnd = leftY;
            break;
         }

         // Both side columns start just below the primary stack: tertiary continues from leftY,
         // secondary from rightY.
         double rightY = primaryEnd;
         cursor = buckets.getTertiary().cursor();

         while(true) {
            if (cursor.hasMore()) {
               ContextConfig child = (ContextConfig)cursor.current();
               // Tertiary children sit left of the centre line with their right edge margin +
               // halfSpacing from it. Example: halfSpacing 5, width 8 and margin 2 give x = -15.
               double x = centerX - child.getWidth() - NodeLayout.getChildMargin(child) - halfSpacing;
               Point position = new Point(x, leftY);
               minX = Math.min(minX, x);
               this.positions.put(child, position);
               leftY += child.getHeight() + 3.0D;
               cursor.advance();
               if (!active) {
                  break;
               }

               if (active) {
                  continue;
               }
            }

            cursor = buckets.getSecondary().cursor();
            break;
         }

         double totalHeight;
         while(true) {
            if (cursor.hasMore()) {
               ContextConfig child = (ContextConfig)cursor.current();
               // Secondary children start margin + halfSpacing right of the centre line, so only
               // maxX is updated here.
               double x = centerX + NodeLayout.getChildMargin(child) + halfSpacing;
               Point position = new Point(x, rightY);
               maxX = Math.max(maxX, x + child.getWidth());
               this.positions.put(child, position);
               totalHeight = rightY + (child.getHeight() + 3.0D);
               if (!active) {
                  break;
               }

               rightY = totalHeight;
               cursor.advance();
               if (active) {
                  continue;
               }
            }

            // The taller column sets the height, less the 3.0 gap after its last child; with no
            // children the height comes out as -3.0.
            totalHeight = Math.max(leftY, rightY) - 3.0D + NodeLayout.EMPTY_BOUNDS.bottom;
            break;
         }

         // Example: halfSpacing 5, a primary child 20 by 10, a tertiary child 8 by 6 with margin
         // 2, and a secondary child 4 by 4 give minX -15, maxX 10 and columns ending at 22 and 20,
         // so the bounds are (-15, 0, 25, 19).
         this.bounds = new Rect(minX - NodeLayout.EMPTY_BOUNDS.left,
            -NodeLayout.EMPTY_BOUNDS.top, maxX - minX + NodeLayout.EMPTY_BOUNDS.left
               + NodeLayout.EMPTY_BOUNDS.right, totalHeight);
         // width is the extent left of the centre line, |minX|, and height is minX plus the bounds
         // width, which is maxX, the extent to its right; in the example 15 and 10.
         this.width = Math.abs(this.bounds.getMinX());
         this.height = this.bounds.getMinX() + this.bounds.getWidth();
         // Shifting by the bounds corner makes every position non-negative; in the example the
         // primary child moves to (5, 0), the tertiary to (0, 13) and the secondary to (20, 13).
         double originX = this.bounds.getMinX();
         double originY = this.bounds.getMinY();
         Iterator children = buckets.childIterator();

         while(children.hasNext()) {
            ContextConfig child = (ContextConfig)children.next();
            Point position = (Point)this.positions.get(child);
            Point shifted = new Point(position.getX() - originX, position.getY() - originY);
            this.positions.put(child, shifted);
            if (!active) {
               break;
            }
         }

      }
   }

   private static class SideLayout extends SideLayoutBase {
      private final boolean reversed;
      private final boolean vertical;

      /**
       * The rightLayout passes reversed true and the otherLayout false; both pass owner.isFixed()
       * as vertical, and the two only matter together through isMirrored.
       */
      public SideLayout(double spacing, boolean reversed, boolean vertical) {
         super(spacing);
         this.reversed = reversed;
         this.vertical = vertical;
      }

      /**
       * True when exactly one of reversed and vertical holds; it decides whether secondary or
       * tertiary takes the positive-y row.
       */
      private boolean isMirrored() {
         return this.reversed != this.vertical;
      }

      // Lines the centred children up along x, then the two side groups on either side of the
      // centre line, and finally makes all positions relative to the resulting bounds.
      @Override
      void layout(NodeLayout.NodeBuckets buckets) {
         // Half the spacing stays clear above and below y = 0, so the y range starts at
         // [-halfSpacing, halfSpacing].
         double halfSpacing = this.spacing * 0.5D;
         double minY = -halfSpacing;
         double maxY = halfSpacing;
         boolean stop = LayoutFlags.isSet();
         double upperX = 0.0D;
         double centerY = 0.0D;
         Cursor2 cursor = buckets.getPrimary().cursor();

         Guard lowerGroup;
         // Primary children run left to right from x = 0, each centred on y = 0, with 3.0 after
         // each. Then the negative-y row is chosen: secondary when mirrored, tertiary otherwise.
         while(true) {
            primaryLoop: {
               if (cursor.hasMore()) {
                  ContextConfig child = (ContextConfig)cursor.current();
                  double y = centerY - child.getHeight() * 0.5D;
                  Point position = new Point(upperX, y);
                  minY = Math.min(minY, y);
                  maxY = Math.max(maxY, y + child.getHeight());
                  this.positions.put(child, position);
                  upperX += child.getWidth() + 3.0D;
                  cursor.advance();
                  if (stop) {
                     break primaryLoop;
                  }

                  if (!stop) {
                     continue;
                  }
               }

               if (this.isMirrored()) {
                  lowerGroup = buckets.getSecondary();
                  break;
               }
            }

            lowerGroup = buckets.getTertiary();
            break;
         }

         // The other side group takes the positive-y row, and both rows start at the x where the
         // primary run ended.
         Guard upperGroup = this.isMirrored() ? buckets.getTertiary() : buckets.getSecondary();
         double lowerX = upperX;
         cursor = upperGroup.cursor();

         while(true) {
            if (cursor.hasMore()) {
               ContextConfig child = (ContextConfig)cursor.current();
               // Positive-y row children start margin + halfSpacing below the centre line, so only
               // maxY is updated here.
               double y = centerY + NodeLayout.getChildMargin(child) + halfSpacing;
               Point position = new Point(upperX, y);
               maxY = Math.max(maxY, y + child.getHeight());
               this.positions.put(child, position);
               upperX += child.getWidth() + 3.0D;
               cursor.advance();
               if (stop) {
                  break;
               }

               if (!stop) {
                  continue;
               }
            }

            cursor = lowerGroup.cursor();
            break;
         }

         double totalWidth;
         while(true) {
            if (cursor.hasMore()) {
               ContextConfig child = (ContextConfig)cursor.current();
               // Negative-y row children end margin + halfSpacing above the centre line. Example:
               // halfSpacing 5, height 6 and margin 2 give y = -13.
               double y = centerY - child.getHeight() - NodeLayout.getChildMargin(child) - halfSpacing;
               Point position = new Point(lowerX, y);
               minY = Math.min(minY, y);
               this.positions.put(child, position);
               totalWidth = lowerX + (child.getWidth() + 3.0D);
               if (stop) {
                  break;
               }

               lowerX = totalWidth;
               cursor.advance();
               if (!stop) {
                  continue;
               }
            }

            // The longer row sets the width, less the 3.0 gap after its last child; with no
            // children it is -3.0.
            totalWidth = Math.max(upperX, lowerX) - 3.0D + NodeLayout.EMPTY_BOUNDS.right;
            break;
         }

         // The bounds start at x = 0 and span minY to maxY vertically.
         this.bounds = new Rect(-NodeLayout.EMPTY_BOUNDS.left,
            minY - NodeLayout.EMPTY_BOUNDS.top, totalWidth,
            maxY - minY + NodeLayout.EMPTY_BOUNDS.top + NodeLayout.EMPTY_BOUNDS.bottom);
         // width is the extent above the centre line, |minY|, and height is minY plus the bounds
         // height, which is maxY, the extent below it.
         this.width = Math.abs(this.bounds.getMinY());
         this.height = this.bounds.getMinY() + this.bounds.getHeight();
         double originX = this.bounds.getMinX();
         double originY = this.bounds.getMinY();
         Iterator children = buckets.childIterator();

         while(children.hasNext()) {
            ContextConfig child = (ContextConfig)children.next();
            Point position = (Point)this.positions.get(child);
            Point shifted = new Point(position.getX() - originX, position.getY() - originY);
            this.positions.put(child, shifted);
            if (stop) {
               break;
            }
         }

      }
   }
}
