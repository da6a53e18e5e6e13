/*
 * Event arguments that carry one item value, fixed when the event is built.
 */
package app.util;

import javax.annotation.Nonnull;

public class ItemEvent<T> implements EventArgs {

	public ItemEvent(@Nonnull final T value) {

		this.value = value;
	}

	public final T getValue() {

		return value;
	}

	private final T value;
}
