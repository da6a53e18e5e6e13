/*
 * Static helpers that invert an AWT AffineTransform or map a Point forward or backward through
 * one. They go through Point2D and rethrow any failure as an unchecked exception.
 */
package app.geometry;

import app.util.Marker;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.annotation.Nonnull;

@Deprecated @Marker
public class Transform
{
    @Deprecated @Marker
	public static AffineTransform invert(@Nonnull AffineTransform transform){
		AffineTransform result = null;
		try
		{
		    // Inverting a copy leaves the caller's transform unchanged. A non-invertible matrix
		    // throws NoninvertibleTransformException, which is wrapped below.
		    result = new AffineTransform(transform);
			result.invert();
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return result;
	}
	
    @Nonnull
	@Deprecated @Marker
	public static Point transform(@Nonnull AffineTransform transform, @Nonnull Point pt){
		Point2D.Double point2D = new Point2D.Double(pt.x, pt.y);
		// The same Point2D serves as both source and destination, which AffineTransform allows, so
		// no second point is created.
		return Point.fromPoint2D(transform.transform(point2D, point2D));
	}

    @Nonnull
    @Deprecated @Marker
	public static Point inverseTransform(@Nonnull AffineTransform transform, @Nonnull Point pt){
		try
		{
            Point2D.Double point2D = new Point2D.Double(pt.x, pt.y);
			return Point.fromPoint2D(transform.inverseTransform(point2D, point2D));
		} catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}


	/**
	 * The private constructor stops instances from being created.
	 */
	private Transform()
	{

	}
}
