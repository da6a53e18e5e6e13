/*
 * Contract for converting a value, assigning a value to a target, and testing two values for a
 * match.
 */
package app.binding;

import javax.annotation.Nonnull;

public interface ValueMapper {

    @Nonnull
    Object convert(@Nonnull final Object value);

    void assign(@Nonnull final Object target,
        @Nonnull final Object value);

    boolean matches(@Nonnull final Object value1,
        @Nonnull final Object value2);
}
