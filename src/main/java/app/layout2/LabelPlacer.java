/*
 * Builds label boxes for labeled group nodes and uses them to shape a force layout. apply first
 * creates an inner spring box and an outer LabelBox for each labeled group node. It then attaches
 * each outer box to the list of the nearest labeled ancestor, gives the remaining nodes their
 * nearest labeled ancestor's list or the top-level list, and sets edge lengths from the parents'
 * geometry. The node map is published as a post stage through FixedMapping and lives until
 * releaseResults frees it.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.NodeSpacing;
import app.graph2.Reader;
import app.graph2.Accessors;
import app.layout.CollisionIndex;
import app.layout.Graph;
import app.layout.GroupingDataKeys;

import java.util.ArrayList;

class LabelPlacer implements Visitor {


    private final LayoutPipeline pipeline;


    LabelPlacer(LayoutPipeline pipeline) {
        this.pipeline = pipeline;
    }



    /**
     * Falls back to a reader that answers true for any node, so without label data every group
     * node counts as labeled.
     */
    private Reader labelPredicate(Graph data) {
        Reader nw = data.getDataProvider(Bounds2.LABEL_KEY);
        if (nw == null)
            nw = Accessors.constant(Boolean.valueOf(true));
        return nw;
    }


    /**
     * The post stage added by the last apply that found labels, kept so that releaseResults can
     * remove that same object.
     */
    private FixedMapping result;


    @Override
    public void apply(LayoutContext target, GraphView copy) {

		int[] filterArray = Guard.getGuard();
        Graph graph = copy.getGraph();

        // nothing to do for a trivial graph
        if (CollisionIndex.isTrivial(graph)) return;
        // Per-node insets are optional; nodes without an entry use the five-unit defaultInsets.
        Reader insets = graph.getDataProvider(GroupingDataKeys.GROUP_NODE_INSETS_KEY);

        // labelsInfo outlives this call because the post stage reads it; the other two maps and
        // the index are released at the end.
        labelsInfo = graph.createNodeMap();
        CollisionIndex cboxes = new CollisionIndex(graph);
        NodeMap subLabelbox = graph.createNodeMap();
        NodeMap labelbox = graph.createNodeMap();
        ArrayList lboxes = new ArrayList();

        NodeSpacing defaultInsets = NodeSpacing.create(5, 5, 5, 5);
        Reader labeled = labelPredicate(graph);
        int labelCount = 0;
        NodeIterator it = graph.nodeIterator();
        while (it.hasNext()) {
            Node2 node = it.current2();
            // only indexed nodes
            boolean result = cboxes.isGroupNode(node);
            if (filterArray == null) break;
            // Only group nodes that the predicate marks as labeled get boxes; labelCount decides
            // whether the later passes run.
            if (result && labeled.readBoolean(node)) {
                labelCount++;
                NodeSpacing nodeInsets = defaultInsets;
                if (insets != null) {
                    NodeSpacing ni2 = (NodeSpacing) insets.read(node);
                    if (ni2 != null)
                        nodeInsets = ni2;
                }
                // we restrict the possibilities by making the border
                // a safety margin
                final double x = graph.getX(node) + nodeInsets.left;
                final double y = graph.getY(node) + nodeInsets.top;
                final double w = graph.getWidth(node) - nodeInsets.left - nodeInsets.right;
                final double h = graph.getHeight(node) - nodeInsets.top - nodeInsets.bottom;
                // The border is a tenth of the smaller inner side: a node at (0,0) sized 200 by
                // 100 with default insets gives an inner area at (5,5) sized 190 by 90 and a
                // border of 9.
                final double border = Math.min(w, h) / 10.0;

                // The inner box starts this node's own list; in the second pass its nearest
                // labeled descendants add their outer boxes to the list.
                final Direction3 innerBox =
                       new Direction3(new SpringForce(x, y, w, h, border), Direction3.DEFAULT_MODE, 0.0, 1.0);
                innerBox.setPriority(10);
                ArrayList sublboxlist = new ArrayList(1);
                sublboxlist.add(innerBox);
                subLabelbox.set(node, sublboxlist);
                // The outer box grows the node bounds by the border on every side and uses the
                // border as its margin, so in the example it spans (-9,-9) with size 218 by 118
                // and margin 9.
                LabelBox factory =
                    new LabelBox(graph.getX(node) - border, graph.getY(node) - border,
                        graph.getWidth(node) + 2 * border, graph.getHeight(node) + 2 * border, border);
                final Direction3 outerBox = new Direction3(factory, Direction3.DEFAULT_MODE, 0.0, 1.0);
                outerBox.setMode(Direction3.STANDARD_MODE);
                outerBox.setPriority(10);
                // Outer boxes of nodes directly under the root form the top-level list, which
                // serves nodes that have no labeled ancestor.
                if (cboxes.getParent(node) == cboxes.getRoot()) {
                    lboxes.add(outerBox);
                }
                labelbox.set(node, outerBox);
                copy.getNode(node).setWeight(1.);
                // The lock makes the third pass skip this node.
                copy.getNode(node).setLocked(true);
            }
            it.advance();
			if (filterArray == null) break;
        }
		// add the label boxes of nodes to the lists of their labeled parents
        if (labelCount > 0) {
            it = graph.nodeIterator();
            while (it.hasNext()) {
                Node2 node = it.current2();
                // only indexed nodes
                final boolean result = cboxes.isGroupNode(node);
                if (filterArray == null) break;
                if (result && labeled.readBoolean(node)) {
                    Node2 parent = cboxes.getParent(node);
                    // Climbs past unlabeled ancestors and stops at the first labeled one or at the
                    // root.
                    while ((parent != cboxes.getRoot()) && !labeled.readBoolean(parent)) {
                        parent = cboxes.getParent(parent);
						if (filterArray == null) break;
                    }
                    // A labeled ancestor's list gains this node's outer box, next to the
                    // ancestor's own inner box.
                    if (parent != cboxes.getRoot()) {
                        ArrayList l = ((ArrayList) subLabelbox.read(parent));
                        l.add(labelbox.read(node));
                    }
                }
                it.advance();
				if (filterArray == null) break;
            }
        }
        if (labelCount > 0) {
            NodeIterator nodes = graph.nodeIterator();
            while (nodes.hasNext()) {
                Node2 node = nodes.current2();
                GraphView.ScratchPool nodeAttr = copy.getNode(node);
                // Labeled nodes locked in the first pass are skipped here and get no entry in
                // labelsInfo.
                if (nodeAttr.isLocked() && (labeled.readBoolean(node))) {
                    // leave those labels unchanged
                } else {
                    Node2 parent = cboxes.getParent(node);
                    while (parent != cboxes.getRoot() && !labeled.readBoolean(parent)) {
                        parent = cboxes.getParent(parent);
						if (filterArray == null) break;
                    }

                    // Other nodes get their nearest labeled ancestor's list, which holds its inner
                    // box plus the outer boxes of its nearest labeled descendants, or the
                    // top-level list when there is no such ancestor.
                    if (parent != cboxes.getRoot()) {
                        labelsInfo.set(node, subLabelbox.read(parent));
                    } else {
                        labelsInfo.set(node, lboxes);
                    }
                }
				if (filterArray == null) break;
                nodes.advance();
            }
			// apply the distances to the edges
            EdgeIterator edges = graph.edgeIterator();
            while (edges.hasNext()) {
                Edge edge = edges.currentEdge();
                // Edges that touch a group node keep their current length.
                final boolean isIgnored = cboxes.isGroupNode(edge.getSource()) || cboxes.isGroupNode(edge.getTarget());
                if (filterArray == null) {
					cboxes.dispose();
					return;
				}
                if (isIgnored) {
                    edges.advance();
                    continue;
                }
                Node2 n1 = edge.getSource();
                Node2 n2 = edge.getTarget();
                Node2 parent1 = cboxes.getParent(n1);
                Node2 parent2 = cboxes.getParent(n2);
                boolean labeledParent1 = ((parent1 != cboxes.getRoot()) && labeled.readBoolean(parent1));
                boolean labeledParent2 = ((parent2 != cboxes.getRoot()) && labeled.readBoolean(parent2));
				// When the ends sit under different labeled parents, the length becomes the
				// distance between the parents' centers, e.g. centers (0,0) and (30,40) give 50.
				// Ends that share one labeled parent pass through every branch unchanged.
				if (labeledParent1 && labeledParent2 && parent2 != parent1) {
                    // the length is the distance between the centers
                    // of the two differing parents
                    final double dx = graph.getCenterX(parent1) - graph.getCenterX(parent2);
                    final double dy = graph.getCenterY(parent1) - graph.getCenterY(parent2);
                    final double rangeSize = Math.sqrt(dx * dx + dy * dy);
                    copy.getEdge(edge).setValue(rangeSize);
					if (filterArray == null) continue;
                } else if ( labeledParent2  && parent1 == cboxes.getRoot()) {
                    final double length1 = graph.getWidth(parent2) / 2.0;
                    final double length2 = graph.getHeight(parent2) / 2.0;
                    final double length = Math.sqrt(length1 * length1 + length2 * length2);
                    copy.getEdge(edge).setValue(length * 0.3);
					if (filterArray == null) continue;
                }
                // This mirror case for a labeled source parent cannot overlap the branches above,
                // since both of those require parent2 to be a labeled non-root node.
                if (parent2 == cboxes.getRoot() && labeledParent1) {
                    final double length1 = graph.getWidth(parent1) / 2.0;
                    final double length2 = graph.getHeight(parent1) / 2.0;
                    final double length = Math.sqrt(length1 * length1 + length2 * length2);
                    copy.getEdge(edge).setValue(length * 0.3);
                }
				if (filterArray == null) break;
                edges.advance();
            }
            // Publishing happens only when some node got a box, and the post stage then reads each
            // node's box list through this mapping.
            result = new FixedMapping(labelsInfo);
            pipeline.addPostStage(result);
        }
        graph.releaseNodeMap(subLabelbox);
        graph.releaseNodeMap(labelbox);
        cboxes.dispose();
    }


    /**
     * Frees labelsInfo and withdraws the published post stage; nulling the fields makes a second
     * call do nothing.
     */
    void releaseResults(GraphView data) {
        if (labelsInfo != null) {
            data.getGraph().releaseNodeMap(labelsInfo);
            labelsInfo = null;
        }
        if (result != null) {
            pipeline.removePostStage(result);
            result = null;
        }
    }


    private NodeMap labelsInfo;


    /**
     * Returns the same reader for any graph passed in, namely the node-to-box-list map built by
     * apply.
     */
    static class FixedMapping extends ChildListProvider {

        private Reader attr;

        FixedMapping(Reader attr) {
            this.attr = attr;
        }

        @Override
        protected Reader resolveAttribute(Graph graph) {
            return attr;
        }

    }

    /**
     * A rectangular force field around a labeled node. Inside the inner area it yields the offset
     * from the box center. In the border band it yields a value pointing toward the nearest outer
     * edge, with strength 1 at the inner edge falling to 0 at the outer edge. Outside the box it
     * yields nothing.
     */
    static class LabelBox implements StepFactory {
        /**
         * Each setter recomputes centerx and centery, because create measures its offsets from
         * them.
         */
        public void setBounds(double x,double y,double w,double h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            centerx = this.x + this.w / 2.0;
            centery = this.y + this.h / 2.0;
        }

		public double getMargin() {
			return margin;
		}

		public void setMargin(double margin) {
			this.margin = margin;
		}

		public double getY() {
			return y;
		}

		public void setX(double value) {
            this.x = value;
            centerx = x + w / 2.0;
        }

        public double getX() {
            return this.x;
        }

        public void setHeight(double value) {
            this.h = value;
            centery = y + h / 2.0;
        }

        public double getHeight() {
            return this.h;
        }

        public double getWidth() {
            return this.w;
        }

        public void setWidth(double value) {
            this.w = value;
            centerx = this.x + this.w / 2.;
        }

        public void setY(double value) {
            this.y = value;
            centery = y + h / 2.0;
        }

		/**
		 * the x and y for this factory is the absolute
		 * position of the label box.
		 */
        private double x;

        private double y;
        private double w;
        private double h;

        private double centerx;
        private double centery;

        /**
         * The width of the border area inside the box.
         */
        private double margin = 50.0;

        /**
         * The default box has zero size, so create returns its target untouched until bounds are
         * set.
         */
        public LabelBox() {
            centerx = x + (w / 2.0);
            centery = y + (h / 2.0);
        }

        public LabelBox(double x, double y,double w, double h, double margin) {
            setBounds(x, y, w, h);
            this.margin = margin;
        }

       @Override
       public Vector2D create(LayoutNode node, LayoutContext target, ForceAccumulator target2) {
             // Returns target2 in every case: unchanged for an empty box, cleared outside the box
             // or far into a corner, and otherwise set from the node center's offset to the box
             // center.
             Vector2D from = node.getCenter();
			 // an empty box has no effect
             if (w <= 0) return target2;
             if (h <= 0) return target2;
             // box is the inner area without the border
			 double box_w = w - margin * 2.0;
             double box_h = h - margin * 2.0;
             double xd = from.getX() - centerx;
             double yd = from.getY() - centery;
             // Outside the outer box the target is cleared.
             if (Math.abs(xd) > w / 2.0 || Math.abs(yd) > h / 2.0) {
                 // point is outside the box
                 target2.reset();
                 return target2;
             }

             // Deep inside the box the raw offset is used, e.g. w = 100, margin 10 and xd = 20
             // give (20, 0).
             if (Math.abs(xd) <= box_w / 2.0 && Math.abs(yd) <= box_h / 2.0) {
                 target2.set(xd, yd, 0.0);
                 return target2;
             }

             // we are in the border's area
             // let's compute the deflection from the border area
             double dx = 0.0;
             double dy = 0.0;
             // In a side band, dx is the signed distance to the outer edge divided by the margin,
             // e.g. w = 100, margin 10 and xd = 45 give dx = 5 and a value of 0.5 toward the right
             // edge.
             if (xd > (box_w / 2.0)) {
                 dx = (w / 2.0) - xd;
                 if (Math.abs(yd) <= box_h / 2.0) {
                     target2.set(dx / margin, 0.0, 0.0);
                     return target2;
                 }
             } else if (xd < -(box_w / 2.0)) {
                 dx = (-w / 2.0) - xd;
                 if (Math.abs(yd) <= box_h / 2.0) {
                     target2.set(dx / margin, 0.0, 0.0);
                     return target2;
                 }
             }
             // The top and bottom bands work the same way; a point past both a side limit and a
             // top or bottom limit keeps dx and dy and falls through to the corner case.
             if (yd > (box_h / 2.0)) {
                 dy = (h / 2.0) - yd;
                 if (Math.abs(xd) <= box_w / 2.0) {

                     target2.set(0.0, dy / margin, 0.0);
                     return target2;
                 }
             } else if (yd < -(box_h / 2.0)) {
                 dy = (-h / 2.0) - yd;
                 if (Math.abs(xd) <= box_w / 2.0) {
                     target2.set(0.0, dy / margin, 0.0);
                     return target2;
                 }
             }
             // Corner area: r is the distance from the inner corner. Beyond the margin the target
             // is cleared; inside, strength falls from 1 at the corner to 0 at the margin, e.g. bx =
             // 3, by = 4 give r = 5 and 0 for margin 5.
             double bx = margin - Math.abs(dx);
             double by = margin - Math.abs(dy);
             double r = Math.sqrt(bx * bx + by * by);
             if (r > margin) {

                 target2.reset();
                 return target2;
             } else {
                 // With margin 10, dx = 7 and dy = 6 give r = 5 and a scale of 0.5, so the result
                 // is (3.5, 3).
                 double radius = 1 - r / margin;
                 target2.set(dx, dy, 0.0);
                 target2.scale(radius);
 				 return target2;
             }
        }


    }//end inner class LabelBox

}
