/*
 * Moves node, group node and edge default settings between a graph and serialized form. readFrom
 * copies all three defaults out of a graph, and writeTo pushes back only the ones that are not
 * null. The getters and setters expose the three values as bound properties in between. The
 * UsePortCandidateProviders property is fixed at true and is not backed by any field.
 */
package app.graph.labeling;

import app.util.Marker;
import app.properties.Binding;
import app.util.Attributes;
import app.properties.DefaultValue;
import app.binding.Graph;
import app.binding.NodeProperties;
import app.binding.NodeStyleProperties;
import A.A.A.properties.ConverterMarker;

/**
 * Provider for the default properties to be applied to a graph.
 */
@Deprecated
@Binding(name = "GraphSettings")
@Marker
@Attributes(nullable = false, required = true, deprecated = false)
@ConverterMarker
public class GraphDefaults {

  /**
   * Null until it is set or read; while it is null, writeTo leaves the graph's node defaults
   * untouched.
   */
  private NodeProperties nodeDefaults;

  private NodeProperties groupNodeDefaults;

  /**
   * Unlike the two node fields, the edge defaults use the NodeStyleProperties type.
   */
  private NodeStyleProperties edgeDefaults;

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "NodeDefaults")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final NodeProperties getNodeDefaults() {
    return nodeDefaults;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "NodeDefaults")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setNodeDefaults(NodeProperties value) {
    this.nodeDefaults = value;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "GroupNodeDefaults")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final NodeProperties getGroupNodeDefaults() {
    return groupNodeDefaults;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "GroupNodeDefaults")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setGroupNodeDefaults(NodeProperties value) {
    this.groupNodeDefaults = value;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "EdgeDefaults")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final NodeStyleProperties getEdgeDefaults() {
    return edgeDefaults;
  }

  @DefaultValue(type = DefaultValue.AttributeType.NULL)
  @Binding(name = "EdgeDefaults")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setEdgeDefaults(NodeStyleProperties value) {
    this.edgeDefaults = value;
  }

  /**
   * Returns the constant true, matching its default annotation, whatever was passed to the setter.
   */
  @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
  @Binding(name = "UsePortCandidateProviders")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final boolean isUsePortCandidateProviders() {
    return true;
  }

  // the value is ignored, the property is always true
  @DefaultValue(booleanValue = true, type = DefaultValue.AttributeType.BOOLEAN_TYPE)
  @Binding(name = "UsePortCandidateProviders")
  @Attributes(nullable = false, required = true)
  @ConverterMarker
  public final void setUsePortCandidateProviders(boolean value) {
  }

  /**
   * Each null field is skipped, so an instance that is only partly filled overwrites only the
   * defaults it holds. For example, with only edgeDefaults set, the graph keeps its node and group
   * node defaults and only its edge defaults change.
   */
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

  /**
   * Overwrites all three fields with the graph's current values, and any null the graph returns is
   * stored too. A later writeTo then skips those nulls instead of clearing the graph's defaults.
   */
  @ConverterMarker
  public void readFrom(Graph graph) {
    nodeDefaults = graph.getNodeDefaults();
    edgeDefaults = graph.getEdgeDefaults();
    groupNodeDefaults = graph.getGroupNodeDefaults();
  }
}
