/*
 * Decides whether a value is accepted in a view context and creates a ValueConverter for a value.
 */
package A.A.A.properties;

import javax.annotation.Nonnull;

public interface Validator {

    boolean accepts(@Nonnull ViewContext context, @Nonnull Object value);

    @Nonnull ValueConverter createValue(@Nonnull ViewContext context, @Nonnull Object value);
}
