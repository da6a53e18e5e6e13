/*
 * Holds a mutable millisecond count behind final accessors.
 */
package app.binding;

class Timestamp {
   private long millis;

   public final long getMillis() {
      return this.millis;
   }

   public final void setMillis(long value) {
      this.millis = value;
   }
}
