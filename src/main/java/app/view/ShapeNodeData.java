/*
 * Keeps a map from model items of type T to the canvas objects that render them. Each object is
 * created through the item's group and brush factory, and is removed from the tree when the item
 * goes. put, update and remove look up the map first, then revalidate or create. The event
 * handlers forward to them, so updateFrom calls put, addFrom calls remove and removeFrom calls
 * update. create returns null while the factory or group is unset, and then nothing is stored;
 * with a comparator set, each new object is moved within its group to keep it sorted.
 */
package app.view;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.Holder;
import app.util.ItemEvent;
import app.util.MapUtils;

public class ShapeNodeData<T>
{
   /**
    * Runtime class of T, used by keyOf and reorder to check and cast an object's data.
    */
   private final Class<T> type;
   /**
    * A missing key means no object exists, e.g. because the factory or group was null at creation.
    */
   private final HashMap<T, CanvasObject> items = new HashMap<T, CanvasObject>();

   private Comparator<T> comparator;
   private BrushFactory factory;

   private CanvasObjectGroup builder;

   public ShapeNodeData(Class<T> type)
   {
      this.type = type;
   }

   public @Nullable CanvasObject get(@Nonnull T obj)
   {
      Holder<CanvasObject> r = new Holder<CanvasObject>();
      // lookup reports presence through its result and the value through the holder; absent items
      // give null.
      return MapUtils.lookup(items, obj, r) ? r.value : null;
   }

   public void updateFrom(@Nullable Object sender, @Nonnull ItemEvent<T> e)
   {
      put(e.getValue());
   }

   public void put(@Nonnull T obj)
   {
      Holder<CanvasObject> r = new Holder<CanvasObject>();
      // A known item is revalidated; an unknown one gets a new object, stored only if create
      // succeeds.
      if (MapUtils.lookup(items, obj, r))
      {
         revalidate(obj, r.value);
         return;
      }

      r.value = create(obj);
      if (r.value != null)
      {
         items.put(obj, r.value);
      }
   }

   public void putAll(@Nonnull Iterable<T> list)
   {
      for (T item : list)
      {
         put(item);
      }
   }

   public void addFrom(@Nonnull Object sender, @Nonnull ItemEvent<T> e)
   {
      remove(e.getValue());
   }

   public void remove(@Nonnull T obj)
   {
      Holder<CanvasObject> r = new Holder<CanvasObject>();
      if (MapUtils.lookup(items, obj, r))
      {
         // A null stored value is tolerated; the key is dropped either way.
         if (r.value != null)
         {
            r.value.removeFromTree();
         }
         items.remove(obj);
      }
   }

   public void removeAll(@Nonnull Iterable<T> list)
   {
      for (T item : list)
      {
         remove(item);
      }
   }

   public void removeFrom(@Nonnull Object sender, @Nonnull ItemEvent<T> e)
   {
      update(e.getValue());
   }

   public void update(@Nonnull T obj)
   {
      Holder<CanvasObject> r = new Holder<CanvasObject>();
      if (MapUtils.lookup(items, obj, r))
      {
         // If revalidate could not recreate the object it has already unmapped the item, so this
         // remove finds nothing.
         if (revalidate(obj, r.value))
         {
            return;
         }
         items.remove(obj);
         return;
      }

      r.value = create(obj);
      if (r.value != null)
      {
         items.put(obj, r.value);
      }
   }

   /**
    * Uses the object's data as the key and returns it only if the map holds exactly this object
    * for it; otherwise it returns null.
    */
   public @Nullable T keyOf(@Nonnull CanvasObject value)
   {
      if (type.isInstance(value.getData()))
      {
         T key1 = type.cast(value.getData());
         Holder<CanvasObject> r = new Holder<CanvasObject>();
         // containsValue scans every entry, so this check costs time linear in the map size.
         if (items.containsValue(value) && MapUtils.lookup(items, key1, r) && value == r.value)
         {
            return key1;
         }
      }

      return null;
   }

   /**
    * Keeps the object if its parent is still the group builderFor picks and no comparator is set.
    * Otherwise it detaches the object and recreates it, so with a comparator every revalidation
    * rebuilds and reorders. Returns false only when create yields null.
    */
   private boolean revalidate(@Nonnull T obj, @Nonnull CanvasObject value)
   {
      if (value != null)
      {
         boolean same = builderFor(obj) == value.getParent();
         if (same && getComparator() == null)
         {
            return true;
         }
      }

      // recreate
      items.remove(obj);
      value.removeFromTree();

      value = create(obj);
      if (value != null)
      {
         items.put(obj, value);
         return true;
      }

      return false;
   }

   public final @Nullable Comparator<T> getComparator()
   {
      return comparator;
   }

   public final void setComparator(@Nullable Comparator<T> value)
   {
      comparator = value;
   }

   public final @Nullable BrushFactory getFactory()
   {
      return factory;
   }

   public final void setFactory(@Nullable BrushFactory value)
   {
      factory = value;
   }

   /**
    * Pushes the current factory to every existing object through setLayer without recreating any.
    */
   final void refreshAll()
   {
      BrushFactory factory = getFactory();

      Iterator<CanvasObject> it = items.values().iterator();

      while (it.hasNext())
      {
         CanvasObject object = it.next();
         if (object != null)
         {
            object.setLayer(factory);
         }
      }
   }

   public final @Nullable CanvasObjectGroup getBuilder()
   {
      return builder;
   }

   public final void setBuilder(@Nullable CanvasObjectGroup value)
   {
      builder = value;
   }

   /**
    * Per-item hooks that default to the shared factory and group; revalidate compares parents
    * against builderFor's result.
    */
   protected @Nullable BrushFactory factoryFor(@Nonnull T obj)
   {
      return getFactory();
   }

   protected @Nullable CanvasObjectGroup builderFor(@Nonnull T obj)
   {
      return getBuilder();
   }

   protected @Nullable CanvasObject create(@Nonnull T obj)
   {
      // The factory is checked before the group; either being null means no object.
      BrushFactory brush = factoryFor(obj);
      if (brush == null)
      {
         return null;
      }

      CanvasObjectGroup builder = builderFor(obj);
      if (builder == null)
      {
         return null;
      }

      CanvasObject object = builder.addObject(obj, brush);
      if (getComparator() != null)
      {
         reorder(builder, obj, object);
      }

      return object;
   }

   /**
    * Moves the object within its group so that the group stays ordered by the comparator.
    */
   final void reorder(CanvasObjectGroup builder, T obj, CanvasObject obj2)
   {
      // Only an object that sits directly in builder and renders obj is moved.
      if (getComparator() == null || obj2.getParent() != builder || obj2.getData() != obj)
      {
         return;
      }

      // The left neighbour sorts after obj, so obj must move towards the front.
      if (obj2.getPrevious() != null && type.isInstance(obj2.getPrevious().getData())
            && getComparator().compare(type.cast(obj2.getPrevious().getData()), obj) > 0
            && type.isInstance(builder.getFirst().getData()))
      {
         // If even the first object sorts after obj, obj goes to the front, e.g. ints 5,7,3 with 3
         // new become 3,5,7.
         if (getComparator().compare(type.cast(builder.getFirst().getData()), obj) > 0)
         {
            // move to the front of the group
            obj2.sendToBack();
            return;
         }

         // The scan starts at the second object, since the first is known not to sort after obj;
         // e.g. 2,5,7,4 puts 4 before 5.
         CanvasObject other = builder.getFirst().getNext();
         while (other != null)
         {
            if (type.isInstance(other.getData()) && other.getData() != obj
                  && getComparator().compare(type.cast(other.getData()), obj) > 0)
            {
               obj2.insertBefore(other);
               return;
            }

            other = other.getNext();
         }
      } // if
      else if (obj2.getNext() != null && type.isInstance(obj2.getNext().getData())
            && getComparator().compare(type.cast(obj2.getNext().getData()), obj) < 0
            && type.isInstance(builder.getLast().getData()))
      {
         // Mirror case where the right neighbour sorts before obj; if even the last object does,
         // obj goes to the end.
         if (getComparator().compare(type.cast(builder.getLast().getData()), obj) < 0)
         {
            // move to the back of the group
            obj2.bringToFront();
         }
         else
         {
            // Scans backwards from the second-to-last object and inserts obj after the first one
            // that sorts before it.
            CanvasObject other = builder.getLast().getPrevious();
            while (other != null)
            {
               if (type.isInstance(other.getData()) && other.getData() != obj
                     && getComparator().compare(type.cast(other.getData()), obj) < 0)
               {
                  obj2.insertAfter(other);
                  break;
               }

               other = other.getPrevious();
            }
         }
      }
   }
}
