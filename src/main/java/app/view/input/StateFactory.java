/*
 * Supplies a mode for a tool context and creates a handle from a context and a mode.
 */
package app.view.input;

import javax.annotation.Nonnull;

public interface StateFactory {
	
	public @Nonnull Alignment modeFor(@Nonnull ToolContext ctx);
	public @Nonnull Handle createState(@Nonnull ToolContext ctx, @Nonnull Alignment mode);

}
