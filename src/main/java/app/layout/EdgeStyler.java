/*
 * Routes a graph's self-loops as nested hooks around one corner of their node, either orthogonal
 * or with rounded bends, and can run a next layouter in a chain first. layout records node centers
 * when the KEEP_SELF_LOOP_LAYOUT key is present or alwaysRoute is set. If a next layouter exists,
 * layout takes all self-loops out into pendingEdges, calls propagate, reinserts them and then
 * styles them; otherwise it styles them directly. layoutSelfLoops first shifts kept loops by how
 * far their node moved, then picks a corner per node with chooseSide and writes bend points, using
 * cornerPoints and arcPoints for rounded bends. savedPoints is shared state that is set only
 * during a layout call, and shouldRoute reads it to decide which loops get new bends.
 */
package app.layout;

import app.graph2.Cursor2;
import app.graph2.Edge;
import app.graph2.EdgeIterator;
import app.graph2.ElementSet;
import app.graph2.Guard;
import app.graph2.Key;
import app.graph2.ListNode;
import app.graph2.MutablePoint;
import app.graph2.Node2;
import app.graph2.NodeIterator;
import app.graph2.Point;
import app.graph2.Reader;
import app.graph2.Rect;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Acts as one link of a layouter chain: getNext decides in layout whether self-loops are hidden
 * from the rest of the chain.
 */
public class EdgeStyler extends ChainLink {

	/**
	 * Step length for default arcs, about one point per 5 units of quarter-circle length in
	 * arcPointsDefault; also the default lineDistance.
	 */
	private static final double BASE_RADIUS = 5;
	/**
	 * 15; the minimum distance orthogonal loops keep from the node on each side, before the
	 * per-side extra from EdgeType is added.
	 */
	private static final double LARGE_RADIUS = BASE_RADIUS * 3;

	/**
	 * Holds only ORTHOGONAL or ROUNDED, because setLayoutStyle rejects the rest; ROUNDED makes
	 * layoutSelfLoops bend through arcs at the three outer corners.
	 */
	private EdgeStyle layoutStyle = EdgeStyle.ORTHOGONAL;
	/**
	 * When false, every node's loops go to the min-x/min-y corner, whatever chooseSide returns.
	 */
	private boolean avoidLabels = true;
	/**
	 * Upper bound on the spacing between nested loops of one node; the spacing actually used also
	 * shrinks with node size and loop count.
	 */
	private double lineDistance = BASE_RADIUS;
	/**
	 * Points per rounded bend handed to cornerPoints; 1 gives a sharp corner, 2 or more an arc.
	 */
	private int loopSegments = 2;

	/**
	 * Self-loops taken out by collectSelfLoops and waiting for restoreSelfLoops; empty again after
	 * each layout that has a next layouter.
	 */
	private ElementSet pendingEdges = new ElementSet();

	/**
	 * Maps each node to its center before layout; non-null only inside layout, and shouldRoute
	 * reads the per-edge key only while it is set.
	 */
	private Map<Object,Object> savedPoints;

	/**
	 * Indices into chooseSide's counts and quadrant selectors for arcPoints; the slot name marks a
	 * quadrant, not the node side the loop is drawn on.
	 */
	private int SIDE_TOP = 0;
	private int SIDE_RIGHT = 1;
	private int SIDE_BOTTOM = 2;
	private int SIDE_LEFT = 3;

	/**
	 * When true, layout records centers even without the key and shouldRoute returns false for
	 * every edge, so no self-loop gets new bends and existing ones are only shifted with their
	 * nodes.
	 */
	private boolean alwaysRoute;

	/**
	 * Boolean per edge: true keeps the edge's current self-loop bends, which are then only moved
	 * along with the node; read only when the graph has a reader for the key.
	 */
	@Nonnull
	public static final Key<Boolean> KEEP_SELF_LOOP_LAYOUT
		= new Key<Boolean>( Boolean.class, EdgeStyler.class, "SelfLoopRouter", "KeepSelfLoopLayoutDpKey" );

	/**
	 * No next layouter, so layout only styles self-loops.
	 */
	public EdgeStyler() {
		this( null );
	}


	/**
	 * The super constructor gets null, and the next layouter is attached afterwards through
	 * setNext.
	 */
	public EdgeStyler( @Nullable Layouter next ) {
		super( (Layouter)null );
		this.setNext( next );
	}

	public int getLoopSegments() {
		return loopSegments;
	}

	/**
	 * Values below 1 throw; 1 yields one bend point per corner in rounded loops, because
	 * cornerPoints then returns the corner itself.
	 */
	public void setLoopSegments( int nrOfSegments ) {
		if( nrOfSegments < 1 ) {
			throw new IllegalArgumentException();
		}
		loopSegments = nrOfSegments;
	}

	public double getLineDistance() {
		return lineDistance;
	}

	/**
	 * Zero is accepted and makes all nested loops of one node coincide, since every per-loop
	 * offset becomes 0.
	 */
	public void setLineDistance( double lineDistance ) {
		if( lineDistance < 0 ) {
			throw new IllegalArgumentException("Negative line distance: " +lineDistance );
		}
		this.lineDistance = lineDistance;
	}

	public boolean isAvoidLabels() {
		return avoidLabels;
	}

	public void setAvoidLabels(boolean avoidLabels) {
		this.avoidLabels = avoidLabels;
	}

	@Nonnull
	public EdgeStyle getLayoutStyle() {
		// Rebuilds the enum from its numeric value rather than returning the field.
		return EdgeStyle.fromValue( layoutStyle.getValue() );
	}

	public void setLayoutStyle(@Nonnull EdgeStyle style) {
		// Any other style throws, so layoutStyle always holds one of the two supported values.
		switch( style ) {
		case ORTHOGONAL:
		case ROUNDED:
			this.layoutStyle = style;
			return;
		default:
			throw new IllegalArgumentException( "Unknown layout style: "+ (byte)style.getValue() );
		}
	}

	@Override
	public void layout(@Nonnull Graph graph) {

		// A non-null reader means the graph carries the per-edge keep flag.
		Reader selfLoopRouterKey = graph.getReader( KEEP_SELF_LOOP_LAYOUT );
		if( selfLoopRouterKey != null || alwaysRoute ) {
			// remember the node centers so kept self-loops can follow their nodes
			savedPoints = new HashMap<Object,Object>();
			Node2 node;
			NodeIterator nodes = graph.nodeIterator();
			while( nodes.hasNext() ) {
				node = nodes.current2( );
				savedPoints.put( node, graph.getCenter( node ) );
				nodes.advance();
			}
		}

		// Self-loops are hidden while the next layouter runs and get their bends only after
		// reinsertion, so they follow the final node positions.
		if( getNext() != null ) {
			collectSelfLoops( graph );
			propagate( graph );
			restoreSelfLoops( graph );
			layoutSelfLoops( graph );
		}
		else {
			layoutSelfLoops( graph );
		}

		// Clearing ends the window in which shouldRoute consults the key.
		savedPoints = null;
	}

	/**
	 * Bounding box of a point list; the first point seeds the extremes, so the list needs at least
	 * one point.
	 */
	private Rect boundsOf( Guard points ) {
		Point point;
		Cursor2 cursor;
		Point first = (Point) points.peekFirstValue();
		double minX = first.getX();
		double maxX = first.getX();
		double minY = first.getY();
		double maxY = first.getY();
		for( cursor=points.cursor(); cursor.hasMore( ); cursor.advance( ))
	    {
			point = (Point)cursor.current();
			minX = Math.min( minX, point.getX() );
			maxX = Math.max( maxX, point.getX() );
			minY = Math.min( minY, point.getY() );
			maxY = Math.max( maxY, point.getY() );
		}
		return new Rect( minX, minY, maxX - minX, maxY - minY );
	}

	/**
	 * Returns count points on one quarter of the circle around center, with angle step
	 * π/(2(count-1)); count below 2 divides by zero, so the callers here pass at least 2.
	 */
	private Guard arcPoints( int side, Point center, double radius, boolean up, int count ) {
		Guard result = new Guard();
		int startIndex = 0;
		// The start index picks the quarter: TOP covers angles 3π/2..2π, RIGHT π..3π/2, BOTTOM
		// π/2..π and LEFT 0..π/2; for example count 3 on TOP gives indices 6, 7, 8 at step π/4.
		if( side == SIDE_TOP ) {
			startIndex = 3 * ( count -1 );
		}
		else if( side == SIDE_RIGHT ) {
			startIndex = 2 * ( count -1 );
		}
		else if( side == SIDE_BOTTOM ) {
			startIndex = 1 * ( count -1 );
		}
		// each side covers a quarter circle
		double angle = Math.PI / ( 2*( count -1 ) );
		// up walks the angle upward; otherwise the same points come in reverse order.
		if( up ) {
			for( int i=startIndex; i<startIndex + count; i++ ) {
				double x = center.getX() + radius*Math.cos( angle*i );
				double y = center.getY() + radius*Math.sin( angle*i );
				result.add( new Point( x,y ) );
			}
		}
		else {
			for( int i=startIndex+count -1; i>=startIndex; i-- ) {
				double x = center.getX() + radius*Math.cos( angle*i );
				double y = center.getY() + radius*Math.sin( angle*i );
				result.add( new Point( x,y ) );
			}
		}
		return result;
	}

	private Guard arcPointsDefault( int side, Point center, double radius, boolean up ) {
			// One point per BASE_RADIUS of quarter-circle length, at least 3: radius 15 gives
			// ceil(23.56/5) = 5 points, and radius 5 gives ceil(1.57) = 2, raised to 3.
			int count = Math.max( 3, (int)Math.ceil( Math.PI * radius * 0.5 / BASE_RADIUS ) );
			return arcPoints( side, center, radius, up, count );
	}

	/**
	 * Concatenates one default arc per requested quadrant, each centered radius inside a corner of
	 * bounds; points follow the order of sides.
	 */
	private Guard sidePoints( int[] sides, Rect bounds, double radius, boolean up ) {
		Guard result = new Guard();
		for( int i=0; i<sides.length; i++ ) {
			// TOP arcs sit at the max-x/min-y corner, RIGHT at min-x/min-y, BOTTOM at min-x/max-y
			// and LEFT at max-x/max-y.
			if( sides[i] == SIDE_TOP ) {
				Point center = new Point(
						bounds.getMinX() + bounds.getWidth() - radius,
						bounds.getMinY() + radius );
				Guard arcPoints = arcPointsDefault( SIDE_TOP, center, radius, up );
				result.appendList( arcPoints );
			}
			else if( sides[i] == SIDE_RIGHT ) {
				Point center = new Point(
						bounds.getMinX() + radius,
						bounds.getMinY() + radius );
				Guard arcPoints = arcPointsDefault( SIDE_RIGHT, center, radius, up );
				result.appendList( arcPoints );
			}
			else if( sides[i] == SIDE_BOTTOM ) {
				Point center = new Point(
						bounds.getMinX() + radius,
						bounds.getMinY() + bounds.getHeight() - radius );
				Guard arcPoints = arcPointsDefault( SIDE_BOTTOM, center, radius, up );
				result.appendList( arcPoints );
			}
			else if( sides[i] == SIDE_LEFT ) {
				Point center = new Point(
						bounds.getMinX() + bounds.getWidth() - radius,
						bounds.getMinY() + bounds.getHeight() - radius );
				result.appendList( arcPointsDefault( SIDE_LEFT, center, radius, up ) );
			}
		}
		return result;
	}

	/**
	 * Two passes over all nodes: the first shifts kept loops by their node's displacement, the
	 * second writes fresh bends for every loop that shouldRoute accepts. Each loop leaves one node
	 * border, bends three times outside the node and enters the adjacent border, and loop i is
	 * nested i spacings further out.
	 */
	protected void layoutSelfLoops( @Nonnull Graph graph ) {
		NodeBounds bounds;
		Edge edges[];
		Edge edge;
		double left;
		double top;
		double right;
		double bottom;
		int side;
		EdgeIterator incidences;
		NodeIterator nodes;
		Node2 node;
		double x;
		double y;
		double lineDist;
		Point[] corners;
		double radius;
		double clearanceLeft;
		double clearanceRight;
		double clearanceTop;
		double clearanceBottom;
		if( savedPoints != null || alwaysRoute ) {
			// shift the bends of kept self-loops by the movement of their node
			nodes = graph.nodeIterator();
			while( nodes.hasNext() ) {
				Point center = graph.getCenter( nodes.current2() );
				Point old = (Point)savedPoints.get( nodes.current2() );
				// Nodes that did not move or are missing from savedPoints are skipped; a center
				// moving from (10,10) to (40,25) shifts every kept bend by (30,15).
				if( !center.equals( old ) && old != null ) {
					x = center.x -old.x;
					y = center.y -old.y;
					incidences = nodes.current2().forwardCursorFrom( (Edge) null );
					while( incidences.hasNext() ) {
						edge = incidences.currentEdge();
						// Loops that get new bends are skipped here, because the second pass
						// rebuilds them anyway.
						if( !edge.isSelfLoop() || shouldRoute( graph, edge ) ) {
							incidences.advance();
							continue;
						}
						Guard points2 = graph.getBendPointChain( incidences.currentEdge() );
						if( points2.size() > 0 ) {
							for( ListNode e=points2.head(); e != null; e=e.getPrev() ) {
								Point bp = (Point)e.getValue();
								e.setValue( new Point(
									bp.x +x,
									bp.y +y ) );
							}
							graph.setBendPoints( incidences.currentEdge(),points2 );
						}
						incidences.advance();
					}
				}
				nodes.advance();
			}
		}
		nodes = graph.nodeIterator();
		while( nodes.hasNext() ) {
			node = nodes.current2();
			ElementSet selfLoops;
			selfLoops = new ElementSet();
			// Only self-loops that shouldRoute accepts are collected; their order in edges sets
			// the nesting index i.
			incidences = node.backwardCursorFrom( (Edge) null );
			while( incidences.hasNext() ) {
				edge = incidences.currentEdge();
				if( edge.isSelfLoop() && shouldRoute( graph, edge ) ) {
					selfLoops.add( incidences.currentEdge() );
				}
				incidences.advance();
			}
			if( selfLoops.isEmpty() ) {
				nodes.advance();
				continue;
			}
			int nSelfLoops = selfLoops.size();
			edges = selfLoops.toEdgeArray();
			bounds = graph.getNodeBounds( node );
			left = bounds.getX();
			top = bounds.getY();
			right = bounds.getX() +bounds.getWidth();
			bottom = bounds.getY() +bounds.getHeight();
			double spareHorizontal = bounds.getWidth() * 0.5;
			double spareVertical = bounds.getHeight() * 0.5;
			// Spacing is capped by lineDistance and by half the node size split into n+1 gaps:
			// width 30, height 20, two loops and lineDistance 5 give x=5, y=3.33 and
			// lineDist=3.33.
			x = Math.min( spareHorizontal / ( nSelfLoops +1 ), lineDistance );
			y = Math.min( spareVertical / ( nSelfLoops +1 ), lineDistance );
			lineDist = Math.min( y, x );
			// The offsets center the bundle of loop ends on each half border: with the numbers
			// above, xOffset=(15-3.33)/2=5.83 and yOffset=3.33.
			double xOffset = ( spareHorizontal -( nSelfLoops -1 )*lineDist ) / 2;
			double yOffset = ( spareVertical -( nSelfLoops -1 )*lineDist ) / 2;
			// Rounded loops space their ends by x and y separately, so xOffset becomes (15-5)/2=5
			// in that example.
			if( layoutStyle == EdgeStyle.ROUNDED ) {
				xOffset = ( spareHorizontal -( nSelfLoops -1 ) * x ) / 2;
				yOffset = ( spareVertical -( nSelfLoops -1 ) * y ) / 2;
			}
			// Rounded loops clear the node by at least the per-side space, or by enough to stay 18
			// units beyond the first end offset, plus a 6-unit margin; with zero EdgeType extras
			// and xOffset 5, clearanceLeft = 6+max(15,13) = 21.
			double clearanceMargin = 6;
			double clearanceMin = clearanceMargin + 12;
			// EdgeType supplies extra space per node side, which is added to LARGE_RADIUS.
			EdgeType et = EdgeType.forNode( graph, node );
			double spaceLeft = LARGE_RADIUS + et.left;
			double spaceTop = LARGE_RADIUS + et.top;
			double spaceRight = LARGE_RADIUS + et.right;
			double spaceBottom = LARGE_RADIUS + et.bottom;
			clearanceLeft = clearanceMargin + Math.max( spaceLeft, clearanceMin - xOffset );
			clearanceRight = clearanceMargin + Math.max( spaceRight, clearanceMin - xOffset );
			clearanceTop = clearanceMargin + Math.max( spaceTop, clearanceMin - yOffset );
			clearanceBottom = clearanceMargin + Math.max( spaceBottom, clearanceMin - yOffset );
			// Each slot maps to a corner: RIGHT, or avoidLabels off, uses the min-x/min-y corner;
			// BOTTOM uses min-x/max-y, TOP max-x/min-y and LEFT max-x/max-y.
			side = chooseSide( graph, node );
			if( !avoidLabels || side == SIDE_RIGHT ) {


				for( int i=0; i<edges.length; i++ ) {
					edge = edges[i];
					if( layoutStyle == EdgeStyle.ROUNDED ) {
						corners = new Point[5];
						// Corners run from the start on the top border, up, across, down and into
						// the left border; each further loop moves outward by i*lineDistance, and
						// its radius grows by a quarter of x+y.
						corners[0] = new Point( left +xOffset +i*x, top );
						corners[1] = new Point( corners[0].getX(), top -clearanceTop -i*lineDistance );
						corners[4] = new Point( left, top +yOffset +i*y );
						corners[3] = new Point( left -clearanceLeft -i*lineDistance, corners[4].getY() );
						corners[2] = new Point( corners[3].getX(), corners[1].getY() );
						radius = clearanceMargin + 0.25 * i * ( x + y );
						Guard points = new Guard();
						points.add( corners[0] );
						// Each bend becomes loopSegments points; with loopSegments 1 it is the
						// corner point itself.
						points.appendList( cornerPoints( corners[1], radius, SIDE_TOP, false, loopSegments ) );
						points.appendList( cornerPoints( corners[2], radius, SIDE_RIGHT, false, loopSegments ) );
						points.appendList( cornerPoints( corners[3], radius, SIDE_BOTTOM, false, loopSegments ) );
						points.add( corners[4] );
						graph.setBendPoints(edge, points );
					}
					else {
						// x is reused as the nesting offset: loop i starts i*lineDist further
						// along and runs i*lineDist further out, so i=1 with lineDist 3.33 leaves
						// the top border at left+9.16.
						x = i*lineDist;
						Guard points;
						points = new Guard();
						points.add( new Point( left +xOffset +x, top ) );
						points.add( new Point( left +xOffset +x, top -spaceTop -x ) );
						points.add( new Point( left -spaceLeft -x, top -spaceTop -x ) );
						points.add( new Point( left -spaceLeft -x, top +yOffset +x ) );
						points.add( new Point( left, top +yOffset +x ) );
						graph.setBendPoints(edge, points );
					}
				}
			}
			else if( side == SIDE_BOTTOM ) {


				for( int i=0; i<edges.length; i++ ) {
					edge = edges[i];
					if( layoutStyle == EdgeStyle.ROUNDED ) {
						corners = new Point[5];
						// Mirror of the first branch about the horizontal middle: the ends sit on
						// the bottom border and on the left border measured up from the bottom,
						// and the arcs run with up=true.
						corners[0] = new Point( left +xOffset +i*x, bottom );
						corners[1] = new Point( corners[0].getX(), bottom +clearanceBottom +i*lineDistance );
						corners[4] = new Point( left, bottom -yOffset -i*y );
						corners[3] = new Point( left -clearanceLeft -i*lineDistance, corners[4].getY() );
						corners[2] = new Point( corners[3].getX(), corners[1].getY() );
						radius = clearanceMargin + 0.25 * i * ( x + y );
						Guard points = new Guard();
						points.add( corners[0] );
						points.appendList( cornerPoints( corners[1], radius, SIDE_LEFT, true, loopSegments ) );
						points.appendList( cornerPoints( corners[2], radius, SIDE_BOTTOM, true, loopSegments ) );
						points.appendList( cornerPoints( corners[3], radius, SIDE_RIGHT, true, loopSegments ) );
						points.add( corners[4] );
						graph.setBendPoints(edge, points );
					}
					else {
						x = i*lineDist;
						Guard points;
						points = new Guard();
						points.add( new Point( left +xOffset +x, bottom ) );
						points.add( new Point( left +xOffset +x, bottom +spaceBottom +x ) );
						points.add( new Point( left -spaceLeft -x, bottom +spaceBottom +x ) );
						points.add( new Point( left -spaceLeft -x, bottom -yOffset -x ) );
						points.add( new Point( left, bottom -yOffset -x ) );
						graph.setBendPoints(edge, points );
					}
				}
			}
			else if( side == SIDE_TOP ) {


				for( int i=0; i<edges.length; i++ ) {
					edge = edges[i];
					if( layoutStyle == EdgeStyle.ROUNDED ) {
						corners = new Point[5];
						// Mirror of the first branch about the vertical middle, measured from the
						// right border.
						corners[0] = new Point( right -xOffset -i*x, top );
						corners[1] = new Point( corners[0].getX(), top -clearanceTop -i*lineDistance );
						corners[4] = new Point( right, top +yOffset +i*y );
						corners[3] = new Point( right +clearanceRight +i*lineDistance, corners[4].getY() );
						corners[2] = new Point( corners[3].getX(), corners[1].getY() );
						radius = clearanceMargin + 0.25 * i * ( x + y );
						Guard points = new Guard();
						points.add( corners[0] );
						points.appendList( cornerPoints( corners[1], radius, SIDE_RIGHT, true, loopSegments ) );
						points.appendList( cornerPoints( corners[2], radius, SIDE_TOP, true, loopSegments ) );
						points.appendList( cornerPoints( corners[3], radius, SIDE_LEFT, true, loopSegments ) );
						points.add( corners[4] );
						graph.setBendPoints(edge, points );
					}
					else {
						x = i*lineDist;
						Guard points;
						points = new Guard();
						points.add( new Point( right -xOffset -x, top ) );
						points.add( new Point( right -xOffset -x, top -spaceTop -x ) );
						points.add( new Point( right +spaceRight +x, top -spaceTop -x ) );
						points.add( new Point( right +spaceRight +x, top +yOffset +x ) );
						points.add( new Point( right, top +yOffset +x ) );
						graph.setBendPoints(edge, points );
					}
				}
			}
			else if( side == SIDE_LEFT ) {


				for( int i=0; i<edges.length; i++ ) {
					edge = edges[i];
					if( layoutStyle == EdgeStyle.ROUNDED ) {
						corners = new Point[5];
						// Both mirrors combined: the ends sit on the bottom border and the right
						// border.
						corners[0] = new Point( right -xOffset -i*x, bottom );
						corners[1] = new Point( corners[0].getX(), bottom +clearanceBottom +i*lineDistance );
						corners[4] = new Point( right, bottom -yOffset -i*y );
						corners[3] = new Point( right +clearanceRight +i*lineDistance, corners[4].getY() );
						corners[2] = new Point( corners[3].getX(), corners[1].getY() );
						radius = clearanceMargin + 0.25 * i * ( x + y );
						Guard points = new Guard();
						points.add( corners[0] );
						points.appendList( cornerPoints( corners[1], radius, SIDE_BOTTOM, false, loopSegments ) );
						points.appendList( cornerPoints( corners[2], radius, SIDE_LEFT, false, loopSegments ) );
						points.appendList( cornerPoints( corners[3], radius, SIDE_TOP, false, loopSegments ) );
						points.add( corners[4] );
						graph.setBendPoints(edge, points );
					}
					else {
						x = i*lineDist;
						Guard points;
						points = new Guard();
						points.add( new Point( right -xOffset -x, bottom ) );
						points.add( new Point( right -xOffset -x, bottom +spaceBottom +x ) );
						points.add( new Point( right +spaceRight +x, bottom +spaceBottom +x ) );
						points.add( new Point( right +spaceRight +x, bottom -yOffset -x ) );
						points.add( new Point( right, bottom -yOffset -x ) );
						graph.setBendPoints(edge, points );
					}
				}
			}
			nodes.advance();
		}
	}

	/**
	 * nrOfPoints below 2 yields just the corner; otherwise a quarter arc of the given radius
	 * around a center offset by radius on both axes from the corner, with the quadrant chosen by
	 * side and the direction by clockwise.
	 */
	private Guard cornerPoints( Point corner, double radius, int side, boolean clockwise, int nrOfPoints ) {
		Guard points;
		points = new Guard();
		if( nrOfPoints < 2 ) {
			points.add( corner );
			return points;
		}
		else if( side == SIDE_TOP ) {
			return arcPoints( SIDE_TOP, corner.translate( -radius, radius), radius, clockwise, nrOfPoints );
		}
		else if( side == SIDE_RIGHT ) {
			return arcPoints( SIDE_RIGHT, corner.translate( radius, radius ), radius, clockwise, nrOfPoints );
		}
		else if( side == SIDE_BOTTOM ) {
			return arcPoints( SIDE_BOTTOM, corner.translate( radius, -radius ), radius, clockwise, nrOfPoints );
		}
		else if( side == SIDE_LEFT ) {
			return arcPoints( SIDE_LEFT, corner.translate( -radius, -radius ), radius, clockwise, nrOfPoints );
		}
		if( clockwise ) {
			points.reverse();
		}
		return points;
	}

	// picks the quadrant of the node with the fewest attached edges
	private int chooseSide( Graph graph, Node2 node ) {
		// Ties go to the first of TOP, RIGHT, BOTTOM, LEFT in that order, because each comparison
		// is strict.
		int side;
		EdgeIterator it;
		double dx;
		double dy;
		Guard points;
		Point start;
		Point end;
		Point point = null;
		Point center = graph.getCenter( node );
		final Rect bounds = graph.getBounds( node );
		final int[] nEdges = new int[ 4 ];
		it = node.headCursor();
		while( it.hasNext() ) {
			// Every edge counts except the self-loops being routed, so kept self-loops are
			// included.
			if( !it.currentEdge().isSelfLoop() || !shouldRoute( graph, it.currentEdge() ) ) {
				points = graph.getRouteChain( it.currentEdge() );
				// The route chain needs at least two points; the end at this node and its
				// neighbour along the route give the leaving segment.
				start = (Point)( ( it.currentEdge().getSource() == node ) ? points.peekFirstValue() : points.peekLastValue() );
				end = (Point)( ( it.currentEdge().getSource() == node ) ? points.get( 1 ) : points.get( points.size() -2 ) );
				// The point where the segment crosses the node border is used; if the start is not
				// inside or the neighbour is not outside, the start point itself is used.
				point = segmentBoxIntersection( bounds, start, end );
				point = ( point != null ) ? point : start;
				dx = point.getX() -center.getX();
				dy = point.getY() -center.getY();
				// Slots by quadrant relative to the center: dx>0,dy>0 go to LEFT, dx>0,dy<0 to
				// TOP, dx<0,dy<0 to RIGHT; any zero dx or dy, or dx<0 with dy>0, lands in BOTTOM.
				if( dx > 0 && dy > 0 ) {
					nEdges[ SIDE_LEFT ]++;
				}
				else if( dx > 0 && dy < 0 ) {
					nEdges[ SIDE_TOP ]++;
				}
				else if( dx < 0 && dy < 0 ) {
					nEdges[ SIDE_RIGHT ]++;
				}
				else {
					nEdges[ SIDE_BOTTOM ]++;
				}
			}
			it.advance();
		}
		side = SIDE_TOP;
		if( nEdges[ SIDE_RIGHT ] < nEdges[ side ] ) {
			side = SIDE_RIGHT;
		}
		if( nEdges[ SIDE_BOTTOM ] < nEdges[ side ] ) {
			side = SIDE_BOTTOM;
		}
		if( nEdges[ SIDE_LEFT ] < nEdges[ side ] ) {
			side = SIDE_LEFT;
		}
		return side;
	}

	private static Point segmentBoxIntersection(Rect box, Point p1, Point p2) {
		// Only a segment from inside to outside yields a crossing; any other case returns null.
		if( box.containsPointOf( p1 ) && !box.containsPointOf( p2 ) ) {
			final MutablePoint intersection = clipSegment(box.minX, box.minY, box.getWidth(), box.getHeight(), p1.x, p1.y, p2.x, p2.y, null);
			return new Point(intersection.x, intersection.y);
		}
		return null;
	}

	// point where the ray from (x1,y1) towards (x2,y2) leaves the box; (x1,y1) itself if it lies outside
	private static MutablePoint clipSegment(double minX, double minY, double width, double height, double x1, double y1, double x2, double y2, MutablePoint result) {
		if( result == null ) result = new MutablePoint();
		// Inclusive inside test, so points on the border count as inside.
		if (x1 >= minX && y1 >= minY && x1 <= minX + width && y1 <= minY + height) {
			double dx = x2 - x1;
			double dy = y2 - y1;

			// A vertical ray exits through the top or the bottom; equal points, with dx and dy
			// both 0, fall through to the bottom border.
			if (dx == 0) {
				if (dy < 0) {
					result.x = x1;
					result.y = minY;
					return result;
				}
				result.x = x1;
				result.y = minY + height;
				return result;
			}

			if (dy == 0) {
				if (dx < 0) {
					result.x = minX;
					result.y = y1;
					return result;
				}
				result.x = minX + width;
				result.y = y1;
				return result;
			}

			// In the general case s is the slope, and for dx>0 the ray's y at the right border
			// decides the exit: box (0,0,10,10) with (5,5) towards (20,8) gives s=0.2, r1=6 and
			// exit (10,6).
			double s = dy/dx;
			if( dx > 0 ) {
				double r1 = y1 + s*(minX + width - x1);
				if (r1 < minY) {
					result.x = x1 + (minY - y1)/s;
					result.y = minY;
					return result;
				}
				if (r1 <= minY + height) {
					result.x = minX + width;
					result.y = r1;
					return result;
				}
				result.x = x1 + (minY + height-y1)/s;
				result.y = minY + height;
				return result;
			}
			else {
				// Same test at the left border for rays going left.
				double r3 = y1 + s*(minX - x1);
				if (r3 < minY) {
					result.x = x1 + (minY - y1)/s;
					result.y = minY;
					return result;
				}
				if (r3 <= minY + height) {
					result.x = minX;
					result.y = r3;
					return result;
				}
				result.x = x1 + (minY + height-y1)/s;
				result.y = minY + height;
				return result;
			}
		}
		result.x = x1;
		result.y = y1;
		return result;
	}

	/**
	 * alwaysRoute rejects every edge; during layout with the key present, an edge is routed unless
	 * it reads true; otherwise every self-loop is routed.
	 */
	private boolean shouldRoute( Graph graph, Edge edge ) {
		if( alwaysRoute ) {
			return false;
		}
		if( savedPoints != null ) {
			Reader router = graph.getReader( app.layout.EdgeStyler.KEEP_SELF_LOOP_LAYOUT );
			return( router == null || !router.readBoolean( edge ) );
		}
		return true;
	}

	/**
	 * Moves every self-loop into pendingEdges and takes it out of the graph, so the next layouter
	 * never sees it.
	 */
	private void collectSelfLoops( Graph graph ) {
		EdgeIterator edges;
		edges = graph.edgeIterator();
		while( edges.hasNext() ) {
			if( edges.currentEdge().isSelfLoop() ) {
				pendingEdges.add( edges.currentEdge() );
				graph.removeEdge( edges.currentEdge() );
			}
			edges.advance();
		}
	}

	/**
	 * Polls until empty, which leaves pendingEdges ready for the next call.
	 */
	private void restoreSelfLoops( Graph graph ) {
		while( !pendingEdges.isEmpty() ) {
			graph.reinsertEdge( (Edge) pendingEdges.pollFirst() );
		}
	}

	public boolean isAlwaysRoute() {
		return alwaysRoute;
	}

	public void setAlwaysRoute( boolean alwaysRoute ) {
		this.alwaysRoute = alwaysRoute;
	}
}
