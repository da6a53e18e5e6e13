package app.geometry.solver;

import app.graph2.Key;

import javax.annotation.Nullable;

/**
 * The state that this package's label and region helpers read: the guard token (the one of
 * {@link FieldNames}) and the key of the edges that the label placement considers.
 */
final class SolverState {

	/** Marks the edges whose labels are placed; without it every edge counts. */
	static final Key<Boolean> EDGE_FILTER_KEY =
			new Key<>(Boolean.class, SolverState.class, "LabelEdgeFilterDpKey");

	private SolverState() {
	}

	/**
	 * The annotation allows null, so callers must check the token before use.
	 */
	@Nullable
	static String current() {
		return FieldNames.token();
	}
}
