package app.graph2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A utility class to deal with vectors that have both x and y directions.
 * This class represents a free vector and provides linear algebra functionality
 * in 2D.
 */
public class Vector2D {
	
    /**
     * Vector pointing from the origin to (x, y).
     * @param x X position for the endpoint of this vector.
     * @param y Y position for the endpoint of this vector.
     */
    public Vector2D(double x, double y) {
		this.x = x;
		this.y = y;
    }
    
    /**
     * Copy constructor.
     * @param vector Creates a new vector from the specified vector.
     */
    public Vector2D(@Nonnull Vector2D vector) {
		x = vector.getX();
		y = vector.getY();
    }

    /**
     * Vector pointing from (0,0) to (x,y)
     * @param p Endpoint of this vector
     */
    public Vector2D(@Nonnull Point p){
	    // The cast picks the two-point constructor with a null start, i.e. the origin.
	    this(p, (Point)null);
    }

    /**
     * Creates a new instance of Vector.
     * @param p1 Endpoint of this vector
     * @param p0 Startpoint of this vector, defaults to (0,0)
     */
    public Vector2D(@Nonnull Point p1, @Nullable Point p0) {
    	if(p0 == null){
    		p0 = new Point(0.0, 0.0);
    	}
        x = p1.getX() - p0.getX();
        y = p1.getY() - p0.getY();
    }
    
    /**
     * Vector that points from (to_x, to_y) to (from_x, from_y).
	 * @param from_x X position for the endpoint of this vector.
	 * @param from_y Y position for the endpoint of this vector.
	 * @param to_x X position for the startpoint of this vector.
	 * @param to_y Y position for the startpoint of this vector.
     */
    public Vector2D(double from_x, double from_y, double to_x, double to_y) {
        x = from_x - to_x;
        y = from_y - to_y;
    }

    /**
     * Returns the x position of this vector directed from origin.
     */
    public double getX() {
		return x;
	}

    /**
     * Returns the y position of this vector directed from origin.
     */
    public double getY() {
		return y;
    }
    
    /**
     * Normalize this vector
     */
    public void normalize() {
		// The zero vector is left unchanged instead of dividing by a zero length.
		if (x == 0 && y == 0) {
			return;
		}
    	double l = this.length();
		x /= l;
		y /= l;
	}
    
    /**
     * Rotates this vector by the angle radians about the origin.
     */
    @Nonnull
    public Vector2D rotate(double radians) {
	    double nx = Math.cos(radians)*this.getX() - Math.sin(radians)*this.getY();
	    double ny = Math.sin(radians)*this.getX() + Math.cos(radians)*this.getY();
	    return new Vector2D(nx,ny);
    }
	
	/**
	 * Vector addition v += v'
	 */
	public void add(@Nonnull Vector2D v) {
		x += v.getX();
		y += v.getY();
	}

	/**
	 * Calculates the sum of this vector and the specified one.
	 */
	@Nonnull
	public static final Vector2D sum(@Nonnull Vector2D v1, @Nonnull Vector2D v2) {
		Vector2D s = new Vector2D(v1);
		s.add(v2);
		return s;
	}
	
	/**
	 * Translates the specified point by the specified vector.
	 */
	@Nonnull
	public static final Point translate(@Nonnull Point p, @Nonnull Vector2D v) {
		return new Point(p.getX() + v.getX(), p.getY() + v.getY());
	}

	/**
	 * Scales this vector by a constant factor.
	 */
	public void scale(double factor) {
		x *= factor;
		y *= factor;
	}
	
	/**
	 * The length of this vector.
	 */
	public double length() {
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Returns wether vector a is pointing to the left of vector b
	 */
	public static final boolean isLeftOf(@Nonnull Vector2D a, @Nonnull Vector2D b) {
		// The z part of the cross product; parallel vectors give zero and count as not left.
		return a.getX() * b.getY() - a.getY() * b.getX() > 0;
	}

	/**
	 * @return The unity vector of the given vector that has same direction but
	 *         a length 1.
	 */
	@Nonnull
	public static final Vector2D unit(@Nonnull Vector2D v) {
		Vector2D r = new Vector2D(v.getX(), v.getY());
		r.normalize();
		return r;
	}
	
	/**
	 * @return Returns a new unity vector being perpendicular to the given one.
	 */
	@Nonnull
	public static final Vector2D perpendicular(@Nonnull Vector2D v) {
		final double length = v.length();
		// Divides by the length, so a zero vector gives NaN components.
		return new Vector2D(-v.getY() / length, v.getX() / length);
	}	
	
	/**
	 * Calculates the dotproduct of two vectors.
	 */
	public static final double dot(@Nonnull Vector2D u, @Nonnull Vector2D v) {
		return u.getX() * v.getX() + u.getY() * v.getY();
	}
	
	/**
	 * Returns the angle between two vectors in radians, as a value
	 * between 0 and 2*PI. If v1 is not left of v2, the angle is taken
	 * as 2*PI minus the smallest angle between them.
	 */
	public static final double angleBetween(@Nonnull Vector2D v1, @Nonnull Vector2D v2) {
		int[] flags = Guard.getGuard();
		// cos(angle) = (v1 . v2) / (|v1| |v2|); the ratio is clamped because
		// values slightly beyond +1 or -1 would produce NaN
		double angle;
		// A zero-length vector makes the ratio NaN, and acos then yields NaN.
		double ratio = dot(v1, v2) / (v1.length() * v2.length());

		if (ratio > +1.0 ){
			// Rounding can push the ratio slightly past 1 or -1, where acos would give NaN; the
			// ratio is clamped to that bound.
			angle = Math.acos(+1.0);
			if(flags!=null) 
			return isLeftOf(v1, v2) ? angle : Math.PI * 2 - angle;
		}
		if (ratio < -1.0) {
			angle = Math.acos(-1.0);
			if(flags!=null) 
			return isLeftOf(v1, v2) ? angle : Math.PI * 2 - angle;
		}

		angle = Math.acos(Math.min(+1.0, ratio));	

		// the sign of the cross product tells on which side v2 lies
		  if (!isLeftOf(v1, v2)) {
			  // Example: v1 = (1,0), v2 = (0,-1) is not left, so pi/2 becomes 3*pi/2.
			  angle = Math.PI * 2 - angle;
		  }
		  
		  return angle;
	}
	
	/**
	 * Return the normalized angle of the sum of the specified angle 
	 * and the specified increment.
	 * Result is normalized in the interval [0,2*PI).
	 */
	public static final double normalizeAngle(double start, double increment) {
		double result = start + increment;
		
		// Only one period is added or removed, so the result lies in [0,2*PI) only while start +
		// increment is within (-2*PI, 4*PI).
		if(result>=2*Math.PI) 
		{
			result -= 2*Math.PI;
		}		
		if(result<0) {
			result += 2*Math.PI;
		}
		return result;
	}

	
    @Override
	@Nonnull
	public String toString(){
    	return "X: "+ getX() + " Y: "+ getY();
    }
    
	private double x;
	private double y;
}
