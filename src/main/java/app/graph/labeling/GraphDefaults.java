package app.graph.labeling;

import app.diagram.core.binding.Graph;
import app.binding.NodeProperties;
import app.binding.NodeStyleProperties;
import A.A.A.properties.Annotation2;
import A.A.A.properties.Annotation2.AttributeType;
import app.diagram.core.properties.Binding;
import A.A.A.properties.ConverterMarker;
import app.util.Marker;
import app.diagram.core.util.PropertyFlags;

/**
 * Provider for the default properties to be applied to a graph.
 */
@Deprecated
@Binding(name = "GraphSettings")
@Marker
@PropertyFlags(nullable = false, required = true, deprecated = false)
@ConverterMarker
public class GraphDefaults {

  private NodeProperties nodeDefaults;

  private NodeProperties groupNodeDefaults;

  private NodeStyleProperties edgeDefaults;

  @Annotation2(type = AttributeType.NULL)
  @Binding(name = "NodeDefaults")
  @PropertyFlags(nullable = false, required = true)
  @ConverterMarker
  public final NodeProperties getNodeDefaults() {
    return nodeDefaults;
  }

  @Annotation2(type = AttributeType.NULL)
  @Binding(name = "NodeDefaults")
  @PropertyFlags(nullable = false, required = true)
  @ConverterMarker
  public final void setNodeDefaults(NodeProperties value) {
    this.nodeDefaults = value;
  }

  @Annotation2(type = AttributeType.NULL)
  @Binding(name = "GroupNodeDefaults")
  @PropertyFlags(nullable = false, required = true)
  @ConverterMarker
  public final NodeProperties getGroupNodeDefaults() {
    return groupNodeDefaults;
  }

  @Annotation2(type = AttributeType.NULL)
  @Binding(name = "GroupNodeDefaults")
  @PropertyFlags(nullable = false, required = true)
  @ConverterMarker
  public final void setGroupNodeDefaults(NodeProperties value) {
    this.groupNodeDefaults = value;
  }

  @Annotation2(type = AttributeType.NULL)
  @Binding(name = "EdgeDefaults")
  @PropertyFlags(nullable = false, required = true)
  @ConverterMarker
  public final NodeStyleProperties getEdgeDefaults() {
    return edgeDefaults;
  }

  @Annotation2(type = AttributeType.NULL)
  @Binding(name = "EdgeDefaults")
  @PropertyFlags(nullable = false, required = true)
  @ConverterMarker
  public final void setEdgeDefaults(NodeStyleProperties value) {
    this.edgeDefaults = value;
  }

  @Annotation2(defaultBoolean = true, type = AttributeType.BOOLEAN_TYPE)
  @Binding(name = "UsePortCandidateProviders")
  @PropertyFlags(nullable = false, required = true)
  @ConverterMarker
  public final boolean isUsePortCandidateProviders() {
    // Always reports true, whatever was passed to the setter.
    return true;
  }

  // the value is ignored, the property is always true
  @Annotation2(defaultBoolean = true, type = AttributeType.BOOLEAN_TYPE)
  @Binding(name = "UsePortCandidateProviders")
  @PropertyFlags(nullable = false, required = true)
  @ConverterMarker
  public final void setUsePortCandidateProviders(boolean value) {
  }

  @ConverterMarker
  public void writeTo(Graph graph) {
    if (nodeDefaults != null) {
      graph.setNodeDefaults(nodeDefaults);
    }
    if (edgeDefaults != null) {
      graph.setEdgeDefaults(edgeDefaults);
    }
    if (groupNodeDefaults != null) {
      graph.setGroupNodeDefaults(groupNodeDefaults);
    }
  }

  @ConverterMarker
  public void readFrom(Graph graph) {
    nodeDefaults = graph.getNodeDefaults();
    edgeDefaults = graph.getEdgeDefaults();
    groupNodeDefaults = graph.getGroupNodeDefaults();
  }
}
