package layout.routing;

import app.graph2.TypeKey;
import app.graph2.Connectivity;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.NodeIterator;
import app.graph2.NodeList2;
import app.graph2.NodeMap;
import app.graph2.RankBuilder;
import app.graph2.Reader;
import app.layout.Graph;

import javax.annotation.Nonnull;

/**
 * Assigns ranks to the nodes of the target graph, starting with the nodes
 * that carry {@link #BFS_LAYERER_KEY} or, if there are none, with the nodes
 * of degree zero of each connected component. Afterwards removes the edges
 * whose target rank is higher than their source rank.
 */
public class CoreLayerer implements Layerer, EdgeVisitor{
    
    /**
     * Nodes for which this key reads {@code true} are the start nodes of the
     * ranking.
     */
    @Nonnull
    public final static TypeKey<Boolean> BFS_LAYERER_KEY = new TypeKey<Boolean>(
            Boolean.class, CoreLayerer.class, "BFSLayerer", "CoreNodesDpKey");

    /**
     * Computes a layering for the specified graph. Edges whose target rank is
     * higher than their source rank are removed from the graph and added to
     * {@code removed}.
     * 
     * @param input
     *            the graph to assign layers to
     * @param ranks
     *            a map that will receive the layer information
     * @param removed
     *            receives all edges that were removed
     * @return the number of layers placed
     */
    @Override
    public int score(Graph input, NodeMap ranks, ElementSet removed) {
        // When this flag is set the method returns early with values unlike a layer count; see the
        // steps below.
        final boolean bypass = LayoutFlags.bypassEnabled();

        // An empty graph has no layers.
        if (input.isEmpty()){ 
            return 0;
        }
        
        NodeList2[] layers;

        // Find the start nodes that carry the key and collect them in limiters 
        NodeList2 limiters = new NodeList2();
        Reader ind = input.getReader(BFS_LAYERER_KEY);
        boolean noLimiters;
        findLimiters: {
            if (ind != null){
                for (NodeIterator iter = input.nodeIterator(); iter.hasNext(); iter.advance()){
                    boolean marked = ind.readBoolean(iter.current());
                    if (bypass){
                        // With the flag set only the first node is read, and its mark alone
                        // decides whether limiters count as absent.
                        noLimiters = marked;
                        break findLimiters;
                    }
                    if (marked){
                        limiters.add(iter.current2());
                    }
                }
            }
            // Limiters count as absent when no node carries the key or the reader is missing.
            noLimiters = limiters.isEmpty();
        }
        build: {
            if (noLimiters){
                // Start with the nodes of degree zero of every connected
                // component, or with its first node if there is none.
                NodeList2[] subgraphs = Connectivity.partition(input);
                for (int i = 0; i < subgraphs.length; i++){
                    if (bypass){
                        // With the flag set the components themselves become the layers and no
                        // ranking is built, so ranks stay as they were.
                        layers = subgraphs;
                        break build;
                    }
                    NodeList2 sub = subgraphs[i];
                    boolean has_source = false;
                    for (NodeIterator iter = sub.iterator4(); iter.hasNext(); iter.advance()){
                        // Nodes without any edge start the ranking of their component.
                        if (iter.current2().degree() == 0){
                            has_source = true;
                            limiters.add(iter.current2());
                        }
                    }
                    if (!has_source){
                        // A component with no node of degree zero starts from its first node, so
                        // each component gets at least one start node.
                        limiters.add(sub.first());
                    }
                }
            }
            
            // Place the nodes into their layers. 
            layers = RankBuilder.build(input, limiters, ranks);
        }
        
        // Reverse all edges of the graph whose target rank is higher than
        // the rank of their source and collect them in removed. 
        removed.clear();
        for (EdgeIterator iter = input.edgeIterator(); iter.hasNext(); iter.advance()){
            Edge e = iter.currentEdge();
            int targetRank = ranks.readInt(e.getTarget());
            if (bypass){
                // With the flag set the rank of the first edge's target is returned instead of the
                // layer count.
                return targetRank;
            }
            // Edges of equal rank, or pointing to a lower rank, stay in the graph.
            if (targetRank > ranks.readInt(e.getSource())){
                removed.add(e);
                // The edge is reversed while the graph's edge iterator is still in use.
                input.reverseEdge(e);
            }
        }
        
        return layers.length;
    }

    /**
     * Hands the graph to a {@link CoreUnwrapper} for this layerer.
     * 
     * @param core
     *            the graph
     * @param input
     *            the edge section
     * @param context
     *            node and edge information
     */
    @Override
    public void visit(@Nonnull Graph core, @Nonnull EdgeSection input, @Nonnull Lookup context) {
        new CoreUnwrapper(this).visit(core, input, context);
    }
}
