package app.filter;

import app.layout.Graph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The generic label placement: it places the node and edge labels of a layout graph on the
 * candidate positions of their label models, choosing greedily by weight and leaving out the
 * candidates that overlap a chosen one (see {@link Guard}).
 */
public class PlacementOptions extends GreedyLabelSelector {

	/**
	 * All settings keep the defaults of GreedyLabelSelector.
	 */
	public PlacementOptions() {
	}

	/** Places every label (the labels selected by the data under the key, where one is set). */
	public void apply(@Nonnull Graph graph) {
		this.runLabeling(graph);
	}

	/** Places only the given node labels (ports) and edge labels. */
	public void place(@Nonnull Graph graph, @Nonnull app.graph2.Guard ports, @Nonnull app.graph2.Guard labels) {
		// ports holds the node labels to place, and labels holds the edge labels.
		this.labelWithFilter(graph, ports, labels);
	}

	/** The key of the graph data that selects the labels to place; null places all. */
	public void setKey(@Nullable Object key) {
		this.setUserData(key);
	}

	/** Prunes the candidates that overlap node boxes or edge segments (the cleanup switch). */
	public void setCompact(boolean enabled) {
		this.setCleanupEnabled(enabled);
	}

	/** Lets the owners' overlaps count (the overlap avoidance switch). */
	public void setRelaxed(boolean enabled) {
		// The flag goes unchanged to overlap avoidance, so true enables it.
		this.setOverlapAvoidance(enabled);
	}

	/** Spreads the edge label candidates evenly (the smooth positions switch). */
	public void setSymmetric(boolean enabled) {
		this.setSmoothPositions(enabled);
	}

	/** Prunes the edge label candidates a second time (the second pass switch). */
	public void setStable(boolean enabled) {
		this.setSecondPass(enabled);
	}

	/** Places the edge labels (the edge labels switch). */
	public void setMinimal(boolean enabled) {
		this.setEdgeLabelsAllowed(enabled);
	}

	/** Lets the placement move the labels (the placement switch). */
	public void setLocked(boolean enabled) {
		// The flag goes unchanged to the placement switch, so true lets labels move.
		this.setPlacementAllowed(enabled);
	}

	/** Same as {@link #setKey(Object)}. */
	public void setTag(@Nullable Object key) {
		// Writes the same setting as setKey, so the later of the two calls wins.
		this.setUserData(key);
	}
}
