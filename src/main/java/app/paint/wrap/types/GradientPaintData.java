/*
 * Stores a two-colour GradientPaint as two colours, two points and a cyclic flag so they can be
 * set individually, and builds a new GradientPaint from them in convert. The copying constructor
 * takes all five values from an existing paint; the no-arg one leaves colours and points null for
 * the setters to fill.
 */
package app.paint.wrap.types;

import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.geometry.Point;
import app.util.Marker;
import app.util.Attributes;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.Point2D;

@Deprecated
@Marker
@ConverterMarker
@Attributes(deprecated=true, nullable=false, required=true)
public class GradientPaintData extends ValueConverter {

    private Color color1;
    private Color color2;
    private Point point1;
    private Point point2;
    private boolean cyclic = false;

    public GradientPaintData() {

    }

    public GradientPaintData(GradientPaint pnt) {
        this.color1 = pnt.getColor1();
        this.color2 = pnt.getColor2();
        Point2D mP1 = pnt.getPoint1();
        Point2D mP2 = pnt.getPoint2();
        // Point coordinates are copied into the project's Point type rather than keeping the
        // Point2D objects.
        this.point1 = new Point(mP1.getX(), mP1.getY());
        this.point2 = new Point(mP2.getX(), mP2.getY());
        this.cyclic = pnt.isCyclic();
    }

    @Override
    public Object convert(Lookup resolver) {
        // Both points must be set first; after the no-arg constructor they are null and getX would
        // throw NullPointerException.
        Point2D.Double pStart = new Point2D.Double(point1.getX(), point1.getY());
        Point2D.Double pEnd = new Point2D.Double(point2.getX(), point2.getY());
        // With cyclic false the colours clamp to color1 and color2 beyond the end points; with
        // true they repeat back and forth.
        return new GradientPaint(pStart, color1, pEnd, color2, cyclic);
    }

    public Color getColor1() {
        return color1;
    }

    public void setColor1(Color mColor1) {
        this.color1 = mColor1;
    }

    public Color getColor2() {
        return color2;
    }

    public void setColor2(Color mColor2) {
        this.color2 = mColor2;
    }

    public Point getPoint1() {
        return point1;
    }

    public void setPoint1(Point point1) {
        this.point1 = point1;
    }

    public Point getPoint2() {
        return point2;
    }

    public void setPoint2(Point point2) {
        this.point2 = point2;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }
}
