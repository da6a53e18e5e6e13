package app.layout;

import app.graph2.Key;
import app.graph2.TypeKey;

import java.util.Comparator;

/**
 * The node data keys of the radial layout that StyleConfigurator binds: the selected nodes, the
 * node weights and the node order.
 */
public final class LayoutContext {

	/** Whether a node is selected (Boolean). */
	public static final Key<Boolean> nodeSelectionKey = new Key<Boolean>(Boolean.class, LayoutContext.class, "RadialLayout", "NodeSelectionDpKey");

	/** The weight of each node (Double). */
	public static final Key<Double> nodeWeightKey = new Key<Double>(Double.class, LayoutContext.class, "RadialLayout", "NodeWeightDpKey");

	/** The order of the nodes. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static final TypeKey<Comparator<Object>> nodeComparatorKey = new TypeKey<>(
			(Class<Comparator<Object>>) (Class) Comparator.class, LayoutContext.class, "RadialLayout", "NodeComparatorDpKey");

	private LayoutContext() {
	}
}
