/*
 * Holds the parameters of a RadialGradientPaint as settable properties and builds a new
 * RadialGradientPaint from them in convert. The copying constructor takes every value from an
 * existing paint. The no-arg one sets center, transform, colour space and cycle method, but leaves
 * radius at 0 and focus, colours and fractions null. setCenterPoint also fills in a missing focus,
 * so the order in which center and focus are set matters; the copying constructor may replace
 * FontData's shared markers array.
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
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

@Deprecated
@Marker
@ConverterMarker
@Attributes(deprecated=true, nullable=false, required=true)
public class RadialGradientData extends ValueConverter {

    private Point centerPoint;
    /**
     * Starts at 0; RadialGradientPaint rejects a radius that is not positive, so it has to be set
     * before convert.
     */
    private float radius;
    /**
     * null until setFocusPoint or the first setCenterPoint supplies one.
     */
    private Point focusPoint;
    private Color[] colors;
    private float[] fractions;
    private AffineTransform transform;
    private MultipleGradientPaint.ColorSpaceType colorSpace;
    private MultipleGradientPaint.CycleMethod cycleMethod;

    public RadialGradientData() {
        centerPoint = new Point(0.0, 0.0);
        transform = new AffineTransform();
        colorSpace = MultipleGradientPaint.ColorSpaceType.SRGB;
        cycleMethod = MultipleGradientPaint.CycleMethod.NO_CYCLE;
    }

    public RadialGradientData(RadialGradientPaint pnt) {
        this.centerPoint = new Point(pnt.getCenterPoint().getX(), pnt.getCenterPoint().getY());
        this.focusPoint = new Point(pnt.getFocusPoint().getX(), pnt.getFocusPoint().getY());
        int[] markers = FontData.getMarkers();
        this.radius = pnt.getRadius();
        this.colors = pnt.getColors();
        this.fractions = pnt.getFractions();
        this.transform = pnt.getTransform();
        this.colorSpace = pnt.getColorSpace();
        int[] markerRef = markers;
        this.cycleMethod = pnt.getCycleMethod();
        // When SlotNode is disabled, FontData's shared markers array is replaced by a fresh
        // three-element array, which every class reading getMarkers then sees.
        if (SlotNode.isEnabled()) {
        } else {
            FontData.setMarkers(new int[3]);
        }
    }

    @Override
    public Object convert(Lookup resolver) {
        Point2D.Double pCenter = new Point2D.Double(centerPoint.getX(), centerPoint.getY());
        // focusPoint must be set; after the no-arg constructor it stays null until setCenterPoint
        // or setFocusPoint runs.
        Point2D.Double pFocus = new Point2D.Double(focusPoint.getX(), focusPoint.getY());
        // RadialGradientPaint moves a focus that lies outside the circle to just inside its edge.
        return new RadialGradientPaint(pCenter, radius, pFocus, fractions, colors, cycleMethod, colorSpace, transform);
    }

    @DefaultValue(classValue = Point.class, stringValue = "0.0,0.0")
    public Point getCenterPoint() {
        return centerPoint;
    }

    public void setCenterPoint(Point centerPoint) {
        this.centerPoint = centerPoint;
        // Only the first center fills in the focus, and the same Point object is shared: after
        // setCenterPoint(5,5) then setCenterPoint(10,10) the focus stays at (5,5). Calling
        // setFocusPoint first keeps that focus instead.
        if (this.focusPoint == null) {
            this.focusPoint = centerPoint;
        }
    }

    public Point getFocusPoint() {
        return focusPoint;
    }

    public void setFocusPoint(Point focusPoint) {
        this.focusPoint = focusPoint;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public Color[] getColors() {
        return colors;
    }

    public void setColors(Color[] mColors) {
        this.colors = mColors;
    }

    public float[] getFractions() {
        return fractions;
    }

    public void setFractions(float[] fractions) {
        this.fractions = fractions;
    }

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
