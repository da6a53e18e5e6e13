/*
 * Serializes a boolean Expanded value for nodes, with true as its default. Both the value and the
 * default check take the node from the view context and ask the folding editor context for its
 * expanded state. When either the node or the editor context is missing, both return true.
 */
package A.A.A.properties;

import app.binding.GraphEditorContext;
import app.binding.Node2;

class ExpandedProperty extends TypedKeyHandler<Node2, Boolean> {
  public ExpandedProperty() {
    super(
            Node2.class,
            ElementKind2.NODE,
            "Expanded",
            DataType.BOOLEAN
    );
    setDefaultValue(Boolean.valueOf(true));
    setDefaultExists(true);
    setPriority(Priority.BEFORE_CHILDREN);
    setTypeUri("http://www.yworks.com/xml/yfiles-common/2.0/folding/Expanded");
  }

  /**
   * Being expanded counts as the default, so only collapsed nodes differ from the default of true.
   */
  @Override
  public boolean isDefaultValue(ViewContext context) {
    Node2 node = context.lookup(Node2.class);
    if (node != null) {
      GraphEditorContext graphEditorContext = context.lookupKey(FoldingKeys.editorContext);
      if (graphEditorContext != null) {
        return graphEditorContext.isExpanded(node);
      }
    }
    return true;
  }

  @Override
  protected void writeValueContent(ViewContext context, Boolean value) {
    context.getSerializer().writeText(StringConverter.booleanToString(value.booleanValue()));
  }

  @Override
  protected Boolean getValue(ViewContext context, Node2 item) {
    Node2 node = context.lookup(Node2.class);
    if (node != null) {
      GraphEditorContext graphEditorContext = context.lookupKey(FoldingKeys.editorContext);
      if (graphEditorContext != null) {
        return Boolean.valueOf(graphEditorContext.isExpanded(node));
      }
    }
    return true;
  }
}
