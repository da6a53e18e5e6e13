package app.layout2;

import app.graph2.NodeList2;

abstract class ModelStep extends Constraint {
  ImageState model;

  public ModelStep(NodeList2 nodeList, app.layout.Graph layout, ImageState model, boolean nested) {
    super(nodeList, layout);
    this.model = model;
    // The nested flag is stored as the constraint's fixed flag.
    this.fixed = nested;
  }

  public ImageState getModel() {
    return model;
  }

  @Override
  Result createResult() {
    LayoutAlgorithm vb = createModel();
    // Every created layout algorithm is enabled before being returned as the result.
    vb.setEnabled(true);

    return vb;
  }

  protected abstract LayoutAlgorithm createModel();
}
