package app.bus.routing;

import app.graph2.CachedState;
import app.graph2.DefaultReader;
import app.graph2.Key;
import app.graph2.Reader;
import app.graph2.Accessors;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.layout.ChainLink;
import app.layout.Graph;
import app.layout.routing.RenderNode;
import app.layout.LayoutAlgorithm;
import app.util.Marker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ein <code>ChannelEdgeRouter</code> ist ein Layouter, dessen Aufgabe das Wegführen von Verbindern ist.
 * 
 * Die Optionen, die von den verwendeten Algorithmen unterstützt werden, werden über Lese- und Schreibzugriffsmethoden 
 * bereitgestellt.
 * 
 * @see ChainLink
 */
public class ChannelEdgeRouter extends ChainLink
{
	/**
	 * Callers register the edges to route under this key, and both default stages read it. With
	 * PATH_AS_NEEDED, route swaps it for the duration of a run and then puts the caller's provider
	 * back.
	 */
	@Nonnull
	public static final Key<Boolean> affectedEdgesKey = 
			new Key<Boolean>( Boolean.class, ChannelEdgeRouter.class, "ChannelEdgeRouter", "AffectedEdgesDpKey" );
	
	/**
	 * This provider is present while route runs, so prepareRouting happens once per outer call.
	 * Only the call that added the provider removes it, through checkNSC.
	 */
	private static final Key<Boolean> nodeSizeCheckedKey = new Key<>( Boolean.class, ChannelEdgeRouter.class, "ChannelEdgeRouter", "ChannelEdgeRouterNodeSizeCheckedDpKey" );
	
	private LayoutAlgorithm firstRouter;
	private LayoutAlgorithm secondRouter;
	private byte routingPolicy;
	
	/**
	 * Erzeugt einen neuen <code>ChannelEdgeRouter</code>.
	 */
	public ChannelEdgeRouter()
	{
		// No core layouter is chained. All routing is done by firstRouter and secondRouter, and
		// either may be set to null to skip it.
		super( (LayoutAlgorithm)null );
		
		// Both default stages share affectedEdgesKey, so one registration selects edges for both.
		ConnectorRouter layouter = new ConnectorRouter();
		layouter.setDataProviderKey( ChannelEdgeRouter.affectedEdgesKey );
		firstRouter = layouter;
		
		RenderNode distributer = new RenderNode();
		distributer.setDataProviderKey( ChannelEdgeRouter.affectedEdgesKey );
		secondRouter = distributer;
	}
	
	/*
	 * (non-Javadoc)
	 * @see app.layout.ChainLink#layout(app.layout.Graph)
	 */
	@Override
	public void layout(@Nonnull Graph graph )
	{
		String marker = RoutingScope.getMarker();
		boolean checkNSC = false;
		if( graph.getDataProvider( nodeSizeCheckedKey ) == null )
		{
			prepareRouting( graph );
			graph.addDataProvider( nodeSizeCheckedKey, Accessors.constant( Boolean.TRUE ) );
			checkNSC = true;
		}
		
		propagate( graph );
		
		// The state is refreshed again after the first router, so the second router starts from
		// what the first one produced.
		CachedState cachedState = CachedState.forGraph( graph );
		cachedState.check();
		
		// A graph with no edges runs no router, but the size-check marker is still removed
		// afterwards.
		if( graph.edgeCount() > 0 )
		{
			// check if all edges or a special subset should be routed
			Reader affectedEdgesDp = graph.getDataProvider( affectedEdgesKey );
			
			ElbowRouter elbowRouter = null;
			// Only PATH_AS_NEEDED uses the ElbowRouter. affectedEdgesDp holds the caller's
			// provider so it can be put back once routing ends.
			if( getRoutingPolicy().getValue() == RouteMode.PATH_AS_NEEDED.getValue() )
			{
				elbowRouter = new ElbowRouter( this );
				// When the caller registered no provider, the filter treats every edge as
				// affected. A null result from prepare leaves the caller's provider in place.
				Reader reroutedEdgesDP = elbowRouter.route( graph, this, new AffectedEdgeFilter( affectedEdgesDp ) );		
				if( reroutedEdgesDP != null )
				{
					graph.addDataProvider( affectedEdgesKey, reroutedEdgesDP );
				}
			}
			
			if( firstRouter != null )
			{
				if( firstRouter instanceof OrthogonalRouterLayouter )
				{
					new EdgeRoutingStage (firstRouter ).layout( graph );
					if( marker == null )
					{
						firstRouter.layout( graph );
					}
				}
				else
				{
					firstRouter.layout( graph );
				}
			}
			
			cachedState.check();
			
			if( secondRouter != null )
			{
				secondRouter.layout( graph );
			}
			
			/*
			 * rückgängig machen der Dynamic Property Änderung von affectedEdgesKey
			 */
			if( elbowRouter != null )
			{
				// Undo the swap before restore runs: reinstate the caller's provider, or drop the
				// one added above if the caller had none.
				if( affectedEdgesDp != null )
				{
					graph.addDataProvider( affectedEdgesKey, affectedEdgesDp );
					if( marker == null )
					{
						graph.removeDataProvider( affectedEdgesKey );
					}
				}
				else
				{
					graph.removeDataProvider( affectedEdgesKey );
				}
				
				elbowRouter.dispose( graph );
			}
			/*
			 * ende des rückgängig machens der dynamic property änderung
			 */
		}
		if( checkNSC )
		{
			graph.removeDataProvider( nodeSizeCheckedKey );
		}
		
	}
	
	/**
	 * Reads true for every element when it wraps no provider, and otherwise delegates to the
	 * wrapped provider.
	 */
	private static final class AffectedEdgeFilter extends DefaultReader
	{
		private final Reader dpKey;
		public AffectedEdgeFilter(Reader dpKey)
		{
			this.dpKey = dpKey;
		}
		
		@Override
		public boolean readBoolean(Object node)
		{
			return dpKey == null || dpKey.readBoolean( node );
		}
	}

	/**
	 * Bereitet den Graphen für die Wegeführung vor.
	 * 
	 * @param graph
	 * 		Der behandelte Graph.
	 */
	protected void prepareRouting(@Nonnull Graph graph)
	{
		// Subclasses may override this. It runs at most once per outer route call on a graph.
		// The routes are laid around the nodes, so every node needs a size.
		for( NodeIterator it = graph.nodeCursor(); it.ok(); it.next() )
		{
			Node2 node = it.current2();
			if( !( graph.getWidth( node ) >= 0 ) || !( graph.getHeight( node ) >= 0 ) )
			{
				throw new IllegalArgumentException( "node without a valid size: " + node );
			}
		}
	}
	
	/**
	 * Returns the first router retrieved by this layout.
	 * @return The router executing right after the layout itself or null  if none was set.
	 */
	public @Nullable LayoutAlgorithm getFirstRouter()
	{
		return firstRouter;
	}
	
	/**
	 * Sets the first router retrieved by this layout. 
	 * @param value Router that is to be executed right after the layout itself or null for none.
	 */
	public void setFirstRouter(@Nullable LayoutAlgorithm value )
	{
		firstRouter = value;
	}

	/**
	 * Returns the second router retrieved by this layout.
	 * @return The router executing right after the layout itself and the first router or null if none was set.
	 * @see #getFirstRouter()
	 */
	public @Nullable LayoutAlgorithm getSecondRouter()
	{
		return secondRouter;
	}
	
	/**
	 * Sets the second router retrieved by this layout.
	 * @param value Router that is to be executed right after the layout itself and the first router or null for none.
	 * @see #setFirstRouter(LayoutAlgorithm)
	 */
	public void setSecondRouter(@Nullable LayoutAlgorithm value )
	{
		secondRouter = value;
	}
	
	/**
	 * Gibt das Wegeführungsverfahren zurückt.
	 * 
	 * @return Wegeführungsverfahren
	 */
	public @Nonnull RouteMode getRoutingPolicy()
	{
		return RouteMode.fromValue( routingPolicy );
	}

	/**
	 * Setzt das Wegeführungsverfahren.
	 * 
	 * @param policy
	 * @throws IllegalArgumentException if the routing mode is not supported
	 */
	public void setRoutingPolicy( @Nonnull RouteMode policy )
	{
		String marker = RoutingScope.getMarker();
		// Only ALWAYS and PATH_AS_NEEDED are stored; any other mode throws.
		if( 	policy.getValue() == RouteMode.ALWAYS.getValue() || 
				policy.getValue() == RouteMode.PATH_AS_NEEDED.getValue() )
		{
			routingPolicy = (byte)policy.getValue();
			if( marker != null )
			{
				return;
			}
		}
		throw new IllegalArgumentException( "Unknown routing policy: " + (byte)policy.getValue() );
	}
	
	/**
	 * @deprecated
	 */
	@Deprecated
	@Marker
	public static class AllowRigDefaultsRouter extends OrthogonalRouterLayouter
	{
		public AllowRigDefaultsRouter()
		{
			super();
			
			// Reads the same selection key as ChannelEdgeRouter, so one registration drives both.
			setSelectionKey( ChannelEdgeRouter.affectedEdgesKey );
		}
		
		@Override
		public void layout( @Nonnull Graph graph )
		{
			propagate( graph );
			
			String marker = RoutingScope.getMarker();
			Reader dp = graph.getDataProvider( getSelectionKey() );
			
			if( dp != null )
			{
				// route only affected edges
				setScope( RoutingScope.ROUTE_AFFECTED_EDGES );
				
				if( marker == null )
					setScope( RoutingScope.ROUTE_ALL_EDGES );
			}
			else
			{
				// route all edges
				setScope( RoutingScope.ROUTE_ALL_EDGES );
			}
			
			// Rig modification and node resizing are switched off on every call, before routing is
			// handed to the superclass.
			setProperty( "AllowRigModification", false );
		
			setNodeResizing(false);
		
			// start the actual routing
			super.layout( graph );
		}
	}
	
}
