package A.A.A.properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.QueryIterable;

/**
 * The {@link PropertyAccessor} resolves, stores, lists and fetches the items of a
 * calculated property.
 */
public interface PropertyAccessor
{
	
	/**
	 * Requests the resolution of a property object for the given instance.
	 *
	 * @param view the view
	 * @param instance the instance
	 *
	 * @return the resolved item
	 */
	public @Nonnull ResolvedItem resolveItem(@Nonnull ViewContext view, @Nonnull Object instance);

	/**
	 * Stores an object.
	 *
	 * @param view the view
	 * @param row the object to store
	 */
	public void storeItem(@Nonnull ViewContext view, @Nonnull Object row);

	/**
	 * Requests the resolution of all items.
	 *
	 * @return An iterable object
	 */
	public @Nonnull QueryIterable<WriteItem> listItems();

	/**
	 * Fetches the item with the given keys.
	 *
	 * @param graph the graph
	 * @param keys the keys
	 *
	 * @return The item, or null
	 */
	public @Nullable WriteItem fetchItem(@Nonnull ViewContext graph, @Nullable Object keys);
}
