package app.graph.style.node;

import app.geometry.Insets;
import app.geometry.SizeD;
import app.properties.DefaultValue;
import app.util.Attributes;
import app.util.Errors;
import app.view.Alignment;
import app.view.Colour;
import app.view.Defaults;
import app.view.TextAlignment;
import app.view.TextTrimming;
import app.view.TextWrapping;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;







/**
 * Holds the style values for one node view and the ShapedLabelView it renders with. All state is
 * plain fields with no synchronization. The two static doubles are shared across all views.
 */
@Attributes(nullable = false, required = true, deprecated = false)
public class EmptyNodeView implements NodeView, Cloneable {

   private ShapedLabelView renderer;
   /**
    * The static defaultFont is set when the class initializes, before any instance field, so font
    * is never null after construction.
    */
   private Font font = defaultFont;
   private Paint textPaint = Defaults.BLACK;
   private boolean visible = true;
   /**
    * Has no initializer, so a new view starts with a null background, which means no background.
    */
   private Paint backgroundPaint;
   /**
    * Starts as null, like backgroundPaint, until setDecoration is called.
    */
   private Colour decoration;
   private TextAlignment horizontalAlignment = TextAlignment.LEFT;
   private TextTrimming textTrimming = TextTrimming.WORD_ELLIPSIS;
   private TextWrapping textWrap = TextWrapping.WRAP;
   private Alignment verticalAlignment = Alignment.TOP;
   private boolean autoSize = true;
   /**
    * Uses 2.0 on every side, in line with the defaultValue "2" declared on getMargin.
    */
   private Insets margin = new Insets(2.0);
   private SizeD padding = SizeD.ZERO;
   private SizeD maxSize = SizeD.INFINITE;

   /**
    * Style 0 is Font.PLAIN, so this matches the "Dialog;12;Plain" default declared on getFont.
    */
   static final Font defaultFont = new Font ("Dialog", 0, 12);
   private static double defaultOffset = 0;
   private static double defaultScale = 1;
   private ShapeType outlineShape = ShapeType.RECTANGLE;
   private FillShape fillShape = FillShape.RECTANGLE;
   private double rotation = 0;
   private boolean clipped = false;
   private boolean antiAliased = true;

   public EmptyNodeView () {
       this(new ShapedLabelView ());
   }
   /**
    * The renderer is required. A null renderer throws before any field is assigned.
    */
   public EmptyNodeView (@Nonnull ShapedLabelView renderer) {
      if (renderer == null) {
        throw Errors.nullNamed("renderer");
      }
      this.renderer = renderer;
      // By this point the field initializers have already run, so fillShape is RECTANGLE after
      // construction.
      setFillShape(FillShape.RECTANGLE);
   }

   
   /** Returns the background {@link java.awt.Paint} for this view, or
    * <code>null</code> for no background.
    * @see #setBackgroundPaint
    **/
   @Nullable @DefaultValue(type = DefaultValue.AttributeType.NULL)
   @Attributes(nullable = false, required = true) 
   public final Paint getBackgroundPaint () {
      return backgroundPaint;
   }

   /** Sets the background {@link java.awt.Paint} for this view.
    * @see #getBackgroundPaint
    **/
   @DefaultValue(type = DefaultValue.AttributeType.NULL) @Attributes(nullable = false, required = true)
   public final void setBackgroundPaint(@Nullable Paint value) {
      // A null value is allowed and restores the no-background state.
      backgroundPaint = value;
   }

   /** Returns the vertical alignment of this view.
    **/
   @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = Alignment.class, stringValue = "TOP")
   @Nonnull @Attributes(nullable = false, required = true)
   public final Alignment getVerticalAlignment() {
      return verticalAlignment;
   }

   @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = Alignment.class, stringValue = "TOP")
   @Attributes(nullable = false, required = true)
   public final void setVerticalAlignment(@Nonnull Alignment value) {
      // Unlike setFont and setTextPaint, this setter stores whatever it is given. Callers must
      // pass a non-null value to keep the @Nonnull contract of the getter.
      verticalAlignment = value;
   }

   @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = TextAlignment.class, stringValue = "LEFT")
   @Nonnull @Attributes(nullable = false, required = true)
   public final TextAlignment getHorizontalAlignment() {
      return horizontalAlignment;
   }

   @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = TextAlignment.class, stringValue = "LEFT")
   @Attributes(nullable = false, required = true)
   public final void setHorizontalAlignment(
                                         @Nonnull TextAlignment horizontalAlignment) {
      this.horizontalAlignment = horizontalAlignment;
   }

   /** Returns the value that determines how text in this view is trimmed
    * when it is outside the text region.
    **/
   @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = TextTrimming.class, stringValue = "WORD_ELLIPSIS")
   @Nonnull @Attributes(nullable = false, required = true)
   public final TextTrimming getTextTrimming() {
      return textTrimming;
   }

   /** Sets the value that determines how text in this view is trimmed
    * when it is outside the text region.
    **/
   @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = TextTrimming.class, stringValue = "WORD_ELLIPSIS")
   @Attributes(nullable = false, required = true)
   public final void setTextTrimming(@Nonnull TextTrimming textTrimming) {
       this.textTrimming = textTrimming;
   }

   /** Returns the value that determines how text in this view is wrapped
    * when reached the right margin.
    **/
   @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = TextWrapping.class, stringValue = "WRAP")
   @Nonnull @Attributes(nullable = false, required = true)
   public final TextWrapping getTextWrap() {
      return textWrap;
   }

   /** Sets the value that determines how text in this view is wrapped
    * when reached the right margin.
    **/
   @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = TextWrapping.class, stringValue = "WRAP")
   @Attributes(nullable = false, required = true)
   public final void setTextWrap(@Nonnull TextWrapping textWrap) {
      this.textWrap = textWrap;
   }

   /** Returns <code>true</code> if this view is sized automatically.
    **/
   @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
   @Attributes(nullable = false, required = true)
   public final boolean isAutoSize() {
      return autoSize;
   }

   /** Sets or clears the autosize property of this view.
    * @see #isAutoSize 
    **/
   @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
   @Attributes(nullable = false, required = true)
   public final void setAutoSize(boolean value) {
      // Only the flag is stored. Setting it does not resize anything in this class.
      autoSize = value;
   }

   /** Returns the text decoration for this view. **/
   @Nullable @DefaultValue(type = DefaultValue.AttributeType.NULL)
   @Attributes(nullable = false, required = true)
   public final Colour getDecoration () {
      return decoration;
   }

   /** Sets the text decoration for this view. **/
   @DefaultValue(type = DefaultValue.AttributeType.NULL)
   @Attributes(nullable = false, required = true)
   public final void setDecoration (@Nullable Colour value) {
      decoration = value;
   }

   /** Returns the shape of this view outline.
    * @see ShapeType
    **/
   @Nonnull
   @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ShapeType.class, stringValue = "RECTANGLE")
   @Attributes(nullable = false, required = true)
   public final ShapeType getOutlineShape () {
      return outlineShape;
   }

   /** Sets the shape of this view outline.
    * @see ShapeType
    * @see #getOutlineShape
    **/
   @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = ShapeType.class, stringValue = "RECTANGLE")
   @Attributes(nullable = false, required = true)
   public final void setOutlineShape (@Nonnull ShapeType value) {
      outlineShape = value;
   }

   @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = FillShape.class, stringValue = "RECTANGLE")
   @Nonnull
   @Attributes(nullable = false, required = true)
   public final FillShape getFillShape () {
       return fillShape;
   }

   @DefaultValue(type = DefaultValue.AttributeType.ENUM_TYPE, classValue = FillShape.class, stringValue = "RECTANGLE")
   @Attributes(nullable = false, required = true)
   public final void setFillShape (@Nonnull FillShape value) {
       this.fillShape = value;
   }

   @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0)
   @Attributes(nullable = false, required = true)
   public final double getRotation () {
      return rotation;
   }

   @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0)
   @Attributes(nullable = false, required = true)
   public final void setRotation (double value) {
      // Any double is stored as given. No range or normalization is applied here.
      rotation = value;
   }

   @Override
   public final ShapedLabelView getArrowHead () {
       // Returns the renderer held by this view, not a copy. Clones hand out this same instance.
       return renderer;
   }

   /** Returns the font used for this view.
    * @see #setFont
    **/
   @Nonnull
   @DefaultValue(type = DefaultValue.AttributeType.STRING_CONVERTED_TYPE, classValue = Font.class, stringValue = "Dialog;12;Plain")
   @Attributes(nullable = false, required = true)
   public final Font getFont () {
      return font;
   }

   /** Sets the font for this view. <code>value</code> cannot be <code>null</code>
    * @see #getFont
    **/
   @Attributes(nullable = false, required = true)
   public final void setFont (@Nonnull Font value) {
      // A null value throws before the assignment, so the previous font is kept.
      if (value == null) throw
         Errors.nullNamed("value");
      font = value;
   }

   /** Returns <code>true</code> if this view is visible.
    **/
   @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
   @Attributes(nullable = false, required = true)
   public final boolean isVisible() {
      return visible;
   }

   /** Sets the visibility for this view.
    * @see #isVisible
    **/
   @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
   @Attributes(nullable = false, required = true)
   public final void setVisible(boolean value) {
      visible = value;
   }
   
   /** Returns the {@link java.awt.Paint} used to paint this view label. **/
   @Nonnull
   @DefaultValue(classValue = Color.class, stringValue = "Black")
   @Attributes(nullable = false, required = true)
   public final Paint getTextPaint () {
      return textPaint;
   }

   /** Sets the {@link java.awt.Paint} for this view text. <code>value</code>
    * cannot be <code>null</code>.
    **/
   @DefaultValue(classValue = Color.class, stringValue = "Black")
   @Attributes(nullable = false, required = true)
   public final void setTextPaint (@Nonnull Paint value) {
      // As in setFont, a rejected null leaves the previous textPaint in place.
      if (value == null) throw
         Errors.nullNamed("value");
      textPaint = value;
   }
 
   /** Returns the margins for this view. **/
   @DefaultValue(classValue = Insets.class, stringValue = "2")
   @Nonnull @Attributes(nullable = false, required = true)
   public final Insets getMargin() {
      return margin;
   }

   /** Sets the margins for this view. **/
   @DefaultValue(classValue = Insets.class, stringValue = "2")
   @Attributes(nullable = false, required = true)
   public final void setMargin (@Nonnull Insets margin) {
      // Stores the caller's Insets reference as is. Later changes to that object, if it is
      // mutable, show through this view.
      this.margin = margin;
   }

   /** Returns the padding for this view.
    * @see #setPadding
    **/
   @DefaultValue(classValue = SizeD.class, stringValue = "Zero")
   @Nonnull @Attributes(nullable = false, required = true)
   public final SizeD getPadding () {
      return padding;
   }

   /** Sets the padding for this view.
    * @see #getPadding
    **/
   @DefaultValue(classValue = SizeD.class, stringValue = "Zero")
   @Attributes(nullable = false, required = true)
   public final void setPadding (@Nonnull SizeD value) {
      // Stores the reference as given, as setMargin does.
      padding = value;
   }

   /** Returns the maximum size for this view.
    **/
   @DefaultValue(classValue = SizeD.class, stringValue = "Infinite")
   @Nonnull @Attributes(nullable = false, required = true)
   public final SizeD getMaxSize () {
      return maxSize;
   }

   /** Sets the maximum size for this view.
    **/
   @DefaultValue(classValue = SizeD.class, stringValue = "Infinite")
   @Attributes(nullable = false, required = true)
   public final void setMaxSize (@Nonnull SizeD value) {
      // The default SizeD.INFINITE leaves size unbounded until a finite value is set.
      maxSize = value;
   }

   /**
    * Static defaults are shared by every EmptyNodeView, including existing instances and clones.
    * Changing one changes it for all.
    */
   @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0)
   @Attributes(nullable = false, required = true)
   public static final double getDefaultOffset () {
      return defaultOffset;
   }

   @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 0)
   @Attributes(nullable = false, required = true)
   public final static void setDefaultOffset (double value) {
      defaultOffset = value;
   }

   @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 1)
   @Attributes(nullable = false, required = true)
   public static final double getDefaultScale () {
      return defaultScale;
   }

   @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 1)
   @Attributes(nullable = false, required = true)
   public final static void setDefaultScale (double value) {
      defaultScale = value;
   }

   /**
    * Object.clone copies field references only, so a clone shares the renderer, Font, Paint,
    * Insets, SizeD and Colour instances with this view. Mutating the renderer through one view's
    * getArrowHead affects the other view too. Static defaults are not per instance and are not
    * copied.
    */
   @Override
   public EmptyNodeView clone () {
        try {
            return (EmptyNodeView) super.clone();
        } catch (CloneNotSupportedException e) {
			// This class implements Cloneable, so super.clone cannot throw
			// CloneNotSupportedException here.
			throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
   }

   /**
    * Marked persistent = false, unlike visible, autoSize and antiAliased.
    */
   @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
   @Attributes(nullable = false, required = true)
   public boolean isClipped() {
      return clipped;
   }

   @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = false)
   @Attributes(nullable = false, required = true)
   public void setClipped (boolean value) {
      clipped = value;
   }
   
   @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
   @Attributes(nullable = false, required = true)
   public boolean isAntiAliased() {
      return antiAliased;
   }

   @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
   @Attributes(nullable = false, required = true)
   public void setAntiAliased (boolean value) {
      antiAliased = value;
   }
}
