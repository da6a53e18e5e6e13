/*
 * Gathers the rules for one layout pass and hands them to an Output when configure runs: an entry
 * list of bindings, an ElementFactory for bindings owned by a Node2, a LabelFactory for bindings
 * owned by a Component2, two Component2 group maps, Node2 edge types, a CachedState and PathValue
 * tags. Each rule set lives in a lazily created EntryList or CapacityMap, and every method that
 * forwards to a container goes through its getter, so touching a category creates its container.
 * configure reads the fields directly instead, so untouched categories stay null. The size and
 * color maps are not bound separately but merged into one accessor under a single key, chosen per
 * binding by the owner's type.
 */
package app.filter;

import app.binding.Binding;
import app.binding.Component2;
import app.binding.KeyValueAccess;
import app.binding.Node2;
import app.graph2.CachedState;
import app.layout.Bindings;
import app.layout.CapacityMap;
import app.layout.EdgeType;
import app.layout.ElementFactory;
import app.layout.EntryList;
import app.layout.Keys;
import app.layout.LabelFactory;
import app.layout.Layouter;
import app.layout.NodeCopier;
import app.layout.Output;
import app.layout.PathValue;
import app.util.Marker;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Only configure is overridden here; the rest is storage plus forwarding methods whose effect on a
 * rule set is decided by EntryList and CapacityMap.
 */
public class FilterSpec extends Bindings
{

   /**
    * Like every rule field below, starts null; configure binds the entry list only when it exists
    * and its getFlag result is non-null, using that flag as the key.
    */
   private EntryList<Binding>         entries;
   private CapacityMap<Binding, ElementFactory> sizeRules;
   private CapacityMap<Binding, LabelFactory>   colorRules;
   /**
    * Both key maps hold plain Object values; keyValues is bound under Keys.SOURCE_GROUP_KEY and
    * keyLabels under Keys.TARGET_GROUP_KEY.
    */
   private CapacityMap<Component2, Object>      keyValues;
   private CapacityMap<Component2, Object>      keyLabels;
   private CapacityMap<Node2, EdgeType>  rangeRules;
   /**
    * Bound as a single value under CachedState.KEY, not as a per-item mapping.
    */
   private CachedState                sorter;
   private CapacityMap<Binding, PathValue> tags;

   public FilterSpec()
   {
   }

   /* ----- Filters ------------------------------------------------------- */

   public final @Nonnull  EntryList<Binding> getEntries()
   {
      // The first call stores the new list, so later calls and configure share one instance.
      return entries != null ? entries : (entries = new EntryList<Binding>());
   }

   public final void setEntries(   @Nonnull EntryList<Binding> binding   )
   {
      // The given list replaces whatever the getter or earlier add calls built.
      this.entries = binding;
   }

   /**
    * Goes through getEntries, so even a null selector creates the list; configure still skips it
    * unless its getFlag returns non-null.
    */
   public final void addEntriesWhere(   @Nullable KeyValueAccess<Binding, Boolean> selector   )
   {
      getEntries().setMatcher( selector );
   }

   public final void addEntriesMatching(   @Nullable Predicate<Binding> matching   )
   {
      getEntries().setPredicate( matching );
   }

   public final void addAllEntries(   @Nullable Iterable<Binding> iterable   )
   {
      getEntries().setIterable( iterable );
   }

   public final void addEntry(   @Nullable Binding entry   )
   {
      getEntries().setItem( entry );
   }

   /* ----- Size ---------------------------------------------------------- */

   public final @Nonnull  CapacityMap<Binding, ElementFactory> getSizeRules()
   {
      // Creating this map, even empty, is enough for configure to build the merged size-or-color
      // accessor.
      return sizeRules != null ? sizeRules : (sizeRules = new CapacityMap<Binding, ElementFactory>( ElementFactory.class ));
   }
   public final void setSizeRules(   @Nonnull  CapacityMap<Binding, ElementFactory> sizeRules   )
   {
      this.sizeRules = sizeRules;
   }

   public final void setSizeRuleFunction(   @Nullable Function<Binding, ? extends ElementFactory> sizes   )
   {
      // The unchecked cast widens the wildcard to the map's exact type; erased generics mean no
      // runtime check, and any value the function returns is still an ElementFactory.
      getSizeRules().setFunction( (Function<Binding, ElementFactory>) sizes );
   }

   public final void addSizeRuleSource(   @Nonnull KeyValueAccess<Binding, ? extends ElementFactory> sizes   )
   {
      // Same unchecked cast as setSizeRuleFunction; the other size, color, key, range and tag
      // forwarders follow this pattern.
      getSizeRules().setMapper( (KeyValueAccess<Binding, ElementFactory>) sizes );
   }

   public final void addSizeRule(   @Nullable ElementFactory sizes   )
   {
      getSizeRules().setValue( sizes );
   }

   public final void putAllSizeRules(   @Nullable Map<Binding, ? extends ElementFactory> sizes   )
   {
      // A null map is forwarded unchanged; what it does to existing rules is up to CapacityMap.
      getSizeRules().setMap( (Map<Binding, ElementFactory>) sizes );
   }

   /* ----- Color --------------------------------------------------------- */

   public final @Nonnull  CapacityMap<Binding, LabelFactory> getColorRules()
   {
      return colorRules != null ? colorRules : (colorRules = new CapacityMap<Binding, LabelFactory>( LabelFactory.class ));
   }
   public final void setColorRules(   @Nonnull  CapacityMap<Binding, LabelFactory> colorRules   )
   {
      this.colorRules = colorRules;
   }

   public final void setColorRuleFunction(   @Nullable Function<Binding, ? extends LabelFactory> colors   )
   {
      getColorRules().setFunction( (Function<Binding, LabelFactory>) colors );
   }

   public final void addColorRuleSource(   @Nonnull KeyValueAccess<Binding, ? extends LabelFactory> colors   )
   {
      getColorRules().setMapper( (KeyValueAccess<Binding, LabelFactory>) colors );
   }

   public final void addColorRule(   @Nullable LabelFactory colors   )
   {
      getColorRules().setValue( colors );
   }

   public final void putAllColorRules(   @Nullable Map<Binding, ? extends LabelFactory> colors   )
   {
      getColorRules().setMap( (Map<Binding, LabelFactory>) colors );
   }

   /* ----- Keys ---------------------------------------------------------- */

   public final @Nonnull  CapacityMap<Component2, Object> getKeyValues()
   {
      // Object.class as the value type lets the group maps take any value.
      return keyValues != null ? keyValues : (keyValues = new CapacityMap<Component2, Object>( Object.class ));
   }
   public final void setKeyValues(   @Nonnull  CapacityMap<Component2, Object> keyValues   )
   {
      this.keyValues = keyValues;
   }

   public final void setKeyValueFunction(   @Nullable Function<Component2, ? extends Object> functor   )
   {
      getKeyValues().setFunction( (Function<Component2, Object>) functor );
   }

   public final void addKeyValueSource(   @Nonnull KeyValueAccess<Component2, ? extends Object> functor   )
   {
      getKeyValues().setMapper( (KeyValueAccess<Component2, Object>) functor );
   }

   public final void addKeyValue(   @Nullable Object value   )
   {
      getKeyValues().setValue( value );
   }

   public final void putAllKeyValues(   @Nullable Map<Component2, ? extends Object> functor   )
   {
      getKeyValues().setMap( (Map<Component2, Object>) functor );
   }

   public final @Nonnull  CapacityMap<Component2, Object> getKeyLabels()
   {
      // A separate map from keyValues with the same value type.
      return keyLabels != null ? keyLabels : (keyLabels = new CapacityMap<Component2, Object>( Object.class ));
   }
   public final void setKeyLabels(   @Nonnull CapacityMap<Component2, Object>keyLabels   )
   {
      this.keyLabels = keyLabels;
   }

   public final void setKeyLabelFunction(   @Nullable Function<Component2, ? extends Object> functor   )
   {
      getKeyLabels().setFunction( (Function<Component2, Object>) functor );
   }

   public final void addKeyLabelSource(   @Nonnull KeyValueAccess<Component2, ? extends Object> functor   )
   {
      getKeyLabels().setMapper( (KeyValueAccess<Component2, Object>) functor );
   }

   public final void addKeyLabel(   @Nullable Object value   )
   {
      getKeyLabels().setValue( value );
   }

   public final void putAllKeyLabels(   @Nullable Map<Component2, ? extends Object> functor   )
   {
      getKeyLabels().setMap( (Map<Component2, Object>) functor );
   }

   /* ----- Range Procedures ---------------------------------------------- */

   public final @Nonnull  CapacityMap<Node2, EdgeType> getRangeRules()
   {
      // Edge types are keyed by Node2, unlike the Binding-keyed size, color and tag maps, and
      // bound under EdgeType.KEY.
      return rangeRules != null ? rangeRules : (rangeRules = new CapacityMap<Node2, EdgeType>( EdgeType.class ));
   }
   public final void setRangeRules(   @Nonnull CapacityMap<Node2, EdgeType>rangeProcedures   )
   {
      this.rangeRules = rangeProcedures;
   }

   public final void setRangeRuleFunction(   @Nullable Function<Node2, ? extends EdgeType> rule   )
   {
      getRangeRules().setFunction( (Function<Node2, EdgeType>) rule );
   }

   public final void addRangeRuleSource(   @Nonnull  KeyValueAccess<Node2, ? extends EdgeType> rule   )
   {
      getRangeRules().setMapper( (KeyValueAccess<Node2, EdgeType>) rule );
   }

   public final void addRangeRule(   @Nullable EdgeType rule   )
   {
      getRangeRules().setValue( rule );
   }

   public final void putAllRangeRules(   @Nullable Map<Node2, ? extends EdgeType> rules   )
   {
      getRangeRules().setMap( (Map<Node2, EdgeType>) rules );
   }

   /* ----- Sorting ------------------------------------------------------- */

   public final @Nullable CachedState getSorter()
   {
      // Creates and keeps a CachedState when none is stored, including after setSorter(null).
      return sorter != null ? sorter : (sorter = new CachedState());
   }
   public final void setSorter(   @Nullable CachedState sorting   )
   {
      // Storing null means configure passes null to bindValue until a later getSorter call creates
      // a fresh state.
      this.sorter = sorting;
   }

   /* ----- Tags ---------------------------------------------------------- */

   public final @Nonnull  CapacityMap<Binding, PathValue> getTags()
   {
      // Created on first access and bound under Output.LABELS_KEY in configure.
      return tags != null ? tags : (tags = new CapacityMap<Binding, PathValue>( PathValue.class ));
   }
   public final void setTags(   @Nonnull  CapacityMap<Binding, PathValue> tags   )
   {
      this.tags = tags;
   }

   public final void setTagFunction(   @Nullable Function<Binding, ? extends PathValue> rule   )
   {
      getTags().setFunction( (Function<Binding, PathValue>) rule );
   }

   public final void addTagSource(   @Nonnull  KeyValueAccess<Binding, ? extends PathValue> rule   )
   {
      getTags().setMapper( (KeyValueAccess<Binding, PathValue>) rule );
   }

   public final void addTag(   @Nullable PathValue rule   )
   {
      getTags().setValue( rule );
   }

   public final void putAllTags(   @Nullable Map<Binding, ? extends PathValue> rules   )
   {
      getTags().setMap( (Map<Binding, PathValue>) rules );
   }

   /* --------------------------------------------------------------------- */

   @SuppressWarnings( "deprecation" )
   @Override
   @Deprecated
   @Marker
   protected void configure(   Output output, Layouter layouter, NodeCopier copier   )
   {
      /* --- Entry --------------------------------------------------------- */

      if (entries != null && entries.getFlag() != null)
         bindWithDefault( output, entries.getFlag(), entries );

      /* --- Size ---------------------------------------------------------- */

      if (sizeRules != null || colorRules != null) {
         // Assigned inside the condition below so toMapper runs only once; a null result falls
         // back to KeyValueAccess.constant(null).
         KeyValueAccess<Binding, ElementFactory> sizeSource;
         // Final so the anonymous function can capture it. Example: only colorRules set means
         // sizeRules is null, so node-owned bindings read from constant(null).
         final KeyValueAccess<Binding, ElementFactory>  sizeAccess = sizeRules != null && (sizeSource = sizeRules.toMapper()) != null
               ? sizeSource
                     : KeyValueAccess.constant( null );

         KeyValueAccess<Binding, LabelFactory> colorSource;
         // Mirrors the size accessor; a missing colorRules or a null toMapper result gives
         // constant(null) for component-owned bindings.
         final KeyValueAccess<Binding, LabelFactory>   colorAccess = colorRules != null && (colorSource = colorRules.toMapper()) != null
               ? colorSource
                     : KeyValueAccess.constant( null );

         // nodes take their size, components their color
         bindStore( output, LoopGuard.labelModelDpKey, KeyValueAccess.fromFunction( new Function<Binding, Object>() {
            // Resolves one binding at a time from the two accessors fixed when configure ran.
            @Override
            public Object apply(   Binding t   )
            {
               // Node2 is tested first, so an owner matching both types would take the size rule.
               if (t.getOwner() instanceof Node2)                  return sizeAccess .get( t );
               if (t.getOwner() instanceof Component2)  return colorAccess.get( t );
               // Other owner types get null, and so does a null owner, since instanceof is false
               // for null.
               return null;
            }
         } ) );
      }

      /* --- Keys ---------------------------------------------------------- */

      bindMapping( output, Keys.SOURCE_GROUP_KEY, keyValues   );
      // The fields are passed even when null; reading them directly keeps configure from creating
      // empty maps.
      bindMapping( output, Keys.TARGET_GROUP_KEY, keyLabels   );

      /* --- Relations ----------------------------------------------------- */

      bindMapping( output, EdgeType.KEY, rangeRules  );

      /* --- Sorting ------------------------------------------------------- */

      bindValue( output, CachedState.KEY, sorter );

      /* --- Tag ----------------------------------------------------------- */

      bindMapping( output, Output.LABELS_KEY, tags );
   }

}
