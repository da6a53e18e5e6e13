/*
 * Builds Decorator instances keyed on Component2, one per lookup interface, all bound to the
 * registry passed in at construction, which may be absent. Each named factory method fixes the
 * interface and a pair of boolean flags. The lookupOf overloads let a caller pick any interface
 * and set the flags, which they name weakKeys and cacheNulls, with defaults of true and false.
 * addListener registers directly with the registry.
 */
package app.binding;

import app.view.ItemCollection;
import app.view.ShapeResolver;
import app.view.ViewItemMarker;
import app.view.ViewportListener;
import app.view.input.CellLookup;
import app.view.input.ElementVisitor;
import app.view.input.FigureHandle;
import app.view.input.HitTester;
import app.view.input.HoverProviderFactory;
import app.view.input.InputFilter;
import app.view.input.MarqueePainter;
import app.view.input.PathSource;
import app.view.input.PointerRecognizer;
import app.view.input.PopupFilter;
import app.view.input.RouteProvider;
import app.view.input.RouteVisitor;
import app.view.input.SelectionFactory;
import app.view.input.StepCollector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates lookup decorators for {@link Component2} items that are backed by an optional {@link ConverterRegistry}.
 */
public final class ItemLookupFactory {
  /**
   * May be null; it is handed to every Decorator as it is.
   */
  @Nullable
  private final ConverterRegistry source;

  public ItemLookupFactory(@Nullable ConverterRegistry source) {
    this.source = source;
  }

  /**
   * The flag pairs fall into three groups: eleven methods pass true/false, as lookupOf(type) does;
   * five pass false/true (edge, section, edge style, path, folding); four pass true/true (label,
   * handle, label model, node style).
   */
  @Nonnull
  public final Decorator<Component2, RouteProvider> createEdgeLookup() {
    // Passes false/true, so this is the same as lookupOf(RouteProvider.class, false, true).
    return new Decorator<>(Component2.class, RouteProvider.class, source, false, true);
  }

  @Nonnull
  public final Decorator<Component2, PathSource> createStyleLookup() {
    return new Decorator<>(Component2.class, PathSource.class, source, true, false);
  }

  @Nonnull
  public final Decorator<Component2, SelectionFactory> createPortLookup() {
    return new Decorator<>(Component2.class, SelectionFactory.class, source, true, false);
  }

  @Nonnull
  public final Decorator<Component2, RouteVisitor> createLabelLookup() {
    // Sets both flags, as lookupOf(RouteVisitor.class, true, true) would.
    return new Decorator<>(Component2.class, RouteVisitor.class, source, true, true);
  }

  @Nonnull
  public final Decorator<Component2, StepCollector> createNodeLookup() {
    return new Decorator<>(Component2.class, StepCollector.class, source, true, false);
  }

  @Nonnull
  public final Decorator<Component2, ElementVisitor> createGroupLookup() {
    return new Decorator<>(Component2.class, ElementVisitor.class, source, true, false);
  }

  @Nonnull
  public final Decorator<Component2, HitTester> createBendLookup() {
    return new Decorator<>(Component2.class, HitTester.class, source, true, false);
  }

  @Nonnull
  public final Decorator<Component2, CellLookup> createSectionLookup() {
    return new Decorator<>(Component2.class, CellLookup.class, source, false, true);
  }

  @Nonnull
  public final Decorator<Component2, MarqueePainter> createLayoutLookup() {
    return new Decorator<>(Component2.class, MarqueePainter.class, source, true, false);
  }

  @Nonnull
  public final Decorator<Component2, FigureHandle> createEdgeStyleLookup() {
    return new Decorator<>(Component2.class, FigureHandle.class, source, false, true);
  }

  @Nonnull
  public final Decorator<Component2, NodeAccess> createItemLookup() {
    return new Decorator<>(Component2.class, NodeAccess.class, source, true, false);
  }

  @Nonnull
  public final Decorator<Component2, PopupFilter> createPathLookup() {
    return new Decorator<>(Component2.class, PopupFilter.class, source, false, true);
  }

  @Nonnull
  public final Decorator<Component2, InputFilter> createFoldingLookup() {
    return new Decorator<>(Component2.class, InputFilter.class, source, false, true);
  }

  @Nonnull
  public final Decorator<Component2, ValueMapper> createHandleLookup() {
    // Decorates ValueMapper with both flags set; Segment.lookup falls back to
    // ItemCloneHandler.INSTANCE when no ValueMapper is found.
    return new Decorator<>(Component2.class, ValueMapper.class, source, true, true);
  }

  @Nonnull
  public final Decorator<Component2, ViewItemMarker> createViewItemMarkerLookup() {
    return new Decorator<>(Component2.class, ViewItemMarker.class, source, true, false);
  }

  @Nonnull
  public final Decorator<Component2, ViewportListener> createDataLookup() {
    return new Decorator<>(Component2.class, ViewportListener.class, source, true, false);
  }

  @Nonnull
  public final Decorator<Component2, ItemCollection> createTagLookup() {
    return new Decorator<>(Component2.class, ItemCollection.class, source, true, false);
  }

  @Nonnull
  public final Decorator<Component2, HoverProviderFactory> createMarkerLookup() {
    return new Decorator<>(Component2.class, HoverProviderFactory.class, source, true, false);
  }

  @Nonnull
  public final Decorator<Component2, ShapeResolver> createLabelModelLookup() {
    return new Decorator<>(Component2.class, ShapeResolver.class, source, true, true);
  }

  @Nonnull
  public Decorator<Component2, PointerRecognizer> createNodeStyleLookup() {
    return new Decorator<>(Component2.class, PointerRecognizer.class, source, true, true);
  }

  /**
   * Two-flag overload: cacheNulls is fixed at false, so lookupOf(T.class, true) equals
   * lookupOf(T.class) and matches the true/false factories.
   */
  @Nonnull
  public final <TInterface> Decorator<Component2, TInterface> lookupOf(Class<TInterface> type, boolean weakKeys) {
    return lookupOf(type, weakKeys, false);
  }

  /**
   * Defaults weakKeys to true and cacheNulls to false; for example lookupOf(PathSource.class)
   * builds the same decorator as createStyleLookup.
   */
  @Nonnull
  public final <TInterface> Decorator<Component2, TInterface> lookupOf(Class<TInterface> type) {
    return lookupOf(type, true, false);
  }

  /**
   * The other overloads end here; the flags go to Decorator in the order weakKeys, cacheNulls.
   */
  @Nonnull
  public final <TInterface> Decorator<Component2, TInterface> lookupOf(Class<TInterface> type, boolean weakKeys, boolean cacheNulls) {
    return new Decorator<>(Component2.class, type, source, weakKeys, cacheNulls);
  }

  /**
   * Registers the listener in the registry under Component2.class, the same key type every
   * decorator here uses.
   */
  public final void addListener(@Nonnull Registration listener) {
    source.register(Component2.class, listener);
  }
}
