/*
 * Computes bounds for a target node within a given graph.
 */
package app.binding;

import app.geometry.Bounds;

import javax.annotation.Nonnull;

public interface Resolver {
   @Nonnull
   Bounds resolve(@Nonnull Graph graph, @Nonnull Node2 target);
}
