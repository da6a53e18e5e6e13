/*
 * Hands out Decorator objects that pair the Node2 item type with one feature interface and the
 * shared, possibly null, ConverterRegistry, mirroring ElementQueries for Endpoint2. Each named
 * accessor builds a new Decorator per call with a fixed pair of flags, which the query signature
 * names isEqualityConstrained and isCollectionType. The query overloads let callers choose the
 * interface and flags themselves. register is the only member that writes into the registry, and
 * unlike its ElementQueries counterpart it does not check for a null registry first.
 */
package app.binding;

import app.graph.style.node.Clipper;
import app.view.ItemCollection;
import app.view.ShapeResolver;
import app.view.ViewItemMarker;
import app.view.ViewportListener;
import app.view.input.ItemFinder;
import app.view.input.AnchorProvider;
import app.view.input.DragHandler;
import app.view.input.ElementVisitor;
import app.view.input.FigureHandle;
import app.view.input.HoverProviderFactory;
import app.view.input.InputFilter;
import app.view.input.ItemPositionProvider;
import app.view.input.MarqueePainter;
import app.view.input.PathSource;
import app.view.input.PointerRecognizer;
import app.view.input.PopupFilter;
import app.view.input.RenderCallback;
import app.view.input.SnapVisitor;
import app.view.input.StateFactory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class EntityQueries
{
    /**
     * Nullable, as declared here and in the constructor. Only register dereferences it, so a null
     * registry works for building decorators but not for registering.
     */
    @Nullable private final ConverterRegistry rendererHolder;
    
    /**
     * Accepts null without checking; see register for what that means.
     */
    public EntityQueries(
        @Nullable ConverterRegistry rendererHolder)
    {
        this.rendererHolder = rendererHolder;
    }
    
    /**
     * Not equality constrained, but a collection type. dragHandlers, clippers, anchorProviders,
     * figureHandles, popupFilters and inputFilters use the same false, true pair.
     */
    @Nonnull
    public final Decorator<Node2, StateFactory>
        stateFactories()
    {
        return new Decorator<Node2, StateFactory>(
            Node2.class,
            StateFactory.class,
            this.rendererHolder,
            false, true);
    }
    
    @Nonnull
    public final Decorator<Node2, DragHandler>
        dragHandlers()
    {
        return new Decorator<Node2, DragHandler>(
            Node2.class,
            DragHandler.class,
            this.rendererHolder,
            false, true);
    }
    
    /**
     * Equality constrained, not a collection type. Half of the named accessors here use this true,
     * false pair, and it is also what query(type) defaults to.
     */
    @Nonnull
    public final Decorator<Node2, ElementVisitor>
        elementVisitors()
    {
        return new Decorator<Node2, ElementVisitor>(
            Node2.class,
            ElementVisitor.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Node2, Clipper>
        clippers()
    {
        return new Decorator<Node2, Clipper>(
            Node2.class,
            Clipper.class,
            this.rendererHolder,
            false, true);
    }
    
    @Nonnull
    public final Decorator<Node2, AnchorProvider>
        anchorProviders()
    {
        return new Decorator<Node2, AnchorProvider>(
            Node2.class,
            AnchorProvider.class,
            this.rendererHolder,
            false, true);
    }
    
    /**
     * Yields a Decorator for the ItemFinder interface with the true, false flags.
     */
    @Nonnull
    public final Decorator<Node2, ItemFinder>
        nodeKinds()
    {
        return new Decorator<Node2, ItemFinder>(
            Node2.class,
            ItemFinder.class,
            this.rendererHolder,
            true, false);
    }
    
    /**
     * Both flags on, as for valueMappers, shapeResolvers and pointerRecognizers.
     */
    @Nonnull
    public final Decorator<Node2, ItemPositionProvider>
        itemPositionProviders()
    {
        return new Decorator<Node2, ItemPositionProvider>(
            Node2.class,
            ItemPositionProvider.class,
            this.rendererHolder,
            true, true);
    }
    
    @Nonnull
    public final Decorator<Node2, PathSource>
        pathSources()
    {
        return new Decorator<Node2, PathSource>(
            Node2.class,
            PathSource.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Node2, MarqueePainter>
        marqueePainters()
    {
        return new Decorator<Node2, MarqueePainter>(
            Node2.class,
            MarqueePainter.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Node2, RenderCallback>
        renderCallbacks()
    {
        return new Decorator<Node2, RenderCallback>(
            Node2.class,
            RenderCallback.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Node2, SnapVisitor>
        snapVisitors()
    {
        return new Decorator<Node2, SnapVisitor>(
            Node2.class,
            SnapVisitor.class,
            this.rendererHolder,
            true, false);
    }
    
    /**
     * Same interface and false, true flags as figureHandles in ElementQueries; only the item type
     * differs.
     */
    @Nonnull
    public final Decorator<Node2, FigureHandle>
        figureHandles()
    {
        return new Decorator<Node2, FigureHandle>(
            Node2.class,
            FigureHandle.class,
            this.rendererHolder,
            false, true);
    }
    
    /**
     * Same interface and flags as nodeAccess in ElementQueries, applied to Node2 items.
     */
    @Nonnull
    public final Decorator<Node2, NodeAccess>
        nodeAccess()
    {
        return new Decorator<Node2, NodeAccess>(
            Node2.class,
            NodeAccess.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Node2, PopupFilter>
        popupFilters()
    {
        return new Decorator<Node2, PopupFilter>(
            Node2.class,
            PopupFilter.class,
            this.rendererHolder,
            false, true);
    }
    
    @Nonnull
    public final Decorator<Node2, InputFilter>
        inputFilters()
    {
        return new Decorator<Node2, InputFilter>(
            Node2.class,
            InputFilter.class,
            this.rendererHolder,
            false, true);
    }
    
    @Nonnull
    public final Decorator<Node2, ValueMapper>
        valueMappers()
    {
        return new Decorator<Node2, ValueMapper>(
            Node2.class,
            ValueMapper.class,
            this.rendererHolder,
            true, true);
    }
    
    @Nonnull
    public final Decorator<Node2, ViewItemMarker>
        viewItemMarkers()
    {
        return new Decorator<Node2, ViewItemMarker>(
            Node2.class,
            ViewItemMarker.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Node2, ViewportListener>
        viewportListeners()
    {
        return new Decorator<Node2, ViewportListener>(
            Node2.class,
            ViewportListener.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Node2, ItemCollection>
        itemCollections()
    {
        return new Decorator<Node2, ItemCollection>(
            Node2.class,
            ItemCollection.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Node2, HoverProviderFactory>
        hoverProviderFactories()
    {
        return new Decorator<Node2, HoverProviderFactory>(
            Node2.class,
            HoverProviderFactory.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Node2, ShapeResolver>
        shapeResolvers()
    {
        return new Decorator<Node2, ShapeResolver>(
            Node2.class,
            ShapeResolver.class,
            this.rendererHolder,
            true, true);
    }
    
    /**
     * Defaults isCollectionType to false. For example, query(ElementVisitor.class, true) matches
     * elementVisitors().
     */
    @Nonnull
    public final <TInterface> Decorator<Node2, TInterface>
        query(
            Class<TInterface> interfaceType,
            boolean isEqualityConstrained)
    {
        return this.query(interfaceType, isEqualityConstrained, false);
    }
    
    /**
     * Uses true, false, so query(PathSource.class) builds the same configuration as pathSources().
     */
    @Nonnull
    public final <TInterface> Decorator<Node2, TInterface>
        query(Class<TInterface> interfaceType)
    {
        return this.query(interfaceType, true, false);
    }
    
    /**
     * General form. The flags reach the Decorator as its fourth and fifth arguments, in
     * declaration order.
     */
    @Nonnull
    public final <TInterface> Decorator<Node2, TInterface>
        query(
            Class<TInterface> interfaceType,
            boolean isEqualityConstrained,
            boolean isCollectionType)
    {
        return new Decorator<Node2, TInterface>(
            Node2.class,
            interfaceType,
            this.rendererHolder,
            isEqualityConstrained,
            isCollectionType);
    }
    
	/**
	 * Registers the node under the Node2 key. This requires a non-null registry: with the null one
	 * the constructor accepts, the call throws NullPointerException instead of being skipped as in
	 * ElementQueries.
	 */
	public final void register(@Nonnull Registration node)
    {
	    this.rendererHolder.register(Node2.class, node);
    }
    
    /**
     * Both flags on, like itemPositionProviders.
     */
    @Nonnull
    public Decorator<Node2, PointerRecognizer>
        pointerRecognizers()
    {
        return new Decorator<Node2, PointerRecognizer>(
            Node2.class,
            PointerRecognizer.class,
            this.rendererHolder,
            true, true);
    }
}
