package app.graph.labels;

import app.binding.Binding;
import app.util.QueryIterable;

import javax.annotation.Nonnull;

/**
 * Supplies the possible parameters of a label model.
 * @see LabelModel
 */

public interface LabelParameterProvider  {

    /**
     * Returns all possible parameters for the given label.
     * @param item The label.
     * @param model The label model to use for enumerating parameters.
     * @returns A set of parameter values for the provided context.
     */  
    @Nonnull
    public QueryIterable<Appearance> getParameters(@Nonnull Binding item, @Nonnull LabelModel model);
    
}
