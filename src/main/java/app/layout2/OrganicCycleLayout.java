package app.layout2;

import app.graph2.Guard;
import A.A.A.C.K.C;
import A.A.A.D.DC;
import A.A.A.D.FC;
import A.A.A.D.yB;
import A.A.A.D.zB;

import java.util.Comparator;
import java.util.Iterator;

@Deprecated
@A.A.A.G.LA
public class OrganicCycleLayout extends C {

    public boolean isFixedOrder() {
        return this.fixedOrder;
    }

    public void setFixedOrder(boolean fixedOrder) {
        this.fixedOrder = fixedOrder;
    }

    public void setPriorityNodes(A.A.A.D.gA priorityNodes) {
        this.priorityNodes = priorityNodes;
    }

    static {
        PERIPHERAL_SEQUENCE_KEY = new A.A.A.D.L<>(A.A.A.D.gA.class,
                OrganicCycleLayout.class, "OrganicCycleLayout",
                "PeripheralSequenceDpKey");
    }

    private A.A.A.D.gA priorityNodes;

    private static final int DEFAULT_ITERATIONS = 5;

    private static final A.A.A.D.L<A.A.A.D.gA> PERIPHERAL_SEQUENCE_KEY;

    static class WeightResetter implements oA {
        private final OrganicCycleLayout layout;

        WeightResetter(OrganicCycleLayout organicCycleLayout) {
            this.layout = organicCycleLayout;
        }

        @Override
        public void A(aB source, TB model) {
            int[] state = Guard.getGuard();
            A.A.A.D.KA nodes = this.layout.Ώ().w();
            while (nodes.C()) {
                // Each ring node's weight is reset to 1.0 before a run.
                model.B(nodes.J()).B(1.0D);
                nodes.B();
                if (state == null) {
                    break;
                }
            }
        }
    }

    static class NodeSizeApplier implements oA {
        NodeSizeApplier() {
        }

        @Override
        public void A(aB source, TB model) {
            A.A.A.D.B node;
            A.A.A.C.fA g = model.L();
            int[] state = Guard.getGuard();
            A.A.A.D.KA nodes = g.R();
            while (nodes.C()) {
                node = nodes.J();
                // Each node gets the larger of g.N and g.Q as its size.
                model.B(node).D(Math.max(g.N(node), g.Q(node)));
                nodes.B();
                if (state == null) {
                    break;
                }
            }
        }
    }

    static class PositionedNode implements A.A.A.D.X {
        private A.A.A.D.B node;

        private A.A.A.D.WA bounds;

        PositionedNode(A.A.A.D.B node, A.A.A.D.WA bounds) {
            this.node = node;
            this.bounds = bounds;
        }

        public A.A.A.D.B getNode() {
            return this.node;
        }

        @Override
        public A.A.A.D.WA A() {
            return this.bounds;
        }
    }

    /**
     * Spring force that records the value computed for each node.
     */
    static class SpringForce extends nA {

        private final OrganicCycleLayout layout;

        SpringForce(OrganicCycleLayout layout) {
            this.layout = layout;
        }

        @Override
        public zA A(w side, aB source, GA context) {
            super.A(side, source, context);
            // The value stored per node here is what StepScaler reads back through nodeWeights.
            this.layout.nodeWeights.A(side.E(), context.D());
            return context;
        }
    }

    static class PairCollector implements A.A.A.D.s._D {

        private A.A.A.D.d collected;

        private final OrganicCycleLayout layout;

        public A.A.A.D.d getCollected() {
            return this.collected;
        }

        @Override
        public void A(Object a, Object b) {
            PositionedNode pa = (PositionedNode) a;
            PositionedNode pb = (PositionedNode) b;
            this.collected.add(new EdgeOverlapCheck(this.layout, pa.getNode(), pb.getNode()));
        }

        public PairCollector(OrganicCycleLayout layout) {
            this.layout = layout;
            this.collected = new A.A.A.D.d();
        }
    }

    private static final class AngleComparator implements Comparator<Object> {

        private final A.A.A.C.fA graph;

        public AngleComparator(A.A.A.C.fA graph) {
            this.graph = graph;
        }

        @Override
        public final int compare(Object a, Object b) {
            A.A.A.D.B nodeA = (A.A.A.D.B) a;
            A.A.A.D.B nodeB = (A.A.A.D.B) b;
            // atan2 gives angles from −π to π. Nodes are ordered by their angle around the origin,
            // and equal angles compare as 0.
            double angleA = Math.atan2(this.graph.R(nodeA), this.graph.W(nodeA));
            double angleB = Math.atan2(this.graph.R(nodeB), this.graph.W(nodeB));
            if (angleA < angleB)
                return -1;
            if (angleA > angleB)
                return 1;
            return 0;
        }
    }

    static class EdgeOverlapCheck {

        A.A.A.D.B source;

        A.A.A.D.B target;

        private final OrganicCycleLayout layout;

        EdgeOverlapCheck(OrganicCycleLayout organicCycleLayout, A.A.A.D.B source, A.A.A.D.B target) {
            this.layout = organicCycleLayout;
            this.source = source;
            this.target = target;
        }

        boolean overlaps(double s0) {
            A.A.A.C.fA g = this.layout.Ά();
            // A positive s0 compares the distance between the two rectangles with s0. Otherwise
            // the pair counts as overlapping only when the rectangles intersect.
            if (s0 > 0.0D)
                return (g.T(this.source).F(g.T(this.target)) < s0);
            return A.A.A.D.WA.A(g.T(this.source), g.T(this.target));
        }
    }

    /**
     * Lengthens the springs while the free nodes still move a lot and
     * scales the cycle nodes by the same ratio.
     */
    static class StepScaler implements oA {
        private double step;

        private double accumulated;

        private final OrganicCycleLayout layout;

        public double getStep() {
            return this.step;
        }

        public void setStep(double step) {
            this.step = step;
        }

        public double getAccumulated() {
            return this.accumulated;
        }

        public void setAccumulated(double accumulated) {
            this.accumulated = accumulated;
        }

        @Override
        public void A(aB source, TB model) {
            zB g = model.L();
            int[] state = Guard.getGuard();
            A.A.A.D.gA boundary = this.layout.Ώ();
            // Without free nodes there is nothing to scale. This check also keeps the divisor
            // below from being zero.
            if (g.V() - boundary.size() <= 0)
                return;
            double mw = 0.0D;
            double ratio = 1.0D / model.G();
            A.A.A.D.KA nodes = g.R();
            while (true) {
                if (nodes.C()) {
                    A.A.A.D.B node = nodes.J();
                    if (state == null)
                        break;
                    if (!this.layout.fixedNodes.B(node)) {
                        // Each free node's recorded spring value is weighted by model.A(node).S()
                        // divided by model.G().
                        double mass = model.A(node).S() * ratio;
                        mw += this.layout.nodeWeights.C(node) * mass;
                    }
                    nodes.B();
                    continue;
                }
                mw /= (double) (g.V() - boundary.size());
                break;
            }
            double thr = this.step;
            double norm = 1.0D - source.A();
            // The spring grows by step * mw * (1 − source.A()). It is applied only when that
            // reaches step, that is when mw * (1 − source.A()) ≥ 1.
            double dist = this.step * mw * norm;
            if (mw != 0.0D && dist >= thr) {
                double old = this.accumulated;
                this.accumulated = this.accumulated + dist;
                this.layout.springForce.S(this.accumulated);
                // accumulated starts at minlen, so old is not zero. Going from 10 to 12 gives a
                // scale of 1.2, and the sizes of the ring nodes grow by the same 1.2.
                double scale = this.accumulated / old;
                A.A.A.D.KA nit = boundary.w();
                while (nit.C()) {
                    TB._A ss = model.B(nit.J());
                    ss.A(ss.D() * scale, ss.K() * scale, 0.0D);
                    nit.B();
                }
            }
        }

        StepScaler(OrganicCycleLayout organicCycleLayout) {
            this.layout = organicCycleLayout;
        }
    }

    private A.A.A.D.d buildOverlapSet(A.A.A.D.KA ndi, double sp1) {
        A.A.A.D.d nodeset = new A.A.A.D.d();
        int[] state = Guard.getGuard();
        // Each rectangle grows by half the spacing on every side, so two grown rectangles meet
        // when the gap between them is below sp1.
        double sp2 = sp1 * 0.5D;
        while (ndi.C()) {
            A.A.A.D.B node;
            node = ndi.J();
            nodeset.add(new PositionedNode(node, expandRect(Ά().T(node), sp2)));
            ndi.B();
            if (state == null) {
                break;
            }
        }
        PairCollector collector = new PairCollector(this);
        A.A.A.D.s.A(nodeset, collector);
        return collector.getCollected();
    }

    private static A.A.A.D.WA expandRect(A.A.A.D.WA bounds, double expand) {
        // Expanding (0, 0, 10, 5) by 2 gives (−2, −2, 14, 9): the corner moves back and the size
        // grows by twice the amount.
        return new A.A.A.D.WA(bounds.ĸ() - expand, bounds
                .ĺ() - expand, bounds
                .Ķ() + 2.0D * expand, bounds
                .ķ() + 2.0D * expand);
    }

    private void pruneOverlaps(A.A.A.D.d overlapSet, double sep) {
        int[] state = Guard.getGuard();
        A.A.A.D.GA enu = overlapSet.r();
        while (enu.C()) {
            EdgeOverlapCheck check = (EdgeOverlapCheck) enu.D();
            // Pairs that no longer overlap are removed. The set only shrinks, so new overlaps are
            // never added here.
            if (!check.overlaps(sep))
                overlapSet.B(enu);
            enu.B();
            if (state == null) {
                break;
            }
        }
    }

    private void scalePositions(double factor) {
        A.A.A.C.fA g = Ά();
        int[] state = Guard.getGuard();
        A.A.A.D.KA nodes = g.R();
        while (nodes.C()) {
            A.A.A.D.B node = nodes.J();
            g.B(node, g
                    .W(node) * factor, g
                    .R(node) * factor);
            nodes.B();
            if (state == null)
                break;
        }
    }

    private double maxRadialDistance() {
        double r = 0.0D;
        int[] state = Guard.getGuard();
        A.A.A.C.fA g = Ά();
        A.A.A.D.KA nodes = g.R();
        while (nodes.C()) {
            A.A.A.D.B node = nodes.J();
            double x = g.W(node);
            double y = g.R(node);
            // This is the largest distance from the origin, not from the centroid. It is 0 when
            // there are no nodes.
            double candidate = Math.max(r, Math.sqrt(x * x + y * y));
            if (state == null)
                return candidate;
            r = candidate;
            nodes.B();
        }
        return r;
    }

    /**
     * Places the nodes that lie within two standard deviations of the mean
     * distance from the centroid on a circle and fixes the nodes near its rim.
     */
    private void removeOutliers() {
        A.A.A.C.fA g = Ά();
        A.A.A.D.QB cc = computeCentroid(g.R());
        double avgX = 0.0D;
        int[] state = Guard.getGuard();
        double avgX2 = 0.0D;
        double len = g.V();
        A.A.A.D.KA nit = g.R();
        double current;
        while (true) {
            if (nit.C()) {
                double x = cc.A(g.O(nit.J()));
                avgX += x;
                current = avgX2 + x * x;
                if (state == null)
                    break;
                avgX2 = current;
                nit.B();
                continue;
            }
            current = avgX / len;
            break;
        }
        double mean = current;
        // This is the sample variance (nΣx² − (Σx)²) / (n(n − 1)). For distances 1, 2 and 3: (3·14
        // − 36) / 6 = 1, so the standard deviation is 1. It also divides by zero for a single
        // node.
        double avgX2x = (len * avgX2 - avgX * avgX) / (len * (len - 1.0D));
        // Rounding can make the difference slightly negative, so it is clamped before the square
        // root.
        if (avgX2x < 0.0D)
            avgX2x = 0.0D;
        avgX2x = Math.sqrt(avgX2x);
        A.A.A.D.gA fixed = new A.A.A.D.gA();
        // Outliers are picked only when the spread exceeds 0.1. A tight cluster fixes no node
        // here.
        if (avgX2x > 0.1D) {
            A.A.A.D.KA outlierCursor = g.R();
            do {
                if (!outlierCursor.C())
                    break;
                A.A.A.D.B node = outlierCursor.J();
                double x = cc.A(g.O(node));
                // Nodes beyond two standard deviations of the mean distance are collected, then
                // passed to pin before the circle run. pin.J() is called only after core.R() has
                // been read, so keep that order.
                if (x < mean - 2.0D * avgX2x || x > mean + 2.0D * avgX2x)
                    fixed.add(node);
                outlierCursor.B();
            } while (state != null);
        }
        A.A.A.D.G pin = new A.A.A.D.G(g);
        pin.A(fixed);
        OA core = new OA();
        core.B(true);
        core.A(cc);
        core.A(this.fixedNodes);
        core.C(false);
        core.F(mean);
        core.G(mean);
        core.B(true);
        core.A(g);
        A.A.A.D.gA cnodes = core.R();
        pin.J();
        A.A.A.D.QB cm = computeCentroid(cnodes.w());
        double distanceSum = 0.0D;
        double clen = cnodes.size();
        A.A.A.D.KA nodes = cnodes.w();
        while (true) {
            if (nodes.C()) {
                distanceSum += cm.A(g.O(nodes.J()));
                nodes.B();
                if (state == null)
                    break;
                continue;
            }
            // The mean is taken again, over the nodes the circle run returned and from their own
            // centroid cm.
            mean = distanceSum / clen;
            break;
        }
        A.A.A.D.KA nodes2 = g.R();
        fixing:
        while (true) {
            if (nodes2.C()) {
                A.A.A.D.B node = nodes2.J();
                double x = cm.A(g.O(node));
                if (state == null)
                    break;
                // Every node whose distance from cm reaches within Έ() of that mean counts as a
                // rim node and is fixed.
                if (x >= mean - Έ())
                    this.fixedNodes.A(node, true);
                nodes2.B();
                continue;
            }
            // Priority nodes are always fixed, whatever their distance.
            if (this.priorityNodes != null) {
                Iterator iterator = this.priorityNodes.iterator();
                while (iterator.hasNext()) {
                    A.A.A.D.B next = (A.A.A.D.B) iterator.next();
                    this.fixedNodes.A(next, true);
                    if (state == null)
                        break fixing;
                }
            }
            I(new A.A.A.D.gA());
            break;
        }
        A.A.A.D.z plc = ˡ();
        if (plc instanceof C._B)
            ((C._B) plc).A(new A.A.A.D.QB(cm.A(), cm.B()));
        // The ring is rebuilt from the placer's order, keeping only fixed nodes.
        this.layoutNodes = new A.A.A.D.gA(plc.A(g));
        A.A.A.D.KA it2 = this.layoutNodes.w();
        while (it2.C()) {
            A.A.A.D.B node = it2.J();
            if (this.fixedNodes.B(node))
                Ώ().G(node);
            it2.B();
            if (state == null)
                break;
        }
    }

    private A.A.A.D.QB computeCentroid(A.A.A.D.KA nit) {
        A.A.A.C.fA g = Ά();
        double acx = 0.0D;
        int[] state = Guard.getGuard();
        double acy = 0.0D;
        nit.E();
        while (true) {
            if (nit.C()) {
                A.A.A.D.B node = nit.J();
                acx += g.W(node);
                acy += g.R(node);
                nit.B();
                if (state == null)
                    break;
                continue;
            }
            // An empty cursor gives 0/0 here, so both coordinates become NaN.
            acx /= (double) nit.F();
            acy /= (double) nit.F();
            break;
        }
        return new A.A.A.D.QB(acx, acy);
    }

    private A.A.A.D.QB computeCenter() {
        A.A.A.C.fA g = Ά();
        A.A.A.D.q br = A.A.A.C.tA.A(g,
                g.R());
        return new A.A.A.D.QB(br.Ǯ(), br
                .ǲ());
    }

    private A.A.A.D.K fixedNodes;

    private boolean fixedOrder = false;

    private void applyResults() {
        A.A.A.C.fA g = Ά();
        DC data = g.G(PERIPHERAL_SEQUENCE_KEY);
        // Results are written back only when the graph's provider under this key is of type N.
        if (data instanceof A.A.A.D.N)
            ((A.A.A.D.N) data).A(g,
                    new A.A.A.D.gA(Ώ().w()));
    }

    private nA springForce;

    private A.A.A.D.K nodeWeights;

    private double runInitialPass(Q config, t budget) {
        int[] state = Guard.getGuard();
        A.A.A.C.fA g = Ά();
        prepare:
        {
            if (!Ό()) {
                I(new A.A.A.D.gA());
                FC cedges = new FC();
                if (!A.A.A.D.pA.G(g))
                    cedges =
                            A.A.A.D.PA.B(g);
                VA hinteg = new VA();
                hinteg.T(0.3D);
                hinteg.w(true);
                hinteg.o(true);
                hinteg.V(0.5D);
                hinteg.X(ˢ());
                hinteg.Y(ˢ());
                hinteg.ć();
                hinteg.A(g);
                if (cedges.size() > 0) {
                    yB ei = cedges.z();
                    while (ei.C()) {
                        g.D(ei.K());
                        ei.B();
                        if (state == null)
                            break prepare;
                    }
                }
                if (!ˠ()) {
                    double r = maxRadialDistance();
                    A.A.A.C.EA sc = new A.A.A.C.EA();
                    // All nodes are scaled so that the farthest one lies at Ί(). If every node
                    // sits at the origin, r is 0 and the factor is infinite.
                    sc.ĩ(Ί() / r);
                    sc.c(g);
                }
            }
        }
        OA uniformcircle = new OA();
        uniformcircle.A(this.fixedNodes);
        uniformcircle.C(ˠ());
        A.A.A.D.q r = A.A.A.C.tA.A(g, g.R());
        A.A.A.D.QB center = new A.A.A.D.QB(r.Ǯ(), r.ǲ());
        double cx = center.A();
        double cy = center.B();
        A.A.A.D.KA nit2 = g.R();
        while (true) {
            translate:
            {
                if (nit2.C()) {
                    // The centre of the bounding box is moved to the origin before the circle is
                    // fitted.
                    g.D(nit2.J(), -cx, -cy);
                    nit2.B();
                    if (state == null)
                        break translate;
                    continue;
                }
                if (!Ό()) {
                    uniformcircle.G(Έ());
                    uniformcircle.B(false);
                    if (state != null)
                        break;
                }
            }
            // The circle radius is half the box diagonal: a 6 by 8 box gives 5.
            double hw = r.ǧ() / 2.0D;
            double hh = r.Ǫ() / 2.0D;
            uniformcircle.G(Math.sqrt(hw * hw + hh * hh));
            uniformcircle.B(false);
            break;
        }
        if (!ˠ())
            uniformcircle.F(Ί());
        uniformcircle.A(g);
        I(uniformcircle.R());
        return uniformcircle.T();
    }

    private double runSpacedPass(Q config, double convergeRadius, int fixedCount, t budget) {
        double minlen;
        A.A.A.C.fA g = Ά();
        int[] state = Guard.getGuard();
        this.nodeWeights = g.i();
        A.A.A.D.z plc = ˡ();
        if (Ό() && plc instanceof C._B) {
            removeOutliers();
            A.A.A.D.B firstn = Ώ().t();
            double cx = ((C._B) plc).D().A();
            double cy = ((C._B) plc).D().B();
            double x = g.W(firstn) - cx;
            double y = g.R(firstn) - cy;
            double a0 = Math.atan2(y, x);
            // The start angle follows the first ring node, so the ring keeps its rotation.
            Ì(a0);
            minlen = super.A(Ώ().w(), convergeRadius);
            if (state == null) {
                assignSlots(fixedCount, g.V());
                // The angle argument is π divided by the ring size.
                Ì(Math.PI / Ώ().w().F());
                minlen = super.A(Ώ().w(),
                        convergeRadius);
            }
        } else {
            assignSlots(fixedCount, g.V());
            Ì(Math.PI / Ώ().w().F());
            minlen = super.A(Ώ().w(), convergeRadius);
        }
        clearPositions();
        this.springForce = new SpringForce(this);
        // The springs start at the circle's length, with a tolerance of one fifth of it. The
        // scaler steps by that same fifth.
        this.springForce.S(minlen);
        this.springForce.R(0.2D * minlen);
        iA sdir = new iA(this.springForce, iA.x, 0.0D, 1.0D);
        sdir.N(1.0D);
        sdir.A(iA.t);
        config.B(sdir);
        StepScaler scaler = new StepScaler(this);
        config.C(scaler);
        // Setting this to minlen gives StepScaler a nonzero base for its ratio.
        scaler.setAccumulated(minlen);
        scaler.setStep(0.2D * minlen);
        config.Q(ˢ());
        config.P(ˢ());
        budget.B(2.0D);
        config.c(g);
        config.E(scaler);
        config.A(sdir);
        g.A(this.nodeWeights);
        double radius = maxRadialDistance();
        // Nodes within max(Έ()/2, ˢ()) of the outer radius are fixed and put onto the ring.
        fixDistantNodes(radius, Math.max(Έ() / 2.0D, ˢ()));
        mergeAdjacentPairs();
        A.A.A.D.B first = Ώ().t();
        double x0 = g.W(first);
        double y0 = g.R(first);
        double a0 = Math.atan2(y0, x0);
        Ì(a0);
        return super.A(Ώ().w(), radius);
    }

    /**
     * Rates each node by the cycle distance to its neighbours and fixes the
     * first {@code fixedCount} nodes plus those without any distance.
     */
    private void assignSlots(int fixedCount, int freeCount) {
        A.A.A.C.fA g = Ά();
        int[] state = Guard.getGuard();
        A.A.A.D.K dmap = g.i();
        int cycCount = g.V();
        if (this.priorityNodes != null) {
            Iterator iterator = this.priorityNodes.iterator();
            while (iterator.hasNext()) {
                A.A.A.D.B b = (A.A.A.D.B) iterator.next();
                if (state == null)
                    break;
                this.fixedNodes.A(b, true);
            }
        }
        A.A.A.D.B[] narr = this.layoutNodes.v();
        A.A.A.D.K indexMap = g.i();
        int iter = 0;
        A.A.A.D.KA nodes = this.layoutNodes.w();
        while (nodes.C()) {
            indexMap.A(nodes.J(), iter);
            nodes.B();
            iter++;
            if (state == null)
                break;
        }
        boolean treeCase = A.A.A.D.P.E(g);
        int start = 0;
        if (state == null && narr.length > 0) {
            start = this.fixedNodes.B(narr[0]) ? 1 : 0;
        } else {
            for (int i = 0; i < narr.length; i++) {
                A.A.A.D.B node = narr[i];
                if (this.fixedNodes.B(node)) {
                    // Fixed nodes get −1 and leaves of a tree get 0. Both pass the "≤ 0" test
                    // below and stay fixed.
                    dmap.A(node, -1);
                    continue;
                }
                if (treeCase && node.c() == 1) {
                    dmap.A(node, 0);
                    continue;
                }
                int degsum = 0;
                yB edges = node.___2();
                while (edges.C()) {
                    int j = indexMap.A(edges.K().B(node));
                    int dist;
                    if (i > j) {
                        // This counts the nodes strictly between positions i and j on the cycle,
                        // going the shorter way. With 10 nodes, i = 8 and j = 1: min(7, 3) − 1 =
                        // 2.
                        dist = Math.min(i - j, j + cycCount - i) - 1;
                    } else {
                        dist = Math.min(j - i, cycCount + i - j) - 1;
                    }
                    degsum += dist;
                    edges.B();
                }
                dmap.A(node, degsum);
            }
            // narr is reordered by the summed cycle distances, so the fixing loop visits nodes in
            // that order.
            A.A.A.D.k.A(narr, A.A.A.D.k.G(dmap));
        }
        int acc = 0;
        // freeCount must not exceed narr.length, or narr[k] goes out of bounds. The first
        // fixedCount visited nodes are fixed, plus any node rated 0 or less.
        for (int k = start; k < freeCount; ) {
            A.A.A.D.B node = narr[k];
            if (acc < fixedCount || dmap.A(node) <= 0) {
                this.fixedNodes.A(node, true);
                acc++;
            }
            k++;
            if (state == null)
                break;
        }
        A.A.A.D.gA ringNodes = new A.A.A.D.gA();
        A.A.A.D.KA ringCursor = this.layoutNodes.w();
        int sz;
        while (true) {
            if (ringCursor.C()) {
                A.A.A.D.B node = ringCursor.J();
                sz = this.fixedNodes.B(node) ? 1 : 0;
                if (state == null)
                    break;
                if (sz != 0)
                    ringNodes.add(node);
                ringCursor.B();
                continue;
            }
            I(ringNodes);
            sz = Ώ().size();
            break;
        }
        // Free nodes are merged into the ring only while it holds no more than freeCount nodes.
        if (sz <= freeCount)
            mergeAdjacentPairs();
        g.A(dmap);
        g.A(indexMap);
    }

    /**
     * Inserts free nodes between two consecutive cycle neighbours until the
     * cycle holds every node or nothing changes anymore.
     */
    private void mergeAdjacentPairs() {
        int[] state = Guard.getGuard();
        A.A.A.D.gA members = Ώ();
        // Nothing is left to insert once the ring holds every node.
        if (members.size() >= this.nodeCount)
            return;
        A.A.A.D.gA hangs = new A.A.A.D.gA();
        A.A.A.D.KA nodes = Ά().R();
        while (nodes.C()) {
            A.A.A.D.B node = nodes.J();
            boolean fixed = this.fixedNodes.B(node);
            if (state == null)
                return;
            if (!fixed)
                hangs.add(node);
            nodes.B();
        }
        boolean collapsible = true;
        // This repeats until a full pass inserts nothing, because each insertion can make another
        // free node's two fixed neighbours adjacent.
        while (collapsible) {
            collapsible = false;
            A.A.A.D.KA nit = hangs.w();
            while (nit.C()) {
                A.A.A.D.B node = nit.J();
                A.A.A.D.gA pair = new A.A.A.D.gA();
                A.A.A.D.KA adjnodes = node.b();
                while (adjnodes.C()) {
                    A.A.A.D.B adj = adjnodes.J();
                    boolean fixed = this.fixedNodes.B(adj);
                    if (fixed)
                        pair.add(adj);
                    adjnodes.B();
                }
                // A free node qualifies only with exactly two fixed neighbours that sit next to
                // each other on the ring, in either direction.
                if (pair.size() == 2) {
                    A.A.A.D.B first = pair.t();
                    A.A.A.D.B last = pair.x();
                    A.A.A.D.NA fs = members.H(first);
                    A.A.A.D.NA ls = members.H(last);
                    if (members.E(fs) == ls) {
                        members.B(node, fs);
                        this.fixedNodes.A(node, true);
                        hangs.remove(node);
                        collapsible = true;
                    } else if (members.E(ls) == fs) {
                        members.B(node, ls);
                        this.fixedNodes.A(node, true);
                        hangs.remove(node);
                        collapsible = true;
                    }
                }
                if (members.size() >= this.nodeCount)
                    return;
                nit.B();
            }
        }
    }

    private void scaleUnfixed(double f) {
        A.A.A.C.fA g = Ά();
        int[] state = Guard.getGuard();
        A.A.A.D.KA nodes = g.R();
        while (nodes.C()) {
            A.A.A.D.B node = nodes.J();
            if (!this.fixedNodes.B(node))
                g.B(node, g.W(node) * f, g
                        .R(node) * f);
            nodes.B();
            if (state == null)
                break;
        }
    }

    void clearPositions() {
        A.A.A.C.fA g = Ά();
        int[] state = Guard.getGuard();
        A.A.A.D.KA nodes = g.R();
        while (nodes.C()) {
            A.A.A.D.B node = nodes.J();
            if (!this.fixedNodes.B(node))
                g.B(node, 0.0D, 0.0D);
            nodes.B();
            if (state == null)
                break;
        }
    }

    private void fixDistantNodes(double r, double range) {
        A.A.A.D.gA farnodes = new A.A.A.D.gA();
        A.A.A.C.fA g = Ά();
        int[] state = Guard.getGuard();
        A.A.A.D.KA nit = g.R();
        while (nit.C()) {
            A.A.A.D.B node = nit.J();
            double x = g.W(node);
            double y = g.R(node);
            double dist = Math.sqrt(x * x + y * y);
            if (state == null)
                return;
            if (dist >= r - range)
                this.fixedNodes.A(node, true);
            if (this.fixedNodes.B(node))
                farnodes.add(node);
            nit.B();
        }
        A.A.A.D.k.A(farnodes, new AngleComparator(g));
        I(farnodes);
    }

    public void applyTimeLimit(Q c, long time) {
        NA constraint = (NA) c.ĝ();
        constraint.B(time);
    }

    private int nodeCount;

    private A.A.A.D.gA layoutNodes;

    private double minRadius;

    @Override
    @Deprecated
    @A.A.A.G.LA
    public double A(A.A.A.D.KA nodes, double r0) {
        A(nodes);
        int[] state = Guard.getGuard();
        // 6.283185307179586 is 2π, so the minimum radius is at least ˣ() divided by 2π, and never
        // below r0.
        minRadius = Math.max(ˣ() / 6.283185307179586D, r0);
        if (this.priorityNodes == null) this.priorityNodes = new A.A.A.D.gA();
        zB g = Ά();
        // For 16 nodes this is 4 * (4 - 1) + 1 = 13. The number of priority nodes wins when it is
        // larger.
        int maxFixed = Math.max(this.priorityNodes.size(),
                (int) (4.0D * (Math.sqrt(g.V()) - 1.0D) + 1.0D));
        this.nodeCount = g.V();
        this.layoutNodes = new A.A.A.D.gA(nodes);
        // The force-directed passes run only with more than 8 nodes and at least maxFixed nodes.
        // Smaller graphs take the plain circle below.
        if (g.V() > 8 && g.V() > maxFixed - 1) {
            this.fixedNodes = g.i();
            Q config = new Q(false);
            t budget = new t();
            config.A(budget);
            config.e(true);
            // The time grows with the number of nodes not yet on the ring: 16 free nodes give 1000
            // * 16^0.75 = 8000. The result is never below 500.
            long time = Math.max((long) (1000.0D * Math.pow((g.V() - Ώ().size()), 0.75D)), 500L);
            NA controlled = new NA();
            controlled.B(time);
            controlled.E(0.05D);
            controlled.F(0.03D);
            config.A(controlled);
            config.F(new NodeSizeApplier());
            config.F(new WeightResetter(this));
            double radius;
            // With a fixed order the initial pass runs first, and its radius feeds the spaced
            // pass.
            if (this.fixedOrder) {
                radius = runInitialPass(config, budget);
                if (state == null)
                    radius = runSpacedPass(config, r0, maxFixed, budget);
            } else {
                radius = runSpacedPass(config, r0, maxFixed, budget);
            }
            // Every branch ends in the refine pass. The node maps from the passes are handed back
            // through g.A only after applyResults has run.
            double result = runRefinePass(config, radius, budget, ˢ());
            applyResults();
            g.A(this.fixedNodes);
            return result;
        }
        Ì(Math.PI / g.V());
        I(this.layoutNodes);
        return super.A(this.layoutNodes.w(), r0);
    }

    @Override
    @Deprecated
    @A.A.A.G.LA
    public void B(A.A.A.D.KA nodes, double offset) {
        A.A.A.C.fA g = Ά();
        int[] state = Guard.getGuard();
        this.fixedNodes = g.i();
        this.layoutNodes = new A.A.A.D.gA(nodes);
        Q config = new Q(false);
        t budget = new t();
        config.A(budget);
        config.e(true);
        config.F(new NodeSizeApplier());
        config.F(new WeightResetter(this));
        this.nodeCount = g.V();
        if (!this.fixedOrder) {
            // Up to 8 nodes are fixed here. When the ring then covers the whole graph, a plain
            // circle is drawn.
            assignSlots(8, this.nodeCount);
            if (g.V() <= 8 || g.V() <= Ώ().size()) {
                Ì(Math.PI / g.V());
                super.B(this.layoutNodes.w(), 0.0D);
                I(this.layoutNodes);
                return;
            }
            Ì(Math.PI / Ώ().size());
            super.B(Ώ().w(), 0.0D);
            clearPositions();
            // The convergence radius shrinks with graph size: Ί() divided by the square root of
            // the node count.
            runRefinePass(config, Ί(), budget, Ί() / Math.sqrt(g.V()));
            if (state == null) {
                runInitialPass(config, budget);
                runRefinePass(config, Ί(), budget, Ί() / Math.sqrt(g.V()));
            }
        } else {
            runInitialPass(config, budget);
            runRefinePass(config, Ί(), budget, Ί() / Math.sqrt(g.V()));
        }
        g.A(this.fixedNodes);
        applyResults();
    }

    private double runRefinePass(Q config, double r0, t budget, double convergeRadius) {
        int[] state = Guard.getGuard();
        // With both flags set, the radius is at least ˣ() / 2π.
        if (ˠ() && Ό())
            r0 = Math.max(r0, ˣ() / 6.283185307179586D);
        A.A.A.C.fA g = Ά();
        if (ˠ() && r0 > this.minRadius) {
            // The layout shrinks back to minRadius: a minimum radius of 50 and r0 of 200 give a
            // factor of 0.25.
            double sf = this.minRadius / r0;
            A.A.A.C.EA scaler = new A.A.A.C.EA();
            scaler.ĩ(sf);
            scaler.ſ(false);
            scaler.c(g);
            r0 = this.minRadius;
        }
        budget.E(3.0D);
        config.P(convergeRadius);
        config.Q(convergeRadius);
        iA dnr = new iA(new s(), iA.n, 0.0D, Math.max(convergeRadius, Έ()));
        ((s) dnr.Q()).L(convergeRadius);
        dnr.N(0.25D);
        dnr.A(iA.s);
        config.B(dnr);
        this.springForce = new nA();
        // The spring length is r0 minus the tolerance, which is at least half of Έ().
        double lim = Math.max(convergeRadius / 2.0D, Έ() / 2.0D);
        this.springForce.S(r0 - lim);
        this.springForce.R(lim);
        iA dir = new iA(this.springForce, iA.x, 0.0D, 1.0D);
        config.B(dir);
        dir.N(1.0D);
        long time;
        if (ˠ() && !this.fixedOrder) {
            time = config.ĕ().K();
            if (state == null)
                time = (long) (1000.0D * Math.pow((g.V() - Ώ().size()), 0.75D));
        } else {
            time = (long) (1000.0D * Math.pow((g.V() - Ώ().size()), 0.75D));
        }
        // The time limit never drops below 200.
        applyTimeLimit(config, Math.max(200L, time));
        config.c(g);
        if (ˠ()) {
            // The fixed seed 42 keeps the random displacement the same from run to run.
            A.A.A.D.EA random = new A.A.A.D.EA(42L);
            new I(random, convergeRadius).A(g);
        }
        double r1 = r0;
        double radius = maxRadialDistance();
        fixDistantNodes(radius, Έ() / 2.0D);
        A.A.A.D.B firstn = Ώ().t();
        double x = g.W(firstn);
        double y = g.R(firstn);
        double a0 = Math.atan2(y, x);
        if (ˠ()) {
            Ì(a0);
            radius = super.A(Ώ().w(), radius);
            if (state == null) {
                Ì(a0);
                super.B(Ώ().w(), 0.0D);
            }
        } else {
            Ì(a0);
            super.B(Ώ().w(), 0.0D);
        }
        double w = 0.0D;
        A.A.A.D.KA nits = Ώ().w();
        double df;
        while (true) {
            if (nits.C()) {
                A.A.A.D.c nb = g.T(nits.J());
                // w ends as the largest width or height among the ring nodes' bounds.
                w = Math.max(w, nb.ķ());
                df = Math.max(w, nb.Ķ());
                if (state == null)
                    break;
                w = df;
                nits.B();
                continue;
            }
            // The free nodes are scaled out so they fit inside the ring after subtracting that
            // size. A factor of 1 or less leaves them as they are.
            df = (radius - w) / r1;
            break;
        }
        if (df > 1.0D)
            scaleUnfixed(df);
        if (ˠ()) {
            A.A.A.D.d overlapSet = buildOverlapSet(g.R(), convergeRadius);
            pruneOverlaps(overlapSet, convergeRadius);
            // Each step enlarges the radius by at least 5. From a radius of 100 that scales every
            // position by 1.05.
            double spScale = Math.max(w / 5.0D, 5.0D);
            int count = 0;
            // Enlarge the layout step by step while node bounds still overlap
            do {
                // At most five enlargements are made, even if overlaps remain.
                if (overlapSet.isEmpty() || count++ >= 5)
                    return radius;
                double enlarged = radius + spScale;
                scalePositions(enlarged / radius);
                pruneOverlaps(overlapSet, convergeRadius);
                radius = enlarged;
            } while (state != null);
        }
        return radius;
    }
}
