package app.layout;

import app.graph2.Key;

import javax.annotation.Nonnull;

/**
 * The keys under which the {@link RoutingPreparationStage} leaves its data for the curve routing
 * pass that runs behind it. The private constructor keeps the holder from being instantiated.
 */
public final class PreparedDataKeys {

	/** The prepared control points of each edge (a Point[]: source point, bends, target point). */
	@Nonnull
	public static final Key<Object> PRIMARY = new Key<Object>(Object.class, PreparedDataKeys.class, "CurveRouting", "PreparedRouteDpKey");

	/** Whether the ends of each edge may move to other places on their nodes (a Boolean). */
	@Nonnull
	public static final Key<Object> SECONDARY = new Key<Object>(Object.class, PreparedDataKeys.class, "CurveRouting", "PreparedEndsDpKey");

	/**
	 * No instance is needed because both keys are static. As Key<Object>, their values must be
	 * cast by readers to Point[] or Boolean.
	 */
	private PreparedDataKeys() {
	}
}
