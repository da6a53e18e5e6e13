/*
 * Holds a port guide normalized to run left to right, or top to bottom when vertical, with its
 * length, bounds and orientation flags. It can turn the guide into a graph node at least
 * defaultSize in each dimension. Only the first enforceMinimumSize call creates that node, and
 * getShape returns null until then.
 */
package app.bus.routing;

import app.graph2.Node2;
import app.graph2.Rectangle2;
import app.layout.Graph;

class NodePortLayout
{
	// default (minimum) size of a node
	static final double defaultSize = 4.0;
	private final Guide anchor;
	private final double portOffset;
	private final Rectangle2 layoutBounds;
	private final boolean aligned;
	private final boolean keepOrientation;
	private Node2 shape;
	
	NodePortLayout( Guide anchor )
	{
		this( anchor, false, null );
	}
	
	NodePortLayout( Guide anchor, boolean keepOrientation, Rectangle2 bounds )
	{
		this.anchor = normalize( anchor );
		this.portOffset = anchor.getStart().distanceTo( anchor.getEnd() );
		// Without bounds, the rectangle spans the argument's start to end as given, before
		// normalizing.
		this.layoutBounds = bounds != null ? bounds : new Rectangle2( anchor.getStartX(), anchor.getStartY(), anchor.getEndX() - anchor.getStartX(), anchor.getEndY() - anchor.getStartY() );
		this.keepOrientation = keepOrientation;
		// Aligned means the guide is horizontal; getAnchorCoordinate then yields its Y, otherwise
		// its X.
		aligned = anchor.getStartY() == anchor.getEndY();
	}
	
	boolean isAligned()
	{
		return aligned;
	}

	Guide getAnchor()
	{
		return anchor;
	}

	Rectangle2 getLayoutBounds()
	{
		return layoutBounds;
	}

	double getPortOffset()
	{
		return portOffset;
	}
	
	double getAnchorCoordinate()
	{
		return aligned ? anchor.getStartY() : anchor.getStartX();
	}

	boolean isKeepOrientation()
	{
		return keepOrientation;
	}
	
	void enforceMinimumSize( Graph graph )
	{
		if( shape != null )
			return;
		
		double minSize = defaultSize;
		
		double currentWidth = Math.abs( anchor.getEndX() - anchor.getStartX() );
		double currentHeight = Math.abs( anchor.getEndY() - anchor.getStartY() );
		double leftTop = Math.min( anchor.getStartX(), anchor.getEndX() );
		double topLeft = Math.min( anchor.getStartY(), anchor.getEndY() );
		
		// Short sides grow to defaultSize, centred on the guide: from (10,20) to (30,20) the
		// height 0 becomes 4 and the top moves to 18, giving a 20 by 4 node at (10,18).
		if( currentWidth < minSize )
		{
			double widthOffset = (minSize - currentWidth) / 2;
			currentWidth = minSize;
			leftTop -= widthOffset;
		}
		if( currentHeight < minSize )
		{
			double heightOffset = (minSize - currentHeight) / 2;
			currentHeight = minSize;
			topLeft -= heightOffset;
		}
		
		shape = graph.createNode();
		graph.setSize( shape, currentWidth, currentHeight );
		graph.setLocation( shape, leftTop, topLeft );
	}
	
	Node2 getShape()
	{
		return shape;
	}

	/**
	 * Swaps the ends when start lies right of end or, at equal X, below it; (5,9)->(5,3) becomes
	 * (5,3)->(5,9).
	 */
	static final Guide normalize( Guide guide )
	{
		// return, if port is already normalized
		if( guide.getStartX() < guide.getEndX() )
			return guide;
		
		if( guide.getStartX() > guide.getEndX() )
		{
			return new Guide( guide.getEnd(), guide.getStart() );
		}
		
		if( guide.getStartY() <= guide.getEndY() )
			return guide;
		
		return new Guide( guide.getEnd(), guide.getStart() );
	}
}
