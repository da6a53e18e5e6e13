package app.flow;

import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.Graph;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.NodeList2;
import app.graph2.Partitioner2;
import app.graph2.SlotNode;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Promise;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CompletionStage;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Splits the graph, after vertex and edge filters, into components. A graph with parallel edges is
 * rejected.
 */
public class ComponentDecomposition {
    private NodeSet<Node2> vertices;

    private NodeSet<Component2> edges;

    /*
    Creates an instance of the algorithm with default settings.
     */
    public ComponentDecomposition() {
    }

    /*
    Performs decomposition of a graph into components.
     */
    @Nonnull
    public final ComponentResult decompose(
            @Nonnull Graph gc) {
        ComponentState state = new ComponentState();
        // Validation comes first, so a graph with parallel edges throws before the filters are
        // captured.
        this.validate(gc, state);
        return buildComponents(gc, state);
    }

    /*
    Performs decomposition of a graph into components asynchronously.
     */
    @Nonnull
    public final CompletionStage<ComponentResult> decomposeAsync(
            @Nonnull final Graph gc) {
        final ComponentState state = new ComponentState();
        this.validate(gc, state);
        // Validation already ran on the calling thread, so that failure is thrown here and not
        // through the stage.
        return Promise.supply(
                new Supplier<ComponentResult>() {
                    @Override
                    public ComponentResult get() {
                        return ComponentDecomposition.buildComponents(gc, state);
                    }
                });
    }

    private static ComponentResult buildComponents(
            Graph gc,
            ComponentState state) {
        SlotNode[] activeCache = Frame.getCache();
        try {
            Iterable<Node2> vertexFilter = null;
            if (state.hasVertexFilter) {
                vertexFilter = state.vertices;
            }

            Iterable<Component2> edgeFilter = null;
            if (state.hasEdgeFilter) {
                edgeFilter = state.edges;
            }

            Evaluator evaluator = new Evaluator(gc, vertexFilter, edgeFilter);
            // Partitioning runs on the filtered graph, so excluded vertices and edges never appear
            // in a component.
            NodeList2[] edgeSets = Partitioner2.findComponents(evaluator.getGraph());
            ArrayList<ComponentMembers> components = new ArrayList<>();
            DefaultValueMap<Node2, ComponentMembers> componentStates = new DefaultValueMap<Node2, ComponentMembers>(ComponentMembers.class);
            DefaultValueMap<Node2, Integer> componentIds = new DefaultValueMap<Node2, Integer>(Integer.class);
            // Vertices outside every found component read as -1.
            componentIds.setDefaultValue(-1);
            // i is both the array index and the id written for each member, so a component's id
            // matches its position in the list.
            int i = 0;
            componentLoop:
            while (i < edgeSets.length) {
                NodeList2 edgeSet = edgeSets[i];
                ArrayList<Node2> nodes = new ArrayList<>();
                // One instance per component, shared by all its vertices in the state map, so
                // vertices of the same component map to the same object.
                ComponentMembers component = new ComponentMembers();
                Iterator<Node2> members = evaluator.toNodes(edgeSet).iterator();
                while (true) {
                    memberLoop:
                    {
                        if (members.hasNext()) {
                            Node2 node = members.next();
                            nodes.add(node);
                            componentIds.put2(node, i);
                            componentStates.put2(node, component);
                            if (activeCache == null) {
                                break memberLoop;
                            }

                            continue;
                        }

                        // The vertex list is attached only after all members are collected.
                        component.setVertices(LazySequence.<Node2>fromList(nodes));
                        components.add(component);
                        i++;
                    }

                    if (activeCache == null) {
                        break;
                    }

                    continue componentLoop;
                }

                break;
            }

            ComponentResult result = new ComponentResult();
            result.setComponents(LazySequence.<ComponentMembers>fromList(components));
            result.setComponentStates(new Binding<Node2, ComponentMembers>(ComponentMembers.class, componentStates));
            result.setComponentIds(new Binding<Node2, Integer>(Integer.class, componentIds));
            return result;
        } catch (RuntimeException ex) {
            // Runtime failures reach the caller as an IllegalStateException with the original
            // message and cause.
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /*
    Gets the vertices used when finding components.
     */
    @Nonnull
    public final NodeSet<Node2> getVertices() {
        NodeSet<Node2> uValue = this.vertices;
        if (uValue != null) {
            return uValue;
        }

        this.vertices = uValue = new NodeSet<Node2>();
        return uValue;
    }

    /*
    Sets the vertices used when finding components.
     */
    public final void setVertices(@Nonnull NodeSet<Node2> value) {
        this.vertices = value;
    }

    /*
    Adds a filter implementation for the vertices used when finding components.
     */
    public final void filterVertices(@Nullable KeyValueAccess<Node2, Boolean> value) {
        getVertices().setMatcher(value);
    }

    /*
    Adds a filter implementation for the vertices used when finding components.
     */
    public final void filterVertices(@Nullable Predicate<Node2> value) {
        getVertices().setPredicate(value);
    }

    /*
    Adds values to the vertices used when finding components.
     */
    public final void addVertices(@Nullable Iterable<Node2> value) {
        getVertices().setIterable(value);
    }

    /*
    Adds a value to the vertices used when finding components.
     */
    public final void addVertex(@Nullable Node2 value) {
        getVertices().setItem(value);
    }

    /*
    Gets the edges to consider in the algorithm.
     */
    @Nonnull
    public final NodeSet<Component2> getEdges() {
        NodeSet<Component2> uValue = this.edges;
        if (uValue != null) {
            return uValue;
        }

        this.edges = uValue = new NodeSet<Component2>();
        return uValue;
    }

    /*
    Sets the edges to consider in the algorithm.
     */
    public final void setEdges(@Nonnull NodeSet<Component2> value) {
        this.edges = value;
    }

    /*
    Adds a filter implementation for the edges to consider in the algorithm.
     */
    public final void filterEdges(@Nullable KeyValueAccess<Component2, Boolean> value) {
        getEdges().setMatcher(value);
    }

    /*
    Adds a filter implementation for the edges to consider in the algorithm.
     */
    public final void filterEdges(@Nullable Predicate<Component2> value) {
        getEdges().setPredicate(value);
    }

    /*
    Adds values to the edges to consider in the algorithm.
     */
    public final void addEdges(@Nullable Iterable<Component2> value) {
        getEdges().setIterable(value);
    }

    /*
    Adds a value to the edges to consider in the algorithm.
     */
    public final void addEdge(@Nullable Component2 value) {
        getEdges().setItem(value);
    }

    private void validate(
            Graph gc,
            ComponentState state) {
        // Fails with IllegalStateException when the graph has parallel edges.
        GraphAnalyzer graphAnalyzer = new GraphAnalyzer(gc);
        boolean simpleGraph = graphAnalyzer.hasNoParallelEdges();
        if (!simpleGraph) {
            throw new IllegalStateException("The graph must be simple.");
        }

        state
                .select(
                        gc,
                        this.vertices,
                        this.edges);
    }

    /*
    Contains the result of a component decomposition.
     */
    public static final class ComponentResult {
        /**
         * Ids and states cover only vertices in found components. Others read as -1 and the map
         * default.
         */
        private Binding<Node2, Integer> componentIds;
        private Binding<Node2, ComponentMembers> componentStates;
        private LazySequence<ComponentMembers> components;

        ComponentResult() {
        }

        /*
        Gets the component IDs for the found vertices.
         */
        @Nonnull
        public final Binding<Node2, Integer> getComponentIds() {
            return this.componentIds;
        }

        final void setComponentIds(@Nonnull Binding<Node2, Integer> value) {
            this.componentIds = value;
        }

        /*
        Gets the component each found vertex belongs to.
         */
        @Nonnull
        public final Binding<Node2, ComponentMembers> getComponentStates() {
            return this.componentStates;
        }

        final void setComponentStates(@Nonnull Binding<Node2, ComponentMembers> value) {
            this.componentStates = value;
        }

        /*
        Gets the found components.
         */
        @Nonnull
        public final LazySequence<ComponentMembers> getComponents() {
            return this.components;
        }

        final void setComponents(@Nonnull LazySequence<ComponentMembers> value) {
            this.components = value;
        }
    }

    /*
    Represents a component.
     */
    public static final class ComponentMembers {
        /**
         * Set once all member vertices are known.
         */
        private LazySequence<Node2> vertices;

        ComponentMembers() {
        }

        /*
        Gets the vertices belonging to this component.
         */
        @Nonnull
        public final LazySequence<Node2> getVertices() {
            return this.vertices;
        }

        final void setVertices(@Nonnull LazySequence<Node2> value) {
            this.vertices = value;
        }
    }

    /**
     * Holds only the vertex and edge selection that Frame provides.
     */
    private static final class ComponentState extends Frame {
    }
}
