package app.graph2;

import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility functions for dealing with {@link Cursor2}, {@link NodeIterator},
 * and {@link EdgeIterator} instances.
 */
public final class Cursors
{
   private Cursors()
   {
   }

   /**
    * Returns an array into which a {@link Cursor2}'s values were copied. If no
    * array is given a new array will be allocated.
    * @param it the cursor.
    * @param values the array or <code>null</code> if unallocated.
    * @return the array with values from the cursor.
    */
   @Nonnull
   public static final Object [] toArray(@Nonnull final Cursor2 it, @Nullable Object[] values)
   {
      int[] _cond_ = Guard.getGuard();
      // When an array is given it must hold at least as many entries as the cursor yields, or the
      // copy overflows it.
      if (values == null) values = new Object[it.position()];

      int index = 0;
      while(it.hasMore())
      {
         if (_cond_ == null) return values;
         // Copying starts at the cursor's current position and leaves it past the end, so the
         // caller must rewind before reuse.
         values[index++] = it.current();
         it.advance();

         if (_cond_ == null) break;
      }
      return values;
   }

   /**
    * Returns a new cursor over the collection.
    * @param <T> the collection type.
    * @param collection to use.
    * @return the cursor.
    */
   @Nonnull
   public static final <T> Cursor2 cursorOf(@Nonnull final Collection<T> collection)
   {
      return new CollectionCursor<T>(collection);
   }

   /**
    * Returns a new cursor over the collection.
    * @param <T> the collection type.
    * @param collection to use.
    * @return the cursor.
    */
   @Nonnull
   public static final <T> EdgeIterator edgeCursorOf(@Nonnull final Collection<T> collection)
   {
      return new CollectionEdgeCursor<T>(collection);
   }

   /**
    * Returns a new cursor over the collection.
    * @param <T> the collection type.
    * @param collection to use.
    * @return the cursor.
    */
   @Nonnull
   public static final <T> NodeIterator nodeCursorOf(@Nonnull final Collection<T> collection)
   {
      return new CollectionNodeCursor<T>(collection);
   }

   /**
    * Returns a cursor as an unsafe forward iterator.
    */
   static final Iterator iteratorOf(final Cursor2 it)
   {
      return new ForwardIteratorAdapter(it);
   }

   /**
    * Returns a cursor as an unsafe reverse iterator.
    */
   static final Iterator reverseIteratorOf(final Cursor2 it)
   {
      return new ReverseIteratorAdapter(it);
   }
   
   /**
    * Returns a concatenating cursor that successively iterates over a and then b.
    * @param a the first cursor.
    * @param b the last cursor.
    * @return the concatenated cursor.
    */
   @Nonnull
   public static final Cursor2 concat(@Nonnull final Cursor2 a, @Nonnull final Cursor2 b)
   {
      return new ConcatCursor(a, b);
   }

   /**
    * Cursor over two cursors in sequence.
    */
   private static class ConcatCursor implements Cursor2
   {
      /** The first cursor */
      private final Cursor2 p1;

      /** The cursor that follows the first */
      private final Cursor2 p2;

      /** The current cursor */
      private Cursor2 current;

      /**
       * Constructs the cursor on the two cursors.
       */
      public ConcatCursor(final Cursor2 p1, final Cursor2 p2)
      {
         this.p1 = p1;
         this.p2 = p2;

         // prime our state
         reset();
      }

      /**
       * @see app.graph2.Cursor2#reset()
       */
      @Override
      public void reset()
      {
         this.p1.reset();
         int[] _cond_ = Guard.getGuard();
         this.p2.reset();

         // set to the next cursor.
         if(this.p1.hasMore())
         {
            this.current = this.p1;
            if (_cond_ != null) return;
         }

         this.current = this.p2;
      }

      /**
       * @see app.graph2.Cursor2#release()
       */
      @Override
      public void release()
      {
         this.p1.release();
         int[] _cond_ = Guard.getGuard();
         this.p2.release();

         // set to the next cursor.
         if(this.p2.hasMore())
         {
            this.current = this.p2;
            if (_cond_ != null) return;
         }

         this.current = this.p1;
      }

      /**
       * @see app.graph2.Cursor2#advance()
       */
      @Override
      public void advance()
      {
         this.current.advance();

         // The switch happens only when moving forward out of the first cursor, so advancing past
         // the end of the second stays at the end.
         if(!this.current.hasMore() && this.current == this.p1)
         {
            this.current = this.p2;
         }
      }

      /**
       * @see app.graph2.Cursor2#remove3()
       */
      @Override
      public void remove3()
      {
         this.current.remove3();

         // Retreating from the start of the second cursor moves to the last element of the first,
         // which must support retreat.
         if(!this.current.hasMore() && this.current == this.p2)
         {
            this.current = this.p1;
         }
      }

      /**
       * @see app.graph2.Cursor2#hasMore()
       */
      @Override
      public boolean hasMore()
      {
         return this.current.hasMore();
      }

      /**
       * Advances to the next element, or rewinds when the end is reached.
       */
      public void advanceWrap()
      {
         this.advance();

         if(!this.hasMore())
         {
            // An empty concatenation rewinds and still has nothing, so hasMore stays false after
            // wrapping.
            this.reset();
         }
      }

      /**
       * Retreats to the previous element, or seeks the end when the start is passed.
       */
      public void retreatWrap()
      {
         this.remove3();

         if(!this.hasMore())
         {
            this.release();
         }
      }

      /**
       * @see app.graph2.Cursor2#current()
       */
      @Override
      public Object current()
      {
         return this.current.current();
      }

      /**
       * @see app.graph2.Cursor2#position()
       */
      @Override
      public int position()
      {
         // The count is the total of both cursors regardless of position, and requires each count
         // to be known.
         return this.p1.position() + this.p2.position();
      }
   }

   /**
    * Iterator walking a cursor backwards from its end.
    */
   private static final class ReverseIteratorAdapter implements Iterator
   {
      /** Backing cursor */
      private final Cursor2 cursor;

      /**
       * Constructs the adapter with the cursor given.
       * @param cursor the backing cursor.
       */
      public ReverseIteratorAdapter(final Cursor2 cursor)
      {
         this.cursor = cursor;
         // The cursor must support release and remove3; collection-backed cursors throw
         // UnsupportedOperationException here.
         this.cursor.release();
      }

      /**
       * @see java.util.Iterator#hasNext()
       */
      @Override
      public final boolean hasNext()
      {
         return this.cursor.hasMore();
      }

      /**
       * Gets the current element and retreats past it, if possible.
       * @see java.util.Iterator#next()
       */
      @Override
      public final Object next()
      {
         if(this.cursor.hasMore())
         {
            Object obj = this.cursor.current();
            this.cursor.remove3();
            return obj;
         }
         else
         {
            throw new IllegalStateException();
         }
      }

      /**
       * @see java.util.Iterator#remove()
       */
      @Override
      public final void remove()
      {
         throw new UnsupportedOperationException("Removal not " + 
            "supported in Cursors!");
      }
   }

   /**
    * Iterator walking a cursor forwards.
    */
   private static final class ForwardIteratorAdapter implements Iterator
   {
      /** Backing cursor */
      private final Cursor2 cursor;

      /**
       * Constructs the adapter with the cursor given.
       * @param cursor the backing cursor.
       */
      public ForwardIteratorAdapter(final Cursor2 cursor)
      {
         this.cursor = cursor;
      }

      /**
       * @see java.util.Iterator#hasNext()
       */
      @Override
      public final boolean hasNext()
      {
         return this.cursor.hasMore();
      }

      /**
       * Gets the current element and advances past it, if possible.
       * @see java.util.Iterator#next()
       */
      @Override
      public final Object next()
      {
         if(this.cursor.hasMore())
         {
            Object obj = this.cursor.current();
            this.cursor.advance();
            return obj;
         }
         else
         {
            throw new IllegalStateException();
         }
      }

      /**
       * @see java.util.Iterator#remove()
       */
      @Override
      public final void remove()
      {
         throw new UnsupportedOperationException("Removal not " + 
            "supported in Cursors!");
      }
   }

   /**
    * Cursor over a collection of nodes.
    */
   private static final class CollectionNodeCursor<T> extends CollectionCursor<T> 
      implements NodeIterator
   {
      /**
       * Constructs the cursor on the collection.
       * @param collection the collection to use.
       */
      public CollectionNodeCursor(final Collection<T> collection)
      {
         super(collection);
      }

      /**
       * @see app.graph2.NodeIterator#node()
       */
      @Override
      public final Node2 node()
      {
         return (Node2)this.current();
      }
   }

   /**
    * Cursor over a collection of edges.
    */
   private static final class CollectionEdgeCursor<T> extends CollectionCursor<T> 
      implements EdgeIterator
   {
      /**
       * Constructs the cursor on the collection.
       * @param collection the collection to use.
       */
      public CollectionEdgeCursor(final Collection<T> collection)
      {
         super(collection);
      }

      /**
       * @see app.graph2.EdgeIterator#edge()
       */
      @Override
      public final Edge edge()
      {
         return (Edge)this.current();
      }
   }

   /**
    * Unsynchronized cursor over a collection, backed by its iterator.
    */
   private static class CollectionCursor<T> implements Cursor2
   {
      /** Collection to manage */
      private Collection<T> collection;

      /** Iterator focused at the current element of the collection */
      private Iterator iterator;

      /** State for {@link #cached} */
      private boolean fetched;

      /** Cached value */
      private Object cached;

      /**
       * Constructs the cursor on the collection.
       * @param collection the collection to use.
       */
      public CollectionCursor(final Collection<T> collection)
      {
         this.collection = collection;

         // prime our state
         reset();
      }

      /**
       * Caches and returns the current value.
       * @return the value at the cursor.
       */
      private Object fetch()
      {
         try
         {
            if (this.fetched) return this.cached;
         }
         catch(UnsupportedOperationException e)
         {
            throw e;
         }

         // The value is pulled from the iterator once and held, so repeated current() calls do not
         // advance it.
         this.fetched = true;

         return (this.cached = this.iterator.next());
      }

      /**
       * @see app.graph2.Cursor2#current()
       */
      @Override
      public Object current()
      {
         return fetch();
      }

      /**
       * @see app.graph2.Cursor2#advance()
       */
      @Override
      public void advance()
      {
         fetch();
         // advance takes the current element from the iterator if not yet read, then clears the
         // cache so the next read moves on.
         this.fetched = false;
      }

      /**
       * @see app.graph2.Cursor2#hasMore()
       */
      @Override
      public boolean hasMore()
      {
         try
         {
            // A fetched but unadvanced element still counts as current, so hasMore is true even if
            // the iterator is exhausted.
            return !this.fetched ? this.iterator.hasNext(): true;
         }
         catch(UnsupportedOperationException e)
         {
            throw e;
         }
      }

      /**
       * @see app.graph2.Cursor2#remove3()
       */
      @Override
      public void remove3()
      {
         throw new UnsupportedOperationException("Not supported (Iterator-backed!)");
      }

      /**
       * @see app.graph2.Cursor2#position()
       */
      @Override
      public int position()
      {
         return this.collection.size();
      }

      /**
       * @see app.graph2.Cursor2#reset()
       */
      @Override
      public void reset()
      {
         // Rewinding asks the collection for a fresh iterator, so changes made to the collection
         // are seen from the start.
         this.iterator = this.collection.iterator();
         this.fetched = false;
      }

      /**
       * @see app.graph2.Cursor2#release()
       */
      @Override
      public void release()
      {
         throw new UnsupportedOperationException("Not supported (Iterator-backed)!");
      }

      /**
       * Advances to the next element, or rewinds when the end is reached.
       */
      public void rewind()
      {
         try
         {
            this.advance();

            // At the end the cursor starts over, so an empty collection leaves hasMore false.
            if (!this.hasMore()) this.reset();

            return;
         }
         catch(UnsupportedOperationException e)
         {
            throw e;
         }
      }

      /**
       * Not supported for iterator-backed cursors.
       */
      public void removeCurrent()
      {
         throw new UnsupportedOperationException(
         "Not supported (Iterator-backed!)");
      }
   }
}
