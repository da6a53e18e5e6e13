package app.layout;

import app.binding.KeyValueAccess;
import app.graph2.CachedState;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds the node set, three value maps and layout defaults that configure binds to the output.
 */
public class NodeStyleRules extends Bindings {

   private NodeSet<app.binding.BindingNode> nodeFilters;
   private CapacityMap<app.binding.BindingNode, Comparable> comparableValues;
   private CapacityMap<app.binding.BindingNode, EdgeType> ordinalValues;
   private CapacityMap<app.binding.BindingNode, Object> objectValues;
   private CachedState layoutDefaults;

   @Nonnull
   public final NodeSet<app.binding.BindingNode> getNodeFilters () {
      // The set is created on first use. After that, the same instance is returned until
      // setNodeFilters replaces it.
      if (nodeFilters != null) {
         return nodeFilters;
      }
      else {
         return nodeFilters = new NodeSet<app.binding.BindingNode>();
      }
   }

   public final void setNodeFilters (@Nonnull NodeSet<app.binding.BindingNode> nodes) {
      // The given instance is used as is, so later add calls change that object.
      nodeFilters = nodes;
   }

   public final void addNodeFilter (@Nullable KeyValueAccess<app.binding.BindingNode, Boolean> matcher) {
      getNodeFilters().setMatcher (matcher);
   }

   public final void addNodePredicate (@Nullable Predicate<app.binding.BindingNode> mapping) {
      getNodeFilters().setPredicate (mapping);
   }

   public final void addNodes (@Nullable Iterable<app.binding.BindingNode> set) {
      getNodeFilters().setIterable (set);
   }

   public final void addNode (@Nullable app.binding.BindingNode node) {
      getNodeFilters().setItem (node);
   }

   @Nonnull
   public final CapacityMap<app.binding.BindingNode, Comparable> getComparableValues () {
      if (comparableValues != null) {
         return comparableValues;
      }
      else {
         // The map is created with Comparable.class as its value type argument. The ordinal and
         // object maps use EdgeType.class and Object.class.
         return comparableValues = new CapacityMap<app.binding.BindingNode, Comparable> (Comparable.class);
      }
   }

   public final void setComparableValues (@Nonnull CapacityMap<app.binding.BindingNode, Comparable> key) {
      comparableValues = key;
   }

   public final void putComparableFunction (@Nullable Function<app.binding.BindingNode, ? extends Comparable> mapping) {
      // The cast is unchecked and only widens the declared result type. Nothing is checked at run
      // time, and the same holds for the other put methods.
      getComparableValues().setFunction ((Function<app.binding.BindingNode, Comparable>) mapping);
   }

   public final void putComparableMapping (@Nonnull KeyValueAccess<app.binding.BindingNode, ? extends Comparable> key) {
      getComparableValues().setMapper ((KeyValueAccess<app.binding.BindingNode, Comparable>) key);
   }

   public final void setComparableDefault (@Nullable Comparable dflt) {
      getComparableValues().setValue (dflt);
   }

   public final void putComparableMap (@Nullable Map<app.binding.BindingNode, ? extends Comparable> value) {
      getComparableValues().setMap ((Map<app.binding.BindingNode, Comparable>) value);
   }

   @Nonnull
   public final CapacityMap<app.binding.BindingNode, EdgeType> getOrdinalValues () {
      if (ordinalValues != null) {
         return ordinalValues;
      }
      else {
         return ordinalValues = new CapacityMap<app.binding.BindingNode, EdgeType> (EdgeType.class);
      }
   }

   public final void setOrdinalValues (@Nonnull CapacityMap<app.binding.BindingNode, EdgeType> key) {
      ordinalValues = key;
   }

   public final void putOrdinalFunction (@Nullable Function<app.binding.BindingNode, ? extends EdgeType> mapping) {
      getOrdinalValues().setFunction ((Function<app.binding.BindingNode, EdgeType>) mapping);
   }

   public final void putOrdinalMapping (@Nonnull KeyValueAccess<app.binding.BindingNode, ? extends EdgeType> key) {
      getOrdinalValues().setMapper ((KeyValueAccess<app.binding.BindingNode, EdgeType>) key);
   }

   public final void setOrdinalDefault (@Nullable EdgeType dflt) {
      getOrdinalValues().setValue (dflt);
   }

   public final void putOrdinalMap (@Nullable Map<app.binding.BindingNode, ? extends EdgeType> value) {
      getOrdinalValues().setMap ((Map<app.binding.BindingNode, EdgeType>) value);
   }

   @Nonnull
   public final CapacityMap<app.binding.BindingNode, Object> getObjectValues () {
      if (objectValues != null) {
         return objectValues;
      }
      else {
         return objectValues = new CapacityMap<app.binding.BindingNode, Object> (Object.class);
      }
   }

   public final void setObjectValues (@Nonnull CapacityMap<app.binding.BindingNode, Object> key) {
      objectValues = key;
   }

   public final void putObjectFunction (@Nullable Function<app.binding.BindingNode, ? extends Object> mapping) {
      getObjectValues().setFunction ((Function<app.binding.BindingNode, Object>) mapping);
   }

   public final void putObjectMapping (@Nonnull KeyValueAccess<app.binding.BindingNode, ? extends Object> key) {
      getObjectValues().setMapper ((KeyValueAccess<app.binding.BindingNode, Object>) key);
   }

   public final void setObjectDefault (@Nullable Object dflt) {
      getObjectValues().setValue (dflt);
   }

   public final void putObjectMap (@Nullable Map<app.binding.BindingNode, ? extends Object> value) {
      getObjectValues().setMap ((Map<app.binding.BindingNode, Object>) value);
   }

   /**
    * A CachedState is created when none is set. Setting null only clears the defaults until this
    * getter is next called.
    */
   @Nullable
   public final CachedState getLayoutDefaults () {
      if (layoutDefaults != null) {
         return layoutDefaults;
      }
      else {
         return layoutDefaults = new CachedState();
      }
   }

   public final void setLayoutDefaults (@Nullable CachedState value) {
      layoutDefaults = value;
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   @Deprecated
   @Marker
   protected void configure (Output output, Layouter layout, NodeCopier layouter) {
      // Fields are read directly, not through the getters, so anything never touched or set is
      // bound as null rather than as an empty instance.
      bindItems (output, ScrollUnit.NODE_SET_KEY, nodeFilters);
      bindMapping (output, ScrollUnit.COMPARABLE_KEY, comparableValues);
      // Ordinal values are bound under EdgeType.KEY and object values under
      // FilterMode.nodeTypeKey.
      bindMapping (output, EdgeType.KEY, ordinalValues);
      bindMapping (output, FilterMode.nodeTypeKey, objectValues);
      bindValue (output, CachedState.KEY, layoutDefaults);
   }

}
