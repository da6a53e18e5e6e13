package app.graph.style.node;

import app.util.Copyable;

import javax.annotation.Nonnull;

/**
 * Implemented by classes which provide a NodeStyleProvider.
 */
public interface TableOptions extends Copyable {

    /**
     * Gets the node style provider. Never {@code null}.
     */
    @Nonnull
    NodeStyleProvider getNodeStyleProvider();
}
