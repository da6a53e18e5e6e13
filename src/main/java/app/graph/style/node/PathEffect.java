package app.graph.style.node;

import app.binding.Component2;
import app.geometry.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reshapes the path at one end of an edge, using the arrowhead there if any. It must return a
 * non-null path.
 */
public interface PathEffect
{
	/**
	 * Adjusts the given path for one end of an edge.
	 *
	 * @param node  The edge whose path is being adjusted.
	 * @param start {@code true} for the start of the edge, {@code false} for the end.
	 * @param arrow The arrowhead used at this end, or {@code null}.
	 * @param path  The path to adjust.
	 * @return The adjusted path.
	 */
	@Nonnull
	Path adjust(@Nonnull final Component2 node, final boolean start, @Nullable final Arrow arrow, @Nonnull final Path path);
}
