package app.graph.layout.options;

import app.layout.Graph;
import app.graph2.AttributeMap;
import app.graph2.Edge;
import app.graph2.Node2;
import app.graph2.Reader;
import app.util.Copyable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for port layouts.
 * Provides the ability to look up node layouts of the currently processed graph.
 * The lookups are only set while an instance of this class processes the port
 * layout of a node.
 * @see Link
 */
public abstract class AbstractPortLayout implements Link, Copyable, Cloneable {

	/**
	 * Node layout lookups, only set during {@link #layoutChildren}.
	 */
	Reader primaryLookup,
		   secondaryLookup;

	/**
	 * This is non-null only inside assignSides or layoutPort, and is reset to null in their
	 * finally blocks.
	 */
	@Nullable
	protected Graph currentContext;

	@Override
	@Nullable
	public EdgeRouter createChildLayout(
			@Nonnull final Layout layout,
			@Nonnull final Graph graph,
			@Nonnull final Node2 node) {
		return null;
	}

	/**
	 * @param n the node to look up
	 * @return the layout of the node in the primary lookup, or null if there is none
	 */
	@Nullable
	protected Layout.LayoutNode lookupPrimary(
			@Nonnull final Node2 n) {
		// This must only be called during layoutPort. Outside it, primaryLookup is null and this
		// call throws NullPointerException.
		return (Layout.LayoutNode) primaryLookup.read(n);
	}

	/**
	 * @param n the node to look up
	 * @return the layout of the node in the secondary lookup, or null if there is none
	 */
	@Nullable
	protected Layout.LayoutNode lookupSecondary(
			@Nonnull final Node2 n) {
		return (Layout.LayoutNode) secondaryLookup.read(n);
	}

	/**
	 * Stores the side computed for the target of each outgoing edge of the node.
	 */
	@Override
	public void doLayout(
			@Nonnull final Node2 g,
			@Nonnull final AttributeMap sides) {
		// computeSide may read currentContext, so it is set before the loop and cleared even if
		// computeSide throws.
		this.currentContext = (Graph) g.getGraph();
		try {
			for (Edge e = g.firstOutEdge(); e != null; e = e.nextOutEdge()) {
				final Node2 z = e.target();
				final Direction l = this.computeSide(z);
				// The key is the target node z, not the edge, so two edges to the same target
				// store only the last side computed.
				sides.set(z, (byte) l.getValue());
			}
		} finally {
			this.currentContext = null;
		}
	}

	@Nonnull protected abstract Direction computeSide(@Nonnull final Node2 n);

	@Nonnull protected abstract Layout.LayoutNode computeLayout(
			@Nonnull final Node2 n,
			@Nonnull final Direction s);

	/**
	 * Sets the lookups and the context for the duration of {@link #computeLayout(Node2, Direction)}.
	 */
	@Override
	@Nonnull public Layout.LayoutNode layoutChildren(
		@Nonnull final Reader ls,
		@Nonnull final Reader la,
		@Nonnull final Graph g,
		@Nonnull final Node2 z,
		@Nonnull final Direction s) {
		// The parameters are crossed: la becomes the primary lookup and ls the secondary one.
		this.primaryLookup   = la;
		this.secondaryLookup = ls;
		this.currentContext = g;
		try {
			return this.computeLayout(z, s);
		} finally {
			// Clearing these keeps the lookups from outliving one call. A later lookup outside
			// layoutPort fails instead of reading stale data.
			this.primaryLookup   = null;
			this.secondaryLookup = null;
			this.currentContext  = null;
		}
	}

	@Override
	@Nonnull public AbstractPortLayout clone() {
		try {
			// This is a shallow copy. The clone shares any lookups and context held at the time it
			// is made.
			return (AbstractPortLayout) super.clone();
		} catch (final CloneNotSupportedException e) {
			throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
		}
	}
}
