/*
 * Collects seven settings for a layout run and binds each one to its graph key when configure
 * runs. Six of them are CapacityMap fields. Each is created the first time its getter is called,
 * and each is filled through one of four setter forms: a Function, a KeyValueAccess provider, one
 * value used for every key, or a plain Map. The seventh setting is a single CachedState. configure
 * reads the fields directly rather than through the getters, so a setting that was never set or
 * requested reaches bindMapping or bindValue as null. A setting takes part only if it is set
 * before configure reads it.
 */
package A.A.A.C.I;

import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.PathValue;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.layout.Keys;
import app.graph2.CachedState;
import app.graph2.Edge;
import app.util.Marker;
import app.binding.Binding;
import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;

import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NodeStyleMappings extends Bindings {
   /**
    * SegmentLengths for each Component2, bound under SeriesParallelLayout.edgeLayoutDescriptorKey.
    */
   private CapacityMap<Component2, SegmentLengths> nodeStyles;
   /**
    * LayoutStep for each Node2, bound under SeriesParallelLayout.portAssignmentKey.
    */
   private CapacityMap<Node2, LayoutStep> edgeStyles;
   /**
    * A comparator over Component2 items for each Node2. It is the only field bound through
    * bindComparator together with a conversion function.
    */
   private CapacityMap<Node2, Comparator<Component2>> edgeComparators;
   /**
    * Bound under Keys.SOURCE_GROUP_KEY.
    */
   private CapacityMap<Component2, Object> nodeData;
   /**
    * Bound under Keys.TARGET_GROUP_KEY.
    */
   private CapacityMap<Component2, Object> edgeData;
   /**
    * A single object rather than a mapping, bound under CachedState.KEY.
    */
   private CachedState defaults;
   /**
    * PathValue for each Binding, bound under Output.LABELS_KEY.
    */
   private CapacityMap<Binding, PathValue> labels;

   @Nonnull
   public final CapacityMap<Component2, SegmentLengths> getNodeStyles() {
      // The map is built only while the field is null, and it is then stored. Every later call,
      // and every Function, Provider, Map or value setter below, therefore works on the same
      // instance.
      return this.nodeStyles != null?this.nodeStyles:(this.nodeStyles = new CapacityMap(SegmentLengths.class));
   }

   public final void setNodeStyles(@Nonnull CapacityMap<Component2, SegmentLengths> nodeStyles) {
      // Replaces the whole map, so whatever was set on the previous instance is no longer reached
      // through this object. Null is not rejected here; the next getNodeStyles call then builds a
      // new empty map.
      this.nodeStyles = nodeStyles;
   }

   public final void setNodeStyleFunction(@Nullable Function<Component2, ? extends SegmentLengths> mapper) {
      // The cast only changes the compile-time type of the wildcard function. The same function
      // object goes to the map.
      this.getNodeStyles().setFunction((Function<Component2, SegmentLengths>)mapper);
   }

   public final void setNodeStyleProvider(@Nonnull KeyValueAccess<Component2, ? extends SegmentLengths> mapper) {
      this.getNodeStyles().setMapper((KeyValueAccess<Component2, SegmentLengths>)mapper);
   }

   public final void setNodeStyle(@Nullable SegmentLengths value) {
      // One value for every Component2 key.
      this.getNodeStyles().setValue(value);
   }

   public final void setNodeStyleMap(@Nullable Map<Component2, ? extends SegmentLengths> map) {
      this.getNodeStyles().setMap((Map<Component2, SegmentLengths>)map);
   }

   @Nonnull
   public final CapacityMap<Node2, LayoutStep> getEdgeStyles() {
      return this.edgeStyles != null?this.edgeStyles:(this.edgeStyles = new CapacityMap(LayoutStep.class));
   }

   public final void setEdgeStyles(@Nonnull CapacityMap<Node2, LayoutStep> edgeStyles) {
      this.edgeStyles = edgeStyles;
   }

   public final void setEdgeStyleFunction(@Nullable Function<Node2, ? extends LayoutStep> mapper) {
      this.getEdgeStyles().setFunction((Function<Node2, LayoutStep>)mapper);
   }

   public final void setEdgeStyleProvider(@Nonnull KeyValueAccess<Node2, ? extends LayoutStep> mapper) {
      this.getEdgeStyles().setMapper((KeyValueAccess<Node2, LayoutStep>)mapper);
   }

   public final void setEdgeStyle(@Nullable LayoutStep value) {
      this.getEdgeStyles().setValue(value);
   }

   public final void setEdgeStyleMap(@Nullable Map<Node2, ? extends LayoutStep> map) {
      this.getEdgeStyles().setMap((Map<Node2, LayoutStep>)map);
   }

   @Nonnull
   public final CapacityMap<Node2, Comparator<Component2>> getEdgeComparators() {
      // Comparator.class is raw because a class literal cannot carry the Component2 type argument.
      return this.edgeComparators != null?this.edgeComparators:(this.edgeComparators = new CapacityMap(Comparator.class));
   }

   public final void setEdgeComparators(@Nonnull CapacityMap<Node2, Comparator<Component2>> edgeComparators) {
      this.edgeComparators = edgeComparators;
   }

   public final void setEdgeComparatorFunction(@Nullable Function<Node2, ? extends Comparator<? extends Component2>> mapper) {
      // A comparator with a wildcard type argument cannot be cast straight to
      // Comparator<Component2>. The cast therefore goes through the raw Function type, with no
      // compile-time check.
      this.getEdgeComparators().setFunction((Function)mapper);
   }

   public final void setEdgeComparatorProvider(@Nonnull KeyValueAccess<Node2, ? extends Comparator<? extends Component2>> mapper) {
      this.getEdgeComparators().setMapper((KeyValueAccess)mapper);
   }

   public final void setEdgeComparator(@Nullable Comparator<Component2> value) {
      this.getEdgeComparators().setValue(value);
   }

   public final void setEdgeComparatorMap(@Nullable Map<Node2, ? extends Comparator<? extends Component2>> map) {
      this.getEdgeComparators().setMap((Map)map);
   }

   @Nonnull
   public final CapacityMap<Component2, Object> getNodeData() {
      return this.nodeData != null?this.nodeData:(this.nodeData = new CapacityMap(Object.class));
   }

   public final void setNodeData(@Nonnull CapacityMap<Component2, Object> nodeData) {
      this.nodeData = nodeData;
   }

   public final void setNodeDataFunction(@Nullable Function<Component2, ? extends Object> mapper) {
      this.getNodeData().setFunction((Function<Component2, Object>)mapper);
   }

   public final void setNodeDataProvider(@Nonnull KeyValueAccess<Component2, ? extends Object> mapper) {
      this.getNodeData().setMapper((KeyValueAccess<Component2, Object>)mapper);
   }

   public final void setNodeDataValue(@Nullable Object value) {
      this.getNodeData().setValue(value);
   }

   public final void setNodeDataMap(@Nullable Map<Component2, ? extends Object> map) {
      this.getNodeData().setMap((Map<Component2, Object>)map);
   }

   @Nonnull
   public final CapacityMap<Component2, Object> getEdgeData() {
      return this.edgeData != null?this.edgeData:(this.edgeData = new CapacityMap(Object.class));
   }

   public final void setEdgeData(@Nonnull CapacityMap<Component2, Object> edgeData) {
      this.edgeData = edgeData;
   }

   public final void setEdgeDataFunction(@Nullable Function<Component2, ? extends Object> mapper) {
      this.getEdgeData().setFunction((Function<Component2, Object>)mapper);
   }

   public final void setEdgeDataProvider(@Nonnull KeyValueAccess<Component2, ? extends Object> mapper) {
      this.getEdgeData().setMapper((KeyValueAccess<Component2, Object>)mapper);
   }

   public final void setEdgeDataValue(@Nullable Object value) {
      this.getEdgeData().setValue(value);
   }

   public final void setEdgeDataMap(@Nullable Map<Component2, ? extends Object> map) {
      this.getEdgeData().setMap((Map<Component2, Object>)map);
   }

   @Nullable
   public final CachedState getDefaults() {
      // A null field is replaced by a new CachedState, which is then kept for later calls.
      return this.defaults != null?this.defaults:(this.defaults = new CachedState());
   }

   public final void setDefaults(@Nullable CachedState value) {
      // Null is accepted. configure then binds null, unless getDefaults is called first and
      // creates a new value.
      this.defaults = value;
   }

   @Nonnull
   public final CapacityMap<Binding, PathValue> getLabels() {
      return this.labels != null?this.labels:(this.labels = new CapacityMap(PathValue.class));
   }

   public final void setLabels(@Nonnull CapacityMap<Binding, PathValue> labels) {
      this.labels = labels;
   }

   public final void setLabelFunction(@Nullable Function<Binding, ? extends PathValue> mapper) {
      this.getLabels().setFunction((Function<Binding, PathValue>)mapper);
   }

   public final void setLabelProvider(@Nonnull KeyValueAccess<Binding, ? extends PathValue> mapper) {
      this.getLabels().setMapper((KeyValueAccess<Binding, PathValue>)mapper);
   }

   public final void setLabel(@Nullable PathValue value) {
      this.getLabels().setValue(value);
   }

   public final void setLabelMap(@Nullable Map<Binding, ? extends PathValue> map) {
      this.getLabels().setMap((Map<Binding, PathValue>)map);
   }

   @Override
   @Deprecated
   @Marker
   protected void configure(Output graph, Layouter layouter, NodeCopier copyFactory) {
      this.bindMapping(graph, SeriesParallelLayout.edgeLayoutDescriptorKey, this.nodeStyles);
      this.bindMapping(graph, SeriesParallelLayout.portAssignmentKey, this.edgeStyles);
      // Comparator items are converted back to their originals through copyFactory. Any item
      // that is not an Edge reaches getOriginal as null.
      this.bindComparator(graph, SeriesParallelLayout.outEdgeComparerKey, this.edgeComparators, new Function<Object, Component2>() {
         @Override
         public Component2 apply(Object item) {
            // The cast to Component2 throws ClassCastException if getOriginal returns a non-null
            // object of another type.
            return (Component2)copyFactory.getOriginal(item instanceof Edge?(Edge)item:null);
         }
      });
      this.bindMapping(graph, Keys.SOURCE_GROUP_KEY, this.nodeData);
      this.bindMapping(graph, Keys.TARGET_GROUP_KEY, this.edgeData);
      // Uses bindValue rather than bindMapping because defaults is one object, not a per-element
      // mapping.
      this.bindValue(graph, CachedState.KEY, this.defaults);
      this.bindMapping(graph, Output.LABELS_KEY, this.labels);
   }
}
