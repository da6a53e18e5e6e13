/*
 * Declares two factories that build output for one LabelNode under given TableOptions: a Brush
 * geometry and a Lookup renderable. Both results are declared non-null.
 */
package app.graph.style.node;

import app.binding.LabelNode;
import app.binding.Lookup;
import app.util.Attributes;
import app.view.Brush;

import javax.annotation.Nonnull;

public interface NodeStyleProvider
{
    @Nonnull
    @Attributes(nullable = false, required = true)
    Brush createGeometry(@Nonnull final LabelNode node, @Nonnull final TableOptions options);

    @Nonnull
    @Attributes(nullable = false, required = true)
    Lookup createRenderable(@Nonnull final LabelNode node, @Nonnull final TableOptions options);
}
