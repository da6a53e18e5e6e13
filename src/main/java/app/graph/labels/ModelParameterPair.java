package app.graph.labels;

import app.binding.Binding;
import app.graph.labeling.CompositeLabelModelParameter;
import A.A.A.properties.Validator;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;

import javax.annotation.Nonnull;

/**
 * The parameter of a {@link CompositeLabelModel}: a parameter of one of its sub models, which
 * reports the composite as its model and is written as a {@link CompositeLabelModelParameter}.
 */
public final class ModelParameterPair implements Appearance, Validator {

  private final LabelModel model;
  private final Appearance node;

  public ModelParameterPair(@Nonnull LabelModel model, @Nonnull Appearance node) {
    this.model = model;
    this.node = node;
  }

  @Override
  @Nonnull
  public LabelModel getModel() {
    return model;
  }

  /**
   * The wrapped parameter of the sub model.
   */
  @Nonnull
  public Appearance getNode() {
    return node;
  }

  @Override
  public boolean accepts(@Nonnull Binding owner) {
    // The wrapped sub model parameter decides which owners fit.
    return node.accepts(owner);
  }

  @Override
  public ModelParameterPair clone() {
    // The wrapped parameter is cloned, but the composite model is shared.
    return new ModelParameterPair(model, (Appearance) node.clone());
  }

  @Override
  public boolean accepts(@Nonnull ViewContext context, @Nonnull Object value) {
    return true;
  }

  @Override
  @Nonnull
  public ValueConverter createValue(@Nonnull ViewContext context, @Nonnull Object value) {
    // Written with the wrapped parameter and the composite, not the sub model.
    return new CompositeLabelModelParameter(node, model);
  }
}
