/*
 * Layers optional local overrides for fill style, share flag, ports and labels over a
 * NodeStyleProperties obtained from a supplier. Each getter returns the override when one is set
 * and otherwise asks the delegate. The delegate is fetched from the supplier on every call, so a
 * changing supplier is followed without rebinding. Passing null to setStyle, setPorts or setLabels
 * restores delegation for that property.
 */
package app.binding2;

import app.binding.BorderStyle;
import app.binding.NodeStyleProperties;
import app.binding.StyleRules;
import app.graph.style.node.FillStyle;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class DelegatingStyle implements NodeStyleProperties {

  @Nullable
  private FillStyle fillOverride;

  @Nullable
  private Boolean visibleOverride;

  @Nullable
  private BorderStyle borderOverride;

  @Nullable
  private StyleRules rulesOverride;

  @Nonnull
  private final Supplier<NodeStyleProperties> supplier;


  public DelegatingStyle(@Nonnull Supplier<NodeStyleProperties> supplier) {
    this.supplier = supplier;
  }

  @Override
  public final FillStyle getStyle() {
    return fillOverride != null ? fillOverride : getDelegate().getStyle();
  }

  @Override
  public final void setStyle(FillStyle style) {
    fillOverride = style;
  }

  /**
   * Consider the case of no fill override and a share override that differs from the delegate's
   * flag: sharing returns the delegate's current style, and not sharing returns a clone of the
   * delegate's default. Otherwise, sharing returns getStyle(), and not sharing clones the fill
   * override or falls back to the delegate's default. Example: visibleOverride false, delegate
   * sharing true and no fill override yield a clone of source.getDefaultStyle().
   */
  @Override
  public final FillStyle getDefaultStyle() {
    try {
      NodeStyleProperties source = getDelegate();
      if (fillOverride == null && visibleOverride != null && visibleOverride != source.isShareStyleInstance()) {
        return isShareStyleInstance() ? source.getStyle() : (FillStyle)source.getDefaultStyle().clone();
      }
      return isShareStyleInstance() ? getStyle() : fillOverride != null ? (FillStyle)fillOverride.clone() : source.getDefaultStyle();
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  @Override
  public final boolean isShareStyleInstance() {
    return visibleOverride != null ? visibleOverride : getDelegate().isShareStyleInstance();
  }

  @Override
  public final void setShareStyleInstance(boolean aVisible) {
    visibleOverride = aVisible;
  }

  @Override
  public final BorderStyle getPorts() {
    return borderOverride != null ? borderOverride : getDelegate().getPorts();
  }

  @Override
  public final void setPorts(BorderStyle aPorts) {
    borderOverride = aPorts;
  }

  @Override
  public final StyleRules getLabels() {
    return rulesOverride != null ?rulesOverride : getDelegate().getLabels();
  }

  @Override
  public final void setLabels(StyleRules aLabels) {
    rulesOverride = aLabels;
  }

  @Nonnull
  protected NodeStyleProperties getDelegate() {
    return supplier.get();
  }

  /** Rethrows any throwable without wrapping it, checked or not. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
