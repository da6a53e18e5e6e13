/*
 * Holds grid settings for a layout run: a grid size, a value table that maps each node to a grid
 * cell, and per-axis tables of column and row indices for each node. configure calls computeLayers
 * first; it resolves a grid and a node-to-cell mapper and binds both into the output. When the
 * value table gives no mapper, the column and row indices grow the grid and feed a caching mapper.
 * The alignment flags are pushed onto the grid only after their setters have been called.
 */
package app.layout;

import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.Reader;
import app.util.Holder;
import app.util.MapUtils;
import app.util.Marker;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Canvas extends Bindings
{
    /**
     * The grid to use; it is created empty on first getSize call, but computeLayers reads the
     * field directly, so a grid that was never set or fetched counts as absent there.
     */
    private Analysis size;
    private FilterBase<Node2, Connector, Analysis> valueTable;
    private CapacityMap<Node2, Integer> xRanges;
    private CapacityMap<Node2, Integer> yRanges;
    /**
     * The alignment flags start true, but each dirty flag turns true only once its setter runs, so
     * configure leaves the grid's selectable setting alone unless the flag was set explicitly,
     * even to the default.
     */
    private boolean xAligned = true, xDirty, yAligned = true, yDirty;

    public final @Nonnull Analysis getSize()
    {
        return size != null ? size : (size = new Analysis());
    }

    public final void setSize(final @Nonnull Analysis value)
    {
        size = value;
    }

    public final @Nonnull FilterBase<Node2, Connector, Analysis> getValueTable()
    {
        // Created lazily with Connector as the value type; computeLayers only uses the table if
        // this getter or a setter has already created it.
        return valueTable != null ? valueTable : (valueTable = new FilterBase<>(Connector.class));
    }

    public final void setValueTable(final @Nonnull FilterBase<Node2, Connector, Analysis> value)
    {
        valueTable = value;
    }

    public final void setValueFunction(final @Nullable Function<Node2, ? extends Connector> value)
    {
        // The casts only drop the wildcard; the table is only read from, so a function over a
        // Connector subtype works here.
        getValueTable().setFunction((Function<Node2, Connector>) value);
    }

    public final void setValueMapper(final @Nonnull KeyValueAccess<Node2, ? extends Connector> value)
    {
        getValueTable().setMapper((KeyValueAccess<Node2, Connector>) value);
    }

    public final void addValue(final @Nullable Connector value)
    {
        getValueTable().setValue(value);
    }

    public final void putValues(final @Nullable Map<Node2, ? extends Connector> value)
    {
        getValueTable().setMap((Map<Node2, Connector>) value);
    }

    public final void setValueBiFunction(final @Nullable BiFunction<Node2, Analysis, ? extends Connector> value)
    {
        getValueTable().setBiFunction((BiFunction<Node2, Analysis, Connector>) value);
    }

    public final @Nonnull CapacityMap<Node2, Integer> getXRanges()
    {
        return xRanges != null ? xRanges : (xRanges = new CapacityMap<>(Integer.class));
    }

    public final void setXRanges(final @Nonnull CapacityMap<Node2, Integer> value)
    {
        xRanges = value;
    }

    public final void setXFunction(final @Nullable Function<Node2, Integer> value)
    {
        getXRanges().setFunction(value);
    }

    public final void setXMapper(final @Nonnull KeyValueAccess<Node2, Integer> value)
    {
        getXRanges().setMapper(value);
    }

    public final void addXValue(final int value)
    {
        getXRanges().setValue(value);
    }

    public final void setXMap(final @Nullable Map<Node2, Integer> value)
    {
        getXRanges().setMap(value);
    }

    public final @Nonnull CapacityMap<Node2, Integer> getYRanges()
    {
        return yRanges != null ? yRanges : (yRanges = new CapacityMap<>(Integer.class));
    }

    public final void setYRanges(final @Nonnull CapacityMap<Node2, Integer> value)
    {
        yRanges = value;
    }

    public final void setYFunction(final @Nullable Function<Node2, Integer> value)
    {
        getYRanges().setFunction(value);
    }

    public final void setYMapper(final @Nonnull KeyValueAccess<Node2, Integer> value)
    {
        getYRanges().setMapper(value);
    }

    public final void addYValue(final int value)
    {
        getYRanges().setValue(value);
    }

    public final void setYMap(final @Nullable Map<Node2, Integer> value)
    {
        getYRanges().setMap(value);
    }

    public final boolean isXAligned()
    {
        return xAligned;
    }

    public final void setXAligned(final boolean aligned)
    {
        xAligned = aligned;
        xDirty = true;
    }

    public final boolean isYAligned()
    {
        return yAligned;
    }

    public final void setYAligned(final boolean aligned)
    {
        yAligned = aligned;
        yDirty = true;
    }

    //--------------------------------------------------
    // config
    //--------------------------------------------------

    @Override @Deprecated @Marker
    public void configure(final Output output, final Layouter layouter, final NodeCopier copier)
    {
        final Holder<Analysis> sizeHolder = new Holder<>();
        final Holder<KeyValueAccess<Node2, Connector>> mapperHolder = new Holder<>();

        // strict is true here, so a missing grid field falls back to the grid stored in the
        // output.
        computeLayers(output, layouter, output.getGraph().getNodes(), true, sizeHolder, mapperHolder);

        // With no grid found and no index tables set, there is nothing to bind, so the output is
        // left untouched.
        if (sizeHolder.value == null)
        {
            return;
        }

        bindStore(output, Analysis.partitionGridKey, KeyValueAccess.constant(sizeHolder.value));

        // The cell mapper can be null when a grid exists but neither a value table nor index
        // tables were set; the grid is still bound alone.
        if (mapperHolder.value != null)
        {
            bindStore(output, Analysis.partitionCellIdKey, mapperHolder.value);
        }

        if (xDirty)
        {
            sizeHolder.value.setColumnsSelectable(isXAligned());
        }

        if (yDirty)
        {
            sizeHolder.value.setRowsSelectable(isYAligned());
        }
    }

    final void computeLayers(final Output output, final Layouter layouter, final Iterable<Node2> nodes, final boolean strict, final Holder<Analysis> sizeHolder, final Holder<KeyValueAccess<Node2, Connector>> mapperHolder)
    {
        sizeHolder.value = lookupSize(output, strict);
        // The value table gets the chance to build a mapper only when a grid was found and the
        // table exists.
        mapperHolder.value = (sizeHolder.value != null && valueTable != null) ? valueTable.buildFilter(output, sizeHolder.value) : null;

        if (sizeHolder.value != null && mapperHolder.value != null)
        {
            // A grid plus a table-built mapper is a complete result, so the index tables are not
            // consulted.
            return;
        }

        final KeyValueAccess<Node2, Integer> xMapper = (xRanges != null) ? xRanges.toMapper() : null;
        final KeyValueAccess<Node2, Integer> yMapper = (yRanges != null) ? yRanges.toMapper() : null;

        if (xMapper == null && yMapper == null)
        {
            return;
        }

        // A missing axis defaults to index 0 for every node, so only the other axis spreads the
        // nodes out.
        final KeyValueAccess<Node2, Integer> m1 = (xMapper != null) ? xMapper : KeyValueAccess.constant(0);
        final KeyValueAccess<Node2, Integer> m2 = (yMapper != null) ? yMapper : KeyValueAccess.constant(0);

        sizeHolder.value = expandSize(nodes, m1, m2, sizeHolder.value);
        // The grid from expandSize replaces any earlier result, and a table-built mapper is
        // discarded in favour of the index mapper.
        mapperHolder.value = new CachedMapper(sizeHolder.value, m1, m2);
    }

    private Analysis lookupSize(final Output output, final boolean strict)
    {
        Object t;

        Analysis r = this.size;

        // The output's stored grid is read only in strict mode; a stored value that is not an
        // Analysis is treated as no grid.
        if(r == null && strict)
        {
            final Reader reader = output.getReader(Analysis.partitionGridKey);

            if (reader != null && (t = reader.read(output.getGraph())) instanceof Analysis)
            {
                r = (Analysis)t;
            }
            else
            {
                r = null;
            }
        }

        return r;
    }

    private static Analysis expandSize(final Iterable<Node2> nodes, final KeyValueAccess<Node2, Integer> xMapper, final KeyValueAccess<Node2, Integer> yMapper, final Analysis size)
    {
        // Starting at -1 means an empty node set gives a count of zero. For example, nodes with
        // column indices 0 and 2 and row index 1 give cols 2 and rows 1, so a new grid gets 2 rows
        // and 3 columns.
        int cols = -1, rows = -1;

        for(final Node2 node : nodes)
        {
            cols = Math.max(cols, xMapper.get(node));
            rows = Math.max(rows, yMapper.get(node));
        }

        if(size != null)
        {
            // The current column count is the start; columns are appended until
            // maximum index plus one is reached, and nothing is removed when the grid is already
            // larger.
            for (int i = size.getColumnList().size(); i < cols + 1; ++i)
            {
                size.addColumn();
            }

            for (int i = size.getRowList().size(); i < rows + 1; ++i)
            {
                size.addRow();
            }

            return size;
        }

        // The constructor takes the row count before the column count.
        return new Analysis(rows + 1, cols + 1);
    }

    /**
     * Read-only node-to-cell lookup that turns a node's column and row indices into the grid's
     * cell. Each distinct index pair is resolved once, and later nodes with the same pair reuse
     * the cached cell, including a cached null.
     */
    private static class CachedMapper implements KeyValueAccess<Node2, Connector>
    {
        private final Analysis size;
        private final KeyValueAccess<Node2, Integer> xMapper, yMapper;
        private final Map<Map.Entry<Integer, Integer>, Connector> cache;

        public CachedMapper(final Analysis size, final KeyValueAccess<Node2, Integer> xMapper, final KeyValueAccess<Node2, Integer> yMapper)
        {
            this.cache = new HashMap<>();
            this.size = size;
            this.xMapper = xMapper;
            this.yMapper = yMapper;
        }

        @Override
        public final Connector get(final Node2 node)
        {
            final int i1 = xMapper.get(node), i2 = yMapper.get(node);

            final Map.Entry<Integer, Integer> k = MapUtils.entry(i1, i2);
            final Holder<Connector> h = new Holder<>();

            if (!MapUtils.lookup(cache, k, h))
            {
                // selectByIndex takes the row index first, so the pair is swapped here.
                h.value = size.selectByIndex(i2, i1);
                cache.put(k, h.value);
            }

            return h.value;
        }

        @Override
        public final void put2(Node2 key, Connector value)
        {
            // The mapper is read-only; cells come only from the grid.
            throw new UnsupportedOperationException();
        }
    }
}
