/*
 * Holds a set of lazily created CapacityMap instances, one per layout key, that callers fill
 * through paired function, binding, constant and map setters, plus a CachedState, a fallback
 * Canvas and a per-node Canvas map. configure hands each map to bindMapping under its key. Then,
 * if a Canvas map exists, it asks each group node's Canvas, and the fallback for the top level, to
 * compute layers, and gathers their outputs into two per-node stores. Otherwise the fallback
 * configures the binder itself. The setters only change the maps; nothing is bound until configure
 * runs.
 */
package app.layout;

import app.graph2.CachedState;
import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.binding.Graph;
import app.util.Holder;
import app.util.Marker;
import app.util.Stream2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Dominators extends Bindings
{
    /**
     * Created on the first getValueMap call. configure reads the field directly, so if no caller
     * ever touched it, it stays null and is passed to bindMapping as null.
     */
    private CapacityMap<Node2, Layouter> valueMap;

    @Nonnull
    public final CapacityMap<Node2, Layouter> getValueMap()
    {
        // The first call fixes the instance that later add and set calls change, until setValueMap
        // replaces it.
        if (valueMap != null)
            return valueMap;

        valueMap = new CapacityMap<Node2, Layouter>(Layouter.class);

        return valueMap;
    }

    /**
     * Replaces the map outright, so whatever was configured earlier through the add and set
     * methods is no longer used by this object.
     */
    public final void setValueMap(@Nonnull CapacityMap<Node2, Layouter> map)
    {
        this.valueMap = map;
    }

    /**
     * The unchecked cast only widens the wildcard to the type the setter takes. A null fn is
     * forwarded to setFunction as it is.
     */
    public final void addValueFunction(@Nullable Function<Node2, ? extends Layouter> fn)
    {
        getValueMap().setFunction((Function<Node2, Layouter>) fn);
    }

    public final void addValueBinding(@Nonnull KeyValueAccess<Node2, ? extends Layouter> accessor)
    {
        getValueMap().setMapper((KeyValueAccess<Node2, Layouter>) accessor);
    }

    public final void setValue(@Nullable Layouter value)
    {
        getValueMap().setValue(value);
    }

    public final void addValueMap(@Nullable Map<Node2, ? extends Layouter> values)
    {
        getValueMap().setMap((Map<Node2, Layouter>) values);
    }

    /**
     * Same lazy pattern as valueMap, for values bound under EdgeType.KEY.
     */
    private CapacityMap<Node2, EdgeType> oaMap;

    @Nonnull
    public final CapacityMap<Node2, EdgeType> getOaMap()
    {
        if (oaMap != null)
            return oaMap;

        oaMap = new CapacityMap<Node2, EdgeType>(EdgeType.class);

        return oaMap;
    }

    public final void setOaMap(@Nonnull CapacityMap<Node2, EdgeType> map)
    {
        this.oaMap = map;
    }

    public final void addOaFunction(@Nullable Function<Node2, ? extends EdgeType> fn)
    {
        getOaMap().setFunction((Function<Node2, EdgeType>) fn);
    }

    public final void addOaBinding(@Nonnull KeyValueAccess<Node2, ? extends EdgeType> accessor)
    {
        getOaMap().setMapper((KeyValueAccess<Node2, EdgeType>) accessor);
    }

    public final void setOa(@Nullable EdgeType value)
    {
        getOaMap().setValue(value);
    }

    public final void addOaMap(@Nullable Map<Node2, ? extends EdgeType> values)
    {
        getOaMap().setMap((Map<Node2, EdgeType>) values);
    }

    /**
     * Bound under Keys.SOURCE_GROUP_KEY. secondObjectMap below is the TARGET_GROUP_KEY
     * counterpart, with identical accessors.
     */
    private CapacityMap<Component2, Object> objectMap;

    @Nonnull
    public final CapacityMap<Component2, Object> getObjectMap()
    {
        if (objectMap != null)
            return objectMap;

        objectMap = new CapacityMap<Component2, Object>(Object.class);

        return objectMap;
    }

    public final void setObjectMap(@Nonnull CapacityMap<Component2, Object> map)
    {
        this.objectMap = map;
    }

    public final void addObjectFunction(@Nullable Function<Component2, ? extends Object> fn)
    {
        getObjectMap().setFunction((Function<Component2, Object>) fn);
    }

    public final void addObjectBinding(@Nonnull KeyValueAccess<Component2, ? extends Object> accessor)
    {
        getObjectMap().setMapper((KeyValueAccess<Component2, Object>) accessor);
    }

    public final void setObject(@Nullable Object value)
    {
        getObjectMap().setValue(value);
    }

    public final void addObjectMap(@Nullable Map<Component2, ? extends Object> values)
    {
        getObjectMap().setMap((Map<Component2, Object>) values);
    }

    private CapacityMap<Component2, Object> secondObjectMap;

    @Nonnull
    public final CapacityMap<Component2, Object> getSecondObjectMap()
    {
        if (secondObjectMap != null)
            return secondObjectMap;

        secondObjectMap = new CapacityMap<Component2, Object>(Object.class);

        return secondObjectMap;
    }

    public final void setSecondObjectMap(@Nonnull CapacityMap<Component2, Object> map)
    {
        this.secondObjectMap = map;
    }

    public final void addSecondObjectFunction(@Nullable Function<Component2, ? extends Object> fn)
    {
        getSecondObjectMap().setFunction((Function<Component2, Object>) fn);
    }

    public final void addSecondObjectBinding(@Nonnull KeyValueAccess<Component2, ? extends Object> accessor)
    {
        getSecondObjectMap().setMapper((KeyValueAccess<Component2, Object>) accessor);
    }

    public final void setSecondObject(@Nullable Object value)
    {
        getSecondObjectMap().setValue(value);
    }

    public final void addSecondObjectMap(@Nullable Map<Component2, ? extends Object> values)
    {
        getSecondObjectMap().setMap((Map<Component2, Object>) values);
    }

    /**
     * Bound under Keys.SOURCE_PORT_CONSTRAINT_KEY. secondHbMap is the target-side counterpart.
     */
    private CapacityMap<Component2, EdgeLabel> hbMap;

    @Nonnull
    public final CapacityMap<Component2, EdgeLabel> getHbMap()
    {
        if (hbMap != null)
            return hbMap;

        hbMap = new CapacityMap<Component2, EdgeLabel>(EdgeLabel.class);

        return hbMap;
    }

    public final void setHbMap(@Nonnull CapacityMap<Component2, EdgeLabel> map)
    {
        this.hbMap = map;
    }

    public final void addHbFunction(@Nullable Function<Component2, ? extends EdgeLabel> fn)
    {
        getHbMap().setFunction((Function<Component2, EdgeLabel>) fn);
    }

    public final void addHbBinding(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> accessor)
    {
        getHbMap().setMapper((KeyValueAccess<Component2, EdgeLabel>) accessor);
    }

    public final void setHb(@Nullable EdgeLabel value)
    {
        getHbMap().setValue(value);
    }

    public final void addHbMap(@Nullable Map<Component2, ? extends EdgeLabel> values)
    {
        getHbMap().setMap((Map<Component2, EdgeLabel>) values);
    }

    private CapacityMap<Component2, EdgeLabel> secondHbMap;

    @Nonnull
    public final CapacityMap<Component2, EdgeLabel> getSecondHbMap()
    {
        if (secondHbMap != null)
            return secondHbMap;

        secondHbMap = new CapacityMap<Component2, EdgeLabel>(EdgeLabel.class);

        return secondHbMap;
    }

    public final void setSecondHbMap(@Nonnull CapacityMap<Component2, EdgeLabel> map)
    {
        this.secondHbMap = map;
    }

    public final void addSecondHbFunction(@Nullable Function<Component2, ? extends EdgeLabel> fn)
    {
        getSecondHbMap().setFunction((Function<Component2, EdgeLabel>) fn);
    }

    public final void addSecondHbBinding(@Nonnull KeyValueAccess<Component2, ? extends EdgeLabel> accessor)
    {
        getSecondHbMap().setMapper((KeyValueAccess<Component2, EdgeLabel>) accessor);
    }

    public final void setSecondHb(@Nullable EdgeLabel value)
    {
        getSecondHbMap().setValue(value);
    }

    public final void addSecondHbMap(@Nullable Map<Component2, ? extends EdgeLabel> values)
    {
        getSecondHbMap().setMap((Map<Component2, EdgeLabel>) values);
    }

    /**
     * Bound under Keys.SOURCE_PORT_KEY. secondCollectionMap is the target-side counterpart.
     */
    private CapacityMap<Component2, Collection<Attribute>> collectionMap;

    @Nonnull
    @SuppressWarnings("unchecked")
    public final CapacityMap<Component2, Collection<Attribute>> getCollectionMap()
    {
        if (collectionMap != null)
            return collectionMap;

        // Collection.class is a raw Class, so it passes through Class<?> to become
        // Class<Collection<Attribute>>. The unchecked warning this raises is what the annotation
        // suppresses.
        collectionMap = new CapacityMap<Component2, Collection<Attribute>>((Class<Collection<Attribute>>) (Class<?>) Collection.class);

        return collectionMap;
    }

    public final void setCollectionMap(@Nonnull CapacityMap<Component2, Collection<Attribute>> map)
    {
        this.collectionMap = map;
    }

    public final void addCollectionFunction(@Nullable Function<Component2, ? extends Collection<? extends Attribute>> fn)
    {
        // The raw Function step lets the compiler accept turning a wildcard element type into
        // Collection<Attribute>. Nothing is checked at runtime, so the function's collections are
        // used as they are.
        getCollectionMap().setFunction((Function<Component2, Collection<Attribute>>) (Function) fn);
    }

    public final void addCollectionBinding(@Nonnull KeyValueAccess<Component2, ? extends Collection<? extends Attribute>> accessor)
    {
        getCollectionMap().setMapper((KeyValueAccess<Component2, Collection<Attribute>>) (KeyValueAccess) accessor);
    }

    public final void setCollection(@Nullable Collection<Attribute> value)
    {
        getCollectionMap().setValue(value);
    }

    public final void addCollectionMap(@Nullable Map<Component2, ? extends Collection<? extends Attribute>> values)
    {
        getCollectionMap().setMap((Map<Component2, Collection<Attribute>>) (Map) values);
    }

    private CapacityMap<Component2, Collection<Attribute>> secondCollectionMap;

    @Nonnull
    @SuppressWarnings("unchecked")
    public final CapacityMap<Component2, Collection<Attribute>> getSecondCollectionMap()
    {
        if (secondCollectionMap != null)
            return secondCollectionMap;

        secondCollectionMap = new CapacityMap<Component2, Collection<Attribute>>((Class<Collection<Attribute>>) (Class<?>) Collection.class);

        return secondCollectionMap;
    }

    public final void setSecondCollectionMap(@Nonnull CapacityMap<Component2, Collection<Attribute>> map)
    {
        this.secondCollectionMap = map;
    }

    public final void addSecondCollectionFunction(@Nullable Function<Component2, ? extends Collection<? extends Attribute>> fn)
    {
        getSecondCollectionMap().setFunction((Function<Component2, Collection<Attribute>>) (Function) fn);
    }

    public final void addSecondCollectionBinding(@Nonnull KeyValueAccess<Component2, ? extends Collection<? extends Attribute>> accessor)
    {
        getSecondCollectionMap().setMapper((KeyValueAccess<Component2, Collection<Attribute>>) (KeyValueAccess) accessor);
    }

    public final void setSecondCollection(@Nullable Collection<Attribute> value)
    {
        getSecondCollectionMap().setValue(value);
    }

    public final void addSecondCollectionMap(@Nullable Map<Component2, ? extends Collection<? extends Attribute>> values)
    {
        getSecondCollectionMap().setMap((Map<Component2, Collection<Attribute>>) (Map) values);
    }

    /**
     * Bound under EdgeLabel2.NODE_CANDIDATES_KEY.
     */
    private CapacityMap<Node2, EdgeLabel2> nMap;

    @Nonnull
    public final CapacityMap<Node2, EdgeLabel2> getNMap()
    {
        if (nMap != null)
            return nMap;

        nMap = new CapacityMap<Node2, EdgeLabel2>(EdgeLabel2.class);

        return nMap;
    }

    public final void setNMap(@Nonnull CapacityMap<Node2, EdgeLabel2> map)
    {
        this.nMap = map;
    }

    public final void addNFunction(@Nullable Function<Node2, ? extends EdgeLabel2> fn)
    {
        getNMap().setFunction((Function<Node2, EdgeLabel2>) fn);
    }

    public final void addNBinding(@Nonnull KeyValueAccess<Node2, ? extends EdgeLabel2> accessor)
    {
        getNMap().setMapper((KeyValueAccess<Node2, EdgeLabel2>) accessor);
    }

    public final void setN(@Nullable EdgeLabel2 value)
    {
        getNMap().setValue(value);
    }

    public final void addNMap(@Nullable Map<Node2, ? extends EdgeLabel2> values)
    {
        getNMap().setMap((Map<Node2, EdgeLabel2>) values);
    }

    /**
     * Bound with bindValue rather than bindMapping: one value for the whole graph instead of a
     * keyed map.
     */
    private CachedState cSettings;

    @Nullable
    public final CachedState getCSettings()
    {
        // Creates a default CachedState on first read, so after any call to this getter configure
        // binds a real instance. setCSettings(null) clears it again.
        if (cSettings != null)
            return cSettings;

        cSettings = new CachedState();

        return cSettings;
    }

    public final void setCSettings(@Nullable CachedState value)
    {
        this.cSettings = value;
    }

    /**
     * Used for the top level, in one of two ways: through computeLayers alongside gcMap, or by
     * configuring the binder itself when gcMap is null.
     */
    private Canvas fallback;

    @Nonnull
    public final Canvas getFallback()
    {
        if (fallback != null)
            return fallback;

        fallback = new Canvas();

        return fallback;
    }

    public final void setFallback(@Nonnull Canvas value)
    {
        this.fallback = value;
    }

    /**
     * Per-node Canvas source. Whether this field is set decides which branch of configure runs.
     */
    private CapacityMap<Node2, Canvas> gcMap;

    @Nonnull
    public final CapacityMap<Node2, Canvas> getGcMap()
    {
        if (gcMap != null)
            return gcMap;

        gcMap = new CapacityMap<Node2, Canvas>(Canvas.class);

        return gcMap;
    }

    public final void setGcMap(@Nonnull CapacityMap<Node2, Canvas> map)
    {
        this.gcMap = map;
    }

    public final void addGcFunction(@Nullable Function<Node2, ? extends Canvas> fn)
    {
        getGcMap().setFunction((Function<Node2, Canvas>) fn);
    }

    public final void addGcBinding(@Nonnull KeyValueAccess<Node2, ? extends Canvas> accessor)
    {
        getGcMap().setMapper((KeyValueAccess<Node2, Canvas>) accessor);
    }

    public final void setGc(@Nullable Canvas value)
    {
        getGcMap().setValue(value);
    }

    public final void addGcMap(@Nullable Map<Node2, ? extends Canvas> values)
    {
        getGcMap().setMap((Map<Node2, Canvas>) values);
    }

    /**
     * Registers the configured mappings with the binder; per-node layers, when set, are resolved here instead of the fallback.
     */
    @Override
    @Deprecated
    @Marker
    protected void configure(Output binder, final Layouter target, final NodeCopier copier)
    {
        // Each map is passed by field, not by getter, so configure never creates a map. A key
        // whose map was never touched is bound with null.
        bindMapping(binder, MultiplexLayout.LAYOUT_KEY, valueMap);
        bindMapping(binder, EdgeType.KEY, oaMap);
        bindMapping(binder, Keys.SOURCE_GROUP_KEY, objectMap);
        bindMapping(binder, Keys.TARGET_GROUP_KEY, secondObjectMap);
        bindMapping(binder, Keys.SOURCE_PORT_CONSTRAINT_KEY, hbMap);
        bindMapping(binder, Keys.TARGET_PORT_CONSTRAINT_KEY, secondHbMap);
        bindMapping(binder, Keys.SOURCE_PORT_KEY, collectionMap);
        bindMapping(binder, Keys.TARGET_PORT_KEY, secondCollectionMap);
        bindMapping(binder, EdgeLabel2.NODE_CANDIDATES_KEY, nMap);
        bindValue(binder, CachedState.KEY, cSettings);

        // With a Canvas map, the group nodes' Canvases compute layers and their outputs are
        // gathered. Without one, the fallback alone configures the binder. If both are null,
        // neither step runs.
        if (gcMap != null)
        {
            // Turned into a mapper once, so every group-node lookup below goes through the same
            // accessor.
            final KeyValueAccess<Node2, Canvas> gcMapper = gcMap.toMapper();
            final Graph graph = binder.getGraph();
            // Filled across all iterations and bound once after the loop. Children of several
            // groups all land in this one connector map.
            final DefaultValueMap<Node2, Connector> connectorMap = new DefaultValueMap<>(Connector.class);
            final DefaultValueMap<Node2, Analysis> analysisMap = new DefaultValueMap<>(Analysis.class);
            // Only the group nodes of the graph are visited. The result is an ArrayList so the
            // null entry can be appended.
            ArrayList<Node2> nodes = Stream2.copyToList(Stream2.<Node2> where(graph.getNodes(), new Function<Node2, Boolean>()
            {
                @Override
                public Boolean apply(Node2 node)
                {
                    return graph.isGroup(node);
                }
            }));

            // The null entry stands for the top level. It is visited after the group nodes, looks
            // up fallback instead of gcMapper, and tells computeLayers so through its node == null
            // argument.
            if (fallback != null)
                nodes.add(null);

            for (Node2 node : nodes)
            {
                // A group node whose mapper returns null is skipped entirely and gets no entry in
                // either store.
                Canvas mdl = node != null ? gcMapper.get(node) : fallback;

                if (mdl != null)
                {
                    Holder<Analysis> v1 = new Holder<>();
                    Holder<KeyValueAccess<Node2, Connector>> v2 = new Holder<>();

                    // v1 and v2 are out-parameters. computeLayers may leave either one null, which
                    // the checks below handle.
                    mdl.computeLayers(binder, target, graph.getChildren(node), node == null, v1, v2);

                    if (v2.value != null)
                    {
                        // Looks up each child of this node in the returned mapper and records it,
                        // so a child's entry is whatever its direct parent's Canvas produced.
                        for (Node2 n : graph.getChildren(node))
                            connectorMap.put2(n, v2.value.get(n));
                    }

                    // Group nodes store their Analysis even when it is null. The top-level result
                    // is bound only when present, as one constant under partitionGridKey.
                    if (node != null)
                        analysisMap.put2(node, v1.value);
                    else if (v1.value != null)
                        bindStore(binder, Analysis.partitionGridKey, KeyValueAccess.constant(v1.value));
                }
            }

            // Bound after the loop, so both stores hold the results of every visited group node
            // and of the top level.
            bindStore(binder, Analysis.partitionCellIdKey, connectorMap);
            bindStore(binder, Analysis.nodeGridKey, analysisMap);
        }
        else if (fallback != null)
            fallback.configure(binder, target, copier);
    }
}
