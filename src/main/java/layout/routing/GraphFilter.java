/*
 * Builds a lookup from graph elements to mapped values by testing the nodes and edges of an
 * output's graph against two rule sets, one for vertices and one for edges. Both rule sets are
 * created lazily by their getters, and every add method feeds its argument into the matching set.
 * buildFilter first defers to the inherited filter and builds its own map only when that yields
 * null.
 */
package layout.routing;

import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.EditableItem;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.layout.FilterBase;
import app.layout.NodeSet;
import app.layout.Output;
import app.util.Marker;
import app.util.Stream2;

import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class GraphFilter extends FilterBase<EditableItem, Object, ObjectMapper> {

    /**
     * Null until first requested or set; buildFilter reads this field directly rather than through
     * the getter, so null there means no vertex rules at all.
     */
    private NodeSet<Node2> vertexRules;
    private NodeSet<EditableItem> edgeRules;

    public GraphFilter() {
        super(Object.class);
    }

    @Nonnull
    public final NodeSet<Node2> getVertexRules() {
        // Creates the set on first call, so after any add call buildFilter sees a non-null rule
        // set even if that set yields no matcher.
        return vertexRules != null ?
                vertexRules :
                (vertexRules = new NodeSet<Node2>());
    }

    public final void setVertexRules(@Nonnull NodeSet<Node2> vertexRules) {
        this.vertexRules = vertexRules;
    }

    /**
     * Delegates to setMatcher on the lazily created vertex rule set; the other vertex add methods
     * likewise hand a predicate, an iterable or a single vertex to that set.
     */
    public final void addVertexMatcher(@Nullable KeyValueAccess<Node2, Boolean> vertexMatcher) {
        getVertexRules().setMatcher(vertexMatcher);
    }

    public final void addVertexPredicate(@Nullable Predicate<Node2> vertexPredicate) {
        getVertexRules().setPredicate(vertexPredicate);
    }

    public final void addVertices(@Nullable Iterable<Node2> explicitVertices) {
        getVertexRules().setIterable(explicitVertices);
    }

    public final void addVertex(@Nullable Node2 explicitVertex) {
        getVertexRules().setItem(explicitVertex);
    }

    @Nonnull
    public final NodeSet<EditableItem> getEdgeRules() {
        return edgeRules != null ?
            edgeRules :
            (edgeRules = new NodeSet<EditableItem>());
    }

    public final void setEdgeRules(@Nonnull NodeSet<EditableItem> edgeRules) {
        this.edgeRules = edgeRules;
    }

    /**
     * Edge counterpart of the vertex add methods, all writing into the lazily created edge rule
     * set.
     */
    public final void addEdgeMatcher(@Nullable KeyValueAccess<EditableItem, Boolean> edgeMatcher) {
        getEdgeRules().setMatcher(edgeMatcher);
    }

    public final void addEdgePredicate(@Nullable Predicate<EditableItem> edgePredicate) {
        getEdgeRules().setPredicate(edgePredicate);
    }

    public final void addEdges(@Nullable Iterable<? extends EditableItem> explicitEdges) {
        // The wildcard iterable is cast unchecked to the exact parameter type of setIterable.
        getEdgeRules().setIterable((Iterable<EditableItem>) explicitEdges);
    }

    public final void addEdge(@Nullable EditableItem explicitEdge) {
        getEdgeRules().setItem(explicitEdge);
    }

    @Override
    @Deprecated
    @Marker
    public KeyValueAccess<EditableItem, Object> buildFilter(final Output output, final ObjectMapper mapper) {
        // Read once, so the whole build runs in a single mode.
        final boolean standardMode = LayoutFlags.isStandardMode();
        final KeyValueAccess<EditableItem, Object> inherited = super.buildFilter(output, mapper);
        final KeyValueAccess<EditableItem, Object> result;
        final KeyValueAccess<Node2, Boolean> matcher;

        // A non-null result from the base class wins, and no rule is evaluated.
        if (inherited != null) {
            return inherited;
        }

        // Only when neither rule set was ever created or set; if either exists, an empty map is
        // returned even when no element matches.
        if (vertexRules == null && edgeRules == null) {
            return null;
        }

        result = new DefaultValueMap<EditableItem, Object>(Object.class);

        // A null matcher skips the vertex pass entirely.
        matcher = vertexRules != null ? vertexRules.buildMatcher() : null;

        // outside the standard mode only the first matching vertex is mapped and the edge rules are skipped
        boolean skipEdges = false;
        if (matcher != null) {
            for (final Node2 vertex : Stream2.where(output.getGraph().getNodes(), new Function<Node2, Boolean>() {
                @Override
                public Boolean apply(Node2 input) {
                    return matcher.get(input);
                }
            })) {
                // Vertices matched by the vertex rules take their value from mapFirst.
                result.put2(vertex, mapper.mapFirst(vertex));

                if (!standardMode) {
                    skipEdges = true;
                    break;
                }
            }
        }

        // Built only when the vertex pass did not stop early.
        final KeyValueAccess<EditableItem, Boolean> edgeMatcher = !skipEdges && edgeRules != null ? edgeRules.buildMatcher() : null;

        if (edgeMatcher != null) {
            // The edge matcher is tested against the graph's nodes as well as its edges, and
            // matching nodes get a mapSecond value.
            for (final Node2 node : Stream2.where(output.getGraph().getNodes(), new Function<Node2, Boolean>() {
                @Override
                public Boolean apply(Node2 input) {
                    return edgeMatcher.get(input);
                }
            })) {
                result.put2(node, mapper.mapSecond(node));

                // Outside standard mode the first node matched by the edge rules ends the build,
                // so no edges are mapped.
                if (!standardMode) return result;
            }

            for (final Component2 component : Stream2.where(output.getGraph().getEdges(), new Function<Component2, Boolean>() {
                @Override
                public Boolean apply(Component2 component) {
                    return edgeMatcher.get(component);
                }
            })) {
                if (!standardMode) return result;

                result.put2(component, mapper.mapSecond(component));
            }
        }

        return result;
    }
}
