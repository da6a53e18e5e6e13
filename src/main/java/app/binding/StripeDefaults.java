/*
 * Holds the default values given to a new stripe: insets, size, minimum size, label settings and
 * style, each exposed as a bound property with a declared default. The constructor sets size to
 * 100, minimum size to 10 and sharing on, matching those declared defaults. getDefaultStyle then
 * decides whether stripes share the configured style or each receive a clone.
 */
package app.binding;

import app.properties.DefaultValue;
import app.properties.Binding;
import app.geometry.Insets;
import app.graph.labels.StripeLabelModel;
import app.graph.style.node.TableOptions;
import app.graph.style.node.VoidStripeStyle;

import app.util.Errors;
import app.util.Attributes;

import javax.annotation.Nonnull;


/**
 * Default values to apply to a stripe item.
 */
@Binding(name = "StripeDefaults", mapper =  app.graph.labeling.StripeDefaults.class)
@Attributes(nullable = false, required = true, deprecated = false)
public class StripeDefaults implements ElementProperties {

  /**
   * The constructor replaces this initial value with Insets.EMPTY through setInsets.
   */
  private Insets insets = new Insets();

  @DefaultValue(stringValue = "0", classValue = Insets.class)
  @Binding(name = "Insets")
  @Attributes(required = true, nullable = false)
  @Nonnull
  @Override
  public final Insets getInsets() {
    return insets;
  }

  @DefaultValue(classValue = Insets.class, stringValue = "0")
  @Binding(name = "Insets")
  @Attributes(required = true, nullable = false)
  @Override
  public final void setInsets(@Nonnull Insets value) {
    // Stores the reference as given, so the caller and this object hold the same Insets instance.
    insets = value;
  }

  /**
   * Field initializers run before this body, and the later fields have none, so the values set
   * here stand. Labels and style are assigned directly rather than through their setters. Labels
   * get StripeLabelModel.northPosition as their layout parameter, and the style starts as
   * VoidStripeStyle.INSTANCE.
   */
  public StripeDefaults() {
    setInsets(Insets.EMPTY);
    setShareStyleInstance(true);
    setSize(100.0);
    setMinimumSize(10.0);
    labels = new LabelProperties();
    labels.setLayoutParameter(StripeLabelModel.northPosition);
    style = VoidStripeStyle.INSTANCE;
  }

  private double size;

  @DefaultValue(doubleValue = 100.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
  @Binding(name = "Size")
  @Attributes(required = true, nullable = false)
  @Override
  public final double getSize() {
    return size;
  }

  @DefaultValue(doubleValue = 100.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
  @Binding(name = "Size")
  @Attributes(required = true, nullable = false)
  @Override
  public final void setSize(double value) {
    size = value;
  }

  private double minimumSize;

  @DefaultValue(doubleValue = 10.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
  @Binding(name = "MinimumSize")
  @Attributes(required = true, nullable = false)
  @Override
  public final double getMinimumSize() {
    return minimumSize;
  }

  @DefaultValue(doubleValue = 10.0, type = DefaultValue.AttributeType.DOUBLE_TYPE)
  @Binding(name = "MinimumSize")
  @Attributes(required = true, nullable = false)
  @Override
  public final void setMinimumSize(double value) {
    minimumSize = value;
  }

  private StyleRules labels;

  @Binding(name = "Labels")
  @Attributes(required = true, nullable = false)
  @Override
  public final StyleRules getLabels() {
    return labels;
  }

  @Binding(name = "Labels")
  @Attributes(required = true, nullable = false)
  @Override
  public final void setLabels(StyleRules labels) {
    // Null is rejected, so once the constructor has run, getLabels never returns null.
    if (labels == null) {
      throw Errors.nullArgument();
    }
    this.labels = labels;
  }

  private TableOptions style;

  @Binding(name = "Style")
  @Attributes(required = true, nullable = false)
  @Override
  public final TableOptions getStyle() {
    return style;
  }

  @Binding(name = "Style")
  @Attributes(required = true, nullable = false)
  @Override
  public final void setStyle(TableOptions style) {
    // Null is rejected, which keeps getDefaultStyle from dereferencing a null style.
    if (style == null) {
      throw Errors.nullArgument();
    }
    this.style = style;
  }

  private boolean shareStyleInstance;

  @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
  @Binding(name = "ShareStyleInstance")
  @Attributes(required = true, nullable = false)
  @Override
  public final boolean isShareStyleInstance() {
    return shareStyleInstance;
  }

  @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
  @Binding(name = "ShareStyleInstance")
  @Attributes(required = true, nullable = false)
  @Override
  public final void setShareStyleInstance(boolean value) {
    shareStyleInstance = value;
  }

  /**
   * Returns the style itself when it is shared, otherwise a copy of it.
   */
  @Override
  public TableOptions getDefaultStyle() {
    // With the default of true, every caller receives the same style object, so a change to it
    // reaches all stripes using it. With sharing turned off, each call produces a fresh clone.
    return isShareStyleInstance() ? getStyle() : (TableOptions) getStyle().clone();
  }
}
