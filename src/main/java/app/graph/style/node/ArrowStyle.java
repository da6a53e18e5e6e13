/*
 * Holds the settings for drawing an arrow-shaped node: head style, side, angle, ratio, fill,
 * stroke and a filled flag, plus the ArrowShape object that getViewState returns. The constructor
 * fixes the renderer first and then runs six of the setters, so a new instance starts with the
 * values set there rather than the field initialisers. Getters and setters read and write the
 * fields directly, and clone produces a copy that shares the renderer and the paint objects with
 * the original.
 */
package app.graph.style.node;

import app.properties.DefaultValue;

import app.util.Attributes;
import app.util.Errors;
import app.view.Colour;
import app.view.Defaults;

import java.awt.Paint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Attributes(deprecated = false, required = true, nullable = false)
public class ArrowStyle implements NodeStyle, Cloneable {
    /**
     * Fixed at construction and never null, since the constructor rejects null before assigning
     * it; getViewState hands out this one object.
     */
    private final ArrowShape renderer;
    private ArrowStyle2 arrowHead = ArrowStyle2.ARROW;
    /**
     * The constructor overwrites this LEFT with RIGHT, so a new instance reports RIGHT.
     */
    private Direction arrowSide = Direction.LEFT;

    private double angle;
    private double ratio;
    private Colour fill;
    private Paint stroke;

    private boolean filled = true;

    public ArrowStyle(@Nonnull ArrowShape renderer) {
        // Rejects a null shape before any field is assigned, so no half-built instance is left
        // behind.
        if (renderer == null) throw Errors.nullNamed("renderer");

        this.renderer = renderer;
        // These setters are final, so a subclass cannot override them and these constructor calls
        // always run this class's code.
        setArrowHead(ArrowStyle2.ARROW);
        setArrowSide(Direction.RIGHT);
        // Math.PI * 0.25 is 45 degrees in radians, the same value the angle annotations declare.
        setAngle(Math.PI * 0.25);
        // One third, the same value the ratio annotations declare.
        setRatio(0.3333333333333333);
        setFill(Colour.preset08());
        // The annotation declares "White" as the default; the value actually set is
        // Defaults.BLACK.
        setStroke(Defaults.BLACK);
    }

    public ArrowStyle() {
        // Supplies a fresh ArrowShape, so each instance made this way has its own renderer.
        this(new ArrowShape());
    }

    @Attributes(required = true, nullable = false)
    @Nonnull
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ArrowStyle2.class, stringValue = "ARROW")
    public final ArrowStyle2 getArrowHead() {
        return arrowHead;
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ArrowStyle2.class, stringValue = "ARROW")
    public final void setArrowHead(@Nonnull ArrowStyle2 v) {
        arrowHead = v;
    }

    @Attributes(required = true, nullable = false)
    @Nonnull
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = Direction.class, stringValue = "RIGHT")
    public final Direction getArrowSide() {
        return arrowSide;
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = Direction.class, stringValue = "RIGHT")
    public final void setArrowSide(@Nonnull Direction t) {
        arrowSide = t;
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = Math.PI * 0.25)
    public final double getAngle() {
        return angle;
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = Math.PI * 0.25)
    public final void setAngle(double d) {
        angle = d;
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.3333333333333333)
    public final double getRatio() {
        return ratio;
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.3333333333333333)
    public final void setRatio(double d) {
        ratio = d;
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(classValue = Colour.class, stringValue = "Black")
    @Nullable
    public final Colour getFill() {
        return fill;
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(classValue = Colour.class, stringValue = "Black")
    public final void setFill(@Nullable Colour p) {
        fill = p;
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(classValue = Paint.class, stringValue = "White")
    @Nullable
    public final Paint getStroke() {
        return stroke;
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(classValue = Paint.class, stringValue = "White")
    public final void setStroke(@Nullable Paint p) {
        stroke = p;
    }

    @Override
    public final RenderState getViewState() {
        // Returns the same ArrowShape on every call, and clones return that object too because
        // clone copies the reference.
        return renderer;
    }

    @Override
    public ArrowStyle clone() {
        try {
            // Object.clone makes a shallow copy: the enums and primitives are copied, while the
            // renderer, fill and stroke objects are shared with the original.
            return (ArrowStyle) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot run while the class implements Cloneable; the checked exception is
            // caught only because the language requires it to be handled.
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public boolean isFilled() {
        return filled;
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    public void setFilled(boolean isFilled) {
        filled = isFilled;
    }
}
