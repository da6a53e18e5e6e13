package app.layout;

/**
 * Columns are ordered by rank alone. Heights, insets, width, tightness and the enabled flag do not
 * affect compareTo.
 */
public class ColumnInfo implements Comparable {
   private int rank;
   private double minHeight;
   private double topInset;
   private double bottomInset;
   private double computedHeight;
   private double originalHeight;
   private double originalWidth;
   private double width;
   private double tightness;
   /**
    * A new column starts enabled, with every size, inset and tightness at 0.
    */
   private boolean enabled = true;
   private Analysis container;

   /**
    * Creates a new instance.
    */
   ColumnInfo (int rank, Analysis container) {
      this.rank = rank;
      this.container = container;
   }

   /**
    * Returns the rank of this column.
    */
   public int getRank () {
      return rank;
   }

   /**
    * Changing the rank changes the ordering, so a column held in a sorted collection must be
    * removed before this call and reinserted after it.
    */
   void setRank (int rank) {
      this.rank = rank;
   }

   /**
    * Compares this column position to the given one.
    * 
    * @param obj
    *           an object of type ColumnInfo
    * @return a negative number if this position is smaller then the given one, 0
    *         if they are equal, or a positive number, if this position is greater
    *         than the given one
    */
   @Override
   public int compareTo (Object obj) {
      // Ranks are compared explicitly rather than subtracted, so ranks far apart cannot overflow
      // an int. A non-ColumnInfo argument throws ClassCastException, and null throws
      // NullPointerException.
      int thatRank = ((ColumnInfo) obj).rank;
      if (rank < thatRank)
         return -1;
      else if (rank == thatRank)
         return 0;
      else
         return 1;
   }

   /**
    * Returns the minimum height this rank should have.
    */
   public double getMinHeight () {
      return minHeight;
   }

   /**
    * Sets the minimum height.
    */
   public void setMinHeight (double minHeight) {
      // Zero is accepted and only negative values throw. The same rule holds for the insets,
      // computed height and original height.
      if (minHeight < 0) {
         throw new IllegalArgumentException (
               "The minimum height must not be negative: " + minHeight);
      }
      this.minHeight = minHeight;
   }

   /**
    * Returns the inset for this column on the top grid layout side.
    */
   public double getTopInset () {
      return topInset;
   }

   /**
    * Sets the inset for this column on the top grid layout side.
    */
   public void setTopInset (double topInset) {
      if (topInset < 0) {
         throw new IllegalArgumentException (
               "Top inset must be non-negative: " + topInset);
      }
      this.topInset = topInset;
   }

   /**
    * Returns the inset for this column on the bottom grid layout side.
    */
   public double getBottomInset () {
      return bottomInset;
   }

   /**
    * Sets the inset for this column on the bottom grid layout side.
    */
   public void setBottomInset (double bottomInset) {
      if (bottomInset < 0) {
         throw new IllegalArgumentException (
               "Bottom inset must be non-negative: " + bottomInset);
      }
      this.bottomInset = bottomInset;
   }

   /**
    * Returns the computed height.
    */
   public double getComputedHeight () {
      return computedHeight;
   }

   /**
    * Sets the computed height to the given value.
    */
   public void setComputedHeight (double computedHeight) {
      if (computedHeight < 0) {
         throw new IllegalArgumentException (
               "The computed height must be non-negative: " + computedHeight);
      }
      this.computedHeight = computedHeight;
   }

   /**
    * Returns the width for this column.
    */
   public double getWidth () {
      return width;
   }

   /**
    * Sets the width for this column.
    */
   public void setWidth (double width) {
      // Unlike the height setters, the width setters accept any value, including negative ones.
      this.width = width;
   }

   /**
    * Returns the original height of this column.
    */
   public double getOriginalHeight () {
      return originalHeight;
   }

   /**
    * Sets the original height for this column.
    */
   public void setOriginalHeight (double originalHeight) {
      if (originalHeight < 0) {
         throw new IllegalArgumentException (
               "The original height must be non-negative: " + originalHeight);
      }
      this.originalHeight = originalHeight;
   }

   /**
    * Returns the original width of this column.
    */
   public double getOriginalWidth () {
      return originalWidth;
   }

   /**
    * Sets the original width for this column.
    */
   public void setOriginalWidth (double originalWidth) {
      this.originalWidth = originalWidth;
   }

   /**
    * Returns where this column ends: its position (the original width, as the routers read it)
    * plus its computed height.
    */
   public double getLimit () {
      return originalWidth + computedHeight;
   }

   /**
    * Moves the end of this column to the given coordinate: the computed height becomes the
    * distance from the position to it.
    */
   public void setLimit (double limit) {
      setComputedHeight (limit - originalWidth);
   }

   /**
    * Returns the tightness for this column. This number lies within the [0,1]
    * interval.
    */
   public double getTightness () {
      return tightness;
   }

   /**
    * Sets the tightness for this column.
    * 
    * @param tightness a number from the interval [0,1]
    */
   public void setTightness (double tightness) {
      // Both bounds are inclusive, so 0 and 1 are accepted and 1.0001 throws.
      if (tightness < 0 || tightness > 1) {
         throw new IllegalArgumentException (
               "Tightness value should lie within [0,1] interval: " + tightness);
      }
      this.tightness = tightness;
   }

   /**
    * Returns <code>true</code> if this column is enabled for layout.
    */
   public boolean isEnabled () {
      return enabled;
   }

   /**
    * Enables or disables this column for layout.
    */
   public void setEnabled (boolean enabled) {
      this.enabled = enabled;
   }
}
