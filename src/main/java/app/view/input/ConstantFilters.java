package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Point;

/**
 * Provides predefined, constant predicates for points.
 */
final class ConstantFilters {
	/**
	 * A predefined constant predicate returning <code>false</code> for every tested point.
	 * @return a predefined constant predicate returning <code>false</code> for every tested point.
	 */
	@Nonnull
	static final HitTester2 never() {
		// A new instance is returned on every call; accepts ignores both the context and the
		// point.
		return new ConstantCondition(false);
	}

	/**
	 * A predefined constant predicate returning <code>true</code> for every tested point.
	 * @return a predefined constant predicate returning <code>true</code> for every tested point.
	 */
	@Nonnull
	static final HitTester2 always() {
		return new ConstantCondition(true);
	}

	/**
	 * Holds only static factories.
	 */
	private ConstantFilters() {
		// No instances of this type
	}

	/**
	 * Constant predicate
	 */
	private static class ConstantCondition implements HitTester2 {
		private final boolean value;

		public ConstantCondition(boolean value) {
			this.value = value;
		}

		@Override
		public final boolean accepts(ToolContext context, @Nonnull Point p) {
			return value;
		}
	}
}
