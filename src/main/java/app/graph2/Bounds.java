/*
 * Rectangle that stores its location and size in four int fields and overrides the Rectangle2
 * getters and set, so inherited geometry reads and writes go through those ints. The constructors,
 * setters, inflate and translate end in set, which truncates each double to int. intersection and
 * union give a fresh Bounds to the static Rectangle2 helpers as the destination, so their results
 * stay int-backed. unionWith writes into this, and snapshot returns a plain Rectangle2 detached
 * from the fields.
 */
package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.util.Marker;

@Deprecated
@Marker
public class Bounds extends Rectangle2 {
   /**
    * The getters read these public fields directly, so a write to them, even one that bypasses
    * set, at once changes what inherited Rectangle2 code reading the getters sees.
    */
   @Deprecated
   @Marker
   public int xPos;
   @Deprecated
   @Marker
   public int yPos;
   @Deprecated
   @Marker
   public int height;
   @Deprecated
   @Marker
   public int width;

   public Bounds(int x, int y, int w, int h) {
      this.setBounds(x, y, w, h);
   }

   public Bounds(int w, int h) {
      this.setBounds(0, 0, w, h);
   }

   public Bounds(Bounds other) {
      this.setBounds(other.xPos, other.yPos, other.width, other.height);
   }

   public Bounds() {
      this(0, 0, 0, 0);
   }

   @Deprecated
   @Marker
   public void setSize(int w, int h) {
      this.set(this.getX(), this.getY(), w, h);
   }

   public void setLocation(int x, int y) {
      this.set(x, y, this.getWidth(), this.getHeight());
   }

   /**
    * Casting narrows toward zero and saturates at the int range, so 2.9 becomes 2, -2.9 becomes -2
    * and 1e10 becomes Integer.MAX_VALUE.
    */
   @Override
   public void set(double xx, double yy, double ww, double hh) {
      this.xPos = (int)xx;
      this.yPos = (int)yy;
      this.width = (int)ww;
      this.height = (int)hh;
   }

   public void setBoundsFrom(@Nonnull Bounds other) {
      this.setBounds(other.xPos, other.yPos, other.width, other.height);
   }

   public void setBounds(int ax, int ay, int aw, int ah) {
      this.set(ax, ay, aw, ah);
   }

   public void inflate(int dx, int dy) {
      // Grows each side outward: x and y move back by dx and dy while width and height grow by
      // twice that, so (10,10,4,4) inflated by (2,1) becomes (8,9,8,6); negative values shrink it.
      this.set(this.getX() - (double)dx, this.getY() - (double)dy, this.getWidth() + (double)(2 * dx), this.getHeight() + (double)(2 * dy));
   }

   public void translate(int dx, int dy) {
      this.set(this.getX() + (double)dx, this.getY() + (double)dy, this.getWidth(), this.getHeight());
   }

   /**
    * Assigns w and h as the new width and height, keeping the location.
    */
   public void resize(int w, int h) {
      this.setSize(w, h);
   }

   public void unionWith(@Nonnull Bounds bounds) {
      // Passes this as both first source and destination, so this object is overwritten with the
      // union.
      Rectangle2.unionInto(this, bounds, this);
   }

   public boolean containsPoint(int px, int py) {
      return super.contains((double)px, (double)py);
   }

   public boolean containsBounds(int px, int py, int pw, int ph) {
      return super.containsRect((double)px, (double)py, (double)pw, (double)ph);
   }

   public boolean containsRect(@Nonnull Bounds bounds) {
      return super.contains(bounds);
   }

   @Nonnull
   @Override
   public Rectangle2 intersection(@Nonnull Rectangle2 rectangle2) {
      Bounds result = new Bounds();
      Rectangle2.intersectInto(this, rectangle2, result);
      return result;
   }

   @Nonnull
   public Bounds intersection(@Nonnull Bounds bounds) {
      // The cast to Rectangle2 selects the overriding overload above; passing a Bounds would
      // resolve back to this method and recurse without end. The Bounds cast on the result holds
      // because that overload builds a Bounds.
      return (Bounds)this.intersection((Rectangle2)bounds);
   }

   /**
    * Delegates to a containment test, like containsRect.
    */
   public boolean containsRectangle(@Nonnull Bounds bounds) {
      return super.contains(bounds);
   }

   @Nonnull
   @Override
   public Rectangle2 union(@Nonnull Rectangle2 rectangle2) {
      Bounds result = new Bounds();
      Rectangle2.unionInto(this, rectangle2, result);
      return result;
   }

   @Nonnull
   public Bounds unionCopy(@Nonnull Bounds bounds) {
      // The clone serves only as the destination; since it is a separate object, this stays
      // unchanged.
      Bounds result = this.clone();
      Rectangle2.unionInto(this, bounds, result);
      return result;
   }

   @Override
   public boolean equals(@Nullable Object o) {
      if (o == this) {
         return true;
      } else if (!(o instanceof Rectangle2)) {
         return false;
      } else {
         Rectangle2 other = (Rectangle2)o;
         // Any Rectangle2 with equal getter values compares equal, so a Bounds and a plain
         // Rectangle2 with the same coordinates are equal.
         return other.getX() == this.getX() && other.getY() == this.getY() && other.getWidth() == this.getWidth() && other.getHeight() == this.getHeight();
      }
   }

   @Override
   public double getX() {
      return (double)this.xPos;
   }

   @Override
   public double getY() {
      return (double)this.yPos;
   }

   @Override
   public double getHeight() {
      return (double)this.height;
   }

   @Override
   public double getWidth() {
      return (double)this.width;
   }

   @Override
   public boolean isEmpty() {
      return this.getWidth() <= 0.0 || this.getHeight() <= 0.0;
   }

   @Nonnull
   public Bounds copy2() {
      return new Bounds(this.xPos, this.yPos, this.width, this.height);
   }

   @Nonnull
   @Override
   public Rectangle2 snapshot() {
      return new Rectangle2(this.getX(), this.getY(), this.getWidth(), this.getHeight());
   }

   @Nonnull
   @Override
   public Bounds clone() {
      return new Bounds(this.xPos, this.yPos, this.width, this.height);
   }
}
