package app.graph.labels;

import app.binding.Binding;
import app.geometry.OrientedRect;
import app.binding.Lookup;

import javax.annotation.Nonnull;

/**
 * Computes the geometry of a label for a given label position.
 *
 * @see #computeBounds
 */
public interface LabelModel extends Lookup {

    /**
     * Returns a lookup for the label at the given position.
     *
     * @param binding the label.
     * @param position the position of the label.
     * @return The lookup for the label at the given position.
     */
    @Nonnull Lookup getVisibility(@Nonnull Binding binding, @Nonnull Appearance position);

    /**
     * Calculates the bounds of the label for the given position.
     *
     * @param binding the label.
     * @param position The label position that needs its bounds to be calculated.
     * @return The bounds that the label is supposed to have to be placed on the given position.
     */
    @Nonnull OrientedRect computeBounds(@Nonnull Binding binding, @Nonnull Appearance position);

    /**
     * @return The default position. The type depends on the implementation.
     */
    @Nonnull Appearance createDefaultPosition();
}
