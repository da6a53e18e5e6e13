/*
 * Two callbacks that may return a Painter for the given bounds and tag: route starts from the
 * bounds alone, and routeFrom also receives an existing painter. Either may return null.
 */
package app.view;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import app.geometry.Bounds;

public interface ViewportLimiter
{
    @Nullable
    Painter route(@Nonnull RenderContext context, @Nonnull Bounds node, Object tag);

    @Nullable
    Painter routeFrom(@Nonnull RenderContext context, @Nonnull Painter node, @Nonnull Bounds bounds, Object tag);
}
