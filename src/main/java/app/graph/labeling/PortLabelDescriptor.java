/*
 * Gathers a port's style, tag, location parameter and label bindings, and builds a Segment from
 * them in convert. A SerializationContext found through the lookup can turn off styles, user tags
 * and geometry for ports, and items for port labels. In those cases a turned-off or null value
 * either falls back to a value from a fresh PortDefaults or is left unset. The instance owns the
 * label list, and callers fill it through getLabels.
 */
package app.graph.labeling;

import app.util.Marker;
import app.binding.Binding;
import app.binding.Endpoint2;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.binding.GraphElementType;
import app.binding.Lookup;
import app.binding.Path;
import app.binding.PortDefaults;
import app.binding.Segment;
import app.diagram.ports.location.Overlay;
import app.graph.style.node.ShapeHolder;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.FilterResult;
import A.A.A.properties.SerializationContext;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.WriterProperties;
import app.util.ListHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Endpoint2 information defining the style, the tag, the location parameter and the labels of a port.
 */
@Deprecated
@app.properties.Binding(name = "Port")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public final class PortLabelDescriptor extends ValueConverter {

  private ShapeHolder style;

  /**
   * Starts as FilterResult.NOT_SET rather than null, which matches the Tag default annotation, so
   * an unset tag can be told apart from an explicit null; convert passes the tag on either way.
   */
  private Object tag = FilterResult.NOT_SET;

  private Overlay locationParameter;

  /**
   * This list is final and never replaced, and there is no setter. getLabels returns this same
   * list, so callers add labels to it directly.
   */
  private final ArrayList<Binding> labels = new ArrayList<>();

  @ConverterMarker
  public PortLabelDescriptor() {
  }

  /**
   * Sets only the location parameter; the style stays null and the tag stays NOT_SET.
   */
  @ConverterMarker
  public PortLabelDescriptor(Overlay locationParameter) {
    this.locationParameter = locationParameter;
  }

  @DefaultValue(stringValue = "NotSet", classValue = FilterResult.class)
  @app.properties.Binding(name = "Tag")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final Object getTag() {
    return tag;
  }

  @DefaultValue(stringValue = "NotSet", classValue = FilterResult.class)
  @app.properties.Binding(name = "Tag")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setTag(Object value) {
    this.tag = value;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @app.properties.Binding(name = "Style")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final ShapeHolder getStyle() {
    return style;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @app.properties.Binding(name = "Style")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setStyle(ShapeHolder value) {
    this.style = value;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @app.properties.Binding(name = "LocationParameter")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final Overlay getLocationParameter() {
    return locationParameter;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @app.properties.Binding(name = "LocationParameter")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setLocationParameter(Overlay value) {
    this.locationParameter = value;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @app.properties.Binding(name = "Labels")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final List<Binding> getLabels() {
    return labels;
  }

  @Override
  @ConverterMarker
  public Object convert(Lookup lookup) {
    boolean disableStyles = false;
    boolean disableUserTags = false;
    boolean disableGeometry = false;
    boolean disableItems = false;
    Object found = lookup.lookup(SerializationContext.class);
    SerializationContext context = found instanceof SerializationContext ? (SerializationContext) found : null;
    if (context != null) {
      // Each flag is true only when ANDing the writer property with the element type yields that
      // type. disableItems checks PORT_LABEL rather than PORT. Without a context, all four flags
      // stay false.
      disableStyles = GraphElementType.PORT.equals(context.getProperty(WriterProperties.disableStyles).and(GraphElementType.PORT));
      disableUserTags = GraphElementType.PORT.equals(context.getProperty(WriterProperties.disableUserTags).and(GraphElementType.PORT));
      disableGeometry = GraphElementType.PORT.equals(context.getProperty(WriterProperties.disableGeometry).and(GraphElementType.PORT));
      disableItems = GraphElementType.PORT_LABEL.equals(context.getProperty(WriterProperties.disableItems).and(GraphElementType.PORT_LABEL));
    }
    // Uses the port defaults' location when geometry is disabled or no location parameter is set.
    Segment segment = new Segment(new Path(),
        !disableGeometry && getLocationParameter() != null ? getLocationParameter() : new PortDefaults().getLocationParameter());
    // When user tags are turned off, the segment gets no value at all, not even NOT_SET.
    if (!disableUserTags) {
      segment.setValue(tag);
    }
    // The port defaults' style replaces a null style or one disabled by the context.
    segment.setLayoutParameter(disableStyles || (style == null) ? new PortDefaults().getStyle() : style);
    // When items are turned off, no label list is attached; otherwise the labels list is wrapped
    // in a ListHolder.
    if (!disableItems) {
      segment.setStyleMap(new ListHolder<Binding>(labels));
    }
    return segment;
  }
}
