/*
 * Holds the settable parts of an arrow style as bean properties and builds a fresh ArrowStyle3
 * from them on each convert call, reading every value back through its getter. The DefaultValue
 * annotations on each getter and setter pair record a property's default when unset; the
 * constructor mirrors them for hints and scale. One static flag is shared by all instances: the
 * class initializer and the constructor may write it, and both the constructor and convert read it
 * through flagCode.
 */
package app.paint.wrap;

import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.Lookup;
import app.graph.style.node.ArrowType;
import app.graph.style.node.ArrowStyle3;
import app.graph2.SlotNode;
import app.util.Marker;
import app.util.Attributes;
import app.view.Colour;

import java.awt.Paint;

import javax.annotation.Nonnull;

/**
 * Converter that gathers fill, paint, opacity, scale and area hints and turns them into an
 * ArrowStyle3 in
 * convert.
 */
@Deprecated
@Marker
@Attributes(deprecated=true, required=true, nullable=false)
@ConverterMarker
public class PaintStyle extends ValueConverter {

    /**
     * Starts null, but the constructor always sets it to ArrowType.DEFAULT, matching the enum
     * default declared on getHints.
     */
    private ArrowType hints=null;
    private Colour fill;
    private Paint paint;
    /**
     * Stays 0, the declared default, until setOpacity is called; scale, by contrast, is set to 1
     * in the constructor.
     */
    private double opacity;
    private double scale;
    /**
     * Static and shared by every instance; it is 0 until something sets it.
     */
    private static int flag;

    static {
        // Overwrites the flag with 56 only when it is already non-zero when the class initializes.
        if (getFlag() != 0) {
            setFlag(56);
        }
    }

    @ConverterMarker
    public PaintStyle() {
        // flagCode is read before any write here, so while the flag is 0 the code is 52.
        int code = flagCode();
        this.hints = ArrowType.DEFAULT;
        int next = code;
        this.scale=1.0;
        // When SlotNode is disabled the flag becomes code plus one: from 0 it goes to 53, and from
        // any non-zero value it goes to 1.
        if (!SlotNode.isEnabled()) {
            next++;
            setFlag(next);
        }
    }
    
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @ConverterMarker
    public final Colour getFill() {
        return this.fill;
    }

    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @ConverterMarker
    public final void setFill(Colour fill) {
        this.fill=fill;
    }

    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @ConverterMarker
    public final Paint getPaint() {
        return this.paint;
    }

    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @ConverterMarker
    public final void setPaint(Paint paint) {
        this.paint=paint;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0)
    @ConverterMarker
    public final double getOpacity() {
        return this.opacity;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0)
    @ConverterMarker
    public final void setOpacity(double opacity) {
        this.opacity=opacity;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 1)
    @ConverterMarker
    public final double getScale() {
        return this.scale;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 1)
    @ConverterMarker
    public final void setScale(double scale) {
        this.scale=scale;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ArrowType.class, stringValue = "DEFAULT")
    @ConverterMarker
    @Nonnull
    public final ArrowType getHints() {
        return this.hints;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ArrowType.class, stringValue = "DEFAULT")
    @ConverterMarker
    public final void setHints(@Nonnull ArrowType hints) {
        this.hints=hints;
    }

    @Override
    @ConverterMarker
    public Object convert(Lookup resolver) {
        ArrowStyle3 template=new ArrowStyle3();
        template.setType(getHints());
        // The fill colour is written as the template's stroke and the opacity as its offset, so
        // these property names differ between the two types.
        template.setStroke(getFill());
        template.setPaint(getPaint());
        template.setOffset(getOpacity());
        int code = flagCode();
        template.setScale(getScale());
        // code is 0 only while the flag is non-zero; in that case SlotNode's enabled state is
        // written back with its current value.
        if (code == 0) {
            SlotNode.setEnabled(SlotNode.isEnabled());
        }
        return template;
    }

    public static void setFlag(int flag) {
        PaintStyle.flag = flag;
    }

    public static int getFlag() {
        return flag;
    }

    // 52 while no flag is set, otherwise 0
    public static int flagCode() {
        if (getFlag() == 0) {
            return 52;
        }
        return 0;
    }
}
