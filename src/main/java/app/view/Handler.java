/*
 * Decides whether a viewport region is accepted. Two constant accept-all and accept-none flags are
 * provided.
 */
package app.view;

import app.geometry.Bounds;

import javax.annotation.Nonnull;

public interface Handler {
    Handler acceptAll = FlagFactories.newTrueFlag();
    Handler acceptNone = FlagFactories.newFalseFlag();

    boolean accepts(@Nonnull Viewport viewport, @Nonnull Bounds region);

}
