/*
 * Holds per-node layout settings: a feature set, attribute and EdgeType label mappings, a
 * CachedState style and a Canvas detail. Each getter creates its holder on first access, so the
 * convenience methods always have a target; setters replace the holder outright. configure binds
 * features under FillAreaLayout.FIXED_NODE_KEY, attributes under COMPONENT_ID_KEY, labels under
 * EdgeType.KEY and style under CachedState.KEY. It then lets detail configure itself.
 */
package app.geometry.solver;

import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.CachedState;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.EdgeType;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.NodeSet;
import app.layout.Output;
import app.layout.Canvas;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class RuleSet
        extends Bindings {
    private NodeSet<Node2> features;
    private CapacityMap<Node2, Object> attributes;
    private CapacityMap<Node2, EdgeType> labels;
    private CachedState style;
    private Canvas detail;


    /**
     * Creates an empty set on the first call and returns that same instance afterwards.
     */
    @Nonnull
    public final NodeSet<Node2> getFeatures() {
        NodeSet<Node2> result;
        if (features != null) {
            result = features;
        } else {
            features = result = new NodeSet<>();
        }
        return result;
    }

    public final void setFeatures(@Nonnull NodeSet<Node2> features) {
        this.features = features;
    }

    /**
     * This and the next three methods each forward one way of specifying features (a matcher,
     * predicate, iterable or single item) to the matching NodeSet setter, creating the set first
     * if needed.
     */
    public final void removeMatching(@Nullable KeyValueAccess<Node2, Boolean> mapper) {
        getFeatures().setMatcher(mapper);
    }

    public final void removeWhere(@Nullable Predicate<Node2> predicate) {
        getFeatures().setPredicate(predicate);
    }

    public final void removeAllFeatures(@Nullable Iterable<Node2> iterable) {
        getFeatures().setIterable(iterable);
    }

    public final void addFeature(@Nullable Node2 item) {
        getFeatures().setItem(item);
    }

    @Nonnull
    public final CapacityMap<Node2, Object> getAttributes() {
        CapacityMap<Node2, Object> result;
        if (attributes != null) {
            result = attributes;
        } else {
            attributes = result = new CapacityMap<>(Object.class);
        }
        return result;
    }

    public final void setAttributes(@Nonnull CapacityMap<Node2, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * The four attribute methods forward a function, mapper, single value or map to the
     * CapacityMap; the casts narrow the wildcard types without a check.
     */
    public final void applyAttributeFunction(@Nullable Function< Node2, ? extends Object> function) {
        getAttributes().setFunction((Function<Node2, Object>) function);
    }

    public final void applyAttributeRule(@Nonnull KeyValueAccess<Node2, ? extends Object> mapper) {
        getAttributes().setMapper((KeyValueAccess<Node2, Object>) mapper);
    }

    public final void putAttribute(@Nullable Object item) {
        getAttributes().setValue(item);
    }

    public final void putAttributes(@Nullable Map<Node2, ? extends Object> map) {
        getAttributes().setMap((Map<Node2, Object>) map);
    }

    @Nonnull
    public final CapacityMap<Node2, EdgeType> getLabels() {
        CapacityMap<Node2, EdgeType> result;
        if (labels != null) {
            result = labels;
        } else {
            labels = result = new CapacityMap<>(EdgeType.class);
        }
        return result;
    }

    public final void setLabels(@Nonnull CapacityMap<Node2, EdgeType> labels) {
        this.labels = labels;
    }

    /**
     * The label methods mirror the attribute ones, with EdgeType as the value type.
     */
    public final void applyLabelFunction(@Nullable Function<Node2, ? extends EdgeType> function) {
        getLabels().setFunction((Function<Node2, EdgeType>) function);
    }

    public final void applyLabelRule(@Nonnull KeyValueAccess<Node2, ? extends EdgeType> mapper) {
        getLabels().setMapper((KeyValueAccess<Node2, EdgeType>) mapper);
    }

    public final void addLabel(@Nullable EdgeType item) {
        getLabels().setValue(item);
    }

    public final void putLabels(@Nullable Map<Node2, ? extends EdgeType> map) {
        getLabels().setMap((Map<Node2, EdgeType>) map);
    }

    /**
     * Although marked nullable, this getter never returns null: after setStyle(null), the next
     * call creates a fresh CachedState.
     */
    @Nullable
    public final CachedState getStyle() {
        CachedState result;
        if (style != null) {
            result = style;
        } else {
            style = result = new CachedState();
        }
        return result;
    }

    public final void setStyle(@Nullable CachedState style) {
        this.style = style;
    }

    @Nonnull
    public final Canvas getDetail() {
        Canvas result;
        if (detail != null) {
            result = detail;
        } else {
            detail = result = new Canvas();
        }
        return result;
    }

    public final void setDetail(@Nonnull Canvas detail) {
        this.detail = detail;
    }

    /**
     * Reads the fields directly rather than through the getters, so any holder never accessed is
     * passed as null, and detail is configured only if it was created.
     */
    @Override
    @java.lang.Deprecated
    @Marker
    protected void configure(Output proto, Layouter layouter, NodeCopier sorter) {
        bindItems(proto, FillAreaLayout.FIXED_NODE_KEY, features);
        bindMapping(proto, FillAreaLayout.COMPONENT_ID_KEY, attributes);
        bindMapping(proto, EdgeType.KEY, labels);
        bindValue(proto, CachedState.KEY, style);
        if (detail != null) {
            detail.configure(proto, layouter, sorter);
        }
    }

}
