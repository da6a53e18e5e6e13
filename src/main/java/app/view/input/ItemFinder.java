package app.view.input;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.binding.Endpoint2;
import app.geometry.Bounds;
import app.geometry.Point;

/**
 * Finds items located at a given point or within a given region.
 */
public interface ItemFinder {
	/**
	 * Returns the item at the given location, or {@code null} if there is none.
	 */
	@Nullable Endpoint2 findItemAt( @Nonnull ToolContext context, @Nonnull Point location);

	/**
	 * Returns the items within the given bounds.
	 */
	@Nonnull Iterable<Endpoint2> findItemsIn( @Nonnull ToolContext context,  @Nonnull Bounds bounds);
}
