package app.geometry;

import app.graph2.SlotNode;
import app.properties.Binding;
import app.util.Attributes;
import app.util.CollectionUtils;
import app.util.Cursor2;
import app.util.Marker;
import app.util.NumberUtils;
import app.util.Strings;

import java.awt.geom.Point2D;

import javax.annotation.Nonnull;

@Binding(name = "PointD", converter = PointDConverter.class)
@Attributes(nullable = false, required = true, deprecated = false)
public final class Point implements Cloneable, AnchorLocation
{
    @Binding(name = "Origin")
    @Attributes(nullable = false, required = true)
    public static final Point ORIGIN;
    @Attributes(nullable = false, required = true)
    public final double x;
    @Attributes(nullable = false, required = true)
    public final double y;
    /**
     * Constructs a 0,0 PointD.
     */
    public Point()
    {
        this.x = 0.0D;
        this.y = 0.0D;
    }
    /**
     * Constructs a PointD with the given X and Y.
     *
     * @param x The x value
     * @param y The y value
     */
    public Point(final double x, final double y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Constructs a PointD with the coordinates of the given location.
     *
     * @param location The location to copy.
     */
    public Point(@Nonnull final AnchorLocation location)
    {
        this(location.getX(), location.getY());
    }

    /**
     * Gets the length of this vector.
     *
     * @return the length of this vector
     */
    @Attributes(nullable = false, required = true)
    public final double length()
    {
        return Math.sqrt(x * x + y * y);
    }
    /**
     * Skips the square root. Compare it against a squared limit, e.g. lengthSquared() <= 25 for a
     * length limit of 5.
     */
    @Attributes(nullable = false, required = true)
    public final double lengthSquared()
    {
        return this.x * this.x + this.y * this.y;
    }
    /**
     * Adds two points.
     *
     * @param v1
     *            The first vector to add.
     * @param v2
     *            The second vector to add.
     * @return The result of the addition.
     */
    public static final Point add(@Nonnull final Point v1, @Nonnull final Point v2)
    {
        return new Point(v1.x + v2.x, v1.y + v2.y);
    }

    /**
     * Subtracts two points.
     *
     * @param v1
     *            The vector to subtract from.
     * @param v2
     *            The vector to subtract.
     * @return The result of the subtraction.
     */
    public static final Point subtract(@Nonnull final Point v1, @Nonnull final Point v2)
    {
        return new Point(v1.x - v2.x, v1.y - v2.y);
    }
    
    /**
     * Negates a given vector.
     *
     * @param v The vector to be negated.
     * @return The negated vector.
     */
    @Deprecated
    @Marker
    public static final Point negate(@Nonnull final Point v)
    {
        return new Point(-v.x, -v.y);
    }
    
    @Deprecated
    @Marker
    public static final Point identity(@Nonnull final Point v)
    {
        return v	;
    }

    /**
     * Returns a value indicating whether the two vectors have equal
     * coordinates.
     *
     * @param v1 The first vector.
     * @param v2 The second vector.
     * @return a value indicating whether the two vectors are equal
     */
    public static final boolean equalTo(@Nonnull final Point v1, @Nonnull final Point v2)
    {
        // Uses exact == comparison, so a NaN coordinate is never equal to anything and 0.0 equals
        // -0.0.
        return v1.x == v2.x && v1.y == v2.y;
    }
    
    @Deprecated
    @Marker
    public static final boolean notEqualTo(@Nonnull final Point v1, @Nonnull final Point v2)
    {
        return !Point.equalTo(v1, v2);
    }

    /**
     * Multiplies values of a vector by a scalar value.
     *
     * @param v      The vector to multiply.
     * @param scalar The scalar value by which to multiply the vector's values.
     * @return Result of the multiplication.
     */
    @Deprecated
    @Marker
    public static final Point multiply(@Nonnull final Point v, final double scalar)
    {
        return new Point(v.x * scalar, v.y * scalar);
    }
    
    @Deprecated
    @Marker
    public static final Point transform(@Nonnull AffineMatrix current, @Nonnull Point localPoint){
    	 return  current.transform(localPoint);
    }

    /**
     * Divides values of a vector by a scalar value.
     *
     * @param v      The vector to divide.
     * @param scalar The scalar value by which to divide the vector's values.
     * @return Result of the division.
     */
    @Deprecated
    @Marker
    public static final Point divide(@Nonnull final Point v, final double scalar)
    {
        return new Point(v.x / scalar, v.y / scalar);
    }

    /**
     * Multiplies values of a vector by a scalar value.
     *
     * @param scalar The scalar value by which to multiply the vector's values.
     * @param v      The vector to multiply.
     * @return Result of the multiplication.
     */
    @Deprecated
    @Marker
    public static final Point scale(final double scalar, @Nonnull final Point v)
    {
        return new Point(v.x * scalar, v.y * scalar);
    }

    /**
     * Normalizes a vector; a zero-length vector yields (1, 0).
     *
     */
    @Nonnull
    @Attributes(nullable = false, required = true)
    public final Point normalize()
    {
        // A zero or NaN length fails the test below, so both yield (1, 0).
        final double length = length();
        if (length > 0.0D)
        {
            return new Point(this.x / length, this.y / length);
        }
        return new Point(1.0D, 0.0D);
    }

    /**
     * Calculates the dot product of this vector and the given one.
     *
     * @param v The other vector.
     * @return The dot product.
     */
    public final double dot(@Nonnull final Point v)
    {
        return this.x * v.x + this.y * v.y;
    }
    public static final double dot(@Nonnull final Point a, @Nonnull final Point b)
    {
        return a.x * b.x + a.y * b.y;
    }

    @Nonnull
    public final GeoPoint toVector()
    {
        return new GeoPoint(this.x, this.y);
    }

    public static final GeoPoint vectorOf(@Nonnull final Point point)
    {
        return new GeoPoint(point.x, point.y);
    }
    public static final Point fromVector(@Nonnull final GeoPoint vec)
    {
       return new Point(vec.getX(), vec.getY());
    }

    /**
     * Each axis difference is rejected early. If the Manhattan sum is within the tolerance, the
     * Euclidean distance is too, so the squared test runs last. Example with tolerance 5, dx 3 and
     * dy 4: the sum 7 fails, then 9 + 16 = 25 <= 25 passes.
     */
    public final boolean isNear(@Nonnull final Point s, final double tolerance)
    {
        double num1 = s.y;
        double num2 = Math.abs(this.x - s.x);
        if (tolerance < num2)
        {
            return false;
        }
        double num3 = Math.abs(this.y - num1);
        if (tolerance < num3)
        {
            return false;
        }
        if (num2 + num3 <= tolerance)
        {
            return true;
        }
        return num2 * num2 + num3 * num3 <= tolerance * tolerance;
    }
    public final double distance(@Nonnull final Point v)
    {
        double dx = this.x - v.x;
        double dy = this.y - v.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * t is the projection parameter along a to b. Values outside [0, 1] snap to the nearer
     * endpoint, and a zero-length segment returns a. Example with a(0,0), b(10,0) and this(3,5): t
     * = 30 / 100 = 0.3, giving (3,0).
     */
    @Nonnull
    public final Point closestPointOnSegment(@Nonnull final Point a, @Nonnull final Point b)
    {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double px = this.x - a.x;
        double py = this.y - a.y;
        double lenSq = dx * dx + dy * dy;
        if (lenSq > 0.0D)
        {
            double t = (px * dx + py * dy) / lenSq;
            if (t >= 0.0D && t <= 1.0D)
            {
                return new Point(a.x + t * dx, a.y + t * dy);
            }
            if (t < 0.0D)
            {
                return a;
            }
            else
            {
                return b;
            }
        }
        return a;
    }
    /**
     * b is used as a direction from a, not as an endpoint. The result is a + t*b only for t > 0,
     * otherwise a; there is no upper limit on t.
     */
    @Nonnull
    public final Point projectOnto(@Nonnull final Point a, @Nonnull final Point b)
    {
        double px = this.x - a.x;
        double py = this.y - a.y;
        double dx = b.x;
        double dy = b.y;
        double lenSq = dx * dx + dy * dy;
        if (lenSq > 0.0D)
        {
            double t = (px * dx + py * dy) / lenSq;
            if (t > 0.0D)
            {
                return new Point(a.x + t * dx, a.y + t * dy);
            }
        }
        return a;
    }

    /**
     * This and isMostlyHorizontal are both false when |x| == |y|.
     */
    public final boolean isMostlyVertical()
    {
        return Math.abs(this.y) > Math.abs(this.x);
    }

    public final boolean isMostlyHorizontal()
    {
        return Math.abs(this.x) > Math.abs(this.y);
    }
    /**
     * Like projectOnto but unclamped, so a negative t gives points behind a.
     */
    @Nonnull
    public final Point projectOntoLine(@Nonnull final Point a, @Nonnull final Point b)
    {
        double px = this.x - a.x;
        double py = this.y - a.y;
        double dx = b.x;
        double dy = b.y;
        double lenSq = dx * dx + dy * dy;
        if (lenSq > 0.0D)
        {
            double t = (px * dx + py * dy) / lenSq;
            return new Point(a.x + t * dx, a.y + t * dy);
        }
        return a;
    }
    /**
     * Distance between point and a line.
     */
    @Deprecated
    @Marker
    public final double distanceToLine(@Nonnull final Point a, @Nonnull final Point b)
    {
        double ab_x = b.x - a.x;
        double ab_y = b.y - a.y;
        double ap_x = this.x - a.x;
        double ap_y = this.y - a.y;
        double dp = ap_x * ab_x + ap_y * ab_y;
        // Squared perpendicular distance |ap|^2 - (ap.ab)^2 / |ab|^2. Rounding can push it
        // slightly below zero, hence the check below.
        double sqlen = ap_x * ap_x + ap_y * ap_y - dp * dp / (ab_x * ab_x + ab_y * ab_y);
        if (sqlen < 0.0D)
        {
            return 0.0D;
        }
        return Math.sqrt(sqlen);
    }
    public final double distanceToSegment(@Nonnull final Point a, @Nonnull final Point b)
    {
        /* Return minimum distance between segment a-b and this point */
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double px = this.x - a.x;
        double py = this.y - a.y;
        double lenSq = dx * dx + dy * dy;
        if (lenSq > 0.0D)
        {
            double t = (px * dx + py * dy) / lenSq;
            if (t > 0.0D && t < 1.0D)
            {
                // Pythagoras: |ap|^2 minus the squared distance along ab (t^2 * |ab|^2). max(0,
                // ...) absorbs rounding.
                return Math.sqrt(Math.max(0, px * px + py * py - t * t * lenSq));
            }
            else if (t <= 0.0D)
            {
                return distance(a);
            }
            else
            {
                return distance(b);
            }
        }
        else
        {
            return distance(a);
        }
    }
    @Override
    public String toString()
    {
        return Strings.format("PointD [X: {0}, Y: {1}]", this.x, this.y);
    }
    /**
     * Converts a Point2D to a Point.
     *
     * @param p The point to convert.
     * @return The converted point.
     */
    public static final Point fromPoint2D(Point2D p)
    {
        return new Point(p.getX(), p.getY());
    }
    public static Point fromBounds(app.graph2.Point p)
    {
        return new Point(p.getX(), p.getY());
    }

    public final boolean isNearSegment(@Nonnull final Point a, @Nonnull final Point b, final double thickness)
    {
        return Geometry2.circleSegmentHit(a.x, a.y, b.x, b.y, x, y, thickness);
    }
    
    /**
     * Consecutive points form segments tested with the given thickness. Fewer than two points
     * gives false.
     */
    public final boolean isNearPolyline(@Nonnull final Iterable<AnchorLocation> points, double thickness){
    	SlotNode[] slotNode = Point.getCache();
    	Cursor2 current = CollectionUtils.cursorOf(points);
    	if (current.moveNext()){
    		AnchorLocation previous = (AnchorLocation) current.current();
    		
    		while (current.moveNext()){
    			AnchorLocation next = (AnchorLocation) current.current();
    			boolean hit = Geometry2.circleSegmentHit(previous.getX(), previous.getY(), next.getX(), next.getY(), x, y, thickness);
    			if ((slotNode == null)){
    				return hit;
    			}
    			if (hit){
    				return true;
    			}
    			previous = next;
    			if ((slotNode == null)){
    				break;
    			}
    		}
    	}
    	return false;
    }
    
    private boolean isSameAs(@Nonnull final Point b)
    {
        return b.x == this.x && b.y == this.y;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        // Exact class check. Because the class is final, this agrees with instanceof apart from
        // null.
        if (obj.getClass() != Point.class)
        {
            return false;
        }
        return this.isSameAs((Point) obj);
    }
    
    @Override
    public int hashCode(){
    	// Parses as (hash(x) * 397) ^ hash(y), because * binds tighter than ^.
    	return NumberUtils.doubleHash(this.x) * 397 ^ NumberUtils.doubleHash(this.y);
    }
    
    
    @Nonnull
    public final Point clampTo(@Nonnull final Bounds bounds)
    {
    	SlotNode[] slotNode = Point.getCache();
    	
    	// Empty bounds return this unchanged.
    	if (bounds.isEmpty()){
    		return this;
    	}
    	
    	double resultX = x;
    	double resultY = y;
    	
    	clampX:
    	{
    		if (resultX < bounds.minX){
    			resultX = bounds.minX;
    			if (slotNode != null){
    				break clampX;
    			}
    		}
    		if (resultX > (bounds.getLength())){
    			resultX = bounds.getLength();
    		}
    	}

    	clampY:
    	{
    		if (resultY < bounds.minY){
    			resultY = bounds.minY;
    			if (slotNode != null){
    				break clampY;
    			}
    		}
    		if (resultY > (bounds.getAngle())){
    			resultY = bounds.getAngle();
    		}
    	}
    	
    	return new Point(resultX, resultY);
    }
    
    
    /**
     * Per-axis, inclusive box test, not a circle: (3,3) is within 3 of the origin even though its
     * distance is about 4.24.
     */
    public final boolean isWithin(@Nonnull final Point p, double v)
    {
        return Math.abs(p.x - this.x) <= v && Math.abs(p.y - this.y) <= v;
    }

    @Nonnull
    @Deprecated @Marker
    public final Point rounded()
    {
        // Math.round rounds halves toward positive infinity: 2.5 becomes 3 and -2.5 becomes -2.
        double newX = Math.round(this.x);
        double newY = Math.round(this.y);

        return new Point(newX, newY);
    }

    @Nonnull
    public static final Point interpolate(@Nonnull Point v1, @Nonnull Point v2, double t)
    {
	    // t = 0 gives v1 and t = 1 gives v2. Values outside [0, 1] extrapolate.
	    double t1 = (1.0 - t);
        return add(scale(t1, v1), scale(t, v2));
    }

	private static 	SlotNode[] cache =null;
    
    public static void setCache(SlotNode[] cacheValue){
    	cache= cacheValue;
    }
    public static SlotNode[] getCache(){
    	return cache;
    }
    static {
    	// The cache starts as a one-element array, so getCache is non-null unless setCache(null)
    	// is called later.
    	if (getCache() == null){
    		setCache(new SlotNode[1]);
    	}
    	ORIGIN = new Point(0.0D, 0.0D);
    }

	@Override	
	public final double getX(){
		return x;
	}

	@Override
	public final double getY(){
		return y;
	}

	@Override
	public Point toDoublePoint() {
		return this;
	}

	@Override
	public Point clone() {
		// Returning this suffices because both fields are final.
		return this;
	}
}
