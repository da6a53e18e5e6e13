package app.layout2;

import app.graph2.Bucket;
import app.graph2.Node2;
import app.graph2.NodeGroup;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.NodeSpacing;
import app.graph2.Reader;
import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.GroupingDataKeys;
import app.layout.Layouter;
import app.layout.PathRouter;
import app.layout.Transform;

import java.util.HashSet;

class CircularPlacer extends ChainLink
{
    public CircularPlacer(final Layouter layouter) {
        super(layouter);
    }
    
    public CircularPlacer() {
        super((Layouter) null);
    }
    
    @Override
    public void apply(final Graph graph) {
        // The next layouter runs first, so the fitting below works on its result.
        if (this.getNext() != null) {
            this.getNext().apply(graph);
        }
        final Reader nodeInsets = graph.getProperty(GroupingDataKeys.GROUP_NODE_INSETS_KEY);
        final Reader filter = graph.getProperty(Bounds2.FILTER_KEY);
        // Nothing is fitted when the graph is already routed or no filter is registered.
        if (!PathRouter.isRoutedGraph(graph) && filter != null) {
            final NodeSpacing defaultInsets = NodeSpacing.create(5.0d, 5.0d, 5.0d, 5.0d);
            final PathRouter router = new PathRouter(graph);
            final NodeMap mapping = graph.getNodeMap();
            final HashSet circularNodes = new HashSet<>();
            final NodeList2 nodes = new NodeList2();
            for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
                final Node2 n0 = it.current2();
                // Candidate nodes that pass the filter are collected once each. The set prevents a
                // node from being added to the list twice.
                if (router.isCandidate(n0) && filter.readBoolean(n0)) {
                    if (!circularNodes.add(n0)) {
                        continue;
                    }
                    nodes.add(n0);
                }
                else {
                    // Map the node to the next node along the path that passes the filter.
                    Node2 n0c;
                    // Follows the path until a node passes the filter. If none does, the node is
                    // mapped to router.end().
                    for (n0c = router.nextOf(n0); n0c != router.end() && !filter.readBoolean(n0c); n0c = router.nextOf(n0c)) {}
                    mapping.set(n0, n0c);
                }
            }
            final Bucket bucket = new Bucket(graph, mapping);
            // Each collected node's content is fitted into its rect shrunk by its insets. The
            // default is 5 on every side, so a node at (0,0) sized 100x60 yields (5,5,90,50).
            for (NodeIterator it1 = nodes.iterator4(); it1.hasMore(); it1.advance()) {
                final Node2 node = it1.current2();
                bucket.removeUnmatched((Object)node);
                NodeSpacing insets = defaultInsets;
                if (nodeInsets != null) {
                    final NodeSpacing nodeSpecific = (NodeSpacing)nodeInsets.read(node);
                    if (nodeSpecific != null) {
                        insets = nodeSpecific;
                    }
                }
                final double sx = graph.getX(node) + insets.left;
                final double sy = graph.getY(node) + insets.top;
                final double sw = graph.getWidth(node) - insets.left - insets.right;
                final double sh = graph.getHeight(node) - insets.top - insets.bottom;
                final NodeGroup output = new NodeGroup(graph);
                // When the affected-nodes key is present, unaffected nodes are hidden during the
                // fit and then restored by flushPending.
                final Reader added= graph.getProperty(ClassicOrganicLayout.affectedNodesKey);
                if (added != null) {
                    for (NodeIterator it2 = graph.nodeIterator(); it2.hasMore(); it2.advance()) {
                        final Node2 n0 = it2.current2();
                        if (!added.readBoolean(n0)) {
                            output.removeNodeAndEdges(n0);
                        }
                    }
                }
                Transform.fitToRect(graph, sx, sy, sw, sh);
                if (added != null) {
                    output.flushPending();
                }
            }
            // The temporary structures are released only after every node has been fitted. The
            // node map set here is the one the loop above filled in.
            bucket.clear();
            graph.setNodeMap(mapping);
            router.release();
        }
    }
}
