/*
 * Maps element handles of a RouteSolver to arbitrary values in a HashMap. applyUpdater fills the
 * map by visiting the solver with a StoreUpdater. The updater asks a Context2 for a new value per
 * element and binds any StoreBound value back to its handle and to this store. getElement returns
 * the value stored for the solver's own element, cast to Element2.
 */
package app.graph.cluster;

import java.util.HashMap;
import java.util.Map;

class ElementStore
	implements Context4
{
	protected RouteSolver graph;
	/**
	 * Keys are handles; put replaces an existing value, and get returns null for a handle never
	 * stored.
	 */
	private Map<Object, Object> values;

	public ElementStore(RouteSolver graph)
	{
		this.graph = graph;
		values = new HashMap<>();
	}

	public void clear()
	{
		values.clear();
	}

	public RouteSolver getGraph()
	{
		return graph;
	}

	@Override
	public Element2 getElement()
	{
		return (Element2)get((ElementHandle)graph.getElement());
	}

	public void applyUpdater(Context2 updater)
	{
		EndpointStyleKind.tempBounds(new StoreUpdater(this, updater), graph);
	}

	public void put(ElementHandle handle, Object value)
	{
		values.put(handle, value);
	}

	public Object get(ElementHandle handle)
	{
		return values.get(handle);
	}

	protected static class StoreUpdater
		implements Visitor
	{
		private Context2 updater;
		private final ElementStore owner;

		public StoreUpdater(ElementStore owner, Context2 updater)
		{
			this.owner = owner;
			this.updater = updater;
		}

		@Override
		public void visit(Element2 element)
		{
			// Each visited element must be an ElementHandle, or the cast fails.
			ElementHandle handle = (ElementHandle)element;
			Object value = updater.createValue();
			owner.put(handle, value);
			// Binding happens after the value is stored, so a bound value can already be found
			// through its handle.
			if (value instanceof StoreBound)
			{
				((StoreBound)value).bindHandle(handle);
				((StoreBound)value).bindStore(owner);
			}
		}

	}

}
