package app.binding;

import javax.annotation.Nonnull;

/**
 * Supplies the view model and the two canvases.
 */
public interface LayoutProvider extends Lookup {
    @Nonnull
    ViewModel getViewModel();

    @Nonnull
    Graph getPrimaryCanvas();

    @Nonnull
    Graph getSecondaryCanvas();
}
