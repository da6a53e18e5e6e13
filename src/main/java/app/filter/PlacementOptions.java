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

	public PlacementOptions() {
	}

	/** Places every label (the labels selected by the data under the key, where one is set). */
	public void apply(@Nonnull Graph graph) {
		this.runLabeling(graph);
	}

	/** Places only the given node labels (ports) and edge labels. */
	public void place(@Nonnull Graph graph, @Nonnull app.graph2.Guard ports, @Nonnull app.graph2.Guard labels) {
		this.labelWithFilter(graph, ports, labels);
	}

	/** The key of the graph data that selects the labels to place; null places all. */
	public void setKey(@Nullable Object key) {
		this.setUserData(key);
	}

	/** Same as {@link #setKey(Object)}. */
	public void setTag(@Nullable Object key) {
		this.setUserData(key);
	}
}
