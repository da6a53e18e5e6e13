/*
 * Supplies the handles available for a given tool context.
 */
package app.view.input;

import javax.annotation.Nonnull;

public interface HoverProviderFactory
{
	@Nonnull
	Iterable<Handle> getHandles(@Nonnull ToolContext context);
}
