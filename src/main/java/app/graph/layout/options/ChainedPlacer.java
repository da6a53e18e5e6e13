/*
 * Lets one placer lay out a node while a second placer handles groups of its outgoing edges.
 * Layout calls go to the first placer, and createChildLayout returns a PlacementStep bound to this
 * object. In place, that step moves each run of out-edges sharing a source-group value under a new
 * relay node and gives each relay the second placer. In finish, it moves the edges back to the
 * root, extends their routes through the relay and removes the relays, so finish assumes place ran
 * first on the same root.
 */
package app.graph.layout.options;

import app.graph2.AttributeMap;
import app.graph2.EdgeIterator;
import app.graph2.Edge;
import app.graph2.ElementSet;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeSize;
import app.graph2.Node2;
import app.graph2.Placement;
import app.graph2.Point;
import app.graph2.PointPath;
import app.graph2.Reader;
import app.layout.EdgeLabel;
import app.layout.Graph;
import app.layout.Keys;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ChainedPlacer implements Link
{
    public ChainedPlacer(@Nonnull Link groupPlacer, @Nullable Link secondPlacer) {
        super();
        
        // Only the first placer is required; the second may be null and is then handed as is to
        // every relay.
        if (groupPlacer == null)
            throw new IllegalArgumentException("Group placer must not be null!");
        
        this.first = groupPlacer;
        this.second = secondPlacer;
    }
    
    @Override
    public void doLayout(@Nonnull Node2 node, @Nonnull AttributeMap attrs) {
        first.doLayout(node, attrs);
    }

    @Override
    @Nonnull
    public Layout.LayoutNode layoutChildren(@Nonnull Reader nsizes, @Nonnull Reader rprops, @Nonnull Graph graph, @Nonnull Node2 node, @Nonnull Direction dir) {
        return first.layoutChildren(nsizes, rprops, graph, node, dir);
    }

    @Override
    @Nullable
    public EdgeRouter createChildLayout(@Nonnull Layout ctx, @Nonnull Graph graph, @Nonnull Node2 node) {
        // The step keeps this placer so it can hand the second placer to each relay it creates.
        return new PlacementStep(ctx, graph, node, this);
    }
    
    /** The outgoing edges of the node, those of one source group next to each other. */
    static ElementSet groupedOutEdges(Node2 node, @Nullable Reader groups) {
        ElementSet result = new ElementSet();
        List<Object> seen = new ArrayList<>();
        for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
            // With no group reader every edge counts as ungrouped and stays in its own place in
            // the result.
            Object group = groups == null ? null : groups.read(e);
            // An edge whose group was already seen was added earlier along with the first edge of
            // that group. For example, edges e1(A), e2(no group), e3(B), e4(A) come out as e1, e4,
            // e2, e3.
            if (group == null || !seen.contains(group)) {
                if (group != null) {
                    seen.add(group);
                }
                result.add(e);
                for (Edge f = e.nextOutEdge(); group != null && f != null; f = f.nextOutEdge()) {
                    if (group.equals(groups.read(f))) {
                        result.add(f);
                    }
                }
            }
        }
        return result;
    }

    final Link getSecond() {
        return second;
    }
    
    private final Link first;
    private final Link second;

    /**
     * Inserts relay nodes for the links of a node, one relay per group of links.
     */
    private static class PlacementStep implements EdgeRouter
    {
        public PlacementStep(Layout ctx, Graph graph, Node2 root, ChainedPlacer placer) {
            super();
            this.context = ctx;
            this.graph = graph;
            this.root = root;
            owner = placer;
        }
        
        @Override
        public void place(AttributeMap avail, AttributeMap outputs, AttributeMap capacity)  {
            boolean strict = AbstractLayouter.isStrictMode();
            
            if (root.outDegree() > 0) {
                Reader rprops = graph.getReader(Keys.SOURCE_GROUP_KEY);
                ElementSet links = groupedOutEdges(root, rprops);

                Object track = null;
                Node2 relay = null;

                for (EdgeIterator ls = links.newIterator(); ls.valid();) {
                    Edge link = ls.edge();
                    Object group = rprops == null ? null : rprops.read(link);
                    
                    // Because groupedOutEdges keeps each group contiguous, a change of group value
                    // starts exactly one relay per group, and each ungrouped edge gets a relay of
                    // its own.
                    if (group == null || !group.equals(track)) {
                        track = group;

                        /* The edge to the relay takes over the port and a label
                           of the first link of its group. */
                        relay = graph.createNode();

                        Edge proxy = graph.createEdge(root, relay);
                        graph.setSourceOffset(proxy, graph.getSourceOffset(link));
                        context.edgeLabels().set(proxy, EdgeLabel.forSource(graph, link));
                        
                        // The relay gets a size of one by one so it still has a small extent of
                        // its own.
                        graph.setSize(relay, new NodeSize(1.0, 1.0));
                        // Set the appropriate placement strategy for the relay
                        avail.set(relay, owner.getSecond());
                        outputs.set(relay, new ConnectionRouter(PortConstraint.NONE, 0.5));
                    }
                    // Reattach the link to the relay
                    graph.changeEdge(link, relay, relay.lastOutEdge(), link.target(), link.nextInEdge(), Placement.AFTER, Placement.BEFORE);
                    // The port offset now sits on the edge into the relay, so the moved link
                    // leaves its new source at the origin offset.
                    graph.setSourceOffset(link, Point.ORIGIN);
                    ls.next();
                    
                    if (strict)
                        break;
                }
            }
        }

        @Override
        /* Dissolves the relays again. */
        public void finish()  {
            Node2 root = this.root;
            boolean lenient = AbstractLayouter.isLenient();
            // The successors are copied into a list first because changeEdge and removeNode change
            // the root's edges during the loop.
            NodeIterator ns = new NodeList2(root.successors()).nodes();
            
            while (ns.valid()) {
                Node2 relay = ns.node();

                /* Each link's path is prefixed with the path of the edge to the
                   relay and the relay's center. */
                Point port = graph.getSourceOffset(relay.firstInEdge());
                List<Object> placement = graph.getRoute(relay.firstInEdge()).toList();
                // The prefix is the route of the edge into the relay followed by the relay's
                // center.
                placement.add(graph.getCenter(relay));

                for (Edge link = relay.firstOutEdge(); link != null;) {
                    Edge proxy = link;

                    // The next edge is read before changeEdge moves the current one off the relay
                    // and changes its out-edge chain.
                    link = link.nextOutEdge();
                    graph.changeEdge(proxy, root, root.lastOutEdge(), proxy.target(), proxy.nextInEdge(), Placement.AFTER, Placement.BEFORE);
                    // Each link of a group gets the port of the relay's in-edge, which place
                    // copied from the group's first link.
                    graph.setSourceOffset(proxy, port);
                    
                    List<Object> config = new ArrayList<>(placement);
                    List<Object> own = graph.getRoute(proxy).toList();
                    // The link's first route point is skipped before the rest is appended after
                    // the prefix.
                    config.addAll(own.subList(1, own.size()));
                    graph.setRoute(proxy, new PointPath(config));

                    if (!lenient)
                        return;
                }
                // Remove the relay
                graph.removeNode(relay);
                ns.next();

                if (!lenient)
                    return;
            }
        }
        
        private final Layout context;
        private final Graph graph;
        private final Node2 root;
        
        private final ChainedPlacer owner;
    }
}
