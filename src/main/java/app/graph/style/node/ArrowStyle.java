package app.graph.style.node;

import app.properties.Annotation;
import app.properties.Annotation.AttributeType;
import app.util.Contract;
import app.util.Errors;
import app.view.Colour;
import app.view.Defaults;

import java.awt.Paint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Contract(deprecated = false, required = true, nullable = false)
public class ArrowStyle implements RenderNode, Cloneable {
    private final ArrowShape renderer;
    /**
     * This initial value and the one below are overwritten by the constructor, so ARROW and RIGHT
     * are the real defaults, matching the annotations.
     */
    private ArrowStyle2 arrowHead = ArrowStyle2.ARROW;
    private Direction arrowSide = Direction.LEFT;

    private double angle;
    private double ratio;
    private Colour fill;
    private Paint stroke;

    private boolean filled = true;

    public ArrowStyle(@Nonnull ArrowShape renderer) {
        // Rejects null right away, even though the parameter is marked @Nonnull, so a bad call
        // fails here and not later during rendering.
        if (renderer == null) throw Errors.nullArgument("renderer");

        this.renderer = renderer;
        setArrowHead(ArrowStyle2.ARROW);
        setArrowSide(Direction.RIGHT);
        setAngle(Math.PI * 0.25);
        // One third, the default declared in the ratio annotation.
        setRatio(0.3333333333333333);
        setFill(Colour.black());
        // The annotation declares "White" as the default; the value actually set is
        // Defaults.DEFAULT_STROKE.
        setStroke(Defaults.DEFAULT_STROKE);
    }

    public ArrowStyle() {
        this(new ArrowShape());
    }

    @Contract(required = true, nullable = false)
    @Nonnull
    @Annotation(type = AttributeType.ENUM_TYPE, valueType = ArrowStyle2.class, defaultValue = "ARROW")
    public final ArrowStyle2 getArrowHead() {
        return arrowHead;
    }

    @Contract(required = true, nullable = false)
    @Annotation(type = AttributeType.ENUM_TYPE, valueType = ArrowStyle2.class, defaultValue = "ARROW")
    public final void setArrowHead(@Nonnull ArrowStyle2 v) {
        arrowHead = v;
    }

    @Contract(required = true, nullable = false)
    @Nonnull
    @Annotation(type = AttributeType.ENUM_TYPE, valueType = Direction.class, defaultValue = "RIGHT")
    public final Direction getArrowSide() {
        return arrowSide;
    }

    @Contract(required = true, nullable = false)
    @Annotation(type = AttributeType.ENUM_TYPE, valueType = Direction.class, defaultValue = "RIGHT")
    public final void setArrowSide(@Nonnull Direction t) {
        arrowSide = t;
    }

    @Contract(required = true, nullable = false)
    @Annotation(type = AttributeType.DOUBLE_TYPE, defaultNumber = Math.PI * 0.25)
    public final double getAngle() {
        return angle;
    }

    @Contract(required = true, nullable = false)
    @Annotation(type = AttributeType.DOUBLE_TYPE, defaultNumber = Math.PI * 0.25)
    public final void setAngle(double d) {
        angle = d;
    }

    @Contract(required = true, nullable = false)
    @Annotation(type = AttributeType.DOUBLE_TYPE, defaultNumber = 0.3333333333333333)
    public final double getRatio() {
        return ratio;
    }

    @Contract(required = true, nullable = false)
    @Annotation(type = AttributeType.DOUBLE_TYPE, defaultNumber = 0.3333333333333333)
    public final void setRatio(double d) {
        ratio = d;
    }

    @Contract(required = true, nullable = false)
    @Annotation(valueType = Colour.class, defaultValue = "Black")
    @Nullable
    public final Colour getFill() {
        return fill;
    }

    @Contract(required = true, nullable = false)
    @Annotation(valueType = Colour.class, defaultValue = "Black")
    public final void setFill(@Nullable Colour p) {
        fill = p;
    }

    @Contract(required = true, nullable = false)
    @Annotation(valueType = Paint.class, defaultValue = "White")
    @Nullable
    public final Paint getStroke() {
        return stroke;
    }

    @Contract(required = true, nullable = false)
    @Annotation(valueType = Paint.class, defaultValue = "White")
    public final void setStroke(@Nullable Paint p) {
        stroke = p;
    }

    @Override
    public final RenderState getRenderer() {
        return renderer;
    }

    @Override
    public ArrowStyle clone() {
        try {
            // The clone is shallow, so the copy shares the same ArrowShape renderer, fill and
            // stroke objects with the original.
            return (ArrowStyle) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }

    @Contract(required = true, nullable = false)
    @Annotation(type = AttributeType.BOOLEAN_TYPE, defaultFlag = true)
    public boolean isFilled() {
        return filled;
    }

    @Contract(required = true, nullable = false)
    @Annotation(type = AttributeType.BOOLEAN_TYPE, defaultFlag = true)
    public void setFilled(boolean isFilled) {
        filled = isFilled;
    }
}
