package app.bus.routing;

import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Listener;
import app.graph2.CachedState;
import app.graph2.TypeKey;
import app.layout.Attribute;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.ColorKeys;
import app.layout.EdgeLabel;
import app.layout.EdgeLabel2;
import app.layout.EntryList;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.util.Marker;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PlotSeries extends Bindings {
    private EntryList<Component2> xValues;

    private CapacityMap<Component2, LabelOptions> labelsA;

    private CapacityMap<Component2, EdgeLabel> colorsA;

    private CapacityMap<Component2, EdgeLabel> colorsB;

    private CapacityMap<Component2, Collection<Attribute>> listA;

    private CapacityMap<Component2, Collection<Attribute>> listB;

    private CapacityMap<Listener, EdgeLabel2> markers;

    private CachedState style;

    /**
     * Registers the key on the list and returns the same list, so it can be used inside the lazy
     * initialiser.
     */
    private static EntryList<Component2> withDefaultKey(EntryList<Component2> list, TypeKey<Boolean> key) {
        list.addKey(key);
        return list;
    }

    public @Nonnull
    final EntryList<Component2> getXValues() {
        // Created on first access with DefaultAffectedEdgesKey already registered, so configure
        // binds it under that key.
        return xValues != null ? xValues : (xValues = withDefaultKey(new EntryList<>(), BusRouter.DefaultAffectedEdgesKey));
    }

    public final void setXValues(@Nonnull EntryList<Component2> column) {
        this.xValues = column;
    }

    public final void setXValuesStore(@Nullable KeyValueAccess<Component2, Boolean> store) {
        // Adds the store as another source on the list instead of replacing the existing ones.
        getXValues().add(store);
    }

    public final void setXValuesFilter(@Nullable Predicate<Component2> filter) {
        getXValues().filter(filter);
    }

    public final void addXValues(@Nullable Iterable<Component2> entries) {
        getXValues().add(entries);
    }

    public final void addXValue(@Nullable Component2 column) {
        getXValues().add(column);
    }

    public @Nonnull
    final CapacityMap<Component2, LabelOptions> getLabelsA() {
        // Each mapping below is created lazily with its value class, so getters never return null
        // unless a setter passed null.
        return labelsA != null ? labelsA : (labelsA = new CapacityMap<>(LabelOptions.class));
    }

    public final void setLabelsA(@Nonnull CapacityMap<Component2, LabelOptions> column) {
        this.labelsA = column;
    }

    public final void setLabelsFunction(@Nullable Function<Component2, ? extends LabelOptions> function) {
        getLabelsA().setFunction((Function<Component2, LabelOptions>) function);
    }

    public final void setLabelsStore(@Nonnull KeyValueAccess<Component2, ? extends LabelOptions> store) {
        getLabelsA().setStore((KeyValueAccess<Component2, LabelOptions>) store);
    }

    /**
     * Appends a constant value instead of replacing the map.
     */
    public final void addLabel(@Nullable LabelOptions column) {
        getLabelsA().add(column);
    }

    public final void setLabelsMap(@Nullable Map<Component2, ? extends LabelOptions> map) {
        getLabelsA().setMap((Map<Component2, LabelOptions>) map);
    }

    public @Nonnull
    final CapacityMap<Component2, EdgeLabel> getColorsA() {
        return colorsA != null ? colorsA : (colorsA = new CapacityMap<>(EdgeLabel.class));
    }

    public final void setColorsA(@Nonnull CapacityMap<Component2, EdgeLabel> f) {
        this.colorsA = f;
    }

    public final void setColorsAFunction(@Nullable Function<Component2, ? extends EdgeLabel> function) {
        getColorsA().setFunction((Function<Component2, EdgeLabel>) function);
    }

    public final void setColorsAStore(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> store) {
        getColorsA().setStore((KeyValueAccess<Component2, EdgeLabel>) store);
    }

    public final void addColorA(@Nullable EdgeLabel column) {
        getColorsA().add(column);
    }

    public final void setColorsAMap(@Nullable Map<Component2, ? extends EdgeLabel> map) {
        getColorsA().setMap((Map<Component2, EdgeLabel>) map);
    }

    public @Nonnull
    final CapacityMap<Component2, EdgeLabel> getColorsB() {
        return colorsB != null ? colorsB : (colorsB = new CapacityMap<>(EdgeLabel.class));
    }

    public final void setColorsB(@Nonnull CapacityMap<Component2, EdgeLabel> column) {
        this.colorsB = column;
    }

    public final void setColorsBFunction(@Nullable Function<Component2, ? extends EdgeLabel> function) {
        getColorsB().setFunction((Function<Component2, EdgeLabel>) function);
    }

    public final void setColorsBStore(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> store) {
        getColorsB().setStore((KeyValueAccess<Component2, EdgeLabel>) store);
    }

    public final void addColorB(@Nullable EdgeLabel column) {
        getColorsB().add(column);
    }

    public final void setColorsBMap(@Nullable Map<Component2, ? extends EdgeLabel> map) {
        getColorsB().setMap((Map<Component2, EdgeLabel>) map);
    }

    public @Nonnull
    final CapacityMap<Component2, Collection<Attribute>> getListA() {
        // The raw Collection class is passed because a generic class literal cannot be written.
        return listA != null ? listA : (listA = new CapacityMap<>(Collection.class));
    }

    public final void setListA(@Nonnull CapacityMap<Component2, Collection<Attribute>> f) {
        this.listA = f;
    }

    public final void setListAFunction(@Nullable Function<Component2, ? extends Collection<? extends Attribute>> function) {
        // The double cast through a wildcard type allows narrowing the wildcard element type,
        // which a direct cast rejects.
        getListA().setFunction((Function<Component2, Collection<Attribute>>) (Function<?, ?>) function);
    }

    public final void setListAStore(@Nonnull KeyValueAccess<Component2, ? extends Collection<? extends Attribute>> store) {
        // Same wildcard double cast as the function setter, applied to the store.
        getListA().setStore((KeyValueAccess<Component2, Collection<Attribute>>) (KeyValueAccess<Component2, ?>) store);
    }

    public final void addListA(@Nullable Collection<Attribute> column) {
        getListA().add(column);
    }

    public final void setListAMap(@Nullable Map<Component2, ? extends Collection<? extends Attribute>> map) {
        // Casting through Map<?, ?> lets a map with wildcard value types be stored as
        // Map<Component2, Collection<Attribute>>.
        getListA().setMap((Map<Component2, Collection<Attribute>>) (Map<?, ?>) map);
    }

    public @Nonnull
    final CapacityMap<Component2, Collection<Attribute>> getListB() {
        return listB != null ? listB : (listB = new CapacityMap<>(Collection.class));
    }

    public final void setListB(@Nonnull CapacityMap<Component2, Collection<Attribute>> f) {
        this.listB = f;
    }

    public final void setListBFunction(@Nullable Function<Component2, ? extends Collection<? extends Attribute>> function) {
        getListB().setFunction((Function<Component2, Collection<Attribute>>) (Function<?, ?>) function);
    }

    public final void setListBStore(@Nonnull KeyValueAccess<Component2, ? extends Collection<? extends Attribute>> store) {
        getListB().setStore((KeyValueAccess<Component2, Collection<Attribute>>) (KeyValueAccess<Component2, ?>) store);
    }

    public final void addListB(@Nullable Collection<Attribute> column) {
        getListB().add(column);
    }

    public final void setListBMap(@Nullable Map<Component2, ? extends Collection<? extends Attribute>> map) {
        getListB().setMap((Map<Component2, Collection<Attribute>>) (Map<?, ?>) map);
    }

    public @Nonnull
    final CapacityMap<Listener, EdgeLabel2> getMarkers() {
        // Keyed by Listener instead of Component2, unlike the other mappings in this class.
        return markers != null ? markers : (markers = new CapacityMap<>(EdgeLabel2.class));
    }

    public final void setMarkers(@Nonnull CapacityMap<Listener, EdgeLabel2> markers) {
        this.markers = markers;
    }

    public final void setMarkersFunction(@Nullable Function<Listener, ? extends EdgeLabel2> function) {
        getMarkers().setFunction((Function<Listener, EdgeLabel2>) function);
    }

    public final void setMarkersStore(@Nonnull KeyValueAccess<Listener, ? extends EdgeLabel2> markers) {
        getMarkers().setStore((KeyValueAccess<Listener, EdgeLabel2>) markers);
    }

    public final void addMarker(@Nullable EdgeLabel2 markers) {
        getMarkers().add(markers);
    }

    public final void setMarkersMap(@Nullable Map<Listener, ? extends EdgeLabel2> map) {
        getMarkers().setMap((Map<Listener, EdgeLabel2>) map);
    }

    /** Returns the state, creating it on first use. */
    public @Nullable
    final CachedState getStyle() {
        // Created on first use; it can still become null after setStyle(null).
        return style != null ? style : (style = new CachedState());
    }

    /** Sets the state. */
    public final void setStyle(@Nullable CachedState monitor) {
        this.style = monitor;
    }

    @Override
    @Deprecated
    @Marker
    protected void configure(Output geometryManager, Layouter application, NodeCopier copier) {
        // Reads the fields directly, so a list or map that was never accessed is bound as null.
        bindWithDefault(geometryManager, BusRouter.DefaultAffectedEdgesKey, xValues);
        bindMapping(geometryManager, BusRouter.EdgeDescriptorKey, labelsA);
        bindMapping(geometryManager, ColorKeys.COLORS_A, colorsA);
        bindMapping(geometryManager, ColorKeys.COLORS_B, colorsB);
        bindMapping(geometryManager, Attribute.LIST_A, listA);
        bindMapping(geometryManager, Attribute.LIST_B, listB);
        bindMapping(geometryManager, EdgeLabel2.MARKERS, markers);

        // The style is bound last, after all the mappings.
        bindValue(geometryManager, CachedState.STYLE, style);
    }
}
