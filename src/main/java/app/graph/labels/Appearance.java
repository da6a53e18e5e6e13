package app.graph.labels;

import app.binding.Binding;
import app.util.Copyable;

import javax.annotation.Nonnull;

/**
 * A label placement parameter; getModel must return the non-null model that interprets it.
 */
public interface Appearance extends Copyable
{
    @Nonnull
    LabelModel getModel();
    
    /**
     * Returns a value indicating whether this instance is valid for given owner
     * @param owner the owner we want to test for
     * @return if the parameter is valid for the given owner
     */
    boolean accepts(@Nonnull Binding owner);
}
