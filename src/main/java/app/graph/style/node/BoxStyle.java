/*
 * Holds the settings for drawing a box-shaped node: outline shape, fill, stroke, a rounded-corner
 * flag and a filled flag, plus the ShapeNode object returned as its view state. The field
 * initialisers give the starting values, so the constructor only checks and stores the renderer.
 * Getters and setters read and write the fields directly, and clone produces a shallow copy that
 * shares the renderer and paint objects.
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
public class BoxStyle implements NodeStyle, Cloneable {
    /**
     * Defaults here match the annotations, except the stroke, which is Defaults.BLACK
     * even though "White" is declared.
     */
    private BoxShape shape = BoxShape.RECTANGLE;

    /**
     * Fixed at construction and never null, since the constructor rejects null; every clone shares
     * this same object.
     */
    private final ShapeNode renderer;
    private Colour fill = Colour.preset08();
    private Paint stroke = Defaults.BLACK;
    /**
     * Starts false by Java's default for boolean fields, matching the annotation on isRounded.
     */
    private boolean rounded;
    private boolean filled = true;

    public BoxStyle(@Nonnull ShapeNode renderer) {
        // Fails before the field is assigned, so an instance never holds a null renderer.
        if (renderer == null) throw Errors.nullNamed("renderer");

        this.renderer = renderer;
    }

    public BoxStyle() {
        // Supplies a fresh ShapeNode, so each instance created this way has its own renderer.
        this(new ShapeNode());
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

    @Attributes(required = true, nullable = false)
    @Nonnull
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = BoxShape.class, stringValue = "RECTANGLE")
    public final BoxShape getShape() {
        return shape;
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = BoxShape.class, stringValue = "RECTANGLE")
    public final void setShape(@Nonnull BoxShape a) {
        shape = a;
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public boolean isRounded() {
        return rounded;
    }

    @Attributes(required = true, nullable = false)
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    public void setRounded(boolean rounded) {
        this.rounded = rounded;
    }

    @Override
    public final ShapeNode getViewState() {
        // Returns the ShapeNode given to the constructor under its own type, so callers reach it
        // without a cast.
        return renderer;
    }

    @Override
    public BoxStyle clone() {
        try {
            // Object.clone copies fields by reference, so the clone and the original share
            // renderer, fill and stroke; the catch cannot run because the class implements
            // Cloneable.
            return (BoxStyle) super.clone();
        } catch (CloneNotSupportedException e) {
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
    public void setFilled(boolean filled) {
        this.filled = filled;
    }
}
