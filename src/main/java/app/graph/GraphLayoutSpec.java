/*
 * Collects per-node and per-edge layout inputs and publishes them under layout keys in configure.
 * Most inputs are CapacityMaps that their getters create on first access, so the add and put
 * methods always have a map to write to; node weights are the exception and are only ever set
 * explicitly. Each add or put method forwards to one setter of its map (setFunction, setMapper,
 * setValue or setMap), widening the wildcard type with an unchecked cast. Inputs must be in place
 * before configure runs, since it reads the fields at that moment.
 */
package app.graph;

import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.CachedState;
import app.graph2.Property;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.EdgeType;
import app.layout.FilterMode;
import app.layout.Keys;
import app.layout.Layouter;
import app.layout.LayoutFlags;
import app.layout.NodeCopier;
import app.layout.NodeSet;
import app.layout.Output;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class GraphLayoutSpec extends Bindings {
   /**
    * Unlike the other inputs this field has no lazy getter, so it stays null until setNodeWeights
    * is called.
    */
   private KeyValueAccess<Node2,java.lang.Integer> nodeWeights;
   private CapacityMap<Node2,java.lang.Object> nodeAttributes;
   private CapacityMap<Node2,EdgeType> nodeLabels;
   private CapacityMap<Node2,java.lang.Object> nodeProperties;
   private CachedState layoutOptions;
   private CapacityMap<Component2,LayoutFlags> edgeStyles;
   private NodeSet<Component2> edgeSelection;

   @Nonnull
   public final KeyValueAccess<Node2,java.lang.Integer> getNodeWeights() {
      return this.nodeWeights;
   }

   public final void setNodeWeights(@Nonnull KeyValueAccess<Node2,java.lang.Integer> value) {
      this.nodeWeights = value;
   }

   @Nonnull
   public final CapacityMap<Node2,java.lang.Object> getNodeAttributes() {
      // The map is created on first access with Object.class as its value type, so the add and put
      // methods below never work on a null map.
      if (this.nodeAttributes == null) {
         this.nodeAttributes = new CapacityMap<Node2,java.lang.Object>(Object.class);
      }
      return this.nodeAttributes;
   }

   /**
    * Replacing the map means this object stops using whatever the add and put methods wrote into
    * the previous one.
    */
   public final void setNodeAttributes(@Nonnull CapacityMap<Node2,java.lang.Object> value) {
      this.nodeAttributes = value;
   }

   public final void addNodeAttributeFunction(@Nullable Function<Node2,? extends Object> value) {
      // The cast only widens the wildcard type; it is unchecked and does not copy or wrap the
      // function.
      this.getNodeAttributes().setFunction((Function<Node2,Object>) value);
   }

   public final void addNodeAttributeSource(@Nonnull KeyValueAccess<Node2,? extends Object> value) {
      this.getNodeAttributes().setMapper((KeyValueAccess<Node2,Object>) value);
   }

   public final void addNodeAttribute(@Nullable Object value) {
      this.getNodeAttributes().setValue(value);
   }

   public final void putNodeAttributes(@Nullable Map<Node2,? extends Object> value) {
      this.getNodeAttributes().setMap((Map<Node2,Object>) value);
   }

   /**
    * Same lazy pattern as node attributes, with EdgeType.class as the value type; configure
    * publishes this map under EdgeType.KEY.
    */
   @Nonnull
   public final CapacityMap<Node2,EdgeType> getNodeLabels() {
      if (this.nodeLabels == null) {
         this.nodeLabels = new CapacityMap<Node2,EdgeType>(EdgeType.class);
      }
      return this.nodeLabels;
   }

   public final void setNodeLabels(@Nonnull CapacityMap<Node2,EdgeType> value) {
      this.nodeLabels = value;
   }

   public final void addNodeLabelFunction(@Nullable Function<Node2,? extends EdgeType> value) {
      this.getNodeLabels().setFunction((Function<Node2,EdgeType>) value);
   }

   public final void addNodeLabelSource(@Nonnull KeyValueAccess<Node2,? extends EdgeType> value) {
      this.getNodeLabels().setMapper((KeyValueAccess<Node2,EdgeType>) value);
   }

   public final void addNodeLabel(@Nullable EdgeType value) {
      this.getNodeLabels().setValue(value);
   }

   public final void putNodeLabels(@Nullable Map<Node2,? extends EdgeType> value) {
      this.getNodeLabels().setMap((Map<Node2,EdgeType>) value);
   }

   /**
    * Published under PartitionGraph.KEY, the key GroupingRouter reads to split the nodes into
    * groups, so values here decide grouping.
    */
   @Nonnull
   public final CapacityMap<Node2,java.lang.Object> getNodeProperties() {
      if (this.nodeProperties == null) {
         this.nodeProperties = new CapacityMap<Node2,java.lang.Object>(Object.class);
      }
      return this.nodeProperties;
   }

   public final void setNodeProperties(@Nonnull CapacityMap<Node2,java.lang.Object> value) {
      this.nodeProperties = value;
   }

   public final void addNodePropertyFunction(@Nullable Function<Node2,? extends Object> value) {
      this.getNodeProperties().setFunction((Function<Node2,Object>) value);
   }

   public final void addNodePropertySource(@Nonnull KeyValueAccess<Node2,? extends Object> value) {
      this.getNodeProperties().setMapper((KeyValueAccess<Node2,Object>) value);
   }

   public final void addNodeProperty(@Nullable Object value) {
      this.getNodeProperties().setValue(value);
   }

   public final void putNodeProperties(@Nullable Map<Node2,? extends Object> value) {
      this.getNodeProperties().setMap((Map<Node2,Object>) value);
   }

   @Nullable
   public final CachedState getLayoutOptions() {
      // Created lazily like the maps even though the getter and setter are marked nullable;
      // setting null makes the next get create a fresh CachedState.
      if (this.layoutOptions == null) {
         this.layoutOptions = new CachedState();
      }
      return this.layoutOptions;
   }

   public final void setLayoutOptions(@Nullable CachedState value) {
      this.layoutOptions = value;
   }

   /**
    * Per-edge map keyed by Component2, created on first access and published under
    * Keys.EDGE_BUNDLE_DESCRIPTOR_KEY.
    */
   @Nonnull
   public final CapacityMap<Component2,LayoutFlags> getEdgeStyles() {
      if (this.edgeStyles == null) {
         this.edgeStyles = new CapacityMap<Component2,LayoutFlags>(LayoutFlags.class);
      }
      return this.edgeStyles;
   }

   public final void setEdgeStyles(@Nonnull CapacityMap<Component2,LayoutFlags> value) {
      this.edgeStyles = value;
   }

   /**
    * All four edge-style methods write into the same lazily created map, so mixing them configures
    * one map rather than creating several.
    */
   public final void addEdgeStyleFunction(@Nullable Function<Component2,? extends LayoutFlags> value) {
      this.getEdgeStyles().setFunction((Function<Component2,LayoutFlags>) value);
   }

   public final void addEdgeStyleSource(@Nonnull KeyValueAccess<Component2,? extends LayoutFlags> value) {
      this.getEdgeStyles().setMapper((KeyValueAccess<Component2,LayoutFlags>) value);
   }

   public final void addEdgeStyle(@Nullable LayoutFlags value) {
      this.getEdgeStyles().setValue(value);
   }

   public final void putEdgeStyles(@Nullable Map<Component2,? extends LayoutFlags> value) {
      this.getEdgeStyles().setMap((Map<Component2,LayoutFlags>) value);
   }

   @Nonnull
   public final NodeSet<Component2> getEdgeSelection() {
      // The edge selection is a NodeSet, not a map; its add methods forward to setMatcher,
      // setPredicate, setIterable and setItem.
      if (this.edgeSelection == null) {
         this.edgeSelection = new NodeSet<Component2>();
      }
      return this.edgeSelection;
   }

   public final void setEdgeSelection(@Nonnull NodeSet<Component2> value) {
      this.edgeSelection = value;
   }

   public final void addEdgeSelectionFilter(@Nullable KeyValueAccess<Component2,java.lang.Boolean> value) {
      this.getEdgeSelection().setMatcher(value);
   }

   public final void addEdgeSelectionPredicate(@Nullable Predicate<Component2> value) {
      this.getEdgeSelection().setPredicate(value);
   }

   public final void addEdgeSelections(@Nullable Iterable<Component2> value) {
      this.getEdgeSelection().setIterable(value);
   }

   public final void addEdgeSelection(@Nullable Component2 value) {
      this.getEdgeSelection().setItem(value);
   }

   @Override
   @Deprecated
   @Marker
   protected void configure(Output output, Layouter layouter, NodeCopier c) {
      // Fields are read directly, not through the lazy getters, so an input never touched is
      // passed as null. Node weights go through bindStore and layout options through bindValue.
      this.bindStore(output, Property.NODE_WEIGHT, this.nodeWeights);
      this.bindMapping(output, Property.NODE_ATTRIBUTE, this.nodeAttributes);
      this.bindMapping(output, EdgeType.KEY, this.nodeLabels);
      this.bindMapping(output, PartitionGraph.KEY, this.nodeProperties);
      this.bindMapping(output, Keys.EDGE_BUNDLE_DESCRIPTOR_KEY, this.edgeStyles);
      this.bindValue(output, CachedState.KEY, this.layoutOptions);
      // The edge selection is published under FilterMode's affected-edges key through bindItems.
      this.bindItems(output, FilterMode.affectedEdgesKey, this.edgeSelection);
   }
}
