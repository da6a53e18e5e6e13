package app.graph.labels;

import app.binding.Binding;
import app.geometry.OrientedRect;

import javax.annotation.Nonnull;

/**
 * Implementations of this interface are able to
 * compute a placement of a label model for a desired layout of the label.
 */
public interface LabelPlacer {

  /**
   * Computes a placement of the given model that places the label at the given layout.
   * @param label the label
   * @param model the label model to create the placement for
   * @param labeledItemLayout the layout the label should be placed at
   * @return the placement of the label at the given model.
   */
  @Nonnull
  public Appearance placeLabel( @Nonnull Binding label, @Nonnull LabelModel model, @Nonnull OrientedRect labeledItemLayout );
}
