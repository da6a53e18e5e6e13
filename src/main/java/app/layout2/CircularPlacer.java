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
import app.layout.CollisionIndex;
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
    public void layout(final Graph graph) {
        // The next layouter runs first, so the fitting below works on its result.
        if (this.getNext() != null) {
            this.getNext().layout(graph);
        }
        final Reader nodeInsets = graph.getProperty(GroupingDataKeys.GROUP_NODE_INSETS_KEY);
        final Reader filter = graph.getProperty(Bounds2.FILTER_KEY);
        // Nothing is fitted when the grouping is flat or no filter is registered.
        if (!CollisionIndex.isTrivial(graph) && filter != null) {
            final NodeSpacing defaultInsets = NodeSpacing.create(5.0d, 5.0d, 5.0d, 5.0d);
            final CollisionIndex router = new CollisionIndex(graph);
            final NodeMap mapping = graph.createNodeMap();
            final HashSet circularNodes = new HashSet<>();
            final NodeList2 nodes = new NodeList2();
            for (NodeIterator it = graph.nodeIterator(); it.hasMore(); it.advance()) {
                final Node2 n0 = it.current2();
                // Group nodes that pass the filter are collected once each. The set prevents a
                // node from being added to the list twice.
                if (router.isGroupNode(n0) && filter.readBoolean(n0)) {
                    if (!circularNodes.add(n0)) {
                        continue;
                    }
                    nodes.add(n0);
                }
                else {
                    // Map the node to the nearest enclosing group node that passes the filter.
                    Node2 n0c;
                    // Climbs the groups until one passes the filter. If none does, the node is
                    // mapped to the root.
                    for (n0c = router.getParent(n0); n0c != router.getRoot() && !filter.readBoolean(n0c); n0c = router.getParent(n0c)) {}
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
            // The temporary structures are released only after every node has been fitted.
            bucket.clear();
            graph.disposeNodeMap(mapping);
            router.dispose();
        }
    }
}
