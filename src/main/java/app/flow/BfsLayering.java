/*
 * Groups the selected part of a graph into connected components, numbers each component as a
 * level, and sorts the selected edges into those components or into a list of edges that cross
 * levels. solve and solveAsync both run prepare first, which fills a BfsInput with the vertex and
 * edge selection taken from the sources and targets node sets. computeLevels then builds an
 * Evaluator over that selection and does the grouping. LevelResult carries the outputs: one
 * Selection per component, each node's level and owning Selection, and the crossing edges.
 */
package app.flow;

import app.binding.Component2;
import app.binding.ControlFlags;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.Connectivity;
import app.graph2.NodeList2;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Promise;

import java.util.ArrayList;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class BfsLayering {

    /**
     * Filled only by computeLevels through package-private setters, so every field is null on an
     * instance that computeLevels did not finish.
     */
    public static final class LevelResult {

        private Binding<Node2, Integer> levels;

        private Binding<Node2, Selection> parents;

        private LazySequence<Selection> paths;

        private LazySequence<Component2> sinkNodes;

        LevelResult() {
        }

        @Nonnull
        public final Binding<Node2, Integer> getLevels() {
            return levels;
        }

        final void setLevels(@Nonnull Binding<Node2, Integer> value) {
            levels = value;
        }

        @Nonnull
        public final Binding<Node2, Selection> getParents() {
            return parents;
        }

        final void setParents(@Nonnull Binding<Node2, Selection> value) {
            parents = value;
        }

        @Nonnull
        public final LazySequence<Selection> getPaths() {
            return paths;
        }

        final void setPaths(@Nonnull LazySequence<Selection> value) {
            paths = value;
        }

        @Nonnull
        public final LazySequence<Component2> getSinkNodes() {
            return sinkNodes;
        }

        final void setSinkNodes(@Nonnull LazySequence<Component2> value) {
            sinkNodes = value;
        }
    }

    /**
     * prepare reads this field, not the getter, so input.select sees null until a getter, setter,
     * filter or add method has run.
     */
    private NodeSet<Node2> sources;

    private NodeSet<Component2> targets;

    public BfsLayering() {
    }

    @Nonnull
    public final LevelResult solve(@Nonnull Graph graph) {
        var input = new BfsInput();

        prepare(graph, input);

        // calculate result
        return computeLevels(graph, input);
    }

    /**
     * Only computeLevels is deferred. prepare runs before the stage exists, so the selection uses
     * sources and targets as they are at call time, and a selection error is thrown here rather
     * than through the stage.
     */
    @Nonnull
    public final CompletionStage<LevelResult> solveAsync(@Nonnull Graph graph) {
        var input = new BfsInput();

        prepare(graph, input);

        // asynchronous execution
        return Promise.supply(new Supplier<LevelResult>() {
            @Override
            public LevelResult get() {
                return computeLevels(graph, input);
            }
        });
    }

    private static LevelResult computeLevels(Graph graph, BfsInput input) {
        try {
            // build evaluator
            var evaluator = new Evaluator(graph,
                    input.hasVertexFilter ? input.vertices : null,
                    input.hasEdgeFilter ? input.edges : null);

            // calculate connected components
            NodeList2[] components;
            // Component i of this array becomes level i, so the array's order fixes the level
            // numbers.
            components = Connectivity.cutComponents(evaluator.getGraph());

            // return values
            DefaultValueMap<Node2, Integer> levels = new DefaultValueMap<>(Integer.class);
            // -1 marks a node outside every component, so it never matches a valid level index.
            levels.setDefaultValue(-1);

            DefaultValueMap<Node2, Selection> parents = new DefaultValueMap<>(Selection.class);
            ArrayList<Component2> sinkEdges;

            var resultPaths = new ArrayList<Selection>();
            // one selection per component holding its nodes and edges
            var levelEdges = new ArrayList<ArrayList<Component2>>(); // edges collected by level for easy evaluation of sink edges

            // For example, with components {a, b} and {c}, a and b get level 0 and the first
            // selection, and c gets level 1 and the second.
            for (var i = 0; i < components.length; ++i) {
                var component = components[i];

                var levelNodes = new ArrayList<Node2>();
                var edges = new ArrayList<Component2>(); // edges for current level
                // The list is stored at index i so that the edge pass below can reach it by level;
                // the same list is handed to this component's selection.
                levelEdges.add(edges);

                // prepare selection
                var selection = new Selection();
                resultPaths.add(selection);
                selection.setNodes(LazySequence.fromList(levelNodes));
                selection.setEdges(LazySequence.fromList(edges));

                for (var nodes = component.iterator4(); nodes.hasMore(); nodes.advance()) {
                    var node = evaluator.toNode(nodes.current2());

                    levelNodes.add(node);
                    levels.put2(node, i);
                    parents.put2(node, selection);
                }
            }

            // build sink edges set
            sinkEdges = new ArrayList<Component2>();

            // traverse edges and put them either in level or sink edges bindings
            for (var edge : input.edges) {
                // Equal non-negative levels mean both end nodes lie in the same component, so the
                // edge joins that component's selection.
                int sourceLevel = levels.get(ControlFlags.getSourceNode(edge));

                // both end nodes on the same level: in-level edge, otherwise sink edge
                if (sourceLevel == levels.get(ControlFlags.getTargetNode(edge))) {
                    // Equal levels of -1 mean neither end lies in a component, so the edge lands
                    // in no list. With the components above, a–b goes to level 0's list, b–c goes
                    // to sinkEdges, and an edge between two unlisted nodes is dropped.
                    if (sourceLevel >= 0)
                        levelEdges.get(sourceLevel).add(edge);
                } else
                    sinkEdges.add(edge);
            }

            // return the result
            var result = new LevelResult();
            result.setPaths(LazySequence.fromList(resultPaths));
            result.setLevels(new Binding<Node2, Integer>(Integer.class, levels));
            result.setParents(new Binding<Node2, Selection>(Selection.class, parents));
            // The sinkNodes output holds edges, not nodes: those whose two ends carry different
            // levels, including edges with exactly one end outside every component.
            result.setSinkNodes(LazySequence.fromList(sinkEdges));
            return result;
        }
        catch (RuntimeException e) {
            // Any RuntimeException from the evaluator, the component search or the maps leaves as
            // IllegalStateException, with the same message and the original as cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Nonnull
    public final NodeSet<Node2> getSources() {
        if (sources == null)
            sources = new NodeSet<Node2>();
        return sources;
    }

    public final void setSources(@Nonnull NodeSet<Node2> value) {
        sources = value;
    }

    public final void filterSources(@Nullable KeyValueAccess<Node2, Boolean> value) {
        getSources().setMatcher(value);
    }

    public final void filterSources(@Nullable Predicate<Node2> value) {
        getSources().setPredicate(value);
    }

    public final void addSources(@Nullable Iterable<Node2> value) {
        getSources().setIterable(value);
    }

    public final void addSource(@Nullable Node2 value) {
        getSources().setItem(value);
    }

    @Nonnull
    public final NodeSet<Component2> getTargets() {
        if (targets == null)
            targets = new NodeSet<Component2>();
        return targets;
    }

    public final void setTargets(@Nonnull NodeSet<Component2> value) {
        targets = value;
    }

    public final void filterTargets(@Nullable KeyValueAccess<Component2, Boolean> value) {
        getTargets().setMatcher(value);
    }

    public final void filterTargets(@Nullable Predicate<Component2> value) {
        getTargets().setPredicate(value);
    }

    public final void addTargets(@Nullable Iterable<Component2> value) {
        getTargets().setIterable(value);
    }

    public final void addTarget(@Nullable Component2 value) {
        getTargets().setItem(value);
    }

    private void prepare(Graph graph, BfsInput input) {
        // prepare selection
        input.select(graph, sources, targets);
    }

    // the algorithm's input arguments
    private static final class BfsInput extends Frame {
    }
}
