/*
 * Fills in edge lengths that still hold one of two preset values. It walks the edges of the view's
 * graph and writes either the pipeline's minimum distance or a positive per-edge weight into each
 * edge marker.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.Reader;

class DefaultValueApplier implements Visitor {


    private LayoutPipeline settings;

    DefaultValueApplier(LayoutPipeline settings) {
        this.settings = settings;
    }

    @Override
    public void apply(LayoutContext target, GraphView data) {
        // The per-edge weights are optional; a null reader means every replaced edge gets
        // getMinDistance().
        final Reader attrWeight = data.getGraph().getDataProvider(LayoutPipeline.NO_VALUE);

		int[] filterArray = Guard.getGuard();
        EdgeIterator it = data.getGraph().edgeIterator();
        while (it.hasNext()) {
            Edge edge = it.currentEdge();
            GraphView.Marker edgeAttr = data.getEdge(edge);
            // Only exact 0.0 or 50.0 values are replaced, e.g. a marker at 50.0 with weight 12.5
            // becomes 12.5, and with weight 0 it becomes the minimum distance.
            if (edgeAttr.getValue() == 0.0 || edgeAttr.getValue() == 50.0) {
                double positionalInfluence = settings.getMinDistance();
                if (attrWeight != null) {
                    double weightValue = attrWeight.readDouble(edge);
                    if (weightValue > 0.0) {
                        positionalInfluence = weightValue;
                    }
                }
                edgeAttr.setValue(positionalInfluence);
            }
            it.advance();
            if (filterArray != null) continue;
			break;
        }
    }

}
