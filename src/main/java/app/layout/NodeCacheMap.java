/*
 * Holds an ordered list of items, each a NodeSet carrying a value, and turns them into two lookups
 * written to an Output. For a given data item, one lookup gives the index of the first item whose
 * matcher accepts it, and the other gives that item's value.
 */
package app.layout;

import app.binding.KeyValueAccess;
import app.graph2.TypeKey;
import app.util.MapUtils;
import app.util.Marker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NodeCacheMap<TItem, TValue> {
   private final ArrayList<ItemValue<TItem, TValue>> items = new ArrayList();

   @Nonnull
   public final NodeSet<TItem> addItem(@Nullable TValue value) {
      // Returned as a NodeSet so the caller can set up which data items it matches; the value is
      // fixed when the item is added.
      ItemValue<TItem, TValue> element = new ItemValue(value);
      items.add(element);
      return element;
   }

   public final void clear() {
      items.clear();
   }

   @Deprecated
   @Marker
   public final void collectIndexedValues(Output output, Layouter filter, TypeKey<Object> indexFieldKey, TypeKey<TValue> valueFieldKey) {

      // With no items, nothing is written to the output.
      if (items.size() > 0) {

         int i = 0;

         ArrayList list = new ArrayList();
         ArrayList list2 = new ArrayList();
         if (indexFieldKey != null) {
            // The selectors keep these same list objects, which are filled further down after
            // being put.
            output.put(indexFieldKey, new FirstMatchSelector(list));
         }

         output.put(valueFieldKey, new FirstMatchSelector(list2));
         Iterator iterator = items.iterator();

         while (iterator.hasNext()) {
            ItemValue itemValue = (ItemValue) iterator.next();
            int j = i++;
            // One matcher is built per item and shared by its index entry and its value entry.
            // Entries follow the order items were added, so the earliest match wins: if items A
            // (value x) and B (value y) both match, the lookups give 0 and x.
            KeyValueAccess finalFilter = itemValue.buildMatcher();
            list.add(MapUtils.entry(Integer.valueOf(j), finalFilter));
            list2.add(MapUtils.entry(itemValue.value, finalFilter));
         }
      }
   }

   private static final class ItemValue<TItem, TValue> extends NodeSet<TItem> {
      final TValue value;

      public ItemValue(TValue value1) {
         value = value1;
      }
   }

   private static final class FirstMatchSelector<TResult, TItem, TValue> implements KeyValueAccess<TItem, TResult> {
      private final ArrayList<Map.Entry<TResult, KeyValueAccess<TItem, Boolean>>> entries;

      public FirstMatchSelector(ArrayList<Map.Entry<TResult, KeyValueAccess<TItem, Boolean>>> entries) {
         this.entries = entries;
      }

      // returns the key of the first entry whose matcher accepts the item
      @Override
      public final TResult get(TItem dataItem) {
         for (Map.Entry entry : entries) {
            KeyValueAccess filter = (KeyValueAccess) entry.getValue();
            Boolean result = (Boolean) filter.get(dataItem);
            // A null result counts as no match, and if nothing matches the method returns null.
            if (result != null && result.booleanValue()) {
               return (TResult) entry.getKey();
            }
         }

         return null;
      }

      /**
       * Ignores writes, so only get has any effect.
       */
      @Override
      public final void put2(TItem dataItem, TResult value) {
      }
   }
}
