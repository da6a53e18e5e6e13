/*
 * Copyable holder that must hand back a non-null Tool from getShape.
 */
package app.graph.style.node;

import app.util.Copyable;

import javax.annotation.Nonnull;

public interface ShapeHolder extends Copyable {
    @Nonnull
    Tool getShape();
}
