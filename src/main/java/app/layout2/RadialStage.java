/*
 * Configures a pipeline for radial layout. On top of the base options, it forbids overlap and adds
 * a pre-stage that records group structure on node views before the layout runs.
 */
package app.layout2;

import app.graph2.Guard;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.layout.CollisionIndex;
import app.layout.Graph;

class RadialStage extends Options {

    @Override
    public void install(LayoutPipeline p) {
        // Base options are installed first, so the overlap setting made here wins over any set by
        // the base.
        super.install(p);
        p.setAllowOverlap(false);
        p.addPreStage(new ParentAssigner());
    }

    /**
     * Marks group nodes that have children as fixed and gives every node whose group
     * is not the root the node of its group as parent.
     */
    static class ParentAssigner implements Visitor {

        @Override
        public void apply(LayoutContext ctx, GraphView g) {
            int[] buf = Guard.getGuard();
            Graph graph = g.getGraph();
            // Trivial graphs are left untouched, and no index is built for them.
            if (CollisionIndex.isTrivial(graph)) return;
            CollisionIndex index = new CollisionIndex(graph);
            try {

                NodeIterator iterator = graph.nodeIterator();
                while (iterator.hasNext()) {
                    Node2 n = iterator.current2();
                    GraphView.ScratchPool lo = g.getNode(n);

                    // Group nodes without children stay unfixed.
                    if (index.isGroupNode(n)) {
                        if (index.getChildren(n).size() > 0 )  {
                            lo.setFixed(true);
                        }
                    }

                    // Nodes directly under the root get no parent here, so any parent already set
                    // on their view stays as it is.
                    if (index.getParent(n) != index.getRoot()) {
                        Node2 m = index.getParent(n);
                        lo.setParent(g.getNode(m));
                    }
                    iterator.advance();
                    if (buf == null)
                        break;
                }

            } finally {
                // Disposed in finally so the index is released even if a step throws.
                index.dispose();
            }
        }
    }
}
