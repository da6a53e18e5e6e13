package app.graph.style.node;

import app.util.Copyable;

import javax.annotation.Nonnull;

/**
 * Implemented by classes which provide a {@link StyleProvider}.
 */
public interface FillStyle extends Copyable {

    /**
     * Gets the style provider. Never {@code null}.
     */
    @Nonnull
    StyleProvider getStyleProvider();
}
