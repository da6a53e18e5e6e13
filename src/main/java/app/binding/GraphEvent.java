/*
 * Immutable item event for a non-null source Node2, carrying a fallback node that may be null and
 * a ready flag, both fixed at construction.
 */
package app.binding;

import app.util.ItemEvent;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class GraphEvent extends ItemEvent<Node2> {
	private final Node2 fallback;
	private final boolean ready;

	public GraphEvent(@Nonnull Node2 source, @Nullable Node2 fallback, boolean ready) {
		super(source);
		this.fallback = fallback;
		this.ready = ready;
	}

	@Nullable
	public final Node2 getFallback() {
		return fallback;
	}

	public final boolean getReady() {
		return ready;
	}
}
