/*
 * Scores an array of edges by how often their endpoint classes agree, using several
 * interchangeable strategies behind one abstract score method; the classes are ints read from a
 * Reader. Factory methods return the strategies, and classCounts and contingency are shared
 * tallies that some of them use. Class values must lie in 0..classes-1, or the array indexing
 * throws. The weighted strategy blends accuracy, a chance-corrected score and a Gini-style score.
 */
package app.graph2;

abstract class SplitCriterion {
    abstract double score(Edge[] edges, Reader reader, int classes);

    /**
     * The three default weights add up to 1.0, so the result is a plain weighted mix of the three
     * scores.
     */
    static final SplitCriterion createDefault() {
        // Reader apply to accuracy, chance-corrected and Gini in that order.
        return new WeightedCriterion(0.2, 0.4, 0.4);
    }
    
    /**
     * The weights are used as given, with no normalization.
     */
    static final SplitCriterion createWeighted(double w1, double w2, double w3) {
        return new WeightedCriterion(w1, w2, w3);
    }

    static final SplitCriterion createAccuracy() {
        return new Accuracy();
    }

    static final SplitCriterion createGini() {
        return new GiniCriterion();
    }

    static final SplitCriterion createMismatchCount() {
        return new MismatchCount();
    }

    static final SplitCriterion createMatchCount() {
        return new MatchCount();
    }

    static final SplitCriterion createChanceCorrected() {
        return new ChanceCorrected();
    }

    /**
     * Returns the number of class appearance in the graph for each class.
     * A class must be in the range from 0 to classes-1.
     */
    static final int[] classCounts(Graph set, Reader reader, int classes) {
        // Each node adds one to the slot for its class.
        int[] r = new int[classes];
        for (NodeIterator i = set.nodeIterator(); i.hasMore(); i.advance()) {
            Node2 n = i.current2();
            r[reader.readInt(n)]++;
        }
        return r;
    }
    
    /**
     * Returns a contingency table of the given set of edges corresponding to 
     * homogenity and the given node attribute reader.
     * @return a 2 x classes array with <code>table[0][c]</code> specifying the
     * number of homogenous edges with the same node class <tt>c</tt>,
     * <code>table[1][c]</code> the number of non homogenous edges with the
     * same node class <tt>c</tt>.
     */
    static final double[][] contingency(Edge[] edges, Reader reader, int classes) {
        double[][] r = new double[2][classes];
        for (int i = 0; i < edges.length; i++) {
            Edge e = edges[i];
            // A matching edge adds one to its class in row 0. A mismatched edge adds one for each
            // endpoint's class in row 1, so row 1 sums to twice the number of mismatched edges.
            if (reader.readInt(e.source()) == reader.readInt(e.target())) {
                //both belong to the same set
                r[0][reader.readInt(e.source())] += 1.0;
            } else {
                //different sets
                r[1][reader.readInt(e.source())] += 1.0;
                r[1][reader.readInt(e.target())] += 1.0;
            }
        }
        return r;
    }
    
    private static class GiniCriterion extends SplitCriterion {
        @Override
        double score(Edge[] edges, Reader reader, int classes) {
            // An empty edge array returns -0.5, which avoids dividing by zero.
            if (edges.length == 0) {
                return -0.5;
            }
            double sum = 0.0;
            double[][] cont = SplitCriterion.contingency(edges, reader, classes);
            for (int i = 0; i < classes; i++) {
                // Example: edges 0-0 and 0-1 give row 0 = [1,0] and row 1 = [1,1]. Class 0 adds
                // 1/2 - 4/16 and class 1 adds -1/16, for a score of 0.1875.
                sum += cont[0][i] / (double) edges.length;
                double x = cont[0][i] + cont[1][i];
                sum -= x * x /(4.0 * (double) edges.length * (double) edges.length);
            }
            return sum;
        }
    }

    private static class MismatchCount extends SplitCriterion {

        @Override
        double score(Edge[] edges, Reader reader, int classes) {
            // Counts the edges whose endpoints have different classes.
            int r = 0;
            for (int i = 0; i < edges.length; i++) {
                Edge ei = edges[i];
                int a = reader.readInt(ei.source());
                r += ((a != reader.readInt(ei.target())) ? 1 : 0);
            }
            return r;
        }

    }

    private static class MatchCount extends SplitCriterion {

        @Override
        double score(Edge[] edges, Reader reader, int classes) {
            // Counts the edges whose endpoints share a class.
            int r = 0;
            for (int i = 0; i < edges.length; i++) {
                Edge ei = edges[i];
                int a = reader.readInt(ei.source());
                r += ((a == reader.readInt(ei.target())) ? 1 : 0);
            }
            return r;
        }

    }

    private static class ChanceCorrected extends SplitCriterion {
        @Override
        double score(Edge[] edges, Reader reader, int classes) {
            if (edges.length == 0) {
                return 0.0;
            }
            // The class totals and the node count come from the graph that owns the first edge's
            // source, not from the edges themselves.
            Graph g = edges[0].source().getGraph();
            double cm = SplitCriterion.createMatchCount().score(edges, reader, classes);
            int[] cc = classCounts(g, reader, classes);
            // For each class, p adds n(n-1), the number of ordered pairs of distinct nodes that
            // share that class.
            int p = 0;
            for (int i = 0; i < cc.length; i++) {
                if (cc[i] > 0) {
                    p += cc[i] * (cc[i] - 1);
                }
            }
            // Example: three nodes with classes {0,0,1} and edges 0-0 and 0-1 give cm = 1 and p =
            // 2. The score is 1 - (2/6)*(0*2 + 1), about 0.667.
            return 1.0 - 2.0 / (g.nodeCount() * (g.nodeCount() - 1)) *
                    ((1 - 2.0 * cm / edges.length) * edges.length + 0.5 * p);
        }
    }

    private static class Accuracy extends SplitCriterion {

        @Override
        double score(Edge[] edges, Reader reader, int classes) {
            if (edges.length == 0) {
                return 0.0;
            }
            // The share of edges whose endpoints match, from 0 to 1. It builds a new match counter
            // on each call.
            return SplitCriterion.createMatchCount().score(edges, reader, classes) / (double) edges.length;
        }

    }

    private static class WeightedCriterion extends SplitCriterion {
        private final double w1, w2, w3;
        private final SplitCriterion.Accuracy accuracy;
        private final SplitCriterion.ChanceCorrected chanceCorrected;
        private final SplitCriterion.GiniCriterion gini;
        
        WeightedCriterion(double w1, double w2, double w3) {
            this.w1 = w1;
            this.w2 = w2;
            this.w3 = w3;
            // Each instance builds its three sub-scorers once and reuses them on every call.
            this.accuracy = new SplitCriterion.Accuracy();
            this.chanceCorrected = new SplitCriterion.ChanceCorrected();
            this.gini = new SplitCriterion.GiniCriterion();
        }
        
        @Override
        double score(Edge[] edges, Reader reader, int classes) {
            // Each sub-scorer walks the edges on its own, so one call reads every edge several
            // times.
            return w1 * accuracy.score(edges, reader, classes) + 
                    w2 * chanceCorrected.score(edges, reader, classes) +
                    w3 * gini.score(edges, reader, classes);
        }
    }
}
