package app.flow;

import app.binding.Graph;
import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.Edge;
import app.graph2.PathSet;
import app.graph2.Reader;
import app.graph2.Substructures;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;
import app.util.Stream2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.properties.DefaultValue;

/**
 * Finds substructures of a graph up to a maximum depth.
 */
public class PathMeasureCalculator
{
   /**
    * This is the default depth limit passed to Substructures.collectComponents.
    */
   private int maxDepth = 3;
   private CapacityMap<Node2, Object> edgeValues;
   private CapacityMap<Component2, Double> vertexValues;
   private NodeSet<Node2> edges;
   private NodeSet<Component2> vertices;

   /**
    * Computes the substructures for the specified canvas.
    * @param canvas Runtime environment.
    * @return Result containing the found substructures.
    */
   @Nonnull
   public final PathMeasureCalculator.PathResult compute(@Nonnull Graph canvas) {
      PathInputs inp = new PathInputs();
      prepareInputs(canvas, inp);
      return buildResult(canvas, inp);
   }

   @Nonnull
   public final CompletionStage<PathMeasureCalculator.PathResult> computeAsync(@Nonnull final Graph canvas) {
      final PathInputs inp = new PathInputs();
      // Input preparation runs on the calling thread before the stage exists, so selection errors
      // are thrown by this call rather than through the stage.
      prepareInputs(canvas, inp);
      return Promise.supply(new Supplier<PathMeasureCalculator.PathResult>() {
         @Override
         public PathMeasureCalculator.PathResult get() {
            return buildResult(canvas, inp);
         }
      });
   }

   /**
    * Builds the result response.
    * @param canvas The canvas to scan.
    * @param inp The prepared inputs.
    * @return The found substructures.
    */
   private PathMeasureCalculator.PathResult buildResult(final Graph canvas, PathMeasureCalculator.PathInputs inp) {
      try {
         Iterable<Node2> include;

         try {
            // The vertex selection is passed only when a vertex filter flag is set; the same rule
            // applies to edges on the next line.
            include = inp.hasVertexFilter ? inp.vertices : null;
         } catch (RuntimeException ex) {
            throw wrapException(ex);
         }

         final Evaluator eval = new Evaluator(canvas, include,
                 inp.hasEdgeFilter ? inp.edges : null);
         app.graph2.Graph graph;
         int maxDepth;
         Reader edgeValues;
         Reader vertexValues;

         try {
            graph = eval.getGraph();
            // maxDepth is read when the result is built, not when the inputs are prepared.
            maxDepth = this.maxDepth;
            // A reader is built only when a value map exists. Otherwise
            // Substructures.collectComponents receives null for it.
            edgeValues = inp.edgeValueFunction != null ? eval.createReader(Node2.class, inp.edgeValueFunction) : null;
         } catch (RuntimeException ex) {
            throw wrapException(ex);
         }

         try {
            vertexValues = inp.vertexValueFunction != null ? eval.createReader(Component2.class, inp.vertexValueFunction) : null;
         } catch (RuntimeException ex) {
            throw wrapException(ex);
         }

         List<PathSet> res = Substructures.collectClusters(graph, maxDepth, edgeValues, vertexValues);
         return new PathMeasureCalculator.PathResult(Stream2.select(res, new Function<PathSet, ClusterData>() {
            @Override
            public ClusterData apply(PathSet ps) {
               return toResultGroup(ps, eval);
            }
         }));
      } catch (RuntimeException ex) {
         // Failures are rethrown as IllegalStateException with the original message and cause.
         throw new IllegalStateException(ex.getMessage(), ex);
      }
   }

   @DefaultValue(
      intValue = 3,
      type = DefaultValue.AttributeType.INT_TYPE
   )
   public final int getMaxDepth() {
      return this.maxDepth;
   }

   @DefaultValue(
      intValue = 3,
      type = DefaultValue.AttributeType.INT_TYPE
   )
   public final void setMaxDepth(int maxDepth) {
      // There is no range check; the value reaches Substructures.collectComponents as given.
      this.maxDepth = maxDepth;
   }

   /**
    * This maps one PathSet back to canvas objects. Nodes go through eval.toNode, while boundary
    * and internal edges go through eval.toComponent, in that argument order.
    */
   private ClusterData toResultGroup(PathSet ps, final Evaluator eval) {
      return new ClusterData(
              LazySequence.fromIterable(Stream2.select((Iterable) ps.getNodes(), new Function<app.graph2.Node2, Node2>() {
         @Override
         public Node2 apply(app.graph2.Node2 node) {
            return eval.toNode(node);
         }
      })),
        LazySequence.fromIterable(Stream2.select((Iterable) ps.getBoundaryEdges(), new Function<Edge, Component2>() {
         @Override
         public Component2 apply(Edge edge) {
            return eval.toEdge(edge);
         }
      })),
        LazySequence.fromIterable(Stream2.select((Iterable) ps.getInternalEdges(), new Function<Edge, Component2>() {
         @Override
         public Component2 apply(Edge edge) {
            return eval.toEdge(edge);
         }
      })));
   }

   /**
    * Gets the value map used for the calculation.
    * @return A value map.
    */
   @Nonnull
   public final CapacityMap<Node2, Object> getEdgeValues() {
      // The map is created on first access, so the add methods always have a target.
      if (this.edgeValues == null) {
         this.edgeValues = new CapacityMap<>(Object.class);
      }

      return this.edgeValues;
   }

   /**
    * Null is rejected here, unlike in setEdges and setVertices.
    */
   public final void setEdgeValues(@Nonnull CapacityMap<Node2, Object> value) {
      if (value == null) {
         throw Errors.nullNamed("value");
      } else {
         this.edgeValues = value;
      }
   }

   /**
    * Sets the value function used for the calculation.
    * @param value Value function.
    * @see #addEdgeValue(Object) 
    * @see #addEdgeValueMap(Map) 
    * @see #addEdgeValueUpdates(KeyValueAccess) 
    * @see #setEdgeValues(CapacityMap) 
    */
   public final void addEdgeFunction(@Nullable Function<Node2, ?> value) {
      // This unchecked cast is sound for reading, because any Function<Node2, ?> returns an Object
      // and the map is typed to Object values.
      this.getEdgeValues().setFunction((Function<Node2, Object>) value);
   }

   /**
    * Sets the value mapper used for the calculation.
    * @param value Value provider.
    * @see #addEdgeValue(Object) 
    * @see #addEdgeValueMap(Map) 
    * @see #addEdgeFunction(Function) 
    * @see #setEdgeValues(CapacityMap) 
    */
   public final void addEdgeValueUpdates(@Nonnull KeyValueAccess<Node2, ?> value) {
      // This is the same unchecked widening as addEdgeFunction; the mapper's values are only ever
      // typed as Object here.
      this.getEdgeValues().setMapper((KeyValueAccess<Node2, Object>) value);
   }

   /**
    * Sets the value configuration used for the calculation.
    * @param value Default value.
    * @see #addEdgeValueMap(Map) 
    * @see #addEdgeFunction(Function) 
    * @see #addEdgeValueUpdates(KeyValueAccess) 
    * @see #setEdgeValues(CapacityMap) 
    */
   public final void addEdgeValue(@Nullable Object value) {
      this.getEdgeValues().setValue(value);
   }

   /**
    * Sets the value configuration used for the calculation.
    * @param weights Values keyed by item.
    * @see #addEdgeValue(Object) 
    * @see #addEdgeFunction(Function) 
    * @see #addEdgeValueUpdates(KeyValueAccess) 
    * @see #setEdgeValues(CapacityMap) 
    */
   public final void addEdgeValueMap(@Nullable Map<Node2, ?> weights) {
      // Widening the map's value type to Object is unchecked but compatible, since every value is
      // an Object.
      this.getEdgeValues().setMap((Map<Node2, Object>) weights);
   }

   /**
    * Gets the weight map used for the calculation.
    * @return A value map for weights.
    */
   @Nonnull
   public final CapacityMap<Component2, Double> getVertexValues() {
      if (this.vertexValues == null) {
         this.vertexValues = new CapacityMap<>(Double.class);
      }

      return this.vertexValues;
   }

   public final void setVertexValues(@Nonnull CapacityMap<Component2, Double> value) {
      if (value == null) {
         throw Errors.nullNamed("value");
      } else {
         this.vertexValues = value;
      }
   }

   /**
    * Sets the weight function used for the calculation.
    * @param weights Weight function.
    * @see #addVertexValue(double) 
    * @see #addVertexValueMap(Map) 
    * @see #addVertexValueUpdates(KeyValueAccess) 
    * @see #setVertexValues(CapacityMap) 
    */
   public final void addVertexFunction(@Nullable Function<Component2, Double> weights) {
      this.getVertexValues().setFunction(weights);
   }

   /**
    * Sets the weight mapper used for the calculation.
    * @param weights Weight provider.
    * @see #addVertexValue(double) 
    * @see #addVertexValueMap(Map) 
    * @see #addVertexFunction(Function) 
    * @see #setVertexValues(CapacityMap) 
    */
   public final void addVertexValueUpdates(@Nonnull KeyValueAccess<Component2, Double> weights) {
      this.getVertexValues().setMapper(weights);
   }

   /**
    * Sets the weight configuration used for the calculation.
    * @param weights Default weight.
    * @see #addVertexValueMap(Map) 
    * @see #addVertexFunction(Function) 
    * @see #addVertexValueUpdates(KeyValueAccess) 
    * @see #setVertexValues(CapacityMap) 
    */
   public final void addVertexValue(double weights) {
      this.getVertexValues().setValue(weights);
   }

   /**
    * Sets the weight configuration used for the calculation.
    * @param weights Weights keyed by component.
    * @see #addVertexValue(double) 
    * @see #addVertexFunction(Function) 
    * @see #addVertexValueUpdates(KeyValueAccess) 
    * @see #setVertexValues(CapacityMap) 
    */
   public final void addVertexValueMap(@Nullable Map<Component2, Double> weights) {
      this.getVertexValues().setMap(weights);
   }

   /**
    * Gets the edge selector used to limit the data.
    * @return An instance responsible for edge selection.
    */
   @Nonnull
   public final NodeSet<Node2> getEdges() {
      if (this.edges == null) {
         this.edges = new NodeSet<>();
      }

      return this.edges;
   }

   /**
    * There is no null check; a null is replaced by a new empty selector on the next getEdges call.
    */
   public final void setEdges(@Nonnull NodeSet<Node2> value) {
      this.edges = value;
   }

   /**
    * Sets a query matcher used for filtering edges.
    * @param matcher Matcher implementation.
    * @see #addEdgePredicate(Predicate) 
    * @see #addEdges(Iterable) 
    * @see #addEdge(Node2)
    * @see #setEdges(NodeSet) 
    */
   public final void addEdgeFilter(@Nullable KeyValueAccess<Node2, Boolean> matcher) {
      this.getEdges().setMatcher(matcher);
   }

   /**
    * Sets a query predicate used for filtering edges.
    * @param predicate Predicate implementation.
    * @see #addEdgeFilter(KeyValueAccess)
    * @see #addEdges(Iterable)
    * @see #addEdge(Node2)
    * @see #setEdges(NodeSet)
    */
   public final void addEdgePredicate(@Nullable Predicate<Node2> predicate) {
      this.getEdges().setPredicate(predicate);
   }

   /**
    * Adds an iterator of objects to the edges array.
    * @param values Values to be inserted.
    * @see #addEdgeFilter(KeyValueAccess)
    * @see #addEdgePredicate(Predicate)
    * @see #addEdge(Node2)
    * @see #setEdges(NodeSet)
    */
   public final void addEdges(@Nullable Iterable<Node2> values) {
      this.getEdges().setIterable(values);
   }

   /**
    * Adds an item to the edges array.
    * @param entry Element to be added.
    * @see #addEdgeFilter(KeyValueAccess) 
    * @see #addEdgePredicate(Predicate)
    * @see #addEdges(Iterable)
    * @see #setEdges(NodeSet) 
    */
   public final void addEdge(@Nullable Node2 entry) {
      this.getEdges().setItem(entry);
   }

   /**
    * Gets the vertex selector used to limit the data.
    * @return An instance responsible for vertex selection.
    */
   @Nonnull
   public final NodeSet<Component2> getVertices() {
      if (this.vertices == null) {
         this.vertices = new NodeSet<>();
      }

      return this.vertices;
   }

   public final void setVertices(@Nonnull NodeSet<Component2> value) {
      this.vertices = value;
   }

   /**
    * Sets a query matcher used for filtering vertices.
    * @param matcher Matcher implementation.
    * @see #addVertexPredicate(Predicate) 
    * @see #addVertices(Iterable) 
    * @see #addVertex(Component2)
    * @see #setVertices(NodeSet) 
    */
   public final void addVertexFilter(@Nullable KeyValueAccess<Component2, Boolean> matcher) {
      this.getVertices().setMatcher(matcher);
   }

   /**
    * Sets a query predicate used for filtering vertices.
    * @param predicate Predicate implementation.
    * @see #addVertexFilter(KeyValueAccess)
    * @see #addVertices(Iterable)
    * @see #addVertex(Component2)
    * @see #setVertices(NodeSet)
    */
   public final void addVertexPredicate(@Nullable Predicate<Component2> predicate) {
      this.getVertices().setPredicate(predicate);
   }

   /**
    * Adds an iterator of objects to the vertices array.
    * @param values Values to be inserted.
    * @see #addVertexFilter(KeyValueAccess)
    * @see #addVertexPredicate(Predicate)
    * @see #addVertex(Component2)
    * @see #setVertices(NodeSet)
    */
   public final void addVertices(@Nullable Iterable<Component2> values) {
      this.getVertices().setIterable(values);
   }

   /**
    * Adds an item to the vertices array.
    * @param entry Element to be added.
    * @see #addVertexFilter(KeyValueAccess)
    * @see #addVertexPredicate(Predicate)
    * @see #addVertices(Iterable)
    * @see #setVertices(NodeSet)
    */
   public final void addVertex(@Nullable Component2 entry) {
      this.getVertices().setItem(entry);
   }

   private void prepareInputs(final Graph canvas, PathMeasureCalculator.PathInputs inp) {
      // This reads the fields directly, so a selector or value map never created through its
      // getter is passed as null. Exceptions here propagate without wrapping.
      inp.select(canvas, this.edges, this.vertices);
      // edgeValueFunction is built over inp.vertices and vertexValueFunction over inp.edges.
      // Unlike the betweenness inputs, no range check is applied to either.
      inp.edgeValueFunction = QueryMaps.buildValueMap(Object.class, this.edgeValues, inp.vertices);
      inp.vertexValueFunction = QueryMaps.buildValueMap(Double.class, this.vertexValues, inp.edges);
   }

   private static RuntimeException wrapException(RuntimeException ex) {
      return ex;
   }

   /**
    * The substructures found by the calculation.
    */
   public static final class PathResult
   {
      private LazySequence<ClusterData> results;

      /**
       * Only code in app.flow constructs results, and the setter is private.
       */
      PathResult(Iterable<ClusterData> iter) {
         this.setResults(LazySequence.fromIterable(iter));
      }

      /**
       * Gets the components found in the operation.
       * @return Edge/node grouping.
       */
      @Nonnull
      public final LazySequence<ClusterData> getResults() {
         return this.results;
      }

      private final void setResults(@Nonnull LazySequence<ClusterData> value) {
         this.results = value;
      }

   }

   /**
    * One instance is created per call and holds the selection plus the two value maps built for
    * it.
    */
   private static final class PathInputs extends Frame {
      public KeyValueAccess<Node2, Object> edgeValueFunction;
      public KeyValueAccess<Component2, Double> vertexValueFunction;

      public PathInputs() {
      }

   }
}
