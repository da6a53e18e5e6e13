/*
 * Axis-aligned rectangle given by its minimum corner plus the width and height from NodeSize, with
 * containment, intersection and gap tests between rectangles. Every constructor sets minX/minY and
 * x/y to the same values, and the getters, equals, hashCode and compareTo read minX and minY. The
 * minimum corner as a Point is cached on first request or taken from the constructor argument.
 */
package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class Rect extends NodeSize implements Boundable {

    @Deprecated @app.util.Marker public final double minX; 	// x-coordinate of minimal point
    @Deprecated @app.util.Marker public final double minY; 	// y-coordinate of minimal point
    /** Same as {@link #minX} and {@link #minY}. */
    public final double x;
    public final double y;

    public Rect() { 	// empty
        super(0.0, 0.0);
        this.minX = 0;
        this.minY = 0;
        this.x = 0;
        this.y = 0;
    }

    public Rect(@Nonnull Point at, @Nonnull NodeSize size) { // by dimension, separately
        super(size.width, size.height);
        this.minX = at.x;
        this.minY = at.y;
        this.x = at.x;
        this.y = at.y;
        // The passed Point itself becomes the cached minimum point, without a copy.
        cachedMinPoint = at;
    }

	public Rect(double x, double y, double width, double height) { // by dimension
		super(width, height);
        this.minX = x;
        this.minY = y;
        this.x = x;
        this.y = y;
	}

	/**
	 * Sum of the horizontal and vertical gaps. For [0,0,2,2] and [5,3,1,1], the x gap is 5-2 = 3
	 * and the y gap is 3-2 = 1, so the result is 4.
	 */
	public double distanceTo(@Nullable Rect f) {
		Vector2D separation = gapBetween(this,f);
		return separation.getX() + separation.getY();
	}

	@Nonnull
	private static Vector2D gapBetween(@Nonnull Rect a, @Nonnull Rect b) {
		// calculate the corner points of both boxes
		Point aLow = new Point(a.getMinX(), a.getMinY());
		Point aHigh = new Point(a.getMinX() + a.getWidth(), 	a.getMinY() + a.getHeight());
		Point bLow = new Point(b.getMinX(), b.getMinY());
		Point bHigh = new Point(b.getMinX() + b.getWidth(), 	b.getMinY() + b.getHeight());

		// check if one is left or right of the other
		double x = 0;
		// Each axis gets a gap only when the boxes lie strictly apart on it; overlapping or
		// touching spans give 0.
		if (aHigh.getX() < bLow.getX()) {
			x += Math.abs(bLow.getX()-aHigh.getX());
		} else if (aLow.getX() > bHigh.getX()) {
			x += Math.abs(bHigh.getX()-aLow.getX());
		}
		double y = 0;
		if         (aHigh.getY() < bLow.getY()) {
			y += Math.abs(bLow.getY()-aHigh.getY());
		} else if (aLow.getY() > bHigh.getY()) {
			y += Math.abs(bHigh.getY()-aLow.getY());
		}
		return new Vector2D(x,y);
	}

	public double separationFrom(@Nonnull Rect other) {
    	// Overlapping boxes return 0 early. Boxes that only touch do not intersect, but their gap
    	// vector is (0,0).
    	if (intersects(this, other)) return 0;
    	return gapBetween(this, other).length();
	}

    public final double getMinX() {
        return minX;
    }

    public final double getMinY() {
        return minY;
    }

    /** Same as {@link #getMinX()}. */
    public final double getX() {
        return minX;
    }

    /** Same as {@link #getMinY()}. */
    public final double getY() {
        return minY;
    }

    public final double getMaxX() {
        return minX + width;
    }

    public final double getMaxY() {
        return minY + height;
    }

    @Nonnull
    public final Point getCenter() {
        return new Point(minX + width / 2, minY + height / 2);
    }

    @Nonnull
    public final Point getMinPoint() {
        if (cachedMinPoint == null) {
            cachedMinPoint = new Point(minX, minY);
        }
        return cachedMinPoint;
    }

    @Nullable
    private Point cachedMinPoint;

    @Nonnull
    @Override
    public Rect getBox() {
        return this;
    }

    public boolean containsPoint(double x, double y) {
		return containsPointIn(this.minX, this.minY, this.width, this.height, x, y, false);
	}

    public static final boolean containsPointDefault(double x0, double y0, double w, double h, double x, double y) {
		return containsPointIn(x0, y0, w, h, x, y, false);
	}

    /**
     * The default mode is half-open: x0 <= x < x0 + w, and likewise in y. With strict set the far
     * edges count too, so for x0 = 0 and w = 2 the point x = 2 is inside only when strict.
     */
    public static final boolean containsPointIn(double x0, double y0, double w, double h, double x, double y, boolean strict) {
    	// left and right boundary
    	if (strict) { 
    		return (x >= x0) && (x - x0 <= w) && (y >= y0) && (y - y0 <= h);
    	}
		return (x >= x0) && (x - x0 < w) && (y >= y0) && (y - y0 < h);
    }

	public boolean containsPointOf(@Nonnull Point p) {
    	return containsPoint(p.x, p.y);
	}

	/** Same as {@link #containsBox(Rect)}. */
	public boolean contains(@Nonnull Rect r) {
		return containsBox(r);
	}

	public boolean containsBox(@Nonnull Rect r) {
		return containsRect(r.minX, r.minY, r.width, r.height);
	}

	public boolean containsRect(double x, double y, double w, double h) {
        // Tests two opposite corners with the half-open check, so a rectangle reaching this one's
        // far edge fails: [0,0,2,2] does not contain itself, since (2,2) is outside.
        return containsPoint(x,y) && containsPoint(x+w,y+h);
	}

	/**
	 * Requires positive overlap on both axes; [0,0,1,1] and [1,0,1,1] share only an edge and give
	 * false.
	 */
	public static final boolean intersects(@Nonnull Rect a, @Nonnull Rect b) {
		return 	   a.minX + a.width > b.minX
				&& a.minY + a.height > b.minY
				&& a.minX < b.minX + b.width
				&& a.minY < b.minY + b.height;
	}

    @Nonnull
	@Override
    public String toString() {
    	return "["+ minX + ',' + minY + ',' + width + ',' + height +  ']';
    }

    @Override
	public int hashCode() {
	      // Mixes both coordinate bit patterns, folds the long to an int and combines it with the
	      // NodeSize hash shifted left by one.
	      long bits = Double.doubleToLongBits(minX) >> 1;
	      bits ^= Double.doubleToLongBits(minY);
	      return  (super.hashCode() << 1) ^ ((int) (bits ^ (bits >> 32)));
	 }

     @Override
	public boolean equals(@Nullable Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Rect)) return false;
		Rect that = (Rect) obj;
	     return  that.minX == minX &&
	    		 that.minY == minY &&
	    		 that.width == width &&
	    		 that.height == height;
	}

	// sorts Rects by x-, then y-coordinate.
	@Override
	public int compareTo(@Nonnull Object obj) {
		// The cast throws ClassCastException for anything that is not a Rect; equal corners fall
		// back to the NodeSize ordering.
		Rect that = (Rect) obj;
			 if (minX < that.minX) return -1;
		else if (minX > that.minX) return +1;
		else if (minY < that.minY) return -1;
		else if (minY > that.minY) return +1;
		else return super.compareTo(obj);
    }
   
}
