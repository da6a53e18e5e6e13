package app.layout;

import app.binding.Binding;

import javax.annotation.Nonnull;

/**
 * The label model of a node label of a layout graph that stands for a label of the model graph
 * (see {@link LayoutAdapter}).
 */
public interface DefaultElement extends ElementFactory
{
    /** The model graph's label. */
    @Nonnull
    Binding getContext();
}
