package app.graph.layout.options;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.Rect;
import app.graph2.Reader;
import app.graph2.Shape2;
import app.layout.Alignment;
import app.layout.Block;
import app.layout.Compass;
import app.layout.ContextConfig;
import app.layout.EdgeLabel;
import app.layout.EdgeType;
import app.layout.Graph;
import app.layout.NodeBounds;
import app.layout.PathValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Places edge labels in a row along one side of a node and adds label frames and halos
 * to the node layout.
 */
class SideLabelPlacer {
   private static final int STATUS_IDLE = 0;
   private static final int STATUS_ACTIVE = 1;
   private static final int STATUS_DONE = 2;
   private static final int STATUS_BLOCKED = 3;
   private static final int STATUS_FAILED = 4;

   private Node2 graph;
   private Graph labelModel;

   SideLabelPlacer(Node2 graph, Graph labelModel) {
      this.graph = graph;
      this.labelModel = labelModel;
   }

   /**
    * Lays out the edge labels along the given side, keeping the order and spacing.
    *
    * @param node Layout that receives the label boxes and the cursor movement
    * @param side Side the labels should be placed; a negative value derives it from the edge
    * @param labelSpacing Minimum spacing between node and label
    * @param innerlabelSpacing Minimum spacing between two subsequent labels
    * @param edgeLabelFlagsGetter Prepares each label for the alignment at this side
    * @param labeler Accessor for the labels of the edge
    * @param secondHead Determines the alignment and whether the label order is reversed
    */
   void placeLabelsAlongSide(Layout.LayoutNode node, Direction side, double labelSpacing,
         double innerlabelSpacing, Block edgeLabelFlagsGetter, Reader labeler,
         EdgeMap secondHead) {
      // resolve edge from graph
      final Edge edge = graph.getSecondHead();

      // first check if edge has label, use Config object to retrieve them
      if(edge == null || labeler == null) return;
      final ContextConfig labels[] = (ContextConfig[])
            labeler.read(edge);
      if(labels == null) return;
      if(labels.length == 0) return;
      // A lone zero-width label means there is nothing to place. Several zero-width labels still
      // pass here and are dropped by the extent check below.
      if(labels.length == 1 && labels[0].getWidth() == 0.0) return;

      // check for smart direction settings
      if(side.getValue() < 0) {
         // get edge label
         EdgeLabel edgeStop = EdgeLabel.forTarget(labelModel, edge);
         if(edgeStop == null)
            edgeStop = EdgeLabel.create(Compass.ANY, false);
         // direction can act like planar position
         switch(edgeStop.getSide()) {
            case EAST: side = Direction.EAST;
               break;
            case SOUTH: side = Direction.SOUTH;
               break;
            case WEST: side = Direction.WEST;
               break;
            // ANY, and any side other than east, south or west, falls back to north.
            default: side = Direction.NORTH;
         }
      }

      // get start cursor pos
      double cursorX = node.getCursorX();
      double cursorY = node.getCursorY();
      final double startX = cursorX;
      final double startY = cursorY;
      // node bounds, used to make the label offsets relative
      NodeBounds borders = labelModel.getNodeBounds(graph);

      // alignment of the labels at this side
      Alignment nodeEnd;
      // secondHead is read without a null check, so it must be non-null whenever the edge has
      // labels.
      boolean secondHeadEnd = secondHead.readBoolean(edge);
      switch(side) {
         case NORTH: nodeEnd = (secondHeadEnd ? Alignment.LEFT : Alignment.RIGHT);
            break;
         case SOUTH: nodeEnd = (secondHeadEnd ? Alignment.RIGHT : Alignment.LEFT);
            break;
         case EAST: nodeEnd = (secondHeadEnd ? Alignment.DOWN : Alignment.UP);
            break;
         case WEST: nodeEnd = (secondHeadEnd ? Alignment.UP : Alignment.DOWN);
            break;
         default: throw new IllegalStateException("Unknown node placer direction " + side);
      }
      // collect the labels that have an extent
      Guard labels2 = new Guard();
      // configure runs on every label, including those later skipped for lack of extent. The
      // stored index is the label's position in the reader's array.
      for(int i = 0; i < labels.length; i++) {
         ContextConfig curLabel = labels[i];
         edgeLabelFlagsGetter.updateLabel(labelModel, curLabel, nodeEnd);
         // The negated greater-than also skips NaN sizes, not only zero and negative ones. The
         // check runs after configure, so it tests the size prepared for this side.
         if(!(curLabel.getBox().getWidth() > 0.0) || !(curLabel.getBox().getHeight() > 0.0)) continue;
         // add curLabel to our sort list
         labels2.add(new SortKey(curLabel, i, secondHead.readBoolean(edge)));
      }
      labels2.sortNatural();
      // place the labels in sorted order
      for(Iterator iterator = labels2.iterator();
            iterator.hasNext();) {
         // Calculate the offset from node for the current node position
         ContextConfig label = ((SortKey)iterator.next()).label;
         boolean lastFlag = !iterator.hasNext();
         double labelWidth = label.getWidth();
         double labelHeight = label.getHeight();
         // get label margin
         PathValue labelStyle = label.getDescriptor();
         // Negative distances are clamped to zero, so the margin never pulls a label back across
         // the cursor.
         double labelMargin = Math.max(0.0, labelStyle.getMargin());
         int labelPositionHint = classifyPosition(label, nodeEnd);
         // x/y offset are the cursor (advanced so far) plus possible pre/post alignment
         double offsetX, offsetY;
         switch(side) {
            case NORTH:
               offsetY = node.getTop() - labelHeight - labelSpacing;
               if(labelPositionHint == 3) offsetX = cursorX - labelWidth - labelMargin;
               else if(labelPositionHint == 2) offsetX = cursorX + labelMargin;
               else offsetX = cursorX - labelWidth * 0.5;
               // On north and south only cursorY moves. It is computed from the node bound and
               // this label's height rather than accumulated, so after the loop it reflects the
               // last placed label. Example: minY 100, height 20, labelSpacing 5, inner 3 give
               // offsetY 75 and cursorY 72.
               cursorY = node.getTop() - labelHeight - labelSpacing - innerlabelSpacing;
               node.setCursor(cursorX, cursorY);
               break;
            case EAST:
               offsetX = node.getRight() + labelSpacing;
               if(labelPositionHint == 0) offsetY = cursorY - labelHeight - labelMargin;
               else if(labelPositionHint == 1) offsetY = cursorY + labelMargin;
               else offsetY = cursorY - labelHeight * 0.5;
               // On east and west only cursorX moves. Example: maxX 200, width 40, labelSpacing 5,
               // inner 3 give offsetX 205 and cursorX 248.
               cursorX = node.getRight() + labelWidth + labelSpacing + innerlabelSpacing;
               node.setCursor(cursorX, cursorY);
               break;
            case SOUTH:
               offsetY = node.getBottom() + labelSpacing;
               if(labelPositionHint == 2) offsetX = cursorX + labelMargin;
               else if(labelPositionHint == 3) offsetX = cursorX - labelWidth - labelMargin;
               else offsetX = cursorX - labelWidth * 0.5;
               cursorY = node.getBottom() + labelHeight + labelSpacing + innerlabelSpacing;
               node.setCursor(cursorX, cursorY);
               break;
            case WEST:
               offsetX = node.getLeft() - labelWidth - labelSpacing;
               if(labelPositionHint == 1) offsetY = cursorY + labelMargin;
               else if(labelPositionHint == 0) offsetY = cursorY - labelHeight - labelMargin;
               else offsetY = cursorY - labelHeight * 0.5;
               cursorX = node.getLeft() - labelWidth - labelSpacing - innerlabelSpacing;
               node.setCursor(cursorX, cursorY);
               break;
            default: throw new IllegalStateException("Should not reach");
         }

         // The stored offset is relative to the node's bounds origin. The shape below adds that
         // origin back to get absolute coordinates.
         label.setLocation(offsetX - borders.getX(), offsetY - borders.getY());

         // register the label box in absolute coordinates
         Shape2 labelShape = new Shape2(label.getBox());
         labelShape.translate(borders.getX(), borders.getY());
         node.addShape(labelShape);

         // The last label's box is registered a second time, shifted outward from the node by
         // labelSpacing. The cursor moves the same distance, so the reserved area extends past the
         // final label.
         if(lastFlag) {
            // last label: add its box once more, shifted outward by the label spacing
            double dxLabel = 0, dyLabel = 0;
            switch(side) {
               case EAST:
                  dxLabel = labelSpacing;
                  dyLabel = 0;
                  break;
               case SOUTH:
                  dyLabel = labelSpacing;
                  dxLabel = 0;
                  break;
               case WEST:
                  dxLabel = -labelSpacing;
                  dyLabel = 0;
                  break;
               case NORTH:
                  dyLabel = -labelSpacing;
                  dxLabel = 0;
                  break;
            }
            labelShape.translate(dxLabel, dyLabel);
            node.addShape(labelShape);
            cursorX += dxLabel;
            cursorY += dyLabel;
         }
      }
      // report the cursor movement
      node.setPortSpan(startX, startY, cursorX, cursorY);
   }

   /**
    * Lays out the labels of all edges of the node along the given side, keeping the order and spacing.
    *
    * @param node Layout that receives the label boxes and the cursor movement
    * @param ivPosition Side the labels should be placed; a negative value derives it from the edge
    * @param ivinnerlabelSpacing Spacing between node and label
    * @param ivSelectionMask Prepares each label for the alignment at this side
    * @param ivStopAbsolutePosition Whether the final cursor position is reported to the node layout
    * @param ivEdgeLabeler Accessor for the labels of an edge
    * @param ivSecondHead Determines the alignment and whether the label order is reversed
    */
   void placeLabelChain(Layout.LayoutNode node, byte ivPosition, double ivinnerlabelSpacing,
         Block ivSelectionMask, boolean ivStopAbsolutePosition, Reader ivEdgeLabeler,
         EdgeMap ivSecondHead) {

      // resolve edge from graph
      final Edge edge = graph.getSecondHead();

      // first check if edge has label, use Config object to retrieve them
      if(edge == null || ivEdgeLabeler == null) return;

      Edge oEdge = null;
      List<ContextConfig> graphLabels = new ArrayList<ContextConfig>();
      // Starting the cursor from a null edge walks all edges of the node. Edges whose reader
      // returns null contribute no labels.
      for(final EdgeIterator iterator = graph.forwardCursorFrom(oEdge); iterator
            .ok();) {
         oEdge = iterator.edge();
         final ContextConfig labels[] = (ContextConfig[])
               ivEdgeLabeler.read(oEdge);
         if(labels != null) graphLabels.addAll(Arrays.asList(labels));
         iterator.next();
      }
      // Same early exit as for a single edge: nothing collected, or one zero-width label.
      if(graphLabels.isEmpty()
            || (graphLabels.size() == 1 && graphLabels.get(0).getWidth() == 0.0)) return;

      // check for smart direction settings
      if(ivPosition < 0) {
         // get edge label
         EdgeLabel edgeStop = EdgeLabel.forTarget(labelModel, edge);
         if(edgeStop == null)
            edgeStop = EdgeLabel.create(Compass.ANY, false);
         // direction can act like planar position
         switch(edgeStop.getSide()) {
            case EAST: ivPosition = (byte) Direction.EAST.getValue();
               break;
            case SOUTH: ivPosition = (byte) Direction.SOUTH.getValue();
               break;
            case WEST: ivPosition = (byte) Direction.WEST.getValue();
               break;
            default: ivPosition = (byte) Direction.NORTH.getValue();
         }
      }

      // get start cursor pos
      double cursorX = node.getCursorX();
      double cursorY = node.getCursorY();
      final double startX = cursorX;
      final double startY = cursorY;
      // node bounds, used to make the label offsets relative
      NodeBounds borders = labelModel.getNodeBounds(graph);

      // alignment of the labels at this side
      Alignment nodeEnd;
      // Alignment and sort direction still come from the single edge returned by getSecondHead.
      // They apply to the labels of every edge collected above.
      boolean secondHeadEnd = ivSecondHead.readBoolean(edge);
      switch(Direction.fromValue(ivPosition)) {
         case NORTH: nodeEnd = (secondHeadEnd ? Alignment.LEFT : Alignment.RIGHT);
            break;
         case SOUTH: nodeEnd = (secondHeadEnd ? Alignment.RIGHT : Alignment.LEFT);
            break;
         case EAST: nodeEnd = (secondHeadEnd ? Alignment.DOWN : Alignment.UP);
            break;
         case WEST: nodeEnd = (secondHeadEnd ? Alignment.UP : Alignment.DOWN);
            break;
         default: throw new IllegalStateException("Unknown node placer direction " + Direction.fromValue(ivPosition));
      }
      // collect the labels that have an extent
      Guard labels2 = new Guard();
      for(int i = 0; i < graphLabels.size(); i++) {
         ContextConfig curLabel = graphLabels.get(i);
         ivSelectionMask.updateLabel(labelModel, curLabel, nodeEnd);
         if(!(curLabel.getBox().getWidth() > 0.0) || !(curLabel.getBox().getHeight() > 0.0)) continue;
         // add curLabel to our sort list
         labels2.add(new SortKey(curLabel, i, ivSecondHead.readBoolean(edge)));
      }
      labels2.sortNatural();
      // place the labels in sorted order
      for(Iterator iterator = labels2.iterator();
            iterator.hasNext();) {
         // Calculate the offset from node for the current node position
         ContextConfig label = ((SortKey)iterator.next()).label;
         boolean lastFlag = !iterator.hasNext();

         double labelWidth = label.getWidth();
         double labelHeight = label.getHeight();
         // get label padding
         PathValue labelStyle = label.getDescriptor();
         double labelpadding = Math.max(0.0, labelStyle.getMargin());
         int labelPositionHint = classifyPosition(label, nodeEnd);
         // x/y offset are the cursor (advanced so far) plus possible pre/post alignment
         double offsetX, offsetY;
         switch(Direction.fromValue(ivPosition)) {
            case NORTH:
               // Here one spacing value serves both as the gap to the node and as the outward
               // shift of the last box. No separate spacing is added between labels.
               offsetY = node.getTop() - labelHeight - ivinnerlabelSpacing;
               if(labelPositionHint == 3) offsetX = cursorX - labelWidth - labelpadding;
               else if(labelPositionHint == 2) offsetX = cursorX + labelpadding;
               else offsetX = cursorX - labelWidth * 0.5;
               cursorY = node.getTop() - labelHeight - ivinnerlabelSpacing;
               break;
            case EAST:
               offsetX = node.getRight() + ivinnerlabelSpacing;
               if(labelPositionHint == 0) offsetY = cursorY - labelHeight - labelpadding;
               else if(labelPositionHint == 1) offsetY = cursorY + labelpadding;
               else offsetY = cursorY - labelHeight * 0.5;
               cursorX = node.getRight() + labelWidth + ivinnerlabelSpacing;
               break;
            case SOUTH:
               offsetY = node.getBottom() + ivinnerlabelSpacing;
               if(labelPositionHint == 2) offsetX = cursorX + labelpadding;
               else if(labelPositionHint == 3) offsetX = cursorX - labelWidth - labelpadding;
               else offsetX = cursorX - labelWidth * 0.5;
               cursorY = node.getBottom() + labelHeight + ivinnerlabelSpacing;
               break;
            case WEST:
               offsetX = node.getLeft() - labelWidth - ivinnerlabelSpacing;
               if(labelPositionHint == 1) offsetY = cursorY + labelpadding;
               else if(labelPositionHint == 0) offsetY = cursorY - labelHeight - labelpadding;
               else offsetY = cursorY - labelHeight * 0.5;
               cursorX = node.getLeft() - labelWidth - ivinnerlabelSpacing;
               break;
            default: throw new IllegalStateException("Should not reach");
         }

         label.setLocation(offsetX - borders.getX(), offsetY - borders.getY());

         // register the label box in absolute coordinates
         Shape2 labelShape = new Shape2(label.getBox());
         labelShape.translate(borders.getX(), borders.getY());
         node.addShape(labelShape);

         if(lastFlag) {
            // last label: add its box once more, shifted outward by the spacing
            double dxLabel = 0, dyLabel = 0;
            switch(Direction.fromValue(ivPosition)) {
               case EAST:
                  dxLabel = ivinnerlabelSpacing;
                  dyLabel = 0;
                  break;
               case SOUTH:
                  dyLabel = ivinnerlabelSpacing;
                  dxLabel = 0;
                  break;
               case WEST:
                  dxLabel = -ivinnerlabelSpacing;
                  dyLabel = 0;
                  break;
               case NORTH:
                  dyLabel = -ivinnerlabelSpacing;
                  dxLabel = 0;
                  break;
            }
            labelShape.translate(dxLabel, dyLabel);
            node.addShape(labelShape);
            cursorX += dxLabel;
            cursorY += dyLabel;
         }
      }
      // report the final cursor position and movement
      if(ivStopAbsolutePosition) {
         node.setCursor(cursorX, cursorY);
         node.setPortSpan(startX, startY, cursorX, cursorY);
      }
   }

   /**
    * Sort entry pairing a label with its collection index. The ordering uses only the placement,
    * so labels with equal rank compare as equal.
    */
   private static final class SortKey
         implements Comparable {
      ContextConfig label;
      int index;
      private boolean goLeft;

      SortKey(ContextConfig label, int index, boolean goLeft) {
         this.label = label;
         this.index = index;
         this.goLeft = goLeft;
      }

      /**
       * Sorts by placement along the edge: start before middle before the rest.
       * If goLeft, the order is reversed.
       */
      @Override
      public final int compareTo(Object o) {
         // Orders by placement along the edge: start ranks -1, middle 0, anything else 1, so the
         // result always lies between -2 and 2 and cannot overflow. This key's goLeft negates both
         // ranks, which reverses the order when it is set.
         SortKey pExemplar = (SortKey)o;
         PathValue o1 = label.getDescriptor();
         PathValue o2 = pExemplar.label.getDescriptor();
         int i = (o1.isNear() ? -1 : (o1.isMiddle() ? 0 : 1));
         if(goLeft) i *= -1;
         int iSide2 = (o2.isNear() ? -1 : (o2.isMiddle() ? 0 : 1));
         if(goLeft) iSide2 *= -1;
         return i - iSide2;
      }
   }

   // Result: 0 above, 1 below, 2 right of, 3 left of the cursor, 4 centered on it
   private int classifyPosition(ContextConfig curLabel, Alignment nodeEnd) {
      PathValue o1 = curLabel.getDescriptor();
      // Centered placement is tested first, so it overrides any side flags.
      if(o1.isCentered()) return 4;
      boolean vertical = nodeEnd == Alignment.UP || nodeEnd == Alignment.DOWN;
      boolean horizontal = nodeEnd == Alignment.LEFT || nodeEnd == Alignment.RIGHT;
      // The checks run in a fixed order and the first match wins: left of (3), right of (2), below
      // (1), above (0). A label that fits no group falls back to 4 and is centered on the cursor.
      if((o1.isFlowRelative() && nodeEnd == Alignment.LEFT && o1.isLeftOfEdge())
            || (o1.isFlowRelative() && nodeEnd == Alignment.RIGHT && o1.isRightOfEdge())
            || (o1.isLeftInNorth() && horizontal && o1.isLeftOfEdge())
            || (o1.isRightInNorth() && horizontal && o1.isLeftOfEdge()))
         return 3;
      if((o1.isFlowRelative() && nodeEnd == Alignment.LEFT && o1.isRightOfEdge())
            || (o1.isFlowRelative() && nodeEnd == Alignment.RIGHT && o1.isLeftOfEdge())
            || (o1.isLeftInNorth() && horizontal && o1.isRightOfEdge())
            || (o1.isRightInNorth() && horizontal && o1.isRightOfEdge()))
         return 2;
      if((o1.isFlowRelative() && nodeEnd == Alignment.UP && o1.isRightOfEdge())
            || (o1.isFlowRelative() && nodeEnd == Alignment.DOWN && o1.isLeftOfEdge())
            || (o1.isLeftInNorth() && vertical && o1.isLeftOfEdge())
            || (o1.isRightInNorth() && vertical && o1.isRightOfEdge()))
         return 1;
      if((o1.isFlowRelative() && nodeEnd == Alignment.UP && o1.isLeftOfEdge())
            || (o1.isFlowRelative() && nodeEnd == Alignment.DOWN && o1.isRightOfEdge())
            || (o1.isLeftInNorth() && vertical && o1.isRightOfEdge())
            || (o1.isRightInNorth() && vertical && o1.isLeftOfEdge()))
         return 0;
      return 4;
   }

   void drawFrames(Layout.LayoutNode node, Reader ivFrameCreator) {
      NodeBounds borders = labelModel.getNodeBounds(graph);
      if(ivFrameCreator != null) {
         ContextConfig[] frames = (ContextConfig[])
               ivFrameCreator.read(graph); // returns an array
         if(frames != null) {
            // label boxes are relative to the node center
            double cx = (borders.getX() + (borders.getWidth() / 2));
            double cy = (borders.getY() + (borders.getHeight() / 2));
            for(int r = 0; r < frames.length; r++) {
               ContextConfig i = frames[r];
               // Frames without a positive width and height are skipped.
               if(i.getBox().getWidth() > 0.0 && i.getBox().getHeight() > 0.0) {
                  Rect labelshape = i.getBox().getBoundingBox();
                  node.addRect(labelshape.x + cx, labelshape.y + cy,
                        labelshape.width, labelshape.height);
               }
            }
         }
      }
   }

   void drawHalo(Layout.LayoutNode node, Reader ivHaloCreator) {
      EdgeType padding = getMargins(ivHaloCreator);
      // getMargins falls back to EdgeType.NONE, so padding is never null here and the halo
      // rectangle is always added. Example: minX 10, width 50, left 2, right 3 give x 8 and width
      // 55.
      if(padding != null) {
         Rect dimensions = labelModel
               .getBounds(graph);
         node.addRect(dimensions.getMinX() - padding.left, dimensions.getMinY()
               - padding.top, dimensions.getWidth()
               + padding.left + padding.right, dimensions.getHeight()
               + padding.top + padding.bottom);
      }
   }

   private EdgeType getMargins(Reader ivHaloCreator) {
      if(ivHaloCreator != null) {
         EdgeType p = (EdgeType)
               ivHaloCreator.read(graph);
         if(p != null) return p;
      }
      // Used when there is no reader or it yields nothing for this node.
      return EdgeType.NONE;
   }
}
