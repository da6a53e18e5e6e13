/*
 * Holds two lazily created sets of Component2 filters, a lazily created CachedState style and an
 * optional collection of extra components, and binds them into an Output when configure runs. The
 * convenience methods for each set first fetch it through its getter, which creates an empty
 * NodeSet on first use. They then hand their argument to setMatcher, setPredicate, setIterable or
 * setItem on that set.
 */
package app.layout;

import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.graph2.CachedState;
import app.util.Marker;

import java.util.Collection;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FilterableList extends Bindings {

    private NodeSet<Component2> filters;

    private NodeSet<Component2> secondaryFilters;

    private CachedState style;

    private Collection<Component2> extras;

    @Nonnull
    public final NodeSet<Component2> getFilters() {
        // Creates the set on first access and keeps it, so later calls and the mutators below all
        // work on the same instance until setFilters replaces it.
        if (filters != null) {
            return filters;
        }
        filters = new NodeSet<>();
        return (filters);
    }

    public final void setFilters(@Nonnull NodeSet<Component2> filters) {
        this.filters = filters;
    }

    public final void removeMatchingFilter(@Nullable KeyValueAccess<Component2, Boolean> probe) {
        getFilters().setMatcher(probe);
    }

    public final void addPredicate(@Nullable Predicate<Component2> predicate) {
        getFilters().setPredicate(predicate);
    }

    public final void addAllFilters(@Nullable Iterable<Component2> source) {
        getFilters().setIterable(source);
    }

    public final void addFilter(@Nullable Component2 component) {
        getFilters().setItem(component);
    }

    @Nonnull
    public final NodeSet<Component2> getSecondaryFilters() {
        if (secondaryFilters != null) {
            return secondaryFilters;
        }
        secondaryFilters = new NodeSet<>();
        return (secondaryFilters);
    }

    public final void setSecondaryFilters(@Nonnull NodeSet<Component2> secondaryFilters) {
        this.secondaryFilters = secondaryFilters;
    }

    public final void removeMatchingSecondaryFilter(@Nullable KeyValueAccess<Component2, Boolean> probe) {
        getSecondaryFilters().setMatcher(probe);
    }

    public final void addSecondaryPredicate(@Nullable Predicate<Component2> predicate) {
        getSecondaryFilters().setPredicate(predicate);
    }

    public final void addAllSecondaryFilters(@Nullable Iterable<Component2> source) {
        getSecondaryFilters().setIterable(source);
    }

    public final void addSecondaryFilter(@Nullable Component2 source) {
        getSecondaryFilters().setItem(source);
    }

    @Nullable
    public final CachedState getStyle() {
        // A null field is refilled with a fresh CachedState, so setStyle(null) followed by
        // getStyle returns a new empty state rather than null.
        if (style != null) {
            return style;
        }
        style = new CachedState();
        return (style);
    }

    public final void setStyle(@Nullable CachedState style) {
        this.style = style;
    }

    @Nullable
    public final Collection<Component2> getExtras() {
        return extras;
    }

    public final void setExtras(@Nullable Collection<Component2> extras) {
        this.extras = extras;
    }

    @Marker @Deprecated
    @Override
    protected void configure(Output output, Layouter layout, NodeCopier copier) {
        // Reads the fields directly rather than through the getters, so a set that was never
        // fetched or assigned is bound here as null instead of as an empty set.
        bindItems(output, Keys.FILTERS, filters);
        bindItems(output, Keys.SECONDARY_FILTERS, secondaryFilters);
        bindValue(output, CachedState.KEY, style);
        // Extras are bound only when present, wrapped in a new SelectionSet built from the
        // collection.
        if (getExtras() != null) {
            bindValue(output, Keys.EXTRAS, new SelectionSet(getExtras()));
        }
    }
}
