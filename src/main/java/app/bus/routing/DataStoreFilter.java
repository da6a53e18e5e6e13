package app.bus.routing;

import app.graph2.DefaultReader;
import app.graph2.GraphSnapshot;

/**
 * <code>DataProvider</code> implementation that answers read access
 * with the data stored for the requested item.
 */
class DataStoreFilter extends DefaultReader {

	/**
	 * Each filter has its own store, filled only through put.
	 */
	private GraphSnapshot store = new GraphSnapshot();

	public DataStoreFilter() {
	}

	/**
	 * Returns the data stored for the specified item.
	 * @param forObject data item to query.
	 * @return object value of the specified item.
	 */
	@Override
	public Object read(Object forObject) {
		return store.get(forObject);
	}

	/**
	 * Binds the specified data to the given item and stores it in
	 * an internal map.
	 * @param forObject data item that shall be mapped to the data.
	 * @param data data value to be mapped to the specified item.
	 */
	public void put(Bar forObject, Object data) {
		// Only Bar keys can be stored, while read accepts any object.
		store.put(forObject, data);
	}
}
