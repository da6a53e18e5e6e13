package app.graph.cluster;

import app.layout.ChainLink;
import app.layout.CollisionIndex;
import app.layout.ContextConfig;
import app.layout.EdgeStyler;
import app.graph.LayoutGraph;
import app.layout.Layouter;
import app.layout.PathKind;
import app.layout.SpanProvider;
import app.filter.PlacementOptions;
import app.graph2.Edge;
import app.graph2.EdgeHider;
import app.graph2.EdgeIterator;
import app.graph2.EdgeMap;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.PropertyMaps;
import app.graph2.Reader;
import app.graph2.Readers;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**hides the marked edges whose source node the collision index contains, runs the pass, then restyles those edges*/
class CostPass extends ChainLink {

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
	public void runPass(LayoutGraph network) {

		ElementSet edges = new ElementSet();
		
		int[] t = Diagram.flags();
		
		EdgeMap cycleEdges = PropertyMaps.createSourceProperty();/* marks the hidden edges */
		
		EdgeHider hider = new EdgeHider(network);
		CollisionIndex index = new CollisionIndex(network);
		
		EdgeIterator ei = network.edges();
		boolean nothingHidden;
		scan:
		{
			while(ei.hasNext()) {				
				Edge edge = (Edge)ei.currentEdge();
				boolean marked = edge.isMarked();
				
				if(t==null)
				{
					nothingHidden = marked;
					break scan;
				}
				
				// Only marked edges whose source is in the collision index are hidden and flagged.
				if(marked && index.containsNode(edge.source()))
				{
					edges.add(edge);
					cycleEdges.set(edge, true);
					hider.deleteEdge(edge);
				}
				
				ei.advance();
			}
			
			index.build();
			
			propagate(network);
			
			nothingHidden = edges.isEmpty();
		}

		if(!nothingHidden){
			hider.flushPending();

			/*now route edges properly*/
			Reader EDGE_LAYOUT = network.getProperty(EdgeStyler.KEEP_SELF_LOOP_LAYOUT);
			// Set to the negation of the marks, so the styler treats the hidden edges opposite to
			// all others.
			network.setProperty(EdgeStyler.KEEP_SELF_LOOP_LAYOUT, Readers.negate(cycleEdges));
			new EdgeStyler((Layouter)null).styleEdges(network);
			
			// Removed first, then restored only if a value existed, so no property is left behind
			// otherwise.
			network.removeProperty(EdgeStyler.KEEP_SELF_LOOP_LAYOUT);
			
			if(EDGE_LAYOUT!=null)
				network.setProperty(EdgeStyler.KEEP_SELF_LOOP_LAYOUT, EDGE_LAYOUT);
			
			if(isEnabled())
			{
				/*due to edge reroutes, the ports are placed again*/
				Guard elements = new Guard();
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
						// Contexts are paired with ports by position; ports beyond the context
						// array get none.
						if(eccs != null && eccs.length > j)
							edgeSpanContextMap.put(ports[j], eccs[j]);
					}
				}
				
				PlacementOptions placementOptions =  new PlacementOptions();
				// Placement runs with a time limit of 0.
				placementOptions.setTimeLimit(0L);
				placementOptions.place(network, new Guard(), elements);
	
				/*now reapply the stored context of each port to its edge*/
				if(contexts!=null)
					for(Iterator it = edgeSpanContextMap.entrySet().iterator(); it.hasNext(); )
					{
						Map.Entry entry = (Map.Entry)it.next();
						
						SpanProvider sp = (SpanProvider)entry.getKey();
						ContextConfig ecc = (ContextConfig)entry.getValue();
						ecc.configure(sp.getEdge());
					}
			}			
		}
	}
}
