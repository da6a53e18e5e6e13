/*
 * Collects the per-edge and per-node inputs for a bus routing run and binds them to the geometry
 * output in configure. The inputs are an EntryList of affected edges, five edge-keyed CapacityMaps
 * and one node-keyed CapacityMap, all created lazily by their getters, plus a CachedState. The
 * Function, Store, add and Map methods of each input go through its getter, so calling any of them
 * creates the container. The plain setters replace the container outright. configure reads the
 * fields rather than the getters, so a container never touched reaches its bind call as null.
 */
package app.bus.routing;

import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.CachedState;
import app.graph2.TypeKey;
import app.layout.Attribute;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.Keys;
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
    /**
     * The edges the run applies to. When created by getXValues, the list carries
     * BusRouter.DefaultAffectedEdgesKey as its flag.
     */
    private EntryList<Component2> xValues;

    /**
     * Per-edge EdgeData, bound under BusRouter.EdgeDescriptorKey.
     */
    private CapacityMap<Component2, EdgeData> labelsA;

    /**
     * Per-edge EdgeLabel for the source end, bound under the source port constraint key.
     */
    private CapacityMap<Component2, EdgeLabel> colorsA;

    /**
     * Counterpart of colorsA for the target end, bound under the target port constraint key.
     */
    private CapacityMap<Component2, EdgeLabel> colorsB;

    /**
     * Per-edge collections of Attribute, bound under the source port key; listB does the same for
     * the target port key.
     */
    private CapacityMap<Component2, Collection<Attribute>> listA;

    private CapacityMap<Component2, Collection<Attribute>> listB;

    /**
     * The only node-keyed container here, bound under EdgeLabel2.NODE_CANDIDATES_KEY.
     */
    private CapacityMap<Node2, EdgeLabel2> markers;

    private CachedState style;

    private static EntryList<Component2> withDefaultKey(EntryList<Component2> list, TypeKey<Boolean> key) {
        // The key is set on the list before it is returned, so the lazily created list carries it.
        // A list passed to setXValues is used as is and does not get this key from here.
        list.setFlag(key);
        return list;
    }

    public @Nonnull
    final EntryList<Component2> getXValues() {
        // A null stored through setXValues is replaced here on the next call by a new list
        // carrying the default key.
        return xValues != null ? xValues : (xValues = withDefaultKey(new EntryList<>(), BusRouter.DefaultAffectedEdgesKey));
    }

    public final void setXValues(@Nonnull EntryList<Component2> column) {
        this.xValues = column;
    }

    public final void setXValuesStore(@Nullable KeyValueAccess<Component2, Boolean> store) {
        // Passes the store to EntryList.setMatcher as the source of a Boolean per component.
        getXValues().setMatcher(store);
    }

    public final void setXValuesFilter(@Nullable Predicate<Component2> filter) {
        // Passes the predicate to EntryList.setPredicate.
        getXValues().setPredicate(filter);
    }

    public final void addXValues(@Nullable Iterable<Component2> entries) {
        // Passes the iterable to EntryList.setIterable.
        getXValues().setIterable(entries);
    }

    public final void addXValue(@Nullable Component2 column) {
        // Passes the single component to EntryList.setItem.
        getXValues().setItem(column);
    }

    public @Nonnull
    final CapacityMap<Component2, EdgeData> getLabelsA() {
        // The map is typed by EdgeData.class; a null stored by setLabelsA is replaced on the next
        // call.
        return labelsA != null ? labelsA : (labelsA = new CapacityMap<>(EdgeData.class));
    }

    public final void setLabelsA(@Nonnull CapacityMap<Component2, EdgeData> column) {
        this.labelsA = column;
    }

    public final void setLabelsFunction(@Nullable Function<Component2, ? extends EdgeData> function) {
        // The unchecked cast only drops the wildcard; results remain EdgeData or subtypes.
        getLabelsA().setFunction((Function<Component2, EdgeData>) function);
    }

    public final void setLabelsStore(@Nonnull KeyValueAccess<Component2, ? extends EdgeData> store) {
        getLabelsA().setMapper((KeyValueAccess<Component2, EdgeData>) store);
    }

    public final void addLabel(@Nullable EdgeData column) {
        // Passes one EdgeData to CapacityMap.setValue.
        getLabelsA().setValue(column);
    }

    public final void setLabelsMap(@Nullable Map<Component2, ? extends EdgeData> map) {
        getLabelsA().setMap((Map<Component2, EdgeData>) map);
    }

    public @Nonnull
    final CapacityMap<Component2, EdgeLabel> getColorsA() {
        // Both port constraint maps are typed by EdgeLabel.class and created separately, so the
        // source and target ends never share a map.
        return colorsA != null ? colorsA : (colorsA = new CapacityMap<>(EdgeLabel.class));
    }

    public final void setColorsA(@Nonnull CapacityMap<Component2, EdgeLabel> f) {
        this.colorsA = f;
    }

    public final void setColorsAFunction(@Nullable Function<Component2, ? extends EdgeLabel> function) {
        // Same pattern as the label methods: an unchecked cast that drops the wildcard, then a
        // call on the lazily created map.
        getColorsA().setFunction((Function<Component2, EdgeLabel>) function);
    }

    public final void setColorsAStore(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> store) {
        getColorsA().setMapper((KeyValueAccess<Component2, EdgeLabel>) store);
    }

    public final void addColorA(@Nullable EdgeLabel column) {
        // Passes one EdgeLabel to setValue on the source-end map.
        getColorsA().setValue(column);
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
        getColorsB().setMapper((KeyValueAccess<Component2, EdgeLabel>) store);
    }

    public final void addColorB(@Nullable EdgeLabel column) {
        // Passes one EdgeLabel to setValue on the target-end map.
        getColorsB().setValue(column);
    }

    public final void setColorsBMap(@Nullable Map<Component2, ? extends EdgeLabel> map) {
        getColorsB().setMap((Map<Component2, EdgeLabel>) map);
    }

    public @Nonnull
    final CapacityMap<Component2, Collection<Attribute>> getListA() {
        // The raw Class cast is needed because Collection<Attribute>.class cannot be written in
        // Java. The map is typed only by the Collection class.
        return listA != null ? listA : (listA = new CapacityMap<>((Class) Collection.class));
    }

    public final void setListA(@Nonnull CapacityMap<Component2, Collection<Attribute>> f) {
        this.listA = f;
    }

    public final void setListAFunction(@Nullable Function<Component2, ? extends Collection<? extends Attribute>> function) {
        // The cast goes through Function<?, ?> because the nested wildcard type cannot be cast
        // straight to Function<Component2, Collection<Attribute>>.
        getListA().setFunction((Function<Component2, Collection<Attribute>>) (Function<?, ?>) function);
    }

    public final void setListAStore(@Nonnull KeyValueAccess<Component2, ? extends Collection<? extends Attribute>> store) {
        // Same two-step cast for the store, through KeyValueAccess<Component2, ?>.
        getListA().setMapper((KeyValueAccess<Component2, Collection<Attribute>>) (KeyValueAccess<Component2, ?>) store);
    }

    public final void addListA(@Nullable Collection<Attribute> column) {
        getListA().setValue(column);
    }

    public final void setListAMap(@Nullable Map<Component2, ? extends Collection<? extends Attribute>> map) {
        // Same two-step cast for the map, through Map<?, ?>.
        getListA().setMap((Map<Component2, Collection<Attribute>>) (Map<?, ?>) map);
    }

    public @Nonnull
    final CapacityMap<Component2, Collection<Attribute>> getListB() {
        // Built like listA but as a separate instance, so the source and target port collections
        // stay apart.
        return listB != null ? listB : (listB = new CapacityMap<>((Class) Collection.class));
    }

    public final void setListB(@Nonnull CapacityMap<Component2, Collection<Attribute>> f) {
        this.listB = f;
    }

    public final void setListBFunction(@Nullable Function<Component2, ? extends Collection<? extends Attribute>> function) {
        getListB().setFunction((Function<Component2, Collection<Attribute>>) (Function<?, ?>) function);
    }

    public final void setListBStore(@Nonnull KeyValueAccess<Component2, ? extends Collection<? extends Attribute>> store) {
        getListB().setMapper((KeyValueAccess<Component2, Collection<Attribute>>) (KeyValueAccess<Component2, ?>) store);
    }

    public final void addListB(@Nullable Collection<Attribute> column) {
        getListB().setValue(column);
    }

    public final void setListBMap(@Nullable Map<Component2, ? extends Collection<? extends Attribute>> map) {
        getListB().setMap((Map<Component2, Collection<Attribute>>) (Map<?, ?>) map);
    }

    public @Nonnull
    final CapacityMap<Node2, EdgeLabel2> getMarkers() {
        // Keyed by the model node (Node2) instead of Component2, unlike the other mappings in this class.
        return markers != null ? markers : (markers = new CapacityMap<>(EdgeLabel2.class));
    }

    public final void setMarkers(@Nonnull CapacityMap<Node2, EdgeLabel2> markers) {
        this.markers = markers;
    }

    public final void setMarkersFunction(@Nullable Function<Node2, ? extends EdgeLabel2> function) {
        // The unchecked cast drops the wildcard; results remain EdgeLabel2 or subtypes.
        getMarkers().setFunction((Function<Node2, EdgeLabel2>) function);
    }

    public final void setMarkersStore(@Nonnull KeyValueAccess<Node2, ? extends EdgeLabel2> markers) {
        getMarkers().setMapper((KeyValueAccess<Node2, EdgeLabel2>) markers);
    }

    public final void addMarker(@Nullable EdgeLabel2 markers) {
        // Passes one EdgeLabel2 to setValue on the node-keyed map.
        getMarkers().setValue(markers);
    }

    public final void setMarkersMap(@Nullable Map<Node2, ? extends EdgeLabel2> map) {
        getMarkers().setMap((Map<Node2, EdgeLabel2>) map);
    }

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

    @Override
    @Deprecated
    @Marker
    protected void configure(Output geometryManager, Layouter application, NodeCopier copier) {
        // The affected-edge list is the only input bound with bindWithDefault; the maps use
        // bindMapping.
        bindWithDefault(geometryManager, BusRouter.DefaultAffectedEdgesKey, xValues);
        bindMapping(geometryManager, BusRouter.EdgeDescriptorKey, labelsA);
        // The A members feed the source-end keys and the B members the target-end keys, so
        // swapping them swaps the edge ends.
        bindMapping(geometryManager, Keys.SOURCE_PORT_CONSTRAINT_KEY, colorsA);
        bindMapping(geometryManager, Keys.TARGET_PORT_CONSTRAINT_KEY, colorsB);
        bindMapping(geometryManager, Keys.SOURCE_PORT_KEY, listA);
        bindMapping(geometryManager, Keys.TARGET_PORT_KEY, listB);
        bindMapping(geometryManager, EdgeLabel2.NODE_CANDIDATES_KEY, markers);

        // The style field is read directly, so configure never creates a state and an untouched
        // one is passed as null.
        bindValue(geometryManager, CachedState.KEY, style);
    }
}
