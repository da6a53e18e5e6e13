/*
 * Builds a port's layout node from its parent's layout, read through the first lookup and wrapped
 * in a box. It then applies moves chosen by the requested direction and by the label side of the
 * port's first incoming edge. The router and side-assignment hooks do nothing here.
 */
package app.graph.layout.options;

import app.layout.EdgeLabel;
import app.layout.Compass;
import app.layout.Graph;
import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Reader;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Places a port by the requested direction and the side of the label of the port's incoming edge.
 */
public class DefaultPortLayout implements Link {

	@Nullable
	@Override
	public EdgeRouter createChildLayout(
			@Nonnull final Layout layout,
			@Nonnull final Graph graph,
			@Nonnull final Node2 node) {
		// No child router is created for any node, so callers always receive null.
		return null;
	}

	/**
	 * Writes nothing, so the sides map keeps whatever entries it already had.
	 */
	@Override
	public void doLayout(
			@Nonnull final Node2 g,
			@Nonnull final AttributeMap sides) {
	}

	@Nonnull
	@Override
	public Layout.LayoutNode layoutChildren(
		@Nonnull final Reader ls,
		@Nonnull final Reader la,
		@Nonnull final Graph g,
		@Nonnull final Node2 z,
		@Nonnull Direction s
	) {
		// The parent layout is read from the first reader for the port node itself and cast
		// without a null check.
		final Layout.LayoutNode parent = (Layout.LayoutNode) ls.read(z);
		final Box sectors = new Box(AbstractLayouter.Region.IDENTITY, parent);
		final RoutingBoundList.PairBounds sb = new RoutingBoundList.PairBounds(sectors, sectors);
		sectors.prepare();

		// Falls back to a Compass.ANY label when the port has no incoming edge or forTarget
		// returns null, so getSide() below always has a label to read.
		final EdgeLabel edgeLabel;
		{
			final Edge edge = z.firstInEdge();
			if(edge == null) {
				edgeLabel = EdgeLabel.create(Compass.ANY, false);
			} else {
				final EdgeLabel temp = EdgeLabel.forTarget(g, edge);
				if(temp == null){
					edgeLabel = EdgeLabel.create(Compass.ANY, false);
				} else {
					edgeLabel = temp;
				}
			}
		}
		if (s == null) {
			s = Direction.NORTH;
		}
		// Picks side-specific moves, then one closing move for the direction. For example, EAST
		// with a WEST label runs alignToMinYScaled(0), moveToMinXScaled(0), then moveToMinX(1). An
		// ANY label gets only the closing move.
		switch(s) {
			case NORTH : switch (edgeLabel.getSide()) {
				case EAST : sb.moveToMaxXScaled(0, true); break;
				case WEST : sb.alignToMinYScaled(0, true); break;
				case SOUTH: sb.moveToMinYScaled(0, true); sb.moveToMaxXScaled(0, true); break;
				default   : break;
			}; sb.moveToMaxX(1); break;
			case EAST  : switch (edgeLabel.getSide()) {
				case NORTH: sb.moveToMinXScaled(0, true); break;
				case WEST : sb.alignToMinYScaled(0, true); sb.moveToMinXScaled(0, true); break;
				case SOUTH: sb.moveToMinYScaled(0, true); break;
				default   : break;
			}; sb.moveToMinX(1); break;
			case SOUTH : switch (edgeLabel.getSide()) {
				case NORTH: sb.moveToMinXScaled(0, true); sb.alignToMinYScaled(1, true); break;
				case EAST : sb.moveToMaxXScaled(0, true); break;
				case WEST : sb.alignToMinYScaled(0, true); break;
				default   : break;
			}; sb.moveToMaxY(1); break;
			case WEST  : switch (edgeLabel.getSide()) {
				case NORTH: sb.moveToMinXScaled(0, true); break;
				case EAST : sb.moveToMaxXScaled(0, true); sb.moveToMinXScaled(0, true); break;
				case SOUTH: sb.moveToMinYScaled(0, true); break;
				default   : break;
			}; sb.moveToMinY(1); break;
			default    : break;
		}

		sectors.prepare();
		sectors.prepare();
		return sectors.getLayoutNode();
	}

}
