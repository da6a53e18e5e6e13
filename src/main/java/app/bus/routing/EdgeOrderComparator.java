/*
 * Orders edges by an integer penalty built from whether the router selects each end node and from
 * the attributes Accumulator returns for the source and target sides; compare casts both arguments
 * to Edge and passes the two penalties to Sorting.compareInts. The RoutingScope marker is read
 * again for each penalty and changes how attributes are scored.
 */
package app.bus.routing;

import app.graph2.Edge;
import app.graph2.Sorting;
import app.layout.Attribute;
import app.layout.Compass;
import app.layout.Graph;

import java.util.Comparator;
import java.util.Iterator;

class EdgeOrderComparator implements Comparator<Object>
{
	private static final int BLOCKED_PENALTY = -128;
	private static final int AFFECTED_PENALTY = -64;
	
	private static final int HIGH_PRIORITY_PENALTY = -16;
	private static final int LOW_PRIORITY_PENALTY = -4;
	private static final int UNIT_PENALTY = -1;
	private static final int NO_PENALTY = 0;
	
	private Graph routingKeys;
	private OrthogonalRouterLayouter router;
	
	public EdgeOrderComparator(Graph routingKeys, OrthogonalRouterLayouter router)
	{
		this.routingKeys = routingKeys;
		this.router = router;
	}
	
	@Override
	public int compare(Object o1, Object o2 )
	{
		
		return Sorting.compareInts( penalty( (Edge)o1 ), penalty( (Edge)o2 ) );
	}
	
	/**
	 * Starts at zero, adds -128 for a selected source and -64 for a selected target, then the
	 * minimum attribute penalty of each side; both ends selected with each side scoring -4 gives
	 * -200.
	 */
	private int penalty(Edge edge)
	{
		String marker = RoutingScope.getMarker();
		int result = NO_PENALTY;
		
		// penalty for source node
		if( router.isSelected( edge.getSource() ) )
		{
			result += BLOCKED_PENALTY;
			// With a marker and an unselected target, the target term cannot apply, so the same
			// sum is returned here.
			if( marker != null && !router.isSelected( edge.getTarget() ) )
				return result + minPenalty( Accumulator.attributesOf( routingKeys, edge, true ) ) + minPenalty( Accumulator.attributesOf(routingKeys, edge, false ) );
		}
		// penalty for target node
		if( router.isSelected( edge.getTarget() ) )
			result += AFFECTED_PENALTY;
		return result + minPenalty( Accumulator.attributesOf(routingKeys, edge, true ) ) + minPenalty( Accumulator.attributesOf(routingKeys, edge, false ));
	}
	
	/**
	 * Null input scores 0. Without a marker only the first attribute counts, giving 1 if fixed,
	 * else 0. With a marker each attribute starts at -4, or -16 if fixed, and gains 1 per covered
	 * compass side. The lowest value, capped at 0, wins, so a fixed attribute covering north and
	 * east scores -14.
	 */
	private int minPenalty(Iterable edges)
	{
		String marker = RoutingScope.getMarker();
		int result = NO_PENALTY;
		
		if( edges != null )
		for( Iterator it = edges.iterator(); it.hasNext(); )
		{
			Attribute attribute = (Attribute)it.next();
			boolean prioritized = attribute.isFixed();
			if( marker == null )
				return prioritized ? 1 : 0;
			
			int penalty = LOW_PRIORITY_PENALTY;
			if( prioritized )
			{
				penalty = HIGH_PRIORITY_PENALTY;
				if( marker == null )
					penalty = LOW_PRIORITY_PENALTY;
			}
			
			if( attribute.covers( Compass.NORTH ) ) penalty += -UNIT_PENALTY;
			if( attribute.covers( Compass.EAST ) ) penalty += -UNIT_PENALTY;
			if( attribute.covers( Compass.SOUTH ) ) penalty += -UNIT_PENALTY;
			if( attribute.covers( Compass.WEST ) ) penalty += -UNIT_PENALTY;
			
			result = Math.min( penalty, result );
		}

		return result;
	}
	
	
	
}
