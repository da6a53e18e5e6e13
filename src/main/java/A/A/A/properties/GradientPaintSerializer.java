/*
 * Converts an AWT gradient paint to and from a single semicolon-separated string, reusing a color
 * converter and a point converter for its four parts. Serialization writes the start point, start
 * color, end point, end color and the cyclic flag in that order. Deserialization expects exactly
 * those five fields back in the same order. Anything that is not a gradient paint, and any string
 * of another shape, goes to the base converter.
 */
package A.A.A.properties;

import app.geometry.Point;
import app.geometry.PointDConverter;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.geom.Point2D;

final class GradientPaintSerializer extends ValueConverter2
{
    private final ColorConverter colorSerializer;
    private final PointDConverter pointSerializer;
    
    GradientPaintSerializer() {
        super();
        this.colorSerializer = new ColorConverter();
        this.pointSerializer = new PointDConverter();
    }
    
    @Override
    public boolean accepts(final Object o, final ConversionContext context) {
        if (o instanceof GradientPaint) {
            final GradientPaint gradientPaint = (GradientPaint)o;
            // Both endpoints are rebuilt as library points because the point converter is queried
            // with that type.
            final Point point = new Point(gradientPaint.getPoint1().getX(), gradientPaint.getPoint1().getY());
            final Point point2 = new Point(gradientPaint.getPoint2().getX(), gradientPaint.getPoint2().getY());
            // The paint is accepted only if both colors and both points are accepted by their
            // converters.
            return this.colorSerializer.accepts(gradientPaint.getColor1(), context) && this.colorSerializer.accepts(gradientPaint.getColor2(), context) && this.pointSerializer.accepts(point, context) && this.pointSerializer.accepts(point2, context);
        }
        return false;
    }
    
    @Override
    public String serialize(final Object o, final ConversionContext context) {
        if (o instanceof GradientPaint) {
            final GradientPaint gradientPaint = (GradientPaint)o;
            final Color color1 = gradientPaint.getColor1();
            final Color color2 = gradientPaint.getColor2();
            final Point point = new Point(gradientPaint.getPoint1().getX(), gradientPaint.getPoint1().getY());
            final Point point2 = new Point(gradientPaint.getPoint2().getX(), gradientPaint.getPoint2().getY());
            return this.pointSerializer.serialize(point, context) + ";" + this.colorSerializer.serialize(color1, context) + ";" + this.pointSerializer.serialize(point2, context) + ";" + this.colorSerializer.serialize(color2, context) + ";" + gradientPaint.isCyclic();
        }
        return super.serialize(o, context);
    }
    
    @Override
    public Object deserialize(final String s, final ConversionContext context) {
        // A string that splits into anything other than five fields, such as four, is handed to
        // the base converter.
        final String[] split = s.split(";");
        if (split.length == 5) {
            final Point point = (Point)this.pointSerializer.deserialize(split[0], context);
            final Color color = (Color)this.colorSerializer.deserialize(split[1], context);
            final Point point2 = (Point)this.pointSerializer.deserialize(split[2], context);
            final Color color2 = (Color)this.colorSerializer.deserialize(split[3], context);
            // Boolean.parseBoolean yields true only for the text true in any letter case, so any
            // other last field makes the paint acyclic.
            final boolean cyclic = Boolean.parseBoolean(split[4]);
            return new GradientPaint(new Point2D.Double(point.getX(), point.getY()), color, new Point2D.Double(point2.getX(), point2.getY()), color2, cyclic);
        }
        return super.deserialize(s, context);
    }
    
    @Override
    public boolean acceptsString(final String str, final ConversionContext conversionContext) {
        // Only the field count is checked, not whether each field parses; for example,
        // a;b;c;d;true passes even though a is no point.
        return str.split(";").length == 5;
    }
}
