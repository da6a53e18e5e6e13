/*
 * Collects per-node settings for a Bindings step: a node filter set, three value maps keyed by
 * app.binding.Node2 that hold Comparable, EdgeType and Object values, and a CachedState of
 * defaults. Each holder is made lazily by its getter on first use, and every add, put and default
 * helper goes through that getter, so any helper can be called first. The set methods replace a
 * holder outright. configure later hands each holder to the output under its own key.
 */
package app.layout;

import app.binding.KeyValueAccess;
import app.graph2.CachedState;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NodeStyleRules extends Bindings {

   /**
    * Null until its getter or setter runs; configure reads this field directly.
    */
   private NodeSet<app.binding.Node2> nodeFilters;
   private CapacityMap<app.binding.Node2, Comparable> comparableValues;
   private CapacityMap<app.binding.Node2, EdgeType> ordinalValues;
   private CapacityMap<app.binding.Node2, Object> objectValues;
   private CachedState layoutDefaults;

   @Nonnull
   public final NodeSet<app.binding.Node2> getNodeFilters () {
      // Creates an empty NodeSet once and keeps it, so later calls and the add helpers share one
      // instance.
      if (nodeFilters != null) {
         return nodeFilters;
      }
      else {
         return nodeFilters = new NodeSet<app.binding.Node2>();
      }
   }

   public final void setNodeFilters (@Nonnull NodeSet<app.binding.Node2> nodes) {
      nodeFilters = nodes;
   }

   /**
    * Each add helper forwards to one setter on the shared NodeSet, creating the set first if none
    * exists yet.
    */
   public final void addNodeFilter (@Nullable KeyValueAccess<app.binding.Node2, Boolean> matcher) {
      getNodeFilters().setMatcher (matcher);
   }

   public final void addNodePredicate (@Nullable Predicate<app.binding.Node2> mapping) {
      getNodeFilters().setPredicate (mapping);
   }

   public final void addNodes (@Nullable Iterable<app.binding.Node2> set) {
      getNodeFilters().setIterable (set);
   }

   public final void addNode (@Nullable app.binding.Node2 node) {
      getNodeFilters().setItem (node);
   }

   @Nonnull
   public final CapacityMap<app.binding.Node2, Comparable> getComparableValues () {
      if (comparableValues != null) {
         return comparableValues;
      }
      else {
         // Passes Comparable.class, the same type as the map's value parameter; the EdgeType and
         // Object maps below follow the same pattern.
         return comparableValues = new CapacityMap<app.binding.Node2, Comparable> (Comparable.class);
      }
   }

   public final void setComparableValues (@Nonnull CapacityMap<app.binding.Node2, Comparable> key) {
      comparableValues = key;
   }

   public final void putComparableFunction (@Nullable Function<app.binding.Node2, ? extends Comparable> mapping) {
      // The unchecked cast turns ? extends Comparable into Comparable so the function fits the
      // map's setter; a Function only returns values, so each result is still a Comparable.
      getComparableValues().setFunction ((Function<app.binding.Node2, Comparable>) mapping);
   }

   public final void putComparableMapping (@Nonnull KeyValueAccess<app.binding.Node2, ? extends Comparable> key) {
      getComparableValues().setMapper ((KeyValueAccess<app.binding.Node2, Comparable>) key);
   }

   /**
    * Goes to the map's setValue; null is passed through unchanged.
    */
   public final void setComparableDefault (@Nullable Comparable dflt) {
      getComparableValues().setValue (dflt);
   }

   public final void putComparableMap (@Nullable Map<app.binding.Node2, ? extends Comparable> value) {
      getComparableValues().setMap ((Map<app.binding.Node2, Comparable>) value);
   }

   @Nonnull
   public final CapacityMap<app.binding.Node2, EdgeType> getOrdinalValues () {
      if (ordinalValues != null) {
         return ordinalValues;
      }
      else {
         return ordinalValues = new CapacityMap<app.binding.Node2, EdgeType> (EdgeType.class);
      }
   }

   public final void setOrdinalValues (@Nonnull CapacityMap<app.binding.Node2, EdgeType> key) {
      ordinalValues = key;
   }

   /**
    * Same shape as the comparable helpers, with EdgeType as the value type.
    */
   public final void putOrdinalFunction (@Nullable Function<app.binding.Node2, ? extends EdgeType> mapping) {
      getOrdinalValues().setFunction ((Function<app.binding.Node2, EdgeType>) mapping);
   }

   public final void putOrdinalMapping (@Nonnull KeyValueAccess<app.binding.Node2, ? extends EdgeType> key) {
      getOrdinalValues().setMapper ((KeyValueAccess<app.binding.Node2, EdgeType>) key);
   }

   public final void setOrdinalDefault (@Nullable EdgeType dflt) {
      getOrdinalValues().setValue (dflt);
   }

   public final void putOrdinalMap (@Nullable Map<app.binding.Node2, ? extends EdgeType> value) {
      getOrdinalValues().setMap ((Map<app.binding.Node2, EdgeType>) value);
   }

   @Nonnull
   public final CapacityMap<app.binding.Node2, Object> getObjectValues () {
      if (objectValues != null) {
         return objectValues;
      }
      else {
         return objectValues = new CapacityMap<app.binding.Node2, Object> (Object.class);
      }
   }

   public final void setObjectValues (@Nonnull CapacityMap<app.binding.Node2, Object> key) {
      objectValues = key;
   }

   public final void putObjectFunction (@Nullable Function<app.binding.Node2, ? extends Object> mapping) {
      getObjectValues().setFunction ((Function<app.binding.Node2, Object>) mapping);
   }

   public final void putObjectMapping (@Nonnull KeyValueAccess<app.binding.Node2, ? extends Object> key) {
      getObjectValues().setMapper ((KeyValueAccess<app.binding.Node2, Object>) key);
   }

   public final void setObjectDefault (@Nullable Object dflt) {
      getObjectValues().setValue (dflt);
   }

   public final void putObjectMap (@Nullable Map<app.binding.Node2, ? extends Object> value) {
      getObjectValues().setMap ((Map<app.binding.Node2, Object>) value);
   }

   /**
    * Returns the stored CachedState, or creates, stores and returns a new one whenever the field
    * is null, including after setLayoutDefaults(null).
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

   /**
    * Null clears the defaults seen by configure until getLayoutDefaults recreates them.
    */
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
      // Uses the fields rather than the getters, so a holder that was never requested or set is
      // passed as null and no empty holder is created here.
      bindItems (output, FilterMode.affectedNodesKey, nodeFilters);
      bindMapping (output, ProgressMonitor.NODE_COMPARABLE_DP_KEY, comparableValues);
      bindMapping (output, EdgeType.KEY, ordinalValues);
      bindMapping (output, FilterMode.nodeTypeKey, objectValues);
      bindValue (output, CachedState.KEY, layoutDefaults);
   }

}
