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
public class BoxStyle implements RenderNode, Cloneable {
    /**
     * Defaults here match the annotations, except the stroke, which is Defaults.DEFAULT_STROKE
     * even though "White" is declared.
     */
    private BoxShape shape = BoxShape.RECTANGLE;

    private final ShapeNode renderer;
    private Colour fill = Colour.black();
    private Paint stroke = Defaults.DEFAULT_STROKE;
    private boolean rounded;
    private boolean filled = true;

    public BoxStyle(@Nonnull ShapeNode renderer) {
        // Rejects a null renderer right away even though the parameter is marked @Nonnull.
        if (renderer == null) throw Errors.nullArgument("renderer");

        this.renderer = renderer;
    }

    public BoxStyle() {
        this(new ShapeNode());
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

    @Contract(required = true, nullable = false)
    @Nonnull
    @Annotation(type = AttributeType.ENUM_TYPE, valueType = BoxShape.class, defaultValue = "RECTANGLE")
    public final BoxShape getShape() {
        return shape;
    }

    @Contract(required = true, nullable = false)
    @Annotation(type = AttributeType.ENUM_TYPE, valueType = BoxShape.class, defaultValue = "RECTANGLE")
    public final void setShape(@Nonnull BoxShape a) {
        shape = a;
    }

    @Contract(required = true, nullable = false)
    @Annotation(type = AttributeType.BOOLEAN_TYPE, defaultFlag = false)
    public boolean isRounded() {
        return rounded;
    }

    @Contract(required = true, nullable = false)
    @Annotation(type = AttributeType.BOOLEAN_TYPE, defaultFlag = false)
    public void setRounded(boolean rounded) {
        this.rounded = rounded;
    }

    @Override
    public final ShapeNode getRenderer() {
        return renderer;
    }

    @Override
    public BoxStyle clone() {
        try {
            // The clone is shallow, so the copy shares the same ShapeNode renderer, fill and
            // stroke objects with the original.
            return (BoxStyle) super.clone();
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
    public void setFilled(boolean filled) {
        this.filled = filled;
    }
}
