/*
 * Holds stripe defaults (insets, size, minimum size, label settings, a style object and a
 * share-style flag) and converts them into a new app.binding.StripeDefaults. The constructor sets
 * its starting values through the setters. Convert copies each value across, then chooses how to
 * pass the style: a TableOptions is passed as is, and a NodeStyle is wrapped. Any other style,
 * including null, leaves the target's style as the target set it.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import app.binding.LabelProperties;
import app.binding.Lookup;
import app.binding.StyleRules;
import app.geometry.Insets;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.NodeStyleWrapper;
import app.graph.style.node.TableOptions;
import app.graph.style.node.VoidStripeStyle;

import javax.annotation.Nonnull;

/**
 * A converter that holds default values for stripes and converts them into an
 * {@link app.binding.StripeDefaults}.
 * <p>A {@link TableOptions} style is used as it is, a {@link NodeStyle} is wrapped in a
 * {@link NodeStyleWrapper}.</p>
 */
@Deprecated
@Marker
@Binding(name = "StripeDefaults")
@Attributes(deprecated = false, required = true, nullable = false)
@ConverterMarker
public class StripeDefaults extends ValueConverter {
  /**
   * Holds Insets.EMPTY once construction finishes, since the constructor calls setInsets with it.
   */
  private Insets insets;
  private double size;
  private double minimumSize;
  private StyleRules labels;
  /**
   * Typed as Object so it can hold either kind of style; only a TableOptions or a NodeStyle
   * reaches the result.
   */
  private Object style;
  /**
   * Copied to the result by convert; this class does not otherwise consult it.
   */
  private boolean shareStyleInstance;

  /**
   * Creates an instance with default insets, sizes, labels and style.
   */
  @ConverterMarker
  public StripeDefaults() {
    // This Insets is replaced on the next line, so every new instance starts with Insets.EMPTY.
    this.insets = new Insets();
    this.setInsets(Insets.EMPTY);
    this.setShareStyleInstance(true);
    // The starting values 100, 10 and true agree with the DefaultValue annotations on Size,
    // MinimumSize and ShareStyleInstance.
    this.setSize(100);
    this.setMinimumSize(10);
    // Each instance gets its own LabelProperties object, not one shared between instances.
    this.setLabels(new LabelProperties());
    this.setStyle(VoidStripeStyle.INSTANCE);
  }

  @Nonnull
  @DefaultValue(stringValue = "0", classValue = Insets.class)
  @Binding(name = "Insets")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final Insets getInsets() {
    return this.insets;
  }

  @DefaultValue(stringValue = "0", classValue = Insets.class)
  @Binding(name = "Insets")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final void setInsets(@Nonnull Insets insets) {
    this.insets = insets;
  }

  @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 100)
  @Binding(name = "Size")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final double getSize() {
    return this.size;
  }

  @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 100)
  @Binding(name = "Size")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final void setSize(double size) {
    this.size = size;
  }

  @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 10)
  @Binding(name = "MinimumSize")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final double getMinimumSize() {
    return this.minimumSize;
  }

  @DefaultValue(type = DefaultValue.AttributeType.DOUBLE_TYPE, doubleValue = 10)
  @Binding(name = "MinimumSize")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final void setMinimumSize(double minimumSize) {
    this.minimumSize = minimumSize;
  }

  @Binding(name = "Labels")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final StyleRules getLabels() {
    return this.labels;
  }

  @Binding(name = "Labels")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final void setLabels(StyleRules labels) {
    this.labels = labels;
  }

  @Binding(name = "Style")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final Object getStyle() {
    return this.style;
  }

  @Binding(name = "Style")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final void setStyle(Object style) {
    this.style = style;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Binding(name = "ShareStyleInstance")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final boolean isShareStyleInstance() {
    return this.shareStyleInstance;
  }

  @DefaultValue(type = DefaultValue.AttributeType.BOOLEAN_TYPE, booleanValue = true)
  @Binding(name = "ShareStyleInstance")
  @Attributes(deprecated = false, required = true)
  @ConverterMarker
  public final void setShareStyleInstance(boolean shareStyleInstance) {
    this.shareStyleInstance = shareStyleInstance;
  }

  @Override
  public Object convert(Lookup lookup) {
    // A new target object is built on every call.
    app.binding.StripeDefaults sd = new app.binding.StripeDefaults();
    sd.setInsets(this.getInsets());
    sd.setSize(this.getSize());
    sd.setMinimumSize(this.getMinimumSize());
    sd.setLabels(this.getLabels());
    sd.setShareStyleInstance(this.isShareStyleInstance());

    // TableOptions is checked first, so a style that is both a TableOptions and a NodeStyle is
    // stored unwrapped.
    TableOptions tableOptions = this.getStyle() instanceof TableOptions ? (TableOptions) this.getStyle() : null;
    if (tableOptions != null) {
      sd .setStyle(tableOptions);
    } else {
      // A style of neither type, including null, skips setStyle.
      NodeStyle nodeStyle = this.getStyle() instanceof NodeStyle ? (NodeStyle) this.getStyle() : null;
      if (nodeStyle != null) {
        // Example: a NodeStyle s becomes new NodeStyleWrapper(s), with a fresh wrapper on each
        // convert.
        sd.setStyle(new NodeStyleWrapper(nodeStyle));
      }
    }
    return sd;
  }
}
