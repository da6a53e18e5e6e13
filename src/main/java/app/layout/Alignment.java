package app.layout;

import javax.annotation.Nonnull;

/**
 * Describes the four possible directions.
 */
public final class Alignment {
   /**
    * Only these four instances exist because the constructor is private, so == is the equality
    * test. Indices run clockwise from UP (0) to LEFT (3).
    */
   @Nonnull
   public static final Alignment UP = new Alignment (0);

   @Nonnull
   public static final Alignment RIGHT = new Alignment (1);

   @Nonnull
   public static final Alignment DOWN = new Alignment (2);

   @Nonnull
   public static final Alignment LEFT = new Alignment (3);

   /** Same as {@link #UP}: the flow from the bottom to the top. */
   public static final Alignment BOTTOM_TO_TOP = UP;
   /** Same as {@link #RIGHT}. */
   public static final Alignment LEFT_TO_RIGHT = RIGHT;
   /** Same as {@link #DOWN}. */
   public static final Alignment TOP_TO_BOTTOM = DOWN;
   /** Same as {@link #LEFT}. */
   public static final Alignment RIGHT_TO_LEFT = LEFT;

   private final int index;

   private Alignment (int index) {
      this.index = index;
   }

   /**
    * Returns the direction, following this one in a clockwise manner.
    * @return another direction.
    */
   @Nonnull
   public final Alignment turnRight () {
      // This is index + 1 modulo 4, so LEFT (3) turns to UP (0).
      switch (index) {
         case 0:
            return RIGHT;
         case 1:
            return DOWN;
         case 2:
            return LEFT;
         case 3:
            return UP;
         default:
            // This branch cannot be reached, because only indices 0 to 3 are ever constructed.
            throw new IllegalArgumentException ("Invalid direction: " + index);
      }
   }

   /**
    * Returns the direction, following this one in a counterclockwise manner.
    * @return another direction.
    */
   @Nonnull
   public final Alignment turnLeft () {
      // This is index + 3 modulo 4, so UP (0) turns to LEFT (3).
      switch (index) {
         case 0:
            return LEFT;
         case 1:
            return UP;
         case 2:
            return RIGHT;
         case 3:
            return DOWN;
         default:
            throw new IllegalArgumentException ("Invalid direction: " + index);
      }
   }

   /**
    * Returns the direction, opposite to this one.
    * @return another direction.
    */
   @Nonnull
   public final Alignment opposite () {
      // This is index + 2 modulo 4, so RIGHT (1) gives LEFT (3).
      switch (index) {
         case 0:
            return DOWN;
         case 1:
            return LEFT;
         case 2:
            return UP;
         case 3:
            return RIGHT;
         default:
            throw new IllegalArgumentException ("Invalid direction: " + index);
      }
   }

   /**
    * Tells if this alignment is left or right.
    * @return <code>true</code> if this is an horizontal alignment.
    */
   public final boolean isHorizontal () {
      // Odd indices are horizontal and even indices are vertical, so exactly one of isHorizontal
      // and isVertical is true.
      return index == 1 || index == 3;
   }

   /**
    * Tells if this alignment is up or down.
    * @return <code>true</code> if this is a vertical alignment.
    */
   public final boolean isVertical () {
      return index == 0 || index == 2;
   }

   public final int getIndex () {
      return index;
   }

   @Override
   public String toString () {
      switch (index) {
         case 0:
            return "^";
         case 1:
            return ">";
         case 2:
            return "v";
         case 3:
            return "<";
         default:
            throw new IllegalArgumentException ("Invalid direction: " + index);
      }
   }
}
