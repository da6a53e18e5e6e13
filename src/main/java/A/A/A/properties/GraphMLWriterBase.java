/*
 * Wraps another ViewContext to form one link in a chain: it answers lookups from its own state
 * first and forwards everything else to the wrapped delegate. Each link can carry a current value
 * placed at the front of the graph list, a type registry and a typed property map, both created
 * lazily on first write, and an override for the serializer. getSettings, getContext and writeItem
 * always go straight to the delegate.
 */
package A.A.A.properties;

import app.binding.Graph;
import app.binding.TypeMap;

import app.util.DefaultValues;
import app.util.ListEnumerable;
import app.util.ListHolder;
import app.util.ListUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GraphMLWriterBase implements ViewContext
{
	private final ViewContext delegate;
	private final Object value;
	private final ListEnumerable<Object> values;
	private HashMap<Object, Object> properties;
	private TypeMap lookupRegistry;
	private GraphMLWriterChain elementType;

	public GraphMLWriterBase(@Nonnull ViewContext delegate, @Nullable Object value)
	{
		super();
		this.delegate = delegate;
		this.value = value;
		// Puts value at index 0 of a list built from the delegate's graph list, so this link's
		// value comes before the values of outer links.
		ArrayList<Object> items = ListUtils.toArrayList(delegate.getGraph());
		items.add(0, value);
		this.values = new ListHolder<>(items);
	}

	public GraphMLWriterBase(@Nonnull ViewContext delegate)
	{
		super();
		this.delegate = delegate;
		// Without an explicit value, the link reuses the delegate's current Object and its graph
		// list as they are.
		this.value = delegate.lookup(Object.class);
		this.values = delegate.getGraph();
	}

	@Override
	public <TLookup> TLookup lookupInContext(Class<TLookup> type)
	{
		if (this.lookupRegistry != null)
		{
			Object o = this.lookupRegistry.lookup(type);
			if (o != null)
				return (TLookup)o;
		}
		// A registry hit wins, but a registered null counts as absent. Otherwise ViewContext
		// resolves to this link, and every other type is asked of the delegate.
		return type == ViewContext.class ? (TLookup)this : this.delegate.lookupInContext(type);
	}

	public <T> void putInstance(Class<T> type, @Nullable T instance)
	{
		if (this.lookupRegistry == null)
			this.lookupRegistry = new TypeMap();

		this.lookupRegistry.put(type, instance);
	}

	public <T> void removeInstance(Class<T> type)
	{
		if (this.lookupRegistry != null)
			this.lookupRegistry.remove(type);
	}

	@Override
	public final ListEnumerable<Object> getGraph()
	{
		return this.values;
	}

	@Override
	public final <T> T lookup(Class<T> type)
	{
		// Unlike lookupInContext, this checks only this link's value and never the delegate; on a
		// miss it returns DefaultValues' default for the type.
		return type.isInstance(this.value) ? (T)this.value : DefaultValues.<T>defaultValue(type);
	}

	@Override
	public GraphMLElementVisitor getSettings()
	{
		return this.delegate.getSettings();
	}

	/**
	 * Gets the next context in the chain.
	 *
	 * @return The wrapped {@link ViewContext} instance.
	 */
	@Nonnull
	public final ViewContext getDelegate()
	{
		return this.delegate;
	}

	@Override
	public final GraphMLWriterChain getSerializer()
	{
		// A serializer set through setElementType replaces the delegate's for this link; setting
		// null restores forwarding.
		return (this.elementType != null ? this.elementType : this.delegate.getSerializer());
	}

	public final void setElementType(GraphMLWriterChain eb)
	{
		this.elementType = eb;
	}

	@Override
	public final Graph getContext()
	{
		return this.delegate.getContext();
	}

	@Override
	public <T> T lookupKey(TypedKey<T> key)
	{
		if (this.properties != null)
		{
			Object value = this.properties.get(key);
			// A stored value is used only if it is an instance of the key's type; a missing key or
			// a stored null falls back to the delegate.
			if (key.getType().isInstance(value))
				return (T)value;
		}
		return this.delegate.lookupKey(key);
	}

	public <T> void setProperty(@Nonnull TypedKey<T> key, T value)
	{
		if(this.properties == null)
			this.properties = new HashMap<>();
		this.properties.put(key, value);
	}

	public <T> void removeProperty(@Nonnull TypedKey<T> key)
	{
		if(this.properties != null)
			this.properties.remove(key);
	}

	@Override
	public void writeItem(Type type, ViewContext context, Object obj)
		throws WriteException
	{
		this.delegate.writeItem(type, context, obj);
	}
}
