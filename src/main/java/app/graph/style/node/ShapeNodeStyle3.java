/*
 * Holds the editable settings of a node style: insets, spacing, opacity, label size and placement,
 * top and bottom decorations, a shape kind, several paints and visibility flags. The constructor
 * requires a BoxRenderer, keeps it for the life of the object and fills every setting through its
 * setter. getViewState then hands that renderer out. Getters and setters only read and write
 * fields, with no checks or notifications, so a change is seen only by code that reads the style
 * afterwards.
 */
package app.graph.style.node;

import app.geometry.Insets;
import app.properties.DefaultValue;
import app.serial.ExtensionMarker;
import app.util.Attributes;
import app.util.Errors;
import app.view.Colour;
import app.view.Defaults;

import java.awt.Paint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Attributes(nullable = false, required = true,deprecated = false)
public class ShapeNodeStyle3 implements NodeStyle, Cloneable
{
    /**
     * Fixed at construction and returned by getViewState. clone shares it with the copy.
     */
    private final BoxRenderer renderer;

    private Insets insets;
    private double spacing;
    private double opacity;
    private double maxLength;
    private double labelHeight;
    private double margin;
    /**
     * These field initialisers run before the constructor body. The constructor then overwrites
     * label placement, alignment, shape kind and bottom decoration, and sets the top decoration to
     * NONE again.
     */
    private Edge labelPlacement = Edge.NONE;
    private Anchor labelAlignment = Anchor.LEADING;
    private DecorationType topDecoration = DecorationType.NONE;
    private ShapeType2 shapeType = ShapeType2.NONE;
    private DecorationType bottomDecoration = DecorationType.NONE;
    /**
     * Paint and Colour fields may hold null. brush and outline start that way.
     */
    private Paint fill;
    private Paint tabFill;
    private double tabWidth;
    private double labelOffset;
    private boolean labelVisible;
    private boolean flipped;
    private boolean centered;
    private Paint outline;
    private Paint borderFill;
    private Paint groupFill;
    private Colour brush;
    private boolean visible;

    public ShapeNodeStyle3()
    {
        // Builds a fresh BoxRenderer, so each style made this way has its own.
        this(new BoxRenderer());
    }

    public ShapeNodeStyle3(@Nonnull BoxRenderer renderer)
    {
        // Set before the null check below, so these two assignments happen even when construction
        // then fails.
        this.visible = true;
        this.insets = new Insets();
        // A null renderer fails here, and the exception built by Errors.nullNamed is thrown.
        if (renderer == null)
        {
            throw Errors.nullNamed("renderer");
        }
        this.renderer = renderer;
        // Read once, so the group fill and the tab fill start as the very same Paint reference.
        final Paint defaultPaint = app.serial.DefaultValues.defaultPaint;
        // Every setter called in this constructor is final, so no subclass code runs on a
        // half-built object.
        setBrush(null);
        setOutline((Paint) null);
        setBorderFill(Defaults.WHITE);
        setGroupFill(defaultPaint);
        // Replaces the empty Insets made above with 4 on every side.
        setInsets(new Insets(4.0));
        setSpacing(4.0);
        setOpacity(0.5);
        setMaxLength(50.0);
        setLabelHeight(18.0);
        setMargin(4.0);
        // Placement TOP, alignment TRAILING and a PLUS bottom decoration replace the field
        // initialisers' NONE, LEADING and NONE.
        setLabelPlacement(Edge.TOP);
        setTopDecoration(DecorationType.NONE);
        setBottomDecoration(DecorationType.PLUS);
        setLabelAlignment(Anchor.TRAILING);
        setShapeType(ShapeType2.ROUND_RECTANGLE_SOLID);
        // Fill and border fill both start as Defaults.WHITE, the same reference.
        setFill(Defaults.WHITE);
        setTabFill(defaultPaint);
        setTabWidth(14.0);
        setLabelOffset(0.0);
        // The three flags start false, matching the defaults their annotations list.
        setLabelVisible(false);
        setFlipped(false);
        setCentered(false);
    }

    @DefaultValue(classValue = Insets.class, stringValue = "4, 4, 4, 4")
    @Nonnull
    @Attributes(nullable = false, required = true)
    public final Insets getInsets()
    {
        return this.insets;
    }

    @DefaultValue(classValue = Insets.class, stringValue = "4, 4, 4, 4")
    @Attributes(nullable = false, required = true)
    public final void setInsets(@Nonnull Insets insets)
    {
        // The given object is stored as it is, without a copy. If Insets can be changed, later
        // changes made through the caller's reference show up here.
        this.insets = insets;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 4.0)
    @Attributes(required = true, nullable = false)
    public final double getSpacing()
    {
        return this.spacing;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 4.0)
    @Attributes(required = true, nullable = false)
    public final void setSpacing(double spacing)
    {
        this.spacing = spacing;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.5)
    @Attributes(required = true, nullable = false)
    public final double getOpacity()
    {
        return this.opacity;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.5)
    @Attributes(required = true, nullable = false)
    public final void setOpacity(double opacity)
    {
        // Any double is accepted, including negatives and values above 1, because no clamping
        // happens here.
        this.opacity = opacity;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 50.0)
    @Attributes(required = true, nullable = false)
    public final double getMaxLength()
    {
        return this.maxLength;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 50.0)
    @Attributes(required = true, nullable = false)
    public final void setMaxLength(double maxLength)
    {
        this.maxLength = maxLength;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 18.0)
    @Attributes(required = true, nullable = false)
    public final double getLabelHeight()
    {
        return this.labelHeight;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 18.0)
    @Attributes(required = true, nullable = false)
    public final void setLabelHeight(double labelHeight)
    {
        this.labelHeight = labelHeight;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 4.0)
    @Attributes(required = true, nullable = false)
    public final double getMargin()
    {
        return this.margin;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 4.0)
    @Attributes(required = true, nullable = false)
    public final void setMargin(double margin)
    {
        this.margin = margin;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = Edge.class, stringValue = "TOP")
    @Nonnull
    @Attributes(required = true, nullable = false)
    public final Edge getLabelPlacement()
    {
        return this.labelPlacement;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = Edge.class, stringValue = "TOP")
    @Attributes(required = true, nullable = false)
    public final void setLabelPlacement(@Nonnull Edge labelPlacement)
    {
        this.labelPlacement = labelPlacement;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = Anchor.class, stringValue = "TRAILING")
    @Nonnull
    @Attributes(required = true, nullable = false)
    public final Anchor getLabelAlignment()
    {
        return this.labelAlignment;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = Anchor.class, stringValue = "TRAILING")
    @Attributes(required = true, nullable = false)
    public final void setLabelAlignment(@Nonnull Anchor labelAlignment)
    {
        this.labelAlignment = labelAlignment;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = DecorationType.class, stringValue = "NONE")
    @Nonnull
    @Attributes(required = true, nullable = false)
    public final DecorationType getTopDecoration()
    {
        return this.topDecoration;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = DecorationType.class, stringValue = "NONE")
    @Attributes(required = true, nullable = false)
    public final void setTopDecoration(@Nonnull DecorationType topDecoration)
    {
        this.topDecoration = topDecoration;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ShapeType2.class, stringValue = "ROUND_RECTANGLE_SOLID")
    @Nonnull
    @Attributes(required = true, nullable = false)
    public final ShapeType2 getShapeType()
    {
        return this.shapeType;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ShapeType2.class, stringValue = "ROUND_RECTANGLE_SOLID")
    @Attributes(required = true, nullable = false)
    public final void setShapeType(@Nonnull ShapeType2 shapeType)
    {
        this.shapeType = shapeType;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = DecorationType.class, stringValue = "PLUS")
    @Nonnull
    @Attributes(required = true, nullable = false)
    public final DecorationType getBottomDecoration()
    {
        return this.bottomDecoration;
    }

    @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = DecorationType.class, stringValue = "PLUS")
    @Attributes(required = true, nullable = false)
    public final void setBottomDecoration(@Nonnull DecorationType bottomDecoration)
    {
        this.bottomDecoration = bottomDecoration;
    }

    @Nullable
    @DefaultValue(classValue = Paint.class, stringValue = "White")
    @Attributes(required = true, nullable = false)
    public final Paint getFill()
    {
        return this.fill;
    }

    @DefaultValue(classValue = Paint.class, stringValue = "White")
    @Attributes(required = true, nullable = false)
    public final void setFill(@Nullable Paint fill)
    {
        this.fill = fill;
    }

    @Nullable
    @DefaultValue(classValue = ExtensionMarker.class, stringValue = "GroupNodeStyle.DefaultTabBrush")
    @Attributes(required = true, nullable = false)
    public final Paint getTabFill()
    {
        return this.tabFill;
    }

    @DefaultValue(classValue = ExtensionMarker.class, stringValue = "GroupNodeStyle.DefaultTabBrush")
    @Attributes(required = true, nullable = false)
    public final void setTabFill(@Nullable Paint tabFill)
    {
        // Starts as the shared default paint read in the constructor, the same object as the group
        // fill. Replacing it here leaves the group fill untouched.
        this.tabFill = tabFill;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 14.0)
    @Attributes(required = true, nullable = false)
    public final double getTabWidth()
    {
        return this.tabWidth;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 14.0)
    @Attributes(required = true, nullable = false)
    public final void setTabWidth(double tabWidth)
    {
        this.tabWidth = tabWidth;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.0)
    @Attributes(required = true, nullable = false)
    public final double getLabelOffset()
    {
        return this.labelOffset;
    }

    @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0.0)
    @Attributes(required = true, nullable = false)
    public final void setLabelOffset(double labelOffset)
    {
        this.labelOffset = labelOffset;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    @Attributes(required = true, nullable = false)
    public final boolean isLabelVisible()
    {
        return this.labelVisible;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    @Attributes(required = true, nullable = false)
    public final void setLabelVisible(final boolean labelVisible)
    {
        this.labelVisible = labelVisible;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    @Attributes(required = true, nullable = false)
    public final boolean isFlipped()
    {
        return this.flipped;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    @Attributes(required = true, nullable = false)
    public final void setFlipped(final boolean flipped)
    {
        this.flipped = flipped;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    @Attributes(required = true, nullable = false)
    public final boolean isCentered()
    {
        return this.centered;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
    @Attributes(required = true, nullable = false)
    public final void setCentered(final boolean centered)
    {
        this.centered = centered;
    }

    @Nullable
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Attributes(required = true, nullable = false)
    public final Paint getOutline()
    {
        return this.outline;
    }

    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Attributes(required = true, nullable = false)
    public final void setOutline(@Nullable Paint outline)
    {
        // Starts null, as set in the constructor. Any Paint, or null, is stored as given.
        this.outline = outline;
    }

    @Nullable
    @DefaultValue(classValue = Paint.class, stringValue = "white")
    @Attributes(required = true, nullable = false)
    public final Paint getBorderFill()
    {
        return this.borderFill;
    }

    @DefaultValue(classValue = Paint.class, stringValue = "white")
    @Attributes(required = true, nullable = false)
    public final void setBorderFill(@Nullable Paint borderFill)
    {
        this.borderFill = borderFill;
    }

    @Nullable
    @DefaultValue(classValue = ExtensionMarker.class, stringValue = "GroupNodeStyle.DefaultTabBrush")
    @Attributes(required = true, nullable = false)
    public final Paint getGroupFill()
    {
        return this.groupFill;
    }

    @DefaultValue(classValue = ExtensionMarker.class, stringValue = "GroupNodeStyle.DefaultTabBrush")
    @Attributes(required = true, nullable = false)
    public final void setGroupFill(@Nullable Paint groupFill)
    {
        this.groupFill = groupFill;
    }

    @Nullable
    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Attributes(required = true, nullable = false)
    public final Colour getBrush()
    {
        return this.brush;
    }

    @DefaultValue(type = DefaultValue.AttributeType.NULL)
    @Attributes(required = true, nullable = false)
    public final void setBrush(@Nullable Colour brush)
    {
        // Typed as Colour rather than Paint, unlike the other colour settings, and null by
        // default.
        this.brush = brush;
    }

    @Override
    public final RenderState getViewState()
    {
        // Returns the renderer passed to the constructor or made by the no-argument one, typed as
        // RenderState.
        return this.renderer;
    }

    @Override
    public ShapeNodeStyle3 clone()
    {
        try
        {
            // Object.clone gives a shallow copy. Numbers, flags and enums are copied, while the
            // renderer, the Insets and every Paint and Colour are shared with the source. The
            // catch cannot be reached, because the class implements Cloneable.
            return (ShapeNodeStyle3) super.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }

    /**
     * Unlike the other accessors, isVisible and setVisible are not final, so a subclass may
     * override them.
     */
    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    @Attributes(required = true, nullable = false)
    public boolean isVisible()
    {
        return this.visible;
    }

    @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
    @Attributes(required = true, nullable = false)
    public void setVisible(final boolean visible)
    {
        // Starts true from the constructor. No other member here reads this flag.
        this.visible = visible;
    }
}
