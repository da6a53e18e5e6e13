/*
 * Holds the default settings used for new ports: label defaults, an auto-cleanup flag, a location
 * parameter and a shape style, the location and the style each with its own share flag. Setters
 * reject null. locationParameterFor and styleFor ignore the port they are given; each returns the
 * stored instance when its share flag is on, or a fresh clone per call when it is off, and any
 * clone failure is rethrown unchanged by sneakyThrow.
 */
package app.binding;

import app.util.Attributes;

import app.properties.Binding;
import app.properties.DefaultValue;

import app.diagram.ports.location.Overlay;
import app.diagram.ports.location.OverlayBuilder;
import app.geometry.Point;
import app.graph.labels.FreePortLabelModel;
import app.graph.style.node.ShapeNodeStyle2;
import app.graph.style.node.ShapeHolder;
import app.util.Errors;

import javax.annotation.Nonnull;

@Binding(name = "PortDefaults")
@Attributes(required = true, nullable = false, deprecated = false)
public class PortDefaults implements BorderStyle {

  private StyleRules labels;
  private boolean autoCleanup;
  private Overlay locationParameter;
  /**
   * When true, locationParameterFor hands every port the same location object.
   */
  private boolean shareLocationParameterInstance;

  private ShapeHolder style;
  /**
   * When true, styleFor and getStyleInstance hand every port the same style object.
   */
  private boolean shareStyleInstance;

  public PortDefaults() {
    // Defaults: cleanup on, location and style shared, style a ShapeNodeStyle2, and location at
    // Point.ORIGIN.
    this.autoCleanup = true;
    this.shareLocationParameterInstance = true;

    this.style = new ShapeNodeStyle2();
    this.shareStyleInstance = true;

    // NodeDefaults replaces this origin location with its own when it builds its port defaults.
    this.locationParameter = new OverlayBuilder().at(Point.ORIGIN);

    LabelProperties labelsDefaults = new LabelProperties();
    // Port labels get a FreePortLabelModel parameter built from the points (0, 1) and (0.5, 1),
    // the origin and 0, all fixed here.
    labelsDefaults.setLayoutParameter(FreePortLabelModel.INSTANCE
            .createParameter(new Point(0, 1), new Point(0.5, 1), Point.ORIGIN, 0));
    this.labels = labelsDefaults;
  }

  /**
   * Gets the default style properties used to create the labels of a port.
   */
  @Override
  @Binding(name = "Labels")
  @Attributes(required = true, nullable = false)
  public final StyleRules getLabels() {
    return labels;
  }

  @Override
  @Binding(name = "Labels")
  @Attributes(required = true, nullable = false)
  public final void setLabels(StyleRules value) {
    // Null is refused with a null-argument error and the previous label defaults are kept.
    if (value == null) {
      throw Errors.nullArgument();
    }
    this.labels = value;
  }

  @Override
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Binding(name = "AutoCleanup")
  @Attributes(required = true, nullable = false)
  public final boolean isAutoCleanup() {
    return autoCleanup;
  }

  @Override
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Binding(name = "AutoCleanup")
  @Attributes(required = true, nullable = false)
  public final void setAutoCleanup(boolean value) {
    this.autoCleanup = value;
  }


  /**
   * Gets the default style used to render a provided port.
   */
  @Override
  public ShapeHolder styleFor(Endpoint port) {
    // The port is not consulted; the result depends only on the share flag and the current style.
    return getStyleInstance();
  }

  @Override
  @Binding(name = "LocationParameter")
  @Attributes(required = true, nullable = false)
  public final Overlay getLocationParameter() {
    return locationParameter;
  }

  @Override
  @Binding(name = "LocationParameter")
  @Attributes(required = true, nullable = false)
  public final void setLocationParameter(Overlay value) {
    if (value == null) {
      throw Errors.nullArgument();
    }
    this.locationParameter = value;
  }

  @Override
  public Overlay locationParameterFor(Endpoint port) {
    try {
      // The field is read directly; this matches getLocationParameter, which is final and returns
      // the same field.
      return isShareLocationParameterInstance() ? this.locationParameter :
              (Overlay)this.locationParameter.clone();
    } catch (Throwable thrown) {
      // Any failure in clone is rethrown as is, without wrapping.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Specifies whether the location parameter is shared instead of cloned.
   */
  @Override
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Binding(name = "ShareLocationParameterInstance")
  @Attributes(required = true, nullable = false)
  public final boolean isShareLocationParameterInstance() {
    return shareLocationParameterInstance;
  }

  /**
   * Specifies whether the location parameter is shared instead of cloned.
   */
  @Override
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Binding(name = "ShareLocationParameterInstance")
  @Attributes(required = true, nullable = false)
  public final void setShareLocationParameterInstance(boolean value) {
    this.shareLocationParameterInstance = value;
  }

  @Override
  @Binding(name = "Style")
  @Attributes(required = true, nullable = false)
  public final ShapeHolder getStyle() {
    return style;
  }

  @Override
  @Binding(name = "Style")
  @Attributes(required = true, nullable = false)
  public final void setStyle(ShapeHolder value) {
    // A null style is refused and the current style is kept.
    if (value == null) {
      throw Errors.nullArgument();
    }
    this.style = value;
  }


  @Override
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Binding(name = "ShareStyleInstance")
  @Attributes(required = true, nullable = false)
  public final boolean isShareStyleInstance() {
    return shareStyleInstance;
  }

  @Override
  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Binding(name = "ShareStyleInstance")
  @Attributes(required = true, nullable = false)
  public final void setShareStyleInstance(boolean value) {
    this.shareStyleInstance = value;
  }


  /**
   * Gets a style instance, honoring the shareStyleInstance flag.
   */
  @Nonnull
  public ShapeHolder getStyleInstance() {
    try {
      // Returns the stored style when shared, otherwise a new clone on each call.
      return this.isShareStyleInstance() ? this.getStyle() : (ShapeHolder)this.getStyle().clone();
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // rethrows checked exceptions from clone() without declaring them
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Casting to the erased T performs no check, so the original throwable, checked or not,
    // propagates unchanged.
    throw (T) thrown;
  }
}
