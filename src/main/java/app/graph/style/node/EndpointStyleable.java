/*
 * Exposes a line's start and end arrow styles, both declared non-null.
 */
package app.graph.style.node;

import javax.annotation.Nonnull;

public interface EndpointStyleable {

    @Nonnull
    Arrow getEndStyle();

    @Nonnull
    Arrow getStartStyle();
}
