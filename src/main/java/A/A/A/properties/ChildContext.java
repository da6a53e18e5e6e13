/*
 * A serialization context nested under a parent. It holds one value, a key registry, and its own
 * optional instances and options, and hands anything it lacks to the parent. Lookups check local
 * instances first, then answer with this object when asked for ChildContext or
 * SerializationContext, and only then ask the parent. getProperty likewise checks local options
 * before the parent. Settings, format and node parsing go straight to the parent.
 */
package A.A.A.properties;

import app.binding.Graph;
import app.binding.TypeMap;
import app.util.DefaultValues;
import app.util.ListEnumerable;
import app.util.ListHolder;
import app.util.ListUtils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Node;

public class ChildContext implements SerializationContext {
    private final Object value;
    private final ListEnumerable<Object> keys;
    private HashMap<Object, Object> options;
    private TypeMap localInstances;
    private SerializationContext parent;

    /**
     * Copies the parent's shared registry and inserts the value at index 0. A parent registry [a,
     * b] becomes [value, a, b], so the newest value is found first.
     */
    public ChildContext(@Nonnull SerializationContext ctx, @Nullable Object value) {
        setParent(ctx);
        this.value = value;
        ArrayList<Object> list = ListUtils.toArrayList(ctx.getSharedRegistry());
        list.add(0, value);
        this.keys = new ListHolder<>(list);
    }

    /**
     * Reuses the parent's registry object instead of copying it. The value is whatever the
     * parent's findInstance reports for Object.
     */
    public ChildContext(@Nonnull SerializationContext ctx) {
        setParent(ctx);
        this.value = ctx.findInstance(Object.class);
        this.keys = ctx.getSharedRegistry();
    }

    @Nonnull
    public final SerializationContext getParent() {
        return this.parent;
    }

    private final void setParent(@Nonnull SerializationContext value) {
        this.parent = value;
    }

    @Override
    public <TLookup> TLookup lookup(Class<TLookup> type) {
        Object result;
        // Locally set instances win over everything else. A null result from the local map falls
        // through to the checks below.
        if (null != this.localInstances && null != (result = this.localInstances.lookup(type))) {
            return (TLookup) result;
        }
        if (type == ChildContext.class) {
            return (TLookup) this;
        }
        if (type == SerializationContext.class) {
            return (TLookup) this;
        }
        return getParent().lookup(type);
    }

    public <T> void setLocalInstance(Class<T> type, T value) {
        if (null == this.localInstances) {
            this.localInstances = new TypeMap();
        }
        this.localInstances.put(type, value);
    }

    public <T> void removeLocalInstance(Class<T> key) {
        if (null != this.localInstances) {
            this.localInstances.remove(key);
        }
    }

    @Override
    public final ListEnumerable<Object> getSharedRegistry() {
        return this.keys;
    }

    @Override
    public final <T> T findInstance(Class<T> type) {
        // Only this context's own value is tested, never the parent's. When the value is not of
        // the requested type, the type's default from DefaultValues is returned.
        if (type.isInstance(this.value)) {
            return (T) this.value;
        }
        return DefaultValues.defaultValue(type);
    }

    @Override
    public final ReadEventHub getSettings() {
        return getParent().getSettings();
    }

    @Override
    public final Graph getFormat() {
        return getParent().getFormat();
    }

    @Override
    @Nullable
    public <T> T getProperty(@Nonnull TypedKey<T> key) {
        if (null != this.options) {
            Object result = this.options.get(key);
            // A missing option, a null one, or one whose value is not of the key's type is skipped
            // and the parent is asked. Setting an option to null therefore exposes the parent's
            // setting again.
            if (key.getType().isInstance(result)) {
                return (T) result;
            }
        }
        return getParent().getProperty(key);
    }

    public <T> void setOption(@Nonnull TypedKey<T> key, @Nullable T value) {
        if (null == this.options) {
            this.options = new HashMap<>();
        }
        this.options.put(key, value);
    }

    public <T> void removeOption(@Nonnull TypedKey<T> key) {
        if (null != this.options) {
            this.options.remove(key);
        }
    }

    @Override
    public <T> T parseNode(Class<T> type, SerializationContext context, Node node) {
        return getParent().parseNode(type, context, node);
    }
}
