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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
	private boolean gridRouting;
	private boolean allowGridModification = true;
	private boolean fallbackRoute = true;
	private int crossingSpacing = 4;
	private double crossingCost = 1;
	private boolean centerRouting = true;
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
		// The state is restored in the finally block, so the marks that computeEdgeValues sets are
		// undone even when a route throws.
		try
		{
			Reader selection = graph.getDataProvider( selectionKey );
			ElementSet edges = new ElementSet();
			for( EdgeIterator it = graph.edges(); it.ok(); it.next() )
			{
				// Without a data provider under the selection key, every edge of the graph is
				// routed.
				if( selection == null || selection.readBoolean( it.edge() ) )
				{
					edges.add( it.edge() );
				}
			}
			// A fresh list per run. Each edge pays only for crossing or running along edges routed
			// before it in the sorted order, so that order shapes every route.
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
			// This is a second try without node clearance. The minSpacing test skips it when the
			// first search already used clearance 0.
			if( path == null && minSpacing > 0 )
			{
				path = search( graph, sources, targets, 0 );
			}
			if( path == null && !fallbackRoute )
			{
				// without the fallback the edge keeps its route
				return;
			}
			if( path == null )
			{
				// no channel is free: one bend between the first candidates
				Point p = sources.get( 0 ).point;
				// ports never returns an empty list because it falls back to the four side
				// middles, so index 0 exists. Example: p (0, 0) and q (30, 40) give the bend (30,
				// 0).
				Point q = targets.get( 0 ).point;
				path = new ArrayList<Point>( Arrays.asList( p, new Point( q.getX(), p.getY() ), q ) );
			}
		}
		// Simplifying first keeps repeated and collinear points out of both the bend list and the
		// recorded segments.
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
			// Each segment is stored as its bounding box. A horizontal one has y1 == y2, which
			// search uses to tell the axes apart.
			routedSegments.add( new double[] { Math.min( a.getX(), b.getX() ), Math.min( a.getY(), b.getY() ),
					Math.max( a.getX(), b.getX() ), Math.max( a.getY(), b.getY() ) } );
		}
	}

	/** A self-loop leaves the node to the east and comes back from the north, around its corner. */
	private List<Point> loopPath( Graph graph, Node2 node )
	{
		// Example: a node at (0, 0) of size 20 by 10 with loop spacing 8 gives (20, 5), (28, 5),
		// (28, -8), (10, -8), (10, 0).
		double x = graph.getX( node ), y = graph.getY( node );
		double w = graph.getWidth( node ), h = graph.getHeight( node );
		double d = getLoopSpacing();
		double cx = x + w / 2, cy = y + h / 2;
		return new ArrayList<Point>( Arrays.asList( new Point( x + w, cy ), new Point( x + w + d, cy ),
				new Point( x + w + d, y - d ), new Point( cx, y - d ), new Point( cx, y ) ) );
	}

	/** One place where an edge end may meet its node: the point, the direction away from the node, a cost. */
	private static final class Port
	{
		final Point point;
		/**
		 * dir indexes DX and DY (0 east, 1 south, 2 west, 3 north) and points away from the node.
		 */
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
					// A fixed candidate gives its offset from the node's centre, not from its
					// corner.
					Point p = new Point( graph.getCenterX( node ) + candidate.getX(), graph.getCenterY( node ) + candidate.getY() );
					result.add( new Port( p, candidate.getDirection() == Compass.ANY ? nearestSide( graph, node, p )
							: dirOf( candidate.getDirection() ), candidate.getCost() ) );
				}
				else
				{
					// A free candidate yields one port at the middle of each side it covers, all
					// with the candidate's cost.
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
		// Port constraints are read only when the candidates yield no port at all.
		if( result.isEmpty() )
		{
			Reader constraints = graph.getDataProvider( source ? Keys.SOURCE_PORT_CONSTRAINT_KEY : Keys.TARGET_PORT_CONSTRAINT_KEY );
			EdgeLabel constraint = constraints != null ? (EdgeLabel) constraints.read( edge ) : null;
			// A strong constraint keeps the edge's current end point, while a weak one only picks
			// the side. A weak constraint on any side adds nothing, so all four side middles are
			// used.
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
			// Every side but east, south and west maps to north.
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
		// The distances follow the direction order, and a tie goes to the lower index. Example: a
		// node at (0, 0) of size 20 by 10 and p (20, 3) give distances 0, 7, 20, 3, so east.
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
	 * that keeps the clearance to every node. The search runs in a window around the ports first
	 * and widens it while no path is found. Returns null when there is none.
	 */
	private List<Point> search( Graph graph, List<Port> sources, List<Port> targets, double clearance )
	{
		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		double largest = 0;
		for( List<Port> ports : Arrays.asList( sources, targets ) )
		{
			for( Port port : ports )
			{
				minX = Math.min( minX, port.point.getX() );
				maxX = Math.max( maxX, port.point.getX() );
				minY = Math.min( minY, port.point.getY() );
				maxY = Math.max( maxY, port.point.getY() );
			}
		}
		List<double[]> boxes = new ArrayList<double[]>();
		for( NodeIterator it = graph.nodes(); it.ok(); it.next() )
		{
			Node2 n = it.node();
			boxes.add( new double[] { graph.getX( n ) - clearance, graph.getY( n ) - clearance,
					graph.getX( n ) + graph.getWidth( n ) + clearance, graph.getY( n ) + graph.getHeight( n ) + clearance } );
			largest = Math.max( largest, Math.max( graph.getWidth( n ), graph.getHeight( n ) ) );
		}
		// Example: largest 30 and spacing 4 give the margins 68, 272, 1088 and so on. The loop
		// ends once the window holds every box, because a wider window adds no obstacle; null then
		// means no path exists.
		for( double margin = Math.max( 50, 2 * largest + 2 * spacing ); ; margin *= 4 )
		{
			double[] window = { minX - margin, minY - margin, maxX + margin, maxY + margin };
			boolean whole = true;
			for( double[] box : boxes )
			{
				whole &= box[0] >= window[0] && box[1] >= window[1] && box[2] <= window[2] && box[3] <= window[3];
			}
			List<Point> path = search( boxes, window, sources, targets, clearance );
			if( path != null || whole )
			{
				return path;
			}
		}
	}

	/** The search of one window: the boxes that reach into it are the obstacles. */
	private List<Point> search( List<double[]> allBoxes, double[] window, List<Port> sources, List<Port> targets, double clearance )
	{
		List<double[]> boxes = new ArrayList<double[]>();
		TreeSet<Double> xs = new TreeSet<Double>();
		TreeSet<Double> ys = new TreeSet<Double>();
		xs.add( window[0] );
		xs.add( window[2] );
		ys.add( window[1] );
		ys.add( window[3] );
		for( double[] box : allBoxes )
		{
			// Boxes wholly outside the window are no obstacles here and add no lines.
			if( box[2] < window[0] || box[0] > window[2] || box[3] < window[1] || box[1] > window[3] )
			{
				continue;
			}
			boxes.add( box );
			// Box sides snap outwards (left and top down, right and bottom up), so the lines stay
			// clear of the box.
			addInside( xs, snap( box[0], false, true ), window[0], window[2] );
			addInside( xs, snap( box[2], true, true ), window[0], window[2] );
			addInside( ys, snap( box[1], false, false ), window[1], window[3] );
			addInside( ys, snap( box[3], true, false ), window[1], window[3] );
		}
		// the middle of each channel between two lines
		Double[] xLines = xs.toArray( new Double[0] );
		Double[] yLines = ys.toArray( new Double[0] );
		Set<Double> xCenters = new HashSet<Double>();
		Set<Double> yCenters = new HashSet<Double>();
		// The centres come from the window and box lines only. The lines added below for segments
		// and ports never bound a channel.
		for( int i = 1; i < xLines.length; i++ )
		{
			xCenters.add( ( xLines[i - 1] + xLines[i] ) / 2 );
		}
		for( int i = 1; i < yLines.length; i++ )
		{
			yCenters.add( ( yLines[i - 1] + yLines[i] ) / 2 );
		}
		// on the grid without grid modification only the grid lines and the port exits are lines
		boolean offGrid = getGridSpacing() <= 0 || allowGridModification;
		if( !offGrid )
		{
			xCenters.clear();
			yCenters.clear();
		}
		xs.addAll( xCenters );
		ys.addAll( yCenters );
		// keep the edge spacing beside the segments routed before
		List<double[]> segments = new ArrayList<double[]>();
		for( double[] s : routedSegments )
		{
			if( s[2] < window[0] || s[0] > window[2] || s[3] < window[1] || s[1] > window[3] )
			{
				continue;
			}
			segments.add( s );
			if( !offGrid )
			{
				continue;
			}
			// Segments are stored with sorted ends, so equal y means horizontal. A zero-length
			// segment counts as vertical.
			if( s[1] == s[3] )
			{
				addInside( ys, s[1] - spacing, window[1], window[3] );
				addInside( ys, s[1] + spacing, window[1], window[3] );
			}
			else
			{
				addInside( xs, s[0] - spacing, window[0], window[2] );
				addInside( xs, s[0] + spacing, window[0], window[2] );
			}
		}
		for( List<Port> ports : Arrays.asList( sources, targets ) )
		{
			for( Port port : ports )
			{
				// Port exits are lines even on a fixed grid, since every path starts and ends at
				// one. An exit lies clearance away from its side, on the border of its node's box.
				xs.add( port.point.getX() + DX[port.dir] * clearance );
				ys.add( port.point.getY() + DY[port.dir] * clearance );
			}
		}
		// Lines closer than EPS merge, so that index finds each centre and exit on the merged
		// line.
		double[] gx = unique( xs );
		double[] gy = unique( ys );
		int nx = gx.length, ny = gy.length;
		boolean[] xCenter = new boolean[nx];
		boolean[] yCenter = new boolean[ny];
		for( double c : xCenters )
		{
			xCenter[index( gx, c )] = true;
		}
		for( double c : yCenters )
		{
			yCenter[index( gy, c )] = true;
		}
		// Example: spacing 4 makes a bend cost 4 with SHORTPATH and 40 otherwise. The other
		// strategies therefore trade up to 40 units of length for one bend fewer.
		double bendCost = routeStrategy == RouteStrategy.SHORTPATH ? Math.max( spacing, 1 ) : 10 * Math.max( spacing, 1 );
		// the moves between neighbouring grid points that pass through a box: from (i, j) to
		// (i + 1, j) in hBlocked, from (i, j) to (i, j + 1) in vBlocked
		boolean[] hBlocked = new boolean[nx * ny];
		boolean[] vBlocked = new boolean[nx * ny];
		for( double[] b : boxes )
		{
			// Lines on a box border stay free, so paths may run along it at the clearance.
			// Example: lines at x 0, 10, 20, 30 and a box from 5 to 25 give xIn 1 and xOut 2. This
			// blocks the moves 0 to 1, 1 to 2 and 2 to 3 on every row strictly inside the box.
			int xIn = firstAbove( gx, b[0] ), xOut = lastBelow( gx, b[2] );
			int yIn = firstAbove( gy, b[1] ), yOut = lastBelow( gy, b[3] );
			for( int j = yIn; j <= yOut; j++ )
			{
				for( int i = Math.max( 0, xIn - 1 ); i <= Math.min( nx - 2, xOut ); i++ )
				{
					hBlocked[i * ny + j] = true;
				}
			}
			for( int i = xIn; i <= xOut; i++ )
			{
				for( int j = Math.max( 0, yIn - 1 ); j <= Math.min( ny - 2, yOut ); j++ )
				{
					vBlocked[i * ny + j] = true;
				}
			}
		}
		// what a move costs for crossing or running along the segments routed before
		double[] hPenalty = new double[nx * ny];
		double[] vPenalty = new double[nx * ny];
		for( double[] seg : segments )
		{
			// The second call swaps the axes so that the same code serves the vertical moves.
			// Example: crossing cost 1 and bend cost 40 make one crossing cost 10.
			penalize( seg[1] == seg[3], seg, gx, gy, ny, 1, hPenalty, crossingCost * bendCost / 4 );
			penalize( seg[1] != seg[3], new double[] { seg[1], seg[0], seg[3], seg[2] }, gy, gx, 1, ny, vPenalty, crossingCost * bendCost / 4 );
		}
		// a lower bound of the rest of the way, so that the search heads for the targets
		double lengthFactor = centerRouting ? 1 - 0.25 * ratio : 1;
		double[][] exits = new double[targets.size()][];
		int[] exitCells = new int[exits.length];
		for( int t = 0; t < exits.length; t++ )
		{
			Port port = targets.get( t );
			exitCells[t] = index( gx, port.point.getX() + DX[port.dir] * clearance ) * ny + index( gy, port.point.getY() + DY[port.dir] * clearance );
			exits[t] = new double[] { port.point.getX() + DX[port.dir] * clearance, port.point.getY() + DY[port.dir] * clearance, port.dir };
		}

		// A state is a grid point plus the direction of the move that reached it: (i * ny + j) * 4
		// + dir.
		double[] cost = new double[nx * ny * 4];
		int[] from = new int[nx * ny * 4];
		Arrays.fill( cost, Double.POSITIVE_INFINITY );
		Arrays.fill( from, -1 );
		StateQueue queue = new StateQueue();
		for( Port port : sources )
		{
			int i = index( gx, port.point.getX() + DX[port.dir] * clearance );
			int j = index( gy, port.point.getY() + DY[port.dir] * clearance );
			int state = ( i * ny + j ) * 4 + port.dir;
			// The start cost includes the port cost and the piece from the port to its exit. An
			// exit inside another node's box gives no start.
			double c = port.cost + clearance;
			if( c < cost[state] && !inside( boxes, gx[i], gy[j] ) )
			{
				cost[state] = c;
				queue.add( c + rest( exits, gx[i], gy[j], port.dir, lengthFactor, bendCost ), c, state );
			}
		}
		double best = Double.POSITIVE_INFINITY;
		int bestState = -1;
		Port bestTarget = null;
		while( queue.poll() )
		{
			int state = queue.state;
			// A state can sit in the queue several times, and only the entry with its current cost
			// counts.
			if( queue.cost > cost[state] )
			{
				continue;
			}
			// No open state can beat the best path found, since each estimate adds a lower bound
			// to the cost so far.
			if( queue.estimate >= best )
			{
				break;
			}
			int dir = state % 4;
			int cell = state / 4;
			int i = cell / ny, j = cell % ny;
			for( int t = 0; t < exits.length; t++ )
			{
				Port port = targets.get( t );
				// the last piece runs from the exit into the node, against the port's direction
				if( cell == exitCells[t] && dir != port.dir )
				{
					// Arriving in the port's own direction would need a reversal and is skipped.
					// Arriving straight into the node costs no bend, while arriving from the side
					// costs one.
					double total = queue.cost + port.cost + clearance + ( dir != ( port.dir + 2 ) % 4 ? bendCost : 0 );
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
				// A path never turns straight back.
				if( d == ( dir + 2 ) % 4 )
				{
					continue;
				}
				int ni = i + DX[d], nj = j + DY[d];
				if( ni < 0 || nj < 0 || ni >= nx || nj >= ny )
				{
					continue;
				}
				// Moves west and north read the entry of their lower neighbour, since each move is
				// stored at its lower end.
				boolean blocked = d == 0 ? hBlocked[i * ny + j] : d == 2 ? hBlocked[ni * ny + j]
						: d == 1 ? vBlocked[i * ny + j] : vBlocked[i * ny + nj];
				if( blocked )
				{
					continue;
				}
				double length = Math.abs( gx[ni] - gx[i] ) + Math.abs( gy[nj] - gy[j] );
				boolean center = d % 2 == 0 ? yCenter[j] : xCenter[i];
				// The bend cost applies whenever the direction changes, including the first move
				// away from a source exit.
				double c = queue.cost + length * ( center ? lengthFactor : 1 ) + ( d != dir ? bendCost : 0 )
						+ ( d == 0 ? hPenalty[i * ny + j] : d == 2 ? hPenalty[ni * ny + j]
								: d == 1 ? vPenalty[i * ny + j] : vPenalty[i * ny + nj] );
				int next = ( ni * ny + nj ) * 4 + d;
				if( c < cost[next] )
				{
					cost[next] = c;
					from[next] = state;
					queue.add( c + rest( exits, gx[ni], gy[nj], d, lengthFactor, bendCost ), c, next );
				}
			}
		}
		if( bestTarget == null )
		{
			return null;
		}
		List<Point> path = new ArrayList<Point>();
		path.add( bestTarget.point );
		// The path is rebuilt backwards from the state that reached the best target, with each
		// point put in front.
		for( int state = bestState; state >= 0; state = from[state] )
		{
			int cell = state / 4;
			path.add( 0, new Point( gx[cell / ny], gy[cell % ny] ) );
			if( from[state] < 0 )
			{
				// the first state is the exit of a source port
				for( Port port : sources )
				{
					// The first point comes from the source port whose exit and direction match
					// this first state.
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

	/**
	 * The open search states, cheapest estimate first and, among equal estimates, the one with
	 * the higher cost so far: a binary heap on plain arrays. poll takes the first into estimate,
	 * cost and state.
	 */
	private static final class StateQueue
	{
		private double[] estimates = new double[256];
		private double[] costs = new double[256];
		private int[] states = new int[256];
		private int size;
		double estimate;
		double cost;
		int state;

		void add( double estimate, double cost, int state )
		{
			// Full arrays double in size, and all three always keep the same length.
			if( size == states.length )
			{
				estimates = Arrays.copyOf( estimates, 2 * size );
				costs = Arrays.copyOf( costs, 2 * size );
				states = Arrays.copyOf( states, 2 * size );
			}
			int k = size++;
			for( int parent; k > 0 && before( estimate, cost, estimates[parent = ( k - 1 ) / 2], costs[parent] ); k = parent )
			{
				put( k, estimates[parent], costs[parent], states[parent] );
			}
			put( k, estimate, cost, state );
		}

		boolean poll()
		{
			if( size == 0 )
			{
				return false;
			}
			estimate = estimates[0];
			cost = costs[0];
			state = states[0];
			// The last entry replaces the root and sinks until no child comes before it.
			double e = estimates[--size], c = costs[size];
			int s = states[size], k = 0;
			for( int child; ( child = 2 * k + 1 ) < size; k = child )
			{
				if( child + 1 < size && before( estimates[child + 1], costs[child + 1], estimates[child], costs[child] ) )
				{
					child++;
				}
				if( !before( estimates[child], costs[child], e, c ) )
				{
					break;
				}
				put( k, estimates[child], costs[child], states[child] );
			}
			put( k, e, c, s );
			return true;
		}

		private static boolean before( double estimate, double cost, double otherEstimate, double otherCost )
		{
			// Among equal estimates, the state with the higher cost so far, and so the smaller
			// remaining estimate, comes first.
			return estimate < otherEstimate || estimate == otherEstimate && cost > otherCost;
		}

		private void put( int k, double estimate, double cost, int state )
		{
			estimates[k] = estimate;
			costs[k] = cost;
			states[k] = state;
		}
	}

	private static void addInside( TreeSet<Double> lines, double value, double min, double max )
	{
		// The bounds are strict because the window borders are lines already, and nothing outside
		// the window becomes a line.
		if( value > min && value < max )
		{
			lines.add( value );
		}
	}

	/**
	 * The least cost still to come from the point, heading in the direction, to the nearest target
	 * exit: its length, and the fewest bends that reach the exit and turn into the node there
	 * (none when the exit lies straight ahead in the direction into the node).
	 */
	private static double rest( double[][] exits, double x, double y, int dir, double lengthFactor, double bendCost )
	{
		double result = Double.POSITIVE_INFINITY;
		for( double[] exit : exits )
		{
			double dx = exit[0] - x, dy = exit[1] - y;
			// how far the exit lies ahead and to the right of the heading, and the turn into the node
			double ahead = dx * DX[dir] + dy * DY[dir], right = dy * DX[dir] - dx * DY[dir];
			// turn is the direction into the node relative to the heading: 0 straight on, 1 a
			// right turn, 2 back, 3 a left turn. Example: heading east toward a port on a west
			// side (dir 2) gives turn 0, and no bend when the exit lies straight ahead.
			int turn = ( (int) exit[2] + 6 - dir ) % 4;
			int bends = turn == 0 ? ( ahead < -EPS ? 4 : Math.abs( right ) < EPS ? 0 : 2 ) : turn == 2 ? ( Math.abs( right ) < EPS ? 4 : 2 )
					: ahead > -EPS && ( turn == 1 ? right > -EPS : right < EPS ) ? 1 : 3;
			result = Math.min( result, ( Math.abs( dx ) + Math.abs( dy ) ) * lengthFactor + bends * bendCost );
		}
		return result;
	}

	/** Snaps a line outwards to the grid, when a grid spacing is set. */
	private double snap( double value, boolean up, boolean horizontal )
	{
		double gridSpacing = getGridSpacing();
		if( gridSpacing <= 0 )
		{
			return value;
		}
		double base = horizontal ? origin.getX() : origin.getY();
		double steps = ( value - base ) / gridSpacing;
		// EPS keeps a value already on the grid in place. With grid spacing 10 and origin 0,
		// 30.0000001 stays at 30 when snapped up instead of rising to 40, while 23 snaps down to
		// 20 or up to 30.
		return base + ( up ? Math.ceil( steps - EPS ) : Math.floor( steps + EPS ) ) * gridSpacing;
	}

	/**
	 * Adds the cost of one routed segment to the moves along the first axis (a, the moves from
	 * line k to k + 1 on line l of the second axis b): a segment along a (along true) costs twice
	 * the length the move shares with it, a segment across a costs the crossing cost for every
	 * move that crosses it (half of it for each of the two moves beside a line that lies on the
	 * segment, so that a move on and a move off it add up to the crossing cost). The segment is
	 * given as a1, b1, a2, b2; stride and strideB are the index steps of the two axes.
	 */
	private static void penalize( boolean along, double[] seg, double[] ga, double[] gb, int stride, int strideB,
			double[] alongPenalty, double crossingCost )
	{
		if( along )
		{
			int l = index( gb, seg[1] );
			if( Math.abs( gb[l] - seg[1] ) >= EPS )
			{
				return;
			}
			for( int k = Math.max( 0, firstAbove( ga, seg[0] ) - 1 ); k <= Math.min( ga.length - 2, lastBelow( ga, seg[2] ) ); k++ )
			{
				double overlap = Math.min( ga[k + 1], seg[2] ) - Math.max( ga[k], seg[0] );
				if( overlap > EPS )
				{
					alongPenalty[k * stride + l * strideB] += 2 * overlap;
				}
			}
		}
		else
		{
			int k = lastBelow( ga, seg[0] );
			if( k < 0 || k + 1 >= ga.length )
			{
				return;
			}
			boolean onLine = ga[k + 1] <= seg[0] + EPS;
			for( int l = firstAbove( gb, seg[1] ); l <= lastBelow( gb, seg[3] ); l++ )
			{
				alongPenalty[k * stride + l * strideB] += onLine ? crossingCost / 2 : crossingCost;
				if( onLine && k + 2 < ga.length )
				{
					alongPenalty[( k + 1 ) * stride + l * strideB] += crossingCost / 2;
				}
			}
		}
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

	/** The first index of a line above the value, or the number of lines. */
	private static int firstAbove( double[] lines, double value )
	{
		int k = Arrays.binarySearch( lines, value + EPS );
		k = k >= 0 ? k + 1 : -k - 1;
		while( k < lines.length && lines[k] <= value + EPS )
		{
			k++;
		}
		return k;
	}

	/** The last index of a line below the value, or -1. */
	private static int lastBelow( double[] lines, double value )
	{
		int k = Arrays.binarySearch( lines, value - EPS );
		k = k >= 0 ? k - 1 : -k - 2;
		while( k >= 0 && lines[k] >= value - EPS )
		{
			k--;
		}
		return k;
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

	/** The index of the line nearest to the value (the lower one of two as near). */
	private static int index( double[] lines, double value )
	{
		int k = Arrays.binarySearch( lines, value );
		if( k >= 0 )
		{
			return k;
		}
		k = -k - 1;
		// Past the last line this gives the last index; otherwise it gives the nearer of the two
		// neighbouring lines.
		return k == lines.length || k > 0 && value - lines[k - 1] <= lines[k] - value ? k - 1 : k;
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
				// Only axis-parallel runs count as straight, so a slanted run keeps its middle
				// point.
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
		// The marks are read from the graph the node belongs to.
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

	/** The grid the channel lines snap to: the spacing while grid routing is on, else 0 (none). */
	public double getGridSpacing()
	{
		// The grid spacing is the edge spacing itself, so changing the spacing also moves the grid
		// lines.
		return gridRouting ? spacing : 0;
	}

	/** Whether the channel lines snap to the grid of the spacing through the origin. */
	public boolean isCrossingEnabled()
	{
		return gridRouting;
	}

	public void setCrossingEnabled( boolean gridRouting )
	{
		this.gridRouting = gridRouting;
	}

	/**
	 * Sets a named switch: "AllowRigModification" (whether a route on the grid may also use lines
	 * off the grid: the channel middles and the lines beside edges routed before) and
	 * "UseEdgeRouterAsFallback" (whether an edge that no channel path reaches gets the plain
	 * one-bend route; else it keeps its route). Both are on at first; other names are ignored.
	 */
	public void setProperty( @Nonnull String name, boolean value )
	{
		if( "AllowRigModification".equals( name ) )
		{
			allowGridModification = value;
		}
		else if( "UseEdgeRouterAsFallback".equals( name ) )
		{
			fallbackRoute = value;
		}
	}

	/** The distance that the bus router keeps between its bus lines and other edges. */
	public int getCrossingSpacing()
	{
		return crossingSpacing;
	}

	public void setCrossingSpacing( int crossingSpacing )
	{
		this.crossingSpacing = crossingSpacing;
	}

	/** The factor of the cost of crossing an edge routed before (1: a quarter of a bend). */
	public double getCrossingCost()
	{
		return crossingCost;
	}

	public void setCrossingCost( double crossingCost )
	{
		this.crossingCost = crossingCost;
	}

	/** Whether segments prefer the middle of their channel (by the ratio). */
	public boolean isCenterEnabled()
	{
		return centerRouting;
	}

	public void setCenterEnabled( boolean centerRouting )
	{
		this.centerRouting = centerRouting;
	}

	/** Node resizing (the channel router turns it off); the router resizes no nodes. */
	public void setNodeResizing( boolean resizing )
	{
	}

	/** Debug switches (the bus router turns them off); the router writes no debug output. */
	public void setDebug( boolean debug )
	{
	}

	public void setCrossingDebug( boolean crossingDebug )
	{
	}

	/**
	 * The port optimisation of the source and the target ends (the bus router asks for none, 0):
	 * the router takes the candidates or the side middles as they are.
	 */
	public void setPortOptimization( int source, int target )
	{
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

	/** The distance of a self-loop from the sides of its node: twice the larger spacing. */
	public double getLoopSpacing()
	{
		// Example: spacing 4 and minimum spacing 2 give 8.
		return Math.max( spacing, minSpacing ) * 2;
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
