/*
 * Holds six per-element data mappings and one CachedState, and binds them under QualifiedName keys
 * and CachedState.KEY when configure runs. Each mapping is a CapacityMap that its getter creates
 * on first use. It can be replaced wholesale, or filled through a Function, a KeyValueAccess
 * provider, a single value or a Map, all of which go to the map the getter returns. configure
 * reads the fields directly, so a mapping that was never set or requested reaches bindMapping as
 * null. Everything must be configured before that call.
 */
package app.cache.index;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.CachedState;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NodeDataMappings extends Bindings {
   /**
    * Keyed by Node2 and bound under QualifiedName.EDGE_DATA_KEY.
    */
   private CapacityMap<Node2, Object> edgeData;
   /**
    * Keyed by Component2 and bound under QualifiedName.NODE_DATA_KEY.
    */
   private CapacityMap<Component2, Object> nodeData;
   /**
    * Keyed by Binding and bound under QualifiedName.PORT_DATA_KEY.
    */
   private CapacityMap<Binding, Object> portData;
   /**
    * Also keyed by Binding, but bound under QualifiedName.BEND_DATA_KEY.
    */
   private CapacityMap<Binding, Object> bendData;
   /**
    * Keyed by Node2 and bound under QualifiedName.GROUP_DATA_KEY.
    */
   private CapacityMap<Node2, Object> groupData;
   /**
    * Keyed by Component2 and bound under QualifiedName.NODE_DESCRIPTOR_KEY.
    */
   private CapacityMap<Component2, Object> nodeDescriptors;
   /**
    * A single value bound under CachedState.KEY. It stays null until getDefaults or setDefaults
    * runs.
    */
   private CachedState defaults;

   @Nonnull
   public final CapacityMap<Node2, Object> getEdgeData() {
      // Creates the map once and keeps it, so repeated calls return one instance, which the edge
      // data setters below also modify.
      return this.edgeData != null?this.edgeData:(this.edgeData = new CapacityMap(Object.class));
   }

   public final void setEdgeData(@Nonnull CapacityMap<Node2, Object> edgeData) {
      // Swaps in a map supplied by the caller; later setEdgeData calls then modify that map. A
      // null argument makes the next getEdgeData call create a fresh empty map.
      this.edgeData = edgeData;
   }

   public final void setEdgeDataFunction(@Nullable Function<Node2, ? extends Object> mapper) {
      // The cast narrows the wildcard at compile time only; the function object reaches the map as
      // it was passed.
      this.getEdgeData().setFunction((Function<Node2, Object>)mapper);
   }

   public final void setEdgeDataProvider(@Nonnull KeyValueAccess<Node2, ? extends Object> mapper) {
      this.getEdgeData().setMapper((KeyValueAccess<Node2, Object>)mapper);
   }

   public final void setEdgeDataValue(@Nullable Object value) {
      // The same value is used for every Node2 key.
      this.getEdgeData().setValue(value);
   }

   public final void setEdgeDataMap(@Nullable Map<Node2, ? extends Object> map) {
      this.getEdgeData().setMap((Map<Node2, Object>)map);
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
   public final CapacityMap<Binding, Object> getPortData() {
      // Follows the same lazy pattern as the other getters: the first call stores a new map, and
      // later calls return it.
      return this.portData != null?this.portData:(this.portData = new CapacityMap(Object.class));
   }

   public final void setPortData(@Nonnull CapacityMap<Binding, Object> portData) {
      // Null is not checked; getPortData then builds a replacement on its next call.
      this.portData = portData;
   }

   public final void setPortDataFunction(@Nullable Function<Binding, ? extends Object> mapper) {
      this.getPortData().setFunction((Function<Binding, Object>)mapper);
   }

   public final void setPortDataProvider(@Nonnull KeyValueAccess<Binding, ? extends Object> mapper) {
      this.getPortData().setMapper((KeyValueAccess<Binding, Object>)mapper);
   }

   public final void setPortDataValue(@Nullable Object value) {
      this.getPortData().setValue(value);
   }

   public final void setPortDataMap(@Nullable Map<Binding, ? extends Object> map) {
      this.getPortData().setMap((Map<Binding, Object>)map);
   }

   @Nonnull
   public final CapacityMap<Binding, Object> getBendData() {
      // The first call stores a new map, and every bend data setter below goes through this
      // getter.
      return this.bendData != null?this.bendData:(this.bendData = new CapacityMap(Object.class));
   }

   public final void setBendData(@Nonnull CapacityMap<Binding, Object> bendData) {
      this.bendData = bendData;
   }

   public final void setBendDataFunction(@Nullable Function<Binding, ? extends Object> mapper) {
      this.getBendData().setFunction((Function<Binding, Object>)mapper);
   }

   public final void setBendDataProvider(@Nonnull KeyValueAccess<Binding, ? extends Object> mapper) {
      this.getBendData().setMapper((KeyValueAccess<Binding, Object>)mapper);
   }

   public final void setBendDataValue(@Nullable Object value) {
      this.getBendData().setValue(value);
   }

   public final void setBendDataMap(@Nullable Map<Binding, ? extends Object> map) {
      this.getBendData().setMap((Map<Binding, Object>)map);
   }

   @Nonnull
   public final CapacityMap<Node2, Object> getGroupData() {
      // The first call stores a new map, and every group data setter below goes through this
      // getter.
      return this.groupData != null?this.groupData:(this.groupData = new CapacityMap(Object.class));
   }

   public final void setGroupData(@Nonnull CapacityMap<Node2, Object> groupData) {
      this.groupData = groupData;
   }

   public final void setGroupDataFunction(@Nullable Function<Node2, ? extends Object> mapper) {
      this.getGroupData().setFunction((Function<Node2, Object>)mapper);
   }

   public final void setGroupDataProvider(@Nonnull KeyValueAccess<Node2, ? extends Object> mapper) {
      this.getGroupData().setMapper((KeyValueAccess<Node2, Object>)mapper);
   }

   public final void setGroupDataValue(@Nullable Object value) {
      this.getGroupData().setValue(value);
   }

   public final void setGroupDataMap(@Nullable Map<Node2, ? extends Object> map) {
      this.getGroupData().setMap((Map<Node2, Object>)map);
   }

   @Nonnull
   public final CapacityMap<Component2, Object> getNodeDescriptors() {
      // The first call stores a new map, and every node descriptor setter below goes through this
      // getter.
      return this.nodeDescriptors != null?this.nodeDescriptors:(this.nodeDescriptors = new CapacityMap(Object.class));
   }

   public final void setNodeDescriptors(@Nonnull CapacityMap<Component2, Object> nodeDescriptors) {
      this.nodeDescriptors = nodeDescriptors;
   }

   public final void setNodeDescriptorFunction(@Nullable Function<Component2, ? extends Object> mapper) {
      this.getNodeDescriptors().setFunction((Function<Component2, Object>)mapper);
   }

   public final void setNodeDescriptorProvider(@Nonnull KeyValueAccess<Component2, ? extends Object> mapper) {
      this.getNodeDescriptors().setMapper((KeyValueAccess<Component2, Object>)mapper);
   }

   public final void setNodeDescriptorValue(@Nullable Object value) {
      this.getNodeDescriptors().setValue(value);
   }

   public final void setNodeDescriptorMap(@Nullable Map<Component2, ? extends Object> map) {
      this.getNodeDescriptors().setMap((Map<Component2, Object>)map);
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

   @Override
   @Deprecated
   @Marker
   protected void configure(Output graph, Layouter currentLayouter, NodeCopier observer) {
      this.bindMapping(graph, QualifiedName.EDGE_DATA_KEY, this.edgeData);
      this.bindMapping(graph, QualifiedName.NODE_DATA_KEY, this.nodeData);
      this.bindMapping(graph, QualifiedName.PORT_DATA_KEY, this.portData);
      this.bindMapping(graph, QualifiedName.BEND_DATA_KEY, this.bendData);
      this.bindMapping(graph, QualifiedName.GROUP_DATA_KEY, this.groupData);
      this.bindMapping(graph, QualifiedName.NODE_DESCRIPTOR_KEY, this.nodeDescriptors);
      // Uses bindValue rather than bindMapping because defaults is one object, not a per-element
      // mapping.
      this.bindValue(graph, CachedState.KEY, this.defaults);
   }
}
