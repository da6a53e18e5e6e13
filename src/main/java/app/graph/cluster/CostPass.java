/*
 * Takes each self-loop whose source the collision index reports as a group node out of the graph
 * through a node group, records it in a set and a marker map, and passes the graph on with
 * propagate. If any edge was taken out, it then runs an edge styler that keeps the layout of every
 * unmarked edge and restores the previous layout provider afterwards. When enabled, it places
 * those edges' ports again and rewrites their label shapes relative to the source node's center.
 */
package app.graph.cluster;

import app.layout.ChainLink;
import app.layout.CollisionIndex;
import app.layout.ContextConfig;
import app.layout.EdgeStyler;
import app.layout.Graph;
import app.layout.GraphUtils;
import app.layout.Layouter;
import app.layout.NodeBounds;
import app.layout.PathKind;
import app.layout.SpanProvider;
import app.filter.PlacementOptions;
import app.graph2.Accessors;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.Factory;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.NodeGroup;
import app.graph2.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**hides the marked edges whose source node the collision index contains, runs the pass, then restyles those edges*/
class CostPass extends ChainLink {

	/**
	 * When true, ports of the restyled edges are placed again and their label contexts reapplied.
	 */
	private boolean enabled;
	private boolean isEnabled()
	{
		return enabled;
	}

	private void setEnabled(boolean aValue)
	{
		enabled = aValue;
	}

	public CostPass(boolean enabled)
	{
		super((Layouter)null);
		setEnabled(enabled);
	}
	
	@Override
	public void layout(Graph network) {

		ElementSet edges = new ElementSet();
		
		int[] flags = Diagram.flags();
		
		EdgeMap cycleEdges = Factory.createSourceProperty();/* marks the hidden edges */
		
		NodeGroup hider = new NodeGroup(network);
		// Only queried for source nodes during the scan; disposed before propagate runs.
		CollisionIndex index = new CollisionIndex(network);
		
		EdgeIterator ei = network.edges();
		boolean nothingHidden;
		scan:
		{
			while(ei.hasNext()) {				
				Edge edge = ei.currentEdge();
				boolean marked = edge.isSelfLoop();
				
				if(flags==null)
				{
					nothingHidden = marked;
					break scan;
				}
				
				// Only a self-loop on a group node is recorded, marked and deleted; other edges
				// stay.
				if(marked && index.isGroupNode(edge.source()))
				{
					edges.add(edge);
					cycleEdges.set(edge, true);
					hider.deleteEdge(edge);
				}
				
				ei.advance();
			}
			
			index.dispose();
			
			// The following chain steps run while the recorded edges are out of the graph.
			propagate(network);
			
			nothingHidden = edges.isEmpty();
		}

		if(!nothingHidden){
			hider.flushPending();

			/*now route edges properly*/
			Reader EDGE_LAYOUT = network.getProperty(EdgeStyler.KEEP_SELF_LOOP_LAYOUT);
			// Negating the marks makes the styler keep every other edge's layout, so only the
			// recorded self-loops are rerouted.
			network.addDataProvider(EdgeStyler.KEEP_SELF_LOOP_LAYOUT, Accessors.negate(cycleEdges));
			new EdgeStyler((Layouter)null).layout(network);
			
			// The previous provider is put back only if one existed; otherwise the key stays
			// unset.
			network.removeDataProvider(EdgeStyler.KEEP_SELF_LOOP_LAYOUT);
			
			if(EDGE_LAYOUT!=null)
				network.addDataProvider(EdgeStyler.KEEP_SELF_LOOP_LAYOUT, EDGE_LAYOUT);
			
			if(isEnabled())
			{
				/*due to edge reroutes, the ports are placed again*/
				Guard elements = new Guard();
				// Pairs each port with the label context at the same position in its edge's array;
				// ports past the array's end get none.
				Map edgeSpanContextMap = new HashMap();
				Reader contexts = network.getProperty(PathKind.edgeLabelLayoutKey);
	
				for(EdgeIterator hi = edges.newIterator(); hi.hasNext(); hi.advance())
				{
					SpanProvider[] ports = network.getPorts((Object)hi.currentEdge());
					ContextConfig[] eccs = null;
					
					if(contexts!=null)
						eccs = (ContextConfig[])contexts.read(hi.currentEdge());
					
					for(int j=0; j < ports.length; j++) {
						elements.add(ports[j]);
						if(eccs != null && eccs.length > j)
							edgeSpanContextMap.put(ports[j], eccs[j]);
					}
				}
				
				PlacementOptions placementOptions =  new PlacementOptions();
				// Zero time limit for this port placement.
				placementOptions.setTimeLimit(0L);
				placementOptions.place(network, new Guard(), elements);
	
				/*now reapply the stored context of each port to its edge*/
				if(contexts!=null)
					for(Iterator it = edgeSpanContextMap.entrySet().iterator(); it.hasNext(); )
					{
						Map.Entry entry = (Map.Entry)it.next();
						
						SpanProvider sp = (SpanProvider)entry.getKey();
						ContextConfig ecc = (ContextConfig)entry.getValue();
						// Each stored context is rewritten from its port's new placement and the
						// edge the port belongs to.
						configure(network, ecc, sp, network.getEdge(sp));
					}
			}			
		}
	}

	/**
	 * Stores the label's new placement in its layout data, as LabelPlacementStage keeps it: the
	 * box that the label's value gives, relative to the center of the edge's source node.
	 */
	private static void configure(Graph network, ContextConfig ecc, SpanProvider sp, Edge edge) {
		NodeBounds sb = network.getNodeBounds(edge.source());
		NodeBounds tb = network.getNodeBounds(edge.target());
		// Offsets by the source center: a source at x 10 with width 20 gives a shift of -20 in x.
		ecc.setShape(GraphUtils.offsetBy(
				sp.getStart().createBounds(sp.getBox().getSize(), network.getPadding(edge), sb, tb, sp.getValue()),
				-(sb.getX() + sb.getWidth() * 0.5), -(sb.getY() + sb.getHeight() * 0.5)));
	}
}
