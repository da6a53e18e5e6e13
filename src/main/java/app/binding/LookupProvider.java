package app.binding;

import app.graph.labels.Appearance;
import app.graph.style.node.NodeView;

/**
 * Default lookup of the model graph's labels: a label answers its style, its layout parameter and
 * the types it implements itself; anything else goes on to the next lookup in the chain.
 */
class LookupProvider extends LookupHolder<Binding> {

  public LookupProvider() {
    super(Binding.class);
  }

  public LookupProvider(Binding label) {
    super(Binding.class, label);
  }

  @Override
  protected Object resolve(Binding label, Class type, Lookup context, Lookup parent) {
    // Style and layout parameter are tested before the instance test, so they win even if the
    // label implements those types itself.
    if (type == NodeView.class) {
      return label.getStyle();
    }
    if (type == Appearance.class) {
      return label.getLayoutParameter();
    }
    if (type.isInstance(label)) {
      return label;
    }
    return parent.lookup(type);
  }
}
