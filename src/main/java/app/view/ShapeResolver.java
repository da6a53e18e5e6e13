/*
 * Turns a render context into a path, or into null.
 */
package app.view;

import app.geometry.Path;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ShapeResolver
{
    @Nullable
    Path resolveShape(@Nonnull RenderContext context);
}
