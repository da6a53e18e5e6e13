/*
 * Holds an edge-to-LayoutFlags mapping and a CachedState, and attaches both to the geometry output
 * in configure under CachedState.KEY and the edge bundle descriptor key. The mapping is created
 * lazily by getLabels, and every setLabel* method goes through that getter. As a result, giving
 * any source for it creates the CapacityMap.
 */
package app.bus.routing;

import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.graph2.CachedState;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.Keys;
import app.layout.LayoutFlags;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AnnotatedSeries extends Bindings {
    private CachedState style;

    private CapacityMap<Component2, LayoutFlags> labels;

    /** Returns the state, creating it on first use. */
    public @Nullable
    final CachedState getStyle() {
        // On first read this creates the state, so a null stored by setStyle is replaced by a new
        // CachedState on the next call.
        return style != null ? style : (style = new CachedState());
    }

    /** Sets the state. */
    public final void setStyle(@Nullable CachedState monitor) {
        this.style = monitor;
    }

    public @Nonnull
    final CapacityMap<Component2, LayoutFlags> getLabels() {
        // The CapacityMap is built with LayoutFlags.class as its value type. As with getStyle, a
        // null stored through setLabels is replaced here on the next call.
        return labels != null ? labels : (labels = new CapacityMap<>(LayoutFlags.class));
    }

    public final void setLabels(@Nonnull CapacityMap<Component2, LayoutFlags> map) {
        this.labels = map;
    }

    public final void setLabelFunction(@Nullable Function<Component2, ? extends LayoutFlags> function) {
        // The unchecked cast only drops the wildcard so the map can store the function. Its
        // results are still LayoutFlags or subtypes, so values read back keep their type.
        getLabels().setFunction((Function<Component2, LayoutFlags>) function);
    }

    public final void setLabelStore(@Nonnull KeyValueAccess<Component2, ? extends LayoutFlags> store) {
        getLabels().setMapper((KeyValueAccess<Component2, LayoutFlags>) store);
    }

    /**
     * One descriptor for every edge.
     */
    public final void setLabelValue(@Nullable LayoutFlags column) {
        // Passes the single value to CapacityMap.setValue.
        getLabels().setValue(column);
    }

    public final void setLabelMap(@Nullable Map<Component2, ? extends LayoutFlags> map) {
        getLabels().setMap((Map<Component2, LayoutFlags>) map);
    }

    @Override
    @Deprecated
    @Marker
    protected void configure(Output geometryManager, Layouter application, NodeCopier copier) {
        // This reads the style field directly, not getStyle, so configure never creates a state:
        // an untouched field reaches bindValue as null.
        bindValue(geometryManager, CachedState.KEY, style);
        // The labels field is read directly, so a mapping never requested through getLabels is
        // passed to bindMapping as null.
        bindMapping(geometryManager, Keys.EDGE_BUNDLE_DESCRIPTOR_KEY, labels);
    }
}
