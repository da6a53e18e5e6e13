package app.binding;

import javax.annotation.Nonnull;

/**
 * Supplies the view model (the folding view) and the two canvases.
 */
public interface LayoutProvider extends Lookup {
    @Nonnull
    GraphEditorContext getViewModel();

    @Nonnull
    Graph getPrimaryCanvas();

    @Nonnull
    Graph getSecondaryCanvas();
}
