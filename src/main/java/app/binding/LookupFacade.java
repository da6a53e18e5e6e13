package app.binding;

import app.graph.labels.LabelParameterProvider;
import app.graph.labels.LabelPlacer;
import app.view.ItemCollection;
import app.view.ShapeResolver;
import app.view.ViewItemMarker;
import app.view.ViewportListener;
import app.view.input.ElementVisitor;
import app.view.input.FigureHandle;
import app.view.input.HoverProviderFactory;
import app.view.input.InputFilter;
import app.view.input.PointerRecognizer;
import app.view.input.PopupFilter;
import app.view.input.SnapEventHandler;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates lookup {@link Decorator}s for {@link Binding} items.
 *
 * @see Lookup
 * @see Binding
 */
public final class LookupFacade {
    /**
     * May be null. It is handed to every decorator as is, without a check.
     */
    @Nullable
    private final ConverterRegistry context;

    public LookupFacade(@Nullable ConverterRegistry context) {
        this.context = context;
    }

    /**
     * Creates a decorator for the given interface.
     */
    @Nonnull
    public final <TInterface> Decorator<Binding, TInterface> lookupOf(Class<TInterface> aClass, boolean fallback) {
        // counting defaults to false.
        return lookupOf(aClass, fallback, false);
    }

    /**
     * Creates a decorator for the given interface.
     */
    @Nonnull
    public final <TInterface> Decorator<Binding, TInterface> lookupOf(Class<TInterface> aClass) {
        // The defaults are fallback true and counting false, the same flags as most of the named
        // factories below.
        return lookupOf(aClass, true, false);
    }

    /**
     * Creates a decorator for the given interface.
     */
    @Nonnull
    public final <TInterface> Decorator<Binding, TInterface> lookupOf(Class<TInterface> aClass, boolean fallback, boolean counting) {
        // Every decorator built here uses Binding.class as its item type.
        return new Decorator<>(Binding.class, aClass, context, fallback, counting);
    }

    public final void register(@Nonnull Registration a) {
        context.register(Binding.class, a);
    }

    /**
     * Creates a decorator for {@link NodeAccess}.
     */
    @Nonnull
    public final Decorator<Binding, NodeAccess> cLookup() {
        return new Decorator<>(Binding.class, NodeAccess.class, context, true, false);
    }

    /**
     * Creates a decorator for {@link ViewportListener}.
     */
    @Nonnull
    public final Decorator<Binding, ViewportListener> lbAltLookup() {
        return new Decorator<>(Binding.class, ViewportListener.class, context, true, false);
    }

    /**
     * Creates a decorator for {@link HoverProviderFactory}.
     */
    @Nonnull
    public final Decorator<Binding, HoverProviderFactory> abLookup() {
        return new Decorator<>(Binding.class, HoverProviderFactory.class, context, true, false);
    }


    /**
     * Creates a decorator for {@link PopupFilter}.
     */
    @Nonnull
    public final Decorator<Binding, PopupFilter> ldLookup() {
        // This factory, nbLookup and wLookup pass fallback false and counting true. caLookup,
        // naLookup and lbLookup pass both as true. The rest pass true and false. Keep the pair
        // when adding or editing a factory.
        return new Decorator<>(Binding.class, PopupFilter.class, context, false, true);
    }

    /**
     * Creates a decorator for {@link FigureHandle}.
     */
    @Nonnull
    public final Decorator<Binding, FigureHandle> nbLookup() {
        return new Decorator<>(Binding.class, FigureHandle.class, context, false, true);
    }

    /**
     * Creates a decorator for {@link LabelParameterProvider}.
     */
    @Nonnull
    public final Decorator<Binding, LabelParameterProvider> cHubLookup() {
        return new Decorator<>(Binding.class, LabelParameterProvider.class, context, true, false);
    }

    /**
     * Creates a decorator for {@link InputFilter}.
     */
    @Nonnull
    public final Decorator<Binding, InputFilter> wLookup() {
        return new Decorator<>(Binding.class, InputFilter.class, context, false, true);
    }

    /**
     * Creates a decorator for {@link ShapeResolver}.
     */
    @Nonnull
    public final Decorator<Binding, ShapeResolver> caLookup() {
        return new Decorator<>(Binding.class, ShapeResolver.class, context, true, true);
    }

    /**
     * Creates a decorator for {@link PointerRecognizer}.
     */
    @Nonnull
    public Decorator<Binding, PointerRecognizer> naLookup() {
        return new Decorator<>(Binding.class, PointerRecognizer.class, context, true, true);
    }

    /**
     * Creates a decorator for {@link LabelPlacer}.
     */
    @Nonnull
    public final Decorator<Binding, LabelPlacer> cLinkLookup() {
        return new Decorator<>(Binding.class, LabelPlacer.class, context, true, false);
    }

    /**
     * Creates a decorator for {@link SnapEventHandler}.
     */
    @Nonnull
    public final Decorator<Binding, SnapEventHandler> ebLookup() {
        return new Decorator<>(Binding.class, SnapEventHandler.class, context, true, false);
    }

    /**
     * Creates a decorator for {@link ValueMapper}.
     */
    @Nonnull
    public final Decorator<Binding, ValueMapper> lbLookup() {
        return new Decorator<>(Binding.class, ValueMapper.class, context, true, true);
    }

    /**
     * Creates a decorator for {@link ItemCollection}.
     */
    @Nonnull
    public final Decorator<Binding, ItemCollection> faLookup() {
        return new Decorator<>(Binding.class, ItemCollection.class, context, true, false);
    }

    /**
     * Creates a decorator for {@link ElementVisitor}.
     */
    @Nonnull
    public final Decorator<Binding, ElementVisitor> dbLookup() {
        return new Decorator<>(Binding.class, ElementVisitor.class, context, true, false);
    }


    /**
     * Creates a decorator for {@link ViewItemMarker}.
     */
    @Nonnull
    public final Decorator<Binding, ViewItemMarker> zaLookup() {
        return new Decorator<>(Binding.class, ViewItemMarker.class, context, true, false);
    }


}
