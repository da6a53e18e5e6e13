/*
 * Sets up a ring-shaped placement step. The constructor derives one spacing from the layout
 * attribute and the edge weights. It marks the placer ready only in the circular nested mode.
 * createStep passes that spacing, a comparator built from this placer and an anchor node to a new
 * RingNode.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.layout.Graph;

class CircularNestedPlacer extends BaseLayout {

    private final double spacing;

    CircularNestedPlacer(NodeList2 nodes, Graph data, Attribute layout) {
        super(nodes,data);
        // Spacing is the larger of the layout's minimum size and computeSpacing's result, e.g.
        // size 20 and spacing 35 give 35.
        spacing = Math.max(GeometryUtil.getMinimumSize(layout), GeometryUtil.computeSpacing(layout, data, nodes, true));
        // set only in the circular nested mode
        ready = (byte) layout.getMode().getValue() == (byte) Flags2.CIRCULAR_NESTED.getValue();
    }

    /**
     * Returns a node whose getTotalSize() exceeds 1, found by walking the graph's nodes, or null
     * if the walk finds none.
     */
    private Node2 findHubNode() {
        int[] filterArray = Guard.getGuard();

        NodeIterator it = graph.iterator4();
        while (it.hasNext()) {
            Node2 node = it.current2();
            if (node.getTotalSize() > 1)
                return node;
            it.advance();
            if (filterArray != null) continue;
			break;
        }
        return null;
    }

    @Override
    AbstractGraphCopier createStep() {
        // create the step object
        RingNode copier = new RingNode();

        copier.setRadius(spacing);

        copier.setComparator(AbstractGraphCopier.createComparator(this));

        //set the anchor node
        copier.setAnchor(findHubNode());
        return copier;
    }



}
