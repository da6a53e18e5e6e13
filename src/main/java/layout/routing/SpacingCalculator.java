/*
 * Computes the least vertical space needed between two stacked nodes, prev above curr, from their
 * side extents and bounds. applyPhase must run before measureGap, since it loads the
 * LayoutOptions2 that measureGap passes to the conflict test. For a conflicting pair the gap comes
 * from buildPairGap's widened stub extents; otherwise it is the largest of the extent overhangs,
 * the nodes' minimum distances and the bounds distance minus the extent gap.
 */
package layout.routing;

import app.graph2.Extent;
import app.graph2.Node2;
import app.layout.EdgeType;
import app.layout.Graph;
import app.layout.NodeBounds;

class SpacingCalculator implements OrderingPhase
{
    /**
     * Within this class it only feeds RouteGeometry.isPairConflicting.
     */
    private boolean compact;
    /**
     * Null until applyPhase sets it.
     */
    private LayoutOptions2 constraints;

    public SpacingCalculator() {

    }

    public boolean getCompact()
    {
        return compact;
    }

    public void setCompact(boolean compact)
    {
        this.compact = compact;
    }

    /**
     * Three cases: both nodes present, only one present, or neither, which returns 0.0. It reads
     * side 3 of curr and side 1 of prev.
     */
    @Override
    public double measureGap(Graph graph, Branch header, Lookup nodeInfo, 
    		Node2 prev, Node2 curr)
    {
        if (prev != null && curr != null)
        {
            NodeInfo2 btmNodeInfo = nodeInfo.stateOf(curr);
            NodeBounds btmBounds = graph.getNodeBounds(curr);
            NodeInfo2 topNodeInfo = nodeInfo.stateOf(prev);
            NodeBounds topBounds = graph.getNodeBounds(prev);

            Extent btmInfo = btmNodeInfo.getSideInfo(3);
            Extent topInfo = topNodeInfo.getSideInfo(1);

            if (RouteGeometry.isPairConflicting(graph, nodeInfo, prev, curr, this.compact,
                    this.constraints))
            {
                // Clamped at zero, so buildPairGap's -Double.MAX_VALUE for no gap becomes 0.0.
                return Math.max(0.0, buildPairGap(prev, curr, graph, nodeInfo));
            }

            double spacingY = 0.0;

            if (btmInfo != null)
            {
                double btmX = btmBounds.getX(),
                        btmY = btmBounds.getY();

                // A negative start on curr's extent demands that much space: a start of -12 gives
                // at least 12.
                spacingY = Math.max(spacingY, -btmInfo.start());

                if (topInfo != null)
                {
                    // These shifts are paired with the negated calls at the end of this block,
                    // applied in reverse order, so the stored side info ends as it began for later
                    // measurements.
                    btmInfo.setStart(btmX);
                    btmInfo.setEnd(btmY);

                    double topY = topBounds.getY();
                    double topX = topBounds.getX();

                    // Overhang of prev's extent past its own height: end 40 on a node of height 30
                    // needs 10.
                    spacingY = Math.max(spacingY, topInfo.end() - topBounds.getHeight());

                    topInfo.setStart(topX);
                    topInfo.setEnd(topY);

                    double gap = topInfo.gapTo(btmInfo);

                    // MAX_VALUE means gapTo found no gap, so the bounds term is skipped; otherwise
                    // curr at y 100, prev at y 40 with height 30 and gap 10 gives 100 - 70 - 10 =
                    // 20.
                    if (gap != Double.MAX_VALUE)
                    {
                        spacingY = Math.max(spacingY,
                                (btmBounds.getY() - (topBounds.getY() + topBounds.getHeight()) - gap));
                    }

                    topInfo.setEnd(-topY);
                    topInfo.setStart(-topX);
                    btmInfo.setEnd(-btmY);
                    btmInfo.setStart(-btmX);
                }
            }
            else if (topInfo != null)
            {
                spacingY = Math.max(spacingY, topInfo.end() - topBounds.getHeight());
            }

            return spacingY;
        }

        double spacingY = 0.0;

        // With one node missing, each present node adds its bounds' minimum distance, when set,
        // and its extent overhang; the largest wins.
        if (curr != null)
        {
            NodeInfo2 btmNodeInfo = nodeInfo.stateOf(curr);
            graph.getNodeBounds(curr);
            Extent btmInfo = btmNodeInfo.getSideInfo(3);
            if (btmNodeInfo.getBounds() != null)
            {
                spacingY = Math.max(spacingY, btmNodeInfo.getBounds().getMinDistance());
            }

            if (btmInfo != null)
            {
                spacingY = Math.max(spacingY, -btmInfo.start());
            }
        }

        if (prev != null)
        {
            NodeInfo2 topNodeInfo = nodeInfo.stateOf(prev);
            NodeBounds topBounds = graph.getNodeBounds(prev);
            Extent topInfo = topNodeInfo.getSideInfo(1);
            if (topNodeInfo.getBounds() != null)
            {
                spacingY = Math.max(spacingY, topNodeInfo.getBounds().getMinDistance());
            }

            if (topInfo != null)
            {
                spacingY = Math.max(spacingY, topInfo.end() - topBounds.getHeight());
            }
        }

        return spacingY;
    }

    /**
     * Builds extents from srcNode's side 1 and tgtNode's side 3, widens them by corner margins and
     * to the pair's joint span, and returns the vertical distance between the nodes minus gapTo.
     */
    private double buildPairGap(
    		Node2 srcNode, Node2 tgtNode, 
    		Graph graph, Lookup nodeInfos)
    {
        NodeBounds srcBounds = graph.getNodeBounds(srcNode);
        NodeBounds tgtBounds = graph.getNodeBounds(tgtNode);
        
        NodeInfo2 tgtNodeInfo = nodeInfos.stateOf(tgtNode);
        Extent tgtSourceStubs = tgtNodeInfo.getSideInfo(3);
        
        // Without side info the extent spans the node's width at its top y for the target, or its
        // bottom y for the source.
        if (tgtSourceStubs == null) {
        	tgtSourceStubs = new Extent(
        			tgtBounds.getX(), 
        			tgtBounds.getX() + 
        			tgtBounds.getWidth(), 
        			tgtBounds.getY());
        }
        else {
        	tgtSourceStubs = 
        		tgtSourceStubs.copy(false, false);
        	tgtSourceStubs.setStart(tgtBounds.getX());
        	tgtSourceStubs.setEnd(tgtBounds.getY());
        }
        
        NodeInfo2 srcNodeInfo = nodeInfos.stateOf(srcNode);
        Extent srcTargetStubs = srcNodeInfo.getSideInfo(1);
        if (srcTargetStubs == null) {
            srcTargetStubs = new Extent(
                    srcBounds.getX(), 
                    srcBounds.getX() + srcBounds.getWidth(), 
                    srcBounds.getY() + srcBounds.getHeight());
        }
        else {
            srcTargetStubs = srcTargetStubs.copy(false, false);
            srcTargetStubs.setStart(srcBounds.getX());
            srcTargetStubs.setEnd(srcBounds.getY());
        }

        {
                // The cornerInfo margins widen each extent past the node on left and right and
                // push it out by the top or bottom margin.
                EdgeType tgtSourceInfo    = cornerInfo(tgtNodeInfo);
                double tgtEdgeTopY      = tgtBounds.getY() - tgtSourceInfo.top;
                
                tgtSourceStubs.setVertical(
                        tgtBounds.getX() - tgtSourceInfo.left,
                        tgtBounds.getX() + tgtBounds.getWidth() + tgtSourceInfo.right,
                        tgtEdgeTopY);
        }

        {
                EdgeType srcTargetInfo = cornerInfo(srcNodeInfo);
                double srcEdgeTopY  = srcBounds.getY() + srcBounds.getHeight() + srcTargetInfo.bottom;

                srcTargetStubs.setHorizontal(
                        srcBounds.getX() - srcTargetInfo.left,
                        srcBounds.getX() + srcBounds.getWidth() + srcTargetInfo.right,
                        srcEdgeTopY);
        }

        // Where the joint span passes a node's side, that node's extent is extended to it at mid
        // height plus computeOffset: a target spanning x 50 to 80 with stub_min 30 gains a segment
        // from 30 to 50.
        double stub_min = Math.min(srcTargetStubs.min(), tgtSourceStubs.min());
        double stub_max = Math.max(srcTargetStubs.max(), tgtSourceStubs.max());

        double tgtBounds2 = tgtBounds.getY() + tgtBounds.getHeight() / 2.0;

        if (tgtBounds.getX() > stub_min)
        {
            double leftOffset = RouteGeometry.computeOffset(tgtNode, graph, true,
                    nodeInfos, true);
            tgtSourceStubs.setVertical(
                    stub_min,
                    tgtBounds.getX(),
                    tgtBounds2 + leftOffset);
        }

        if (stub_max > tgtBounds.getX() + tgtBounds.getWidth())
        {
            double rightOffset = RouteGeometry.computeOffset(tgtNode, graph, false,
                    nodeInfos, true);
            tgtSourceStubs.setVertical(
                    tgtBounds.getX() + tgtBounds.getWidth(),
                    stub_max,
                    tgtBounds2 + rightOffset);
        }

        double srcBounds2 = srcBounds.getY() + srcBounds.getHeight() / 2.0;

        if (stub_max > srcBounds.getX() + srcBounds.getWidth())
        {
            double rightOffset = RouteGeometry.computeOffset(srcNode, graph, false,
                    nodeInfos, false);
            srcTargetStubs.setHorizontal(
                    srcBounds.getX() + srcBounds.getWidth(),
                    stub_max,
                    srcBounds2 + rightOffset);
        }

        if (stub_min < srcBounds.getX())
        {
            double leftOffset = RouteGeometry.computeOffset(srcNode, graph, true,
                    nodeInfos, false);
            srcTargetStubs.setHorizontal(
                    stub_min,
                    srcBounds.getX(),
                    srcBounds2 + leftOffset);
        }

        double gap = srcTargetStubs.gapTo(tgtSourceStubs);
        if (gap != Double.MAX_VALUE)
        {
            return (tgtBounds.getY() - (srcBounds.getY() + srcBounds.getHeight()) - gap);
        }

        // No gap found; measureGap clamps this to 0.
        return -Double.MAX_VALUE;

    }


    /**
     * The argument must be a NodeInfo, or the cast throws ClassCastException.
     */
    private static EdgeType cornerInfo(NodeInfo2 sideTopIntoBoolean)
    {
        return ((NodeInfo) sideTopIntoBoolean).getGroup();
    }
    /**
     * Nothing to clean up; constraints keep their value until the next applyPhase.
     */
    @Override
    public void finishPhase(Graph graph, EdgeSection index, Lookup nodeInfo)
    {

    }

    @Override
	public void applyPhase(Graph graph, EdgeSection index, Lookup nodeInfo)
    {
        this.constraints = LayoutOptions2.of(graph);
    }
}
