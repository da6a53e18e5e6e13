package app.view;

import app.util.Cursor2;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Cursor that starts at the group's first object and follows getNext links until null. It also
 * serves as an Iterator.
 */
final class NodeIterator implements Cursor2<CanvasObject>, Iterator<CanvasObject> {
   private final CanvasObjectGroup source;
   private CanvasObject current;
   private boolean fetched;
   private boolean peeked;
   private boolean peekedHasNext;

   public NodeIterator(CanvasObjectGroup source) {
      this.source = source;
   }

   /**
    * Fördefinierad metod som returnerar sant när nästa element finns men falskt om det inte
    * finns. Använd metoden current() för att hämta elementet.
    */
   public final boolean moveNext() {
      boolean flag = Canvas.isTraceSet();
      // The first call only fetches the start object. Once current is null, every later call
      // returns false until reset.
      if (!this.fetched) {
         this.current = this.source.getFirst();
         this.fetched = true;
         if (!flag) {
            return this.current != null;
         }
      }

      if (this.current != null) {
         this.current = this.current.getNext();
      }

      return this.current != null;
   }

   /**
    * Fördefinierad metod för att sätta tillbaka iterationen
    */
   public final void reset() {
      this.current = null;
      this.fetched = false;
      this.peeked = false;
   }

   /**
    * Throws before the first successful moveNext and after the end is reached.
    */
   public final CanvasObject current() {
      if (this.current == null) {
         throw new IllegalStateException();
      } else {
         return this.current;
      }
   }

   public final Object getCurrentObject() {
      return this.current();
   }

   /**
    * Marks the cursor as fetched with no current object, so moveNext keeps returning false until
    * reset.
    */
   public final void dispose() {
      this.fetched = true;
      this.current = null;
   }

   /**
    * hasNext advances once and stores the result. next consumes that stored result, so repeated
    * hasNext calls never skip elements.
    */
   public CanvasObject next() {
      if (!this.peeked) {
         this.peeked = true;
         this.peekedHasNext = this.moveNext();
      }

      if (this.peekedHasNext) {
         this.peeked = false;
         return this.current();
      } else {
         throw new NoSuchElementException();
      }
   }

   public boolean hasNext() {
      if (!this.peeked) {
         this.peeked = true;
         this.peekedHasNext = this.moveNext();
      }

      return this.peekedHasNext;
   }

   public void remove() {
      throw new UnsupportedOperationException();
   }
}
