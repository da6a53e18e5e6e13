/*
 * Holds the settings of a shadow, namely a fill paint, a Colour named clipPath, a distance, an
 * on/off flag and margins, together with a GlassNodeStyle that serves as its view state. The
 * constructor seeds each setting with the value its DefaultValue annotation declares: black, null,
 * 5, true and insets of 5. The setters store whatever they receive without checks, so only the
 * renderer is guarded against null. Cloning is shallow.
 */
package app.graph.style.node;

import app.properties.DefaultValue;
import app.geometry.Insets;
import app.util.Errors;
import app.util.Attributes;
import app.view.Colour;
import app.view.Defaults;

import java.awt.Color;
import java.awt.Paint;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Attributes(nullable = false, required = true, inherited = false)
@Deprecated
public class ShadowStyle implements NodeStyle, Cloneable {

  private Paint fillPaint;

  private Colour clipPath;

  private final GlassNodeStyle renderer;

  private double shadowDistance;
  private boolean enabled;

  private Insets margins;

  public ShadowStyle() {
    this(new GlassNodeStyle());
  }

  /**
   * The defaults are assigned before the null check, so a null renderer throws the exception from
   * Errors.nullNamed named "renderer" and the object is never returned.
   */
  public ShadowStyle(@Nonnull GlassNodeStyle renderer) {
    fillPaint = Defaults.BLACK;
    shadowDistance = 5;
    margins = new Insets(5.0);
    this.enabled = true;

    if (renderer == null) {
      throw Errors.nullNamed("renderer");
    }

    this.renderer = renderer;
  }

  @Nullable
  @Attributes(required = true, nullable = false)
  @DefaultValue(classValue = Color.class, stringValue = "Black")
  public final Paint getFillPaint() {
    return fillPaint;
  }

  @Attributes(required = true, nullable = false)
  @DefaultValue(classValue = Color.class, stringValue = "Black")
  public final void setFillPaint(@Nullable Paint value) {
    // Stores the argument as given, null included, so getFillPaint can then return null.
    fillPaint = value;
  }

  @Nullable
  @Attributes(required = true, nullable = false)
  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  public final Colour getClipPath() {
    return clipPath;
  }

  @Attributes(required = true, nullable = false)
  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  public final void setClipPath(@Nullable Colour value) {
    clipPath = value;
  }

  @Attributes(required = true, nullable = false)
  @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 5.0)
  public final double getShadowDistance() {
    return shadowDistance;
  }

  @Attributes(required = true, nullable = false)
  @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 5.0)
  public final void setShadowDistance(double value) {
    // No range check is made, so zero or negative distances are kept as given.
    shadowDistance = value;
  }

  @Attributes(required = true, nullable = false)
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final boolean isEnabled() {
    return enabled;
  }

  @Attributes(required = true, nullable = false)
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  public final void setEnabled(boolean value) {
    enabled = value;
  }

  @Nonnull
  @Attributes(required = true, nullable = false)
  @DefaultValue(classValue = Insets.class, stringValue = "5,5,5,5")
  public final Insets getMargins() {
    return margins;
  }

  @Attributes(required = true, nullable = false)
  @DefaultValue(classValue = Insets.class, stringValue = "5,5,5,5")
  public final void setMargins(@Nonnull Insets value) {
    // Stores the reference that was passed in.
    margins = value;
  }

  @Override
  public final GlassNodeStyle getViewState() {
    // Returns the renderer fixed at construction; the field is final, so nothing can replace it
    // later.
    return renderer;
  }

  @Override
  public ShadowStyle clone() {
    try {
      // super.clone copies fields by reference, so the copy shares the GlassNodeStyle renderer,
      // the fill Paint and the Insets with the original.
      return (ShadowStyle) super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
    }
  }
}
