/*
 * Declares a Link subtype that supplies a non-null comparator over arbitrary objects.
 */
package app.graph.layout.options;

import java.util.Comparator;

import javax.annotation.Nonnull;

public interface BoundOrdering extends Link {
    @Nonnull
    Comparator<Object> comparator();
}
