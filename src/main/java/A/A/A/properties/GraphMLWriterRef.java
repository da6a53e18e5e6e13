package A.A.A.properties;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.ChangeListener;
import app.util.QueryIterable;
import app.util.Views;

/**
 * Keeps the objects met while a document is written, to write each object that occurs more than
 * once only once, in the document's shared data, and references to it everywhere else. The first
 * pass registers every object; objects registered twice become shared and get an id. Handlers
 * may give an object the id of an external resource instead.
 */
final class GraphMLWriterRef implements PropertyAccessor
{
    /**
     * Keyed by identity, so equal but distinct objects count as separate occurrences and only the
     * very same instance becomes shared.
     */
    private final Map<Object, Registration> registrations = new IdentityHashMap<>();
    private final Map<Object, Object> wrapped = new IdentityHashMap<>();
    private final List<ChangeListener<Connector>> handlers = new ArrayList<>();
    private ViewContext referenceContext;
    /**
     * Shared ids are "1", "2", ... in the order objects are met a second time.
     */
    private int nextId = 1;

    /** Adds a handler that is asked for external ids of newly met objects. */
    void addHandler(@Nonnull ChangeListener<Connector> handler)
    {
        handlers.add(handler);
    }

    /** Sets the context in which the handlers are asked for external ids. */
    void addHandler(@Nonnull ViewContext context)
    {
        this.referenceContext = context;
    }

    /** Notes that the wrapper stands for the target, so the wrapper is written as the target. */
    void registerWrapper(@Nonnull ViewContext context, @Nonnull Object target, @Nonnull Object wrapper)
    {
        wrapped.put(wrapper, target);
    }

    /** Counts an occurrence of the object. */
    @Nonnull
    RegistrationResult registerItem(@Nonnull ViewContext context, @Nonnull Object item)
    {
        Registration registration = registrations.get(item);
        if (registration != null)
        {
            // The count grows on every further occurrence, but an object is promoted and given an
            // id only once.
            registration.count++;
            // External registrations keep the id their handler gave; only objects not yet shared
            // become internal.
            if (registration.category == ResolvedItem.NONE)
            {
                registration.category = ResolvedItem.INTERNAL;
                registration.name = Integer.toString(nextId++);
            }
            return RegistrationResult.DUPLICATE;
        }
        registration = new Registration(item);
        registrations.put(item, registration);
        // A context set with addHandler takes precedence over the one of the registration.
        Connector query = new Connector(referenceContext != null ? referenceContext : context, item);
        for (ChangeListener<Connector> handler : handlers)
        {
            handler.onChanged(this, query);
            // The first handler that cancels the query decides the external id; later handlers are
            // not asked.
            if (query.isCancelled())
            {
                registration.category = ResolvedItem.EXTERNAL;
                registration.name = query.getId();
                break;
            }
        }
        return RegistrationResult.NEW;
    }

    /** @return The registration of a shared or external object, or of the one a wrapper stands for; null for other objects. */
    @Nullable
    WriteItem getReference(@Nonnull ViewContext context, @Nullable Object source)
    {
        // A wrapper is resolved one level to its target before the lookup.
        Object target = source != null && wrapped.containsKey(source) ? wrapped.get(source) : source;
        Registration registration = target != null ? registrations.get(target) : null;
        // Objects met only once give null, so they are written in place instead of as a reference.
        return registration != null && registration.category != ResolvedItem.NONE ? registration : null;
    }

    /** @return The shared objects that are written in the document's shared data. */
    @Nonnull
    Iterable<WriteItem> getItems()
    {
        // External objects are left out because they are not written into the shared data.
        // IdentityHashMap has no defined order, so neither does this list.
        List<WriteItem> items = new ArrayList<>();
        for (Registration registration : registrations.values())
        {
            if (registration.category == ResolvedItem.INTERNAL)
            {
                items.add(registration);
            }
        }
        return items;
    }

    @Nonnull
    @Override
    public ResolvedItem resolveItem(@Nonnull ViewContext view, @Nonnull Object instance)
    {
        WriteItem registration = getReference(view, instance);
        return registration != null ? registration.getCategory() : ResolvedItem.NONE;
    }

    @Override
    public void storeItem(@Nonnull ViewContext view, @Nonnull Object row)
    {
        registerItem(view, row);
    }

    @Nonnull
    @Override
    public QueryIterable<WriteItem> listItems()
    {
        List<WriteItem> items = new ArrayList<>();
        for (Registration registration : registrations.values())
        {
            // Unlike getItems, this includes external objects as well as shared ones.
            if (registration.category != ResolvedItem.NONE)
            {
                items.add(registration);
            }
        }
        return Views.asQuery(items);
    }

    @Nullable
    @Override
    public WriteItem fetchItem(@Nonnull ViewContext graph, @Nullable Object keys)
    {
        return getReference(graph, keys);
    }

    /** The registration of one object. */
    private static final class Registration implements WriteItem
    {
        private final Object value;
        private ResolvedItem category = ResolvedItem.NONE;
        private String name;
        private int count = 1;

        Registration(Object value)
        {
            this.value = value;
        }

        @Nonnull
        @Override
        public ResolvedItem getCategory()
        {
            return category;
        }

        @Nonnull
        @Override
        public Object getValue()
        {
            return value;
        }

        @Nonnull
        @Override
        public String getName()
        {
            return name;
        }
    }
}
