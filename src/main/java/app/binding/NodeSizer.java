package app.binding;

import app.geometry.OrientedRect;
import app.view.Anchor;
import app.view.TemplateHandler;

/**
 Computes the oriented bounds of a binding that has a target.
 */
final class NodeSizer extends TemplateHandler {
  NodeSizer(Anchor anchor) {
    super(null, anchor);
  }

  @Override
  protected OrientedRect computeLocator(Object source) {
    Binding binding = (Binding)source;
    // Bindings without a target yield OrientedRect.IDENTITY. The source must be a Binding, or the
    // cast throws.
    return binding.getOwner() != null ? ControlFlags.getLabelPosition(binding) : OrientedRect.IDENTITY;
  }
}
