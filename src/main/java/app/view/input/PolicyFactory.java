package app.view.input;

import javax.annotation.Nonnull;

import app.binding.Node2;
import app.view.Brush;

/**
 * Provider interface that creates a brush for a given node.
 */
public interface PolicyFactory
{
    /**
     * Creates a brush for the given context and node.
     */
    @Nonnull
    public Brush create(@Nonnull ToolContext context, @Nonnull Node2 cell, @Nonnull Context2 source);

}
