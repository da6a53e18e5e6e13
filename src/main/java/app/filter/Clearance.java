package app.filter;

import app.graph2.Edge;
import app.graph2.EdgeMap;
import app.layout.Graph;
import app.layout.PathValue;

/**
 * The distance from an end of its edge within which a label that prefers that end may be placed.
 * The label placement stores it per edge while it builds the candidates: a double[4] whose slots 0
 * and 1 hold the clearance at the source end and slots 2 and 3 the clearance at the target end.
 */
final class Clearance
{
    private Clearance()
    {
    }

    /**
     * The largest clearance of the ends that the placement allows; 0 when it allows neither end or
     * when no clearance is stored for the edge.
     */
    static double requiredClearance(Graph graph, Edge edge, PathValue value, EdgeMap placed)
    {
        Object stored = placed == null ? null : placed.get(edge);
        if (!(stored instanceof double[]))
        {
            return 0;
        }
        double[] scores = (double[]) stored;
        double result = 0;
        if (value.isNear())
        {
            result = Math.max(result, Math.max(scores[0], scores[1]));
        }
        if (value.isFar())
        {
            result = Math.max(result, Math.max(scores[2], scores[3]));
        }
        return result;
    }
}
