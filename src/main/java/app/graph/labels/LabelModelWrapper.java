package app.graph.labels;

import app.util.Marker;
import app.binding.Binding;
import A.A.A.properties.ConverterMarker;
import A.A.A.properties.ValueConverter;
import A.A.A.properties.ViewContext;
import A.A.A.properties.Validator;
import app.graph.labeling.CompositeLabelModelParameter;

/**
 * A label placement that wraps another placement and reports the given
 * model as its owner.
 */
@Deprecated
@Marker
@ConverterMarker
public class LabelModelWrapper implements Appearance, Validator {

  private final LabelModel owner;
  private final Appearance delegate;

  /**
   * Creates a new instance for the given owner.
   * @param owner the model for this label placement
   * @param delegate the wrapped placement
   */
  public LabelModelWrapper( final LabelModel owner, final Appearance delegate ) {
    // Both references are stored as given. The reported owner replaces whatever owner the delegate
    // has.
    this.owner = owner;
    this.delegate = delegate;
  }

  /**
   * Retrieves the model this placement belongs to.
   *
   * @return the model of this placement
   */
  @Override
  public final LabelModel getModel() {
    return this.owner;
  }

  /**
   * Decides whether the wrapped placement can be applied to the given label.
   *
   * @param context the label to test
   * @return <code>true</code> if the wrapped placement is applicable
   * for <code>context</code>, <code>false</code> otherwise
   */
  @Override
  public final boolean accepts( final Binding context ) {
    // Applicability depends only on the wrapped placement, and the owner is not consulted.
    return this.delegate.accepts(context);
  }

  /**
   * Retrieves the actual parameter.
   * @return the actual parameter.
   */
  public final Appearance getDelegate() {
    return this.delegate;
  }

  /**
   * Use this object instead of cloning.
   * @return this instance
   */
  @Override
  public final LabelModelWrapper clone() {
    // Both fields are final, so the instance itself is returned.
    return this;
  }

  /**
   * Determines whether {@link #createValue(ViewContext, Object)} can be used.
   * @param context the context for validating the generated value
   * @param oldVal the original value to base the validation on
   * @return always {@code true}
   */
  @Override
  public final boolean accepts( final ViewContext context, final Object oldVal ) {
    return true;
  }

  /**
   * Creates a value that describes the {@link #getDelegate() wrapped placement} and its owner.
   * @param context the context in which the new value should be generated
   * @param oldVal the original value to base the new one on
   * @see #getDelegate()
   * @return a new value for the wrapped placement and its owner.
   */
  @Override
  public final ValueConverter createValue( final ViewContext context, final Object oldVal ) {
    // The value carries the delegate together with the owner, so both can be restored from it.
    return new CompositeLabelModelParameter(this.getDelegate(), this.getModel());
  }
}
