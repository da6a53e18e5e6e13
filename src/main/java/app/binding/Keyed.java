/*
 * Contract for disposable items that expose a non-null label and key, can be invalidated and
 * refreshed, and compare with or link to other items.
 */
package app.binding;

import app.util.Disposable;

import javax.annotation.Nonnull;

public interface Keyed extends Disposable {
    void invalidate();

    void refresh();

    @Nonnull
    String getLabel();

    boolean isSameAs(@Nonnull Keyed item);

    @Nonnull
    String getKey();

    boolean isLinkedTo(@Nonnull Keyed labelModelParameter);
}
