package app.bus.routing;

import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Point;
import app.graph2.Reader;
import app.layout.Attribute;
import app.layout.ChainLink;
import app.layout.Compass;
import app.layout.EdgeLabel;
import app.layout.Graph;
import app.layout.Keys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.PriorityQueue;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * The classic orthogonal edge router. It routes the edges of its scope one after the other (edges
 * at selected nodes and with constrained ports first) through a grid of channel lines around the
 * nodes, and picks for each edge the path of least cost: length, bends, crossings with the edges
 * routed before it and overlaps with them. The ends leave through the sides that the edge's port
 * candidates or port constraints allow (any side without them).
 * <p>
 * It does not call the next layouter of its chain: a subclass that wants the core layout first
 * calls propagate itself.
 */
public class OrthogonalRouterLayouter extends ChainLink
{
	/** The default key of the edges to route in the scope ROUTE_AFFECTED_EDGES. */
	public static final Key<Boolean> AFFECTED_EDGES_KEY =
			new Key<Boolean>( Boolean.class, OrthogonalRouterLayouter.class, "OrthogonalEdgeRouter", "AffectedEdgesDpKey" );

	/** The default key of the affected nodes in the scope ROUTE_EDGES_AT_AFFECTED_NODES. */
	public static final Key<Boolean> AFFECTED_NODES_KEY =
			new Key<Boolean>( Boolean.class, OrthogonalRouterLayouter.class, "OrthogonalEdgeRouter", "AffectedNodesDpKey" );

	private static final double EPS = 1.0E-6;

	/** Directions: east, south, west, north. */
	private static final int[] DX = { 1, 0, -1, 0 };
	private static final int[] DY = { 0, 1, 0, -1 };

	private RoutingScope scope = RoutingScope.ROUTE_ALL_EDGES;
	private Object selectionKey = AFFECTED_EDGES_KEY;
	private Object affectedNodesKey = AFFECTED_NODES_KEY;
	private double gridSpacing;
	private final Point origin = new Point( 0, 0 );
	private double spacing = 4;
	private double minSpacing = 2;
	private RouteStrategy routeStrategy = RouteStrategy.BALANCED;
	private double ratio = 0.5;

	/** The segments of the edges routed so far in this run: x1, y1, x2, y2 (x1 <= x2, y1 <= y2). */
	private List<double[]> routedSegments;

	public OrthogonalRouterLayouter()
	{
		super();
	}

	@Override
	public void layout( @Nonnull Graph graph )
	{
		RouteAffectedEdges affected = new RouteAffectedEdges( graph, this );
		affected.validate();
		// from here on the edges to route are marked under the selection key
		affected.computeEdgeValues();
		try
		{
			Reader selection = graph.getDataProvider( selectionKey );
			ElementSet edges = new ElementSet();
			for( EdgeIterator it = graph.edges(); it.ok(); it.next() )
			{
				if( selection == null || selection.readBoolean( it.edge() ) )
				{
					edges.add( it.edge() );
				}
			}
			routedSegments = new ArrayList<double[]>();
			ElementSet sorted = new EdgeSorter( graph, edges, this ).getSortedEdges();
			for( EdgeIterator it = sorted.edges(); it.ok(); it.next() )
			{
				routeEdge( graph, it.edge() );
			}
		}
		finally
		{
			routedSegments = null;
			affected.restoreState();
		}
	}

	/** Routes one edge and records its segments. */
	private void routeEdge( Graph graph, Edge edge )
	{
		List<Point> path;
		if( edge.isSelfLoop() )
		{
			path = loopPath( graph, edge.source() );
		}
		else
		{
			List<Port> sources = ports( graph, edge, true );
			List<Port> targets = ports( graph, edge, false );
			path = search( graph, sources, targets, minSpacing );
			if( path == null && minSpacing > 0 )
			{
				path = search( graph, sources, targets, 0 );
			}
			if( path == null )
			{
				// no channel is free: one bend between the first candidates
				Point p = sources.get( 0 ).point;
				Point q = targets.get( 0 ).point;
				path = new ArrayList<Point>( Arrays.asList( p, new Point( q.getX(), p.getY() ), q ) );
			}
		}
		path = simplify( path );
		Guard bends = new Guard();
		for( int i = 1; i < path.size() - 1; i++ )
		{
			bends.add( path.get( i ) );
		}
		graph.setSourcePoint( edge, path.get( 0 ) );
		graph.setTargetPoint( edge, path.get( path.size() - 1 ) );
		graph.setBendPoints( edge, bends );
		for( int i = 1; i < path.size(); i++ )
		{
			Point a = path.get( i - 1 );
			Point b = path.get( i );
			routedSegments.add( new double[] { Math.min( a.getX(), b.getX() ), Math.min( a.getY(), b.getY() ),
					Math.max( a.getX(), b.getX() ), Math.max( a.getY(), b.getY() ) } );
		}
	}

	/** A self-loop leaves the node to the east and comes back from the north, around its corner. */
	private List<Point> loopPath( Graph graph, Node2 node )
	{
		double x = graph.getX( node ), y = graph.getY( node );
		double w = graph.getWidth( node ), h = graph.getHeight( node );
		double d = Math.max( spacing, minSpacing ) * 2;
		double cx = x + w / 2, cy = y + h / 2;
		return new ArrayList<Point>( Arrays.asList( new Point( x + w, cy ), new Point( x + w + d, cy ),
				new Point( x + w + d, y - d ), new Point( cx, y - d ), new Point( cx, y ) ) );
	}

	/** One place where an edge end may meet its node: the point, the direction away from the node, a cost. */
	private static final class Port
	{
		final Point point;
		final int dir;
		final double cost;

		Port( Point point, int dir, double cost )
		{
			this.point = point;
			this.dir = dir;
			this.cost = cost;
		}
	}

	/** The ports that the candidates, else the port constraint, else the four sides allow. */
	private List<Port> ports( Graph graph, Edge edge, boolean source )
	{
		Node2 node = source ? edge.source() : edge.target();
		List<Port> result = new ArrayList<Port>();
		Collection<?> candidates = Accumulator.attributesOf( graph, edge, source );
		if( candidates != null )
		{
			for( Object o : candidates )
			{
				Attribute candidate = (Attribute) o;
				if( candidate.isFixed() )
				{
					Point p = new Point( graph.getCenterX( node ) + candidate.getX(), graph.getCenterY( node ) + candidate.getY() );
					result.add( new Port( p, candidate.getDirection() == Compass.ANY ? nearestSide( graph, node, p )
							: dirOf( candidate.getDirection() ), candidate.getCost() ) );
				}
				else
				{
					for( Compass side : new Compass[] { Compass.EAST, Compass.SOUTH, Compass.WEST, Compass.NORTH } )
					{
						if( candidate.covers( side ) )
						{
							result.add( middle( graph, node, dirOf( side ), candidate.getCost() ) );
						}
					}
				}
			}
		}
		if( result.isEmpty() )
		{
			Reader constraints = graph.getDataProvider( source ? Keys.SOURCE_PORT_CONSTRAINT_KEY : Keys.TARGET_PORT_CONSTRAINT_KEY );
			EdgeLabel constraint = constraints != null ? (EdgeLabel) constraints.read( edge ) : null;
			if( constraint != null && constraint.isStrong() )
			{
				Point p = source ? graph.getSourcePoint( edge ) : graph.getTargetPoint( edge );
				result.add( new Port( p, constraint.getSide() == Compass.ANY ? nearestSide( graph, node, p )
						: dirOf( constraint.getSide() ), 0 ) );
			}
			else if( constraint != null && constraint.getSide() != Compass.ANY )
			{
				result.add( middle( graph, node, dirOf( constraint.getSide() ), 0 ) );
			}
		}
		if( result.isEmpty() )
		{
			for( int dir = 0; dir < 4; dir++ )
			{
				result.add( middle( graph, node, dir, 0 ) );
			}
		}
		return result;
	}

	private static int dirOf( Compass side )
	{
		switch( side )
		{
			case EAST: return 0;
			case SOUTH: return 1;
			case WEST: return 2;
			default: return 3;
		}
	}

	private static Port middle( Graph graph, Node2 node, int dir, double cost )
	{
		double x = graph.getX( node ), y = graph.getY( node );
		double w = graph.getWidth( node ), h = graph.getHeight( node );
		double px = dir == 0 ? x + w : dir == 2 ? x : x + w / 2;
		double py = dir == 1 ? y + h : dir == 3 ? y : y + h / 2;
		return new Port( new Point( px, py ), dir, cost );
	}

	/** The side of the node whose border lies closest to the point. */
	private static int nearestSide( Graph graph, Node2 node, Point p )
	{
		double x = graph.getX( node ), y = graph.getY( node );
		double[] d = { Math.abs( x + graph.getWidth( node ) - p.getX() ), Math.abs( y + graph.getHeight( node ) - p.getY() ),
				Math.abs( p.getX() - x ), Math.abs( p.getY() - y ) };
		int best = 0;
		for( int i = 1; i < 4; i++ )
		{
			if( d[i] < d[best] )
			{
				best = i;
			}
		}
		return best;
	}

	/**
	 * Finds the cheapest orthogonal path from one of the source ports to one of the target ports
	 * that keeps the clearance to every node. Returns null when there is none.
	 */
	private List<Point> search( Graph graph, List<Port> sources, List<Port> targets, double clearance )
	{
		List<double[]> boxes = new ArrayList<double[]>();
		TreeSet<Double> xs = new TreeSet<Double>();
		TreeSet<Double> ys = new TreeSet<Double>();
		for( NodeIterator it = graph.nodes(); it.ok(); it.next() )
		{
			Node2 n = it.node();
			double[] box = { graph.getX( n ) - clearance, graph.getY( n ) - clearance,
					graph.getX( n ) + graph.getWidth( n ) + clearance, graph.getY( n ) + graph.getHeight( n ) + clearance };
			boxes.add( box );
			xs.add( snap( box[0], false, true ) );
			xs.add( snap( box[2], true, true ) );
			ys.add( snap( box[1], false, false ) );
			ys.add( snap( box[3], true, false ) );
		}
		// the middle of each channel between two lines
		Double[] xLines = xs.toArray( new Double[0] );
		Double[] yLines = ys.toArray( new Double[0] );
		List<Double> xCenters = new ArrayList<Double>();
		List<Double> yCenters = new ArrayList<Double>();
		for( int i = 1; i < xLines.length; i++ )
		{
			xCenters.add( ( xLines[i - 1] + xLines[i] ) / 2 );
		}
		for( int i = 1; i < yLines.length; i++ )
		{
			yCenters.add( ( yLines[i - 1] + yLines[i] ) / 2 );
		}
		xs.addAll( xCenters );
		ys.addAll( yCenters );
		// keep the edge spacing beside the segments routed before
		for( double[] s : routedSegments )
		{
			if( s[1] == s[3] )
			{
				ys.add( s[1] - spacing );
				ys.add( s[1] + spacing );
			}
			else
			{
				xs.add( s[0] - spacing );
				xs.add( s[0] + spacing );
			}
		}
		for( List<Port> ports : Arrays.asList( sources, targets ) )
		{
			for( Port port : ports )
			{
				xs.add( port.point.getX() + DX[port.dir] * clearance );
				ys.add( port.point.getY() + DY[port.dir] * clearance );
			}
		}
		double[] gx = unique( xs );
		double[] gy = unique( ys );
		int nx = gx.length, ny = gy.length;
		double bendCost = routeStrategy == RouteStrategy.SHORTPATH ? Math.max( spacing, 1 ) : 10 * Math.max( spacing, 1 );

		double[] cost = new double[nx * ny * 4];
		int[] from = new int[nx * ny * 4];
		Arrays.fill( cost, Double.POSITIVE_INFINITY );
		Arrays.fill( from, -1 );
		PriorityQueue<double[]> queue = new PriorityQueue<double[]>( ( a, b ) -> Double.compare( a[0], b[0] ) );
		for( Port port : sources )
		{
			int i = index( gx, port.point.getX() + DX[port.dir] * clearance );
			int j = index( gy, port.point.getY() + DY[port.dir] * clearance );
			int state = ( i * ny + j ) * 4 + port.dir;
			double c = port.cost + clearance;
			if( c < cost[state] && !inside( boxes, gx[i], gy[j] ) )
			{
				cost[state] = c;
				queue.add( new double[] { c, state } );
			}
		}
		double best = Double.POSITIVE_INFINITY;
		int bestState = -1;
		Port bestTarget = null;
		while( !queue.isEmpty() )
		{
			double[] top = queue.poll();
			int state = (int) top[1];
			if( top[0] > cost[state] )
			{
				continue;
			}
			if( top[0] >= best )
			{
				break;
			}
			int dir = state % 4;
			int cell = state / 4;
			int i = cell / ny, j = cell % ny;
			for( Port port : targets )
			{
				// the last piece runs from the exit into the node, against the port's direction
				if( Math.abs( gx[i] - ( port.point.getX() + DX[port.dir] * clearance ) ) < EPS
						&& Math.abs( gy[j] - ( port.point.getY() + DY[port.dir] * clearance ) ) < EPS
						&& dir != port.dir )
				{
					double total = top[0] + port.cost + clearance + ( dir != ( port.dir + 2 ) % 4 ? bendCost : 0 );
					if( total < best )
					{
						best = total;
						bestState = state;
						bestTarget = port;
					}
				}
			}
			for( int d = 0; d < 4; d++ )
			{
				if( d == ( dir + 2 ) % 4 )
				{
					continue;
				}
				int ni = i + DX[d], nj = j + DY[d];
				if( ni < 0 || nj < 0 || ni >= nx || nj >= ny )
				{
					continue;
				}
				if( blocked( boxes, gx[i], gy[j], gx[ni], gy[nj] ) )
				{
					continue;
				}
				double length = Math.abs( gx[ni] - gx[i] ) + Math.abs( gy[nj] - gy[j] );
				boolean center = d % 2 == 0 ? yCenters.contains( gy[j] ) : xCenters.contains( gx[i] );
				double c = top[0] + length * ( center ? 1 - 0.25 * ratio : 1 ) + ( d != dir ? bendCost : 0 )
						+ penalty( gx[i], gy[j], gx[ni], gy[nj], bendCost );
				int next = ( ni * ny + nj ) * 4 + d;
				if( c < cost[next] )
				{
					cost[next] = c;
					from[next] = state;
					queue.add( new double[] { c, next } );
				}
			}
		}
		if( bestTarget == null )
		{
			return null;
		}
		List<Point> path = new ArrayList<Point>();
		path.add( bestTarget.point );
		for( int state = bestState; state >= 0; state = from[state] )
		{
			int cell = state / 4;
			path.add( 0, new Point( gx[cell / ny], gy[cell % ny] ) );
			if( from[state] < 0 )
			{
				// the first state is the exit of a source port
				for( Port port : sources )
				{
					if( state % 4 == port.dir && Math.abs( port.point.getX() + DX[port.dir] * clearance - gx[cell / ny] ) < EPS
							&& Math.abs( port.point.getY() + DY[port.dir] * clearance - gy[cell % ny] ) < EPS )
					{
						path.add( 0, port.point );
						break;
					}
				}
			}
		}
		return path;
	}

	/** Snaps a line outwards to the grid, when a grid spacing is set. */
	private double snap( double value, boolean up, boolean horizontal )
	{
		if( gridSpacing <= 0 )
		{
			return value;
		}
		double base = horizontal ? origin.getX() : origin.getY();
		double steps = ( value - base ) / gridSpacing;
		return base + ( up ? Math.ceil( steps - EPS ) : Math.floor( steps + EPS ) ) * gridSpacing;
	}

	/** Crossings with and overlaps of the segments routed before. */
	private double penalty( double x1, double y1, double x2, double y2, double crossingCost )
	{
		double minX = Math.min( x1, x2 ), maxX = Math.max( x1, x2 );
		double minY = Math.min( y1, y2 ), maxY = Math.max( y1, y2 );
		double result = 0;
		for( double[] s : routedSegments )
		{
			boolean horizontal = s[1] == s[3];
			if( minY == maxY )
			{
				if( horizontal )
				{
					double overlap = Math.min( maxX, s[2] ) - Math.max( minX, s[0] );
					if( Math.abs( s[1] - minY ) < EPS && overlap > EPS )
					{
						result += 2 * overlap;
					}
				}
				else if( s[0] > minX + EPS && s[0] < maxX - EPS && minY > s[1] + EPS && minY < s[3] - EPS )
				{
					result += crossingCost;
				}
			}
			else
			{
				if( !horizontal )
				{
					double overlap = Math.min( maxY, s[3] ) - Math.max( minY, s[1] );
					if( Math.abs( s[0] - minX ) < EPS && overlap > EPS )
					{
						result += 2 * overlap;
					}
				}
				else if( s[1] > minY + EPS && s[1] < maxY - EPS && minX > s[0] + EPS && minX < s[2] - EPS )
				{
					result += crossingCost;
				}
			}
		}
		return result;
	}

	private static boolean inside( List<double[]> boxes, double x, double y )
	{
		for( double[] b : boxes )
		{
			if( x > b[0] + EPS && x < b[2] - EPS && y > b[1] + EPS && y < b[3] - EPS )
			{
				return true;
			}
		}
		return false;
	}

	/** Whether an axis-parallel segment passes through the inside of a box. */
	private static boolean blocked( List<double[]> boxes, double x1, double y1, double x2, double y2 )
	{
		double minX = Math.min( x1, x2 ), maxX = Math.max( x1, x2 );
		double minY = Math.min( y1, y2 ), maxY = Math.max( y1, y2 );
		for( double[] b : boxes )
		{
			if( maxX > b[0] + EPS && minX < b[2] - EPS && maxY > b[1] + EPS && minY < b[3] - EPS )
			{
				return true;
			}
		}
		return false;
	}

	private static double[] unique( TreeSet<Double> values )
	{
		List<Double> result = new ArrayList<Double>();
		for( Double v : values )
		{
			if( result.isEmpty() || v - result.get( result.size() - 1 ) > EPS )
			{
				result.add( v );
			}
		}
		double[] array = new double[result.size()];
		for( int i = 0; i < array.length; i++ )
		{
			array[i] = result.get( i );
		}
		return array;
	}

	private static int index( double[] lines, double value )
	{
		int best = 0;
		for( int i = 1; i < lines.length; i++ )
		{
			if( Math.abs( lines[i] - value ) < Math.abs( lines[best] - value ) )
			{
				best = i;
			}
		}
		return best;
	}

	/** Drops repeated points and the middle points of straight runs. */
	private static List<Point> simplify( List<Point> path )
	{
		List<Point> result = new ArrayList<Point>();
		for( Point p : path )
		{
			if( !result.isEmpty() && Math.abs( result.get( result.size() - 1 ).getX() - p.getX() ) < EPS
					&& Math.abs( result.get( result.size() - 1 ).getY() - p.getY() ) < EPS )
			{
				continue;
			}
			if( result.size() >= 2 )
			{
				Point a = result.get( result.size() - 2 );
				Point b = result.get( result.size() - 1 );
				if( Math.abs( a.getX() - b.getX() ) < EPS && Math.abs( b.getX() - p.getX() ) < EPS
						|| Math.abs( a.getY() - b.getY() ) < EPS && Math.abs( b.getY() - p.getY() ) < EPS )
				{
					result.remove( result.size() - 1 );
				}
			}
			result.add( p );
		}
		return result;
	}

	/** Whether the node is marked under the affected nodes key of its graph. */
	public boolean isSelected( @Nonnull Node2 node )
	{
		Reader marks = node.getGraph().getDataProvider( affectedNodesKey );
		return marks != null && marks.readBoolean( node );
	}

	public @Nonnull RoutingScope getScope()
	{
		return scope;
	}

	public void setScope( @Nonnull RoutingScope scope )
	{
		this.scope = scope;
	}

	/** The key of the edges to route in the scope ROUTE_AFFECTED_EDGES. */
	public @Nonnull Object getSelectionKey()
	{
		return selectionKey;
	}

	public void setSelectionKey( @Nonnull Object selectionKey )
	{
		this.selectionKey = selectionKey;
	}

	/** The key of the affected nodes in the scope ROUTE_EDGES_AT_AFFECTED_NODES. */
	public @Nonnull Object getAffectedNodesKey()
	{
		return affectedNodesKey;
	}

	/** The grid the channel lines snap to; 0 or less for none. */
	public double getGridSpacing()
	{
		return gridSpacing;
	}

	public void setGridSpacing( double gridSpacing )
	{
		this.gridSpacing = gridSpacing;
	}

	/** The point the grid lines run through. */
	public @Nonnull Point getOrigin()
	{
		return origin;
	}

	/** The distance kept between parallel segments of different edges. */
	public double getSpacing()
	{
		return spacing;
	}

	public void setSpacing( double spacing )
	{
		this.spacing = spacing;
	}

	/** The distance kept between edges and nodes. */
	public double getMinSpacing()
	{
		return minSpacing;
	}

	public void setMinSpacing( double minSpacing )
	{
		this.minSpacing = minSpacing;
	}

	public void setRouteStrategy( @Nonnull RouteStrategy routeStrategy )
	{
		this.routeStrategy = routeStrategy;
	}

	/**
	 * How strongly a segment prefers the middle of its channel, from 0 (not at all) to 1.
	 */
	public void setRatio( double ratio )
	{
		this.ratio = ratio;
	}
}
