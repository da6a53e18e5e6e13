package app.binding;

import app.view.ItemCollection;
import app.view.ShapeResolver;
import app.view.ViewItemMarker;
import app.view.ViewportListener;
import app.view.input.FigureHandle;
import app.view.input.Handle;
import app.view.input.HoverProviderFactory;
import app.view.input.InputFilter;
import app.view.input.ItemDropCallback;
import app.view.input.PointerRecognizer;
import app.view.input.PopupFilter;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates decorators for {@link GraphNode} lookups.
 */
public final class FactoryRegistry
{

  /**
   * May be null. Every decorator created here receives it as is.
   */
  @Nullable
  private final ConverterRegistry dataSource;

  public FactoryRegistry(@Nullable ConverterRegistry dataSource) {
    this.dataSource = dataSource;
  }

  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final Decorator<GraphNode, Handle> portFactory() {
    // Each call returns a new Decorator. The two flags are inheritable and fallback; here it is
    // inheritable without fallback.
    return new Decorator<GraphNode, Handle>(GraphNode.class, Handle.class, this.dataSource, true, false);
  }



  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final Decorator<GraphNode, ItemDropCallback> bendPointFactory() {
    // Inheritable without fallback.
    return new Decorator<GraphNode, ItemDropCallback>(GraphNode.class,
            ItemDropCallback.class, this.dataSource, true, false);
  }


  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final Decorator<GraphNode, FigureHandle> nodeFactory() {
    // Not inheritable, with fallback.
    return new Decorator<GraphNode, FigureHandle>(GraphNode.class, FigureHandle.class, this.dataSource, false, true);
  }


  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final Decorator<GraphNode, NodeAccess> labelFactory() {
    return new Decorator<GraphNode, NodeAccess>(GraphNode.class, NodeAccess.class, this.dataSource, true, false);
  }


  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final Decorator<GraphNode, PopupFilter> edgeLabelFactory() {
    // Not inheritable, with fallback, as for nodeFactory.
    return new Decorator<GraphNode, PopupFilter>(GraphNode.class, PopupFilter.class, this.dataSource, false, true);
  }


  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final Decorator<GraphNode, InputFilter> edgeFactory() {
    // Not inheritable, with fallback, as for nodeFactory.
    return new Decorator<GraphNode, InputFilter>(GraphNode.class, InputFilter.class, this.dataSource, false, true);
  }


  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final Decorator<GraphNode, ValueMapper> decoratorFactory() {
    // Both inheritable and with fallback.
    return new Decorator<GraphNode, ValueMapper>(GraphNode.class, ValueMapper.class, this.dataSource, true, true);
  }



  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final Decorator<GraphNode, ViewItemMarker> shapeFactory() {
    // Inheritable without fallback.
    return new Decorator<GraphNode, ViewItemMarker>(GraphNode.class, ViewItemMarker.class, this.dataSource, true, false);
  }


  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final Decorator<GraphNode, ViewportListener> textFactory() {
    return new Decorator<GraphNode, ViewportListener>(GraphNode.class, ViewportListener.class, this.dataSource, true, false);
  }


  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final Decorator<GraphNode, ItemCollection> transformFactory() {
    return new Decorator<GraphNode, ItemCollection>(GraphNode.class, ItemCollection.class, this.dataSource, true, false);
  }


  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final Decorator<GraphNode, HoverProviderFactory> groupFactory() {
    return new Decorator<GraphNode, HoverProviderFactory>(GraphNode.class,
            HoverProviderFactory.class, this.dataSource, true, false);
  }



  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final Decorator<GraphNode, ShapeResolver> fillFactory() {
    // Both inheritable and with fallback.
    return new Decorator<GraphNode, ShapeResolver>(GraphNode.class, ShapeResolver.class, this.dataSource, true, true);
  }

    /**
     * A request object for providing the behavior model for a given data object.
     */
    @Nonnull
    public Decorator<GraphNode, PointerRecognizer> pointerRecognizerFactory() {
        // Both inheritable and with fallback. Unlike the other factory methods, this one is not
        // final.
        return new Decorator<GraphNode, PointerRecognizer>(GraphNode.class, PointerRecognizer.class, this.dataSource, true, true);
    }




  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final <TInterface> Decorator<GraphNode, TInterface> create(Class<TInterface> requestedType,
                                                                          boolean inheritable) {
    // Fallback defaults to false.
    return create(requestedType, inheritable, false);
  }

  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final <TInterface> Decorator<GraphNode, TInterface> create(Class<TInterface> requestedType) {
    // Defaults to inheritable without fallback, the same flags as portFactory.
    return create(requestedType, true, false);
  }


  /**
   * A request object for providing the behavior model for a given data object.
   */
  @Nonnull
  public final <TInterface> Decorator<GraphNode, TInterface> create(Class<TInterface> requestedType,
                                                                          boolean inheritable,
                                                                          boolean fallback) {
    // Every decorator here uses GraphNode as the element type and shares the same data source.
    return new Decorator<GraphNode, TInterface>(GraphNode.class, requestedType, this.dataSource, inheritable, fallback);
  }


  /**
   * Passes the given registration for graph nodes to the data source.
   */
  public final void register(@Nonnull Registration factory) {
    this.dataSource.register(GraphNode.class, factory);
  }
}
