package app.graph.labels;

import app.util.Marker;
import app.binding.Binding;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import A.A.A.properties.Validator;
import app.binding.Lookup;
import app.geometry.OrientedRect;
import app.graph.labeling.ParameterListModel;
import app.graph.labeling.GenericLabelModelParameterPair;
import app.graph.labeling.IndexedLabelModel;
import app.util.Errors;
import app.util.QueryIterable;
import app.util.Views;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A label model that wraps a list of label model parameters. Each entry may carry a {@link CandidateDescriptor}
 * that is used for automatic label placement.
 * @see CandidateDescriptor
 * @see CompositeConverter
 */
@app.properties.Binding(name = "GenericLabelModel")
public class ListLabelModel implements LabelModel, LabelParameterProvider, DescriptorProvider, Validator {

    /**
     * The entry returned by createDefaultPosition; it is always the first entry in the list, index
     * 0.
     */
    private final ListEntry defaultEntry;
    private final ArrayList<Appearance> entries = new ArrayList<>();

    /**
     * Creates a new instance whose first entry wraps the specified default parameter.
     * @param defaultParameter The parameter of the default entry.
     */
    public ListLabelModel(@Nonnull Appearance defaultParameter) {
        this(defaultParameter, null);
    }

    /**
     * Creates a new instance whose first entry wraps the specified default parameter.
     * @param defaultParameter The parameter of the default entry.
     * @param landscapeLayoutParameter The descriptor of the default entry, or <code>null</code>.
     */
    public ListLabelModel(@Nonnull Appearance defaultParameter, @Nullable CandidateDescriptor landscapeLayoutParameter) {
        // Checked before any entry is created, so a model never exists without a default entry.
        if (defaultParameter == null) throw Errors.nullNamed("defaultLayoutParameter");

        // The cast holds because addEntryWithParameters always returns a new ListEntry.
        defaultEntry = (ListEntry)addEntryWithParameters(defaultParameter, landscapeLayoutParameter);
    }

    /**
     * Adds a new entry that wraps the specified parameter.
     * @param parameter The wrapped parameter.
     * @return A parameter of this model that refers to the new entry.
     * @see CandidateDescriptor
     */
    @Nonnull
    public final Appearance addEntry(@Nonnull Appearance parameter) {
        return addEntryWithParameters(parameter, null);
    }

    /**
     * Adds a new entry that wraps the specified parameter and carries the specified descriptor.
     * @param parameter The wrapped parameter.
     * @param landscapeLayoutParameter The descriptor of the entry, or <code>null</code>.
     * @return A parameter of this model that refers to the new entry.
     * @see CandidateDescriptor
     */
    @Nonnull
    public final Appearance addEntryWithParameters(@Nonnull Appearance parameter, @Nullable CandidateDescriptor landscapeLayoutParameter) {
        // The entry records its position as the list size before insertion, so indices stay equal
        // to list positions as long as entries are only appended.
        final ListEntry entry = new ListEntry(parameter, this, this.entries.size(), landscapeLayoutParameter);
        this.entries.add(entry);
        return entry;
    }

    @Override
    public final OrientedRect computeBounds(Binding context, Appearance parameter) {
        final ListEntry entry = (ListEntry)parameter;
        // Delegates to the model that owns the wrapped parameter; a parameter that is not a
        // ListEntry fails with a ClassCastException.
        return entry.node.getModel().computeBounds(context, entry.node);
    }

    @Override
    public final Appearance createDefaultPosition() {
        return defaultEntry;
    }

    @Override
    public Lookup getVisibility(Binding context, Appearance parameter) {
        // Only entries carry a descriptor; anything else gets an empty lookup, which yields no
        // descriptor.
        if(parameter instanceof ListEntry) {
            return new LayoutLookup(context, (ListEntry)parameter);
        }
        return Lookup.EMPTY;
    }

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        if(type.isInstance(this)) {
            return (TLookup)this;
        } else if(type == LabelPlacer.class) {
            return (TLookup)LabelBuilder.INSTANCE;
        }
        return null;
    }

    @Override
    public final QueryIterable<Appearance> getParameters(Binding context, LabelModel owner) {
        // Entries are only enumerated for this very model; queries made on behalf of another owner
        // get nothing.
        if(owner == this) {
            return Views.asQuery(this.entries);
        } else {
            return QueryIterable.EMPTY;
        }
    }

    @Override
    public final boolean accepts(ViewContext context, Object value) {
        return true;
    }

    @Override
    public final ValueConverter createValue(ViewContext context, Object value) {
        // This list is filled but not read further in this method.
        final ArrayList<Object> fallbacks = new ArrayList<>(this.entries.size());
for(final Object entry : this.entries){
    if(entry != this.defaultEntry) {
        fallbacks.add(((ListEntry)entry).node);
    }
}
final ParameterListModel converter = new ParameterListModel();
for(final Object entry : this.entries){
    final Appearance fallback = ((ListEntry)entry).node;
    final CandidateDescriptor landscapeLayout = ((ListEntry)entry).getParameters();
    // Entries without their own descriptor are added as the bare wrapped parameter; entries with
    // one are paired with it so the descriptor is kept.
    if(landscapeLayout == null) {
        converter.getParameters().add(fallback);
    } else {
        final GenericLabelModelParameterPair pair = new GenericLabelModelParameterPair();
        pair.setDescriptor(landscapeLayout);
        pair.setParameter(fallback);
        converter.getParameters().add(pair);
    }
}
        return converter;
    }

    /**
     * Gets the entry at the specified index, or the default entry if the index is out of range.
     * @param index The index of the entry.
     * @return The parameter that refers to the entry.
     */
    @Deprecated
    @Marker
    public final Object getEntry(int index) {
        // Any index at or beyond the size yields the default entry, e.g. index 5 with 3 entries. A
        // negative index is not caught and fails in the list.
        return this.entries.size() <= index ? defaultEntry : this.entries.get(index);
    }

    @Nullable
    @Override
    public CandidateDescriptor getParameters(@Nonnull Binding context, @Nonnull Appearance parameter) {
        return (parameter instanceof ListEntry) ? ((ListEntry) parameter).getParameters() : null;
    }

    private static final class LayoutLookup implements Lookup {

        private final Binding frame;
        private final ListEntry listEntry;

        public LayoutLookup(Binding frame, ListEntry listEntry) {
            this.frame = frame;
            this.listEntry = listEntry;
        }


        @Override
        public final <TLookup> TLookup lookup(Class<TLookup> type) {
            if(type == CandidateDescriptor.class) {
                // The entry's own descriptor wins; only when it has none is the wrapped
                // parameter's model asked through its DescriptorProvider, and the result stays
                // null when that model offers none.
                CandidateDescriptor descriptor = listEntry.getParameters();
                if(descriptor == null) {
                    final DescriptorProvider provider = listEntry.node.getModel().lookup(DescriptorProvider.class);
                    if(provider != null) {
                        descriptor = provider.getParameters(frame, listEntry.node);
                    }
                }
                return (TLookup)descriptor;
            }
            return null;
        }
    }

    private static class ListEntry implements Appearance, Validator {
        final Appearance node;
        private final ListLabelModel owner;
        private final int index;
        private final CandidateDescriptor parameters;

        public ListEntry(Appearance node, ListLabelModel owner, int index, CandidateDescriptor parameters) {
            this.node = node;
            this.parameters = parameters;
            this.owner = owner;
            this.index = index;
        }

        final CandidateDescriptor getParameters() {
            return parameters;
        }


        @Override
        public final LabelModel getModel() {
            return this.owner;
        }


        @Override
        public final boolean accepts(Binding context) {
            return this.node.accepts(context);
        }

        @Override
        public final ListEntry clone() {
            // Entries are immutable, so the same instance serves as its own clone.
            return this;
        }

        @Override
        public final boolean accepts(ViewContext context, Object value) {
            return true;
        }

        @Override
        public final ValueConverter createValue(ViewContext context, Object value) {
            // Serialized by position, so reordering the entry list would change what an index
            // refers to.
            return new IndexedLabelModel(index, owner);
        }
    }
}
