/*
 * Defines two span modes with codes 1 and 2, and maps codes and names back to these shared
 * constants.
 */
package app.layout;

import app.util.Combiner;

public final class Span extends Combiner<Span> {

	public final static Span none = new Span(1, "NONE");

	public final static Span semi = new Span(2, "SEMI");

	/**
	 * The order here is the order forName compares names in.
	 */
	private final static Span[] allModes = new Span[] { none, semi };

	private Span(final int code, final String name) {
		super(code, name);
	}

	@Override
	protected final Span[] getValues() {
		return allModes;
	}

	@Override
	protected final Span byValue(final int val) {
		return forValue(val);
	}

	public final static Span forValue(final int val) {
		switch (val) {
			case 1:
				return none;
			case 2:
				return semi;
			default:
				// Any other code yields a new unnamed instance, so forValue(3) builds a fresh Span
				// on every call, never identical to none or semi.
				return new Span(val, null);
		}
	}

	public final static Span forName(final String name) {
		final String guardToken = Graph.getKey();
		for (final Span val : allModes) {
			if (val.toString().compareToIgnoreCase(name) == 0) {
				return val;
			}
			if (guardToken == null) {
				break;
			}
		}

		return null;
	}

	public int getCode() {
		return getValue();
	}
}
