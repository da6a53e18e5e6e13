/*
 * Abstract layout step that keeps a model attribute and, when asked for its step, builds the
 * concrete layout through createModel and enables it before returning it.
 */
package app.layout2;

import app.graph2.NodeList2;

abstract class ModelStep extends BaseLayout {
  Attribute model;

  public ModelStep(NodeList2 nodeList, app.layout.Graph layout, Attribute model, boolean nested) {
    super(nodeList, layout);
    this.model = model;
    // The nested flag is stored as the layout's ready flag.
    this.ready = nested;
  }

  public Attribute getModel() {
    return model;
  }

  @Override
  AbstractGraphCopier createStep() {
    FlaggedLayout vb = createModel();
    vb.setEnabled(true);

    return vb;
  }

  protected abstract FlaggedLayout createModel();
}
