package app.binding;

import app.util.Attributes;

import app.graph.labels.EdgeSegmentLabelModel;
import app.graph.labels.EdgeSides;
import app.diagram.ports.location.BendAnchoredPortLocationModel;
import app.graph.style.node.Arrow;
import app.graph.style.node.EndpointStyle;
import app.graph.style.node.FillStyle;
import app.properties.Binding;
import app.properties.DefaultValue;
import app.util.Errors;

/**
 * Default settings for newly created edges: labels, ports, style and whether the style instance is shared.
 * <p>
 *   Nested elements: Labels, Ports, Style and ShareStyleInstance.
 * </p>
 */
@Binding(
  name = "EdgeDefaults"
)
@Attributes(
  nullable = false,
  required = true,
  deprecated = false
)
public class DefaultBuilderContext implements NodeStyleProperties {
  /**
   * Labels, ports and style are never null: the constructor fills all three and each setter
   * rejects null.
   */
  private StyleRules labels;
  private BorderStyle ports;
  private FillStyle style;

  private boolean shareStyleInstance = true;

  public DefaultBuilderContext() {
    // The style starts as an EndpointStyle so the cast on the next line holds; the start end gets
    // a triangle arrow.
    this.style = new EndpointStyle();
    ((EndpointStyle)this.style).setStartStyle(Arrow.TRIANGLE_ARROW);

    LabelProperties labelsStyle = new LabelProperties();
    // Auto-rotation is off, so the default label keeps its orientation regardless of segment
    // direction.
    EdgeSegmentLabelModel labelModel = new EdgeSegmentLabelModel();
    labelModel.setAutoRotation(false);
    // The default label uses a source-based parameter with arguments 0 and 0.5, placed on the edge
    // itself.
    labelsStyle.setLayoutParameter(labelModel.createSideParameterFromSource(0, 0.5d, EdgeSides.ON_EDGE));
    this.labels = labelsStyle;

    PortDefaults ports = new PortDefaults();
    // Default ports are anchored through the first-bend location parameter.
    ports.setLocationParameter(BendAnchoredPortLocationModel.firstBend);
    this.ports = ports;
  }

  /**
   * Defines the default labels to be applied to newly created edges.
   */
  @Override
  @Binding(name = "Labels")
  @Attributes(required = true, nullable = false)
  public final StyleRules getLabels() { return labels; }

  /**
   * Defines the default labels to be applied to newly created edges.
   */
  @Override
  @Binding(name = "Labels")
  @Attributes(required = true, nullable = false)
  public final void setLabels(StyleRules value)  {
    if(value == null) throw Errors.nullArgument();
    this.labels = value;
  }

  /**
   * Defines the defaults for the ports of newly created edges.
   */
  @Override
  @Binding(name = "Ports")
  @Attributes(required = true, nullable = false)
  public final BorderStyle getPorts() { return ports; }

  /**
   * Defines the defaults for the ports of newly created edges.
   */
  @Override
  @Binding(name = "Ports")
  @Attributes(required = true, nullable = false)
  public final void setPorts(BorderStyle value) {
    if(value == null) throw Errors.nullArgument();
    this.ports = value;
  }

  /**
   * The style instance to either directly use or clone (depending on {@code ShareStyleInstance}) as the style of
   * newly created edges.
   */
  @Override
  @Binding(name = "Style")
  @Attributes(required = true, nullable = false)
  public final FillStyle getStyle() { return style; }

  /**
   * The style instance to either directly use or clone (depending on {@code ShareStyleInstance}) as the style of
   * newly created edges.
   */
  @Override
  @Binding(name = "Style")
  @Attributes(required = true, nullable = false)
  public final void setStyle(FillStyle value) {
    if(value == null) throw Errors.nullArgument();
    this.style = value;
  }

  /**
   * Defines whether the style instance is shared by all newly created edges instead of being cloned.
   */
  @Override
  @DefaultValue(
    booleanValue = true,
    type = DefaultValue.AttributeType.BOOLEAN_TYPE
  )
  @Binding(name = "ShareStyleInstance")
  @Attributes(required = true, nullable = false)
  public final boolean isShareStyleInstance() { return shareStyleInstance; }

  /**
   * Defines whether the style instance is shared by all newly created edges instead of being cloned.
   */
  @Override
  @DefaultValue(
    booleanValue = true,
    type = DefaultValue.AttributeType.BOOLEAN_TYPE
  )
  @Binding(name = "ShareStyleInstance")
  @Attributes(required = true, nullable = false)
  public final void setShareStyleInstance(boolean value) { shareStyleInstance = value; }

  /**
   * Returns the style itself when it is shared, otherwise a clone of it.
   */
  @Override
  public FillStyle getDefaultStyle() {
    // A checked exception from clone is rethrown unchanged instead of wrapped, so callers see the
    // original type without this method declaring it.
    try {
      return isShareStyleInstance() ? getStyle() : (FillStyle) getStyle().clone();
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * The cast to T is erased, and T is inferred as an unchecked type at the call site, so the
   * compiler accepts throwing any Throwable. It always throws; the return type only lets callers
   * write "throw sneakyThrow(...)".
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
