/*
 * Copyable view contract that exposes a non-null arrowhead VisualHandler.
 */
package app.graph.style.node;

import app.util.Copyable;

import javax.annotation.Nonnull;

public interface NodeView extends Copyable
{
	@Nonnull
	VisualHandler getArrowHead();
}
