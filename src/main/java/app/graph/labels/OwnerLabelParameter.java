/*
 * Holds a label model and an edge-relative-angle flag for group node labels. It accepts a label
 * only when the label's owner is a Node2 for which lookupConfig finds a ShapeNodeStyle3.
 * createValue converts the parameter into a GroupNodeLabelModelParameter carrying the same model
 * and flag.
 */
package app.graph.labels;

import app.binding.Binding;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.Validator;
import A.A.A.properties.ViewContext;
import app.binding.ItemCollectionProvider;
import app.binding.Node2;
import app.graph.labeling.GroupNodeLabelModelParameter;
import app.graph.style.node.NodeStyle;
import app.graph.style.node.ShapeNodeStyle3;

class OwnerLabelParameter implements Appearance, Validator {
  private LabelModel model;
  private boolean edgeRelativeAngle;
  
  OwnerLabelParameter(GroupNodeLabelModel model, boolean edgeRelativeAngle){
    setModel(model);
    setEdgeRelativeAngle(edgeRelativeAngle);
  }
  
  @Override
  public final LabelModel getModel(){
    return this.model;
  }
  
  private final void setModel(LabelModel value){
    this.model = value;
  }
  
  @Override
  public final boolean accepts(Binding context) {
    ItemCollectionProvider target = context.getOwner();
    Node2 owner = target instanceof Node2  ? (Node2) target : null;
    if (owner != null){
      ShapeNodeStyle3 config = lookupConfig(owner);
      return config != null;
    }
    return false;
  }
  
  /**
   * Returns the same object, and setEdgeRelativeAngle mutates it in place, so a change made
   * through any reference is seen by every holder.
   */
  @Override
  public final OwnerLabelParameter clone() {
    return this;
  }
  
  /**
   * The node's own style takes precedence. The node's lookup is consulted only when that style is
   * not a ShapeNodeStyle3. A null result makes accepts return false.
   */
  final ShapeNodeStyle3 lookupConfig(Node2 node) {
    ShapeNodeStyle3 look;
    NodeStyle s = node.getNodeStyle();
    look = ((s instanceof ShapeNodeStyle3) ? (ShapeNodeStyle3) s : null);
    if (look == null) {
      return node.lookup(ShapeNodeStyle3.class);
    }
    return look;
  }
  
  final boolean isEdgeRelativeAngle() {
    return this.edgeRelativeAngle;
  }
  
  final void setEdgeRelativeAngle(boolean value) {
    this.edgeRelativeAngle = value;
  }

  @Override
  public final boolean accepts(ViewContext context, Object value) {
    return true;
  }

  @Override
  public final ValueConverter createValue(ViewContext context, Object object) {
    return new GroupNodeLabelModelParameter(this.getModel(), isEdgeRelativeAngle());
  }
}
