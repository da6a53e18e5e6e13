/*
 * Finds the items of type T at a point in a tool context.
 */
package app.view.input;

import app.geometry.Point;
import app.util.QueryIterable;
import javax.annotation.Nonnull;

public interface LocationProvider<T> {
	
	public @Nonnull QueryIterable<T> locate(@Nonnull ToolContext ctx, @Nonnull Point location);

}
