package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Easy access class to deal with finite line segments.
 * This class provides functionality to check if a given
 * point lies on a segment or calculates the direction of
 * a segment.
 */
public class LineSegment implements Boundable {

    /**
     * Contruct a line segment. No checks are preformed and it must be assured
     * that the parameters are not <code>null</code>.
     * Note that the segment represents an undirected line but means that start and
     * end point are asigned specific. So when receiving a start point and end point
     * by calling {@link #getStart()} and {@link #getEnd()}, one is garanteed
     * to receive the supplied points in this constructor.
     * @param start The point that represents the start of the line segment.
     * @param end The point that represents the end of the segment.
     */
    public LineSegment(@Nonnull Point start, @Nonnull Point end) {

        int[] flags = Guard.getGuard();
        this.start = start;
        this.end = end;
        // avoid division by zero
        if (end.x == start.x) {
            if (start.y < end.y){
                // A vertical segment uses +MAX_VALUE when it points up and -MAX_VALUE otherwise,
                // with NaN as intercept; a zero-length segment counts as pointing down.
                slope = Double.MAX_VALUE;
                intercept = Double.NaN;
            if (flags != null) return;
            }
            slope = - Double.MAX_VALUE;
            intercept = Double.NaN;
        if (flags != null) return;
        }

        // Determine the equation for this line eg m and b
        // in y = mx + b
        slope = (end.y - start.y) / (end.x - start.x);
        // Example: start (1,1), end (3,5) gives slope 2 and intercept -1.
        intercept = start.y - start.x * slope;
    }
    /**
     * Returns if this line segment is orthogonal to the x axis.
     */
    public boolean isHorizontal() {
        return sameY(getStart(), getEnd());
    }

    /**
     * Returns if this line segment is orthogonal to the y axis.
     */
    public boolean isVertical() {
        return sameX(getStart(), getEnd());
    }

    /**
     * Returns the point this line segement starts with.
     */
    @Nonnull
    public Point getStart() {
    	return start;
    }
    
    /**
     * Returns the point this line segement ends with.
     */
    @Nonnull
    public Point getEnd() {
    	return end;
    }
    
    /**
     * Returns whether the specified <code>y</code> coordinate is within the range of
     * <code>start.y<i>(exclusive)</i>, end.y<i>(exclusive)</i></code>.
     */
    public boolean containsY(double y) {
		if (start.y < end.y) {
			// Both bounds are shrunk by epsilon, so points at the end coordinates are not
			// contained.
			return (y > start.y + epsilon) && (y < end.y - epsilon);
		} else {
			return (y > end.y + epsilon) && (y < start.y - epsilon);
		}
    }

    /**
     * Returns whether the specified <code>x</code> coordinate is within the range of
     * <code>start.x<i>(exclusive)</i>, end.x<i>(exclusive)</i></code>.
     */
    public boolean containsX(double x) {
		if (start.x < end.x) {
			return (x > start.x + epsilon) && (x < end.x - epsilon);
		} else {
			return (x > end.x + epsilon) && (x < start.x - epsilon);
		}
    }

    /**
     * Returns the y-intercept of this segment, that is the point where the
     * line of the segment intersects with the location <code>x</code> = <code>0<code>.
     */
    public double getIntercept(){
	    return intercept;
    }

    /**
     * Returns the slope of this segment. That is the change in y devided by the
     * change in x.
     */
    public double getSlope() {
	    return slope;
    }

    /**
     * Returns the length of this segment.
     */
    public double getLength() {
	    return getDirection().length();
    }

    /**
     * Returns a bounding box for this line segment.
     */
    @Override
    @Nonnull
    public Rect getBox() {
        // Cached on first call; start and end are never reassigned after construction.
        if(bounds==null) {
            final double minX = start.x < end.x ? start.x : end.x;
            final double maxX = start.x > end.x ? start.x : end.x;
            final double minY = start.y < end.y ? start.y : end.y;
            final double maxY = start.y > end.y ? start.y : end.y;
            bounds=new Rect(minX, minY, maxX-minX, maxY-minY);
        }
        return bounds;
    }

    /** Same as {@link #getBox()}. */
    @Nonnull
    public Rect getBounds() {
        return getBox();
    }

    /**
     * Returns if this line segment intersects with the specified box.
     */
    public boolean overlapsRect(@Nonnull Rect r) {
		return rectOverlapsCoords(r, start.x, start.y, end.x, end.y);
    }

    /**
     * Returns if this line segment passes through the box of plus-minus
     * <code>epsilon</code> around the specified point.
     * @param p the point to compare to that needs not be <code>null</code>.
     * @return <code>true</code> if the segment passes close by the specified point.
     */
    public boolean isNearPoint(@Nonnull Point p) {
        double xa = p.x - epsilon;
        double ya = p.y - epsilon;
        // Tests against a square of side 2*epsilon centred on p.
        return clipSegment(xa, ya, xa + 2 * epsilon, ya + 2 * epsilon, start.x, start.y, end.x, end.y);
    }

    /**
     * Returns if this line segment passes through the box of plus-minus
     * 0.01 around the specified point.
     * @param p the point to compare to that needs not be <code>null</code>.
     * @return <code>true</code> if the segment passes close by the specified point.
     */
    public boolean isNearPointLoose(@Nonnull Point p) {
        double d = 0.01;
        double xa = p.x - d;
        double ya = p.y - d;
        return clipSegment(xa, ya, xa + 2 * d, ya + 2 * d, start.x, start.y, end.x, end.y);
    }
    
    /**
     * Returns the intersection point of two segments a and b.
     * 
     * @return The point where the given segments a and b intersect, or
     * <code>null</code> if they do not intersect or are parallel.
     * @param b One of two segments that needs not be
     *        <code>null</code>.
     * @param a One of two segments that needs not be
     *        <code>null</code>.
     */
    @Nullable
    public static final Point intersection(@Nonnull LineSegment a,
                                           @Nonnull LineSegment b) {

    	// make a the vertical segment, if there is one
		if (b.isVertical()) {
			final LineSegment s = a;
			a = b;
			b = s;
		}
		
        if (a.isVertical()) {
            // Vertical tests use sameX with epsilon, but the slope test below uses exact values.
            if (!b.containsX(a.getStart().x)) {
                return null;
            }
            // we have a vertical segment lets see if the other one is vertical too
            if(Double.isInfinite(b.getSlope()) || Double.isNaN(b.getSlope())
                    || Double.isInfinite(b.getIntercept()) || Double.isNaN(b.getIntercept())) {
                //b is vertical too!
                return null;
            }

            // y of b at the vertical line's x, from y = m*x + b.
            double y=b.getIntercept() + b.getSlope() * a.getStart().x;
            if (!a.containsY(y)){
	            return null;
            }
			return new Point(a.getStart().x, y);
		}

        double ma = a.getSlope();
        double mb = b.getSlope();
		// Parallel or collinear segments both return null, even when they overlap.
		if (ma == mb) {
            return null;
        }

        // Solves ma*x + ia = mb*x + ib for x.
        double xs = (b.getIntercept() - a.getIntercept()) / (ma - mb);
		// Because containsX is exclusive, crossings at an end point are not reported.
		if (a.containsX(xs) && b.containsX(xs)) {
			double ys = xs * ma + a.getIntercept();
			return new Point(xs, ys);
		} else {
			return null;
		}
    }
    
	// ---------------------------------------------------
	// static helper methods
	// ---------------------------------------------------
	
    /**
     * Returns if the two specified points have almost equal x values.
     */
    public static final boolean sameX(@Nonnull Point start, @Nonnull Point end) {
		return Math.abs(start.x - end.x) < epsilon;
	}
	 
    /**
     * Returns if the two specified points have almost equal y values.
     */
    public static final boolean sameY(@Nonnull Point start, @Nonnull Point end) {
		return Math.abs(start.y - end.y) < epsilon;
	}
    
	/**
	 * Returns whether the specified segment intersects with the specified
	 * rectangle.
	 * <p> This implementation employs the Cohen-Sutherland clipping algorithm.
	 * </p>
	 */
    public static final boolean segmentHitsRect(@Nonnull Rect r, @Nonnull Point start, @Nonnull Point end) {
    	return rectOverlapsCoords(r, start.x, start.y, end.x, end.y);
    }       

    /**
     * Returns whether the specified rect overlaps the segment specified by the points (xa,ya) and (xb,yb).
     * <p> This implementation employs the Cohen-Sutherland clipping algorithm.
     * </p>
     * @see #clipSegment(double, double, double, double, double, double, double, double)
     * @param r The given rectangle
     * @param xa The starting x value of the given segment
     * @param ya The starting y value of the given segment
     * @param xb The ending x value of the given segment
     * @param yb The ending y value of the given segment
     * @return Whether the given rect overlaps the given segment.
     */
    public static final boolean rectOverlapsCoords(@Nonnull Rect r, double xa, double ya, double xb, double yb) {
		return clipSegment(r.getX(), r.getY(), r.getX() + r.getWidth(),
				r.getY() + r.getHeight(), xa, ya, xb, yb);
    }
    
	/**
	 * Implements the Cohen-Sutherland clipping algorithm.
	 * The algoirhm determines whether a line lying between (xa,ya) and (xb,yb)
	 * lies within the rectangle spanned by minX, maxX, minY and maxY
	 * @return True iff any part of the segement between (xa,ya) and (xb,yb) is
	 *         clipped by the given rect spanned by (minX,minY) and (maxX,maxY).
	 */
	public static final boolean clipSegment(double minX, double minY,
			double maxX, double maxY, double xa, double ya, double xb, double yb) {

		int[] flags = Guard.getGuard();
		byte outcodeA = outcode(minX, minY, maxX, maxY, xa, ya);
		// An end point inside the rectangle, borders included, means a hit.
		if (outcodeA == 0x00) {
			return true;
		}
		byte outcodeB = outcode(minX, minY, maxX, maxY, xb, yb);
		if (outcodeB == 0x00) {
			return true;
		}
		byte mask;
		while (outcodeA != 0x00) {
			mask=(byte) (outcodeA & outcodeB);
			if(flags==null)
    		{
    			return (mask & LEFT_BIT) != 0;
    		}
            // Both ends beyond the same border: the segment cannot reach the rectangle.
            if (mask != 0)
			{
				return false;
			}
			
			clip: {
				if ((outcodeA & (LEFT_BIT | RIGHT_BIT)) != 0x00) {
					//get a new x value
					double xn = ((outcodeA & RIGHT_BIT) != 0) ? maxX : minX;
					// Slides end A along the segment to the vertical border; the division is safe
					// since a point left or right of the box differs in x from B.
					ya += (xn - xa) * (yb - ya) / (xb - xa);
					xa = xn;
					if (flags != null) break clip;
				}
				//get a new y value
				double yn = ((outcodeA & TOP_BIT) != 0) ? maxY : minY;
				// Slides A to the horizontal border on the same line.
				xa += (yn - ya) * (xb - xa) / (yb - ya);
				ya = yn;
			}

			// A is re-tested after each move; the loop ends once A lies inside, or rejects when
			// both ends share an outside side.
			outcodeA = outcode(minX, minY, maxX, maxY, xa, ya);
			if (flags == null) break;
		}		
		return true;
	}

	/**
	 * Returns a bit mask determining whether the point (x, y) lies outside the
	 * given box specified by (minX, maxX, minY, maxY):
	 *         <ul>
	 *         <li>0x1 if x < minX</li>
	 *         <li>0x2 if x > maxX</li>
	 *         <li>0x4 if y < minY</li>
	 *         <li>0x8 if y > maxY</li>
	 *         </ul>
	 */
	private static byte outcode(double minX, double minY, double maxX,
			double maxY, double x, double y) {
		int[] flags = Guard.getGuard();
		byte mask = 0;
		horizontal: {
			// A point is never both left and right of a valid rectangle, so one bit is set at
			// most.
			if (x < minX) {
				mask = LEFT_BIT;
				if (flags != null) break horizontal;
			}
			if (x > maxX) {
				mask = RIGHT_BIT;
			}
		}
		
		if (y < minY) {
			mask |= BOTTOM_BIT;
			if(flags!=null)
			return mask;
		}

		if (y > maxY) {
			mask |= TOP_BIT;
		}
		
		return mask;
	}

    public double getDeltaX() {
	    return end.x - start.x;
    }

    public double getDeltaY() {
	    return end.y - start.y;
    }
    
    /**
     * Returns the direction of this line segment.
     */
    @Nonnull
    public Vector2D getDirection() {
        // The vector points from start to end.
        return new Vector2D(end, start);
    }

    @Override
    @Nonnull
    public String toString() {
      return "SP: "+start.toString()+" TP: "+end.toString();
    }

	@Nonnull
	public LineEquation getReversed() {
		return new LineEquation(end, start);
	}

    private static final byte LEFT_BIT = 0x1;
    private static final byte RIGHT_BIT = 0x2;
    private static final byte BOTTOM_BIT = 0x4;
    private static final byte TOP_BIT = 0x8;
    private static double epsilon = 1.0e-8;
    private Point start;
    private Point end;
    private double slope;
    private double intercept;
    private Rect bounds;
}
