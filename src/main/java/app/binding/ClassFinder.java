/*
 * Builds decorators that pair the Binding type with a requested interface type, all backed by the
 * one converter registry given at construction. The find overloads fill in defaults and all end in
 * the three-argument form. The named shortcuts build the same kind of decorator for fixed
 * interface types, with weak keys and null results not cached. Each call returns a new decorator,
 * so a caller that wants to share one must keep it.
 */
package app.binding;

import app.graph.labels.LabelParameterProvider;
import app.graph.labels.LabelPlacer;
import app.view.ItemCollection;
import app.view.ViewItemMarker;
import app.view.ViewportListener;
import app.view.input.ElementVisitor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class ClassFinder
{
    /**
     * Shared by every decorator this finder builds, and used by unregister; may be null.
     */
    @Nullable
    private final ConverterRegistry provider;

    public ClassFinder(@Nullable final ConverterRegistry provider)
    {
        this.provider = provider;
    }

    @Nonnull
    public final <TInterface> Decorator<Binding , TInterface> find(Class<TInterface> type, boolean weakKeys)
    {
        // Null results are not saved in the cache.
        return find(type, weakKeys,false);
    }

    @Nonnull
    public final <TInterface> Decorator<Binding , TInterface> find(Class<TInterface> type)
    {
        // Weak keys on and null results not cached, the same settings the named shortcuts use.
        return find(type, true,false);
    }

    /**
     *
     * Creates a decorator for labels and the interface TInterface
     *
     * @param type
     *             interface to decorate
     * @param <TInterface>
     *
     * @return decorator for given parameter
     */
    @Nonnull
    public final  <TInterface> Decorator<Binding , TInterface> find(Class<TInterface> type, boolean weakKeys, final boolean saveNullInCache)
    {
        return new Decorator<>(Binding.class, type, this.provider ,weakKeys, saveNullInCache);
    }

    /**
     * Removes the registration from the registry under the Binding type, the same key the
     * decorators are built with.
     */
    public final void unregister(@Nonnull Registration registration) { provider.unregister(Binding.class, registration); }

    @Nonnull
    public final Decorator<Binding , ViewItemMarker> viewItemMarkers()
    {
        return new Decorator<>(Binding.class, ViewItemMarker.class, this.provider ,true, false);
    }
    @Nonnull
    public final Decorator<Binding, ViewportListener> viewportListeners()
    {
        return new Decorator<>(Binding.class, ViewportListener.class, this.provider ,true, false);
    }
    @Nonnull
    public final Decorator<Binding, ItemCollection> itemCollections()
    {
        return new Decorator<>(Binding.class, ItemCollection.class, this.provider ,true, false);
    }
    @Nonnull
    public final Decorator<Binding, LabelPlacer> labelPlacers()
    {
        return new Decorator<>(Binding.class, LabelPlacer.class, this.provider ,true, false);
    }

    @Nonnull
    public final Decorator<Binding, ElementVisitor> elementVisitors()
    {
        return new Decorator<>(Binding.class, ElementVisitor.class, this.provider ,true, false);
    }

    @Nonnull
    public final Decorator<Binding, LabelParameterProvider> labelParameterProviders()
    {
        //noinspection unnecessaryLocalVariable
        final Decorator<Binding, LabelParameterProvider> decorator =
                new Decorator<>(Binding.class, LabelParameterProvider.class, this.provider ,true, false);
        return decorator;
    }
}
