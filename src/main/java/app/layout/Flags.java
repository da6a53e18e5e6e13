/*
 * Wraps another layout step so that a chosen set of fixed nodes keeps its place. It gathers the
 * nodes whose FIXED_NODE_KEY value is true, takes an anchor point of their bounds before and after
 * the wrapped step runs, and then moves the whole graph by the difference. The policy picks the
 * anchor: either the center or one corner of the bounds. The bounds can also take in edges that
 * run between two fixed nodes.
 */
package app.layout;

import app.graph2.Key;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rectangle2;

import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Flags
        extends ChainLink {
   @Nonnull
   public static final Key<Boolean> FIXED_NODE_KEY = new Key(Boolean.class, Flags.class, "FixNodeLayoutStage", "FixedNodeDpKey");


   /**
    * Holds the Anchor's int value; setPolicy accepts only the center and the four corners.
    */
   private byte policy = (byte) Anchor.CENTER.getValue();

   private boolean onlyAmongSelected;

   private boolean keepFixedOrder;

   public Flags() {
      this((Layouter) null);
   }

   public Flags(@Nullable Layouter core) {
      super(core);
   }

   @Nonnull
   public Anchor getPolicy() {
      return Anchor.fromValue(policy);
   }

   public void setPolicy(@Nonnull Anchor value) {
      switch (value) {
         case CENTER:
         case UPPER_LEFT:
         case UPPER_RIGHT:
         case LOWER_RIGHT:
         case LOWER_LEFT:
            policy = (byte) value.getValue();
            return;
      }

      // Any other Anchor constant ends up here.
      throw new IllegalArgumentException("Invalid policy: " + (byte) value.getValue());
   }


   public boolean isOnlyAmongSelected() {
      return onlyAmongSelected;
   }

   public void setOnlyAmongSelected(boolean onlyAmongSelected) {
      this.onlyAmongSelected = onlyAmongSelected;
   }

   public boolean isKeepFixedOrder() {
      return keepFixedOrder;
   }

   public void setKeepFixedOrder(boolean keepFixedOrder) {
      this.keepFixedOrder = keepFixedOrder;
   }

   @Override
   public void layout(@Nonnull Graph graph) {

      Reader fixedProvider = graph.getReader(FIXED_NODE_KEY);

      // With no fixed-node data the graph is only handed on, and nothing is shifted.
      if (fixedProvider == null) {
         propagate(graph);
         return;
      }

      NodeList2 topLeftNodes = new NodeList2();

      NodeIterator nc = graph.nodeCursor();
      while (nc.hasNext()) {
         if (fixedProvider.readBoolean(nc.current2())) {
            topLeftNodes.add(nc.current2());
         }

         nc.next();
      }

      // This is taken before propagate because the wrapped step may move the fixed nodes.
      Point outerTopLeftCorner0 = computeLabelOffset(graph, topLeftNodes);

      propagate(graph);

      Point outerTopLeftCorner = computeLabelOffset(graph, topLeftNodes);
      // Either point is null when no node is fixed, because empty bounds have a negative size.
      // Example: an anchor at (100, 50) before and (130, 40) after moves all nodes by (-30, 10).
      if (outerTopLeftCorner0 == null || outerTopLeftCorner == null) {
         return;
      }

      // move the whole graph so that the fixed nodes keep their reference point
      GraphUtils.translateNodes(graph, graph.nodeCursor(), outerTopLeftCorner0.getX() - outerTopLeftCorner.getX(), outerTopLeftCorner0.getY() - outerTopLeftCorner.getY());
   }

   @Nullable
   protected Point computeLabelOffset(@Nonnull Graph graph, @Nonnull NodeList2 nodeCursor) {
      return computeAnchorPoint(computeSelectionBounds(graph, nodeCursor));
   }

   @Nullable
   protected Point computeAnchorPoint(@Nonnull Rectangle2 bounds) {

      // A negative width or height marks the empty bounds that computeSelectionBounds returns when
      // there are no nodes.
      if (bounds == null || bounds.getWidth() < 0.0D) {
         return null;
      }

      if (bounds.getHeight() < 0.0D) {
         return null;
      }

      Anchor anchor = getPolicy();
      switch (anchor) {
         case CENTER:
            return new Point(bounds.getCenterX(), bounds.getCenterY());

         case UPPER_LEFT:
            return new Point(bounds.getX(), bounds.getY());

         case UPPER_RIGHT:
            return new Point(bounds.getX() + bounds.getWidth(), bounds.getY());

         case LOWER_RIGHT:
            return new Point(bounds.getX() + bounds.getWidth(), bounds.getY() + bounds.getHeight());

         case LOWER_LEFT:
            return new Point(bounds.getX(), bounds.getY() + bounds.getHeight());

      }

      throw new IllegalArgumentException("Invalid policy: " + anchor);
   }


   @Nonnull
   protected Rectangle2 computeSelectionBounds(@Nonnull Graph graph, @Nonnull NodeList2 nodeCursor) {

      if (nodeCursor.isEmpty()) {
         // A width and height of -1 stand for no bounds, which computeAnchorPoint turns into null.
         return new Rectangle2(0.0D, 0.0D, -1.0D, -1.0D);
      }

      ElementSet eg = new ElementSet();

      // include only edges whose both ends are among the given nodes
      if (isOnlyAmongSelected()) {
         HashSet<Node2> nset = new HashSet(nodeCursor);

         HashSet<Edge> enset = new HashSet();

         EdgeIterator ec = graph.edgeIterator();
         while (ec.hasNext()) {
            Edge edge = ec.currentEdge();
            // enset.add is false for an edge already seen, so each edge is checked and added at
            // most once.
            if (enset.add(edge) && nset.contains(edge.source()) && nset.contains(edge.target())) {
               eg.add(edge);
            }

            ec.next();
         }
      }

      // Without onlyAmongSelected the edge set stays empty, so no edges are passed and only the
      // nodes count.
      return GraphUtils.collectBounds(graph, nodeCursor.cursor(), eg.newIterator(), isKeepFixedOrder());
   }
}
