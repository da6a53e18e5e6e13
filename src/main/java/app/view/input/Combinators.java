/*
 * Static helpers that combine listeners and input predicates. sequence forwards each event to two
 * listeners, while and, or and not build compound matchers.
 */
package app.view.input;

import app.util.EventArgs;
import javax.annotation.Nonnull;

final class Combinators {
	
	private Combinators() {
		super();
	}
	
	
	/**
	 * Each event reaches first before second. If first throws, second is not called for that
	 * event.
	 */
	static final SequenceListener sequence(@Nonnull SequenceListener first, SequenceListener second) {
		return new SequenceListener() {
			@Override
			public void onEvent(SnapArgs data) {
				first.onEvent(data);
				second.onEvent(data);
			}
		};
	}
	
	
	@Nonnull public static final InputState2 and(@Nonnull InputState2 first, @Nonnull InputState2 second) {
		return InputState2.allOf(first, second);
	}
	
	@Nonnull public static final InputState2 or(@Nonnull InputState2 first, @Nonnull InputState2 second) {
		return InputState2.anyOf(
			first, 
			second
		);
	}
	
	/**
	 * The result matches exactly when predicate does not match, for the same context and event.
	 */
	@Nonnull public static final InputState2 not(@Nonnull final InputState2 predicate) {
		return new InputState2() {
			@Override
			public boolean matches(Object context, EventArgs event) {
				return !predicate.matches(context, event);
			}
		};
	}

}
