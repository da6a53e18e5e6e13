package app.layout;

import app.binding.Binding;

import javax.annotation.Nonnull;

/**
 * The label model of an edge label of a layout graph that stands for a label of the model graph.
 */
public interface DefaultLabel extends LabelFactory
{
    /** The model graph's label. */
    @Nonnull
    Binding getValue();
}
