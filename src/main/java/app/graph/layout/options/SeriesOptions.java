package app.graph.layout.options;

import app.binding.ItemKey;
import app.binding.KeyValueAccess;
import app.graph2.CachedState;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Option holder whose values mapping and style are created on first read and bound into the layout
 * output by configure.
 */
public class SeriesOptions extends Bindings
{
    /**
     * Never returns null: the first call creates an empty map for Double values and keeps it, so
     * later adders all feed the same map.
     */
    @Nonnull
    public final CapacityMap<ItemKey, Double> getValues() {
        CapacityMap<ItemKey, Double> map;
        if (values != null)
            map = values;
        else
            values = map = new CapacityMap<>(Double.class);
        return map;
    }
    
    public final void setValues(@Nonnull CapacityMap<ItemKey, Double> value) {
        this.values = value;
    }
    
    /**
     * Each adder goes through getValues, so calling one before setValues creates the map that
     * setValues would then replace.
     */
    public final void addFunction(@Nullable Function<ItemKey, Double> function) {
        getValues().useFunction(function);
    }
    public final void addSource(@Nonnull KeyValueAccess<ItemKey, Double> source) {
        getValues().useAccess(source);
    }
    public final void addValue(double value) {
        getValues().useConstant(value);
    }
    public final void addMap(@Nullable Map<ItemKey, Double> map) {
        getValues().useMap(map);
    }
    
    /**
     * Lazily creates a CachedState on first read; after setStyle(null) the next read creates a
     * fresh one.
     */
    @Nullable
    public final CachedState getStyle() {
        CachedState res;
        if (style != null)
            res = style;
        else
            style = res = new CachedState();
        return res;
    }
    
    public final void setStyle(@Nullable CachedState value) {
        this.style = value;
    }
    
    private CapacityMap<ItemKey, Double> values;
    private CachedState style;

    @Deprecated
    @Marker
    @Override
    protected void configure(Output output, Layouter layouter, NodeCopier copier) {
        // Reads the fields directly, not the getters, so an option never read or set is bound as
        // null rather than as an empty default.
        bindMapping(output, OptionKeys.VALUES, values);
        bindValue(output, CachedState.KEY, style);
    }
}
