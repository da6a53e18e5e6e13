package A.A.A.properties;

import app.binding.Graph;
import app.binding.Component2;
import app.binding.Endpoint2;
import app.binding.Node2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides methods for retrieving graph elements by their IDs.
 */
public interface ElementLookup
{
	/**
	 * Retrieves the element with the specified ID.
	 *
	 * @param context The current serialization context.
	 * @param id      The ID of the element to retrieve.
	 * @return A {@link Node2} instance or null, if there is none with the specified ID.
	 */
	@Nullable
	Node2 findNodeLabel(@Nonnull SerializationContext context, @Nonnull String id);

	/**
	 * Retrieves the element with the specified ID.
	 *
	 * @param context The current serialization context.
	 * @param id      The ID of the element to retrieve.
	 * @return A {@link Canvas} instance or null, if there is none with the specified ID.
	 */
	@Nullable
	Graph findStyle(@Nonnull SerializationContext context, @Nonnull String id);

	/**
	 * Retrieves the port with the specified IDs.
	 *
	 * @param context       The current serialization context.
	 * @param nodeId        The first ID.
	 * @param boundaryId    The second ID.
	 * @return A {@link Endpoint2} instance or null, if there is no port with the specified IDs.
	 */
	@Nullable
	Endpoint2 findPort(@Nonnull SerializationContext context, @Nonnull String nodeId, @Nonnull String boundaryId);

	/**
	 * Retrieves the element with the specified ID.
	 *
	 * @param context The current serialization context.
	 * @param id      The ID of the element to retrieve.
	 * @return A {@link Component2} instance or null, if there is none with the specified ID.
	 */
	@Nullable
	Component2 findGeometry(@Nonnull SerializationContext context, @Nonnull String id);
}
