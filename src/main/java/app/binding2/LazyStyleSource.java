package app.binding2;

import app.binding.ItemCollectionProvider;
import app.binding.StyleRules;
import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layers local overrides on top of rules fetched from a supplier; every field left null defers to
 * the fallback, so setting a value shadows the fallback until it is set again.
 */
class LazyStyleSource implements StyleRules {
	@Nonnull
	private final Supplier<StyleRules> fallbackSupplier;

	@Nullable
	private NodeView style;

	@Nullable
	private Appearance decoration;

	@Nullable
	private Boolean reusable;

	@Nullable
	private Boolean enabled;

	@Nullable
	private Boolean active;

	/**
	 * The supplier is consulted on every fallback access, so the fallback may change between
	 * calls.
	 */
	public LazyStyleSource(@Nonnull Supplier<StyleRules> supplier) {
		fallbackSupplier = supplier;
	}

	@Override
	public final NodeView getStyle() {
		return style != null ? style : getFallback().getStyle();
	}

	@Override
	public final void setStyle(NodeView value) {
		style = value;
	}

	@Override
	public final NodeView resolveStyle(ItemCollectionProvider options) {
		StyleRules fallback = getFallback();
		// If the style is not overridden on this level, and the reusable bit is not
		// consistent with the fallback,
		// we have do a hard clone to keep the bit consistent
		if (style == null && reusable != null && !(reusable == fallback.isReusable())) {
			return isReusable() ? fallback.getStyle() : (NodeView) fallback.resolveStyle(options).clone();
		} else {
			// Reusable: hand out the shared instance. Not reusable: clone a local style, or let
			// the fallback resolve its own copy.
			return isReusable()
				? getStyle()
				: (style != null ? (NodeView) style.clone() : fallback.resolveStyle(options));
		}
	}

	@Override
	public final Appearance resolveDecoration(ItemCollectionProvider options) {
		StyleRules fallback = getFallback();
		// If the decoration is not overridden on this level, and the enabled bit is not
		// consistent with the fallback,
		// we have do a hard clone to keep the bit consistent
		if (decoration == null && enabled != null && !(enabled == fallback.isEnabled())) {
			return isEnabled() ? fallback.getDecoration(): (Appearance) fallback.resolveDecoration(options).clone();
		} else {
			Appearance result = isEnabled() ? getDecoration() : (decoration != null)
				? (Appearance) decoration.clone() : fallback.resolveDecoration(options);
			return result;
		}
	}

	@Override
	public final boolean isReusable() {
		return reusable != null ? reusable : getFallback().isReusable();
	}

	@Override
	public final void setReusable(boolean value) {
		reusable = value;
	}

	@Override
	public final boolean isEnabled() {
		return enabled != null ? enabled : getFallback().isEnabled();
	}

	@Override
	public final void setEnabled(boolean value) {
		enabled = value;
	}

	@Override
	public final boolean isActive() {
		return active != null ? active : getFallback().isActive();
	}

	@Override
	public final void setActive(boolean value) {
		active = value;
	}

	@Override
	public final Appearance getDecoration() {
		return decoration != null ? decoration : getFallback().getDecoration();
	}

	@Override
	public final void setDecoration(Appearance value) {
		decoration = value;
	}

	/**
	 * Not cached, so each call goes through the supplier again.
	 */
	@Nonnull
	protected StyleRules getFallback() {
		return fallbackSupplier.get();
	}
}
