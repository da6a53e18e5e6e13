package app.layout2;

import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Reader;
import app.layout.Graph;

class FilterApplier implements Visitor {

    private SubsetLayout filter;

    FilterApplier(SubsetLayout filter) {
        this.filter = filter;
    }

    @Override
    public void apply(LayoutContext target,GraphView data) {

		int[] filterArray = Guard.getGuard();
        final Graph graph = data.getGraph();
        // A null filter leaves the node data and visible count untouched.
        if (filter != null) {
            boolean update = false;

            final Reader attrLower = graph.getReader(Attribute.LOWER_BOUND_KEY);
            final Reader attrUpper = graph.getReader(Attribute.UPPER_BOUND_KEY);
            // If either bound attribute exists, every reached node uses the bounds and the
            // distance is ignored.
            if (attrLower != null || attrUpper != null)            update = true;
            //determine the number of nodes reached by the filter
            int l = graph.getNodeCount();
            NodeIterator nodes = graph.nodeIterator();
            while (nodes.hasNext()) {
                Node2 node = nodes.current2();
                GraphView.ScratchPool nodeAttr = data.getNode(node);
                // nodes not reached by the filter are not counted
                if ((!filter.isReached(node))) {
                    // Unreached nodes get weight 1 and factor 0.
                    nodeAttr.setWeight(1.);
                    nodeAttr.setFactor(0.);
                    l--;
                } else {
                    //the bound attributes take precedence over the distance
                    if (update) {
                        //without a lower bound attribute the weight is 0
                        nodeAttr.setWeight( (attrLower==null) ? 0 : Math.max(0, attrLower.readDouble(node)));
                        //without an upper bound attribute the factor is 1
                        nodeAttr.setFactor( (attrUpper==null) ? 1 : Math.min(1, Math.max(0, attrUpper.readDouble(node))));
                    } else if (filter.isAtDistance(node)) {
                        int dist = filter.getDistance(node);
                        // Factor divided by the squared distance; distance 2 quarters the factor
                        // and gives weight 0.75, distance 1 gives weight 0.
                        nodeAttr.setFactor(nodeAttr.getFactor() / (dist * dist));
                        nodeAttr.setWeight(1.-1./(dist*dist));
                    }
                }
                nodes.advance();
				if (filterArray == null) break;
            } //while
            // In bound mode the view is refreshed and the visible count is not stored.
            if (update) {
                 data.refresh();
                 return;
            }
            //Memorize the number of visible nodes
            data.setVisibleCount(l);
        }
    }


}
