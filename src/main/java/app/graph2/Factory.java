package app.graph2;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import app.util.Marker;

/**
 * Factory methods for creating node, edge and attribute maps, backed by arrays, by plain maps or by a
 * graph snapshot.
 *
 * @see Marker
 * @see VersionedIntMap
 */
public final class Factory
{
	private Factory()
	{
	}


	/**
	 * A new, empty map.
	 */
	@Nonnull
	public static final <K, V> Map<K,V> emptyMap()
	{
		// A null collection yields a fresh empty HashMap, so each caller gets its own mutable map.
		return mapOfEntries(null);
	}


	/**
	 * A new map, initialized from a collection of Entries. If the provided entries collection is null
	 * or contains no entries, the resulting map is empty.
	 */
	@Nonnull
	public static final <K, V> Map<K, V> mapOfEntries(@Nullable Collection<Map.Entry<K, V>> entries)
	{
		// A null collection leaves the map empty. With duplicate keys the later entry wins, so
		// (a,1),(a,2) gives a=2.
		Map<K,V> temp = new HashMap<>();
		if(entries != null)
		{
			for(Map.Entry<K,V> entry : entries)
				temp.put(entry.getKey(), entry.getValue());
		}
		return temp;
	}


	/**
	 * A new, empty set.
	 */
	@Nonnull
	public static final <T> Collection<T> emptySet()
	{
		return toSet(null);
	}


	/**
	 * A new set, initialized from an iterable of type T. All duplicates are removed, so sets created
	 * through this method may be smaller than iterables of the same size.
	 */
	@Nonnull
	public static final <T> Collection<T> toSet(@Nullable Iterable<T> input)
	{
		// A collection is copied in one step; anything else is iterated. Duplicates collapse
		// either way, so a list of 1, 1, 2 gives a set of size 2.
		if(input instanceof Collection)
			return new HashSet<>((Collection<T>)input);
		Collection<T> ret = new HashSet<>();
		// A null input gives an empty set rather than an error.
		if(input != null)
			input.forEach(ret::add);
		return ret;
	}


	// ====================================================================================================
	// ARRAY MAPS
	@Nonnull
	public static final NodeMap nodeDoubles(@Nonnull double[] array)
	{
		// Only the double array is set, so the int, boolean and Object accessors of this map throw
		// UnsupportedOperationException.
		return new NodeArrayMap(array, null, null, null);
	}


	@Nonnull
	public static final NodeMap nodeInts(@Nonnull int[] array)
	{
		// Only the int array is set, so the other typed accessors throw
		// UnsupportedOperationException.
		return new NodeArrayMap(null, array, null, null);
	}


	@Nonnull
	public static final NodeMap nodeBooleans(@Nonnull boolean[] array)
	{
		return new NodeArrayMap(null, null, array, null);
	}


	@Nonnull
	public static final NodeMap nodeObjects(@Nonnull Object[] array)
	{
		return new NodeArrayMap(null, null, null, array);
	}


	/**
	 * Creates a new NodeMap which wraps a set of 4 arrays, one for each value type supported by the map.
	 * Each accessor reads or writes the array of its type at the index of the given node.
	 *
	 * @param doubleArray A double[] array backing double values.
	 * @param intArray An int[] array backing int values.
	 * @param booleanArray A boolean[] array backing boolean values.
	 * @param objectArray An Object[] array backing Object values.
	 * @return A new NodeMap, with an underlying storage of the provided arrays.
	 */
	@Nonnull
	public static final NodeMap nodeArrays(@Nonnull double[] doubleArray,
	                                 @Nonnull int[] intArray,
	                                 @Nonnull boolean[] booleanArray,
	                                 @Nonnull Object[] objectArray)
	{
		// The arrays are kept as given, not copied, so callers and the map share writes. Each must
		// be long enough for the largest element index.
		return new NodeArrayMap(doubleArray, intArray, booleanArray, objectArray);
	}


	// ====================================================================================================
	// EDGE ARRAY MAPS
	@Nonnull
	public static final EdgeMap edgeDoubles(@Nonnull double[] array)
	{
		// Only the double array is set, so the other typed accessors of this edge map throw
		// UnsupportedOperationException.
		return new EdgeArrayMap(array, null, null, null);
	}


	@Nonnull
	public static final EdgeMap edgeInts(@Nonnull int[] array)
	{
		return new EdgeArrayMap(null, array, null, null);
	}


	@Nonnull
	public static final EdgeMap edgeBooleans(@Nonnull boolean[] array)
	{
		return new EdgeArrayMap(null, null, array, null);
	}


	@Nonnull
	public static final EdgeMap edgeObjects(@Nonnull Object[] array)
	{
		return new EdgeArrayMap(null, null, null, array);
	}


	/**
	 * Creates a new EdgeMap which wraps a set of 4 arrays, one for each value type supported by the map.
	 * Each accessor reads or writes the array of its type at the index of the given edge.
	 *
	 * @param doubleArray A double[] array backing double values.
	 * @param intArray An int[] array backing int values.
	 * @param booleanArray A boolean[] array backing boolean values.
	 * @param objectArray An Object[] array backing Object values.
	 * @return A new EdgeMap, with an underlying storage of the provided arrays.
	 */
	@Nonnull
	public static final EdgeMap edgeArrays(@Nonnull double[] doubleArray,
	                                 @Nonnull int[] intArray,
	                                 @Nonnull boolean[] booleanArray,
	                                 @Nonnull Object[] objectArray)
	{
		// The arrays are stored by reference, so writes show up in the caller's arrays and the
		// other way round.
		return new EdgeArrayMap(doubleArray, intArray, booleanArray, objectArray);
	}


	// ====================================================================================================
	// READER METHODS
	/**
	 * Creates a NodeMap backed by a new GraphSnapshot.
	 */
	@Nonnull
	public static final NodeMap createSourceReadable()
	{
		// Every call builds its own snapshot, so two maps made here never share values.
		return new SourceMap(new GraphSnapshot());
	}


	/**
	 * Creates a NodeMap view of the provided map. Reads and writes go directly to the provided map.
	 */
	@Nonnull
	public static final NodeMap wrapMapAsReadable(@Nonnull Map<Object, Object> source)
	{
		// The map is not copied; later changes to the source are visible through the view.
		return new MapProperty(source);
	}


	/**
	 * Creates an EdgeMap backed by a new GraphSnapshot.
	 */
	@Nonnull
	public static final EdgeMap createSourceProperty()
	{
		// This builds the same map type as createSourceReadable, returned as an EdgeMap.
		return new SourceMap(new GraphSnapshot());
	}


	/**
	 * Creates an EdgeMap view of the provided map. Reads and writes go directly to the provided map.
	 */
	@Nonnull
	public static final EdgeMap wrapMapAsProperty(@Nonnull Map<Object, Object> source)
	{
		return new MapProperty(source);
	}


	/**
	 * Creates a writable map wrapper backed by a new hash map, usable with both nodes and edges.
	 */
	@Nonnull
	public static final AttributeMap createHashMapWritable()
	{
		// The new hash map is reachable only through the returned wrapper.
		return wrapMapAsWritable(new HashMap<>());
	}


	/**
	 * Creates a read- and write-accessible view of the provided map. Reads and writes go directly to the
	 * provided map.
	 */
	@Nonnull
	public static final AttributeMap wrapMapAsWritable(@Nonnull Map<Object, Object> source)
	{
		return new MapProperty(source);
	}


	// ====================================================================================================
	// SPECIALIZED TYPES
	/**
	 * An int-valued map over a reader and a store whose default can be reset at once: each stored entry
	 * remembers the version under which it was written, and entries of an older version read as the default.
	 */
	@Marker @Deprecated
	public static final class VersionedIntMap implements NodeMap, EdgeMap
	{
		@Override public void set (Object elem, double value) { throw new UnsupportedOperationException(); }
		/**
		 * The stored int widens to double, so 7 reads as 7.0.
		 */
		@Override public double readDouble(Object elem) { return getInt(elem); }

		@Override public void set (Object elem, boolean value) { throw new UnsupportedOperationException(); }
		@Override public boolean readBoolean(Object elem) { throw new UnsupportedOperationException(); }

		/**
		 * A non-Number value fails the cast, and a null value fails on unboxing, before any entry
		 * is touched.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public void set(Object elem, Object value) { setInt(elem, ((Number)value).intValue()); }

		/**
		 * An existing entry is found through the reader and updated in place. Only an absent key
		 * makes the store get a new entry, so the reader and the store have to see the same
		 * storage, or every write adds a fresh entry.
		 */
		@Override
		public void set(Object elem, int value)
		{
			IntEntry entry = (IntEntry)source.get(elem);
			if(entry == null)
				store.set(elem, (entry = new IntEntry()));
			entry.value = value;
			// Stamping the current version is what makes the value visible; an entry written
			// before the next setDefault reads as the default again.
			entry.version = version;
		}

		// FUNCTIONALITY
		/**
		 * An entity containing typed value and version integer.
		 */
		static final class IntEntry {
			// public values
			public int version;
			public int value;
		}


		// MEMBER VARIABLES
		/** Current version. */
		private int version;

		/** Default value as a primitive. */
		private int defaultInt;

		/** Default value. */
		private Integer defaultValue;

		/** Reader object, used to look up stored entries. */
		private final Reader source;

		/** Store object, used for write operations to this map. */
		private final EntryStore store;


		// CONSTRUCTOR METHODS
		public VersionedIntMap(AttributeMap wrap, int value)
		{
			// The same attribute map serves as both reader and store, which meets the in-place
			// update rule of setInt.
			this(wrap, wrap, value);
		}


		public VersionedIntMap(Reader source, EntryStore store, int value)
		{
			this.source = source;
			this.store  = store;
			setDefault(value);
		}


		@Override
		public Object read(Object elem)
		{
			@SuppressWarnings("unchecked") IntEntry entry = (IntEntry)source.get(elem);
			// An entry from an older version counts as absent. It is not removed or reset, only
			// ignored.
			return (entry == null || entry.version != version) ? (Object)defaultValue : entry.value;
		}


		@Override
		public int readInt(Object element)
		{
			@SuppressWarnings("unchecked") IntEntry entry = (IntEntry)source.get(element);
			return (entry == null || entry.version != version) ? defaultInt : entry.value;
		}


		/**
		 * Raising the version makes every stored entry stale at once, without visiting them. The
		 * constructor calls this too, so the first version in use is 1, while a new entry starts
		 * at 0 until setInt stamps it.
		 */
		public void setDefault(int defaultValue)
		{
			this.defaultValue = defaultValue;
			this.defaultInt   = defaultValue;
			this.version += 1;
		}
	}


	/**
	 * A double-valued map over a reader and a store whose default can be reset at once: each stored entry
	 * remembers the version under which it was written, and entries of an older version read as the default.
	 */
	@Deprecated
	@Marker
	public static final class VersionedDoubleMap implements NodeMap, EdgeMap
	{
		@Override public void set (Object elem, boolean value) { throw new UnsupportedOperationException(); }
		@Override public boolean readBoolean(Object elem) { throw new UnsupportedOperationException(); }

		/**
		 * Any Number is narrowed to double, so a Long of 2^53 + 1 is stored as 2^53.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public void set(Object elem, Object value) { setDouble(elem, ((Number)value).doubleValue()); }

		/**
		 * Math.rint rounds halves to the even neighbour: 2.5 reads as 2, 3.5 as 4, and -2.5 as -2.
		 */
		@Override public int readInt(Object elem) { return (int)Math.rint(getDouble(elem)); }

		@Override
		public void set(Object elem, int value) {
			setDouble(elem, value);
		}

		@Override
		public void set(Object elem, double value)
		{
			// As in the int map, the entry is reused when the reader finds one, and the store is
			// written only for a new key.
			DoubleEntry entry = (DoubleEntry)source.get(elem);
			if(entry == null)
				store.set(elem, (entry = new VersionedDoubleMap.DoubleEntry()));
			entry.value = value;
			entry.version = version;
		}

		// FUNCTIONALITY
		/**
		 * An entity containing typed value and version integer.
		 */
		static final class DoubleEntry {
			// public values
			public int version;
			public double value;
		}


		// MEMBER VARIABLES
		/** Default value. */
		private Double defaultValue;

		private double defaultDouble;

		/** Current version. */
		private int version;

		/** Reader object, used to look up stored entries. */
		private final Reader source;

		/** Store object, used for write operations to this map. */
		private final EntryStore store;


		// CONSTRUCTOR METHODS

		public VersionedDoubleMap(AttributeMap wrap, double value)
		{
			this(wrap, wrap, value);
		}


		public VersionedDoubleMap(Reader source, EntryStore store, double value)
		{
			this.source = source;
			this.store  = store;
			setDefault(value);
		}


		@Override
		public Object read(Object elem)
		{
			@SuppressWarnings("unchecked") DoubleEntry entry = (DoubleEntry)source.get(elem);
			return (entry == null || entry.version != version) ? (Object)defaultValue : entry.value;
		}


		@Override
		public double readDouble(Object element)
		{
			@SuppressWarnings("unchecked") DoubleEntry entry = (DoubleEntry)source.get(element);
			return (entry == null || entry.version != version) ? defaultDouble : entry.value;
		}


		/**
		 * The primitive and boxed defaults are kept together so get and getDouble agree; the
		 * version bump turns every earlier entry into the default.
		 */
		public void setDefault(double defaultValue)
		{
			this.defaultDouble  = defaultValue;
			this.defaultValue   = defaultValue;
			this.version += 1;
		}
	}


	/**
	 * An Object-valued map over a reader and a store whose default can be reset at once: each stored entry
	 * remembers the version under which it was written, and entries of an older version read as the default
	 * and drop their stale value.
	 */
	private static final class VersionedObjectMap implements NodeMap, EdgeMap
	{
		/**
		 * The primitive setters box and store through set, but the primitive getters throw, so
		 * values here are read back only through get.
		 */
		@Override public void set (Object elem, double value) { this.set(elem, Double.valueOf(value)); }
		@Override public double readDouble(Object elem) { throw new UnsupportedOperationException(); }

		@Override public void set (Object elem, int value) { this.set(elem, Integer.valueOf(value)); }
		@Override public int readInt(Object elem) { throw new UnsupportedOperationException(); }

		@Override public void set (Object elem, boolean value) { this.set(elem, Boolean.valueOf(value)); }
		@Override public boolean readBoolean(Object elem) { throw new UnsupportedOperationException(); }

		@Override
		public void set(Object elem, Object value)
		{
			// The lookup goes through the reader and the insert through the store; both have to
			// reach the same storage for updates to land in place.
			ObjectEntry entry = (ObjectEntry)source.get(elem);
			if(entry == null)
			{
				store.set(elem, (entry = new VersionedObjectMap.ObjectEntry()));
			}
			entry.value = value;
			entry.version = version;
		}

		/**
		 * Sets the default value and starts a new version, so that all previously stored entries read
		 * as the default.
		 */
		public void setDefault(Object defaultValue)
		{
			this.value = defaultValue;
			this.version += 1;
		}


		// FUNCTIONALITY
		/**
		 * An entity containing typed value and version integer.
		 */
		static final class ObjectEntry {
			// public values
			public int version;
			public Object value;
		}


		// MEMBER VARIABLES
		/** Default value. */
		private Object value;

		/** Current version. */
		private int version;

		/** Reader object, used to look up stored entries. */
		private final Reader source;

		/** Store object, used for write operations to this map. */
		private final EntryStore store;


		// CONSTRUCTOR METHODS
		public VersionedObjectMap(AttributeMap wrap, Object value)
		{
			// One map acts as reader and store, so entries found by get are the ones set writes.
			this(wrap, wrap, value);
		}


		public VersionedObjectMap(Reader source, EntryStore store, Object value)
		{
			this.source = source;
			this.store  = store;
			setDefault(value);
		}

		/**
		 * A stale entry has its value cleared so the map no longer holds a reference to it. Its
		 * version is left unchanged, so it keeps reading as the default until set writes it again.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public Object read(Object elem)
		{
			ObjectEntry entry = (ObjectEntry)source.get(elem);
			if(entry == null)
				return this.value;
			if(entry.version != version)
			{
				entry.value = null;
				return this.value;
			}
			return entry.value;
		}
	}


	// ====================================================================================================
	// READERS
	static class SourceMap extends SourceReader implements AttributeMap, NodeMap, EdgeMap
	{
		public SourceMap(GraphSnapshot source) {
			super(source);
		}

		/**
		 * Primitive values are boxed before storage, so the reader's Number checks find them.
		 */
		@Override public void set (Object elem, double value) { source.put(elem, Double.valueOf(value)); }
		@Override public void set    (Object elem, int value)    { source.put(elem, Integer.valueOf(value)); }
		@Override public void set(Object elem, boolean value) { source.put(elem, Boolean.valueOf(value)); }
		@Override public void set(Object elem, Object value) { source.put(elem, value); }
	}


	static class SourceReader implements Reader
	{

		GraphSnapshot source;


		SourceReader(GraphSnapshot source) {
			this.source = source;
		}


		@Override
		public Object read(Object key) {
			return source.get(key);
		}


		/**
		 * A missing or non-Number value reads as 0. A Number is narrowed with intValue, so 2.9
		 * reads as 2.
		 */
		@Override
		public int readInt(Object key) {
			Object result = source.get(key);
			if(!(result instanceof Number))
				return 0;
			return ((Number)result).intValue();
		}


		@Override
		public double readDouble(Object key) {
			Object result = source.get(key);
			if(!(result instanceof Number))
				return 0.0d;
			return ((Number)result).doubleValue();
		}


		/**
		 * Only Boolean.TRUE counts as true; a missing key, null, or any other object reads as
		 * false.
		 */
		@Override
		public boolean readBoolean(Object key) {
			Object result = source.get(key);
			return Boolean.TRUE.equals(result);
		}
	}


	static class MapProperty extends MapReader implements AttributeMap, NodeMap, EdgeMap
	{

		MapProperty(Map<Object, Object> map) {
			super(map);
		}

		/**
		 * Autoboxing stores a Double, Integer or Boolean, which the MapReader getters then accept.
		 */
		@Override public void set (Object elem, double value) { map.put(elem, value); }
		@Override public void set    (Object elem, int value)    { map.put(elem, value); }
		@Override public void set(Object elem, boolean value) { map.put(elem, value); }
		@Override public void set(Object elem, Object value) { map.put(elem, value); }
	}


	static class MapReader implements Reader
	{

		Map<Object, Object> map;
		MapReader(Map<Object, Object> map) {
			this.map = map;
		}
		@Override public Object  read     (Object key) { return map.get(key); }
		/**
		 * Anything but Boolean.TRUE, including null and absent keys, reads as false.
		 */
		@Override public boolean readBoolean(Object key) { return Boolean.TRUE.equals(map.get(key)); }

		/**
		 * A missing or non-Number value reads as 0, and Numbers are truncated through intValue.
		 */
		@Override public int  readInt  (Object key) {
			Object obj = map.get(key);
			if(!(obj instanceof Number))
				return 0;
			return ((Number)obj).intValue();
		}

		@Override
		public double readDouble(Object key) {
			Object obj = map.get(key);
			if(!(obj instanceof Number))
				return 0.0;
			return ((Number)obj).doubleValue();
		}
	}


	// ====================================================================================================
	// ARRAY TYPES
	private static final class EdgeArrayMap implements EdgeMap
	{
		EdgeArrayMap(double[] doubleArray, int[] intArray, boolean[] booleanArray, Object[] objectArray)
		{
			this.doubleValues = doubleArray;
			this.intValues = intArray;
			this.booleanValues = booleanArray;
			this.objectValues = objectArray;
		}


		// PROPERTY METHODS
		@Override
		public double readDouble(Object elem)
		{
			// The element's index selects the slot. An index at or past the array length throws
			// ArrayIndexOutOfBoundsException, which none of the catches handle.
			try { return doubleValues[((Edge) elem).index()]; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Argument must be of type Edge.");
			}
			catch(NullPointerException e) {
				if(elem == null)
					throw new IllegalArgumentException("Argument must be non-null.");
				if(elem instanceof Edge && ((Edge) elem).graph() == null)
					throw new IllegalArgumentException("Argument is not in graph");
				throw new UnsupportedOperationException("Cannot get double from this type of Map!");
			}
		}

		@Override
		public int readInt(Object elem)
		{
			try { return intValues[((Edge)elem).index()]; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Argument must be of type Edge.");
			}
			catch(NullPointerException e) {
				if(elem == null)
					throw new IllegalArgumentException("Argument must be non-null.");
				if(elem instanceof Edge && ((Edge) elem).graph() == null)
					throw new IllegalArgumentException("Argument is not in graph");
				throw new UnsupportedOperationException("Cannot get int from this type of Map!");
			}
		}

		@Override
		public boolean readBoolean(Object elem)
		{
			try { return booleanValues[((Edge) elem).index()]; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Argument must be of type Edge.");
			}
			catch(NullPointerException e) {
				if(elem == null)
					throw new IllegalArgumentException("Argument must be non-null.");
				if(elem instanceof Edge && ((Edge) elem).graph() == null)
					throw new IllegalArgumentException("Argument is not in graph");
				throw new UnsupportedOperationException("Cannot get boolean from this type of Map!");
			}
		}

		@Override
		public Object read(Object elem)
		{
			try { return objectValues[((Edge) elem).index()]; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Argument must be of type Edge.");
			}
			catch(NullPointerException e) {
				if(elem == null)
					throw new IllegalArgumentException("Argument must be non-null.");
				if(elem instanceof Edge && ((Edge) elem).graph() == null)
					throw new IllegalArgumentException("Argument is not in graph");
				throw new UnsupportedOperationException("Cannot get Object from this type of Map!");
			}
		}



		// PROPERTY WRITERS
		@Override
		public void set(Object key, double prop)
		{
			// Writes go straight into the shared array at the edge's index, with the same failure
			// handling as the getters.
			try { doubleValues[((Edge) key).index()] = prop; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Key must be of type Edge.");
			}
			catch(NullPointerException e) {
				if(key == null)
					throw new IllegalArgumentException("Key must be non-null.");
				if(key instanceof Edge && ((Edge) key).graph() == null)
					throw new IllegalArgumentException("Key is not in graph");
				throw new UnsupportedOperationException("Cannot set double in this type of Map!");
			}
		}


		@Override
		public void set(Object key, int prop)
		{
			try { intValues[((Edge) key).index()] = prop; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Key must be of type Edge.");
			}
			catch(NullPointerException e) {
				if(key == null)
					throw new IllegalArgumentException("Key must be non-null.");
				if(key instanceof Edge && ((Edge) key).graph() == null)
					throw new IllegalArgumentException("Key is not in graph");
				throw new UnsupportedOperationException("Cannot set int in this type of Map!");
			}
		}


		@Override
		public void set(Object key, boolean prop)
		{
			try { booleanValues[((Edge) key).index()] = prop; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Key must be of type Edge.");
			}
			catch(NullPointerException e) {
				if(key == null)
					throw new IllegalArgumentException("Key must be non-null.");
				if(key instanceof Edge && ((Edge) key).graph() == null)
					throw new IllegalArgumentException("Key is not in graph");
				throw new UnsupportedOperationException("Cannot set boolean in this type of Map!");
			}
		}


		@Override
		public void set(Object key, Object prop)
		{
			try { objectValues[((Edge) key).index()] = prop; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Key must be of type Edge.");
			}
			catch(NullPointerException e) {
				if(key == null)
					throw new IllegalArgumentException("Key must be non-null.");
				if(key instanceof Edge && ((Edge) key).graph() == null)
					throw new IllegalArgumentException("Key is not in graph");
				throw new UnsupportedOperationException("Cannot set Object in this type of Map!");
			}
		}



		// COMPLEX MEMBERS
		double[] doubleValues;
		int[] intValues;
		boolean[] booleanValues;
		Object[] objectValues;
	}


	static final class NodeArrayMap implements NodeMap
	{

		NodeArrayMap(double[] doubleArray, int[] intArray, boolean[] booleanArray, Object[] objectArray)
		{
			this.doubleValues = doubleArray;
			this.intValues = intArray;
			this.booleanValues = booleanArray;
			this.objectValues = objectArray;
		}


		// PROPERTY METHODS
		@Override
		public double readDouble(Object elem)
		{
			// A non-Node2 argument fails the cast and is reported as an IllegalArgumentException.
			try { return doubleValues[((Node2) elem).index()]; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Argument must be of type Node.");
			}
			catch(NullPointerException e) {
				if(elem == null)
					throw new IllegalArgumentException("Argument must be non-null.");
				if(elem instanceof Node2 && ((Node2) elem).graph() == null)
					throw new IllegalArgumentException("Argument is not in graph");
				throw new UnsupportedOperationException("Cannot get double from this type of Map!");
			}
		}

		@Override
		public int readInt(Object elem)
		{
			try { return intValues[((Node2) elem).index()]; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Argument must be of type Node.");
			}
			catch(NullPointerException e) {
				if(elem == null)
					throw new IllegalArgumentException("Argument must be non-null.");
				if(elem instanceof Node2 && ((Node2) elem).graph() == null)
					throw new IllegalArgumentException("Argument is not in graph");
				throw new UnsupportedOperationException("Cannot get int from this type of Map!");
			}
		}

		@Override
		public boolean readBoolean(Object elem)
		{
			try { return booleanValues[((Node2) elem).index()]; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Argument must be of type Node.");
			}
			catch(NullPointerException e) {
				if(elem == null)
					throw new IllegalArgumentException("Argument must be non-null.");
				if(elem instanceof Node2 && ((Node2) elem).graph() == null)
					throw new IllegalArgumentException("Argument is not in graph");
				throw new UnsupportedOperationException("Cannot get boolean from this type of Map!");
			}
		}

		@Override
		public Object read(Object elem)
		{
			try { return objectValues[((Node2) elem).index()]; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Argument must be of type Node.");
			}
			catch(NullPointerException e) {
				if(elem == null)
					throw new IllegalArgumentException("Argument must be non-null.");
				if(elem instanceof Node2 && ((Node2) elem).graph() == null)
					throw new IllegalArgumentException("Argument is not in graph");
				throw new UnsupportedOperationException("Cannot get Object from this type of Map!");
			}
		}



		// PROPERTY WRITERS
		@Override
		public void set(Object key, double prop)
		{
			// Writes go into the caller's array at the node's index. An index past its end is not
			// caught here.
			try { doubleValues[((Node2) key).index()] = prop; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Key must be of type Node.");
			}
			catch(NullPointerException e) {
				if(key == null)
					throw new IllegalArgumentException("Key must be non-null.");
				if(key instanceof Node2 && ((Node2) key).graph() == null)
					throw new IllegalArgumentException("Key is not in graph");
				throw new UnsupportedOperationException("Cannot set double in this type of Map!");
			}
		}


		@Override
		public void set(Object key, int prop)
		{
			try { intValues[((Node2) key).index()] = prop; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Key must be of type Node.");
			}
			catch(NullPointerException e) {
				if(key == null)
					throw new IllegalArgumentException("Key must be non-null.");
				if(key instanceof Node2 && ((Node2) key).graph() == null)
					throw new IllegalArgumentException("Key is not in graph");
				throw new UnsupportedOperationException("Cannot set int in this type of Map!");
			}
		}


		@Override
		public void set(Object key, boolean prop)
		{
			try { booleanValues[((Node2) key).index()] = prop; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Key must be of type Node.");
			}
			catch(NullPointerException e) {
				if(key == null)
					throw new IllegalArgumentException("Key must be non-null.");
				if(key instanceof Node2 && ((Node2) key).graph() == null)
					throw new IllegalArgumentException("Key is not in graph");
				throw new UnsupportedOperationException("Cannot set boolean in this type of Map!");
			}
		}


		@Override
		public void set(Object key, Object prop)
		{
			try { objectValues[((Node2) key).index()] = prop; }
			catch(ClassCastException e) {
				throw new IllegalArgumentException("Key must be of type Node.");
			}
			catch(NullPointerException e) {
				if(key == null)
					throw new IllegalArgumentException("Key must be non-null.");
				if(key instanceof Node2 && ((Node2) key).graph() == null)
					throw new IllegalArgumentException("Key is not in graph");
				throw new UnsupportedOperationException("Cannot set Object in this type of Map!");
			}
		}



		// COMPLEX MEMBERS
		double[] doubleValues;
		int[] intValues;
		boolean[] booleanValues;
		Object[] objectValues;
	}
}
