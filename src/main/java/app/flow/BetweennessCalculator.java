package app.flow;

import app.binding.Graph;
import app.binding.Component2;
import app.binding.DefaultValueMap;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.EdgeMap;
import app.graph2.NodeMap;
import app.graph2.PageRanks;
import app.layout.CapacityMap;
import app.layout.Evaluator;
import app.layout.NodeSet;
import app.util.Errors;
import app.util.Promise;

import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.properties.DefaultValue;

/**
 * Calculates edge and vertex betweenness values.
 */
public class BetweennessCalculator
{
   /**
    * These weights are keyed by Component2 and checked for range in initializeInputs.
    */
   private CapacityMap<Component2, Double> vertexValues;
   /**
    * This flag is forwarded unchanged to PageRanks.applyNodeAndEdgeFunction and defaults to true.
    */
   private boolean normalized = true;
   private NodeSet<Node2> edges;
   private NodeSet<Component2> vertices;

   /**
    * One instance is created per compute or computeAsync call, so separate runs never share
    * selections or weights.
    */
   private static final class CentralityInputs extends Frame {
      public KeyValueAccess<Component2, Double> edgeWeights;

      public CentralityInputs() {
      }

   }

   /**
    * Gets the edge weight map used for betweenness calculations.
    * @return A value map for edge weights.
    */
   @Nonnull
   public final CapacityMap<Component2, Double> getVertexValues() {
      // The map is created on first access, so the add methods always have a map to configure.
      if (this.vertexValues == null) {
         this.vertexValues = new CapacityMap<>(Double.class);
      }

      return this.vertexValues;
   }

   public final void setVertexValues(@Nonnull CapacityMap<Component2, Double> value) {
      // Null is rejected here. setEdges and setVertices have no such check, and their getters
      // replace a null with a fresh empty selector.
      if (value == null) {
         throw Errors.nullNamed("value");
      } else {
         this.vertexValues = value;
      }
   }

   /**
    * Sets the edge weight function used for betweenness calculations.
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
    * Sets the edge weight mapper used for betweenness calculations.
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
    * Sets the edge weight configuration used for betweenness calculations.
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
    * Sets the edge weight configuration used for betweenness calculations.
    * @param weights Edge weights keyed by component.
    * @see #addVertexValue(double) 
    * @see #addVertexFunction(Function) 
    * @see #addVertexValueUpdates(KeyValueAccess) 
    * @see #setVertexValues(CapacityMap) 
    */
   public final void addVertexValueMap(@Nullable Map<Component2, Double> weights) {
      this.getVertexValues().setMap(weights);
   }

   /**
    * Gets a value indicating whether betweenness values should be normalized.
    * @return True to normalize the results.
    */
   @DefaultValue(
      booleanValue = true,
      type = DefaultValue.AttributeType.BOOLEAN_TYPE
   )
   public final boolean isNormalized() {
      return this.normalized;
   }

   @DefaultValue(
      booleanValue = true,
      type = DefaultValue.AttributeType.BOOLEAN_TYPE
   )
   public final void setNormalized(boolean normalized) {
      this.normalized = normalized;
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

   /**
    * Computes betweenness metrics for the specified canvas.
    * @param canvas Runtime environment.
    * @return Response containing edge and vertex values.
    */
   @Nonnull
   public final BetweennessCalculator.BetweennessResult compute(@Nonnull Graph canvas) {
      BetweennessCalculator.CentralityInputs inp = new BetweennessCalculator.CentralityInputs();
      initializeInputs(canvas, inp);
      return runBetweenness(canvas, inp);
   }

   @Nonnull
   public final CompletionStage<BetweennessCalculator.BetweennessResult> computeAsync(@Nonnull final Graph canvas) {
      final BetweennessCalculator.CentralityInputs inp = new BetweennessCalculator.CentralityInputs();
      // Selection and the weight check run on the calling thread before the stage exists, so their
      // exceptions are thrown by this call. Only runBetweenness runs inside the supplier.
      initializeInputs(canvas, inp);
      return Promise.supply(new Supplier<BetweennessCalculator.BetweennessResult>() {
         @Override
         public BetweennessCalculator.BetweennessResult get() {
            return runBetweenness(canvas, inp);
         }
      });
   }

   /**
    * Initializes the inputs and validates the edge weights.
    * @param canvas The canvas to scan.
    * @param inp The inputs to populate.
    */
   private void initializeInputs(final Graph canvas, BetweennessCalculator.CentralityInputs inp) {
      try {
         // This reads the fields rather than the lazy getters, so a selector or value map never
         // touched through its getter is passed on as null.
         inp.select(canvas, this.edges, this.vertices);
         inp.edgeWeights = QueryMaps.buildValueMap(Double.class, this.vertexValues, inp.edges);
         // A null weight map skips the check entirely, and the weights reach attributeTransform as
         // null.
         if (inp.edgeWeights != null) {
            for (Component2 edge: inp.edges) {
               double value = inp.edgeWeights.get(edge);
               // Each selected element's weight must be finite and strictly positive. A zero,
               // negative or infinite weight stops the call here, before any graph is built.
               if (value <= 0 || Double.isInfinite(value)) {
                  throw new IllegalStateException("Edge weights for betweenness centrality must be finite and positive.");
               }
            }
         }
      } catch (RuntimeException ex) {
         // wrapException returns its argument unchanged, so the original runtime exception type
         // reaches the caller.
         throw wrapException(ex);
      }
   }

   /**
    * Runs the betweenness calculation.
    * @param canvas The canvas to scan.
    * @param inp The prepared inputs.
    * @return The betweenness values.
    */
   private BetweennessCalculator.BetweennessResult runBetweenness(final Graph canvas, BetweennessCalculator.CentralityInputs inp) {
      try {
         Iterable<Node2> vertices;

         try {
            // Each selection is passed only when its filter flag is set. Otherwise the evaluator
            // receives null for it.
            vertices = inp.hasVertexFilter ? inp.vertices : null;
         } catch (RuntimeException ex) {
            throw wrapException(ex);
         }

         Evaluator eval = new Evaluator(canvas, vertices,
                 inp.hasEdgeFilter ? inp.edges : null);
         DefaultValueMap<Node2, Double> nodeValues = new DefaultValueMap<>(Double.class);
         // Elements without a computed entry read as 0.0, so they still count toward the minimum
         // and maximum.
         nodeValues.setDefaultValue(0.0);
         NodeMap betweennessValues = QueryMaps.entityMapper(eval, nodeValues, null, false);
         DefaultValueMap<Component2, Double> edgeValues = new DefaultValueMap<>(Double.class);
         edgeValues.setDefaultValue(0.0);
         EdgeMap edgeBetweenness = QueryMaps.attributeMapper(eval, edgeValues, null, false);
         EdgeMap edgeWeightInt = QueryMaps.attributeTransform(eval, inp.edgeWeights);
         // The loops below read nodeValues and edgeValues, which were handed to the evaluator as
         // the backing maps for these two outputs. This call must therefore come before them.
         PageRanks.applyNodeAndEdgeFunction(eval.getGraph(),
                 betweennessValues, edgeBetweenness,
                 this.isNormalized(),
                 edgeWeightInt);
         DefaultValueMap<Node2, Double> nodes = new DefaultValueMap<>(Double.class);
         DefaultValueMap<Component2, Double> edgeLower = new DefaultValueMap<>(Double.class);
         DefaultValueMap<Node2, Double> nodeUpper = new DefaultValueMap<>(Double.class);
         DefaultValueMap<Component2, Double> edgeUpper = new DefaultValueMap<>(Double.class);
         // With no entries, each minimum stays at positive infinity and each maximum at negative
         // infinity, and the result stores them unchanged.
         double minNode = Double.POSITIVE_INFINITY;
         double minEdge = Double.POSITIVE_INFINITY;
         double maxNode = Double.NEGATIVE_INFINITY;
         double maxEdge = Double.NEGATIVE_INFINITY;
         for (Map.Entry<Component2, Double> edge: edgeValues.entries()) {
            edgeLower.put2(edge.getKey(), edge.getValue());
            if (maxEdge < edge.getValue()) {
               maxEdge = edge.getValue();
            }
            if (minEdge > edge.getValue()) {
               minEdge = edge.getValue();
            }
         }
         for (Map.Entry<Node2, Double> node: nodeValues.entries()) {
            nodes.put2(node.getKey(), node.getValue());
            if (maxNode < node.getValue()) {
               maxNode = node.getValue();
            }
            if (minNode > node.getValue()) {
               minNode = node.getValue();
            }
         }

         // Scale each value by the largest one of its kind.
         for (Map.Entry<Component2, Double> edge: edgeValues.entries()) {
            // A zero maximum maps every value to 0.0 instead of dividing by zero. For example,
            // values 2, 4 and 8 with maximum 8 become 0.25, 0.5 and 1.0.
            edgeUpper.put2(edge.getKey(), maxEdge != 0 ? edge.getValue() / maxEdge : 0.0);
         }
         for (Map.Entry<Node2, Double> node: nodeValues.entries()) {
            nodeUpper.put2(node.getKey(), maxNode != 0 ? node.getValue() / maxNode : 0.0);
         }

         // Node2-keyed values go into the edge bound properties and Component2-keyed values into
         // the vertex bound properties, matching the key types of the result fields.
         BetweennessCalculator.BetweennessResult grp = new BetweennessCalculator.BetweennessResult();
         grp.setEdgeLowerBounds(new Binding<>(Double.class, nodes));
         grp.setEdgeUpperBounds(new Binding<>(Double.class, nodeUpper));
         grp.setMinLowerBound(minNode);
         grp.setMaxUpperBound(maxNode);
         grp.setVertexLowerBounds(new Binding<>(Double.class, edgeLower));
         grp.setVertexUpperBounds(new Binding<>(Double.class, edgeUpper));
         grp.setMinVertexBound(minEdge);
         grp.setMaxVertexBound(maxEdge);
         return grp;
      } catch (RuntimeException ex) {
         // Anything thrown during the run is rethrown as IllegalStateException, keeping the
         // original message and cause.
         throw new IllegalStateException(ex.getMessage(), ex);
      }
   }

   /**
    * This returns ex unchanged. Callers throw the result, so the exception type is preserved.
    */
   private static RuntimeException wrapException(RuntimeException ex) {
      return ex;
   }

   /**
    * The outputs of a betweenness calculation.
    */
   public static final class BetweennessResult
   {
      private Binding<Node2, Double> edgeLowerBounds;
      private Binding<Node2, Double> edgeUpperBounds;
      private double minLowerBound;
      private double maxUpperBound;
      private Binding<Component2, Double> vertexLowerBounds;
      private Binding<Component2, Double> vertexUpperBounds;
      private double minVertexBound;
      private double maxVertexBound;

      /**
       * Only code in app.flow can construct a result, and the setters are package-private as well.
       */
      BetweennessResult() {
      }

      /**
       * Gets the betweenness values keyed by {@link Node2}.
       * @return Bindable value map.
       */
      @Nonnull
      public final Binding<Node2, Double> getEdgeLowerBounds() {
         return this.edgeLowerBounds;
      }

      final void setEdgeLowerBounds(@Nonnull Binding<Node2, Double> value) {
         this.edgeLowerBounds = value;
      }

      /**
       * Gets the betweenness values keyed by {@link Node2}, divided by their maximum.
       * @return Bindable value map.
       */
      @Nonnull
      public final Binding<Node2, Double> getEdgeUpperBounds() {
         return this.edgeUpperBounds;
      }

      final void setEdgeUpperBounds(@Nonnull Binding<Node2, Double> value) {
         this.edgeUpperBounds = value;
      }

      /**
       * Gets the smallest betweenness value keyed by {@link Node2}.
       * @return Minimum value.
       */
      public final double getMinLowerBound() {
         return this.minLowerBound;
      }

      final void setMinLowerBound(double value) {
         this.minLowerBound = value;
      }

      /**
       * Gets the largest betweenness value keyed by {@link Node2}.
       * @return Maximum value.
       */
      public final double getMaxUpperBound() {
         return this.maxUpperBound;
      }

      final void setMaxUpperBound(double value) {
         this.maxUpperBound = value;
      }

      /**
       * Gets the betweenness values keyed by {@link Component2}.
       * @return Bindable value map.
       */
      @Nonnull
      public final Binding<Component2, Double> getVertexLowerBounds() {
         return this.vertexLowerBounds;
      }

      final void setVertexLowerBounds(@Nonnull Binding<Component2, Double> value) {
         this.vertexLowerBounds = value;
      }

      /**
       * Gets the betweenness values keyed by {@link Component2}, divided by their maximum.
       * @return Bindable value map.
       */
      @Nonnull
      public final Binding<Component2, Double> getVertexUpperBounds() {
         return this.vertexUpperBounds;
      }

      final void setVertexUpperBounds(@Nonnull Binding<Component2, Double> value) {
         this.vertexUpperBounds = value;
      }

      /**
       * Gets the smallest betweenness value keyed by {@link Component2}.
       * @return Minimum value.
       */
      public final double getMinVertexBound() {
         return this.minVertexBound;
      }

      final void setMinVertexBound(double value) {
         this.minVertexBound = value;
      }

      /**
       * Gets the largest betweenness value keyed by {@link Component2}.
       * @return Maximum value.
       */
      public final double getMaxVertexBound() {
         return this.maxVertexBound;
      }

      final void setMaxVertexBound(double value) {
         this.maxVertexBound = value;
      }

   }
}
