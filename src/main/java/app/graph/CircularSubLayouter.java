/*
 * Angular tree layout that places each child of a configured node so that its angle comes close to
 * a value read from the size map for the child's edge. A node counts as configured only after
 * configure has run and only if its incoming edge has an entry in that map; otherwise the
 * inherited AngularTreeLayouter behaviour is used. arrangeChildren drives the search. computeScale
 * doubles the children's scale until fitAngle keeps them inside the allowed window, and then
 * scales are raised or the window and tolerance are widened in 10-degree steps. fitAngle shifts
 * children by front offsets and takes space back from earlier children when a child has to start
 * earlier. An optional sort key orders children by descending key.
 */
package app.graph;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.ListNode;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeMap;
import app.graph2.Factory;

import java.util.Comparator;

class CircularSubLayouter extends AngularTreeLayouter {

    NodeMap nodeOrder;
    EdgeMap sizeProvider;
    EdgeMap sortKey;

    /**
     * Set only by configure; while false, isConfiguredFor returns false for every node.
     */
    boolean configured = false;
    /**
     * Starting tolerance, in degrees, for the largest deviation that arrangeChildren accepts.
     */
    double sweepAngle = 90;
    private boolean skipLayout = false;

    private static final int MIN_SCALE = 10000;
    private static final int MAX_ITERATIONS = 32;

    public CircularSubLayouter() {
    }

    public EdgeMap getSortKey() {
        return sortKey;
    }

    public void setSortKey(EdgeMap sortKey) {
        this.sortKey = sortKey;
    }

    boolean usesSortKey() {
        return sortKey != null;
    }

    public boolean isSkipLayout() {
        return skipLayout;
    }

    public void setSkipLayout(boolean skipLayout) {
        this.skipLayout = skipLayout;
    }

    @Override
    protected void sortChildren(Node2 root) {
        // With skipLayout set, the children keep their current order; neither the sort key nor the
        // inherited sort is applied.
        if (skipLayout) {
            return;
        }
        if (usesSortKey()) {
            root.sortPrimary(new DescendingSortComparator(this));
        } else {
            super.sortChildren(root);
        }
    }

    /**
     * Sets the initial value of the sweep angle that arrangeChildren raises up to 360.
     */
    void setSweepAngle(double sa) {
        this.sweepAngle = sa;
    }

    /**
     * Returns the initial value of the sweep angle.
     */
    double getSweepAngle() {
        return sweepAngle;
    }

    void configure(EdgeMap sizeProvider, NodeMap orderProvider) {
        this.nodeOrder = orderProvider;
        this.sizeProvider = sizeProvider;
        configured = true;
    }

    /*
     * Doubles the successors' scale factor until their angles fit into the
     * allowed range.
     */
    private int computeScale(Node2 root, ElementSet fc) {
        int scale;
        double a = nodeAngle(root); // sweep angle of the node
        // The allowed window is centred at 180 degrees and has width a: for a = 90, b = 135 and
        // the window ends at aopt = 225.
        double b = (360 - a) / 2;
        double aopt = a + b;
        scale = Math.max(MIN_SCALE, 1000 * getBaseScale());

        for (int k = 0; k < MAX_ITERATIONS; k++) {
            for (NodeIterator nit = root.successors(); nit.valid(); nit.next()) {
                AngularTreeLayouter.NodeInfo r = getInfo(nit.node());
                r.scale = scale; //set scale factor of successors
            }
            double asum = fitAngle(root, fc, a);
            // Stops once the children end before the window's end, or before the next doubling
            // could pass Integer.MAX_VALUE; starting from 10000 this happens after at most 17
            // doublings.
            if (asum < aopt || scale > Integer.MAX_VALUE / 2) {
                break;
            } else {
                scale *= 2;
            }
        }
        return scale;
    }

    /*
     * Arranges a node's successors taking incoming edge sizes into account.
     */
    @Override
    protected void arrangeChildren(Node2 root) {
        // use the default arrangement if no sizes are configured for the node
        if (!isConfiguredFor(root)) {
            super.arrangeChildren(root);
            return;
        }
        // Children are fitted in the order of the root's outgoing edges.
        ElementSet fc = new ElementSet(root.outEdges((Edge) null));

        double target = getScaleIncrement(); //scale factor of increase
        int scale;

        //backup original scale factors
        NodeMap modScaleFactor = Factory.createSourceReadable();
        for (NodeIterator nit = root.successors(); nit.valid(); nit.next()) {
            Node2 n = nit.node();
            modScaleFactor.setDouble(n, getInfo(n).scale);
        }

        //compute scale
        scale = computeScale(root, fc);

        //restore original scale factors
        for (NodeIterator nit = root.successors(); nit.valid(); nit.next()) {
            Node2 n = nit.node();
            getInfo(n).scale = modScaleFactor.readDouble(n);
        }

        //find optimal fit
        double penaltyToBatOpt = Double.MAX_VALUE;
        // fullSweep is the tolerance on the largest deviation and halfSweep is the width of the
        // window; the loop ends once fullSweep exceeds 360 degrees.
        double fullSweep = sweepAngle;
        double halfSweep = nodeAngle(root);
        double scaleMax = getBaseScale();
        while (fullSweep <= 360) {
            double b = (360 - halfSweep) / 2;
            double atop = b + halfSweep;
            double asum = fitAngle(root, fc, halfSweep);
            // Only a fit that ends inside the window is scored: diff becomes the largest gap
            // between a child's angle (start plus front and centre offsets) and its requested
            // value.
            if (asum <= atop) {
                double diff = 0;
                double phi = b;
                for (EdgeIterator eit = root.outEdges((Edge) null); eit.valid(); eit.next()) {
                    Edge adjEdge = eit.edge();
                    Node2 adjNode = adjEdge.target();
                    double reqDist = sizeProvider.readDouble(adjEdge);
                    AngularTreeLayouter.NodeInfo r = getInfo(adjNode);
                    double dist = phi + r.frontOffset + r.centerOffset;
                    diff = diff < Math.abs(dist - reqDist) ? Math.abs(dist - reqDist)
                            : diff;
                    phi += r.totalAngle();
                }
                //the angle sum continues from the end of the placed edges
                asum = phi;
                // An arrangement within tolerance is kept as it stands.
                if (diff <= fullSweep) {
                    return;
                }
                // A pass that does not lower the deviation sets scaleMax to the threshold, so the
                // next step scales the children again.
                if (diff >= penaltyToBatOpt) {
                    scaleMax = scale;
                }
                penaltyToBatOpt = diff;
            }

            //instead of increasing an edge radius, first scale the layout
            if (scaleMax <= scale) {
                for (NodeIterator nit = root.successors(); nit.valid(); nit.next()) {
                    Node2 an = nit.node();
                    double scalefactor = getInfo(an).scale * (1 + target);
                    scaleMax = Math.max(scaleMax, scalefactor);
                    getInfo(an).scale = scalefactor;
                }
            } else {

                // Widening starts over from the original scales. The window grows by 10 degrees
                // while the fit overflowed it and it is below 360; otherwise the tolerance grows
                // by 10 degrees, and the best deviation so far is forgotten.
                scaleMax = getBaseScale();
                for (NodeIterator nit = root.successors(); nit.valid(); nit.next()) {
                    Node2 an = nit.node();
                    getInfo(an).scale = modScaleFactor.readDouble(an);
                }

                if (asum > atop && halfSweep < 360) {
                    halfSweep += 10;
                } else {
                    fullSweep += 10;
                }

                penaltyToBatOpt = Double.MAX_VALUE;
            }
        }
    }

    /*
     * Places the successors of the given node along the allowed angle range,
     * taking the requested edge sizes into account, and returns the angle
     * reached after the last successor.
     */
    private double fitAngle(Node2 root, ElementSet fc, double halfSweep) {
        // Children start at b and should end by atop, in the window centred at 180 degrees; delta
        // tracks the angle reached so far.
        double b = (360 - halfSweep) / 2;
        double atop = b + halfSweep;
        double delta = b;
        topLoop(root, 1);

        //layout all successors
        ListNode currFC = null;
        AngularTreeLayouter.NodeInfo currFCEntry = null;
        for (ListNode e = fc.firstCell(); e != null; e = e.next()) {
            Edge adjEdge = (Edge) e.value();
            Node2 adjNode = adjEdge.target();
            AngularTreeLayouter.NodeInfo r = getInfo(adjNode);
            double reqDist = sizeProvider.readDouble(adjEdge);
            // offsetFront is the shift that puts the child's centre on its requested angle: with
            // delta 135, centre offset 5 and request 160 it is 20.
            double offsetFront = reqDist - (delta + r.centerOffset);
            double offset;

            // A child already past its request, or one whose request plus span stays before atop,
            // takes offsetFront directly. Otherwise the child is pushed up to end exactly at atop
            // if it fits there, or else pulled back by twice the amount by which its requested end
            // passes atop.
            if (offsetFront < 0 || reqDist + r.spanAngle < atop) {
                offset = offsetFront;
            } else {
                if (delta + r.totalAngle() <= atop) {
                    offset = atop - delta - r.totalAngle();
                } else {
                    offset = 2 * (atop - (reqDist + r.spanAngle));
                }
            }
            r.frontOffset = 0;
            // A non-negative offset becomes the child's front gap and marks this child as the
            // latest one whose gap can later be given back.
            if (offset >= 0) {
                //set front distance offset for current node
                r.frontOffset = offset;
                currFC = e;
                currFCEntry = r;
                delta += r.totalAngle();
                continue;
            } else {
                // A backward shift is limited to half of the child's span plus centre offset: a
                // needed shift of 30 with span plus centre 20 becomes 10, and one of 12 becomes 6.
                if (-offset > r.spanAngle + r.centerOffset) {
                    offset = (r.spanAngle + r.centerOffset) / 2;
                } else {
                    offset = offset / -2;
                }

                //backward propagation is continued in the following if-else block
            }
            delta -= offset;
            //check that edge node is on correct side of the allowed range
            if (delta <= atop && delta + r.totalAngle() > atop) {
                delta += offset;
                offset = delta + r.totalAngle() - atop;
                delta -= offset;
            }

            //backward propagation
            while (currFC != null && offset > currFCEntry.frontOffset) {
                offset = offset - currFCEntry.frontOffset;
                currFCEntry.frontOffset = 0;
                currFC = currFC.previous();
                if (currFC == null) {
                    currFCEntry = null;
                } else {
                    Edge currFCEdge = (Edge) currFC.value();
                    Node2 currFCNode = currFCEdge.target();
                    currFCEntry = getInfo(currFCNode);
                }
            }
            if (currFC != null) {
                currFCEntry.frontOffset -= offset;
            } else {
                delta += offset;
            }

            delta += r.totalAngle();
        }
        return delta;
    }

    /**
     * Returns the angle for a node allowing for the configuration of the
     * current sub-layouter instance.
     */
    @Override
    protected double nodeAngle(Node2 node) {
        if (!isConfiguredFor(node)) {
            return super.nodeAngle(node);
        } else {
            // Configured nodes use the leaf angle when they have no outgoing edges and the inner
            // angle otherwise.
            if (node.outDegree() == 0) {
                return getLeafAngle();
            } else {
                return getInnerAngle();
            }
        }
    }

    boolean isConfiguredFor(Node2 n) {
        boolean valid = false;
        if (configured) {
            // A node without incoming edges has no edge to look up, so it never counts as
            // configured.
            if (n.inDegree() == 0) {
                ;
            } else {
                // Only the first incoming edge is checked for a size entry.
                valid = sizeProvider.get(n.firstInEdge()) != null;
            }
        }
        return valid;
    }

    private static final class DescendingSortComparator implements Comparator<Object> {
        private final CircularSubLayouter owner;

        public DescendingSortComparator(CircularSubLayouter circularSubLayouter) {
            owner = circularSubLayouter;
        }

        @Override
        public final int compare(Object o1, Object o2) {
            double value1 = owner.sortKey.readDouble(o1);
            double value2 = owner.sortKey.readDouble(o2);
            // The comparison is reversed so that higher keys sort first; equal keys return 0.
            return (value1 > value2 ? -1 : (value1 < value2 ? 1 : 0));
        }
    }
}
