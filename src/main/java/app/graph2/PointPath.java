package app.graph2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.Errors;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holder for a geometric path. This is an ordered sequence of {@link Point}s without
 * further assumptions about their ordering or geometry. A cursor is implemented
 * providing access to the line segments implied by the path, if needed. Many methods
 * and convenience functions are included below.
 */
public final class PointPath
{
   /**
    * The empty path.
    */
   @Nonnull
   public static final PointPath EMPTY = new PointPath();

   /** Points in path */
   @Nonnull  Guard points;

   /**
    * Construct an empty path.
    */
   public PointPath()
   {
      this.points = new Guard();
   }

   /**
    * Constructs a path from a list of elements received with the intent of
    * them being {@link Point} values.
    * @param points the points.
    */
   public PointPath(@Nonnull final List<Object> points)
   {
      int[] _cond_ = Guard.getGuard();
      this.points = new Guard();
      // A null or empty list leaves the path empty rather than failing.
      if(points != null && !points.isEmpty())
      {
         Iterator iterator = points.iterator();
         while(iterator.hasNext())
         {
            // Elements are added unchecked; anything not a Point fails later at the casts in
            // first(), last(), toArray() and segmentAt().
            this.points.add(iterator.next());
            if(_cond_ == null) break;
         }
      }
   }

   /**
    * Constructs a <code>PointPath</code> from the array of points.
    * @param points the points.
    */
   public PointPath(@Nonnull final Point [] points)
   {
      int[] _cond_ = Guard.getGuard();
      // A null array gives an empty path instead of a NullPointerException.
      if(points == null)

      {
         this.points = new Guard();
         if(_cond_ != null) return;
      }

      this.points = new Guard(points);
   }

   /**
    * Returns a cursor over the point sequence.
    * @return the cursor.
    */
   @Nonnull
   public final Cursor2 cursor()
   {
      return this.points.cursor();
   }

   /**
    * Returns a cursor over the point sequence cast to the <code>NodeProvider</code>
    * interface.
    * @return the cursor.
    */
   @Nonnull
   public final NodeProvider pointCursor()
   {
      return new PointCursorAdapter(this.points.cursor());
   }

   /**
    * Unsafe iterator
    */
   @Nonnull
   final Iterator iterator()
   {
      return this.points.iterator();
   }

   /**
    * Returns the first {@link Point} in the path.
    * @return the {@link Point}.
    */
   @Nullable
   public final Point first()
   {
      return (Point) this.points.peekFirstValue();
   }

   /**
    * Returns the last {@link Point} in the path.
    * @return the {@link Point}.
    */
   @Nullable
   public final Point last()
   {
      return (Point) this.points.peekLastValue();
   }

   /**
    * Returns the list of points out of this path.
    * @return the list.
    */
   @Nonnull
   public final List<Object> toList()
   {
      List<Object> results = new ArrayList<Object>(this.points.size());
      int[] _cond_ = Guard.getGuard();
      Cursor2 it = cursor();
      while(it.hasMore())
      {
         if(_cond_ == null) return results;
         results.add(it.current());
         it.advance();
         if(_cond_ == null) break;
      }

      return results;
   }

   /**
    * Returns an array of {@link Point}.
    * @return the array.
    */
   @Nonnull
   public final Point [] toArray()
   {
      // The array is sized before walking, so it has exactly size() slots and the cursor must
      // yield no more than that many values.
      Point[] results = new Point[this.points.size()];
      int[] _cond_ = Guard.getGuard();
      int i = 0;
      Cursor2 it = cursor();
      while(it.hasMore())
      {
         if(_cond_ == null) return results;
         results[i++] = (Point) it.current();
         it.advance();
         if(_cond_ == null) break;
      }

      return results;
   }

   /**
    * Returns a duplicate path containing the same {@link Point}s in reverse.
    * @return the new path.
    */
   @Nonnull
   public final PointPath reversed()
   {
      List<Object> pts = new ArrayList<Object>();
      int[] _cond_ = Guard.getGuard();
      Cursor2 it = cursor();
      while(it.hasMore())
      {
         // Inserting at the front of an ArrayList reverses the order but shifts every element each
         // time, so the loop grows quadratically with path length.
         pts.add(0, it.current());
         it.advance();
         if(_cond_ == null) break;
      }

      // The result is a new path over new nodes; this path is left unchanged.
      return new PointPath(pts);
   }

   /**
    * Returns the number of {@link Point}s in this path.
    * @return the number of {@link Point}s.
    */
   public final int size()
   {
      return this.points.size();
   }

   /**
    * Returns the highest index into this path.
    * @return the index.
    */
   public final int lastIndex()
   {
      int last = this.points.size();
      // An empty path and a one-point path both report 0, so callers cannot tell them apart by
      // this value alone.
      return last > 0 ? last - 1: 0;
   }

   /**
    * Returns a cursor over the {@link LineSegment}s of this path. This is done in a
    * bounded manner to avoid extending a segment back to the first point in the
    * path and inserting a spurious segment.
    * @return the iterator.
    */
   @Nonnull
   public final SegmentIterator segmentCursor()
   {
      return new SegmentCursor(pointCursor());
   }

   /**
    * Returns the segment at the given index.
    * @param index the 0-based index.
    * @return the line or <code>null</code> if it does not exist.
    */
   @Nullable
   public final LineSegment segmentAt(final int index)
   {
      // A path of n points has n - 1 segments, so index must be at most n - 2; for 3 points,
      // segmentAt(1) joins points 1 and 2 and segmentAt(2) gives null.
      if(index + 1 >= this.points.size()) return null;

      Point p0 = (Point) this.points.get(index);
      Point p1 = (Point) this.points.get(index + 1);
      // A null stored point yields no segment instead of a segment with a missing end.
      if(p0 == null || p1 == null) return null;

      return new LineSegment(p0, p1);
   }

   /**
    * @see java.lang.Object#toString()
    */
   @Override
   @Nonnull
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      int[] _cond_ = Guard.getGuard();
      sb.append("YPointPath:\n");
      Cursor2 it = cursor();
      while(it.hasMore())
      {
         // Every stored value must be a non-null Point; a null entry makes the append below throw.
         Point p = (Point) it.current();
         sb.append(p.toString() + "\n");
         if(_cond_ == null) break;
         it.advance();
      }

      return sb.toString();
   }

   /**
    * Returns the length of a path from the first to the last point in the order that
    * they were given.
    * @return The length.
    */
   public final double length()
   {
      int[] _cond_ = Guard.getGuard();
      double length = 0.0D;
      // With fewer than two points there are no segments, so the length stays 0.
      if(this.points.size() > 1)
      {
         Point prev = (Point) this.points.peekFirstValue();
         // The walk starts at the second node because the first point is already held in prev;
         // each step adds the distance of one segment.
         ListNode node = this.points.head().getPrev();
         while(node != null)
         {
            Point curr = (Point) node.getValue();
            length += Point.distance(prev, curr);
            if(_cond_ == null) return length;
            prev = curr;
            node = node.getPrev();
            if(_cond_ == null) break;
         }
      }

      return length;
   }

   /**
    * Simple delegating adapter to {@link NodeProvider} for the contained series
    * of points.
    */
   static class PointCursorAdapter implements NodeProvider
   {
      @Nonnull Cursor2 cursor;

      /**
       * Constructs the adapter with the backed cursor.
       * @param cursor to use.
       */
      PointCursorAdapter(@Nonnull final Cursor2 cursor)
      {
         this.cursor = cursor;
      }

      /**
       * @see app.graph2.Cursor2#hasMore()
       */
      @Override
      public boolean hasMore()
      {
         return this.cursor.hasMore();
      }

      /**
       * @see app.graph2.Cursor2#advance()
       */
      @Override
      public void advance()
      {
         this.cursor.advance();
      }

      /**
       * @see app.graph2.Cursor2#remove3()
       */
      @Override
      public void remove3()
      {
         this.cursor.remove3();
      }

      /**
       * @see app.graph2.Cursor2#reset()
       */
      @Override
      public void reset()
      {
         this.cursor.reset();
      }

      /**
       * @see app.graph2.Cursor2#release()
       */
      @Override
      public void release()
      {
         this.cursor.release();
      }

      /**
       * @see app.graph2.Cursor2#current()
       */
      @Override
      @Nullable
      public Object current()
      {
         return this.cursor.current();
      }

      /**
       * @see app.graph2.Cursor2#position()
       */
      @Override
      public int position()
      {
         return this.cursor.size();
      }

      /**
       * @see app.graph2.NodeProvider#findNode()
       */
      @Override
      @Nullable
      public Point findNode()
      {
         return (Point) this.cursor.current();
      }
   }

   /**
    * Cursor over the line segments implied by a path.
    */
   static class SegmentCursor implements SegmentIterator
   {
      /** Backing points source */
      @Nonnull NodeProvider provider;

      /** Back-tracking state of previous point */
      @Nullable Point prev = null;

      /**
       * Constructs a segment cursor on the given provider.
       * @param provider the backing point source.
       */
      SegmentCursor(@Nonnull final NodeProvider provider)
      {
         this.provider = provider;

         // The first point is consumed here so the cursor starts on the second point and each
         // value is the segment ending there; a path of one point therefore gives a cursor with no
         // segments.
         if(this.provider.hasMore())
         {
            this.prev = this.provider.findNode();
            this.provider.advance();
         }
      }

      /**
       * @see app.graph2.Cursor2#hasMore()
       */
      @Override
      public boolean hasMore()
      {
         return this.provider.hasMore();
      }

      /**
       * @see app.graph2.Cursor2#advance()
       */
      @Override
      public void advance()
      {
         // The point being left becomes the start of the next segment before the provider moves
         // on.
         this.prev = this.provider.findNode();
         this.provider.advance();
      }

      /**
       * @see app.graph2.Cursor2#remove3()
       */
      @Override
      public void remove3()
      {
         // Only the previous point is kept, so stepping back cannot rebuild the earlier segment.
         throw new UnsupportedOperationException();
      }

      /**
       * @see app.graph2.Cursor2#reset()
       */
      @Override
      public void reset()
      {
         try
         {
            this.provider.reset();

            // prime our state
            if(this.provider.hasMore())
            {
               this.prev = this.provider.findNode();
               this.provider.advance();
            }
            return;
         }
         catch(UnsupportedOperationException e)
         {
            throw e;
         }
      }

      /**
       * @see app.graph2.Cursor2#release()
       */
      @Override
      public void release()
      {
         try
         {
            this.provider.release();

            // step back from the end before priming
            this.provider.remove3();

            if(this.provider.hasMore())
            {
               this.prev = this.provider.findNode();
               this.provider.advance();
            }
            return;
         }
         catch(UnsupportedOperationException e)
         {
            throw e;
         }
      }

      /**
       * @see app.graph2.Cursor2#current()
       */
      @Override
      @Nonnull
      public Object current()
      {
         return segment();
      }

      /**
       * Returns the segment from the previous point to the current one.
       * @return the segment.
       */
      @Override
      @Nonnull
      public LineSegment segment()
      {
         LineSegment currSegment = null;
         Point curr = provider.findNode();

         try
         {
            if(this.prev != null && curr != null){
               currSegment = new LineSegment(this.prev, curr);
            }
            else{
               // Both ends must be present; asking for a segment before priming or after the end
               // fails here.
               throw new IllegalStateException("no segment here");
            }
         }
         catch(UnsupportedOperationException e)
         {
            throw e;
         }

         return currSegment;
      }

      /**
       * @see app.graph2.Cursor2#position()
       */
      @Override
      public int position()
      {
         try
         {
            // Zero or one point gives no segments; otherwise n points give n - 1.
            if(provider.position() < 2) return 0;
         }
         catch(UnsupportedOperationException e)
         {
            throw e;
         }
         return provider.position() - 1;
      }
   }
}
