/*
 * Places labels exactly as a wrapped inner label model does, but can answer the
 * candidate-descriptor query for all of its parameters with one descriptor of its own. Each
 * parameter is a DelegatingLabelModel that holds an inner parameter and this wrapper. Bounds and
 * visibility are computed by unwrapping that parameter and calling its own model. Candidates come
 * from the inner model's parameter provider, wrapped one by one, and LabelBuilder places labels by
 * choosing among them.
 */
package app.graph.labels;

import app.binding.Binding;
import app.binding.Lookup;
import app.geometry.OrientedRect;
import app.util.Attributes;
import app.util.QueryIterable;
import app.util.Views;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A label model that places labels like its inner model and gives all of its parameters one
 * candidate descriptor ({@link CandidateDescriptor}) for automatic label placement. Its parameters are
 * {@link DelegatingLabelModel}s that wrap a parameter of the inner model.
 */
@app.properties.Binding(name = "DescriptorWrapperLabelModel")
@Attributes(nullable = false, required = true, deprecated = false)
public class DescriptorWrapperLabelModel implements LabelModel, LabelParameterProvider {

  private LabelModel innerModel;
  private CandidateDescriptor descriptor;

  /**
   * Wraps the interior label model.
   */
  public DescriptorWrapperLabelModel() {
    this(NodeLayoutBuilder.center.getModel());
  }

  public DescriptorWrapperLabelModel(@Nonnull LabelModel innerModel) {
    this.innerModel = innerModel;
  }

  @Nonnull
  public final LabelModel getInnerModel() {
    return innerModel;
  }

  public final void setInnerModel(@Nonnull LabelModel value) {
    this.innerModel = value;
  }

  /**
   * The descriptor of all parameters; null leaves the inner model's descriptors.
   */
  @Nullable
  public final CandidateDescriptor getDescriptor() {
    return descriptor;
  }

  public final void setDescriptor(@Nullable CandidateDescriptor value) {
    this.descriptor = value;
  }

  /**
   * Wraps a parameter of the inner model.
   */
  @Nonnull
  public final Appearance wrap(@Nonnull Appearance innerParameter) {
    return new DelegatingLabelModel(innerParameter, this);
  }

  @Override
  @Nonnull
  public final OrientedRect computeBounds(@Nonnull Binding label, @Nonnull Appearance parameter) {
    // The cast fails for a parameter not made by wrap. The inner parameter's own model is used,
    // not innerModel, so a parameter wrapped before setInnerModel keeps working with the model
    // that made it.
    Appearance inner = ((DelegatingLabelModel) parameter).getPosition();
    return inner.getModel().computeBounds(label, inner);
  }

  @Override
  @Nonnull
  public final Appearance createDefaultPosition() {
    return wrap(innerModel.createDefaultPosition());
  }

  @Override
  @Nonnull
  public final Lookup getVisibility(@Nonnull Binding label, @Nonnull Appearance parameter) {
    Appearance inner = ((DelegatingLabelModel) parameter).getPosition();
    final Lookup innerLookup = inner.getModel().getVisibility(label, inner);
    // Reading the field into a local fixes the descriptor for the returned lookup, so a later
    // setDescriptor does not change lookups already handed out.
    final CandidateDescriptor own = descriptor;
    if (own == null) {
      return innerLookup;
    }
    return new Lookup() {
      @Override
      @SuppressWarnings("unchecked")
      public <T> T lookup(Class<T> type) {
        // Only an exact CandidateDescriptor.class query gets the wrapper's descriptor; every other
        // type goes to the inner model's lookup.
        return type == CandidateDescriptor.class ? (T) own : innerLookup.lookup(type);
      }
    };
  }

  @Override
  @Nonnull
  public final QueryIterable<Appearance> getParameters(@Nonnull Binding label, @Nonnull LabelModel model) {
    // The model passed in is used, not this instance, so its inner model and descriptor decide the
    // candidates.
    DescriptorWrapperLabelModel wrapper = (DescriptorWrapperLabelModel) model;
    ArrayList<Appearance> result = new ArrayList<>();
    LabelParameterProvider provider = wrapper.innerModel.lookup(LabelParameterProvider.class);
    // With no provider the list stays empty; LabelBuilder then finds no best candidate and falls
    // back to createDefaultPosition.
    if (provider != null) {
      for (Appearance inner : provider.getParameters(label, wrapper.innerModel)) {
        result.add(wrapper.wrap(inner));
      }
    }
    return Views.asQuery(result);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <TLookup> TLookup lookup(Class<TLookup> type) {
    if (type == LabelParameterProvider.class) {
      return (TLookup) this;
    }
    if (type == LabelPlacer.class) {
      return (TLookup) LabelBuilder.INSTANCE;
    }
    return null;
  }
}
