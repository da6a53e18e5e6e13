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
	public final NodeView createStyle(ItemCollectionProvider options) {
		StyleRules fallback = getFallback();
		// If the style is not overridden on this level, and the reusable bit is not
		// consistent with the fallback,
		// we have do a hard clone to keep the bit consistent
		if (style == null && reusable != null && !(reusable == fallback.isShareStyle())) {
			return isShareStyle() ? fallback.getStyle() : (NodeView) fallback.createStyle(options).clone();
		} else {
			// Reusable: hand out the shared instance. Not reusable: clone a local style, or let
			// the fallback resolve its own copy.
			return isShareStyle()
				? getStyle()
				: (style != null ? (NodeView) style.clone() : fallback.createStyle(options));
		}
	}

	@Override
	public final Appearance createLayoutParameter(ItemCollectionProvider options) {
		StyleRules fallback = getFallback();
		// If the decoration is not overridden on this level, and the enabled bit is not
		// consistent with the fallback,
		// we have do a hard clone to keep the bit consistent
		if (decoration == null && enabled != null && !(enabled == fallback.isShareLayout())) {
			return isShareLayout() ? fallback.getLayoutParameter(): (Appearance) fallback.createLayoutParameter(options).clone();
		} else {
			Appearance result = isShareLayout() ? getLayoutParameter() : (decoration != null)
				? (Appearance) decoration.clone() : fallback.createLayoutParameter(options);
			return result;
		}
	}

	@Override
	public final boolean isShareStyle() {
		return reusable != null ? reusable : getFallback().isShareStyle();
	}

	@Override
	public final void setShareStyleInstance(boolean value) {
		reusable = value;
	}

	@Override
	public final boolean isShareLayout() {
		return enabled != null ? enabled : getFallback().isShareLayout();
	}

	@Override
	public final void setShareLayoutParameterInstance(boolean value) {
		enabled = value;
	}

	@Override
	public final boolean isAutoAdjustPreferredSize() {
		return active != null ? active : getFallback().isAutoAdjustPreferredSize();
	}

	@Override
	public final void setAutoAdjustPreferredSize(boolean value) {
		active = value;
	}

	@Override
	public final Appearance getLayoutParameter() {
		return decoration != null ? decoration : getFallback().getLayoutParameter();
	}

	@Override
	public final void setLayoutParameter(Appearance value) {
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
