/*
 * Holds the parameters of a LinearGradientPaint as settable properties and passes them all to a
 * new LinearGradientPaint in convert. The no-arg constructor fills in the defaults declared on the
 * getters and leaves colours and fractions null. The copying constructor replaces those defaults
 * with values read from an existing paint. It also reads FontData's static markers array and, when
 * that is null, writes SlotNode's enabled state back with its current value.
 */
package app.paint.wrap.types;

import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.geometry.Point;
import app.graph2.SlotNode;
import app.util.Marker;
import app.util.Attributes;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

@Deprecated
@Marker
@ConverterMarker
@Attributes(deprecated=true, nullable=false, required=true)
public class LinearGradientData extends ValueConverter {

    private Point startPoint;
    private Point endPoint;
    /**
     * Parallel to fractions: fractions[i] gives where colors[i] sits along the line from start to
     * end.
     */
    private Color[] colors;
    private float[] fractions;
    private AffineTransform transform;
    private MultipleGradientPaint.ColorSpaceType colorSpace;
    private MultipleGradientPaint.CycleMethod cycleMethod;

    /**
     * Defaults match the DefaultValue annotations: start (0,0), end (1,1), identity transform,
     * sRGB and no cycling.
     */
    public LinearGradientData() {
        startPoint = new Point(0.0, 0.0);
        endPoint = new Point(1.0, 1.0);
        this.transform = new AffineTransform();
        this.colorSpace = MultipleGradientPaint.ColorSpaceType.SRGB;
        this.cycleMethod = MultipleGradientPaint.CycleMethod.NO_CYCLE;
    }

    /**
     * Every field first gets the same defaults as the no-arg constructor and is then overwritten
     * by the paint's values.
     */
    public LinearGradientData(LinearGradientPaint pnt) {
        int[] markers = FontData.getMarkers();
        this.startPoint = new Point(0.0, 0.0);
        this.endPoint = new Point(1.0, 1.0);
        this.transform = new AffineTransform();
        this.colorSpace = MultipleGradientPaint.ColorSpaceType.SRGB;
        int[] markerRef = markers;
        this.cycleMethod = MultipleGradientPaint.CycleMethod.NO_CYCLE;
        Point2D nSrc = pnt.getStartPoint();
        this.startPoint = new Point(nSrc.getX(), nSrc.getY());
        Point2D nEnd = pnt.getEndPoint();
        this.endPoint = new Point(nEnd.getX(), nEnd.getY());
        Color[] colorArray = pnt.getColors();
        // The arrays are stored as the paint returns them, without a further copy here.
        this.colors = colorArray;
        float[] fArrArray = pnt.getFractions();
        this.fractions = fArrArray;
        AffineTransform nTrs = pnt.getTransform();
        this.transform = nTrs;
        MultipleGradientPaint.ColorSpaceType nCSp = pnt.getColorSpace();
        this.colorSpace = nCSp;
        MultipleGradientPaint.CycleMethod nCyC = pnt.getCycleMethod();
        this.cycleMethod = nCyC;
        if (markerRef == null) {
            SlotNode.setEnabled(SlotNode.isEnabled());
        }
    }

    @Override
    public Object convert(Lookup resolver) {
        Point2D.Double pStart = new Point2D.Double(this.startPoint.getX(), this.startPoint.getY());
        Point2D.Double pEnd = new Point2D.Double(endPoint.getX(), endPoint.getY());
        // LinearGradientPaint throws NullPointerException for null arrays and
        // IllegalArgumentException for arrays of different length, fewer than two entries,
        // fractions not strictly increasing within 0 to 1, or coinciding points. For example
        // fractions {0f, 0.5f, 1f} with three colours puts the middle colour halfway between the
        // points.
        return new LinearGradientPaint(pStart, pEnd, fractions, colors, cycleMethod, colorSpace, transform);
    }

    @DefaultValue(classValue = Point.class, stringValue = "0.0,0.0")
    public Point getStartPoint() {
        return startPoint;
    }

    @DefaultValue(classValue = Point.class, stringValue = "0.0,0.0")
    public void setStartPoint(Point startPoint) {
        this.startPoint = startPoint;

    }

    @DefaultValue(classValue = Point.class, stringValue = "1.0,1.0")
    public Point getEndPoint() {
        return endPoint;
    }

    @DefaultValue(classValue = Point.class, stringValue = "1.0,1.0")

    public void setEndPoint(Point endPoint) {
        this.endPoint = endPoint;
    }

    public Color[] getColors() {
        return colors;
    }

    public void setColors(Color[] colors) {
        this.colors = colors;
    }

    public float[] getFractions() {
        return fractions;
    }

    public void setFractions(float[] fractions) {
        this.fractions = fractions;
    }

    /**
     * 1,0,0,1,0,0 is the identity, the same transform the constructors start from with new
     * AffineTransform().
     */
    @DefaultValue(classValue = AffineTransform.class, stringValue = "1,0,0,1,0,0")

    public AffineTransform getTransform() {
        return transform;
    }

    public void setTransform(AffineTransform transform) {
        this.transform = transform;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = MultipleGradientPaint.ColorSpaceType.class, stringValue = "SRGB")

    public MultipleGradientPaint.ColorSpaceType getColorSpace() {
        return colorSpace;
    }

    public void setColorSpace(MultipleGradientPaint.ColorSpaceType colorSpace) {
        this.colorSpace = colorSpace;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = MultipleGradientPaint.CycleMethod.class, stringValue = "NO_CYCLE")

    public MultipleGradientPaint.CycleMethod getCycleMethod() {
        return cycleMethod;
    }

    public void setCycleMethod(MultipleGradientPaint.CycleMethod cycleMethod) {
        this.cycleMethod = cycleMethod;
    }
}
