/*
 * Hands out Decorator objects that pair the Endpoint2 item type with one feature interface and the
 * shared, possibly null, ConverterRegistry. Each named accessor is a fixed preset of the general
 * query method. It builds a fresh Decorator on every call, with its own pair of flags; the query
 * signature names these isEqualityConstrained and isCollectionType. Nothing is cached, so every
 * call gives the caller its own Decorator instance. register is the only member that writes to the
 * registry, and it does so only when a registry exists.
 */
package app.binding;

import app.graph.style.node.PathEffect;
import app.view.ItemCollection;
import app.view.ShapeResolver;
import app.view.ViewItemMarker;
import app.view.ViewportListener;
import app.view.input.FigureHandle;
import app.view.input.Handle;
import app.view.input.HoverProviderFactory;
import app.view.input.InputFilter;
import app.view.input.MarqueePainter;
import app.view.input.PointerRecognizer;
import app.view.input.PopupFilter;
import app.view.input.ResizeListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ElementQueries
{
    /**
     * May be null. It is passed unchanged into every Decorator, and register checks it before use.
     */
    @Nullable private final ConverterRegistry rendererHolder;
    
    /**
     * No validation is done here; a null registry is accepted and affects only register.
     */
    public ElementQueries(
        @Nullable ConverterRegistry rendererHolder)
    {
        this.rendererHolder = rendererHolder;
    }
    
    /**
     * Preset with equality constraint on and collection type off; most accessors in this class use
     * this same true, false pair.
     */
    @Nonnull
    public final Decorator<Endpoint2, Handle>
        handles()
    {
        return new Decorator<Endpoint2, Handle>(
            Endpoint2.class,
            Handle.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Endpoint2, PathEffect>
        pathEffects()
    {
        return new Decorator<Endpoint2, PathEffect>(
            Endpoint2.class,
            PathEffect.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Endpoint2, MarqueePainter>
        marqueePainters()
    {
        return new Decorator<Endpoint2, MarqueePainter>(
            Endpoint2.class,
            MarqueePainter.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Endpoint2, ResizeListener>
        resizeListeners()
    {
        return new Decorator<Endpoint2, ResizeListener>(
            Endpoint2.class,
            ResizeListener.class,
            this.rendererHolder,
            true, false);
    }
    
    /**
     * Uses the opposite flags from handles: not equality constrained, but a collection type.
     * popupFilters and inputFilters use the same pair.
     */
    @Nonnull
    public final Decorator<Endpoint2, FigureHandle>
        figureHandles()
    {
        return new Decorator<Endpoint2, FigureHandle>(
            Endpoint2.class,
            FigureHandle.class,
            this.rendererHolder,
            false, true);
    }
    
    @Nonnull
    public final Decorator<Endpoint2, NodeAccess>
        nodeAccess()
    {
        return new Decorator<Endpoint2, NodeAccess>(
            Endpoint2.class,
            NodeAccess.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Endpoint2, PopupFilter>
        popupFilters()
    {
        return new Decorator<Endpoint2, PopupFilter>(
            Endpoint2.class,
            PopupFilter.class,
            this.rendererHolder,
            false, true);
    }
    
    @Nonnull
    public final Decorator<Endpoint2, InputFilter>
        inputFilters()
    {
        return new Decorator<Endpoint2, InputFilter>(
            Endpoint2.class,
            InputFilter.class,
            this.rendererHolder,
            false, true);
    }
    
    /**
     * Both flags are set here, as for shapeResolvers and pointerRecognizers.
     */
    @Nonnull
    public final Decorator<Endpoint2, ValueMapper>
        valueMappers()
    {
        return new Decorator<Endpoint2, ValueMapper>(
            Endpoint2.class,
            ValueMapper.class,
            this.rendererHolder,
            true, true);
    }
    
    @Nonnull
    public final Decorator<Endpoint2, ViewItemMarker>
        viewItemMarkers()
    {
        return new Decorator<Endpoint2, ViewItemMarker>(
            Endpoint2.class,
            ViewItemMarker.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Endpoint2, ViewportListener>
        viewportListeners()
    {
        return new Decorator<Endpoint2, ViewportListener>(
            Endpoint2.class,
            ViewportListener.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Endpoint2, ItemCollection>
        itemCollections()
    {
        return new Decorator<Endpoint2, ItemCollection>(
            Endpoint2.class,
            ItemCollection.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Endpoint2, HoverProviderFactory>
        hoverProviderFactories()
    {
        return new Decorator<Endpoint2, HoverProviderFactory>(
            Endpoint2.class,
            HoverProviderFactory.class,
            this.rendererHolder,
            true, false);
    }
    
    @Nonnull
    public final Decorator<Endpoint2, ShapeResolver>
        shapeResolvers()
    {
        return new Decorator<Endpoint2, ShapeResolver>(
            Endpoint2.class,
            ShapeResolver.class,
            this.rendererHolder,
            true, true);
    }
    
    /**
     * Defaults isCollectionType to false. For example, query(Handle.class, true) yields the same
     * configuration as handles().
     */
    @Nonnull
    public final <TInterface> Decorator<Endpoint2, TInterface>
        query(
            Class<TInterface> interfaceType,
            boolean isEqualityConstrained)
    {
        return this.query(interfaceType, isEqualityConstrained, false);
    }
    
    /**
     * Defaults to equality constrained true and collection type false, which matches the most
     * common preset.
     */
    @Nonnull
    public final <TInterface> Decorator<Endpoint2, TInterface>
        query(Class<TInterface> interfaceType)
    {
        return this.query(interfaceType, true, false);
    }
    
    /**
     * General form of the presets above. The two flags reach the Decorator as its fourth and fifth
     * arguments, in the order they are declared here.
     */
    @Nonnull
    public final <TInterface> Decorator<Endpoint2, TInterface>
        query(
            Class<TInterface> interfaceType,
            boolean isEqualityConstrained,
            boolean isCollectionType)
    {
        return new Decorator<Endpoint2, TInterface>(
            Endpoint2.class,
            interfaceType,
            this.rendererHolder,
            isEqualityConstrained,
            isCollectionType);
    }
    
	/**
	 * Registers the node under the Endpoint2 key. With a null registry the call does nothing and
	 * raises no error.
	 */
	public final void register(@Nonnull Registration node)
    {
	    if (this.rendererHolder != null)
	    {
	        this.rendererHolder.register(Endpoint2.class, node);
	    }
    }
    
    /**
     * Preset with both flags on.
     */
    @Nonnull
    public Decorator<Endpoint2, PointerRecognizer>
        pointerRecognizers()
    {
        return new Decorator<Endpoint2, PointerRecognizer>(
            Endpoint2.class,
            PointerRecognizer.class,
            this.rendererHolder,
            true, true);
    }
}
