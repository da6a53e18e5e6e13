package app.bus.routing;

import app.layout.Link;

import javax.annotation.Nonnull;

/**
 * Edge layout properties.
 */
public class EdgeRouteSettings
{
	// default settings
	private double firstSegmentLength    = 5.0D;
	/**
	 * Defaults apply until a setter is called. The router flags, like autoRoute and flipped, start
	 * false, and the u-turn symmetry starts at 0, the lower end of its accepted range.
	 */
	private double lastSegmentLength     = 15.0D;
	private double edgeToEdgeDistance    = 3.0D;
	private double nodeToEdgeDistance    = 10.0D;
	private boolean autoRoute;
	private boolean flipped;
	private double curveUTurnSymmetry = 0;
	
	/**
	 * Connection styles are held as the byte value of a Link constant and rebuilt through
	 * Link.fromValue on every read. Both ends start as KEEP_PORT.
	 */
	private byte startConnectionStyle = (byte)Link.KEEP_PORT.getValue();
	private byte endConnectionStyle = (byte)Link.KEEP_PORT.getValue();
	/**
	 * Returns the total minimum length of the first segment.
	 * 
	 * @return minimum length of first segment
	 */
	public double getFirstSegmentLength()
	{
		return firstSegmentLength;
	}

	/**
	 * Sets the minimum length of the first segment.
	 * 
	 * @param value
	 *            length of first segment
	 */
	public void setFirstSegmentLength( double value )
	{
		// Zero is accepted and only negative lengths are rejected. On rejection the previous
		// length is kept.
		if( value < 0 )
		{
			throw new IllegalArgumentException( "Minimum first segment length must be non-negative: " + value );
		}
		firstSegmentLength = value;
	}
	
	/**
	 * Returns the total length of the last segment.
	 * 
	 * @return length of last segment
	 */
	public double getLastSegmentLength()
	{
		return lastSegmentLength;
	}

	/**
	 * Sets the minimum length of the last segment.
	 * 
	 * @param value
	 *            length of last segment
	 */
	public void setLastSegmentLength( double value )
	{
		// Zero is accepted and only negative lengths are rejected. On rejection the previous
		// length is kept.
		if( value < 0 )
		{
			throw new IllegalArgumentException( "Minimum last segment length must be non-negative: " + value );
		}
		lastSegmentLength = value;
	}
	
	/**
	 * Returns the minimum distance that segments for this edge have from other
	 * segments (of the same edge and of other edges).
	 * 
	 * @return distance between segments
	 */
	public double getEdgeToEdgeDistance()
	{
		return edgeToEdgeDistance;
	}

	/**
	 * Sets the minimum distance that segments for this edge should have from
	 * other segments (of the same edge and of other edges).
	 * 
	 * @param value
	 *            the value to be used
	 */
	public void setEdgeToEdgeDistance( double value )
	{
		// A distance of 0 is allowed; a negative one throws and leaves the current distance in
		// place.
		if( value < 0 )
		{
			throw new IllegalArgumentException( "Minimum edge to edge distance must be non-negative: " + value );
		}
		edgeToEdgeDistance = value;
	}

	/**
	 * Returns the minimum distance that this edge shall have to nodes that it
	 * doesn't connect.
	 * 
	 * @return the minimum distance between this edge and non-connected nodes
	 */
	public double getNodeToEdgeDistance()
	{
		return nodeToEdgeDistance;
	}

	/**
	 * Sets the minimum distance that this edge should have to nodes that it
	 * doesn't connect.
	 * 
	 * @param value
	 *            the value to be used
	 */
	public void setNodeToEdgeDistance( double value )
	{
		// A distance of 0 is allowed; a negative one throws and leaves the current distance in
		// place.
		if( value < 0 )
		{
			throw new IllegalArgumentException( "Minimum node to edge distance must be non-negative: " + value );
		}
		nodeToEdgeDistance = value;
	}

	/**
	 * Indicates that the router should automatically choose the layout of this
	 * edge.
	 * 
	 * @return <code>true</code> if the router should control the edge layout
	 */
	public boolean isAutoRoute()
	{
		return autoRoute;
	}

	/**
	 * Sets the indicator that the router should automatically control the
	 * layout of this edge.
	 * 
	 * @param value
	 *            indicates whether the router should arrange the edge
	 */
	public void setAutoRoute( boolean value )
	{
		autoRoute = value;
	}

	/**
	 * Returns the flipped setting of this edge.
	 * 
	 * @return the flipped setting of this edge
	 */
	public boolean isFlipped()
	{
		return flipped;
	}

	/**
	 * Sets the flipped switch of this edge.
	 * 
	 * @param value
	 *            <code>true</code> flips the edge - <code>false</code> returns
	 *            the edge to normal
	 */
	public void setFlipped( boolean value )
	{
		flipped = value;
	}
	
	/**
	 * Returns the symmetry of this edge curve around the u-turn.
	 * 
	 * @return the symmetry amount of this edge curve around the u-turn
	 * (0 - 1)
	 */
	public double getCurveUTurnSymmetry()
	{
		return curveUTurnSymmetry;
	}
	
	/**
	 * Sets the symmetry for the curve u-turn.
	 * 
	 * @param value
	 *            relative symetry distance (0 -1)
	 */
	public void setCurveUTurnSymmetry( double value )
	{
		// Both bounds are inclusive, so 0 and 1 are stored. Anything outside [0, 1] throws before
		// the field is touched.
		if( value < 0 )
		{
			throw new IllegalArgumentException( "Curve u-turn symmetry must not be negative" );
		}
		if( value > 1 )
		{
			throw new IllegalArgumentException( "Curve u-turn symmetry has to be less or equal to one" );
		}
		curveUTurnSymmetry = value;
	}
	
	/**
	 * Returns the connection style for the start of the edge.<br/>
	 * Values:<br/>
	 * {@link Link#KEEP_PORT}<br/>
	 * {@link Link#ORGANIC}<br/>
	 * 
	 * @return the connection style for the start of the edge
	 */
	public @Nonnull Link getStartConnectionStyle()
	{
		return Link.fromValue( startConnectionStyle );
	}

	/**
	 * Sets the connection style for the start of the edge.<br/>
	 * Values:<br/>
	 * {@link Link#KEEP_PORT}<br/>
	 * {@link Link#ORGANIC}<br/>
	 * 
	 * @param value
	 *            new connection style of the start of the edge
	 * @throws IllegalArgumentException if the connection style is not supported
	 */
	public void setStartConnectionStyle( @Nonnull Link value )
	{
		// Styles are matched by their numeric value, and only KEEP_PORT and ORGANIC are stored.
		// Every other Link throws and leaves the start style unchanged.
		if( 	value.getValue() == Link.KEEP_PORT.getValue() || 
				value.getValue() == Link.ORGANIC.getValue() )
		{
			startConnectionStyle = (byte)value.getValue();
			return;
		}
		throw new IllegalArgumentException( "Unknown curve connection style: " + (byte)value.getValue() );
	}
	
	/**
	 * Returns the connection style for the end of the edge.<br/>
	 * Values:<br/>
	 * {@link Link#KEEP_PORT}<br/>
	 * {@link Link#ORGANIC}<br/>
	 * 
	 * @return the connection style for the end of the edge
	 */
	public @Nonnull Link getEndConnectionStyle()
	{
		return Link.fromValue( endConnectionStyle  );
	}

	/**
	 * Sets the connection style for the end of the edge.<br/>
	 * Values:<br/>
	 * {@link Link#KEEP_PORT}<br/>
	 * {@link Link#ORGANIC}<br/>
	 * 
	 * @param value
	 *            new connection style of the end of the edge
	 * @throws IllegalArgumentException if the connection style is not supported
	 */
	public void setEndConnectionStyle( @Nonnull Link value )
	{
		// Styles are matched by their numeric value, and only KEEP_PORT and ORGANIC are stored.
		// Every other Link throws and leaves the end style unchanged.
		if( 	value.getValue() == Link.KEEP_PORT.getValue() || 
				value.getValue() == Link.ORGANIC.getValue() )
		{
			endConnectionStyle = (byte)value.getValue();
			return;
		}
		throw new IllegalArgumentException( "Unknown curve connection style: " + (byte)value.getValue() );
	}
	
	/**
	 * Creates a deep copy of this EdgeRouteSettings instance so that the new
	 * EdgeRouteSettings instance may be changed independently of this original
	 * EdgeRouteSettings instance.
	 *
	 * @return copy of the EdgeRouteSettings instance
	 */
	public @Nonnull EdgeRouteSettings copy()
	{
		// Every value goes back through its setter, so the copy gets the same range checks. All
		// fields are primitives, so the copy shares no state with this instance.
		EdgeRouteSettings result = new EdgeRouteSettings();
		result.setFirstSegmentLength( getFirstSegmentLength() );
		result.setLastSegmentLength( getLastSegmentLength() );
		result.setEdgeToEdgeDistance( getEdgeToEdgeDistance() );
		result.setNodeToEdgeDistance( getNodeToEdgeDistance() );
		result.setAutoRoute( isAutoRoute() );
		result.setFlipped( isFlipped() );
		
		result.setCurveUTurnSymmetry( getCurveUTurnSymmetry() );
		result.setStartConnectionStyle( getStartConnectionStyle() );
		result.setEndConnectionStyle( getEndConnectionStyle() );

		return result;
	}
}
