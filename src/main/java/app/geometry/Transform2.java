/*
 * Declares point transformation; transform throws UnsupportedOperationException on every call.
 */
package app.geometry;

import javax.annotation.Nonnull;

public class Transform2 {
@Nonnull
public final Point transform(@Nonnull Point point){ throw new UnsupportedOperationException(); }
}
