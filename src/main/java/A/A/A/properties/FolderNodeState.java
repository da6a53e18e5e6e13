package A.A.A.properties;

import app.properties.Binding;
import app.properties.DefaultValue;
import app.binding.GraphElementType;
import app.binding.Lookup;
import app.graph.style.node.NodeStyle;
import app.geometry.Bounds;
import app.util.CollectionUtils;
import app.util.Marker;
import app.util.Attributes;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A data class that holds the persisted state of a folder node.
 */
@Deprecated
@Binding(name = "FolderNodeState")
@Marker
@Attributes(
    nullable = false,
    required = true,
    deprecated = false
)
@ConverterMarker
public class FolderNodeState extends ValueConverter {
  private NodeStyle style;
  /**
   * A negative width and height mark the layout as not yet set.
   */
  private Bounds layout = new Bounds(0.0, 0.0, -1.0, -1.0);
  private final ArrayList<app.binding.Binding> labels = new ArrayList<>();

  /**
   * Sets the data object containing the layout of the described node.
   * @param value The new layout data object.
   */
  @DefaultValue(stringValue = "Empty", classValue = Bounds.class)
  @Binding(name = "Layout")
  @Attributes(
    nullable = false,
    required = true
  )
  @ConverterMarker
  public final void setLayout(@Nonnull Bounds value) {
    this.layout = value;
  }

  /**
   * Retrieves a data object containing the layout of the described node.
   * @return The layout data object.
   */
  @Nonnull
  @DefaultValue(stringValue = "Empty", classValue = Bounds.class)
  @Binding(name = "Layout")
  @Attributes(
    nullable = false,
    required = true
  )
  @ConverterMarker
  public final Bounds getLayout() {
    return this.layout;
  }

  @Binding(name = "Labels", access = AccessMode.CONTENT)
  @Attributes(
    nullable = false,
    required = true
  )
  @ConverterMarker
  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  public final List<app.binding.Binding> getLabels() {
    return labels;
  }

  /**
   * Retrieves the style which is assigned to the described instance.
   * @return The style, or null if none is assigned.
   */
  @Binding(name = "Style")
  @Attributes(
    nullable = false,
    required = true
  )
  @ConverterMarker
  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  public final NodeStyle getStyle() {
    return this.style;
  }

  /**
   * Modifies the style which is assigned to the described instance.
   * @param value The new style or null.
   */
  @Binding(name = "Style")
  @Attributes(
    nullable = false,
    required = true
  )
  @ConverterMarker
  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  public final void setStyle(NodeStyle value) {
    this.style = value;
  }

  @Override
  public Object convert(final Lookup context) {
    // omits the parts that are disabled by the serialization context
    boolean disableStyle = false;
    boolean disableLabels = false;
    boolean disableGeometry = false;
    final Object found;
    // With no SerializationContext nothing is disabled, and this instance is returned unchanged.
    SerializationContext sc = (found = context.lookup(SerializationContext.class)) instanceof SerializationContext ? (SerializationContext) found : null;
    if (sc != null) {
      // The flag is true only when the NODE bit is set in the disabled element types.
      disableStyle = GraphElementType.NODE.equals(sc.getProperty(WriterProperties.disableStyles).and(GraphElementType.NODE));
      // Labels are controlled by NODE_LABEL in disableItems, not by disableStyles.
      disableLabels = GraphElementType.NODE_LABEL.equals(sc.getProperty(WriterProperties.disableItems).and(GraphElementType.NODE_LABEL));
      disableGeometry = GraphElementType.NODE.equals(sc.getProperty(WriterProperties.disableGeometry).and(GraphElementType.NODE));
    }
    // A copy is returned only when something is disabled, so the original state is never changed.
    if (disableLabels || disableStyle || disableGeometry) {
      FolderNodeState result = new FolderNodeState();
      if (!disableGeometry) {
        // When geometry is disabled, the copy keeps the default empty layout.
        result.setLayout(this.getLayout());
      }
      if (!disableStyle) {
        result.setStyle(this.getStyle());
      }
      if (!disableLabels) {
        // The copy gets its own list, filled with the same label objects as this one.
        CollectionUtils.addAll(result.labels, this.getLabels());
      }
      return result;
    }
    return this;
  }
}
