package app.view.input;

import javax.annotation.Nonnull;

import app.geometry.Bounds;

/**
 * Provides predefined, constant popup filters.
 */
final class ConstantPredicates {
	/**
	 * A filter that accepts every context and bounds.
	 */
	@Nonnull
	static final PopupFilter alwaysTrue() {
		return new ConstantFilter(true);
	}

	/**
	 * A filter that rejects every context and bounds.
	 */
	@Nonnull
	static final PopupFilter alwaysFalse() {
		return new ConstantFilter(false);
	}

	private ConstantPredicates() {
		// No instances of this type
	}

	private static class ConstantFilter implements PopupFilter {
		private final boolean value;

		public ConstantFilter(boolean value) {
			this.value = value;
		}

		@Override
		public final boolean accepts(@Nonnull ToolContext context, @Nonnull Bounds bounds) {
			return value;
		}
	}
}
