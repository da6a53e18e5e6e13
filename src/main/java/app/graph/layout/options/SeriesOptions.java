/*
 * Holds per-node double weights and a style for a tree map layout and binds them onto a layout
 * output. Both getters create their object the first time they are called. Each add method passes
 * a function, key-value source, constant or Map to the same weight map. configure binds the
 * weights under TreeMapLayout.NODE_WEIGHT_KEY and the style under CachedState.KEY.
 */
package app.graph.layout.options;

import app.binding.KeyValueAccess;
import app.binding.Node2;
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

public class SeriesOptions extends Bindings
{
    @Nonnull
    public final CapacityMap<Node2, Double> getValues() {
        CapacityMap<Node2, Double> map;
        // Creating the map on first access lets callers chain add calls without setting up the map
        // themselves.
        if (values != null)
            map = values;
        else
            values = map = new CapacityMap<>(Double.class);
        return map;
    }
    
    public final void setValues(@Nonnull CapacityMap<Node2, Double> value) {
        this.values = value;
    }
    
    public final void addFunction(@Nullable Function<Node2, Double> function) {
        getValues().setFunction(function);
    }
    public final void addSource(@Nonnull KeyValueAccess<Node2, Double> source) {
        getValues().setMapper(source);
    }
    public final void addValue(double value) {
        getValues().setValue(value);
    }
    public final void addMap(@Nullable Map<Node2, Double> map) {
        getValues().setMap(map);
    }
    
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
    
    private CapacityMap<Node2, Double> values;
    private CachedState style;

    @Deprecated
    @Marker
    @Override
    protected void configure(Output output, Layouter layouter, NodeCopier copier) {
        // The fields are read directly here, so a weight map or style that was never set or
        // fetched through its getter is bound as null.
        bindMapping(output, TreeMapLayout.NODE_WEIGHT_KEY, values);
        bindValue(output, CachedState.KEY, style);
    }
}
