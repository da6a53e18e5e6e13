package app.bus.routing;

import app.graph2.Edge;
import app.graph2.Reader;
import app.layout.Graph;
import app.layout.Keys;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the port candidates (app.layout.Attribute) stored for one end of an edge.
 */
final class Accumulator {

	private Accumulator() {
	}

	/**
	 * The candidates of the source end (source true) or the target end of the edge, or null when
	 * the graph holds none for it.
	 */
	@Nullable
	static Collection<?> attributesOf(@Nonnull Graph graph, @Nonnull Edge edge, boolean source) {
		Reader reader = graph.getDataProvider(source ? Keys.SOURCE_PORT_KEY : Keys.TARGET_PORT_KEY);
		// Without a provider under the key the result is null. Whatever the provider reads for the
		// edge is cast to a collection.
		return reader != null ? (Collection<?>) reader.read(edge) : null;
	}
}
