/*
 * Routers take three attribute maps through place and have a separate finish step.
 */
package app.graph.layout.options;

import app.graph2.AttributeMap;

import javax.annotation.Nonnull;

public interface EdgeRouter {

	void place(
			@Nonnull final AttributeMap ls,
			@Nonnull final AttributeMap la,
			@Nonnull final AttributeMap sidelists
	);

	void finish();

}
