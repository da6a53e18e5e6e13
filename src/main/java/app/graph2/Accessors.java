package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains static methods that return accessor instances.
 */
public final class Accessors
{
    private Accessors()
    {
    }

    /**
     * Creates a accessor from an array of doubles.
     *
     * @param values The values.
     * @return A new accessor instance.
     *
     * @throws NullPointerException if @p values is {@code null}.
     */
    @Nonnull
    public static final Reader fromDoubles(@Nonnull double[] values)
    {
        // Edge-keyed: reads use the edge's index as the array position.
        return new DirectAccessor(values, null, null, null);
    }
    /**
     * Creates a accessor from an array of integers.
     *
     * @param values The values.
     * @return A new accessor instance.
     *
     * @throws NullPointerException if @p values is {@code null}.
     */
    @Nonnull
    public static final Reader fromInts(@Nonnull int[] values)
    {
        return new DirectAccessor(null, values, null, null);
    }

    /**
     * Creates a accessor from an array of booleans.
     *
     * @param values The values.
     * @return A new accessor instance.
     *
     * @throws NullPointerException if @p values is {@code null}.
     */
    @Nonnull
    public static final Reader fromBooleans(@Nonnull boolean[] values)
    {
        return new DirectAccessor(null, null, values, null);
    }
    /**
     * Creates a accessor from an array of objects.
     *
     * @param values The values.
     * @return A new accessor instance.
     *
     * @throws NullPointerException if @p values is {@code null}.
     */
    @Nonnull
    public static final Reader fromObjects(@Nonnull Object[] values)
    {
        return new DirectAccessor(null, null, null, values);
    }

    /**
     * Creates a accessor from various arrays.
     *
     * @param doubleValues The double values.
     * @param intValues The int values.
     * @param booleanValues The boolean values.
     * @param objectValues The object values.
     * @return A new accessor instance.
     */
    @Nonnull
    public static final Reader fromArrays(@Nullable double[] doubleValues, @Nullable int[] intValues, @Nullable boolean[] booleanValues, @Nullable Object[] objectValues)
    {
        // Any array may be null. Only the read method for a null array fails, with
        // NullPointerException.
        return new DirectAccessor(doubleValues, intValues, booleanValues, objectValues);
    }

    /**
     * Creates a accessor from an array of doubles.
     *
     * A @ref Node's index is looked up as the data's index.
     *
     * @param values The values.
     * @return A new accessor instance.
     *
     * @throws NullPointerException if @p values is {@code null}.
     */
    @Nonnull
    public static final Reader lookupDoubles(@Nonnull double[] values)
    {
        // Node-keyed: reads use the node's index as the array position.
        return new IndexedAccessor(values, null, null, null);
    }
    /**
     * Creates a accessor from an array of integers.
     *
     * A @ref Node's index is looked up as the data's index.
     *
     * @param values The values.
     * @return A new accessor instance.
     *
     * @throws NullPointerException if @p values is {@code null}.
     */
    @Nonnull
    public static final Reader lookupInts(@Nonnull int[] values)
    {
        return new IndexedAccessor(null, values, null, null);
    }

    /**
     * Creates a accessor from an array of booleans.
     *
     * A @ref Node's index is looked up as the data's index.
     *
     * @param values The values.
     * @return A new accessor instance.
     *
     * @throws NullPointerException if @p values is {@code null}.
     */
    @Nonnull
    public static final Reader lookupBooleans(@Nonnull boolean[] values)
    {
        return new IndexedAccessor(null, null, values, null);
    }
    /**
     * Creates a accessor from an array of objects.
     *
     * A @ref Node's index is looked up as the data's index.
     *
     * @param values The values.
     * @return A new accessor instance.
     *
     * @throws NullPointerException if @p values is {@code null}.
     */
    @Nonnull
    public static final Reader lookupObjects(@Nonnull Object[] values)
    {
        return new IndexedAccessor(null, null, null, values);
    }

    /**
     * Creates a accessor from various arrays.
     *
     * A @ref Node's index is looked up as the data's index.
     *
     * @param doubleValues The double values.
     * @param intValues The int values.
     * @param booleanValues The boolean values.
     * @param objectValues The object values.
     * @return A new accessor instance.
     */
    @Nonnull
    public static final Reader lookupArrays(@Nullable double[] doubleValues, @Nullable int[] intValues, @Nullable boolean[] booleanValues, @Nullable Object[] objectValues)
    {
        // Any array may be null. Only the read method for a null array fails, with
        // NullPointerException.
        return new IndexedAccessor(doubleValues, intValues, booleanValues, objectValues);
    }

    /**
     * Creates a typed accessor that returns a constant value for every element.
     *
     * @param value The value.
     * @return A new accessor instance.
     */
    @Nonnull
    public static final Reader constant(@Nonnull Object value)
    {
        // The value's type decides which reads work. readDouble and readInt need a Number and
        // readBoolean needs a Boolean; any other type throws ClassCastException.
        return new ConstantAccessor(value);
    }

    /**
     * Creates a object accessor that re-maps the first node of an edge.
     *
     * @param accessor Basis for this accessor; must by non-{@code null}.
     * @return A new accessor instance.
     */
    @Nonnull
    public static final Reader mapFirst(@Nonnull Reader accessor)
    {
        // Items passed to the result must be Edges. The basis is read with the edge's source node.
        return new SwitchAccessor(accessor, true);
    }

    /**
     * Creates a object accessor that re-maps the second node of an edge.
     *
     * @param accessor Basis for this accessor; must by non-{@code null}.
     * @return A new accessor instance.
     */
    @Nonnull
    public static final Reader mapSecond(@Nonnull Reader accessor)
    {
        return new SwitchAccessor(accessor, false);
    }

    /**
     * Creates a boolean accessor that reverses its logical value.
     *
     * @param accessor Basis for this accessor; must by non-{@code null}.
     * @return A new accessor instance.
     */
    @Nonnull
    public static final Reader negate(@Nonnull Reader accessor)
    {
        return new NegatedAccessor(accessor);
    }

    /**
     * Provides means to write to data maps with rollback support.
     */
    @SuppressWarnings("WeakerAccess")
    public static class UndoLog
    {
        /**
         * Constructs a undo log for a graph.
         *
         * @param graph The target graph.
         */
        public UndoLog(@Nonnull Graph graph)
        {
            graph_ = graph;
            log_ = new Guard();
        }

        /**
         * Writes to a data map and saves the original value on the undo log.
         *
         * @param key The key to update.
         * @param accessor Contains new values to write.
         */
        public void writeWithUndo(@Nonnull Object key, @Nonnull Reader accessor)
        {
            // The previous reader is saved before it is replaced, so rollback can restore it.
            log_.add(new UndoEntry(key, graph_.getReader(key)));
            graph_.addReader(key, accessor);
        }

        /**
         * Undo all writes performed using {@link #writeWithUndo}, then clear the undo log.
         */
        public void rollback()
        {
            // When a key was written more than once, the entry applied last wins. The log's
            // iteration order therefore decides which saved reader ends up restored.
            for(Object item : log_) {
                UndoEntry ue = (UndoEntry)item;
                graph_.removeReader(ue.key);
                // A null saved reader leaves the key removed.
                if (ue.accessor != null) graph_.addReader(ue.key, ue.accessor);
            }

            // Clearing keeps a second rollback from reapplying old entries.
            log_.clear();
        }

        private final Graph graph_;
        Guard log_;

        static class UndoEntry
        {
            UndoEntry(Object key, Reader accessor)
            {
                this.key = key;
                this.accessor = accessor;
            }

            Object key;
            Reader accessor;
        }
    }

    /**
     * Adapts a node-keyed reader to edges. Every read casts the item to Edge and forwards the
     * source node (useFirst_) or the target node. A non-Edge item throws ClassCastException.
     */
    static class SwitchAccessor implements Reader
    {
        SwitchAccessor(Reader accessor, boolean useFirst)
        {
            accessor_ = accessor;
            useFirst_ = useFirst;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object read(Object o)
        {
            Edge e = (Edge)o;
            Node2 n = useFirst_ ? e.getSource() : e.getTarget();
            return accessor_.read(n);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean readBoolean(Object o)
        {
            Edge e = (Edge)o;
            Node2 n = useFirst_ ? e.getSource() : e.getTarget();
            return accessor_.readBoolean(n);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int readInt(Object o)
        {
            Edge e = (Edge)o;
            Node2 n = useFirst_ ? e.getSource() : e.getTarget();
            return accessor_.readInt(n);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double readDouble(Object o)
        {
            Edge e = (Edge)o;
            Node2 n = useFirst_ ? e.getSource() : e.getTarget();
            return accessor_.readDouble(n);
        }

        Reader accessor_;
        boolean useFirst_;
    }

    /**
     * Only readBoolean is inverted; the other reads come from DefaultReader.
     */
    static class NegatedAccessor extends DefaultReader
    {
        NegatedAccessor(Reader accessor)
        {
            accessor_ = accessor;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean readBoolean(Object item)
        {
            boolean value = accessor_.readBoolean(item);
            return !value;
        }

        Reader accessor_;
    }

    /**
     * Node-keyed: each read casts the item to Node and uses getIndex() as the array position. A
     * non-Node item throws ClassCastException, and an index past the array end throws
     * ArrayIndexOutOfBoundsException. Reading from an array passed as null throws
     * NullPointerException.
     */
    static class IndexedAccessor implements Reader
    {
        IndexedAccessor(double[] doubleValues, int[] intValues, boolean[] booleanValues, Object[] objectValues)
        {
            this.doubleValues_ = doubleValues;
            this.intValues_ = intValues;
            this.boolValues_ = booleanValues;
            this.objectValues_ = objectValues;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double readDouble(Object item)
        {
            Node2 n = (Node2)item;
            return doubleValues_[n.getIndex()];
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int readInt(Object item)
        {
            Node2 n = (Node2)item;
            return intValues_[n.getIndex()];
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean readBoolean(Object item)
        {
            Node2 n = (Node2)item;
            return boolValues_[n.getIndex()];
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object read(Object item)
        {
            Node2 n = (Node2)item;
            return objectValues_[n.getIndex()];
        }

        double[] doubleValues_;
        int[] intValues_;
        boolean[] boolValues_;
        Object[] objectValues_;
    }

    /**
     * Returns the same value for every item. The item is never inspected, so it may be of any
     * type, or null.
     */
    static class ConstantAccessor extends DefaultReader
    {
        ConstantAccessor(Object value)
        {
            this.value_ = value;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object read(Object item)
        {
            return value_;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double readDouble(Object item)
        {
            return ((Number)value_).doubleValue();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int readInt(Object item)
        {
            return ((Number)value_).intValue();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean readBoolean(Object item)
        {
            // Unboxes the value, so a value that is not a Boolean fails here.
            return (Boolean)value_;
        }

        private Object value_;
    }

    /**
     * Edge-keyed counterpart of IndexedAccessor. Items must be Edges, and getIndex() selects the
     * array slot. The same exceptions apply for wrong types, out-of-range indexes and null arrays.
     */
    static class DirectAccessor implements Reader
    {
        DirectAccessor(double[] doubleValues, int[] intValues, boolean[] booleanValues, Object[] objectValues)
        {
            this.doubles = doubleValues;
            this.ints = intValues;
            this.bools = booleanValues;
            this.objects = objectValues;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public double readDouble(Object item)
        {
            Edge e = (Edge)item;
            return doubles[e.getIndex()];
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int readInt(Object item)
        {
            Edge e = (Edge)item;
            return ints[e.getIndex()];
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean readBoolean(Object item)
        {
            Edge e = (Edge)item;
            return bools[e.getIndex()];
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object read(Object item)
        {
            Edge e = (Edge)item;
            return objects[e.getIndex()];
        }

        double[] doubles;
        int[] ints;
        boolean[] bools;
        Object[] objects;
    }
}
