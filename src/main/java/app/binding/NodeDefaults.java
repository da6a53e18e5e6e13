/*
 * Holds the default settings used for new nodes: a 30 by 30 size, a BoxStyle, centered label
 * defaults and port defaults. Each setter rejects null, and setSize also rejects a size containing
 * NaN, so the getters never return null after construction. getStyleInstance hands out the stored
 * style when sharing is on, or a fresh clone per call when it is off.
 */
package app.binding;

import app.util.Attributes;

import app.properties.Binding;
import app.properties.DefaultValue;

import app.diagram.ports.location.Constants;
import app.geometry.SizeD;
import app.geometry.SizeUtils;
import app.graph.labels.NodeLayoutBuilder;
import app.graph.style.node.BoxStyle;
import app.graph.style.node.NodeStyle;
import app.util.Errors;

import javax.annotation.Nonnull;

@Binding(name = "NodeDefaults")
@Attributes(required = true, nullable = false, deprecated = false)
public class NodeDefaults implements NodeProperties {

  private SizeD size;

  private StyleRules labels;
  private BorderStyle ports;
  private NodeStyle style;

  /**
   * True by default, so getStyleInstance returns the same style object to every caller unless this
   * is turned off.
   */
  private boolean shareStyleInstance;

  public NodeDefaults() {
    this.size = new SizeD(30, 30);
    this.shareStyleInstance = true;

    this.style = new BoxStyle();

    LabelProperties labelsDefaults = new LabelProperties();
    // Label defaults place labels with the center parameter of NodeLayoutBuilder.
    labelsDefaults.setLayoutParameter(NodeLayoutBuilder.center);
    this.labels = labelsDefaults;

    PortDefaults portsDefaults = new PortDefaults();
    // Replaces the origin location that the PortDefaults constructor sets with Constants.DEFAULT.
    portsDefaults.setLocationParameter(Constants.DEFAULT);
    this.ports = portsDefaults;
  }

  /**
   * Specifies the initially used size for provided data elements.
   */
  @Override
  @Binding(name = "Size")
  @Attributes(required = true, nullable = false)
  @Nonnull
  public final SizeD getSize() {
    return size;
  }

  @Override
  @Binding(name = "Size")
  @Attributes(required = true, nullable = false)
  public final void setSize(@Nonnull SizeD value) {
    // A size with a NaN component is refused with an invalid-argument error and the old size is
    // kept.
    if (SizeUtils.isNaN(value)) {
      throw Errors.invalidArgument("The size must not contain a NaN value.", "value");
    }
    this.size = value;
  }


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
    if (value == null) {
      throw Errors.nullArgument();
    }
    labels = value;
  }


  @Override
  @Binding(name = "Ports")
  @Attributes(required = true, nullable = false)
  public final BorderStyle getPorts() {
    return ports;
  }

  @Override
  @Binding(name = "Ports")
  @Attributes(required = true, nullable = false)
  public final void setPorts(BorderStyle value) {
    if (value == null) {
      throw Errors.nullArgument();
    }
    this.ports = value;
  }

  @Override
  @Binding(name = "Style")
  @Attributes(required = true, nullable = false)
  public final NodeStyle getStyle() {
    return style;
  }

  @Override
  @Binding(name = "Style")
  @Attributes(required = true, nullable = false)
  public final void setStyle(NodeStyle value) {
    if (value == null) {
      throw Errors.nullArgument();
    }
    style = value;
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
   * Returns the shared style or a clone of it, depending on the shareStyleInstance flag.
   */
  @Override
  public NodeStyle getStyleInstance() {
    try {
      // When sharing is off, each call returns a new clone of the current style instead of the
      // stored instance.
      return isShareStyleInstance() ? getStyle() : (NodeStyle)getStyle().clone();
    } catch (Throwable thrown) {
      // Any failure from clone, checked or not, is rethrown unchanged rather than wrapped.
      throw sneakyThrow(thrown);
    }
  }

  // rethrows checked exceptions from clone() without declaring them
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so no check runs and the original throwable propagates; the
    // RuntimeException return type only lets callers write throw.
    throw (T) thrown;
  }
}
