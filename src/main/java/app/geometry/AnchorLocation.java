/*
 * Read-only x/y location contract whose default methods turn the two coordinates into other point
 * types, or hand the work to PointUtils for conversion and distance.
 */
package app.geometry;

public interface AnchorLocation
{
	double getX();
	double getY();

	public default app.geometry.Point toDoublePoint()
	{
		return app.geometry.PointUtils.toPoint(this);
	}

	public default double distanceTo(AnchorLocation pointView)
	{
		return app.geometry.PointUtils.distance(this, pointView);
	}

    public default java.awt.geom.Point2D toPoint2D(){
        return new java.awt.geom.Point2D.Double(getX(), getY());
    }

    public default app.graph2.Point toBounds(){
        return new app.graph2.Point(getX(), getY());
    }
}
