package A.A.A.properties;

import app.binding.GraphEditorContext;
import app.graph.core.binding.GraphNode;

class ExpandedProperty extends KeyDefinition<GraphNode, Boolean> {
  public ExpandedProperty() {
    super(
            GraphNode.class,
            ElementKind2.NODE,
            "Expanded",
            DataType.BOOLEAN
    );
    // Expanded is the default, so only collapsed nodes differ from it.
    setDefaultValue(Boolean.valueOf(true));
    setHasDefault(true);
    // Written before the children, so readers know the folding state before they process them.
    setPriority(WritePriority.BEFORE_CHILDREN);
    setUri("http://www.yworks.com/xml/yfiles-common/2.0/folding/Expanded");
  }

  @Override
  public boolean isWritten(ViewContext context) {
    // Without a node or an editor context, the node is treated as expanded.
    GraphNode node = context.lookup(GraphNode.class);
    if (node != null) {
      GraphEditorContext graphEditorContext = context.lookupKey(Guard.editorContext);
      if (graphEditorContext != null) {
        return graphEditorContext.isExpanded(node);
      }
    }
    return true;
  }

  @Override
  protected void writeValue(ViewContext context, Boolean value) {
    // Writes "true" or "false"; a null value would throw here.
    context.getSerializer().writeString(StringConverter.booleanToString(value.booleanValue()));
  }

  @Override
  protected Boolean readValue(ViewContext context, GraphNode item) {
    GraphNode node = context.lookup(GraphNode.class);
    if (node != null) {
      GraphEditorContext graphEditorContext = context.lookupKey(Guard.editorContext);
      if (graphEditorContext != null) {
        return Boolean.valueOf(graphEditorContext.isExpanded(node));
      }
    }
    return true;
  }
}
